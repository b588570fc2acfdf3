package com.lanlera.videocompress.photo;

import android.content.Context;
import android.net.Uri;

import com.lanlera.videocompress.base.BaseFragment;

import java.util.ArrayList;

/**
 * Base of the pages PlayActivity hosts: the bottom bar's actions and the overlay toggling act on
 * the photo shown.
 */
public abstract class BasePhotoFragment extends BaseFragment {
    protected PhotoControls playActivity;

    public abstract void deleteItem();

    public abstract void showDetails();

    public abstract void editItem();

    public abstract void shareItem();

    public abstract void hideOverlay();

    public abstract void showOverlay();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoControls) {
            playActivity = (PhotoControls) context;
        }
    }

    /** The media store uri of the image at this path, or null. */
    protected Uri findPhotoUri(String path) {
        return getImageUri(path);
    }

    protected void shareUris(ArrayList<Uri> uris, String mimeType) {
        shareFiles(uris, mimeType);
    }
}
