/*
 * transcode runs the whole job in one loop. The extractor feeds the decoder, and scaleFrame copies
 * each decoded frame into an encoder input buffer, with its time rebased and divided by the speed
 * factor. EncoderSink drains the encoder into the muxer. EncoderSink starts the muxer when the
 * encoder reports its format and adds the audio track at that point, because the muxer takes no
 * tracks after starting. The audio samples themselves are copied afterwards, in a second pass over
 * the extractor. The package-level open, format and release helpers are shared with Remuxer.
 */
package com.lanlera.videocompress.compressor;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.lanlera.videocompress.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Transcodes a video with the platform codecs: MediaExtractor feeds the decoder, the decoded
 * frames (ByteBuffer mode) are scaled to the target size and fed to an H.264 encoder, and
 * MediaMuxer writes the encoded frames and, when kept, the source audio track to an MP4.
 * Progress goes to the listener as 0..100, then one value in [-1, 0) when the audio phase starts
 * and one below -1 when the file is done. A listener answering true cancels the job.
 */
public class VideoCompressor {
    private static final String TAG = "VideoCompressor";
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps switching between feeding, decoding and
     * draining.
     */
    private static final long TIMEOUT_US = 10000;
    private static final String OUTPUT_VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    /** The fast-forward speed: the output's timeline is the source's divided by the ratio. */
    public enum CompressCallback {
        /**
         * ff_20 on a 60 s clip gives 30 s of output; ff_40 gives 15 s.
         */
        ff_15(1.5f), ff_20(2.0f), ff_25(2.5f), ff_30(3.0f), ff_35(3.5f), ff_40(4.0f);

        public final float ratio;

        CompressCallback(float ratio) {
            this.ratio = ratio;
        }
    }

    public interface ProgressListener {
        /** Returns true when the job should stop. */
        boolean onProgress(float f);
    }

    private static VideoCompressor instance;

    public static synchronized VideoCompressor getInstance() {
        if (instance == null) {
            instance = new VideoCompressor();
        }
        return instance;
    }

    /**
     * Compresses to width x height at bitrate (bps), within [startUs, endUs] when both are given
     * (a negative value means no bound), with or without the audio. factor divides the timeline.
     */
    public boolean compress(Context context, String srcPath, Uri srcUri, Uri destUri, String destPath, int width, int height,
                            int bitrate, long startUs, long endUs, boolean keepAudio, float factor, ProgressListener listener) {
        return transcode(context, srcPath, srcUri, destUri, destPath, width, height, bitrate, startUs, endUs, keepAudio, factor, listener);
    }

    /** Fast-forward: the source's size and bitrate, the whole timeline shortened by the ratio, no audio. */
    public boolean fastForward(Context context, String srcPath, Uri srcUri, Uri destUri, String destPath,
                               CompressCallback speed, ProgressListener listener) {
        // Zero size and bitrate mean the source's values inside transcode; -1 for both times means
        // the whole file.
        return transcode(context, srcPath, srcUri, destUri, destPath, 0, 0, 0, -1, -1, false, speed.ratio, listener);
    }

    static MediaExtractor openExtractor(Context context, String srcPath, Uri srcUri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // A Uri wins over the path when both are given.
        if (srcUri != null) {
            extractor.setDataSource(context, srcUri, null);
        } else {
            extractor.setDataSource(srcPath);
        }
        return extractor;
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 if none does; a track
     * with no MIME type is skipped.
     */
    static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the muxer on the destination: a descriptor of destUri, or destPath before API 26. */
    static MediaMuxer openMuxer(Context context, Uri destUri, String destPath, ParcelFileDescriptor[] fdHolder) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && destUri != null) {
            // Mode "rwt" opens the destination for reading and writing and truncates what it held;
            // the descriptor goes back through fdHolder so release can close it.
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(destUri, "rwt");
            fdHolder[0] = fd;
            return new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // MediaMuxer's descriptor constructor exists only from API 26, so older systems, or a null
        // destUri, write to the path.
        return new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    static int getInt(MediaFormat format, String key, int def) {
        return format.containsKey(key) ? format.getInteger(key) : def;
    }

    private boolean transcode(Context context, String srcPath, Uri srcUri, Uri destUri, String destPath, int width, int height,
                              int bitrate, long startUs, long endUs, boolean keepAudio, float factor, ProgressListener listener) {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        EncoderSink sink = null;
        ParcelFileDescriptor[] fd = new ParcelFileDescriptor[1];
        boolean ok = false;
        // A factor of zero or below is treated as 1, which leaves the timeline unchanged.
        if (factor <= 0) {
            factor = 1.0f;
        }
        try {
            extractor = openExtractor(context, srcPath, srcUri);
            int videoTrack = findTrack(extractor, "video/");
            // -1 when audio is not kept or the file has none; either way no audio track reaches
            // the muxer.
            int audioTrack = keepAudio ? findTrack(extractor, "audio/") : -1;
            if (videoTrack < 0) {
                Logger.d(TAG, "no video track");
                return false;
            }
            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            int srcWidth = inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int srcHeight = inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // Without a duration, the span is 0 when no end is given, and progress then stays at
            // 0.
            long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            long fromUs = startUs > 0 ? startUs : 0;
            long toUs = endUs > fromUs ? endUs : durationUs;
            // & ~1 rounds down to an even number, as the half-size chroma planes need; for
            // example, 721 becomes 720.
            int outWidth = (width > 0 ? width : srcWidth) & ~1;
            int outHeight = (height > 0 ? height : srcHeight) & ~1;
            // The bitrate comes from the caller, then the source, then 4 bits per output pixel;
            // for example, 1280 x 720 gives 3,686,400 bps.
            int outBitrate = bitrate > 0 ? bitrate : getInt(inFormat, MediaFormat.KEY_BIT_RATE, outWidth * outHeight * 4);
            int frameRate = getInt(inFormat, MediaFormat.KEY_FRAME_RATE, 30);

            MediaFormat outFormat = MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME, outWidth, outHeight);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, outBitrate);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            // With no output surface, decoded frames arrive in ByteBuffers that scaleFrame reads.
            decoder.configure(inFormat, null, null, 0);
            decoder.start();
            encoder = MediaCodec.createEncoderByType(OUTPUT_VIDEO_MIME);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            muxer = openMuxer(context, destUri, destPath, fd);
            // The rotation must be set before the muxer starts, which happens later inside
            // EncoderSink.
            muxer.setOrientationHint(getInt(inFormat, "rotation-degrees", 0));

            extractor.selectTrack(videoTrack);
            if (fromUs > 0) {
                // Decoding has to begin at a key frame, so the seek goes to the one at or before
                // the start; frames before fromUs are dropped after decoding.
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Stays the input format until the decoder reports its real output format, whose
            // stride, slice height and colour format scaleFrame needs.
            MediaFormat decodedFormat = inFormat;
            // The progress span is the output length; for example, a 0 to 60 s window at factor 2
            // gives 30 s.
            sink = new EncoderSink(encoder, muxer, extractor, audioTrack, (toUs - fromUs) / factor, listener);
            boolean inputDone = false, decodeDone = false, encodeDone = false;
            while (!encodeDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        long time = extractor.getSampleTime();
                        // Running out of data, or a sample past endUs, ends the input with an
                        // empty end-of-stream buffer.
                        if (size < 0 || (endUs > fromUs && time > endUs)) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        decodedFormat = decoder.getOutputFormat();
                    } else if (index >= 0) {
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        // Frames before the window (decoded from the previous key frame) are dropped.
                        if (info.size > 0 && info.presentationTimeUs >= fromUs) {
                            ByteBuffer frame = decoder.getOutputBuffer(index);
                            frame.position(info.offset);
                            frame.limit(info.offset + info.size);
                            // With fromUs 10 s, a frame at 13 s and factor 2, the output time is
                            // 1.5 s.
                            long outTime = (long) ((info.presentationTimeUs - fromUs) / factor);
                            // May drain the encoder while it waits for a free input buffer.
                            int in = sink.dequeueInput();
                            ByteBuffer target = encoder.getInputBuffer(in);
                            target.clear();
                            int written = scaleFrame(frame, decodedFormat, srcWidth, srcHeight, target, outWidth, outHeight);
                            encoder.queueInputBuffer(in, 0, written, outTime, 0);
                        }
                        // Every decoder buffer is released, whether used or not; false because
                        // there is no surface to render to.
                        decoder.releaseOutputBuffer(index, false);
                        if (eos) {
                            // The decoder's end of stream becomes an empty end-of-stream input for
                            // the encoder.
                            int in = sink.dequeueInput();
                            encoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decodeDone = true;
                        }
                    }
                }
                // Before the decoder finishes, draining does not wait, so the loop goes back to
                // feeding and decoding; after that it waits up to TIMEOUT_US per try.
                int drained = sink.drain(decodeDone ? TIMEOUT_US : 0);
                if (drained < 0) {
                    Logger.d(TAG, "canceled");
                    return false;
                }
                // The loop ends only when the encoder emits its end-of-stream buffer.
                encodeDone = drained == 1;
            }
            // The listener can still cancel here, before any audio is written.
            if (listener != null && listener.onProgress(100f)) {
                return false;
            }

            // Set by EncoderSink when it added the source audio format at the muxer's start; -1
            // otherwise.
            int muxAudioTrack = sink.audioTrack;
            if (muxAudioTrack >= 0) {
                if (listener != null && listener.onProgress(-0.5f)) {
                    return false;
                }
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                // The audio pass starts again from the window's start, at the nearest sync sample.
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                MediaFormat audioFormat = extractor.getTrackFormat(audioTrack);
                ByteBuffer buffer = ByteBuffer.allocate(getInt(audioFormat, MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024));
                while (true) {
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    long time = extractor.getSampleTime();
                    if (size < 0 || (endUs > fromUs && time > endUs)) {
                        break;
                    }
                    if (time >= fromUs) {
                        // Audio times use the same rebasing and factor as video; only the
                        // key-frame flag is copied.
                        info.set(0, size, (long) ((time - fromUs) / factor), extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        muxer.writeSampleData(muxAudioTrack, buffer, info);
                    }
                    extractor.advance();
                }
            }
            muxer.stop();
            // Cleared so release does not stop the muxer a second time.
            sink.started = false;
            ok = true;
            if (listener != null) {
                // A value below -1 means the file is complete; a cancel answer here is no longer
                // acted on.
                listener.onProgress(-2f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(extractor, decoder, encoder, muxer, sink != null && sink.started, fd[0]);
        }
        return ok;
    }

    /** Takes the encoder's output into the muxer, which starts once the encoded format is known. */
    private static class EncoderSink {
        final MediaCodec encoder;
        final MediaMuxer muxer;
        final MediaExtractor extractor;
        final int sourceAudioTrack;
        final float spanUs;
        final ProgressListener listener;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int videoTrack = -1;
        int audioTrack = -1;
        /**
         * True once the muxer has started; transcode reads it to decide whether release must stop
         * the muxer.
         */
        boolean started;

        EncoderSink(MediaCodec encoder, MediaMuxer muxer, MediaExtractor extractor, int sourceAudioTrack, float spanUs, ProgressListener listener) {
            this.encoder = encoder;
            this.muxer = muxer;
            this.extractor = extractor;
            this.sourceAudioTrack = sourceAudioTrack;
            this.spanUs = spanUs;
            this.listener = listener;
        }

        /** A free encoder input buffer; drains the output while none is free. */
        int dequeueInput() {
            int index;
            // Each failed try drains the output without waiting, which lets the encoder hand back
            // input buffers.
            while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(0);
            }
            return index;
        }

        /** Drains what the encoder has: 1 at its end of stream, -1 when canceled, else 0. */
        int drain(long timeoutUs) {
            while (true) {
                int index = encoder.dequeueOutputBuffer(info, timeoutUs);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return 0;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (sourceAudioTrack >= 0) {
                        // The audio track is added now because the muxer takes no new tracks after
                        // start; its samples come later, in transcode's audio pass.
                        audioTrack = muxer.addTrack(extractor.getTrackFormat(sourceAudioTrack));
                    }
                    muxer.start();
                    started = true;
                } else if (index >= 0) {
                    ByteBuffer encoded = encoder.getOutputBuffer(index);
                    // Codec config data is not written as a sample; setting the size to 0 skips
                    // the write, while the buffer is still released below.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    boolean canceled = false;
                    // Output that arrives before the muxer has started is released without being
                    // written.
                    if (info.size > 0 && started) {
                        encoded.position(info.offset);
                        encoded.limit(info.offset + info.size);
                        muxer.writeSampleData(videoTrack, encoded, info);
                        // Encoder times are already on the output timeline; for example, 15 s of a
                        // 30 s span gives 50.
                        float progress = spanUs > 0 ? Math.min(100f, info.presentationTimeUs * 100f / spanUs) : 0f;
                        canceled = listener != null && listener.onProgress(progress);
                    }
                    // The buffer is released before a cancel is acted on, so the encoder gets it
                    // back.
                    encoder.releaseOutputBuffer(index, false);
                    if (canceled) {
                        return -1;
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return 1;
                    }
                }
            }
        }
    }

    /**
     * Copies a decoded YUV 4:2:0 frame (planar, or semi-planar by the decoder's colour format)
     * into the encoder's buffer at the output size, nearest-neighbour. Data that is not a whole
     * frame of the decoded size is passed on as it is. Returns the bytes written.
     */
    static int scaleFrame(ByteBuffer src, MediaFormat format, int srcWidth, int srcHeight, ByteBuffer dst, int outWidth, int outHeight) {
        // Stride and slice height fall back to the frame size when the decoder does not report
        // them.
        int stride = getInt(format, MediaFormat.KEY_STRIDE, srcWidth);
        int sliceHeight = getInt(format, MediaFormat.KEY_SLICE_HEIGHT, srcHeight);
        int base = src.position();
        int available = src.remaining();
        // A 1280 x 720 frame with stride 1280 and slice height 720 needs 1,382,400 bytes. Anything
        // shorter, or a same-size frame with no row padding, is copied unscaled.
        if (available < stride * sliceHeight * 3 / 2 || (outWidth == srcWidth && outHeight == srcHeight && stride == srcWidth)) {
            int n = Math.min(available, dst.remaining());
            ByteBuffer slice = src.duplicate();
            slice.limit(base + n);
            dst.put(slice);
            return n;
        }
        boolean semiPlanar = getInt(format, MediaFormat.KEY_COLOR_FORMAT, 0)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int start = dst.position();
        scalePlane(src, base, stride, srcWidth, srcHeight, 1, dst, outWidth, outHeight);
        // Chroma starts after the full padded luma plane, which is stride x sliceHeight bytes.
        int chroma = base + stride * sliceHeight;
        if (semiPlanar) {
            // U and V are interleaved: half the width and height, in pixel pairs of 2 bytes, with
            // the luma stride.
            scalePlane(src, chroma, stride, srcWidth / 2, srcHeight / 2, 2, dst, outWidth / 2, outHeight / 2);
        } else {
            scalePlane(src, chroma, stride / 2, srcWidth / 2, srcHeight / 2, 1, dst, outWidth / 2, outHeight / 2);
            // The V plane follows U, whose size is half the stride times half the slice height.
            scalePlane(src, chroma + (stride / 2) * (sliceHeight / 2), stride / 2, srcWidth / 2, srcHeight / 2, 1, dst, outWidth / 2, outHeight / 2);
        }
        // For a 640 x 360 output this is 345,600 bytes, 1.5 per pixel.
        return dst.position() - start;
    }

    private static void scalePlane(ByteBuffer src, int offset, int stride, int width, int height, int pixelBytes,
                                   ByteBuffer dst, int outWidth, int outHeight) {
        for (int y = 0; y < outHeight; y++) {
            // Picks the nearest source row by integer division; for example, scaling 720 rows to
            // 360 maps output row 10 to source row 20.
            int row = offset + (y * height / outHeight) * stride;
            for (int x = 0; x < outWidth; x++) {
                // Byte offset of the nearest source pixel; pixelBytes keeps U and V pairs
                // together.
                int column = (x * width / outWidth) * pixelBytes;
                for (int b = 0; b < pixelBytes; b++) {
                    dst.put(src.get(row + column + b));
                }
            }
        }
    }

    static void release(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer,
                        boolean muxerStarted, ParcelFileDescriptor fd) {
        for (MediaCodec codec : new MediaCodec[]{decoder, encoder}) {
            if (codec != null) {
                try {
                    // stop can throw for a codec in the wrong state; release still runs.
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
        }
        if (muxer != null) {
            try {
                // A stop is attempted only when the muxer started; a failed stop is ignored so
                // release still runs.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception ignored) {
            }
            muxer.release();
        }
        if (extractor != null) {
            extractor.release();
        }
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
