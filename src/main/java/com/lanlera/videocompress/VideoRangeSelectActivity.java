/*
 * Lets the user pick a start and end point of a video before compression. The range bar works in
 * whole seconds, while startTimeMs and endTimeMs hold milliseconds. Dragging a thumb seeks the
 * preview VideoView to that thumb's time. Compress forwards the incoming intent, plus "startTime"
 * and "endTime", to SelectRatioActivity and closes this screen.
 */
package com.lanlera.videocompress;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.util.MediaUtils;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

public class VideoRangeSelectActivity extends BaseActivity {

    private Uri videoUri;

    @BindView(R.id.videoView)
    protected VideoView videoView;

    @BindView(R.id.tvPath)
    protected TextView tvPath;

    @BindView(R.id.tvStartTime)
    protected TextView tvStartTime;

    @BindView(R.id.tvEndTime)
    protected TextView tvEndTime;

    @BindView(R.id.rangeSeekBar)
    protected RangeSeekBar rangeSeekBar;

    /**
     * Whole seconds, truncated. A "duration" extra of 12,345 ms gives 12, so endTimeMs starts at
     * 12,000.
     */
    private long durationSec;
    private long startTimeMs;
    private long endTimeMs;

    @OnClick(R.id.btnCompress)
    protected void onClickCompress() {
        // Rejects empty or inverted ranges. Until the seek bar reports a change, the range is the
        // whole video.
        if (endTimeMs - startTimeMs <= 0) {
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reuses this activity's intent so its extras, such as videoUri and videoPath, reach
        // SelectRatioActivity along with the two times.
        startActivity(getIntent().setClass(context, SelectRatioActivity.class)
                .putExtra("startTime", startTimeMs)
                .putExtra("endTime", endTimeMs));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_range_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);

        videoUri = getIntent().getParcelableExtra("videoUri");
        String videoPath = getIntent().getStringExtra("videoPath");
        // Paths under externalStorageRoot are shown relative to it. A path equal to the root plus
        // "/DCIM/a.mp4" is shown as "/DCIM/a.mp4".
        if (videoPath.startsWith(externalStorageRoot)) {
            tvPath.setText(videoPath.substring(externalStorageRoot.length()));
        } else {
            tvPath.setText(videoPath);
        }
        // A missing "duration" extra gives 0, so endTimeMs is 0 and onClickCompress rejects the
        // range.
        durationSec = getIntent().getLongExtra("duration", 0) / 1000;
        endTimeMs = durationSec * 1000;
        tvStartTime.setText(MediaUtils.formatDurationPadded(0));
        tvEndTime.setText(MediaUtils.formatDurationPadded(durationSec * 1000));

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // After preparation the view shows time 0. A re-layout and redraw are posted for
                // the next pass of the main loop.
                videoView.seekTo(0);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        videoView.requestLayout();
                        videoView.invalidate();
                    }
                });
            }
        });
        // The URI is preferred, and the path is used only when no URI was passed.
        if (videoUri != null) {
            videoView.setVideoURI(videoUri);
        } else {
            videoView.setVideoPath(videoPath);
        }

        // The bar spans 0 to durationSec seconds. The third argument is a fiftieth of the
        // duration, for example 2.0 for 100 seconds.
        rangeSeekBar.setRange(0, durationSec, durationSec / 50.0F);
        rangeSeekBar.setProgress(0, durationSec);
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            private boolean leftThumbActive;

            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, float left, float right, boolean isFromUser) {
                // Seconds to milliseconds: a left value of 3.5 gives 3,500 ms.
                startTimeMs = (long) (left * 1000);
                endTimeMs = (long) (right * 1000);
                tvStartTime.setText(MediaUtils.formatDurationPadded(startTimeMs));
                tvEndTime.setText(MediaUtils.formatDurationPadded(endTimeMs));
                if (isFromUser) {
                    // The video follows whichever thumb is being dragged. leftThumbActive is set
                    // from isLeft in onStartTrackingTouch().
                    if (leftThumbActive) {
                        // Seeks only when the position differs, so repeated callbacks at the same
                        // value do not re-seek.
                        if ((int) (left * 1000) != videoView.getCurrentPosition()) {
                            videoView.seekTo((int) (left * 1000));
                        }
                    } else if ((int) (right * 1000) != videoView.getCurrentPosition()) {
                        videoView.seekTo((int) (right * 1000));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar rangeSeekBar, boolean isLeft) {
                // Records which thumb the user grabbed, for onRangeChanged.
                leftThumbActive = isLeft;
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar rangeSeekBar, boolean isLeft) {
            }
        });
    }
}
