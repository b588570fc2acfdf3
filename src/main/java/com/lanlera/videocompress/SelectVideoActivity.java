/*
 * Hosts a SelectVideoFragment and forwards the intent's FolderPath extra to it as an argument. The
 * fragment is created and added only on first creation. After a recreation, the instance the
 * fragment manager restored is looked up instead. onActivityResult only delegates to the
 * superclass.
 */
package com.lanlera.videocompress;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

public class SelectVideoActivity extends MediaBaseActivity {
    private SelectVideoFragment fragment;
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
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A non-null saved state means the fragment manager has already restored the fragment, and
        // adding another would stack a duplicate in the same container.
        if (savedInstanceState == null) {
            fragment = new SelectVideoFragment();
            String path=getIntent().getStringExtra("FolderPath");
            Bundle args = new Bundle();
            args.putString("FolderPath",path);
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment,fragment);
            transaction.commit();
        } else {
            fragment = (SelectVideoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }

    }

}
