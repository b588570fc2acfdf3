/*
 * Callbacks for a conversion's start, progress and result, plus a cancel flag it polls.
 */
package com.lanlera.videocompress;

public interface ConversionListener {
    public boolean isCanceled();
    void onAudioStart();
    void onStart();

    void onProgress(float progress);

    void onSuccess();
    void onFailure();
    void onFinish();
}
