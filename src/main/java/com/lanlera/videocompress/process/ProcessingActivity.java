package com.lanlera.videocompress.process;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlera.videocompress.CompressService;

/**
 * The running job's screen as HomeActivity opens it: hands over to VideoCompressActivity, which
 * shows the job that CompressService runs, and closes.
 */
public class ProcessingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent job = CompressService.currentTask;
        if (job != null) {
            startActivity(new Intent().setClassName(this, "com.lanlera.videocompress.VideoCompressActivity")
                    .putExtras(job).putExtra("fromNotify", true));
        }
        finish();
    }
}
