package com.lanlera.videocompress.views;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.lanlera.videocompress.R;

/**
 * The tip shown once a job has finished: where the app keeps what it made.
 */
public class InfoDialog extends AlertDialog {

    public InfoDialog(Activity activity) {
        super(activity);
        setTitle(R.string.app_name);
        setMessage(activity.getString(R.string.info_tip));
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> dismiss());
    }
}
