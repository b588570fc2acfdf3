/*
 * Opens settings through Device, checks the "Settings" text and that new-video detection starts
 * enabled, then taps the "New video notification" row twice and reads the preference after each
 * tap: off, then on again. The assertions read prefs straight after each click, so the toggle must
 * reach AppPreferences at once.
 */
package com.lanlera.videocompress.ui

import android.content.Intent
import com.lanlera.videocompress.AppPreferences
import com.lanlera.videocompress.launch.Device
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun newVideoSwitch_turnsDetectionOffAndOn() {
        val device = Device()
        val prefs = AppPreferences.getInstance(device.app)
        device.start(Intent(device.app, SettingsActivity::class.java))
        assertTrue("Settings" in device.texts())
        assertTrue(prefs.isNewVideoDetectionEnabled)

        device.click("New video notification")
        assertFalse(prefs.isNewVideoDetectionEnabled)
        device.click("New video notification")
        assertTrue(prefs.isNewVideoDetectionEnabled)
    }
}
