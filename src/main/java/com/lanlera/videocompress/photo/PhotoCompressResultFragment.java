/*
 * Shows the outcome of a photo compression from the fragment's arguments: the photo count, the
 * before and after sizes, a bar scaled to the after-to-before ratio, the output folder and up to
 * four thumbnails. Thumbnails are requested by content URI string and turned into bitmaps by
 * loadBitmap. Tapping the images or the detail view passes the same arguments on to
 * CompressedPhotoActivity and finishes the host activity.
 */
package com.lanlera.videocompress.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.PreferenceHelper;
import com.lanlera.videocompress.R;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.StorageUtils;

import java.util.ArrayList;

public class PhotoCompressResultFragment extends ImageLoadingFragment {
    @BindView(R.id.adBannerContainer)
    protected FrameLayout adBannerContainer;
    @BindView(R.id.adContainer)
    protected LinearLayout adContainer;
    @BindView(R.id.img1)
    protected ImageView img1;
    @BindView(R.id.img2)
    protected ImageView img2;
    @BindView(R.id.img3)
    protected ImageView img3;
    @BindView(R.id.img4)
    protected ImageView img4;
    @BindView(R.id.imgAfter)
    protected ImageView imgAfter;
    @BindView(R.id.imgBefore)
    protected ImageView imgBefore;
    @BindView(R.id.llImages)
    protected LinearLayout llImages;
    @BindView(R.id.tvAfterSize)
    protected TextView tvAfterSize;
    @BindView(R.id.tvBeforeSize)
    protected TextView tvBeforeSize;
    @BindView(R.id.tvResult)
    protected TextView tvResult;
    @BindView(R.id.tvSavedPath)
    protected TextView tvSavedPath;
    /**
     * Content URI strings of the compressed photos, from the compressed_pics argument; only the
     * first four are displayed.
     */
    private ArrayList<String> compressedUris;

    @Override
    public Drawable loadBitmap(String uriString) {
        try {
            MediaFile mediaFile = new MediaFile();
            mediaFile.uri = Uri.parse(uriString);
            mediaFile.path = StorageUtils.getRealPath(context, mediaFile.uri);
            Bitmap bitmap = BaseFragment.getVideoThumbnail(context, mediaFile);
            if (bitmap != null && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @OnClick({R.id.llImages, R.id.tvDetail})
    protected void onClickDetail(View view) {
        // getArguments() is forwarded whole, so the detail screen receives the same
        // compressed_pics, count and size extras.
        startActivity(new Intent(context, CompressedPhotoActivity.class).putExtras(getArguments()));
        getActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.content_photo_compress_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        // Arguments must be set before the view is created; count and both sizes default to 0 when
        // absent.
        Bundle bundle = getArguments();
        compressedUris = bundle.getStringArrayList("compressed_pics");
        int count = bundle.getInt("count", 0);
        tvResult.setText(getString(R.string.compress_photos_count, count));
        final long beforeSize = bundle.getLong("before_size", 0);
        final long afterSize = bundle.getLong("after_size", 0);
        tvBeforeSize.setText(FormatUtils.formatSize(beforeSize));
        tvAfterSize.setText(FormatUtils.formatSize(afterSize));

        String backupFolderUri = PreferenceHelper.getInstance(context).
                getBackupFolderUri("");
        // With scoped storage and no backup folder URI chosen, a fixed path under the Pictures
        // directory is shown; otherwise the path of the photo directory from StorageUtils is
        // shown.
        if (StorageUtils.scopedStorage && TextUtils.isEmpty(backupFolderUri)) {
            String savedPath = "/" + Environment.DIRECTORY_PICTURES + "/IdeaPhotoCompressor";
            tvSavedPath.setText(getString(R.string.saved_path) + ": " + savedPath);
        } else {
            tvSavedPath.setText(getString(R.string.saved_path) + ": "
                    + StorageUtils.getFilePath(StorageUtils.getPhotoDir(context)));
        }
        imgAfter.post(new Runnable() {
            @Override
            public void run() {
                // A ScaleDrawable with scaleWidth = level draws about (1 - level) of the full
                // width at a low nonzero level. For example, before 1000 and after 250 bytes give
                // level 0.75, so the bar spans about a quarter of the view, which is the
                // after-to-before ratio. Level 1 is set because a ScaleDrawable at level 0 draws
                // nothing.
                Drawable drawable = getResources().getDrawable(R.drawable.bg_green);
                drawable.setLevel(1);
                float level = 1.0f - ((float) afterSize) / beforeSize;
                final ScaleDrawable sd = new ScaleDrawable(drawable,
                        Gravity.START, level, 0);
                imgAfter.setImageDrawable(sd);
                sd.setLevel(1);
            }
        });
        // Fills img1 to img4 in order; URIs past the fourth are skipped and unused slots are left
        // as they are.
        for (int i = 0; i < compressedUris.size(); i++) {
            if (i == 0) {
                displayImage(compressedUris.get(0), img1);
            } else if (i == 1) {
                displayImage(compressedUris.get(1), img2);
            } else if (i == 2) {
                displayImage(compressedUris.get(2), img3);
            } else if (i == 3) {
                displayImage(compressedUris.get(3), img4);
            }
        }
        // The banner is set up only when the preference allows it, and only a MediaBaseActivity
        // host has a place for it.
        if (getActivity() instanceof MediaBaseActivity
                && PreferenceHelper.getInstance(context).shouldShowInterstitial()) {
            ((MediaBaseActivity) getActivity()).setContent(getString(R.string.main_adaptive_banner_ad_unit_id3),
                    adBannerContainer);
        }
    }
}
