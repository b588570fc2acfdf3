/*
 * Stands in for the platform's media layer in local test runs by reading and writing real MP4
 * files with mp4parser. parse turns each video or audio track into a TrackData: a MediaFormat
 * shaped like the one the platform reports, plus parallel lists of sample bytes, microsecond times
 * and sync flags. read caches that result per file state and registers pass-through codecs for its
 * MIME types. write runs the reverse path, rebuilding sample entries and codec config boxes from a
 * TrackData's format. The fileOf methods turn a path, URI or descriptor into a readable local file
 * for the extractor and muxer shadows.
 */
package com.lanlera.videocompress.devicemedia;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import org.mp4parser.Container;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderSpecificInfo;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.support.Matrix;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's media framework for runs here, fed from the real files: MP4 tracks and samples read
 * with mp4parser for the extractor stand-in (formats with csd-0 / csd-1 from avcC and esds), MP4 files
 * written from what the muxer stand-in gets (avcC and esds again from csd-0 / csd-1),
 * and Robolectric's codec stand-in (pass-through: a codec's output bytes are its input bytes)
 * registered for the MIME types of the files read and the ones the app encodes to.
 */
public final class Mp4Media {
    private Mp4Media() {}

    /** One track: its format (as MediaExtractor gives it) and its samples in decoding order. */
    public static final class TrackData {
        public final MediaFormat format;
        /**
         * samples, timesUs and sync are kept in step by add, so one index addresses the same
         * sample in all three.
         */
        public final List<byte[]> samples = new ArrayList<>();
        public final List<Long> timesUs = new ArrayList<>();
        public final List<Boolean> sync = new ArrayList<>();

        public TrackData(MediaFormat format) {
            this.format = format;
        }

        public String mime() {
            return format.getString(MediaFormat.KEY_MIME);
        }

        public void add(byte[] data, long timeUs, boolean isSync) {
            samples.add(data);
            timesUs.add(timeUs);
            sync.add(isSync);
        }

        /** End of the last sample: its start plus the step before it. */
        public long durationUs() {
            int n = timesUs.size();
            if (n == 0) return 0;
            // Worked example: times 0, 100000 and 200000 give a step of 100000 and a duration of
            // 200000 + 100000 − 0 = 300000 µs. A single sample gives 0.
            long step = n > 1 ? timesUs.get(n - 1) - timesUs.get(n - 2) : 0;
            return timesUs.get(n - 1) + step - timesUs.get(0);
        }
    }

    /**
     * The key built in read ties each cached parse to a file's path, modification time and length.
     */
    private static final Map<String, List<TrackData>> cache = new ConcurrentHashMap<>();
    private static final int VIDEO_BUFFER = 4 * 1024 * 1024;
    private static final int AUDIO_BUFFER = 256 * 1024;

    /** The tracks of an MP4 file (empty when it is none). */
    public static List<TrackData> read(File file) {
        // Because the key includes the modification time and length, a file that has been
        // rewritten with new contents gets a different key and is parsed afresh.
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        List<TrackData> tracks = cache.get(key);
        if (tracks == null) {
            tracks = parse(file);
            cache.put(key, tracks);
        }
        // Codecs are registered on every read, whether the tracks came from the cache or not.
        registerCodecs(tracks);
        return tracks;
    }

    private static List<TrackData> parse(File file) {
        List<TrackData> result = new ArrayList<>();
        Movie movie;
        try {
            movie = MovieCreator.build(file.getAbsolutePath());
        } catch (Exception | LinkageError e) {
            return result;
        }
        for (Track track : movie.getTracks()) {
            SampleEntry entry = track.getSampleEntries().isEmpty() ? null : track.getSampleEntries().get(0);
            String mime = entry == null ? null : mimeOf(entry.getType());
            // Tracks with no sample entry, or with a box type missing from TYPES, are skipped.
            if (mime == null) continue;
            TrackMetaData meta = track.getTrackMetaData();
            long timescale = meta.getTimescale();
            // Worked example: a duration of 90000 at timescale 90000 is 1,000,000 µs.
            long durationUs = track.getDuration() * 1_000_000L / timescale;
            MediaFormat format;
            if (entry instanceof VisualSampleEntry) {
                VisualSampleEntry v = (VisualSampleEntry) entry;
                format = MediaFormat.createVideoFormat(mime, v.getWidth(), v.getHeight());
                int frames = track.getSamples().size();
                // Worked example: 100 frames over 4,000,000 µs round to 25 fps; a rate is never
                // set below 1.
                if (durationUs > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.max(1, Math.round(frames * 1e6 / durationUs)));
                format.setInteger("rotation-degrees", rotation(meta.getMatrix()));
                for (AvcConfigurationBox avcC : v.getBoxes(AvcConfigurationBox.class)) {
                    // If a track has several avcC boxes, the last one's parameter sets end up in
                    // csd-0 and csd-1.
                    format.setByteBuffer("csd-0", startCoded(avcC.getSequenceParameterSets()));
                    format.setByteBuffer("csd-1", startCoded(avcC.getPictureParameterSets()));
                }
            } else if (entry instanceof AudioSampleEntry) {
                AudioSampleEntry a = (AudioSampleEntry) entry;
                format = MediaFormat.createAudioFormat(mime, (int) a.getSampleRate(), a.getChannelCount());
                for (ESDescriptorBox esds : a.getBoxes(ESDescriptorBox.class)) {
                    AudioSpecificConfig config = esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo();
                    if (config == null) continue;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(config.getConfigBytes()));
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, config.getAudioObjectType());
                }
            } else {
                // Sample entries that are neither visual nor audio are dropped, even when their
                // type maps to a MIME.
                continue;
            }
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            TrackData data = new TrackData(format);
            long[] durations = track.getSampleDurations();
            long[] syncSamples = track.getSyncSamples();
            List<Sample> samples = track.getSamples();
            long t = 0;
            long bytes = 0;
            int maxSize = 0;
            for (int i = 0; i < samples.size(); i++) {
                ByteBuffer b = samples.get(i).asByteBuffer();
                byte[] bytesOf = new byte[b.remaining()];
                b.get(bytesOf);
                // stss numbers samples from 1, hence i + 1, and binarySearch relies on that table
                // being ascending. With no table at all, every sample counts as sync.
                boolean sync = syncSamples == null || syncSamples.length == 0 || Arrays.binarySearch(syncSamples, i + 1) >= 0;
                // The running total in timescale units is converted per sample, so rounding does
                // not build up. Worked example: at timescale 44100 with durations of 1024, the
                // third sample is at 2048 × 1e6 / 44100 = 46439 µs.
                data.add(bytesOf, t * 1_000_000L / timescale, sync);
                t += durations[i];
                bytes += bytesOf.length;
                maxSize = Math.max(maxSize, bytesOf.length);
            }
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
            // Worked example: 500,000 bytes over 5,000,000 µs gives 500000 × 8e6 / 5e6 = 800,000
            // bits per second.
            if (durationUs > 0) format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (bytes * 8_000_000L / durationUs));
            result.add(data);
        }
        try {
            // The samples have already been copied into byte arrays, so the tracks can be closed;
            // a close failure is ignored.
            for (Track track : movie.getTracks()) track.close();
        } catch (IOException ignored) {
        }
        return result;
    }

    /** The parameter sets as Android gives them in csd-0 / csd-1: each after a 00 00 00 01 start code. */
    private static ByteBuffer startCoded(List<ByteBuffer> units) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer unit : units) {
            out.writeBytes(START_CODE);
            out.writeBytes(bytes(unit));
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /** The NAL units of a csd-0 / csd-1 buffer, split at their start codes. */
    private static List<ByteBuffer> units(ByteBuffer csd) {
        // Precondition: the buffer begins with a four-byte start code. Scanning starts after it,
        // and each later 00 00 00 01 ends one unit. Worked example: 00 00 00 01 A B 00 00 00 01 C
        // splits into [A B] and [C]. Three-byte start codes are not split on.
        byte[] b = bytes(csd);
        List<ByteBuffer> units = new ArrayList<>();
        for (int from = 4, i = 4; i <= b.length; i++) {
            if (i == b.length || (i + 4 <= b.length && b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1)) {
                units.add(ByteBuffer.wrap(Arrays.copyOfRange(b, from, i)));
                from = i + 4;
            }
        }
        return units;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // The copy runs from index 0 to the limit, whatever the position is, and it reads through
        // a duplicate, so the caller's buffer keeps its position.
        byte[] out = new byte[buffer.limit()];
        buffer.duplicate().rewind().get(out);
        return out;
    }

    private static final byte[] START_CODE = {0, 0, 0, 1};

    static int rotation(Matrix m) {
        if (Matrix.ROTATE_90.equals(m)) return 90;
        if (Matrix.ROTATE_180.equals(m)) return 180;
        if (Matrix.ROTATE_270.equals(m)) return 270;
        // Any matrix other than these three, including one that mp4parser reads as rotated some
        // other way, gives 0.
        return 0;
    }

    /**
     * Each pair maps a sample entry box type to a MIME. Both lookups below take the first match,
     * so avc1 and hvc1 are the types written for AVC and HEVC.
     */
    private static final String[][] TYPES = {
            {"avc1", MediaFormat.MIMETYPE_VIDEO_AVC}, {"avc3", MediaFormat.MIMETYPE_VIDEO_AVC},
            {"hvc1", MediaFormat.MIMETYPE_VIDEO_HEVC}, {"hev1", MediaFormat.MIMETYPE_VIDEO_HEVC},
            {"mp4v", MediaFormat.MIMETYPE_VIDEO_MPEG4}, {"s263", MediaFormat.MIMETYPE_VIDEO_H263},
            {"vp09", MediaFormat.MIMETYPE_VIDEO_VP9}, {"av01", MediaFormat.MIMETYPE_VIDEO_AV1},
            {"mp4a", MediaFormat.MIMETYPE_AUDIO_AAC}, {".mp3", MediaFormat.MIMETYPE_AUDIO_MPEG},
            {"samr", MediaFormat.MIMETYPE_AUDIO_AMR_NB}, {"sowt", MediaFormat.MIMETYPE_AUDIO_RAW},
            {"Opus", MediaFormat.MIMETYPE_AUDIO_OPUS}};

    static String mimeOf(String type) {
        for (String[] t : TYPES) if (t[0].equals(type)) return t[1];
        return null;
    }

    static String typeOf(String mime) {
        for (String[] t : TYPES) if (t[1].equals(mime)) return t[0];
        // A MIME not in the table is written as avc1 if it is video and as mp4a otherwise.
        return mime.startsWith("video/") ? "avc1" : "mp4a";
    }

    /** Pass-through codecs for these tracks' MIME types and for the app's output types. */
    static void registerCodecs(List<TrackData> tracks) {
        // Both configs copy each input buffer straight to the output, so the bytes that pass
        // through a codec come out unchanged. Video buffers get 4 MiB and audio buffers 256 KiB.
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(VIDEO_BUFFER, VIDEO_BUFFER, (in, out) -> out.put(in));
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, (in, out) -> out.put(in));
        for (TrackData t : tracks) {
            ShadowMediaCodec.addDecoder(t.mime(), t.mime().startsWith("video/") ? video : audio);
        }
        // Encoders exist only for AVC and AAC. Decoders are added per MIME type that has been
        // read.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
    }

    /** Writes the tracks as an MP4 file (timescale 1 MHz, a sample lasts until the next). */
    public static void write(File out, List<TrackData> tracks, int rotation) throws IOException {
        Movie movie = new Movie();
        // The same rotation is set on every video track's matrix.
        for (TrackData t : tracks) movie.addTrack(new MemoryTrack(t, rotation));
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            container.writeContainer(fos.getChannel());
        }
    }

    private static final class MemoryTrack extends AbstractTrack {
        private final TrackData data;
        private final SampleEntry entry;
        private final TrackMetaData meta = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final long[] durations;
        private final long[] syncSamples;

        MemoryTrack(TrackData data, int rotation) {
            super(data.mime());
            this.data = data;
            MediaFormat f = data.format;
            if (data.mime().startsWith("video/")) {
                VisualSampleEntry v = new VisualSampleEntry(typeOf(data.mime()));
                v.setWidth(f.getInteger(MediaFormat.KEY_WIDTH));
                v.setHeight(f.getInteger(MediaFormat.KEY_HEIGHT));
                v.setDataReferenceIndex(1);
                v.setDepth(24);
                v.setFrameCount(1);
                v.setHorizresolution(72);
                v.setVertresolution(72);
                // An avcC box is written only for AVC tracks that have both csd-0 and csd-1.
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(data.mime()) && f.containsKey("csd-0") && f.containsKey("csd-1")) {
                    AvcConfigurationBox avcC = new AvcConfigurationBox();
                    avcC.setSequenceParameterSets(units(f.getByteBuffer("csd-0")));
                    avcC.setPictureParameterSets(units(f.getByteBuffer("csd-1")));
                    // The profile, compatibility and level come from bytes 1 to 3 of the first
                    // SPS, right after its NAL header byte. Precondition: csd-0 holds at least one
                    // unit of four or more bytes.
                    ByteBuffer sps = avcC.getSequenceParameterSets().get(0);
                    avcC.setConfigurationVersion(1);
                    avcC.setAvcProfileIndication(sps.get(1) & 0xff);
                    avcC.setProfileCompatibility(sps.get(2) & 0xff);
                    avcC.setAvcLevelIndication(sps.get(3) & 0xff);
                    // 3 sets four-byte length prefixes on samples.
                    avcC.setLengthSizeMinusOne(3);
                    avcC.avcDecoderConfigurationRecord.chromaFormatPaddingBits = 63; // reserved bits: all set
                    v.addBox(avcC);
                }
                entry = v;
                meta.setWidth(v.getWidth());
                meta.setHeight(v.getHeight());
                meta.setMatrix(rotation == 90 ? Matrix.ROTATE_90 : rotation == 180 ? Matrix.ROTATE_180
                        : rotation == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
            } else {
                AudioSampleEntry a = new AudioSampleEntry(typeOf(data.mime()));
                a.setSampleRate(f.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                a.setChannelCount(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                a.setSampleSize(16);
                a.setDataReferenceIndex(1);
                if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(data.mime()) && f.containsKey("csd-0")) {
                    DecoderSpecificInfo info = new DecoderSpecificInfo();
                    info.setData(bytes(f.getByteBuffer("csd-0")));
                    DecoderConfigDescriptor config = new DecoderConfigDescriptor();
                    config.setObjectTypeIndication(0x40);
                    config.setStreamType(5);
                    config.setDecoderSpecificInfo(info);
                    SLConfigDescriptor sl = new SLConfigDescriptor();
                    sl.setPredefined(2);
                    ESDescriptor es = new ESDescriptor();
                    es.setDecoderConfigDescriptor(config);
                    es.setSlConfigDescriptor(sl);
                    ESDescriptorBox esds = new ESDescriptorBox();
                    esds.setEsDescriptor(es);
                    a.addBox(esds);
                }
                entry = a;
                meta.setVolume(1);
            }
            // The timescale is 1,000,000, so the microsecond times go into the file unchanged.
            meta.setTimescale(1_000_000);
            meta.setLanguage("eng");
            meta.setCreationTime(new Date());
            meta.setModificationTime(new Date());
            int n = data.samples.size();
            durations = new long[n];
            List<Long> syncs = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                samples.add(new SampleImpl(ByteBuffer.wrap(data.samples.get(i)), entry));
                long next = i + 1 < n ? data.timesUs.get(i + 1) : -1;
                // Each sample lasts until the next one starts, clamped at zero; the last sample
                // repeats the duration before it, or gets 0 if it is the only one. Worked example:
                // times 0, 33333 and 66666 give durations of 33333 each.
                durations[i] = next >= 0 ? Math.max(0, next - data.timesUs.get(i)) : (i > 0 ? durations[i - 1] : 0);
                if (data.sync.get(i)) syncs.add((long) i + 1);
            }
            // When every sample is sync, the table is null; for the other case, syncs holds
            // 1-based sample numbers.
            syncSamples = syncs.size() == n ? null : syncs.stream().mapToLong(Long::longValue).toArray();
        }

        @Override public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }
        @Override public long[] getSampleDurations() { return durations; }
        @Override public long[] getSyncSamples() { return syncSamples; }
        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return data.mime().startsWith("video/") ? "vide" : "soun"; }
        @Override public List<Sample> getSamples() { return samples; }
        @Override public void close() {}
    }

    // ---- where the app's data sources are ----

    static File fileOf(String path) {
        return new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
    }

    static File fileOf(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A media-store row is used only when its DATA column names a file that exists.
            // Otherwise, as with a null cursor, the bytes are read through the resolver below.
            if (c != null && c.moveToFirst() && c.getString(0) != null && new File(c.getString(0)).exists()) {
                return new File(c.getString(0));
            }
        } catch (RuntimeException ignored) {
            // not a media store row: read the bytes below
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return copy(in);
        }
    }

    static File fileOf(FileDescriptor fd) throws IOException {
        String path = pathOf(fd);
        // If no path can be found behind the descriptor, the file's contents are copied into a
        // temporary file.
        return path != null ? new File(path) : copy(new FileInputStream(fd));
    }

    /** The file an open descriptor stands for (Linux /proc), or null. */
    static String pathOf(FileDescriptor fd) {
        try {
            // The private int field of FileDescriptor gives the descriptor number, whose
            // /proc/self/fd entry toRealPath resolves to the target file. Any failure, such as
            // there being no /proc, returns null.
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            File linked = Paths.get("/proc/self/fd/" + f.getInt(fd)).toRealPath().toFile();
            return linked.isFile() ? linked.getPath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static File copy(InputStream in) throws IOException {
        File tmp = File.createTempFile("media", ".mp4");
        tmp.deleteOnExit();
        // createTempFile has already created the empty file, so REPLACE_EXISTING is needed;
        // without it, Files.copy would throw FileAlreadyExistsException. The temporary file is
        // deleted when the JVM exits.
        Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return tmp;
    }

    /** The sample flag MediaExtractor reports for a sync sample. */
    static int flags(boolean sync) {
        return sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
    }
}
