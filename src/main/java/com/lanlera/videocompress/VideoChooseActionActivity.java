/*
 * Shows one chosen video's path, duration, size and thumbnail, all read from the launching intent,
 * and offers compress, cut, fast-forward, MP3, play, share and delete actions. Each click handler
 * logs an analytics event and sets pendingActionId. performPendingAction() then dispatches on that
 * id and resets it to 0. Compress and cut reuse the incoming intent, so its extras travel on to
 * the next screen. Deleting tries the file, then a DocumentFile, then the content uri, and may ask
 * the user for consent through a system intent whose answer returns to onActivityResult() under
 * request code 1024. A successful delete posts an event, sets RESULT_OK and closes the screen.
 */
package com.lanlera.videocompress;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.compressor.VideoCompressor.CompressCallback;
import com.lanlera.videocompress.util.Analytics;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.MediaUtils;
import com.lanlera.videocompress.util.StorageUtils;

import common.base.util.PackageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Action menu for one chosen video. Each button stores its id in pendingActionId and runs it at
 * once unless deferAction() returns true; in that case the action waits until onDeferredAction()
 * runs it.
 */
public class VideoChooseActionActivity extends BaseAdActivity {
    @BindView(R.id.tvPath)
    protected TextView tvPath;
    @BindView(R.id.image)
    protected ImageView imageView;
    @BindView(R.id.tvDuration)
    protected TextView tvDuration;
    @BindView(R.id.tvSize)
    protected TextView tvSize;
    @BindView(R.id.adContainer)
    protected FrameLayout adContainer;
    @BindView(R.id.btnAd)
    protected TextView btnAd;
    @BindView(R.id.btnEditor)
    protected Button btnEditor;
    /**
     * Taken from the "duration" extra, and 0 when that extra is absent; compress, cut,
     * fast-forward and MP3 do nothing unless it is above 0.
     */
    private long videoDuration = 0;
    /**
     * Package id checked for installation; when it is absent, onClickEditor() opens a store
     * listing for it instead of launching it.
     */
    final String editorPackage = "com.betteridea.video.editor";
    private String videoPath;
    /**
     * Taken from the "videoUri" extra and may be null; then thumbnails come only from the path and
     * deletion has no content-resolver fallback.
     */
    private Uri videoUri;
    // Id of the button whose action performPendingAction() runs
    private int pendingActionId = 0;

    /**
     * Reads "videoPath", "duration", "size", "videoUri" and "fromNotify" from the launching
     * intent; videoPath must be non-null, because startsWith is called on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_choose_action);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Binding must follow setContentView so the bound views exist; every @BindView field is
        // null before this line.
        ButterKnife.bind(this);


        if (getIntent().getBooleanExtra("fromNotify", false)) {
            Analytics.getInstance(appContext).logEvent(Analytics.EVENT_FROM_NOTIFY);
        }
        videoPath = getIntent().getStringExtra("videoPath");
        videoDuration = getIntent().getLongExtra("duration", 0);
        String sDuration = MediaUtils.formatDuration(videoDuration);
        tvDuration.setText(sDuration);
        long size = getIntent().getLongExtra("size", 0);
        String sSize = FormatUtils.formatSize(size);
        tvSize.setText(sSize);
        // storageRoot is inherited, and a path under it is shown without that prefix, e.g. root
        // "/storage/emulated/0" and path "/storage/emulated/0/DCIM/a.mp4" display "/DCIM/a.mp4".
        if (videoPath.startsWith(storageRoot)) {
            tvPath.setText(videoPath.substring(storageRoot.length()));
        } else tvPath.setText(videoPath);


        PreferenceHelper pst = PreferenceHelper.getInstance(appContext);
        // The banner shows only when shouldShowInterstitial() is true; the editor button and the
        // ad label also need the package to be absent.
        if (pst.shouldShowInterstitial()) {
            if (!PackageUtils.isAppInstalled(appContext, editorPackage)) {
                btnEditor.setVisibility(View.VISIBLE);
                Random random = new Random();
                // nextInt(2) yields 0 or 1, so exactly one branch runs: 0 gives the crop label
                // with tag 0, 1 gives the editor label with tag 2, and onClickEditor() appends
                // that tag to the store query.
                int rnd = random.nextInt(2);
                if (rnd == 0) {
                    btnEditor.setText(R.string.crop_video);
                    btnEditor.setTag(0);
                } else if (rnd == 1) {
                    btnEditor.setText(R.string.video_editor);
                    btnEditor.setTag(2);
                }
                btnAd.setVisibility(View.VISIBLE);
            }
            showContent(getString(R.string.main_adaptive_banner_ad_unit_id2), adContainer);
        }
        // Read before loadThumbnailAsync() starts, so the background thread sees the uri.
        videoUri = getIntent().getParcelableExtra("videoUri");
        Logger.d("video", "videoUri=" + videoUri);
        loadThumbnailAsync();
    }

    /**
     * Decodes the thumbnail on a background thread and hands the bitmap to the UI thread, since
     * views may only be touched there; if both sources fail, the image view is left unchanged.
     */
    private void loadThumbnailAsync() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                Bitmap bitmap = null;
                // ContentResolver.loadThumbnail exists only from Android Q, so older devices and a
                // null uri go straight to the path fallback; an IOException also leaves bitmap
                // null for that fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && videoUri != null) {
                    try {
                        bitmap = getContentResolver().loadThumbnail(videoUri, new Size(getResources().getDimensionPixelOffset(R.dimen.video_width), getResources().getDimensionPixelOffset(R.dimen.video_height)), null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // Fall back to the file path when no thumbnail came from the content uri
                if (bitmap == null)
                    bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    // A separate local is needed because bitmap is reassigned above, and the
                    // anonymous Runnable can only capture effectively final variables.
                    Bitmap thumbnail = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(thumbnail);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * A missing or zero duration shows an error toast instead of proceeding; cut and MP3 follow
     * the same rule.
     */
    @OnClick(R.id.btnCompress)
    protected void onClickCompress() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_COMPRESS);
        if (videoDuration > 0) {
            pendingActionId = R.id.btnCompress;
            if (!deferAction()) {
                performPendingAction();
            }
        } else
            Toast.makeText(appContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.btnCut)
    protected void onClickCut() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_CUT);
        if (videoDuration > 0) {
            pendingActionId = R.id.btnCut;
            if (!deferAction()) {
                performPendingAction();
            }
        } else
            Toast.makeText(appContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    /**
     * Delete has no duration check, so it works even when no duration was passed in.
     */
    @OnClick(R.id.btnDelete)
    protected void onClickDelete() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_DELETE);
        pendingActionId = R.id.btnDelete;
        if (!deferAction()) {
            performPendingAction();
        }
    }

    /**
     * Launches the package when it is installed and has a launch intent; when it is installed
     * without one, nothing happens. Otherwise the store uri carries the button's tag, 0 or 2, set
     * in onCreate().
     */
    @OnClick(R.id.btnEditor)
    protected void onClickEditor(Button button) {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_EDITOR);
        if (PackageUtils.isAppInstalled(appContext, editorPackage)) {
            Intent intent = this.getPackageManager().getLaunchIntentForPackage(editorPackage);
            if (intent != null) {
                startActivity(intent);
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + editorPackage + "&referrer=utm_source%3Dapp4%26utm_medium%3DChoose" + button.getTag()));
            startActivity(intent);
        }
    }

    /**
     * Label of the chosen speed, e.g. "2.0x", sent as the "ffRatioStr" extra.
     */
    String fastForwardLabel;
    /**
     * Speed constant sent as the "ffRatio" extra.
     */
    CompressCallback fastForwardRatio = CompressCallback.ff_20;

    /**
     * With a zero duration this returns quietly, showing no toast.
     */
    @OnClick(R.id.btnFF)
    protected void onClickFF() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_FAST_FORWARD);
        if (videoDuration > 0) {
        } else
            return;
        pendingActionId = R.id.btnFF;
        if (!deferAction()) {
            performPendingAction();
        }
    }

    @OnClick(R.id.btnMp3)
    protected void onClickMp3() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_MP3);
        if (videoDuration > 0) {
            pendingActionId = R.id.btnMp3;
            if (!deferAction()) {
                performPendingAction();
            }
        } else
            Toast.makeText(appContext, R.string.error, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.btnPlay)
    protected void onClickPlay() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_PLAY);
        pendingActionId = R.id.btnPlay;
        if (!deferAction()) {
            performPendingAction();
        }
    }

    @OnClick(R.id.btnShare)
    protected void onClickShare() {
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_SHARE);
        pendingActionId = R.id.btnShare;
        if (!deferAction()) {
            performPendingAction();
        }
    }

    /**
     * Hook through which a deferred action finally runs; it executes whatever pendingActionId
     * holds at that moment, so a later click replaces an earlier one still waiting.
     */
    @Override
    protected void onDeferredAction() {
        performPendingAction();
    }

    /**
     * Resetting pendingActionId to 0 at the end means a repeated call falls into the empty default
     * case rather than running the action again.
     */
    private void performPendingAction() {
        switch (pendingActionId) {
            case R.id.btnCompress:
                // setClass retargets the launching intent itself, so all its extras (path,
                // duration, size, uri) reach SelectRatioActivity; the cut case does the same for
                // VideoRangeSelectActivity.
                startActivity(getIntent().setClass(appContext, SelectRatioActivity.class));
                break;
            case R.id.btnCut:
                startActivity(getIntent().setClass(appContext, VideoRangeSelectActivity.class));
                break;
            case R.id.btnDelete:
                deleteVideo(new File(videoPath), videoUri);
                break;
            case R.id.btnFF: {
                // Both fields are reset before the dialog opens, so pressing OK without touching
                // the list sends ff_20 with "2.0x", matching preselected index 1.
                fastForwardRatio = CompressCallback.ff_20;
                final String[] items = new String[]{"1.5x", "2.0x", "2.5x", "3.0x", "3.5x", "4.0x"};
                fastForwardLabel = "2.0x";
                new AlertDialog.Builder(this)
                        .setTitle(R.string.fast_forward)
                        .setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the list index, 0 for 1.5x through 5 for 4.0x; picking
                                // index 3 stores ff_30 and the label "3.0x".
                                if (which == 0) {
                                    fastForwardRatio = CompressCallback.ff_15;
                                } else if (which == 1) {
                                    fastForwardRatio = CompressCallback.ff_20;
                                } else if (which == 2) {
                                    fastForwardRatio = CompressCallback.ff_25;
                                } else if (which == 3) {
                                    fastForwardRatio = CompressCallback.ff_30;
                                } else if (which == 4) {
                                    fastForwardRatio = CompressCallback.ff_35;
                                } else if (which == 5) {
                                    fastForwardRatio = CompressCallback.ff_40;
                                }
                                fastForwardLabel = items[which];
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK starts the job; dismissing the dialog keeps the chosen
                                // fields but launches nothing.
                                startActivity(new Intent(appContext, VideoCompressActivity.class).putExtra("videoPath", videoPath).putExtra("isFF", true).putExtra("ffRatio", fastForwardRatio).putExtra("videoUri", videoUri).putExtra("ffRatioStr", fastForwardLabel));
                            }
                        })
                        .show();
            }
            break;
            case R.id.btnMp3:
                startActivity(new Intent(this, VideoCompressActivity.class).putExtra("videoPath", videoPath).putExtra("videoUri", videoUri).putExtra("extractMp3", true));
                break;
            case R.id.btnPlay:
                startActivity(new Intent(this, VideoPlayActivity.class).putExtra("videoUri", videoUri).putExtra("videoPath", videoPath));
                break;
            case R.id.btnShare:
                shareMedia(videoPath, videoUri, false);
                break;
            default:
        }
        pendingActionId = 0;
    }


    /**
     * After confirmation it tries three ways in turn: File.delete(); a same-named DocumentFile,
     * but only when the file's parent path equals the path of the folder from
     * StorageUtils.getVideoDir(); and finally ContentResolver.delete on contentUri.
     */
    public void deleteVideo(final File file, final Uri contentUri) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.delete);
        dialog.setMessage(R.string.delete_video_message);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean result = false;
                if (file.exists()) {
                    if (file.delete())
                        result = true;
                    else {
                        DocumentFile documentFile = StorageUtils.getVideoDir(appContext);
                        if (documentFile != null && file.getParent() != null && file.getParent().equals(StorageUtils.getFilePath(documentFile))) {
                            documentFile = documentFile.findFile(file.getName());
                            if (documentFile != null)
                                result = documentFile.delete();
                        }
                    }
                }
                if (result) {
                    // Only the file-based routes trigger a media scan of videoPath.
                    MediaScannerConnection.scanFile(appContext, new String[]{videoPath}, null, null);
                    onDeleteSuccess();
                } else {
                    if (contentUri != null) {
                        try {
                            int deleted = getContentResolver().delete(contentUri, null, null);
                            if (deleted > 0) {
                                result = true;
                            }
                        } catch (Exception e) {
                            // Ask the user for permission to delete media the app does not own
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof android.app.RecoverableSecurityException) {
                                android.app.RecoverableSecurityException recoverableSecurityException = (android.app.RecoverableSecurityException) e;
                                IntentSender sender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                                try {
                                    // The outcome arrives later in onActivityResult() under
                                    // request code 1024, so this returns without a toast; if
                                    // launching fails, execution falls through to the error toast.
                                    startIntentSenderForResult(sender, 1024, null, 0, 0, 0);
                                    return;
                                } catch (IntentSender.SendIntentException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    }
                    if (result)
                        onDeleteSuccess();
                    else
                        Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the user grants consent, the delete is retried on videoUri; a row count of 0 leads
        // to neither success nor a toast.
        if (requestCode == 1024) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int deleted = getContentResolver().delete(videoUri, null, null);
                    if (deleted > 0) {
                        onDeleteSuccess();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every successful delete route ends here: it reports RESULT_OK to the caller, posts IntBox(2)
     * on the default EventBus for subscribers, and finishes the screen.
     */
    private void onDeleteSuccess() {
        setResult(RESULT_OK);
        Toast.makeText(appContext, R.string.delete_completed, Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post(new IntBox(2));
        finish();

    }
}
