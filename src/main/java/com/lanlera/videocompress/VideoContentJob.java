/*
 * Watches the media store for new videos and hands each fresh camera video to CompressService.
 * JobScheduler starts the job when a video row or the media root changes. onStartJob hands the
 * triggering URIs to a worker thread. That thread looks the changed rows up, keeps those filed
 * under DCIM, and posts the hand-off through the handler. Ten seconds later the same handler
 * schedules the job again, since a content-trigger job has to be re-registered to keep observing,
 * and then reports it finished. onStopJob cancels that pending step.
 */
package com.lanlera.videocompress;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoContentJob extends JobService {
    /**
     * Registered with flags 0, so only changes reported on this exact root URI trigger the job.
     * Its URI has no path segments, so the scan treats it as needing a rescan.
     */
    static final Uri mediaRootUri = Uri.parse("content://media/");
    /**
     * A triggered URI with exactly one segment more than this list is read as one video row, and
     * its last segment is the row id.
     */
    static final List<String> videoPathSegments = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPathSegments();
    /**
     * Column order matters: the scan reads index 0 as the id and index 1 as the file path.
     */
    static final String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
    /**
     * Only videos whose file path starts with this directory are reported.
     */
    static final String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    /**
     * Set in onStartJob and read later by finishJobRunnable to finish the same run.
     */
    JobParameters jobParams;
    static final JobInfo jobInfo;
    /**
     * Created with the service, so it is bound to that thread's looper. The worker thread posts
     * back onto it.
     */
    final Handler handler = new Handler();

    static {
        // Job id 1 is also the id cancelJob removes. Scheduling again replaces a pending job with
        // the same id.
        JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName("com.lanlera.videocompress", VideoContentJob.class.getName()));
        // Descendant notifications make a change to a single row, such as the video collection URI
        // plus "/42", trigger the job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(mediaRootUri, 0));
        jobInfo = builder.build();
    }

    public static void cancelJob(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(1);
    }

    /**
     * Reschedules before finishing so the content triggers stay registered. Passing false to
     * jobFinished asks for no retry.
     */
    final Runnable finishJobRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleJob(VideoContentJob.this);
            jobFinished(jobParams, false);
        }
    };

    /**
     * Runs on the worker thread and always ends by posting finishJobRunnable with a 10-second
     * delay, whichever branch is taken.
     */
    private void scanNewVideos(JobParameters params) {
        boolean rescanNeeded = false;
        boolean newVideo = false;
        String lastVideoPath = "";
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();

        long lastVideoId = 0;
        // When no authority is reported or detection is turned off in AppPreferences, only a log
        // line is written.
        if ((params.getTriggeredContentAuthorities() == null)
                || (!AppPreferences.getInstance(getApplicationContext()).isNewVideoDetectionEnabled())) {
            sb.append("(No videos content)");
        } else {
            // A null URI list counts as needing a rescan, just like a URI that is not a single
            // row.
            if (params.getTriggeredContentUris() != null) {
                ArrayList<String> segments = new ArrayList<String>();
                for (Uri u : params.getTriggeredContentUris()) {
                    List<String> path = u.getPathSegments();
                    // The external video URI has the segments external, video and media, so a URI
                    // ending in media/42 has four segments and contributes "42".
                    if (path == null
                            || path.size() != videoPathSegments.size() + 1) {
                        rescanNeeded = true;
                    } else {
                        segments.add(path.get(path.size() - 1));
                    }
                }
                if (segments.size() > 0) {
                    // Builds one "_id=?" term per collected id, joined with OR. Two ids give
                    // "_id=? OR _id=?", bound to the id strings.
                    StringBuilder selection = new StringBuilder();
                    for (int i = 0; i < segments.size(); i++) {
                        if (selection.length() > 0) {
                            selection.append(" OR ");
                        }
                        selection.append(MediaStore.MediaColumns._ID)
                                .append("=?");
                    }
                    // The id already handed on in an earlier run.
                    long lastRemindedId = AppPreferences.getInstance(getApplicationContext()).getLastVideoId();
                    long newestId = 0;
                    try {
                        // Reads the highest _id in the whole video table: the first row in
                        // descending order (a limit in the sort order is refused from Android 11).
                        Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"_id"}, null, null, "_id desc");
                        if (c != null) {
                            if (c.moveToFirst()) {
                                newestId = c.getLong(0);
                            }
                            c.close();
                        }
                        cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                                selection.toString(), segments.toArray(new String[0]), null);

                        while (cursor.moveToNext()) {
                            String path = cursor.getString(1);
                            if (path.startsWith(dcimPath) && !path.contains("IdeaVideoCompressor")) {
                                // lastVideoPath and lastVideoId end as the last matching row's.
                                if (!newVideo) {
                                    sb.append("New video:\n");
                                    newVideo = true;
                                }
                                lastVideoPath = path;
                                lastVideoId = cursor.getInt(0);
                                sb.append(cursor.getInt(0)).append(": ").append(path).append("\n");
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a refused permission, is logged and produces no
                        // hand-off, because newVideo stays false unless rows were read first.
                        sb.append("Error: no access to media!");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    if (newVideo) {
                        // Only react when the newest video in the store is one not handled yet
                        if (lastVideoId != lastRemindedId && lastVideoId == newestId) {
                            // Stored before posting, so another trigger for the same id fails the
                            // lastRemindedId check.
                            AppPreferences.getInstance(getApplicationContext()).setLastVideoId(lastVideoId);
                            // Rebuilds the row URI from the collection URI and the id, for example
                            // the collection URI plus "/42".
                            Uri newVideoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + lastVideoId);
                            // Copied into a local so the posted Runnable can capture it.
                            String path = lastVideoPath;
                            // The hand-off runs on the handler's thread, not on the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CompressService.handleNewVideo(getApplicationContext(), path, newVideoUri);
                                }
                            });
                        }
                    }
                }
            } else {
                rescanNeeded = true;
            }
            if (rescanNeeded) {
                sb.append("video rescan needed!");
            }
        }
        // The log lists every matching id and path, or the reason nothing was scanned.
        Log.i("VideoContentJob", sb.toString());
        // 10 * 1000 ms is ten seconds before the job reschedules itself and finishes.
        handler.postDelayed(finishJobRunnable, 10 * 1000);
    }

    public static void scheduleJob(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);

        Log.i("VideoContentJob", "JOB SCHEDULED!");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i("VideoContentJob", "JOB STARTED!");
        jobParams = params;
        new Thread() {
            public void run() {
                scanNewVideos(params);
            }
        }.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Dropping the runnable also drops the self-reschedule it would do. Returning false asks
        // the system not to retry this run.
        handler.removeCallbacks(finishJobRunnable);
        return false;
    }
}
