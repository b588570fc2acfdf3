// Stand-in for the device's media store (the provider behind authority "media", android.provider.MediaStore):
// one SQLite table of files like the real one, answering queries, inserts, updates, deletes and file
// opens on MediaStore.Video, Images, Audio and Files (volumes external, external_primary, internal),
// plus the (empty) video thumbnails table. Facts of a file come from the file itself (MediaFacts).
// Register it with Robolectric.setupContentProvider(MediaProvider.class, "media"); scan() indexes files.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers media uris from one SQLite files table plus a thumbnails table. Unlike the device's
 * provider, no method here checks the caller's permissions or whether the caller owns a row, so
 * any caller may query, change, delete or open any item.
 */
public class MediaProvider extends ContentProvider {

    private static final String FILES = "files";
    private static final String THUMBNAILS = "thumbnails";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper build an in-memory database, so every row is
        // lost with the provider, whereas the device keeps its media databases in files.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, title_key TEXT, _size INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, datetaken INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                        + " duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                        + " resolution TEXT, bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                        + " volume_name TEXT DEFAULT 'external_primary', is_pending INTEGER DEFAULT 0,"
                        + " artist TEXT, album TEXT)");
                db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " video_id INTEGER, image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** What a uri points at: a table, a media type (-1 = any) and a row id (-1 = all). */
    private static final class Target {
        String table = FILES;
        int mediaType = -1;
        long id = -1;
        Uri collection;
    }

    private static Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        if (s.size() < 2) throw new IllegalArgumentException("Unknown uri " + uri);
        // The volume only shapes the uris handed back: internal, external and external_primary
        // rows all go into the one files table, unlike the device, which keeps internal media in a
        // database of its own.
        String volume = s.get(0);
        String kind = s.get(1);
        int idIndex;
        if ("file".equals(kind) || "files".equals(kind)) {
            idIndex = 2;
        } else if (s.size() >= 3 && "thumbnails".equals(s.get(2))) {
            t.table = THUMBNAILS;
            idIndex = 3;
        } else if (s.size() >= 3 && "media".equals(s.get(2))) {
            switch (kind) {
                case "images": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
                case "audio": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO; break;
                case "video": t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO; break;
                default: throw new IllegalArgumentException("Unknown uri " + uri);
            }
            idIndex = 3;
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Uri.Builder b = new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath(volume);
        for (int i = 1; i < idIndex; i++) b.appendPath(s.get(i));
        t.collection = b.build();
        if (s.size() > idIndex) t.id = Long.parseLong(s.get(idIndex));
        return t;
    }

    /** The uri's own conditions (as parameters) ANDed with the caller's selection. */
    private static String where(Target t, String selection, String[] args, List<String> outArgs) {
        StringBuilder w = new StringBuilder();
        if (t.mediaType >= 0) {
            w.append("media_type=?");
            outArgs.add(String.valueOf(t.mediaType));
        }
        if (t.id >= 0) {
            if (w.length() > 0) w.append(" AND ");
            w.append("_id=?");
            outArgs.add(String.valueOf(t.id));
        }
        if (selection != null && !selection.isEmpty()) {
            if (w.length() > 0) w.append(" AND ");
            w.append('(').append(selection).append(')');
            if (args != null) outArgs.addAll(Arrays.asList(args));
        }
        return w.length() == 0 ? null : w.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As on the device from Android 11 on, whose provider parses the sort order strictly.
        if (sortOrder != null && sortOrder.toLowerCase(Locale.ROOT).matches(".*\\blimit\\b.*")) {
            throw new IllegalArgumentException("Invalid token LIMIT");
        }
        Target t = target(uri);
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        Cursor c = helper.getReadableDatabase().query(t.table, projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        Target t = target(uri);
        if (t.id < 0 || !FILES.equals(t.table)) return null;
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (THUMBNAILS.equals(t.table)) {
            long id = helper.getWritableDatabase().insertOrThrow(THUMBNAILS, null, v);
            return ContentUris.withAppendedId(t.collection, id);
        }
        File file;
        if (v.getAsString("_data") != null) {
            file = new File(v.getAsString("_data"));
        } else {
            // as on API 29+: the file goes to <external storage>/<relative_path>/<display name>,
            // with " (n)" added when the name is taken
            String name = v.getAsString("_display_name");
            if (name == null) name = "file" + System.currentTimeMillis();
            String rel = v.getAsString("relative_path");
            if (rel == null) rel = defaultDir(t.mediaType);
            File dir = new File(Environment.getExternalStorageDirectory(), rel);
            file = new File(dir, name);
            int dot = name.lastIndexOf('.');
            for (int n = 1; file.exists(); n++) {
                file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot)
                        : name + " (" + n + ")");
            }
        }
        v.put("_data", file.getAbsolutePath());
        if (t.mediaType >= 0) v.put("media_type", t.mediaType);
        describe(file, v, true);
        long id = helper.getWritableDatabase().insertOrThrow(FILES, null, v);
        Uri item = ContentUris.withAppendedId(t.collection, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    private static String defaultDir(int mediaType) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: return Environment.DIRECTORY_PICTURES;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO: return Environment.DIRECTORY_MUSIC;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: return Environment.DIRECTORY_MOVIES;
            default: return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    /** Puts the file's facts into v; with onlyMissing, values already given are kept. */
    private static void describe(File file, ContentValues v, boolean onlyMissing) {
        File root = Environment.getExternalStorageDirectory();
        String path = file.getAbsolutePath();
        String name = file.getName();
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        File parent = file.getParentFile();
        put(v, "_display_name", name, onlyMissing);
        put(v, "title", title, onlyMissing);
        put(v, "title_key", title.toLowerCase(Locale.ROOT), onlyMissing);
        if (parent != null) {
            put(v, "bucket_id", (long) parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode(), onlyMissing);
            put(v, "bucket_display_name", parent.getName(), onlyMissing);
            String rootPath = root.getAbsolutePath() + "/";
            if ((parent.getAbsolutePath() + "/").startsWith(rootPath)) {
                put(v, "relative_path", (parent.getAbsolutePath() + "/").substring(rootPath.length()), onlyMissing);
            }
        }
        MediaFacts f = MediaFacts.read(file);
        put(v, "mime_type", f.mimeType, true);
        if (!v.containsKey("media_type") || v.getAsInteger("media_type") == null) v.put("media_type", f.mediaType);
        put(v, "date_added", System.currentTimeMillis() / 1000, true);
        if (!file.exists()) return;
        v.put("_size", f.size);
        v.put("date_modified", f.lastModifiedMs / 1000);
        put(v, "datetaken", f.lastModifiedMs, onlyMissing);
        if (f.durationMs > 0) v.put("duration", f.durationMs);
        if (f.width > 0) {
            v.put("width", f.width);
            v.put("height", f.height);
            v.put("resolution", f.width + "\u00d7" + f.height);
            v.put("orientation", f.rotation);
        }
    }

    private static void put(ContentValues v, String key, Object value, boolean onlyMissing) {
        if (value == null || (onlyMissing && v.get(key) != null)) return;
        if (value instanceof Long) v.put(key, (Long) value);
        else if (value instanceof Integer) v.put(key, (Integer) value);
        else v.put(key, value.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        SQLiteDatabase db = helper.getWritableDatabase();
        int n;
        if (values == null || values.size() == 0) {
            try (Cursor c = db.query(t.table, new String[]{"_id"}, where, args.toArray(new String[0]), null, null, null)) {
                n = c.getCount();
            }
        } else {
            n = db.update(t.table, values, where, args.toArray(new String[0]));
        }
        if (FILES.equals(t.table) && n > 0) {
            // as the device rescans a file once it is written (e.g. is_pending set back to 0)
            try (Cursor c = db.query(FILES, new String[]{"_id", "_data"}, where, args.toArray(new String[0]),
                    null, null, null)) {
                while (c.moveToNext()) rescan(db, c.getLong(0), c.getString(1));
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    private static void rescan(SQLiteDatabase db, long id, String path) {
        if (path == null || !new File(path).exists()) return;
        ContentValues v = new ContentValues();
        describe(new File(path), v, false);
        v.remove("date_added");
        db.update(FILES, v, "_id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        List<String> args = new ArrayList<>();
        String where = where(t, selection, selectionArgs, args);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (FILES.equals(t.table)) {
            // deleting a media row deletes its file, as on the device
            try (Cursor c = db.query(FILES, new String[]{"_data"}, where, args.toArray(new String[0]), null, null, null)) {
                while (c.moveToNext()) {
                    if (c.getString(0) != null) new File(c.getString(0)).delete();
                }
            }
        }
        int n = db.delete(t.table, where, args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens whatever path the row's _data column names, in any mode asked, without the
        // permission checks the device's provider makes before it hands out a descriptor.
        Target t = target(uri);
        if (t.id < 0) throw new FileNotFoundException("No item in " + uri);
        String path = null;
        try (Cursor c = helper.getReadableDatabase().query(t.table, new String[]{"_data"}, "_id=?",
                new String[]{String.valueOf(t.id)}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException("No item " + uri);
        File file = new File(path);
        if (mode.contains("w") && file.getParentFile() != null) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * What the device's media scanner does for a file: adds its row (or refreshes it) in the
     * collection of its kind, and returns the item's uri; a folder is scanned file by file; a missing
     * file loses its row (null).
     */
    public static Uri scan(Context context, File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) scan(context, child);
            }
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String path = file.getAbsolutePath();
        Uri files = MediaStore.Files.getContentUri("external");
        if (!file.exists()) {
            // a file that is gone loses its row, as on the device
            resolver.delete(files, "_data=?", new String[]{path});
            return null;
        }
        try (Cursor c = resolver.query(files, new String[]{"_id", "media_type"}, "_data=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                Uri item = ContentUris.withAppendedId(collection(c.getInt(1)), c.getLong(0));
                resolver.update(item, new ContentValues(), null, null);
                return item;
            }
        }
        ContentValues v = new ContentValues();
        v.put("_data", path);
        return resolver.insert(collection(MediaFacts.read(file).mediaType), v);
    }

    private static Uri collection(int mediaType) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO: return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default: return MediaStore.Files.getContentUri("external");
        }
    }
}
