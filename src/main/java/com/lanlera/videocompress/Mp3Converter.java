/*
 * Extracts the audio track of a media file and re-encodes it to MP3. MediaExtractor feeds
 * compressed samples into a MediaCodec decoder. The decoded 16-bit PCM is split into left and
 * right arrays for the LAME native encoder, and the MP3 bytes are written to a content URI opened
 * through the ContentResolver. ConvertTask runs convert on an AsyncTask worker thread, copies an
 * optional time span onto the converter in microseconds, publishes a percentage for each decoded
 * buffer and reports success or failure to a ConversionListener on the main thread. Cancellation
 * works by polling: a true return from the progress callback makes convert throw, which ends it
 * with a false result.
 */
package com.lanlera.videocompress;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanlera.lib.mp3lame.LameNative;
import com.lanlera.videocompress.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

@SuppressWarnings("ALL")
public class Mp3Converter {
    private ProgressListener progressListener;
    private Context context;
    private String sourcePath;
    private Uri outputUri;
    private Uri sourceUri;
    /**
     * Both stay null until openOutput runs. convert sets each to null after a successful close.
     */
    private FileOutputStream outputStream;
    private ParcelFileDescriptor outputFd;

    /**
     * Closed in convert's finally block after every run.
     */
    private final LameNative lame = new LameNative();
    /**
     * Makes sure openOutput runs at most once per converter, whichever of its two triggers in
     * convert fires first.
     */
    private boolean formatApplied = false;
    // The span to extract in microseconds; -1 means from the start or to the end.
    private long startUs = -1, endUs = -1;

    /**
     * When convert picks a data source, sourceUri takes precedence over the source path.
     */
    public Mp3Converter(Context context, String source, Uri sourceUri, Uri output, ProgressListener progressListener) {
        sourcePath = source;
        outputUri = output;
        this.progressListener = progressListener;
        this.context = context;
        this.sourceUri = sourceUri;
    }

    public static ConvertTask convertAsync(Context context, String source, Uri sourceUri, String output, ConversionListener listener) {
        // Converts the whole track; -1 leaves the span open at both ends.
        return convertAsync(context, source, sourceUri, output, -1, -1, listener);
    }

    /** Extracts only [startMs, endMs] of the audio; -1 leaves that end open. */
    public static ConvertTask convertAsync(Context context, String source, Uri sourceUri, String output, long startMs, long endMs, ConversionListener listener) {
        ConvertTask task = new ConvertTask(context, sourceUri, listener);
        // Milliseconds become microseconds, so 2500 ms gives 2,500,000 us, and any negative bound
        // becomes -1.
        task.startUs = startMs < 0 ? -1 : startMs * 1000;
        task.endUs = endMs < 0 ? -1 : endMs * 1000;
        // source and output become paths[0] and paths[1] in doInBackground, where output is parsed
        // as a URI string.
        task.execute(source, output);
        return task;
    }

    /**
     * Opens the output URI in "rw" mode and initialises LAME with the decoded rate and channel
     * count. A nonzero init result throws an IOException, which convert turns into a false result.
     */
    private void openOutput(int sampleRate, int channels) throws IOException {
        outputFd = context.getContentResolver().openFileDescriptor(outputUri, "rw");
        outputStream = new FileOutputStream(outputFd.getFileDescriptor());

        // LAME gets at most two channels, matching the two arrays passed per buffer, so a
        // 6-channel source is initialised as stereo.
        int ret = lame.init(sampleRate, Math.min(channels, 2));

        if (ret != 0) throw new IOException("Lame init error.");
    }

    /**
     * De-interleaves one channel: frame i's sample sits at index channels * i + channelIx. With 2
     * channels, the right channel (index 1) reads indices 1, 3, 5 and so on. sourceLen is the
     * frame count, and an out-of-range channel index gives null.
     */
    short[] extractChannel(ShortBuffer src, int sourceLen, int channels, int channelIx) {
        if (channelIx < 0 || channelIx >= channels) return null;
        short[] res = new short[sourceLen];

        for (int i = 0; i < sourceLen; i++) {
            res[i] = src.get(channels * i + channelIx);
        }

        return res;
    }


    public boolean convert() throws IOException {

        MediaCodec audioDecode = null;
        MediaExtractor mediaExtractor = new MediaExtractor();

        // A content URI, when given, is used in preference to the file path.
        if (sourceUri != null)
            mediaExtractor.setDataSource(context, sourceUri, null);
        else
            mediaExtractor.setDataSource(sourcePath);

        MediaFormat audioFormat = null;

        int numTracks = mediaExtractor.getTrackCount();
        int audioTrackIdx = -1;

        // Every track is scanned and the last audio track wins, so a file with two audio tracks
        // converts the second one.
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Log.e("test", "getTrackFormat =" + format.toString());

            if (mime.startsWith("audio/")) {
                audioTrackIdx = i;
            }
        }

        boolean isOk = true;

        // With no audio track, convert returns false without creating a decoder or opening the
        // output.
        if (audioTrackIdx < 0) isOk = false;

        if (isOk) {
            long t1 = System.currentTimeMillis();
            mediaExtractor.selectTrack(audioTrackIdx);
            // A startUs of 0 or -1 needs no seek. SEEK_TO_CLOSEST_SYNC lands on the nearest sync
            // sample, which can be before or after startUs.
            if (startUs > 0) {
                mediaExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            audioFormat = mediaExtractor.getTrackFormat(audioTrackIdx);
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long duration = 0;

            // Sized to sample rate times channel count bytes, for example 88200 bytes for 44100 Hz
            // stereo. The same buffer is reused for every encode and for the final flush.
            byte[] mp3Buffer = new byte[sampleRate * channels];

            boolean inputDone = false;
            boolean outputDone = false;
            String mime = audioFormat.getString(MediaFormat.KEY_MIME);

            try {
                // KEY_DURATION is in microseconds. When endUs is set, it caps the duration used as
                // the progress denominator.
                duration = audioFormat.getLong(MediaFormat.KEY_DURATION);
                // Progress baseline, which is 0 when no start was given.
                long firstUs = Math.max(startUs, 0);
                if (endUs > 0) {
                    duration = Math.min(duration, endUs);
                }
                audioDecode = MediaCodec.createDecoderByType(mime);
                audioDecode.configure(audioFormat, null, null, 0);
                audioDecode.start();
                ByteBuffer[] decodeInputBuffers = audioDecode.getInputBuffers();
                ByteBuffer[] decodeOutputBuffers = audioDecode.getOutputBuffers();

                MediaCodec.BufferInfo buffer_info = new MediaCodec.BufferInfo();

                // Each pass feeds at most one input sample to the decoder, then drains every
                // output buffer that becomes ready within 5 us waits.
                while (!outputDone) {
                    if (!inputDone) {
                        boolean eof = false;
                        int index = mediaExtractor.getSampleTrackIndex();
                        // A sample past endUs is treated like end of stream, so the decoder is
                        // told to finish once the span has passed.
                        if (index == audioTrackIdx && endUs > 0 && mediaExtractor.getSampleTime() > endUs) {
                            index = -1;
                        }
                        if (index == audioTrackIdx) {
                            // A timeout of -1 waits indefinitely for a free input buffer.
                            int inputIndex = audioDecode.dequeueInputBuffer(-1);
                            if (inputIndex >= 0) {
                                ByteBuffer buffer = decodeInputBuffers[inputIndex];
                                buffer.clear();
                                int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                                Log.e("Audio", "mediaExtractor.readSampleData=" + sampleSize + " time=" + mediaExtractor.getSampleTime());
                                // A negative size means the extractor has no more samples, so an
                                // empty buffer flagged as end of stream is queued instead.
                                if (sampleSize < 0) {
                                    audioDecode.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    inputDone = true;
                                } else {
                                    long presentationTimeUs = mediaExtractor.getSampleTime();
                                    audioDecode.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);
                                    mediaExtractor.advance();
                                }

                            }
                        } else if (index == -1) { //end of stream;
                            eof = true;

                        }

                        // The end-of-stream buffer is queued with a 5 us wait. If no buffer is
                        // free, inputDone stays false and the next pass tries again.
                        if (eof) {
                            int inputIndex = audioDecode.dequeueInputBuffer(5L);
                            if (inputIndex >= 0) {
                                audioDecode.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            }
                        }
                    }//if inputDone

                    boolean decoderOutputAvailable = !outputDone;
                    while (decoderOutputAvailable) {
                        if (!outputDone) {

                            int outIndex = audioDecode.dequeueOutputBuffer(buffer_info, 5L);
                            Log.e("Audio", "audioDecode.dequeueOutputBuffer outputIndex=" + outIndex);
                            // The INFO codes are negative; a real buffer index is zero or more and
                            // is handled after the switch.
                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    decodeOutputBuffers = audioDecode.getOutputBuffers();
                                    break;
                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                    MediaFormat newFormat = audioDecode.getOutputFormat();
                                    // Only the first format change opens the output. Later changes
                                    // leave the rate and channel count used for splitting as they
                                    // were.
                                    if (!formatApplied) {
                                        formatApplied = true;
                                        sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                        channels = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                        openOutput(sampleRate, channels);
                                    }
                                    Logger.debug("Audio", "decode format changed newFormat = " + audioDecode.getOutputFormat());
                                }
                                break;
                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    decoderOutputAvailable = false;
                                    break;

                            }

                            if (outIndex >= 0) {
                                ByteBuffer byteBuffer = decodeOutputBuffers[outIndex];
                                // The decoder's PCM is read as 16-bit shorts in native byte order.
                                ShortBuffer byteBufferAsShorts = byteBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                                short[] leftData;
                                short[] rightData = null;

                                // PCM is read as 16-bit samples, so stereo has 4 bytes per frame
                                // and 4096 bytes give 1024 frames per channel. More channels keep
                                // the first two; mono passes the same array as both channels.
                                if (channels >= 2) {
                                    leftData = extractChannel(byteBufferAsShorts, buffer_info.size / (2 * channels), channels, 0);
                                    rightData = extractChannel(byteBufferAsShorts, buffer_info.size / (2 * channels), channels, 1);
                                } else {
                                    // Mono copies buffer_info.size / 2 shorts, so 2048 bytes give
                                    // 1024 samples.
                                    leftData = new short[buffer_info.size / 2];
                                    byteBufferAsShorts.get(leftData);
                                    rightData = leftData;
                                }

                                // Covers decoders that deliver data before any format-change
                                // notice; the output then uses the track's declared rate and
                                // channels.
                                if (!formatApplied) {
                                    formatApplied = true;
                                    openOutput(sampleRate, channels);
                                }

                                // rightData.length is the per-channel frame count in both
                                // branches. A zero or negative result writes nothing.
                                int encodeSize = lame.encode(leftData, rightData, rightData.length, mp3Buffer);

                                if (encodeSize > 0) {
                                    outputStream.write(mp3Buffer, 0, encodeSize);
                                }

                                byteBuffer.clear();
                                // The buffer must go back to the codec before it can be reused;
                                // false means it is not rendered to a surface.
                                audioDecode.releaseOutputBuffer(outIndex, false);
                                Log.e("Audio", "解码完成读取大小 =" + buffer_info.size + "rightData.len= " + rightData.length + " lame encodeSize=" + encodeSize);

                                // The end-of-stream flag on an output buffer ends both loops.
                                if ((buffer_info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    outputDone = true;
                                    decoderOutputAvailable = false;
                                }

                                // Percent is (presentationTimeUs - firstUs) / (duration - firstUs)
                                // * 100. For example, with a 2 s start and a duration capped at 12
                                // s, a buffer at 7 s reports 50. A true return throws, and the
                                // catch below turns that into a false result.
                                if (progressListener != null && progressListener.onProgress((buffer_info.presentationTimeUs - firstUs) / (float) (duration - firstUs) * 100)) {
                                    throw new RuntimeException("User canceled");
                                }
                            }
                        }
                    }
                }

                // Writes the last MP3 frames that LAME was still holding.
                int flushSize = lame.flush(mp3Buffer);
                if (flushSize > 0) {
                    Log.d("Audio", "Lame last flush size: " + flushSize);
                    try {
                        outputStream.write(mp3Buffer, 0, flushSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                        isOk = false;
                    }
                }

                try {
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    isOk = false;
                }

                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    isOk = false;
                }
                // Unlike the stream, a failure to close the descriptor is only logged and does not
                // change the result.
                try {
                    outputFd.close();
                    outputFd = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                isOk = false;
            } finally {
                lame.close();
                // Left open only when the conversion stopped early.
                try {
                    if (outputStream != null) outputStream.close();
                    if (outputFd != null) outputFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after success or failure alike; audioTrackIdx is valid whenever this block
                // is reached.
                mediaExtractor.unselectTrack(audioTrackIdx);
                if (audioDecode != null) {
                    try {
                        // Codec teardown errors are only logged.
                        audioDecode.stop();
                        audioDecode.release();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }

            Logger.debug("GetMp3FromVideo", "time=" + (System.currentTimeMillis() - t1));
        }//isOK
        // Released both when no audio track was found and after a conversion attempt.
        mediaExtractor.release();

        return isOk;
    }

    public interface ProgressListener {
        //Callback for reporting progress. Should return true if process should be canceled.
        boolean onProgress(float percent);
    }

    /**
     * Runs one conversion off the main thread. Float progress values reach the listener on the
     * main thread, and the Boolean result selects onSuccess or onFailure.
     */
    public static class ConvertTask extends AsyncTask<String, Float, Boolean> {
        private ConversionListener listener;
        private long startTime;
        /**
         * Span bounds in microseconds, set by convertAsync before execute and copied onto the
         * converter.
         */
        private long startUs = -1, endUs = -1;
        private Uri inputUri;
        private Context context;

        public ConvertTask(Context context, Uri inputUri, ConversionListener listener) {
            this.listener = listener;
            this.context = context;
            this.inputUri = inputUri;
        }

        @Override
        protected Boolean doInBackground(String... paths) {
            String source = paths[0];
            String output = paths[1];
            startTime = System.currentTimeMillis();

            final Mp3Converter converter = new Mp3Converter(context, source, inputUri, Uri.parse(output), new Mp3Converter.ProgressListener() {
                @Override
                public boolean onProgress(float percent) {
                    publishProgress(percent);

                    // Cancellation comes only from the listener, so with no listener the
                    // conversion runs to the end.
                    return listener != null && listener.isCanceled();
                }
            });
            converter.startUs = startUs;
            converter.endUs = endUs;

            try {
                return converter.convert();
            } catch (IOException e) {
                e.printStackTrace();
                return false;

            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // With a null listener the task runs without reporting anything.
            if (listener != null) {
                if (result)
                    listener.onSuccess();
                else
                    listener.onFailure();
            }
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);

            if (listener != null) {
                listener.onProgress(values[0]);
            }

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
