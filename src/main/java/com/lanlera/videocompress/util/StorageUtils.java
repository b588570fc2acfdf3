/*
 * Chooses output folders and turns media URIs into filesystem paths. An output folder comes from a
 * tree URI saved in PreferenceHelper when one is set, otherwise from a folder on primary external
 * storage; if the choice is not a writable directory, a fallback is used. getVideoDir and
 * getPhotoDir cache their folders in static fields. Paths come from MediaStore's DATA column or
 * from parsing document ids. getDocumentPath maps non-primary volumes through
 * secondaryStorageRoot, which only getStorageRoots sets, so that call must come first or such
 * paths land under primary storage.
 */
package com.lanlera.videocompress.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.lanlera.videocompress.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * True from API 30 on (above Q); getDefaultStorageDir then falls back to the public Movies
     * folder instead of the storage root.
     */
    public static final boolean scopedStorage = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    /**
     * Filled on first use by getVideoDir and getPhotoDir; nothing in this class resets them, so a
     * later change to the saved folder is not picked up.
     */
    public static DocumentFile videoDir;
    public static DocumentFile photoDir;
    /**
     * Built once by getStorageRoots, which returns the same list on later calls.
     */
    public static ArrayList<String> storageRoots;
    /**
     * Volume root of the last non-primary external files dir that getStorageRoots saw; it is null
     * until that runs, and getDocumentPath reads it.
     */
    public static String secondaryStorageRoot;

    /**
     * Both checks on dir must pass before the "tmp" text/plain probe is made. The result is the
     * probe's own exists() check (false when no probe could be made), and delete() runs on it only
     * when that check passes.
     */
    public static boolean canWriteTo(Context context, DocumentFile dir) {

        if (!dir.exists() || !dir.isDirectory()) {

            return false;
        }

        DocumentFile testFile = dir.createFile("text/plain", "tmp");
        boolean canWrite = testFile != null && testFile.exists();
        if (canWrite) {

            testFile.delete();
        }

        return canWrite;
    }

    public static DocumentFile getDefaultStorageDir(Context context) {

        DocumentFile dir;

        String path = Environment.getExternalStorageDirectory().getPath();
        // The saved folder path defaults to the storage root itself; a non-empty saved tree URI
        // takes priority over it.
        String backupFolder = PreferenceHelper.getInstance(context).getBackupFolder(path);
        String backupFolderUri = PreferenceHelper.getInstance(context).getBackupFolderUri("");
        Logger.d("Common", backupFolderUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(backupFolderUri)) {

            dir = DocumentFile.fromTreeUri(context, Uri.parse(backupFolderUri));

        } else {

            File folder = new File(backupFolder);
            if (!folder.exists()) {

                // The mkdirs result isn't checked; the writability test below decides whether the
                // folder is used.
                folder.mkdirs();
            }

            dir = DocumentFile.fromFile(folder);
        }

        if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {

            return dir;
        }

        // Both fallback directories are returned without the checks above.
        if (StorageUtils.scopedStorage) {

            return DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));

        } else {

            return DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        }
    }

    /**
     * With a saved tree URI, the folderName subfolder is looked up there and created if absent;
     * without one, it is a folder under the storage root. If the result is not a writable
     * directory, the same folder under the storage root is created and returned unchecked.
     */
    public static DocumentFile getStorageDir(Context context, String folderName) {

        String path = Environment.getExternalStorageDirectory().getPath();
        String backupFolder = path + File.separator + folderName;
        String backupFolderUri = PreferenceHelper.getInstance(context).getBackupFolderUri("");
        Logger.d("Common", backupFolderUri);
        DocumentFile dir;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(backupFolderUri)) {

            DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(backupFolderUri));
            dir = documentFile.findFile(folderName);
            if (dir == null) {

                dir = documentFile.createDirectory(folderName);
            }

        } else {

            File folder = new File(backupFolder);
            if (!folder.exists()) {

                folder.mkdirs();
            }

            dir = DocumentFile.fromFile(folder);
        }

        if (dir != null && dir.exists() && dir.isDirectory() && dir.canWrite()) {

            return dir;
        }

        File file = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!file.exists()) {

            file.mkdirs();
        }

        return DocumentFile.fromFile(file);
    }

    public static DocumentFile getDocumentFile(Context context, String uri) {

        // Absolute paths and file: URIs wrap a File. Other strings become a single-document
        // DocumentFile only on Lollipop or later, and only when DocumentsContract recognises them
        // as document URIs. Everything else, including an empty string, gives null.
        if (TextUtils.isEmpty(uri)) {

            return null;
        }

        if (uri.startsWith("/")) {

            return DocumentFile.fromFile(new File(uri));

        } else if ("file".equalsIgnoreCase(Uri.parse(uri).getScheme())) {

            return DocumentFile.fromFile(new File(Uri.parse(uri).getPath()));

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (DocumentsContract.isDocumentUri(context, Uri.parse(uri))) {

                    try {

                        return DocumentFile.fromSingleUri(context, Uri.parse(uri));

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Only photo-picker URIs resolve. Their last path segment is the MediaStore row id, looked up
     * in the video or image table according to isVideo. A non-numeric last segment throws
     * NumberFormatException.
     */
    public static String getMediaPath(Context context, Uri mediaUri, boolean isVideo) {

        if (isPhotoPickerUri(mediaUri)) {

            List<String> segs = mediaUri.getPathSegments();
            String idString = segs.get(segs.size() - 1);
            long id = Long.parseLong(idString);
            if (isVideo) {

                return queryDataColumn(context, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id));
            } else {

                return queryDataColumn(context, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id));
            }
        }

        return null;
    }

    public static String getRealPath(Context context, Uri mediaUri) {

        String scheme = mediaUri.getScheme();

        if (scheme.equals("file")) {

            return mediaUri.getPath();
        }

        if (!scheme.equalsIgnoreCase("content")) {

            return null;
        }

        // External storage document ids name a volume and a relative path, e.g.
        // "primary:DCIM/a.mp4", which getDocumentPath resolves without any query.
        if (isExternalStorageUri(mediaUri)) {

            return resolveUriString(context, mediaUri.toString());
        }

        if (isMediaDocument(mediaUri)) {

            // Media document ids look like "<type>:<id>", so "video:42" queries row 42 of the
            // video table. Only image, video and audio types are mapped; others give null.
            String docId = DocumentsContract.getDocumentId(mediaUri);
            String[] split = docId.split(":");
            String type = split[0];
            Uri contentUri = null;
            if ("image".equals(type)) {

                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            } else if ("video".equals(type)) {

                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            } else if ("audio".equals(type)) {

                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri == null || split.length < 2) {

                return null;
            }

            return queryDataColumn(context, Uri.withAppendedPath(contentUri, "" + split[1]));

        } else if (isPhotoPickerUri(mediaUri)) {

            // Photo-picker ids don't carry the media type, so the video table is tried first, and
            // the image table only when that yields no path.
            List<String> segs = mediaUri.getPathSegments();
            String idString = segs.get(segs.size() - 1);
            long id = Long.parseLong(idString);
            String path = queryDataColumn(context, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id));
            if (path == null) {

                return queryDataColumn(context, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id));
            }

            return path;
        }

        // Plain MediaStore URIs already address a row and are queried as given.
        if (isMediaUri(mediaUri)) {

            return queryDataColumn(context, mediaUri);
        }

        return null;
    }

    public static String getFilePath(DocumentFile documentFile) {

        if (documentFile == null) {

            return "";
        }

        if ("file".equalsIgnoreCase(documentFile.getUri().getScheme())) {

            return documentFile.getUri().getPath();

        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                return getDocumentPath(documentFile.getUri());

            } else {

                return documentFile.getUri().getPath();
            }
        }
    }

    /**
     * Same dispatch as getDocumentFile, but returns path strings and checks document URIs without
     * an SDK guard.
     */
    private static String resolveUriString(Context context, String uri) {

        if (TextUtils.isEmpty(uri)) {

            return null;
        }

        if (uri.startsWith("/")) {

            return uri;

        } else if ("file".equalsIgnoreCase(Uri.parse(uri).getScheme())) {

            return Uri.parse(uri).getPath();

        } else {

            if (DocumentsContract.isDocumentUri(context, Uri.parse(uri))) {

                return getDocumentPath(Uri.parse(uri));
            }

            return null;
        }
    }

    /**
     * Reads the DATA column of the first row only. Returns null when there is no cursor or no row,
     * or when the query or read throws, since the exception is only logged.
     */
    public static String queryDataColumn(Context context, Uri queryUri) {

        String dataCol = MediaStore.MediaColumns.DATA;
        String path = null;
        Cursor cursor = null;
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                dataCol
        };

        try {

            cursor = context.getContentResolver().query(queryUri, projection, null, null, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(dataCol);
                    path = cursor.getString(columnIndex);
                }

                cursor.close();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return path;
    }

    public static DocumentFile getPhotoDir(Context context) {

        // Lazy and cached: the first call's context and saved folder decide the directory for the
        // rest of the process.
        if (photoDir == null) {

            photoDir = getStorageDir(context, "IdeaPhotoCompressor");
        }

        return photoDir;
    }

    @SuppressLint("NewApi")
    public static ArrayList<String> getStorageRoots(Context context) {

        // Returns the cached list even if volumes were mounted or removed since the first call.
        if (storageRoots != null) {

            return storageRoots;
        }

        storageRoots = new ArrayList<>();
        String defaultStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

        String storageState = Environment.getExternalStorageState();

        // When primary storage is not mounted, nothing is added here and the primary path is added
        // below instead, so the first build is never empty.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            storageRoots.add(defaultStorage);

            File[] dirs = context.getExternalFilesDirs(null);

            if (dirs != null) {

                for (File f : dirs) {

                    if (f != null) {

                        // A directory counts as primary if its absolute or canonical path starts
                        // with the primary root; the canonical check also catches symlinked paths.
                        // If canonicalisation fails, the error is logged and the absolute-path
                        // result stands.
                        boolean isDefaultStorage = f.getAbsolutePath().startsWith(defaultStorage);
                        try {

                            if (f.getCanonicalPath().startsWith(defaultStorage)) {

                                isDefaultStorage = true;
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        if (!isDefaultStorage) {

                            // The list receives the app-specific files directory itself, not its
                            // volume root. The root, four parents up, goes to
                            // secondaryStorageRoot, e.g. "/storage/ABCD-1234"; with several
                            // secondary volumes the last one wins.
                            storageRoots.add(f.getAbsolutePath());
                            // app-specific dir is <root>/Android/data/<package>/files
                            secondaryStorageRoot = f.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
                        }
                    }
                }

            }
        }

        if (storageRoots.size() == 0) {

            storageRoots.add(defaultStorage);
        }

        return storageRoots;
    }

    /**
     * Always a plain file folder under the storage root, ignoring any saved tree URI and the
     * videoDir cache.
     */
    public static DocumentFile createVideoDir(Context context) {

        File file = new File(Environment.getExternalStorageDirectory(), "IdeaVideoCompressor");
        if (!file.exists()) {

            file.mkdirs();
        }

        return DocumentFile.fromFile(file);
    }

    @SuppressLint("NewApi")
    public static DocumentFile getVideoDir(Context context) {

        if (videoDir == null) {

            videoDir = getStorageDir(context, "IdeaVideoCompressor");
        }

        return videoDir;
    }

    public static boolean isMediaUri(Uri uri) {

        return "media".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageUri(Uri uri) {

        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {

        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isPhotoPickerUri(Uri uri) {

        // Photo-picker URIs carry this provider name in their path rather than their authority, so
        // the path is searched as a substring.
        return uri.getPath().contains("com.android.providers.media.photopicker");
    }

    /**
     * Splits the document id at colons: the first part names the volume and the second the path
     * inside it. "primary:Movies/out" gives the storage root plus "/Movies/out". "ABCD-1234:DCIM"
     * gives secondaryStorageRoot plus "/DCIM", or a path under primary storage if getStorageRoots
     * has not run. A bare volume id gives the root alone.
     */
    private static String getDocumentPath(Uri uri) {

        String docId = DocumentsContract.getDocumentId(uri);
        String[] split = docId.split(":");
        if ("primary".equalsIgnoreCase(split[0])) {

            if (split.length > 1) {

                return Environment.getExternalStorageDirectory() + "/" + split[1];

            } else {

                return Environment.getExternalStorageDirectory().getPath();
            }

        } else {

            if (secondaryStorageRoot != null) {

                if (split.length > 1) {

                    return secondaryStorageRoot + "/" + split[1];

                } else {

                    return secondaryStorageRoot;
                }
            } else {

                if (split.length > 1) {

                    return Environment.getExternalStorageDirectory() + "/" + split[1];

                } else {

                    return Environment.getExternalStorageDirectory().getPath();
                }
            }
        }
    }
}
