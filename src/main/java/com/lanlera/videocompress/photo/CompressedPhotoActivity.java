/*
 * Hosts the photo grid fragment in this activity's layout, with an up button in the action bar,
 * and hands the launching intent's extras to the fragment as its arguments.
 */
package com.lanlera.videocompress.photo;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.lanlera.videocompress.R;
import com.lanlera.videocompress.MediaBaseActivity;

public class CompressedPhotoActivity extends MediaBaseActivity {
    private CompressedPhotoFragment photoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compressed_photo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the first creation adds the fragment. After recreation the fragment manager has
        // already restored it, so it is looked up here rather than added a second time.
        if (savedInstanceState == null) {
            photoFragment = new CompressedPhotoFragment();
            photoFragment.setArguments(getIntent().getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment, photoFragment);
            ft.commit();
        } else {
            photoFragment = (CompressedPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }

}
