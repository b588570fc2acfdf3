/*
 * Feeds a RemoteMessage straight into MyFirebaseMessagingService.onMessageReceived. It checks the
 * notification posted under the id R.string.app_name, its tap intent to HomeActivity with the
 * update extras, and the version code stored through PreferenceHelper.
 */
package com.lanlera.videocompress

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    /** An update message with a notification part: its tap opens the home screen with the update extras. */
    @Test
    fun updateMessagePostsNotificationOpeningHome() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage(Bundle().apply {
            // The data says "1", but the tap's extra is checked as "true", so the service writes
            // its own value instead of copying this one.
            putString("needUpdate", "1")
            putString("versionCode", "131")
            // The gcm.n.* keys give the RemoteMessage a notification part, with a title and body.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Update")
            putString("gcm.n.body", "A new version is out")
        })
        service.onMessageReceived(message)

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(manager).getNotification(R.string.app_name)
        assertEquals("A new version is out", shadowOf(posted).contentText)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, tap.component!!.className)
        assertEquals("true", tap.getStringExtra("needUpdate"))
        assertEquals("131", tap.getStringExtra("versionCode"))
        // The string "131" must also be stored as the Long 131.
        assertEquals(131L, PreferenceHelper.getInstance(service).latestVersionCode)
    }
}
