package com.lanlera.videocompress.launch

import com.lanlera.videocompress.CompressService
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.android.providers.media.MediaProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * Plays the device's part for the app under Robolectric: the media store (MediaProvider, filled from a
 * folder), the granted permissions, and the moves between screens. An activity that the shown one
 * starts is created with that intent and shown; a finished one hands its result to its caller (the
 * first screen's result is kept in [result]); started services run, and bound services bind for real.
 * It also plays the device's events: notifications tapped, push messages, new camera videos.
 */
class Device {
    private class Screen(val controller: ActivityController<out Activity>, val caller: Screen?, val request: Intent?, val requestCode: Int)

    val app: Application = ApplicationProvider.getApplicationContext()
    private val stack = ArrayList<Screen>()
    private val services = LinkedHashMap<ComponentName, ServiceController<out Service>>()
    private var startId = 0

    /** The first screen's result once it has finished: (resultCode, data). */
    var result: Pair<Int, Intent?>? = null
        private set

    val top: Activity? get() = stack.lastOrNull()?.controller?.get()

    /** The camera's folder, as the app's process read it at its start (before the storage root below). */
    private val dcim: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    private var toastsSeen = ShadowToast.shownToastCount()

    init {
        System.setProperty("robolectric.bindRealServices", "true")
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // as on a device, the public folders (Movies, Pictures, Music...) lie in the storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        if (requested != null) shadowOf(app).grantPermissions(*requested)
        // animations off, as in a device's developer options: an endless one (a spinner) would keep the looper busy for ever
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** Copies the folder's contents into the emulated external storage and indexes them in the media store. */
    fun addMedia(folder: File) {
        val root = Environment.getExternalStorageDirectory()
        folder.listFiles()?.forEach { it.copyRecursively(File(root, it.name), overwrite = true) }
        folder.walkTopDown().filter { it.isFile }.forEach { File(root, it.relativeTo(folder).path).setLastModified(it.lastModified()) }
        folder.listFiles()?.forEach { MediaProvider.scan(app, File(root, it.name)) }
    }

    fun start(intent: Intent): Activity? {
        open(intent, null, null, -1)
        settle()
        return top
    }

    private fun open(intent: Intent, caller: Screen?, request: Intent?, requestCode: Int) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            println("== leaves the app: $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        stack.lastOrNull()?.controller?.pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        stack.lastOrNull()?.controller?.stop()
        stack += Screen(controller, caller, request, requestCode)
    }

    /** Runs the main looper and background work until nothing moves, following screens and services. */
    fun settle() {
        var quiet = 0
        var rounds = 0
        while (quiet < 5 && rounds++ < 6000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            var moved = false
            while (true) {
                val si = shadowOf(app).nextStartedService ?: break
                runService(si)
                moved = true
            }
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            val screen = stack.lastOrNull()
            if (screen != null) {
                val next = shadowOf(screen.controller.get()).nextStartedActivityForResult
                if (next != null) {
                    if (next.intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0) {
                        open(next.intent, screen.caller, screen.request, screen.requestCode)
                    } else {
                        open(next.intent, screen, next.intent, next.requestCode)
                    }
                    moved = true
                } else if (screen.controller.get().isFinishing) {
                    close(screen)
                    moved = true
                }
            }
            // a job of the one service runs on its own thread, and coroutines' background work (a waveform,
            // a list) on the dispatchers' workers: wait for them as a user would
            val working = CompressService.currentTask != null || Thread.getAllStackTraces().keys
                .any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }
            if (moved || working || !shadowOf(Looper.getMainLooper()).isIdle) quiet = 0 else quiet++
            if (!moved) Thread.sleep(20)
        }
    }

    private fun close(screen: Screen) {
        val activity = screen.controller.get()
        val code = shadowOf(activity).resultCode
        val data = shadowOf(activity).resultIntent
        stack.remove(screen)
        screen.controller.pause().stop().destroy()
        val caller = screen.caller
        if (caller == null) {
            if (stack.isEmpty()) {
                result = code to data
                println("== result of ${activity.javaClass.name}: code=$code data=${data?.data} extras=${data?.extras?.let { b -> b.keySet().associateWith { b.get(it) } }}")
            }
        } else if (screen.requestCode >= 0 && screen.request != null) {
            shadowOf(caller.controller.get()).receiveResult(screen.request, code, data)
        }
        stack.lastOrNull()?.controller?.let { it.start(); it.resume() }
    }

    private fun runService(intent: Intent) {
        val cn = intent.component ?: app.packageManager.resolveService(intent, 0)?.serviceInfo
            ?.let { ComponentName(it.packageName, it.name) } ?: return
        val controller = services.getOrPut(cn) {
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildService(Class.forName(cn.className) as Class<out Service>, intent).create()
            // later binds reach this same running instance
            val bindIntent = Intent().setComponent(cn)
            c.get().onBind(bindIntent)?.let { binder ->
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, cn, binder)
                // screens that bound before the service ran are connected now
                shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(cn, binder) }
            }
            c
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    // ---- the shown screen: texts, clicks

    fun texts(): List<String> = ArrayList<String>().also { collectTexts(top!!.window.decorView, it) }

    private fun collectTexts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        (v as? TextView)?.text?.let { out += it.toString() }
        if (v is ViewRootForTest) semanticsTexts(v.semanticsOwner.unmergedRootSemanticsNode, out)
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTexts(v.getChildAt(i), out)
    }

    private fun semanticsTexts(n: SemanticsNode, out: MutableList<String>) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // an icon button is found by its description
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        n.children.forEach { semanticsTexts(it, out) }
    }

    /** Clicks the control whose text is the label (or, failing that, starts with it), then settles. */
    fun click(label: String) {
        // a dialog on top of the screen takes the click first
        val root = shownDialog()?.window?.decorView ?: top!!.window.decorView
        check(click(root, label) { it == label } || click(root, label) { it.startsWith(label) }) { "nothing to click labelled '$label'" }
        settle()
    }

    private fun click(v: View, label: String, match: (String) -> Boolean): Boolean {
        if (v.visibility != View.VISIBLE) return false
        // an icon button is found by its description
        if ((v is TextView && match(v.text.toString())) || v.contentDescription?.let { match(it.toString()) } == true) return press(v)
        if (v is ViewRootForTest && clickSemantics(v.semanticsOwner.unmergedRootSemanticsNode, match)) return true
        if (v is ViewGroup) for (i in 0 until v.childCount) if (click(v.getChildAt(i), label, match)) return true
        return false
    }

    /**
     * A label inside a clickable cell (a list row, a grid cell) clicks the cell; in a list (a list dialog's
     * too) its row is the list's item click; a check box or radio button toggles with no listener of its own.
     */
    private fun press(v: View): Boolean {
        var view = v
        while (!view.isClickable && view !is AdapterView<*> && view.parent is View) view = view.parent as View
        if (view is AdapterView<*>) {
            var row = v
            while (row.parent !== view) row = row.parent as View
            val position = view.getPositionForView(row)
            return view.performItemClick(row, position, view.getItemIdAtPosition(position))
        }
        if (!view.isClickable) return v.performClick()
        return view.performClick() || view is CompoundButton
    }

    private fun clickSemantics(n: SemanticsNode, match: (String) -> Boolean): Boolean {
        val onClick = n.config.getOrNull(SemanticsActions.OnClick)
        if (onClick != null && ArrayList<String>().also { semanticsTexts(n, it) }.any(match)) {
            // the innermost clickable node that holds the text
            if (n.children.any { clickSemantics(it, match) }) return true
            return onClick.action?.invoke() ?: false
        }
        return n.children.any { clickSemantics(it, match) }
    }

    /** The view with that id name, in a shown dialog first, then on the screen. */
    private fun view(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return checkNotNull(shownDialog()?.findViewById<View>(id) ?: top!!.window.decorView.findViewById(id)) { "no view #$idName" }
    }

    /** A finger on the view with that id name from `from` to `to` (fractions of its width, at mid height), then settles. */
    fun drag(idName: String, from: Float, to: Float) {
        val v = view(idName)
        touch(v, from * v.width, v.height / 2f, to * v.width, v.height / 2f)
    }

    /** A finger across the shown window from (x1, y1) to (x2, y2), fractions of its width and height, then settles. */
    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float) {
        val root = shownDialog()?.window?.decorView ?: top!!.window.decorView
        touch(root, x1 * root.width, y1 * root.height, x2 * root.width, y2 * root.height)
    }

    /** Down, ten moves a frame apart, up: a real touch sequence into the view, then settles. */
    private fun touch(v: View, x1: Float, y1: Float, x2: Float, y2: Float) {
        val t = SystemClock.uptimeMillis()
        fun send(i: Int, action: Int) {
            MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0)
                .also { v.dispatchTouchEvent(it); it.recycle() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        send(0, MotionEvent.ACTION_DOWN)
        for (i in 1..10) send(i, MotionEvent.ACTION_MOVE)
        send(10, MotionEvent.ACTION_UP)
        settle()
    }

    /** Puts the text into the field with that id name as the keyboard would (an empty text clears it), then settles. */
    fun type(idName: String, text: String) {
        val field = view(idName) as EditText
        field.requestFocus()
        field.setText(text)
        field.setSelection(text.length)
        settle()
    }

    private fun shownDialog(): android.app.Dialog? =
        org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The back key on the shown screen. */
    fun back() {
        top!!.onBackPressed()
        settle()
    }

    // ---- the device's events: notifications, push messages, new camera videos

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    /** The notifications the app has posted and not cancelled. */
    fun notifications(): List<StatusBarNotification> = notificationManager.activeNotifications.toList()

    private fun StatusBarNotification.title() = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""

    /** Taps the notification whose title is the label (or starts with it): its content intent is sent, then settles. */
    fun tapNotification(title: String) {
        val shown = notifications()
        val tapped = shown.firstOrNull { it.title() == title } ?: shown.firstOrNull { it.title().startsWith(title) }
        checkNotNull(tapped) { "no notification titled '$title'" }
        val intent = shadowOf(tapped.notification.contentIntent).savedIntent
        println("== tap sends ${intent.component?.className} extras=${intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } }}")
        tapped.notification.contentIntent.send()
        if (tapped.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(tapped.tag, tapped.id)
        settle()
    }

    /** Hands the app's messaging service (from the manifest) a message with these data, as the push service would. */
    fun push(data: Map<String, String>) {
        val info = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(info.name) as Class<out FirebaseMessagingService>).create()
        controller.get().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        controller.destroy()
        settle()
    }

    /**
     * A new video recorded: the file goes into the camera folder and the media store, then the scheduled jobs
     * whose content triggers match its uri run with it, as the job scheduler runs them; waits for their work.
     */
    fun record(video: File) {
        val file = video.copyTo(File(dcim, "Camera/${video.name}"), overwrite = true)
        val uri = MediaProvider.scan(app, file)
        for (job in app.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
            val triggers = job.triggerContentUris ?: continue
            if (triggers.none { uri == it.uri || it.flags and JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS != 0
                        && uri.toString().startsWith(it.uri.toString().trimEnd('/') + "/") }) continue
            val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false,
                arrayOf(uri), arrayOf(uri.authority!!), null)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<out JobService>).create().get()
            val before = Thread.getAllStackTraces().keys
            service.onStartJob(params)
            (Thread.getAllStackTraces().keys - before).forEach { it.join(10_000) }
        }
        settle()
    }

    fun dump() {
        val activity = top
        if (activity == null) println("== no screen") else {
            println("== ${activity.javaClass.name}")
            dump(activity.window.decorView, "")
            shownDialog()?.window?.decorView?.let { println("== dialog"); dump(it, "") }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) println("== toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
        notifications().forEach { println("== notification: ${it.title()} | ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}") }
    }

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = ((v as? TextView)?.text?.let { " \"$it\"" } ?: "") +
            (if (v is CompoundButton || v is CheckedTextView) (if ((v as Checkable).isChecked) " [checked]" else " [unchecked]") else "")
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewRootForTest) dumpSemantics(v.semanticsOwner.unmergedRootSemanticsNode, "$indent  ")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun dumpSemantics(n: SemanticsNode, indent: String) {
        val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        val click = (if (n.config.getOrNull(SemanticsActions.OnClick) != null) " [clickable]" else "") +
            (n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { " [$it]" } ?: "")
        if (text != null || click.isNotEmpty()) println("$indent[compose] ${text ?: ""}$click")
        n.children.forEach { dumpSemantics(it, if (text != null || click.isNotEmpty()) "$indent  " else indent) }
    }
}
