/*
 * Reads a chosen video's size, duration and bitrates, then offers three tabs of compression
 * choices built from them. onCreate takes the path or Uri from the intent and runs readVideoInfo
 * to fill the video fields. Only after that does it build the pager, because buildArguments copies
 * those fields into each tab's Bundle. Any exception while reading shows an error toast and closes
 * the screen. The list fragments call isAudioDeleted to read the delete-audio checkbox at the
 * moment a choice is tapped.
 */
package com.lanlera.videocompress;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectRatioActivity extends MediaBaseActivity {
    @BindView(R.id.tvPath)
    protected TextView tvPath;
    @BindView(R.id.cbDeleteAudio)
    protected CheckBox cbDeleteAudio;
    private Uri videoUri;
    private String videoPath;
    private TabAdapter pagerAdapter;

    /**
     * Fallback size, used when neither the metadata nor any track reports a width or height.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    /**
     * Whenever readVideoInfo returns normally it has set this, either from a video track or as the
     * container average minus the audio bitrate.
     */
    private int videoBitRate = 0;
    /**
     * Stays 0 when the file has no audio track.
     */
    private int audioBitRate = 0;
    /**
     * Length in milliseconds, as the metadata retriever reports it.
     */
    private long duration = 0;

    /**
     * Packs the values read by readVideoInfo into a fresh Bundle for one tab, so it must run after
     * that method. startTime and endTime are forwarded from the intent, and are -1 when those
     * extras are absent.
     */
    private Bundle buildArguments(boolean isLowQuality) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("videoUri", videoUri);
        arguments.putString("videoPath", videoPath);
        arguments.putInt("videoWidth", videoWidth);
        arguments.putInt("videoHeight", videoHeight);
        arguments.putInt("videoBitRate", videoBitRate);
        arguments.putInt("audioBitRate", audioBitRate);
        arguments.putLong("duration", duration);
        arguments.putLong("startTime", getIntent().getLongExtra("startTime", -1));
        arguments.putLong("endTime", getIntent().getLongExtra("endTime", -1));
        arguments.putBoolean("isLowQuality", isLowQuality);
        return arguments;
    }

    /**
     * Fills the size, duration and bitrate fields from two sources. The metadata retriever
     * supplies defaults and the container average bitrate, then MediaExtractor's per-track formats
     * refine them. If the duration or bitrate key is missing, the valueOf parse throws, and
     * onCreate turns that into an error toast and finish.
     */
    private void readVideoInfo() {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // A Uri, when present, takes priority over the path.
        if (videoUri!=null) mediaMetadataRetriever.setDataSource(appContext,videoUri);
        else mediaMetadataRetriever.setDataSource(videoPath);

        String widthString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if (widthString != null) {
            videoWidth = Integer.valueOf(widthString);
        }

        String heightString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (heightString != null) {
            videoHeight = Integer.valueOf(heightString);
        }

        String rotationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String bitRateString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // Released before the numbers are parsed, so a missing key does not keep it open.
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        duration = Long.valueOf(durationString);

        int averageBitRate = Integer.valueOf(bitRateString);
        // The logged estimate is bytes: bits per second times milliseconds, divided by 1000 and
        // then by 8. For example, 2,000,000 bps over 60,000 ms gives 15,000,000 bytes.
        Logger.d("SelectRatio", "rotation=" + rotationString + " " + widthString + "x" + heightString + " avrageBitRate = " + averageBitRate
                + " filesize=" + FormatUtils.formatSize(averageBitRate * duration / 1000 / 8));

        MediaExtractor mediaExtractor = new MediaExtractor();

        boolean hasVideo = false;

        // An IOException here is only printed. The loop stops where it failed, and the fallback
        // below still derives videoBitRate.
        try {
            if (videoUri!=null) mediaExtractor.setDataSource(appContext,videoUri, null);
            else mediaExtractor.setDataSource(videoPath);

            int numTracks = mediaExtractor.getTrackCount();

            boolean hasAudio = false;

            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                Logger.d("SelectRatio", format.toString());

                // A video track counts only if it reports a bitrate; when several do, the last one
                // wins.
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    videoBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    hasVideo = true;
                } else {
                    // Only the first audio track is used and later ones are skipped. If that first
                    // track has no bitrate, 96000 is assumed.
                    if (mime.startsWith("audio/") && !hasAudio) {
                        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            audioBitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                        } else {
                            audioBitRate = 96000;
                        }
                        hasAudio = true;

                    }
                }

                // Any track that carries a size overrides the metadata size
                if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                }

                if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                }
            }

        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Sits outside the try, so the extractor is released after a caught IOException as well.
        mediaExtractor.release();

        // Without a video track bitrate, the video share is estimated from the container average.
        // For example, 2,000,000 total with a 128,000 audio track gives 1,872,000.
        if (!hasVideo) {
            videoBitRate = averageBitRate - audioBitRate;
        }
    }

    /**
     * Adds three tabs in fixed order, and each fragment gets its own Bundle. The first is the
     * ratio list at full bitrate, the second is the same list with bitrates halved (isLowQuality
     * true), and the third is a custom tab.
     */
    private void setupPager(final ViewPager viewPager) {

        pagerAdapter = new TabAdapter(getSupportFragmentManager());
        Bundle arguments = buildArguments(false);
        // The path is shown relative to storageRoot when it lies under it, so the root followed by
        // /Movies/a.mp4 shows as /Movies/a.mp4.
        if (videoPath.startsWith(storageRoot)){
            tvPath.setText(videoPath.substring(storageRoot.length()));
        }else{
            tvPath.setText(videoPath);
        }

        Fragment fragment = new SelectRatioActivityFragment();
        fragment.setArguments(arguments);
        pagerAdapter.addFragment(fragment, getString(R.string.high_quality));

        fragment = new SelectRatioActivityFragment();
        fragment.setArguments(buildArguments(true));
        pagerAdapter.addFragment(fragment, getString(R.string.low_quality));

        fragment = new CustomRatioFragment();
        fragment.setArguments(buildArguments(false));
        pagerAdapter.addFragment(fragment, getString(R.string.custom));

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The list fragment reads this at tap time, so what gets passed on is the checkbox state when
     * a row is chosen.
     */
    public boolean isAudioDeleted() {
        return cbDeleteAudio.isChecked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ratio);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        videoPath = getIntent().getStringExtra("videoPath");
        videoUri = getIntent().getParcelableExtra("videoUri");
        // Any exception from reading, including a failed parse, ends the screen before the pager
        // is built, so the tabs never receive half-read values.
        try {
            readVideoInfo();
        } catch (Exception e) {
            Toast.makeText(appContext,R.string.error,Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {
            setupPager(viewPager);
        }

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are linked after the pager has its adapter, so they take their labels from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * Pager adapter over two parallel lists. addFragment appends to both, so index n of titles
     * names fragment n. All fragments are created up front and added before setAdapter.
     */
    static class TabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
