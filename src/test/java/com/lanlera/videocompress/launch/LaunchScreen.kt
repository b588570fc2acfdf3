package com.lanlera.videocompress.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Not a test of the suite (surefire's name patterns skip it): AppLauncher runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchScreen {
    @Test
    fun launch() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent: Intent = System.getProperty("screen")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(ctx, it) }
            ?: ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        System.getProperty("data")?.takeIf { it.isNotBlank() }?.let {
            intent.data = if (it.contains(":/")) Uri.parse(it) else Uri.fromFile(File(it).absoluteFile)
        }
        System.getProperty("extras")?.takeIf { it.isNotBlank() }?.let { putExtras(intent, it) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        println("== ${cls.name}")
        dump(activity.window.decorView, "")
        shot(activity, "launch-1")
        System.getProperty("click")?.takeIf { it.isNotBlank() }?.let { label ->
            check(click(activity.window.decorView, label)) { "nothing to click labelled '$label'" }
            ShadowLooper.idleMainLooper()
            println("== after click on '$label'")
            dump(activity.window.decorView, "")
            shot(activity, "launch-2")
        }
    }

    /** -Dextras="name:type=value;..." with type string (default), int, long, bool, float, double or uri. */
    private fun putExtras(intent: Intent, spec: String) {
        for (item in spec.split(';').filter { it.isNotBlank() }) {
            val (key, value) = item.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val name = key.substringBefore(':')
            when (key.substringAfter(':', "string")) {
                "int" -> intent.putExtra(name, value.toInt())
                "long" -> intent.putExtra(name, value.toLong())
                "bool" -> intent.putExtra(name, value.toBoolean())
                "float" -> intent.putExtra(name, value.toFloat())
                "double" -> intent.putExtra(name, value.toDouble())
                "uri" -> intent.putExtra(name, Uri.parse(value))
                else -> intent.putExtra(name, value)
            }
        }
    }

    private fun dump(v: View, indent: String) {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (v.visibility == View.VISIBLE) println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewRootForTest) dumpSemantics(v.semanticsOwner.unmergedRootSemanticsNode, "$indent  ")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun dumpSemantics(n: SemanticsNode, indent: String) {
        val text = n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        val click = if (n.config.getOrNull(SemanticsActions.OnClick) != null) " [clickable]" else ""
        if (text != null || click.isNotEmpty()) println("$indent[compose] ${text ?: ""}$click")
        n.children.forEach { dumpSemantics(it, if (text != null || click.isNotEmpty()) "$indent  " else indent) }
    }

    private fun click(v: View, label: String): Boolean {
        if (v is TextView && v.text.toString() == label) return v.performClick()
        if (v is ViewRootForTest && clickSemantics(v.semanticsOwner.unmergedRootSemanticsNode, label)) return true
        if (v is ViewGroup) for (i in 0 until v.childCount) if (click(v.getChildAt(i), label)) return true
        return false
    }

    private fun clickSemantics(n: SemanticsNode, label: String): Boolean {
        val onClick = n.config.getOrNull(SemanticsActions.OnClick)
        val texts = mutableListOf<String>()
        fun collect(m: SemanticsNode) {
            m.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            m.children.forEach(::collect)
        }
        collect(n)
        if (onClick != null && label in texts) return onClick.action?.invoke() ?: false
        return n.children.any { clickSemantics(it, label) }
    }

    private fun shot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.path}")
    }
}
