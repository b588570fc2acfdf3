/*
 * Runs one media job at a time as a foreground service and relays its callbacks to whichever
 * screen is bound. onStartCommand records the start intent in currentTask, puts up the progress
 * notification and dispatches on the command extra; command 3 remuxes on a thread of its own.
 * Every job callback passes through relay, which updates the notification and forwards to
 * boundListener. Its onSuccess and onFailure first call finishJob, which clears the shared state,
 * swaps the foreground notice for a result notice, posts IntBox(1) and stops the service.
 * stopCompress only raises a flag that relay.isCanceled reports to the job.
 */
package com.lanlera.videocompress;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.videocompress.compressor.Remuxer;
import com.lanlera.videocompress.compressor.VideoCompressor;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The one service that runs the media jobs, one at a time, in the foreground with a progress
 * notification whose tap returns to VideoCompressActivity. The start intent carries the job:
 * command 1 compresses or fast-forwards a video (CompressTasks), command 2 extracts its audio (or
 * the span startTime..endTime, ms) as MP3 (Mp3Converter). The job's callbacks go to the listener bound through CompressBinder.
 */
public class CompressService extends Service {
    private static final String TAG = "CompressService";
    private static final String CHANNEL_ID = "compress";
    private static final String CHANNEL_NEW_VIDEO = "new_video";
    /**
     * The progress notice is replaced in place under one id, the result notice keeps its own id
     * after the foreground one is removed, and the new-video notice has a third, so neither job
     * notice overwrites it.
     */
    private static final int NOTIFY_ID = 1001;
    private static final int NOTIFY_DONE_ID = 1002;
    private static final int NOTIFY_NEW_VIDEO_ID = 1003;

    /** The start intent of the job that runs now, or null. */
    public static volatile Intent currentTask;
    /**
     * Static and volatile because stopCompress sets it and relay.isCanceled reads it, which
     * command 3 calls on its worker thread; it is cleared at each start and in finishJob.
     */
    private static volatile boolean stopRequested;

    private final CompressBinder binder = new CompressBinder();
    /**
     * Set through CompressBinder and cleared in onUnbind; relay checks it for null before each
     * forward, so a job keeps running with no screen attached.
     */
    private ConversionListener boundListener;
    private NotificationCompat.Builder progressNotification;
    /**
     * -1 so that the first progress value, even 0, is posted.
     */
    private int lastNotifiedProgress = -1;

    public class CompressBinder extends Binder {
        public void setListener(ConversionListener listener) {
            boundListener = listener;
        }
    }

    /** Asks the running job to stop; it ends with onFailure. */
    public static void stopCompress(Context context) {
        // With no job running the call does nothing, so a stale flag cannot cancel the next job;
        // onStartCommand resets it as well.
        if (currentTask != null) {
            stopRequested = true;
        }
    }

    /**
     * Tells the user about a new camera video (when that notice is on in the settings); the tap
     * opens the action menu for it.
     */
    public static void handleNewVideo(Context context, String path, Uri contentUri) {
        if (!PreferenceHelper.getInstance(context).isNewVideoNotifyEnabled()) {
            return;
        }
        // the action menu acts only on a known duration, which the media store row gives with the size
        long duration = 0;
        long size = 0;
        // If the query returns null or no row, duration and size stay 0; try-with-resources skips
        // a null cursor and closes any other.
        try (Cursor c = context.getContentResolver().query(contentUri,
                new String[]{MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                duration = c.getLong(0);
                size = c.getLong(1);
            }
        }
        // The target is named by a class string and started in a new task, since the caller's
        // context may not be an activity; fromNotify marks the start as coming from this notice.
        Intent intent = new Intent().setClassName(context, "com.lanlera.videocompress.VideoChooseActionActivity")
                .putExtra("videoPath", path)
                .putExtra("videoUri", contentUri)
                .putExtra("duration", duration)
                .putExtra("size", size)
                .putExtra("fromNotify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = createChannel(context, CHANNEL_NEW_VIDEO);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_NEW_VIDEO)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_video_found))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        // A fixed id means a later new video replaces the earlier notice rather than stacking
        // beside it.
        manager.notify(NOTIFY_NEW_VIDEO_ID, notification);
    }

    private static NotificationManager createChannel(Context context, String id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one that already exists is allowed, so this
        // runs before every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundListener = null;
        // Returning false means a later bind calls onBind again rather than onRebind.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // A second start while a job runs is logged and dropped; the running job, its notification
        // and currentTask are left as they are.
        if (currentTask != null) {
            Logger.d(TAG, "a job is running, refused: " + intent.getExtras());
            return START_NOT_STICKY;
        }
        currentTask = intent;
        stopRequested = false;
        lastNotifiedProgress = -1;
        startForeground(NOTIFY_ID, buildProgressNotification(intent));
        // An unknown command fails at once through relay, so finishJob still clears currentTask,
        // removes the foreground notice and stops the service.
        if (!startJob(intent)) {
            relay.onFailure();
        }
        return START_NOT_STICKY;
    }

    /** Starts the job the intent's command names; false when there is none. */
    private boolean startJob(Intent intent) {
        String videoPath = intent.getStringExtra("videoPath");
        Uri videoUri = intent.getParcelableExtra("videoUri");
        String destPath = intent.getStringExtra("destPath");
        String destPathUri = intent.getStringExtra("destPathUri");
        // The command defaults to 0 when absent, which reaches default and returns false.
        switch (intent.getIntExtra("command", 0)) {
            case 1:
                if (intent.getBooleanExtra("isFF", false)) {
                    CompressTasks.startFastForward(this, videoPath, videoUri, destPathUri, destPath,
                            (VideoCompressor.CompressCallback) intent.getSerializableExtra("ffRatio"), relay);
                } else {
                    // Missing extras become 0 for the sizes and bitrate and -1 for the times; the
                    // keep-audio argument is the negation of deleteAudio.
                    CompressTasks.startCompress(this, videoPath, videoUri, destPathUri, destPath,
                            intent.getIntExtra("resultWidth", 0), intent.getIntExtra("resultHeight", 0),
                            intent.getIntExtra("bitRate", 0), intent.getLongExtra("startTime", -1),
                            intent.getLongExtra("endTime", -1), !intent.getBooleanExtra("deleteAudio", false), relay);
                }
                return true;
            case 2:
                Mp3Converter.convertAsync(this, videoPath, videoUri, destPathUri, intent.getLongExtra("startTime", -1),
                        intent.getLongExtra("endTime", -1), relay);
                return true;
            case 3: {
                // A copy without the audio or the video track, or of the window startTime..endTime (ms), remuxed on a worker thread.
                final Uri dest = destPathUri == null ? null : Uri.parse(destPathUri);
                // Both tracks are kept unless an extra turns one off; a null destPathUri gives a
                // null destination Uri.
                final boolean keepVideo = intent.getBooleanExtra("keepVideo", true);
                final boolean keepAudio = intent.getBooleanExtra("keepAudio", true);
                final Handler main = new Handler(Looper.getMainLooper());
                relay.onStart();
                new Thread(() -> {
                    // Times are scaled from ms by 1000, so an absent extra becomes -1000. The
                    // progress lambda posts each value to the main thread and returns
                    // relay.isCanceled() to Remuxer from this worker thread.
                    boolean ok = Remuxer.remux(this, videoPath, videoUri, dest,
                            destPath, intent.getLongExtra("startTime", -1) * 1000, intent.getLongExtra("endTime", -1) * 1000, keepVideo, keepAudio, f -> {
                                main.post(() -> relay.onProgress(f));
                                return relay.isCanceled();
                            });
                    // The outcome goes back to the main thread, so finishJob and the listener's
                    // callbacks run there, with onFinish after onSuccess or onFailure.
                    main.post(() -> {
                        if (ok) relay.onSuccess();
                        else relay.onFailure();
                        relay.onFinish();
                    });
                }).start();
                return true;
            }
            default:
                return false;
        }
    }

    private NotificationCompat.Builder progressBuilder(Intent job) {
        // The tap intent copies every job extra, so VideoCompressActivity opens with the same
        // parameters; SINGLE_TOP reuses it when it is already on top.
        Intent open = new Intent().setClassName(this, "com.lanlera.videocompress.VideoCompressActivity")
                .putExtras(job)
                .putExtra("fromNotify", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        createChannel(this, CHANNEL_ID);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(job.getBooleanExtra("extractMp3", false) ? R.string.parse_audio : R.string.compressing))
                .setContentText(job.getStringExtra("destPath"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private Notification buildProgressNotification(Intent job) {
        progressNotification = progressBuilder(job);
        return progressNotification.build();
    }

    private void notifyProgress(int progress) {
        // Progress is cut to whole percent and only a change is posted: 42.3 then 42.9 both give
        // 42, so the second posts nothing.
        if (progressNotification != null && progress != lastNotifiedProgress) {
            lastNotifiedProgress = progress;
            progressNotification.setProgress(100, progress, false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID, progressNotification.build());
        }
    }

    /** Ends the job: the foreground notice goes, a result notice stays, IntBox(1) is posted. */
    private void finishJob(boolean success) {
        // currentTask and the stop flag are read before they are cleared, so this job's cancel
        // state decides the cleanup and the notice text.
        Intent job = currentTask;
        boolean canceled = stopRequested;
        currentTask = null;
        stopRequested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // Only a canceled job's output is deleted, and only through destPathUri; a path in
        // destPath alone is not touched.
        if (job != null && canceled) {
            deleteOutput(job.getStringExtra("destPathUri"));
        }
        if (job != null) {
            // Success wins over cancel: a job that succeeded with the flag raised still reports
            // done.
            int text = success ? R.string.compress_done : canceled ? R.string.compress_canceled : R.string.compress_error;
            Notification done = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(text))
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_DONE_ID, done);
        }
        // Posted whether or not a job was recorded, before the service stops itself.
        EventBus.getDefault().post(new IntBox(1));
        stopSelf();
    }

    /** Removes what a canceled job left behind. */
    private void deleteOutput(String destPathUri) {
        DocumentFile file = StorageUtils.getDocumentFile(this, destPathUri);
        // A DocumentFile for the Uri is used first; failing that, only a content-scheme Uri is
        // deleted through the resolver, and any other string leaves nothing deleted.
        if (file != null) {
            file.delete();
        } else if (destPathUri != null && ContentResolver.SCHEME_CONTENT.equals(Uri.parse(destPathUri).getScheme())) {
            getContentResolver().delete(Uri.parse(destPathUri), null, null);
        }
    }

    /** The job's listener: forwards every callback to the bound screen, if any. */
    private final ConversionListener relay = new ConversionListener() {
        @Override
        public boolean isCanceled() {
            ConversionListener l = boundListener;
            // The listener is read once so a concurrent onUnbind cannot null it between the check
            // and the call; either the stop flag or the screen can cancel.
            return stopRequested || (l != null && l.isCanceled());
        }

        @Override
        public void onAudioStart() {
            if (boundListener != null) boundListener.onAudioStart();
        }

        @Override
        public void onStart() {
            if (boundListener != null) boundListener.onStart();
        }

        @Override
        public void onProgress(float progress) {
            // The notification updates even when no screen is bound.
            notifyProgress((int) progress);
            if (boundListener != null) boundListener.onProgress(progress);
        }

        @Override
        public void onSuccess() {
            // The listener is read before finishJob, so the screen hears of the result after
            // currentTask is already null and the service is stopping.
            ConversionListener l = boundListener;
            finishJob(true);
            if (l != null) l.onSuccess();
        }

        @Override
        public void onFailure() {
            ConversionListener l = boundListener;
            finishJob(false);
            if (l != null) l.onFailure();
        }

        @Override
        public void onFinish() {
            if (boundListener != null) boundListener.onFinish();
        }
    };
}
