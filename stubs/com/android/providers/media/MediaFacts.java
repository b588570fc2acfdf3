// Stand-in for the device's media scanner (the part that reads a file's facts for the media store).
// Reads them from the file itself: size and date from the file system, image size from the header
// (javax.imageio), MP4/3GP/MOV duration, size and rotation from the boxes (org.mp4parser:isoparser),
// MP3 duration from the frame headers. Public and static so the media framework stand-ins can reuse it.
package com.android.providers.media;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class MediaFacts {

    /** One track of an MP4 file. */
    public static final class Track {
        public String handler;      // "vide", "soun", ...
        public String sampleEntry;  // "avc1", "mp4a", ... or null
        public long timescale;
        public long durationMs;
        public int width;
        public int height;
    }

    public String mimeType;
    /** 1 image, 2 audio, 3 video, 0 other (MediaStore.Files.FileColumns.MEDIA_TYPE_*). */
    public int mediaType;
    public long size;
    public long lastModifiedMs;
    public long durationMs;
    public int width;
    public int height;
    public int rotation;
    public final List<Track> tracks = new ArrayList<>();

    private MediaFacts() {}

    /** Reads what the file says about itself; facts it cannot read stay 0. */
    public static MediaFacts read(File file) {
        MediaFacts f = new MediaFacts();
        f.size = file.length();
        f.lastModifiedMs = file.lastModified();
        f.mimeType = mimeType(file.getName());
        f.mediaType = f.mimeType == null ? 0 : f.mimeType.startsWith("image/") ? 1
                : f.mimeType.startsWith("audio/") ? 2 : f.mimeType.startsWith("video/") ? 3 : 0;
        try {
            if (f.mediaType == 1) {
                int[] wh = imageSize(file);
                if (wh != null) {
                    f.width = wh[0];
                    f.height = wh[1];
                }
            } else if ("audio/mpeg".equals(f.mimeType)) {
                f.durationMs = mp3DurationMs(file);
            } else if (f.mediaType == 2 || f.mediaType == 3) {
                readMp4(file, f);
            }
        } catch (Exception | LinkageError e) {
            // a file the parsers cannot read keeps its file facts only, as on a device
        }
        return f;
    }

    /** The MIME type for the file name's extension, or null. */
    public static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp4": case "m4v": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "avi": return "video/avi";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "heic": return "image/heic";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/x-wav";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            default: return null;
        }
    }

    /** {width, height} from the image header, or null. */
    public static int[] imageSize(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        }
    }

    /** Fills duration, the video track's size and rotation, and the tracks from the MP4 boxes. */
    public static void readMp4(File file, MediaFacts f) throws IOException {
        try (IsoFile iso = new IsoFile(file)) {
            if (iso.getMovieBox() == null) return;
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            if (mvhd != null && mvhd.getTimescale() > 0) f.durationMs = mvhd.getDuration() * 1000 / mvhd.getTimescale();
            for (TrackBox trak : iso.getMovieBox().getBoxes(TrackBox.class)) {
                Track t = new Track();
                if (trak.getMediaBox() != null && trak.getMediaBox().getHandlerBox() != null) {
                    t.handler = trak.getMediaBox().getHandlerBox().getHandlerType();
                }
                MediaHeaderBox mdhd = trak.getMediaBox() == null ? null : trak.getMediaBox().getMediaHeaderBox();
                if (mdhd != null && mdhd.getTimescale() > 0) {
                    t.timescale = mdhd.getTimescale();
                    t.durationMs = mdhd.getDuration() * 1000 / mdhd.getTimescale();
                }
                org.mp4parser.Box entry = Path.getPath(trak, "mdia/minf/stbl/stsd[0]");
                if (entry != null) t.sampleEntry = entry.getType();
                TrackHeaderBox tkhd = trak.getTrackHeaderBox();
                if (tkhd != null) {
                    t.width = (int) tkhd.getWidth();
                    t.height = (int) tkhd.getHeight();
                }
                f.tracks.add(t);
                if ("vide".equals(t.handler) && f.width == 0) {
                    f.width = t.width;
                    f.height = t.height;
                    if (tkhd != null) f.rotation = rotation(tkhd.getMatrix());
                    if (f.mediaType == 2) f.mediaType = 3;
                }
                if (f.durationMs == 0) f.durationMs = t.durationMs;
            }
        }
    }

    private static int rotation(Matrix m) {
        if (Matrix.ROTATE_90.equals(m)) return 90;
        if (Matrix.ROTATE_180.equals(m)) return 180;
        if (Matrix.ROTATE_270.equals(m)) return 270;
        return 0;
    }

    private static final int[][] BITRATES = {  // kbit/s by [version/layer row][index]
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},   // V1 L1
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},      // V1 L2
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},       // V1 L3
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},      // V2 L1
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};          // V2 L2, L3

    /** The MP3's duration from its frame headers (after any ID3v2 tag). */
    public static long mp3DurationMs(File file) throws IOException {
        byte[] b;
        try (InputStream in = new FileInputStream(file)) {
            b = in.readAllBytes();
        }
        int pos = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        double seconds = 0;
        while (pos + 4 <= b.length) {
            int h = (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
            if ((h & 0xffe00000) != 0xffe00000) { pos++; continue; }
            int version = (h >> 19) & 3;   // 0 V2.5, 2 V2, 3 V1
            int layer = (h >> 17) & 3;     // 1 L3, 2 L2, 3 L1
            int brIndex = (h >> 12) & 15;
            int srIndex = (h >> 10) & 3;
            int padding = (h >> 9) & 1;
            if (version == 1 || layer == 0 || brIndex == 0 || brIndex == 15 || srIndex == 3) { pos++; continue; }
            int sampleRate = new int[]{44100, 48000, 32000}[srIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int row = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
            int bitrate = BITRATES[row][brIndex] * 1000;
            int samples = layer == 3 ? 384 : (layer == 1 && version != 3) ? 576 : 1152;
            int frameLen = layer == 3 ? (12 * bitrate / sampleRate + padding) * 4 : samples / 8 * bitrate / sampleRate + padding;
            if (frameLen <= 0) { pos++; continue; }
            seconds += (double) samples / sampleRate;
            pos += frameLen;
        }
        return Math.round(seconds * 1000);
    }
}
