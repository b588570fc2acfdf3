package com.lanlera.videocompress;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanlera.videocompress.compressor.VideoCompressor;
import com.lanlera.videocompress.compressor.VideoCompressor.CompressCallback;
import com.lanlera.videocompress.compressor.VideoCompressor.ProgressListener;

/**
 * Starts compressions on AsyncTask. Listener callbacks run on the main thread.
 */
public class CompressTasks {
    public static CompressTask startCompress(Context context, String path, Uri uri, String destUri, String destPath, int w, int h,
                                             int bitrate, long startTime, long endTime, boolean audio, ConversionListener l) {
        CompressTask c = new CompressTask(context, uri, l, null);
        c.setParams(w, h, bitrate, startTime, endTime, audio);
        c.execute(path, destUri, destPath);
        return c;
    }

    /**
     * setParams is not called here, so width, height, bitrate and the time range stay 0 and only
     * the fast-forward ratio drives the compression.
     */
    public static CompressTask startFastForward(Context context, String path, Uri uri, String destUri, String destPath, CompressCallback ratio, ConversionListener l) {
        CompressTask c = new CompressTask(context, uri, l, ratio);
        c.execute(path, destUri, destPath);
        return c;
    }

    static class CompressTask extends AsyncTask<String, Float, Boolean> {

        private ConversionListener listener;
        private CompressCallback fastForwardRatio;
        private int width, height, bitrate;
        private long startUs, endUs;
        private boolean keepAudio;
        private Context context;
        private Uri uri;

        public CompressTask(Context context, Uri uri, ConversionListener listener, CompressCallback ratio) {
            this.listener = listener;
            this.fastForwardRatio = ratio;
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (fastForwardRatio != null) {
                return VideoCompressor.getInstance().fastForward(context, params[0], uri, Uri.parse(params[1]), params[2], fastForwardRatio, new ProgressListener() {
                    @Override
                    public boolean onProgress(float f) {
                        // Progress goes to the main thread. The returned flag is the listener's
                        // cancel state, which lets the compressor stop early; without a listener
                        // nothing cancels.
                        publishProgress(f);
                        return listener != null && listener.isCanceled();
                    }
                });
            }
            // Size, bitrate and range come from setParams, and the trailing factor is fixed at
            // 1.0.
            return VideoCompressor.getInstance().compress(context, params[0], uri, Uri.parse(params[1]), params[2], width, height, bitrate, startUs, endUs, keepAudio, 1.0f, new ProgressListener() {
                @Override
                public boolean onProgress(float f) {
                    publishProgress(f);
                    return listener != null && listener.isCanceled();
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                if (result) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            if (listener != null) {
                // Negative values carry status rather than progress. Values below -1 mean
                // finished, values in [-1, 0) that the audio starts, and anything else is
                // progress. For example, -2 calls onFinish and -0.5 calls onAudioStart.
                if (values[0] < -1.0f) {
                    listener.onFinish();
                } else if (values[0] < 0.0f) {
                    listener.onAudioStart();
                } else {
                    listener.onProgress(values[0]);
                }
            }
        }

        public void setParams(int width, int height, int bitrate, long startMs, long endMs, boolean keepAudio) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            // Start and end are given in milliseconds and stored as microseconds, for example 2500
            // becomes 2,500,000.
            this.startUs = startMs * 1000;
            this.endUs = endMs * 1000;
            this.keepAudio = keepAudio;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }
    }
}
