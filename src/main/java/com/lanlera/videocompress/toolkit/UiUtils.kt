package com.lanlera.videocompress.toolkit

import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.lanlera.videocompress.util.AppContext

/** Toasts, strings and drawables from the application context. */
object UiUtils {
    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    @JvmStatic
    fun showToast(duration: Int, text: String) {
        Toast.makeText(AppContext.get(), text, duration).show()
    }

    @JvmStatic
    fun getString(id: Int): String = AppContext.get().getString(id)

    /** A fresh (mutated) copy, so tinting it leaves other users of the drawable alone. */
    @JvmStatic
    fun getDrawable(id: Int): Drawable =
        ContextCompat.getDrawable(AppContext.get(), id)!!.mutate()
}
