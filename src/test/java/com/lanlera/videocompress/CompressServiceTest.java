/*
 * Runs video jobs through CompressService and CompressTasks on Robolectric, with a MediaProvider
 * registered and a 3 s, 10 fps test clip, then reads the written MP4 back with Mp4Media to check
 * tracks, sample counts and times. Each service test starts a job, then waitForJob drives the main
 * looper until the service's static currentTask clears. IntBox posts from EventBus are collected
 * in events, and a listener bound through the service's binder records callback order.
 */
package com.lanlera.videocompress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.android.providers.media.MediaProvider;
import com.lanlera.videocompress.compressor.VideoCompressor;
import com.lanlera.videocompress.devicemedia.Mp4Media;
import com.lanlera.videocompress.devicemedia.TestVideos;
import com.lanlera.videocompress.util.IntBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs through the one service, on the device media framework fed from real files (devicemedia). */
@RunWith(RobolectricTestRunner.class)
public class CompressServiceTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Filled by onEvent. It is registered in setUp and unregistered in tearDown, so posts from one
     * test do not reach another test's instance.
     */
    private final List<Integer> events = new ArrayList<>();
    private File input;
    private File outDir;

    @Subscribe
    public void onEvent(IntBox box) {
        events.add(box.getValue());
    }

    @Before
    public void setUp() throws Exception {
        // Registers MediaProvider under the "media" authority, so content URIs with that authority
        // resolve under Robolectric.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        EventBus.getDefault().register(this);
        // 3 s of 32x24 at 10 fps with a 1 kHz tone at 8 kHz
        input = TestVideos.make(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 3, 32, 24, 10, 8000, 1000);
        outDir = new File(Environment.getExternalStorageDirectory(), "out");
        outDir.mkdirs();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps, about 10 s. It idles the main looper so posted work
     * runs while the job's thread advances; a job still set after that fails the test.
     */
    private void waitForJob() throws Exception {
        for (int i = 0; i < 2000 && CompressService.currentTask != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the job did not end", CompressService.currentTask);
    }

    /**
     * Builds a start intent for the clip, carrying the output path and its file URI; the tests add
     * size, trim, speed or audio extras.
     */
    private Intent job(File out) {
        return new Intent(app, CompressService.class).putExtra("command", 1)
                .putExtra("videoPath", input.getPath())
                .putExtra("destPath", out.getPath())
                .putExtra("destPathUri", Uri.fromFile(out).toString());
    }

    /**
     * Returns the first track whose MIME type starts with prefix, or null when none does.
     */
    private static Mp4Media.TrackData track(List<Mp4Media.TrackData> tracks, String prefix) {
        for (Mp4Media.TrackData t : tracks) if (t.mime().startsWith(prefix)) return t;
        return null;
    }

    @Test
    public void trimWindowAndDroppedAudioReachTheMuxer() throws Exception {
        File out = new File(outDir, "trim.mp4");
        Robolectric.buildService(CompressService.class, job(out).putExtra("resultWidth", 32).putExtra("resultHeight", 24)
                .putExtra("startTime", 1000L).putExtra("endTime", 2000L).putExtra("deleteAudio", true))
                .create().startCommand(0, 1);
        waitForJob();

        // deleteAudio leaves a single video-only track.
        List<Mp4Media.TrackData> tracks = Mp4Media.read(out);
        assertEquals(1, tracks.size());
        Mp4Media.TrackData video = track(tracks, "video/");
        // frames 1.0 s .. 2.0 s, the first at 0
        assertEquals(11, video.samples.size());
        assertEquals(10, video.samples.get(0)[0]);
        // Times are shifted back by the 1.0 s start, so the frame at 2.0 s lands at 1,000,000 us;
        // 1.0 s to 2.0 s at 10 fps, both ends included, gives the 11 samples.
        assertEquals(0L, (long) video.timesUs.get(0));
        assertEquals(1_000_000L, (long) video.timesUs.get(10));
    }

    @Test
    public void fastForwardShortensTheTimelineByItsRatio() throws Exception {
        File out = new File(outDir, "ff.mp4");
        Robolectric.buildService(CompressService.class, job(out).putExtra("isFF", true)
                .putExtra("ffRatio", VideoCompressor.CompressCallback.ff_30))
                .create().startCommand(0, 1);
        waitForJob();

        // All 30 frames of the 3 s clip remain; only their times shrink, with the frame at 2.9 s
        // ending at 2,900,000 / 3 us.
        Mp4Media.TrackData video = track(Mp4Media.read(out), "video/");
        assertEquals(30, video.samples.size());
        assertEquals(2_900_000L / 3, (long) video.timesUs.get(29));
        // 32 * 24 * 3 / 2 = 1152 bytes, which is 1.5 bytes per pixel of a 32x24 frame.
        assertEquals(32 * 24 * 3 / 2, video.samples.get(0).length);
    }

    @Test
    public void aCompressWithNoListenerRunsToItsFile() throws Exception {
        File out = new File(outDir, "quiet.mp4");
        // AsyncTask work then runs on the calling thread, so startCompress has finished by the
        // next line and only the posted main-thread work remains to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CompressTasks.startCompress(app, input.getPath(), null, Uri.fromFile(out).toString(), out.getPath(),
                16, 12, 100000, -1, -1, true, null);
        shadowOf(Looper.getMainLooper()).idle();

        List<Mp4Media.TrackData> tracks = Mp4Media.read(out);
        // Two tracks, so audio is kept, and all 30 video frames are present.
        assertEquals(2, tracks.size());
        assertEquals(30, track(tracks, "video/").samples.size());
    }

    @Test
    public void stopCompressCancelsTheJobAndReportsIt() throws Exception {
        File out = new File(outDir, "cancel.mp4");
        ServiceController<CompressService> service = Robolectric.buildService(CompressService.class, job(out)
                .putExtra("resultWidth", 16).putExtra("resultHeight", 12)).create();
        List<String> calls = new ArrayList<>();
        ((CompressService.CompressBinder) service.get().onBind(null)).setListener(new ConversionListener() {
            public boolean isCanceled() { return false; }
            public void onAudioStart() { calls.add("audio"); }
            public void onStart() { calls.add("start"); }
            public void onProgress(float p) { calls.add("progress " + p); }
            public void onSuccess() { calls.add("success"); }
            public void onFailure() { calls.add("failure"); }
            public void onFinish() { calls.add("finish"); }
        });
        // the job's worker waits until the stop is asked for
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        service.startCommand(0, 1);
        // The stop is requested before runAll lets the queued job run, so the job meets it
        // straight away.
        CompressService.stopCompress(app);
        worker.runAll();
        waitForJob();

        // it stops at its first progress report
        assertEquals(List.of("start", "progress 0.0", "failure"), calls);
        // No output file remains after the cancel, and exactly one IntBox, holding 1, was posted.
        assertFalse("the partial file stays", out.exists());
        assertEquals(List.of(1), events);
    }
}
