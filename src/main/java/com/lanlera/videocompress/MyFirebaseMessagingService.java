/*
 * Turns an incoming push message into a status-bar notification that opens HomeActivity. Data keys
 * are copied into a Bundle first: needUpdate becomes the string "true" when present, and
 * versionCode is both passed along and saved through PreferenceHelper as the latest version code.
 * The Bundle reaches HomeActivity only when the message also carries a notification payload,
 * because data-only messages skip the whole display branch. Every notification is posted under the
 * same id, R.string.app_name, so a new one replaces the previous one.
 */
package com.lanlera.videocompress;

import com.lanlera.videocompress.channel.NotificationChannels;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle bundle = null;
        // A Bundle exists only when data is present, so a message without data opens HomeActivity
        // with no extras.
        if (!remoteMessage.getData().isEmpty()) {
           bundle = new Bundle();
            // Only the key's presence is checked and its value is ignored, so a needUpdate of
            // "false" still puts "true" in the bundle.
            if (remoteMessage.getData().containsKey("needUpdate")) {
                bundle.putString("needUpdate", "true");
            }
            if (remoteMessage.getData().containsKey("versionCode")) {
                bundle.putString("versionCode", remoteMessage.getData().get("versionCode"));
            try {
                PreferenceHelper prefManager = PreferenceHelper.getInstance(getApplicationContext());
                // A value of "42" stores 42L; a non-numeric or out-of-int-range value throws here
                // and is caught below, leaving the stored version unchanged while the raw string
                // still goes into the bundle.
                long versionCode = Integer.valueOf(remoteMessage.getData().get("versionCode"));
                prefManager.setLatestVersionCode(versionCode);
            } catch (Exception e) {e.printStackTrace();}

            }

        }

        // displaying notification to the user
        if (remoteMessage.getNotification() != null) {
            final RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();

            Intent intent = new Intent(MyFirebaseMessagingService.this, HomeActivity.class);

            if (bundle != null) intent.putExtras(bundle);

            // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE fixes the extras as
            // built here.
            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

            //Title of notification
            String title = remoteNotification.getTitle();
            // A null or empty title falls back to the app name.
            if (TextUtils.isEmpty(title))
                title = getString(R.string.app_name);

            // Notification channels exist only from Android O, and the builder below posts to the
            // "channel1" id, so creation has to come before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.create();
            }

            //Generating notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel1");
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(getResources().getColor(R.color.color_crop_tint));
            builder.setContentTitle(title);
            builder.setContentText(remoteNotification.getBody());
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            //Notification manager for handling and issuing notifications
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //Issuing notification
            notificationManager.notify(R.string.app_name, builder.build());
        }

    }
}
