/*
 * Loads the shared C++ runtime and then the app's native library in a static block, and declares
 * the native entry points implemented there.
 */
package com.torvinor.jhgvoice;

final class Native {
    private Native() {}

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("jhgvoice");
    }

    static native String load(String path, int threads);
    static native String loadedPath();
    static native String transcribe(float[] pcm16k, String lang);

    static native void vizReset();
    static native float[] viz(float[] pcm16k);
}
