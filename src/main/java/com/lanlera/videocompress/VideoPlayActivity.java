/*
 * Plays a file passed in the intent with ExoPlayer, and offers share and delete. A click records
 * the wanted action. The base class either allows it at once or defers it and later calls
 * onDeferredAction. Delete tries the plain file, then a document in the app's video folder, then
 * the content URI. On Android 10 and later a RecoverableSecurityException leads to a system
 * consent screen, whose answer arrives in onActivityResult under request 1024. Every successful
 * path ends in onDeleteCompleted, which sets RESULT_OK, posts an IntBox holding 2 on the EventBus
 * and closes the screen.
 */
package com.lanlera.videocompress;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanlera.videocompress.util.Analytics;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.StorageUtils;

import java.io.File;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class VideoPlayActivity extends BaseAdActivity {
    @BindView(R.id.adContainer)
    protected LinearLayout adBannerContainer;

    @BindView(R.id.audioView)
    protected AudioView audioView;

    @BindView(R.id.music)
    protected View musicView;

    @BindView(R.id.tvPath)
    protected TextView tvPath;

    protected String videoPath;
    private Uri videoUri;

    @BindView(R.id.playerView)
    protected PlayerView playerView;

    private ExoPlayer player;

    @BindView(R.id.share)
    protected TextView shareBtn;

    @BindView(R.id.delete)
    protected TextView deleteBtn;

    /**
     * Saved in onPause and sought back to in onResume.
     */
    long playbackPosition;

    /**
     * Taken from the "isAudio" extra. It shows the music view and is passed to shareMedia.
     */
    private boolean isAudio = false;

    /**
     * Holds R.id.share, R.id.delete, or 0 when nothing is waiting.
     */
    private int pendingAction = 0;

    /**
     * Any other value does nothing. Reset to 0 afterwards so a later deferred callback does not
     * repeat the action.
     */
    private void performPendingAction() {
        switch (pendingAction) {
            case R.id.share:
                shareMedia(videoPath, videoUri, isAudio);
                break;
            case R.id.delete:
                showDeleteDialog(new File(videoPath), videoUri);
                break;
        }
        pendingAction = 0;
    }

    private void onDeleteCompleted() {
        setResult(Activity.RESULT_OK);
        Toast.makeText(appContext, R.string.delete_completed, Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post(new IntBox(2));
        finish();
    }

    /**
     * playWhenReady makes playback start as soon as preparation finishes. The controls begin
     * hidden.
     */
    private void preparePlayer(Uri videoUri) {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(true);
        player.prepare();
        playerView.hideController();
    }

    @OnClick(R.id.share)
    protected void clickShare() {
        pendingAction = R.id.share;
        // If the base class defers the action, it calls onDeferredAction() later
        if (!deferAction()) {
            performPendingAction();
        }
    }

    @Override
    protected void onDeferredAction() {
        performPendingAction();
    }

    /**
     * Everything runs from the OK button. A failed attempt falls through to the next method in
     * order, and nothing is deleted if the dialog is cancelled.
     */
    public void showDeleteDialog(File file, Uri uri) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.delete);
        dialogBuilder.setMessage(R.string.delete_video_message);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // deleted is true only if the file existed and File.delete succeeded.
                boolean exists = file.exists();
                boolean deleted = exists && file.delete();
                // The document fallback applies only when the file's parent path equals the path
                // of the folder document from StorageUtils.getVideoDir.
                if (!deleted && exists) {
                    DocumentFile documentFile = StorageUtils.getVideoDir(appContext);
                    if (documentFile != null && file.getParent() != null &&
                            file.getParent().equals(StorageUtils.getFilePath(documentFile))) {
                        DocumentFile fileDocument = documentFile.findFile(file.getName());
                        if (fileDocument != null) {
                            deleted = fileDocument.delete();
                        }
                    }
                }
                // The path is rescanned so the media store reflects the removal.
                if (deleted) {
                    MediaScannerConnection.scanFile(appContext, new String[]{videoPath}, null, null);
                    onDeleteCompleted();
                    return;
                }
                // Also reached when the file did not exist on disk, so a URI-only item can still
                // be removed.
                if (uri != null) {
                    try {
                        deleted = getContentResolver().delete(uri, null, null) > 0;
                    } catch (Exception e) {
                        // From Android 10, deleting an item the app does not own can throw this
                        // exception, and the user can approve it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (e instanceof RecoverableSecurityException) {
                                RecoverableSecurityException securityException = (RecoverableSecurityException) e;
                                try {
                                    // From API 30 the system deletes the row itself once the user
                                    // agrees.
                                    IntentSender intentSender = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                            ? MediaStore.createDeleteRequest(getContentResolver(),
                                                    Collections.singletonList(uri)).getIntentSender()
                                            : securityException.getUserAction()
                                            .getActionIntent().getIntentSender();

                                    // Request code 1024 is the one onActivityResult checks.
                                    startIntentSenderForResult(intentSender, 1024, null, 0, 0, 0);
                                    // Returns without a toast; the outcome is handled in
                                    // onActivityResult.
                                    return;
                                } catch (IntentSender.SendIntentException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if (deleted) {
                    onDeleteCompleted();
                } else {
                    Toast.makeText(appContext, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * Only request 1024 is handled here. A result other than OK shows the error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1024) {
            if (resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The delete request has already removed the file and its row.
                onDeleteCompleted();
            } else if (resultCode == Activity.RESULT_OK) {
                // On Android 10 the user's approval only grants access, so the delete is run again
                // on videoUri, the same URI performPendingAction passed in.
                try {
                    if (getContentResolver().delete(videoUri, null, null) > 0) {
                        onDeleteCompleted();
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

    @OnClick(R.id.delete)
    protected void onClickDelete() {
        // The event is logged on every click, even when the base class defers the action.
        Analytics.getInstance(appContext).logEvent(Analytics.EVENT_DELETE);
        pendingAction = R.id.delete;
        if (!deferAction()) {
            performPendingAction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        // Reads the extras "videoPath", "videoUri" and "isAudio". The path is shown and scanned,
        // while the player uses the URI.
        videoPath = getIntent().getStringExtra("videoPath");
        tvPath.setText(videoPath);
        videoUri = getIntent().getParcelableExtra("videoUri");
        isAudio = getIntent().getBooleanExtra("isAudio", false);
        if (isAudio) {
            musicView.setVisibility(View.VISIBLE);
        }

        MediaScannerConnection.scanFile(appContext, new String[]{videoPath}, null, null);
        preparePlayer(videoUri);

        // The ad container is filled only when AppPreferences says ads should show.
        if (AppPreferences.getInstance(appContext).shouldShowAds()) {
            setContent(getString(R.string.main_banner_mrec_ad_unit_id3), adBannerContainer);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Assumes preparePlayer has run in onCreate, so player is not null.
        playbackPosition = player.getCurrentPosition();
        if (player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while the player is not ready, for example right after onCreate. There,
        // playWhenReady from preparePlayer starts playback.
        if (player.getPlaybackState() == Player.STATE_READY && !player.isPlaying()) {
            player.seekTo(playbackPosition);
            player.play();
        }
    }
}
