/*
 * Lets the user choose a JPEG quality and either the original size or a custom width and height
 * for a list of photos, then compresses them in a background task and opens a result screen. The
 * photo file paths and their content URIs arrive as two parallel lists in the launching intent and
 * are read in onCreate. Pressing compress checks the custom size and starts CompressTask, which
 * reads the settings from the views in onPreExecute on the UI thread. For each photo it writes the
 * output to a chosen document folder or to the shared media store and reports progress, then it
 * finishes the activity.
 */
package com.lanlera.videocompress.photo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.R;
import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.PreferenceHelper;
import com.lanlera.videocompress.util.ImageCompressor;
import com.lanlera.videocompress.util.Analytics;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;
import com.lanlera.videocompress.ui.photo.PhotoCompResultActivity;
import com.lanlera.videocompress.views.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is the listener for both radio buttons, and onCheckedChanged keeps at most one of
 * them checked.
 */
public class PhotoCompressSetActivity extends MediaBaseActivity implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.seekBar)
    protected SeekBar seekBar;
    @BindView(R.id.tvQualityPercent)
    protected TextView tvQualityPercent;
    @BindView(R.id.etWidth)
    protected EditText etWidth;
    @BindView(R.id.etHeight)
    protected EditText etHeight;
    @BindView(R.id.radioOriginal)
    protected RadioButton radioOriginal;
    @BindView(R.id.radioCustom)
    protected RadioButton radioCustom;
    @BindView(R.id.adContainer)
    protected LinearLayout adContainer;
    @BindView(R.id.adBannerContainer)
    protected FrameLayout adBannerContainer;

    /**
     * These are parallel lists from the intent extras: index i in photoPaths and index i in
     * photoUris describe the same photo, so photoUris must be at least as long.
     */
    private ArrayList<String> photoPaths;
    private ArrayList<String> photoUris;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a newly checked button acts; the unchecking it causes calls back with isChecked
        // false and stops there, so the two buttons do not loop.
        if (isChecked) {
            if (buttonView.getId() == R.id.radioOriginal) {
                radioCustom.setChecked(false);
            } else if (buttonView.getId() == R.id.radioCustom) {
                radioOriginal.setChecked(false);
            }
        }
    }

    @OnClick(R.id.btnCompress)
    protected void onClickCompress() {
        // The event is logged on every press, including presses the size check below rejects.
        Analytics.getInstance(appContext)
                .logEvent(Analytics.COMPRESS_PHOTO);
        // A custom size needs a number in both fields.
        if (radioCustom.isChecked() && !(etWidth.getText().toString().matches("\\d{1,9}")
                && etHeight.getText().toString().matches("\\d{1,9}"))) {
            // The pattern allows one to nine digits, so the largest input, 999999999, stays under
            // Integer.MAX_VALUE and the parse in onPreExecute cannot overflow; empty text, a sign
            // or spaces end up here.
            Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        // A new task is made for each press, because an AsyncTask instance can run only once.
        new CompressTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_compress_set);

        // The toolbar is set as the action bar first so that getSupportActionBar has a bar to
        // return on the next line.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Binding comes after setContentView because the views must already be inflated for the
        // lookups to find them.
        ButterKnife.bind(this);

        photoPaths = getIntent().getStringArrayListExtra("Photos");
        photoUris = getIntent().getStringArrayListExtra("PhotoUris");

        // With three selected photos, the title is the compress_photo string followed by (3).
        setTitle(getString(R.string.compress_photo) + "(" + photoPaths.size() + ")");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress value is shown as a percent and is the same number later passed as
                // the JPEG quality.
                tvQualityPercent.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The ad banner is requested only when the preference helper says interstitials should
        // show.
        if (PreferenceHelper.getInstance(appContext)
                .shouldShowInterstitial())
            setContent(getString(R.string.main_banner_mrec_ad_unit_id3), adBannerContainer);

        // Custom size is checked before the listeners are attached, so setting this start state
        // fires no callback.
        radioCustom.setChecked(true);
        radioOriginal.setOnCheckedChangeListener(this);
        radioCustom.setOnCheckedChangeListener(this);
    }

    /**
     * An inner task, so it reads the activity's lists and views directly. onPreExecute copies
     * quality and size from the views, doInBackground fills the totals and the URI list, and
     * onPostExecute reads them.
     */
    class CompressTask extends AsyncTask<Void, String, Void> {
        private int quality;
        private int targetWidth;
        private int targetHeight;
        /**
         * Sum of the input file sizes over all photos, including the ones that failed.
         */
        private long beforeSize;
        /**
         * Sum of the output sizes over photos that compressed without an exception.
         */
        private long afterSize;
        private ArrayList<String> compressedUris;
        private ProgressDialogFragment progressDialog;

        /**
         * Works in the folder from StorageUtils.getPhotoDir; createFile gets the name without an
         * extension, together with the JPEG MIME type.
         */
        private DocumentFile createOutputDocument(String outName) {
            DocumentFile backupDir = StorageUtils.getPhotoDir(appContext);
            DocumentFile existingFile = backupDir.findFile(outName + ".jpg");
            // An existing file with this name gets a timestamp name instead
            if (existingFile != null && !existingFile.isDirectory() && existingFile.exists()) {
                outName = "" + System.currentTimeMillis();
            }
            // For the input photo.png the lookup is photo.jpg; if that file exists, the new
            // document takes a millisecond timestamp name, so the earlier output is not
            // overwritten.
            return backupDir.createFile("image/jpeg", outName);
        }

        /**
         * Called only when StorageUtils.scopedStorage is true. RELATIVE_PATH puts the file in a
         * subfolder of the shared Pictures directory, and the method returns null when both
         * inserts fail.
         */
        private Uri insertMediaImage(String outName) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, outName + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IdeaPhotoCompressor");

            final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final ContentResolver contentResolver = appContext.getContentResolver();
            Uri out = contentResolver.insert(contentUri, cv);
            Logger.d("compressVideo", "insert uri=" + out);

            // Retry with a timestamp name when the insert fails
            if (out == null) {
                outName = "" + System.currentTimeMillis();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, outName + ".jpg");
                out = contentResolver.insert(contentUri, cv);
            }
            return out;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When the helper returns the given default, rootUri is empty and scoped storage skips
            // the document folder and goes to the media store.
            String rootUri = PreferenceHelper.getInstance(appContext)
                    .getBackupFolderUri("");
            for (int i = 0; i < photoPaths.size(); i++) {
                Uri inUri = Uri.parse(photoUris.get(i));
                File inFile = new File(photoPaths.get(i));
                // Counted before compression, so a photo that fails still adds to beforeSize;
                // File.length gives 0 for a path that does not exist.
                beforeSize += inFile.length();
                String inFileName = inFile.getName();
                // Strips only the last extension: IMG_1.heic becomes IMG_1 and a.b.jpg becomes
                // a.b, while a name with no dot is kept whole.
                if (inFileName.lastIndexOf('.') >= 0) {
                    inFileName = inFileName.substring(0, inFileName.lastIndexOf('.'));
                }
                String outPath = null;
                DocumentFile outDoc = null;
                Uri outUri = null;
                // Under scoped storage the chosen document folder is tried first and the media
                // store is the fallback; otherwise the photo directory from StorageUtils is used.
                if (StorageUtils.scopedStorage) {
                    if (!TextUtils.isEmpty(rootUri)) {
                        outDoc = createOutputDocument(inFileName);
                        if (outDoc != null) {
                            outPath = StorageUtils.getFilePath(outDoc);
                            outUri = outDoc.getUri();
                        }
                    }
                    if (outUri == null) {
                        outUri = insertMediaImage(inFileName);
                        if (outUri != null) {
                            outPath = StorageUtils.queryDataColumn(appContext, outUri);
                            // Wrapping the data-column path as a file gives the length and delete
                            // calls below a DocumentFile, as in the folder case.
                            outDoc = DocumentFile.fromFile(new File(outPath));
                        }
                    }
                } else {
                    outDoc = createOutputDocument(inFileName);
                    outPath = StorageUtils.getFilePath(outDoc);
                    outUri = outDoc == null ? null : outDoc.getUri();
                }
                try {
                    // Height is passed before width here; both are 0 when the original size was
                    // chosen.
                    ImageCompressor.compressImage(appContext, inFile, inUri, targetHeight, targetWidth, outUri, quality, Bitmap.CompressFormat.JPEG, 0);
                    // Size and URI are recorded only after compressImage returns, so a photo that
                    // throws adds nothing to afterSize or compressedUris.
                    afterSize += outDoc.length();
                    compressedUris.add(outUri.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed photo has its partial output removed, if one was made, and the
                    // loop continues with the next one.
                    if (outDoc != null) {
                        outDoc.delete();
                    }
                }
                // Progress is published for every photo, failed or not, so the dialog reaches its
                // maximum after the last one.
                publishProgress(outPath);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Dismissing a dialog fragment after the activity has saved its state can throw,
                // so a failure here is only logged and the result handling still runs.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // count is the number of photos selected, not the number that succeeded: with 5 photos
            // and 2 failures, compressed_pics holds 3 URIs and count is 5.
            if (compressedUris.size() > 0) {
                startActivity(new Intent(appContext, PhotoCompResultActivity.class)
                        .putStringArrayListExtra("compressed_pics", compressedUris)
                        .putExtra("count", photoPaths.size())
                        .putExtra("before_size", beforeSize)
                        .putExtra("after_size", afterSize));
            } else {
                Toast.makeText(appContext, getString(R.string.error), Toast.LENGTH_LONG)
                        .show();
            }
            // The settings screen closes after both the success case and the error case.
            finish();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Each call moves the bar by one, toward the maximum of photoPaths.size() set in
            // onPreExecute.
            progressDialog.incrementBy(1);
            
            // Scanning the written path makes the new file visible to media queries.
            MediaScannerConnection.scanFile(appContext, new String[]{progress[0]}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The uri is null for a path with no file, as after a failed photo.
                    Logger.d("PhotoCompressed", String.valueOf(uri));
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the list starts empty on each
            // run and the views can be read here.
            compressedUris = new ArrayList<>();
            progressDialog = new ProgressDialogFragment();
            progressDialog.setMessage(getString(R.string.compressing));
            progressDialog.setMax(photoPaths.size());
            progressDialog.setProgress(0);
            // The dialog cannot be cancelled, so the user cannot dismiss it while photos are still
            // being written.
            progressDialog.setCancelable(false);
            progressDialog.show(getSupportFragmentManager(), "ProgressDialog");

            // The settings are read here, on the UI thread, so doInBackground never touches the
            // views.
            quality = seekBar.getProgress();
            try {
                // The original-size choice sends 0 for both dimensions; otherwise both fields have
                // already passed the digit check in onClickCompress.
                if (radioOriginal.isChecked()) {
                    targetHeight = 0;
                    targetWidth = 0;
                } else {
                    targetWidth = Integer.parseInt(etWidth.getText()
                            .toString());
                    targetHeight = Integer.parseInt(etHeight.getText()
                            .toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
