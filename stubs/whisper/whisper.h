// Stand-in for whisper.cpp's C API, which can't be had here: only the declarations that
// src/main/cpp/jhgvoice.cpp calls. whisper.cpp beside it hands recognition to pocketsphinx.
#pragma once

struct whisper_context;

struct whisper_context_params {
    bool use_gpu;
};

enum whisper_sampling_strategy {
    WHISPER_SAMPLING_GREEDY,
};

struct whisper_full_params {
    int n_threads;
    const char *language;
};

whisper_context_params whisper_context_default_params();
// nullptr for a file that can't be read or is no ggml model
whisper_context *whisper_init_from_file_with_params(const char *path, whisper_context_params params);
void whisper_free(whisper_context *ctx);

whisper_full_params whisper_full_default_params(whisper_sampling_strategy strategy);
// 0 on success
int whisper_full(whisper_context *ctx, whisper_full_params params, const float *samples, int n_samples);
int whisper_full_n_segments(whisper_context *ctx);
const char *whisper_full_get_segment_text(whisper_context *ctx, int i_segment);
