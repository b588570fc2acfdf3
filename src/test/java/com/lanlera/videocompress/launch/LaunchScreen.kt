/*
 * Drives the app by hand under Robolectric, steered by system properties. An optional media folder
 * is copied into the device's storage. An intent is built from the screen, action, data, type and
 * extras properties, and its screen is started through Device. After the launch and after every
 * step listed in click, the views, any new toast and the notifications are printed, and a PNG of
 * the window is saved as launch-1, launch-2 and so on.
 */
package com.lanlera.videocompress.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import com.lanlera.videocompress.model.MediaEntity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a test of the suite (surefire's name patterns skip it): AppLauncher runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowMediaScanner::class])
class LaunchScreen {
    @Test
    fun launch() {
        val device = Device()
        val ctx = device.app
        // Media is indexed before the first screen starts, so that screen's first query already
        // sees the files.
        System.getProperty("media")?.takeIf { it.isNotBlank() }?.let { device.addMedia(File(it).absoluteFile) }
        // A class name in screen opens that activity directly; without one, the package's launcher
        // intent is used, and it must exist.
        val intent: Intent = System.getProperty("screen")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(ctx, it) }
            ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        System.getProperty("action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        val data = System.getProperty("data")?.takeIf { it.isNotBlank() }?.let {
            if (it.contains(":/")) Uri.parse(it) else Uri.fromFile(File(it).absoluteFile)
        }
        val type = System.getProperty("type")?.takeIf { it.isNotBlank() }
        // Data and type go in one call because Intent.setData clears the type and setType clears
        // the data.
        if (data != null || type != null) intent.setDataAndType(data, type)
        System.getProperty("extras")?.takeIf { it.isNotBlank() }?.let { putExtras(intent, it) }
        device.start(intent)
        device.dump()
        device.top?.let { shot(it, "launch-1") }
        val labels = System.getProperty("click")?.split(';')?.filter { it.isNotBlank() } ?: emptyList()
        // Steps are tried in this order: <back>; then drag and swipe, whose numbers are
        // percentages, so <drag bar 10 90> drags bar from 0.1 to 0.9 of its width; then <type id
        // text>, where no text clears the field; then the notification, push and record events.
        // Anything else is a click label.
        labels.forEachIndexed { i, label ->
            val drag = Regex("<drag (\\w+) ([\\d.]+) ([\\d.]+)>").matchEntire(label)?.groupValues
            val swipe = Regex("<swipe ([\\d.]+) ([\\d.]+) ([\\d.]+) ([\\d.]+)>").matchEntire(label)?.groupValues
            val type = Regex("<type (\\w+) ?(.*)>").matchEntire(label)?.groupValues
            val event = Regex("<(notification|push|record) (.*)>").matchEntire(label)?.groupValues
            if (label == "<back>") device.back()
            else if (drag != null) device.drag(drag[1], drag[2].toFloat() / 100, drag[3].toFloat() / 100)
            else if (swipe != null) swipe.drop(1).map { it.toFloat() / 100 }.let { (x1, y1, x2, y2) -> device.swipe(x1, y1, x2, y2) }
            else if (type != null) device.type(type[1], type[2])
            else if (event?.get(1) == "notification") device.tapNotification(event[2])
            else if (event?.get(1) == "push") device.push(event[2].split(',').associate { it.substringBefore('=') to it.substringAfter('=') })
            else if (event?.get(1) == "record") device.record(File(event[2]).absoluteFile)
            else device.click(label)
            println("== after click on '$label'")
            device.dump()
            device.top?.let { shot(it, "launch-${i + 2}") }
        }
    }

    /**
     * -Dextras="name:type=value;..." with type string (default), int, long, bool, float, double, uri,
     * strings (a String[] of comma-separated values), uris (an ArrayList<Uri>, comma-separated) or media (a Bundle holding the file at that path as
     * the MediaEntity "key_media").
     */
    private fun putExtras(intent: Intent, spec: String) {
        for (item in spec.split(';').filter { it.isNotBlank() }) {
            // limit 2 keeps any '=' inside the value, and an item with no '=' gets an empty value.
            // For 'n:int=3' the name is n and the type is int; with no ':' the type defaults to
            // string.
            val (key, value) = item.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val name = key.substringBefore(':')
            when (key.substringAfter(':', "string")) {
                "int" -> intent.putExtra(name, value.toInt())
                "long" -> intent.putExtra(name, value.toLong())
                "bool" -> intent.putExtra(name, value.toBoolean())
                "float" -> intent.putExtra(name, value.toFloat())
                "double" -> intent.putExtra(name, value.toDouble())
                "uri" -> intent.putExtra(name, Uri.parse(value))
                "strings" -> intent.putExtra(name, value.split(',').toTypedArray())
                "uris" -> intent.putParcelableArrayListExtra(name, ArrayList(value.split(',').map { Uri.parse(it) }))
                "media" -> intent.putExtra(name, Bundle().apply { putParcelable("key_media", MediaEntity(File(value))) })
                else -> intent.putExtra(name, value)
            }
        }
    }

    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the run's working directory, and missing folders are created
        // first.
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.path}")
    }
}
