/*
 * Holds a message, a maximum and a progress value for a dialog fragment, and mirrors the two
 * numbers onto a progress bar and an "n/max" text once the dialog's view exists. The setters store
 * values in fields. update() pushes them to the views when those are present, and onCreateDialog
 * calls it after inflating, so values set earlier appear when the dialog opens.
 */
package com.lanlera.videocompress.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanlera.videocompress.R;

/**
 * A modal dialog with a message and a horizontal progress bar. The setters may be called before
 * the dialog is shown: the values are kept and applied when the dialog is built.
 */
public class ProgressDialogFragment extends DialogFragment {
    private String message;
    private int max = 100;
    private int progress;
    private ProgressBar progressBar;
    private TextView tvProgress;

    /**
     * Only read in onCreateDialog, so a message set after the dialog is built is not shown.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setMax(int max) {
        this.max = max;
        update();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    public void incrementBy(int diff) {
        setProgress(progress + diff);
    }

    /**
     * Skipped until onCreateDialog has found the views. For example, setMax(200) then
     * setProgress(50) shows 50/200.
     */
    private void update() {
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
            tvProgress.setText(progress + "/" + max);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_progress, null);
        progressBar = view.findViewById(R.id.progressBar);
        tvProgress = view.findViewById(R.id.tvProgress);
        update();
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setView(view)
                .create();
    }
}
