// Stand-in for whisper.cpp (no registry here serves it, and no Whisper model can be had).
// A model file is only checked for the ggml magic; the recognition itself is done by Debian's
// pocketsphinx with its US English model, whatever the language asked for.
#include "whisper.h"

#include <pocketsphinx.h>

#include <cstdint>
#include <cstdio>
#include <string>
#include <vector>

#define EN_US "/usr/share/pocketsphinx/model/en-us/"

struct whisper_context {
    ps_decoder_t *ps;
    std::string text;   // the one segment of the last whisper_full
};

whisper_context_params whisper_context_default_params() {
    return whisper_context_params{false};
}

whisper_context *whisper_init_from_file_with_params(const char *path, whisper_context_params) {
    FILE *f = fopen(path, "rb");
    if (!f) return nullptr;
    unsigned char b[4];
    bool ggml = fread(b, 1, 4, f) == 4
            && (b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24) == 0x67676d6c;
    fclose(f);
    if (!ggml) return nullptr;

    cmd_ln_t *config = cmd_ln_init(nullptr, ps_args(), TRUE,
            "-hmm", EN_US "en-us", "-lm", EN_US "en-us.lm.bin",
            "-dict", EN_US "cmudict-en-us.dict", "-logfn", "/dev/null", nullptr);
    if (!config) return nullptr;
    ps_decoder_t *ps = ps_init(config);
    cmd_ln_free_r(config);   // the decoder keeps its own reference
    return ps ? new whisper_context{ps, ""} : nullptr;
}

void whisper_free(whisper_context *ctx) {
    if (!ctx) return;
    ps_free(ctx->ps);
    delete ctx;
}

whisper_full_params whisper_full_default_params(whisper_sampling_strategy) {
    return whisper_full_params{4, "en"};
}

int whisper_full(whisper_context *ctx, whisper_full_params, const float *samples, int n_samples) {
    std::vector<int16> pcm(n_samples);
    for (int i = 0; i < n_samples; i++) {
        float v = samples[i] < -1 ? -1 : samples[i] > 1 ? 1 : samples[i];
        pcm[i] = (int16) (v * 32767);
    }
    ctx->text.clear();
    if (ps_start_utt(ctx->ps) < 0
            || ps_process_raw(ctx->ps, pcm.data(), pcm.size(), FALSE, TRUE) < 0
            || ps_end_utt(ctx->ps) < 0) return -1;
    const char *hyp = ps_get_hyp(ctx->ps, nullptr);
    if (hyp) ctx->text = hyp;
    return 0;
}

int whisper_full_n_segments(whisper_context *ctx) {
    return ctx->text.empty() ? 0 : 1;
}

const char *whisper_full_get_segment_text(whisper_context *ctx, int) {
    return ctx->text.c_str();
}
