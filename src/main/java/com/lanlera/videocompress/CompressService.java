package com.lanlera.videocompress;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * The smallest form of the compress service that the new-video job needs (handleNewVideo); the
 * full service comes with the compress screen.
 */
public class CompressService extends Service {
    private static final String CHANNEL_NEW_VIDEO = "new_video";
    private static final int NOTIFY_NEW_VIDEO_ID = 1003;
    public static volatile Intent currentTask;

    /** Posts the "new video" notification; its tap opens the video action menu for that video. */
    public static void handleNewVideo(Context context, String path, Uri contentUri) {
        if (!PreferenceHelper.getInstance(context).isNewVideoNotifyEnabled()) {
            return;
        }
        Intent intent = new Intent().setClassName(context, "com.lanlera.videocompress.VideoChooseActionActivity")
                .putExtra("videoPath", path)
                .putExtra("videoUri", contentUri)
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
        manager.notify(NOTIFY_NEW_VIDEO_ID, notification);
    }

    private static NotificationManager createChannel(Context context, String id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
