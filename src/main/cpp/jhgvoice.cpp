// Native side of Native.java: the Whisper model (load, transcribe) and the bar levels (viz).
#include <jni.h>
#include <whisper.h>

#include <algorithm>
#include <cmath>
#include <mutex>
#include <string>
#include <vector>

namespace {

std::mutex model_lock;
whisper_context *ctx = nullptr;
std::string loaded;        // path of ctx's model, "" when none
int n_threads = 4;

constexpr int BARS = 64;   // as many as VizView draws
constexpr float GAIN = 4;
constexpr float DECAY = 0.8f;
float bars[BARS];          // levels of the previous frame; they fall back slowly

std::string str(JNIEnv *env, jstring s) {
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

std::vector<float> floats(JNIEnv *env, jfloatArray a) {
    std::vector<float> v(env->GetArrayLength(a));
    env->GetFloatArrayRegion(a, 0, v.size(), v.data());
    return v;
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_torvinor_jhgvoice_Native_load(JNIEnv *env, jclass, jstring jpath, jint threads) {
    std::string path = str(env, jpath);
    std::lock_guard<std::mutex> g(model_lock);
    n_threads = threads;
    if (ctx && path == loaded) return env->NewStringUTF("");
    whisper_free(ctx);
    loaded.clear();
    ctx = whisper_init_from_file_with_params(path.c_str(), whisper_context_default_params());
    if (!ctx) return env->NewStringUTF("geen bruikbaar modelbestand");
    loaded = path;
    return env->NewStringUTF("");
}

JNIEXPORT jstring JNICALL
Java_com_torvinor_jhgvoice_Native_loadedPath(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> g(model_lock);
    return env->NewStringUTF(loaded.c_str());
}

JNIEXPORT jstring JNICALL
Java_com_torvinor_jhgvoice_Native_transcribe(JNIEnv *env, jclass, jfloatArray pcm, jstring jlang) {
    std::vector<float> samples = floats(env, pcm);
    std::string lang = str(env, jlang);
    std::lock_guard<std::mutex> g(model_lock);
    if (!ctx) return nullptr;
    whisper_full_params p = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    p.n_threads = n_threads;
    p.language = lang.c_str();
    if (whisper_full(ctx, p, samples.data(), samples.size()) != 0) return nullptr;
    std::string text;
    for (int i = 0, n = whisper_full_n_segments(ctx); i < n; i++) {
        text += whisper_full_get_segment_text(ctx, i);
    }
    return env->NewStringUTF(text.c_str());
}

JNIEXPORT void JNICALL
Java_com_torvinor_jhgvoice_Native_vizReset(JNIEnv *, jclass) {
    std::fill(bars, bars + BARS, 0.f);
}

// One bar per equal slice of the frame, oldest left: the slice's RMS, scaled to 0..1.
JNIEXPORT jfloatArray JNICALL
Java_com_torvinor_jhgvoice_Native_viz(JNIEnv *env, jclass, jfloatArray frame) {
    std::vector<float> f = floats(env, frame);
    size_t per = f.size() / BARS;
    for (int b = 0; b < BARS; b++) {
        double acc = 0;
        for (size_t i = b * per; i < (b + 1) * per; i++) acc += f[i] * f[i];
        float level = per ? std::min(1.f, (float) std::sqrt(acc / per) * GAIN) : 0.f;
        bars[b] = std::max(level, bars[b] * DECAY);
    }
    jfloatArray out = env->NewFloatArray(BARS);
    env->SetFloatArrayRegion(out, 0, BARS, bars);
    return out;
}

}  // extern "C"
