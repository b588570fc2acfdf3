package com.lanlera.videocompress.home

import android.content.DialogInterface
import android.view.KeyEvent

/** Keeps BACK from dismissing the upgrade reminder: the user answers with a button. */
class DialogKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK
}
