/*
 * Hosts a SelectPhotoFragment, passing on the "FolderPath" extra from the launching intent. It
 * also listens on the default EventBus and finishes itself when an IntBox with value 1 is posted.
 */
package com.lanlera.videocompress.photo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.R;
import com.lanlera.videocompress.util.IntBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPhotoActivity extends MediaBaseActivity {
    private SelectPhotoFragment fragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_video);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On first creation the fragment is built with the folder path. After recreation the
        // fragment manager's restored instance is looked up instead.
        if (savedInstanceState == null) {
            fragment = new SelectPhotoFragment();

            String folderPath = getIntent().getStringExtra("FolderPath");
            Bundle bundle = new Bundle();
            bundle.putString("FolderPath", folderPath);
            fragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment, fragment);
            ft.commit();
        } else {
            fragment = (SelectPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

        // Registered in onCreate and unregistered in onDestroy, so events are received only while
        // the activity exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, where finish may be called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntBox intBox) {
        // Other values are ignored here, such as the 2 that PicGalleryFragment posts after a
        // delete.
        if(1 == intBox.getValue()) {
            finish();
        }
    }
}
