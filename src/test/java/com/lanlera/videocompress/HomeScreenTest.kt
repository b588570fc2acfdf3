/*
 * Tests HomeActivity's composed home screen and its rate and upgrade prompts on an instance that
 * Robolectric creates but never starts. The tool-tile test registers ExtractMP3Activity with the
 * package manager and clicks its tile. It then hands results to LauncherCallback by hand, so that
 * a granted permission leads to PickVideoDirActivity and a returned video leads to the tool
 * screen. The prompt test checks the rate dialog against RatePrefs' count and last-shown time, and
 * the upgrade reminder against a stored LatestVersionCode. PreferenceHelper's prefs are cleared
 * after each test.
 */
package com.lanlera.videocompress

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanlera.videocompress.home.AppPrefs
import com.lanlera.videocompress.home.HomeContent
import com.lanlera.videocompress.home.LauncherCallback
import com.lanlera.videocompress.home.RatePrefs
import com.lanlera.videocompress.ui.video.PickVideoDirActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen behind its start-up checks: HomeActivity is built but its onCreate never runs. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The same store that the pushed-upgrade case later reads LatestVersionCode back from.
     */
    private val prefs = PreferenceHelper.getInstance(app).prefs

    @After
    fun tearDown() {
        // commit writes synchronously, so the next test starts from empty preferences rather than
        // racing an async apply.
        prefs.edit().clear().commit()
    }

    /**
     * get() returns the activity without driving any lifecycle step. The theme is therefore set
     * directly before the composed content and the dialogs use this instance.
     */
    private fun home(intent: Intent = Intent(app, HomeActivity::class.java)): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).get().apply {
            setTheme(R.style.AppTheme_NoActionBar)
        }

    @Test
    fun videoTileLeadsThroughPickerToToolScreen() {
        // The class is named by string and added below; the tile is only rendered when a matching
        // activity resolves.
        val mp3Screen = "com.lanlera.videocompress.ui.video.ExtractMP3Activity"
        // The tile shows once its screen is in the app's manifest.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, mp3Screen))
        val activity = home()
        compose.setContent { HomeContent(activity) }
        compose.onNodeWithText(app.getString(R.string.tool_compress_photos)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.tool_extract_mp3)).performClick()

        // Clicking the MP3 tile stores mode 4. The picker intent and the returned result later
        // carry the same value as videoAction.
        assertEquals(4, activity.mode)
        // lastRequestedPermission holds the runtime request the click made; READ_MEDIA_VIDEO must
        // be one of the permissions asked.
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_VIDEO in asked.requestedPermissions)

        // The user grants it: the video picker opens for that tool.
        LauncherCallback<Boolean>(0, activity).onActivityResult(true)
        // The picker is started for a result, so it appears in nextStartedActivityForResult rather
        // than in nextStartedActivity.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PickVideoDirActivity::class.java.name, pick.component!!.className)
        assertEquals(4, pick.getIntExtra("videoAction", 0))

        // The picked video comes back: the tool's screen opens with it.
        val video = Uri.parse("content://media/external/video/media/7")
        // The second callback gets a RESULT_OK carrying the video's Uri and videoAction 4. From
        // these the home screen picks the tool and passes the Uri on as the intent's data.
        LauncherCallback<ActivityResult>(1, activity).onActivityResult(
            ActivityResult(Activity.RESULT_OK, Intent().setData(video).putExtra("videoAction", 4))
        )
        val tool = shadowOf(activity).nextStartedActivity
        assertEquals(mp3Screen, tool.component!!.className)
        assertEquals(video, tool.data)
    }

    @Test
    fun rateAndUpgradePromptsFollowTheirRules() {
        val activity = home()
        // Rate: at most twice, a day apart, never once rated.
        activity.showRatePrompt()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, RatePrefs.showCount)
        // reset clears the latest dialog, so a null afterwards proves the next call showed nothing
        // new.
        ShadowDialog.reset()
        activity.showRatePrompt()
        assertNull("not again the same day", ShadowDialog.getLatestDialog())
        // 2 × 86,400,000 ms puts the last showing two days back, past the once-a-day block, so
        // this call shows a second time.
        RatePrefs.lastShowTime = System.currentTimeMillis() - 2 * 86_400_000L
        activity.showRatePrompt()
        assertEquals(2, RatePrefs.showCount)
        ShadowDialog.reset()
        // Zeroing the time removes the daily block entirely, so a missing dialog can only come
        // from the cap of two showings.
        RatePrefs.lastShowTime = 0
        activity.showRatePrompt()
        assertNull("two times at most", ShadowDialog.getLatestDialog())

        // Upgrade: a stored newer version asks at most every 48 hours.
        AppPrefs.getInstance(app).editor.putLong("LatestVersionCode", 120).commit()
        activity.remindUpgrade()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.reset()
        // Called again at once, inside the 48-hour window, so no dialog is expected.
        activity.remindUpgrade()
        assertNull(ShadowDialog.getLatestDialog())

        // A pushed "needUpdate" stores the version and opens the store page.
        val pushed = home(Intent(app, HomeActivity::class.java).putExtra("needUpdate", "true").putExtra("versionCode", "130"))
        pushed.remindUpgrade()
        assertEquals(130, prefs.getLong("LatestVersionCode", 0))
        val store = shadowOf(pushed).nextStartedActivity
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }
}
