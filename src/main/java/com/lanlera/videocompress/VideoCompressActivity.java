/*
 * Runs the progress screen for one video compression, fast-forward or MP3 extraction job that
 * CompressService performs. onCreate reads the job from the launching intent and picks or creates
 * the output, either as a document in a folder or as a new MediaStore entry. This fills destPath,
 * destPathUri and possibly outputFd, and on a first launch the service is started with the
 * intent's extras plus that output location. Between onStart and onStop the activity binds to the
 * service and installs progressListener, which updates the progress bar and size label, opens the
 * player on success and offers an error dialog on failure. Back, home and cancel all go through
 * showCancelDialog, and outputFd is closed in onDestroy.
 */
package com.lanlera.videocompress;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import common.base.util.PackageUtils;

import com.lanlera.videocompress.util.Analytics;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoCompressActivity extends MediaBaseActivity {
    @BindView(R.id.tvDestPath)
    protected TextView tvDestPath;
    @BindView(R.id.progress)
    protected ProgressBar progressBar;
    @BindView(R.id.tvProgress)
    protected TextView tvProgress;
    @BindView(R.id.tvSize)
    protected TextView tvSize;
    @BindView(R.id.tvHint)
    protected TextView tvHint;

    @BindView(R.id.adContainer)
    protected LinearLayout adContainer;
    @BindView(R.id.adBannerContainer)
    protected LinearLayout adBannerContainer;
    /**
     * Set only by the OK button of the cancel dialog. The service reads it through isCanceled, and
     * onFailure uses it to skip the error dialog after a failure the user caused.
     */
    private boolean cancelled;
    /**
     * The original size is formatted once in onCreate and used as the "written/original"
     * denominator of the size label.
     */
    private String sizeText;
    /**
     * File-system path of the output, used for display, the media scan and the player. It comes
     * from the intent or is looked up from the output URI or document.
     */
    private String destPath;
    /**
     * String form of the output URI. If it is still empty after preparation, the screen closes
     * without starting anything.
     */
    private String destPathUri;
    private String videoPath = "";
    private long fileSize;

    private boolean fromNotify = false;
    private boolean extractMp3 = false;
    private boolean fastForward = false;
    private long startTime, endTime;
    private int bitRate;
    private boolean deleteAudio;
    private int resultWidth;
    private int resultHeight;
    private ServiceConnection serviceConnection;
    private CompressService.CompressBinder compressBinder;
    private DocumentFile outputFile;
    private Uri videoUri;
    /**
     * True only on a first creation that was not opened from a notification. A recreated or
     * notification-opened screen therefore reattaches to the running job instead of sending
     * another start command.
     */
    private boolean shouldStartService = false;
    /**
     * True between onStart and onStop; it is public static so other classes can read it.
     */
    public static boolean running;
    /**
     * Read-write descriptor on the output URI, opened after a MediaStore insert or on Android 10
     * and later. It stays open until onDestroy and is the size fallback when there is no
     * DocumentFile.
     */
    private ParcelFileDescriptor outputFd;

    /**
     * Chooses the MP3 output, then asks startCompressService to send command 2. With no URI in the
     * intent, the base name is the source file name without its extension, e.g. "/x/clip.mp4"
     * gives "clip". Under scoped storage a document is tried only when a backup folder URI is set,
     * and a MediaStore audio entry is inserted if that leaves no URI. Without scoped storage a
     * document in the video folder is always tried.
     */
    private void prepareAudioOutput() {
        if (destPathUri == null) {
            File srcFile = new File(videoPath);
            String fileName = srcFile.getName();
            int i = fileName.lastIndexOf('.');
            if (i >= 0) {
                fileName = fileName.substring(0, i);
            }

            String uriString = PreferenceHelper.getInstance(appContext).getBackupFolderUri("");
            if (StorageUtils.scopedStorage) {
                if (!TextUtils.isEmpty(uriString)) {
                    createAudioDocument(fileName);
                }
                if (destPathUri == null) {
                    insertAudioMedia(fileName);
                }
            } else {
                createAudioDocument(fileName);
            }
        } else {
            outputFile = StorageUtils.getDocumentFile(appContext, destPathUri);
        }

        if (destPath == null) {
            destPath = StorageUtils.getFilePath(outputFile);
        }

        // As for a video: with no destination there is nowhere to write and the screen closes.
        if (TextUtils.isEmpty(destPathUri)) {
            Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A failure here only logs, leaving outputFd null; updateSizeText then falls back to
        // outputFile or shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outputFd == null) {
            try {
                outputFd = appContext.getContentResolver().openFileDescriptor(Uri.parse(destPathUri), "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (extractMp3) {
            tvHint.setText(R.string.parse_audio);
        }
        // Strips storageRoot from the path when it starts with it, e.g. root "/storage/emulated/0"
        // and "/storage/emulated/0/Music/a.mp3" display as "/Music/a.mp3".
        tvDestPath.setText(getString(R.string.saved_path) + ":\n" + (destPath.startsWith(storageRoot) ? destPath.substring(storageRoot.length()) : destPath));

        if (shouldStartService) {
            // Ask before overwriting an existing, non-empty output file
            if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoCompressActivity.this);
                builder.setTitle(R.string.app_name);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.file_override) + "\n" + getString(R.string.saved_path) + ":\n" + destPath);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the old name, deletes the existing file and creates an empty one
                        // in the video folder before the service starts.
                        String name = outputFile.getName();
                        outputFile.delete();
                        outputFile = StorageUtils.getVideoDir(appContext).createFile("audio/mp3", name);
                        startCompressService();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                startCompressService();
            }
        } else {
            // When shouldStartService is false, startCompressService builds the intent but does
            // not send it.
            startCompressService();
        }
    }

    /**
     * Chooses the MP4 output the same way as the audio path, but unlike it never asks about
     * overwriting, because createVideoDocument picks a new name instead. On a first launch it
     * sends the service command 1 with the output location.
     */
    private void prepareVideoOutput() {
        // When videoPath names an existing file only its name is used; otherwise the whole string
        // is kept before the extension is cut. The target size or the fast-forward ratio text is
        // appended, e.g. "clip" at 1280x720 gives "clip_1280x720".
        if (TextUtils.isEmpty(destPathUri)) {
            String videoPath = this.videoPath;
            if (new File(this.videoPath).exists()) {
                videoPath = new File(this.videoPath).getName();
            }
            int i = videoPath.lastIndexOf('.');
            if (i >= 0) {
                videoPath = videoPath.substring(0, i);
            }
            // In fast-forward mode the "ffRatioStr" extra replaces the "widthxheight" suffix.
            String dstName = videoPath + "_" + (fastForward ? getIntent().getStringExtra("ffRatioStr") : resultWidth + "x" + resultHeight);
            String uriString = PreferenceHelper.getInstance(appContext).getBackupFolderUri("");
            if (StorageUtils.scopedStorage) {
                if (!TextUtils.isEmpty(uriString)) {
                    createVideoDocument(dstName);
                }
                if (destPathUri == null) {
                    insertVideoMedia(dstName);
                }
            } else {
                createVideoDocument(dstName);
            }
        } else {
            outputFile = StorageUtils.getDocumentFile(appContext, destPathUri);
        }

        if (destPath == null) {
            destPath = StorageUtils.getFilePath(outputFile);
        }


        if (TextUtils.isEmpty(destPathUri)) {
            Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outputFd == null) {
            try {
                outputFd = appContext.getContentResolver().openFileDescriptor(Uri.parse(destPathUri), "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


        tvDestPath.setText(getString(R.string.saved_path) + ":\n" + (destPath.startsWith(storageRoot) ? destPath.substring(storageRoot.length()) : destPath));
        if (shouldStartService) {
            // Copying every launching extra hands the service the encoding settings unchanged; the
            // fields filled in onCreate are not what it receives.
            Intent intent = new Intent(VideoCompressActivity.this, CompressService.class);
            intent.putExtras(getIntent().getExtras());
            intent.putExtra("command", 1);
            intent.putExtra("destPath", destPath);
            intent.putExtra("destPathUri", destPathUri);
            intent.putExtra("videoUri", videoUri);
            startService(intent);
        }
    }

    /**
     * Creates a MediaStore video entry in a subfolder of Movies and makes it the output. If the
     * first insert returns null, one retry adds a "_yyyyMMddHHmmss" timestamp to the name. On
     * success destPathUri, outputFd and destPath (from the entry's data column) are set; if both
     * inserts fail nothing changes, and prepareVideoOutput then closes the screen.
     */
    private void insertVideoMedia(String pathName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, pathName + ".mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/IdeaVideoCompressor");
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = appContext.getContentResolver();
        Uri insertUri = resolver.insert(collection, values);
        Logger.d("compressVideo", "insert uri=" + insertUri);
        if (insertUri == null) {
            String timeStamp = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, pathName + timeStamp + ".mp4");
            insertUri = resolver.insert(collection, values);
        }
        if (insertUri != null) {
            destPathUri = insertUri.toString();
            try {
                outputFd = appContext.getContentResolver().openFileDescriptor(insertUri, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            destPath = StorageUtils.queryDataColumn(appContext, insertUri);
        }

    }

    /**
     * Creates the MP4 document in the video folder. It adds a timestamp suffix when a file named
     * pathName plus ".mp4" already exists, so an earlier result is kept. If creation returns null,
     * the folder is made with createVideoDir and the same check is repeated there. The name is
     * passed to createFile without an extension, together with the "video/mp4" type.
     */
    private void createVideoDocument(String pathName) {
        boolean notExist;
        DocumentFile file = StorageUtils.getVideoDir(appContext);
        DocumentFile document = file.findFile(pathName + ".mp4");
        // A match that is a directory or does not exist counts as a free name.
        notExist = document == null || document.isDirectory() || !document.exists();
        if (notExist) {
            outputFile = file.createFile("video/mp4", pathName);
        } else {
            String timeStamp = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            outputFile = file.createFile("video/mp4", pathName + timeStamp);
        }
        if (outputFile == null) {
            file = StorageUtils.createVideoDir(appContext);
            document = file.findFile(pathName + ".mp4");
            notExist = document == null || document.isDirectory() || !document.exists();
            if (notExist) {
                outputFile = file.createFile("video/mp4", pathName);
            } else {
                String timeStamp = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                outputFile = file.createFile("video/mp4", pathName + timeStamp);
            }
        }
        if (outputFile != null) {
            destPathUri = outputFile.getUri().toString();
        }
    }

    /**
     * Audio counterpart of insertVideoMedia: the entry goes under Music with a ".mp3" name, with
     * the same single timestamped retry and the same fields set on success.
     */
    private void insertAudioMedia(String pathName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, pathName + ".mp3");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/IdeaVideoCompressor");
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = appContext.getContentResolver();
        Uri insertUri = resolver.insert(collection, values);
        Logger.d("extractMp3", "uri=" + insertUri);
        if (insertUri == null) {
            String timeStamp = "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, pathName + timeStamp + ".mp3");
            insertUri = resolver.insert(collection, values);
        }
        if (insertUri != null) {
            destPathUri = insertUri.toString();
            try {
                outputFd = appContext.getContentResolver().openFileDescriptor(insertUri, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            destPath = StorageUtils.queryDataColumn(appContext, insertUri);
        }

    }

    /**
     * Unlike createVideoDocument, an existing non-directory file of the same name is reused rather
     * than renamed. prepareAudioOutput then confirms the overwrite when that file is non-empty.
     * Here the name passed to createFile already includes ".mp3".
     */
    private void createAudioDocument(String pathName) {
        DocumentFile file = StorageUtils.getVideoDir(appContext);
        outputFile = file.findFile(pathName + ".mp3");
        if (outputFile == null || outputFile.isDirectory()) {
            outputFile = file.createFile("audio/mp3", pathName + ".mp3");
        }
        if (outputFile == null) {
            outputFile = StorageUtils.createVideoDir(appContext).createFile("audio/mp3", pathName + ".mp3");
        }

        if (outputFile != null) {
            destPathUri = outputFile.getUri().toString();
        }
    }

    /**
     * Builds the command-2 start intent from all launching extras plus the output location, and
     * sends it only when shouldStartService is set.
     */
    private void startCompressService() {
        Intent intent = new Intent(this, CompressService.class);
        intent.putExtras(getIntent().getExtras());
        intent.putExtra("command", 2);
        intent.putExtra("destPath", destPath);
        intent.putExtra("videoUri", videoUri);
        intent.putExtra("destPathUri", destPathUri);
        if (shouldStartService) {
            startService(intent);
        }
    }

    /**
     * Logs an analytics event, then launches the external editor package if it is installed, or
     * else opens its store listing through a market: URI.
     */
    protected void openEditorOrMarket() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_OPEN_EDITOR);
        String pkg = "com.betteridea.video.editor";
        if (PackageUtils.isAppInstalled(appContext, pkg)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
            // getLaunchIntentForPackage returns null for a package with no launcher entry; nothing
            // is opened then.
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pkg + "&referrer=utm_source%3Dapp4%26utm_medium%3DProcess"));
            startActivity(intent);
        }
    }

    /**
     * Cancel only dismisses the dialog. OK sets cancelled before stopping the service, so the
     * failure that may follow shows no error dialog. The neutral button moves the task to the back
     * while the job keeps running; on Android 13 and later it does so only when requestPermission
     * reports notifications as granted.
     */
    public void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCompressActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.cancel_compress);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                cancelled = true;
                CompressService.stopCompress(appContext);
                finish();
            }
        });
        builder.setNeutralButton(R.string.run_in_bg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean granted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    granted = requestPermission(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    granted = true;
                }
                if (granted) {
                    moveTaskToBack(true);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown from onFailure. OK opens the editor app or its store page and closes the screen; the
     * negative button only closes it.
     */
    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoCompressActivity.this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.compress_error);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openEditorOrMarket();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @OnClick(R.id.btnBackground)
    public void clickBackground() {
        // As in the cancel dialog: on Android 13 and later only once notifications are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                moveTaskToBack(true);
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("VideoCompressActivity", "checkPermission onCreate");
        setContentView(R.layout.activity_video_compress);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        EventBus.getDefault().register(VideoCompressActivity.this);
        videoUri = getIntent().getParcelableExtra("videoUri");
        videoPath = getIntent().getStringExtra("videoPath");
        destPath = getIntent().getStringExtra("destPath");
        destPathUri = getIntent().getStringExtra("destPathUri");
        fileSize = getIntent().getLongExtra("size", 0);
        sizeText = FormatUtils.formatSize(fileSize);
        fromNotify = getIntent().getBooleanExtra("fromNotify", false);
        Logger.d("VideoCompressActivity", "fromNotify=" + fromNotify);
        extractMp3 = getIntent().getBooleanExtra("extractMp3", false);
        // A non-null savedInstanceState means recreation while the job already runs, so no second
        // start is sent.
        if (!fromNotify && savedInstanceState == null) {
            shouldStartService = true;
        }
        if (extractMp3) {
            prepareAudioOutput();
        } else {
            // These values are only kept in fields; the service gets its settings from the copied
            // intent extras. Start and end default to -1 and the others to 0 or false when absent.
            fastForward = getIntent().getBooleanExtra("isFF", false);
            if (!fastForward) {
                resultWidth = getIntent().getIntExtra("resultWidth", 0);
                resultHeight = getIntent().getIntExtra("resultHeight", 0);
                bitRate = getIntent().getIntExtra("bitRate", 0);
                startTime = getIntent().getLongExtra("startTime", -1);
                endTime = getIntent().getLongExtra("endTime", -1);
                deleteAudio = getIntent().getBooleanExtra("deleteAudio", false);
            }
            prepareVideoOutput();
        }

        if (PreferenceHelper.getInstance(appContext).shouldShowInterstitial()) {
            setContent(getString(R.string.main_banner_mrec_ad_unit_id3), adBannerContainer);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission is requested up front on Android 13 and later, so a later
            // "run in background" can succeed.
            requestPermission(Manifest.permission.POST_NOTIFICATIONS);
            Logger.d("VideoCompressActivity", "checkPermission POST_NOTIFICATIONS");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(VideoCompressActivity.this);
        if (outputFd != null) {
            try {
                outputFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntBox message) {
        if (message.getValue() == 1) {
            if (serviceConnection == null) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                showCancelDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
        Intent serviceIntent = new Intent(VideoCompressActivity.this, CompressService.class);
        bindService(serviceIntent, serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                compressBinder = (CompressService.CompressBinder) service;
                compressBinder.setListener(progressListener);
                Logger.d("CompressService", "activity onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        running = false;
        if (compressBinder != null) {
            compressBinder.setListener(null);
            compressBinder = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            Logger.d("CompressService", "activity unbindService=");
            serviceConnection = null;
        }
    }

    /**
     * Service callbacks that drive the UI. onSuccess scans destPath for the media store, then
     * opens VideoPlayActivity with the path, the audio flag and the output URI. onFailure shows a
     * toast and finishes if the activity is already destroyed, and otherwise shows the error
     * dialog unless the user cancelled.
     */
    private ConversionListener progressListener = new ConversionListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess() {
            MediaScannerConnection.scanFile(appContext, new String[]{destPath}, null, null);
            startActivity(new Intent(VideoCompressActivity.this, VideoPlayActivity.class)
                    .putExtra("videoPath", destPath)
                    .putExtra("isAudio", extractMp3)
                    .putExtra("videoUri", Uri.parse(destPathUri))
            );
            finish();
        }

        @Override
        public void onFailure() {
            if (isDestroyed()) {
                Toast.makeText(appContext, R.string.error, Toast.LENGTH_LONG).show();
                finish();
            } else if (!cancelled) {
                showErrorDialog();
            }
        }

        @Override
        public void onProgress(float p) {
            // p is a percentage. The bar takes its integer part and the text is rounded to two
            // decimals, e.g. 42.3456 gives round(4234.56) = 4235, shown as "42.35%".
            progressBar.setProgress((int) p);
            float progress = Math.round(p * 100) / 100.0F;
            tvProgress.setText(progress + "%");
            updateSizeText();
        }

        @Override
        public boolean isCanceled() {
            return cancelled;
        }

        @Override
        public void onAudioStart() {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setText(R.string.parse_audio);
        }

        @Override
        public void onFinish() {
            updateSizeText();
        }

        private void updateSizeText() {
            // For audio extraction and fast-forward only the written size is shown; otherwise the label
            // is written/original size. The DocumentFile length is preferred, and the descriptor's
            // stat size is the fallback for MediaStore outputs.
            if (extractMp3 || fastForward) {
                if (outputFile != null) {
                    tvSize.setText(FormatUtils.formatSizeExact(outputFile.length()));
                } else if (outputFd != null) {
                    tvSize.setText(FormatUtils.formatSizeExact(outputFd.getStatSize()));
                }
            } else {
                if (outputFile != null) {
                    tvSize.setText(FormatUtils.formatSizeExact(outputFile.length()) + "/" + sizeText);
                } else if (outputFd != null) {
                    tvSize.setText(FormatUtils.formatSizeExact(outputFd.getStatSize()) + "/" + sizeText);
                }
            }
        }
    };
}
