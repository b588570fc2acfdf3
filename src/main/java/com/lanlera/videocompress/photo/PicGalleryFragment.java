/*
 * Shows the photos whose URI strings arrive in the arguments under "vaultItem" as a swipeable
 * pager, starting at "position", and carries out the details, delete, share and edit actions that
 * the host activity forwards to it. Each page holds a SubsamplingScaleImageView, and a tap on it
 * toggles the host's controls. The path string itself is the adapter's item object and also the
 * tag of its page view. Deletion tries the plain file, then the granted document tree, then the
 * content resolver, and on Q and later it may wait for a system permission prompt whose answer
 * comes back through onActivityResult with request code 102.
 */
package com.lanlera.videocompress.photo;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.videocompress.R;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import pager.library.page.transforms.DepthPageTransformer;

public class PicGalleryFragment extends BasePhotoFragment {

    /**
     * URI strings of the photos, in pager order. The adapter counts and indexes this list, and a
     * successful delete removes entries from it in place.
     */
    private ArrayList<String> paths;

    /**
     * Page to show first. getInt gives 0 when the key is absent, and setupPager ignores values
     * outside 0 to paths.size() - 1.
     */
    private int initialPosition;

    private PhotoPagerAdapter adapter;

    @BindView(R.id.viewPager)
    protected ViewPager mPager;

    /**
     * Set when a deletion is confirmed and kept in a field so that onActivityResult can delete the
     * same URI after the permission prompt, because the pager's current item may have changed by
     * then.
     */
    private String currentPath;

    /**
     * One listener shared by every page's image view. A tap shows or hides the host's toolbar and
     * bottom bar.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            playActivity.toggleControls();
        }
    };

    /**
     * Runs from onViewCreated, after binding has filled mPager.
     */
    private void setupPager() {
        adapter = new PhotoPagerAdapter();
        mPager.setAdapter(adapter);

        mPager.setPageTransformer(true, new DepthPageTransformer());

        if (initialPosition >= 0 && initialPosition < paths.size())
            mPager.setCurrentItem(initialPosition);

        // The controls start visible and hide on their own half a second after the pager appears.
        playActivity.scheduleHideControls(500);
    }

    /**
     * PlayActivity passes its whole intent extras here, so the keys put in by PlayActivity.launch
     * are the ones onCreate reads.
     */
    public static PicGalleryFragment newInstance(Bundle args) {
        PicGalleryFragment fragment = new PicGalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void deleteItem() {
        // Nothing is removed until the user confirms. The item to delete is read when OK is
        // pressed, not when the dialog opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_photo_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentPath = paths.get(mPager.getCurrentItem());
                boolean deleted = false;
                // A null result, meaning the URI maps to no file path, skips the direct file
                // attempts and goes straight to the resolver route.
                String path = StorageUtils.getRealPath(context, Uri.parse(currentPath));
                if (path != null) {
                    File file = new File(path);
                    if (file.delete()) {
                        deleted = true;
                    } else {
                        // Fall back to the granted document tree when the file lies in it
                        DocumentFile photoDir = StorageUtils.getPhotoDir(context);
                        // The tree route is used only when the file's parent directory is exactly
                        // the granted photo directory. Files in its subfolders or elsewhere are
                        // not looked up.
                        if (photoDir != null && file.getParent().equals(StorageUtils.getFilePath(photoDir))) {
                            DocumentFile photoFile = photoDir.findFile(file.getName());
                            if (photoFile != null) {
                                deleted = photoFile.delete();
                            }
                        }
                    }
                }
                if (!deleted) {
                    // Before Q no further route is tried and the error toast follows. On Q and
                    // later a delete count above zero counts as success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            int delete = context.getContentResolver().delete(Uri.parse(currentPath), null, null);
                            deleted = delete > 0;
                        } catch (RecoverableSecurityException ex) {
                            // Ask the user for permission; the deletion continues in onActivityResult
                            try {
                                // Request code 102 must match the check in onActivityResult. The
                                // return skips both toasts, since the outcome is reported only
                                // after the user answers.
                                startIntentSenderForResult(
                                        ex.getUserAction().getActionIntent().getIntentSender(),
                                        102,
                                        null,
                                        0,
                                        0,
                                        0,
                                        null);
                                return;
                            } catch (IntentSender.SendIntentException e2) {
                                // If the prompt cannot be started, deleted stays false and the
                                // error toast is shown.
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                if (deleted) {
                    // Removal is by value, which drops the first equal string.
                    // notifyDataSetChanged then makes the pager ask getItemPosition for each page,
                    // and the removed path gets POSITION_NONE.
                    paths.remove(currentPath);
                    adapter.notifyDataSetChanged();
                    // IntBox(2) tells other EventBus subscribers that a photo was deleted.
                    // SelectPhotoActivity acts only on value 1.
                    EventBus.getDefault().post(new IntBox(2));
                    Toast.makeText(context, R.string.delete_completed, Toast.LENGTH_SHORT).show();
                    // With no photos left the pager would be empty, so the viewer closes.
                    if (paths.size() == 0) {
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void showDetails() {
        String photoPath = paths.get(mPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);
        View viewInflated = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = viewInflated.findViewById(R.id.tvName);
        TextView tvResolution;
        TextView tvSize;
        TextView tvDate;

        tvResolution = viewInflated.findViewById(R.id.tvSolution);
        tvSize = viewInflated.findViewById(R.id.tvSize);
        tvDate = viewInflated.findViewById(R.id.tvDate);

        Uri uri = Uri.parse(photoPath);
        String realPath = StorageUtils.getRealPath(context, uri);
        // A uri with no file behind it shows its own text, no size and no date.
        File photo = new File(realPath != null ? realPath : photoPath);
        tvName.setText(photo.getPath());
        // File.length gives 0 for a path with no file behind it, so such an item shows a zero
        // size.
        tvSize.setText(FormatUtils.formatSize(photo.length()));

        // Only the image bounds are read, not the pixels
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // On Q and later the bounds are read through the content resolver from the URI. Earlier
        // versions decode the resolved file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            try {
                ParcelFileDescriptor parcelFileDescriptor =
                        context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, bitmapOptions);
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.decodeFile(realPath, bitmapOptions);
        }
        tvResolution.setText(bitmapOptions.outWidth + " x " + bitmapOptions.outHeight);
        // File.lastModified gives 0 when the file is missing, which formats as the start of the
        // epoch.
        Date lastModDate = new Date(photo.lastModified());
        DateFormat formatter = DateFormat.getDateTimeInstance();
        tvDate.setText(formatter.format(lastModDate));
        tvDate.setVisibility(View.VISIBLE);

        builder.setView(viewInflated);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    @Override
    public void editItem() {
        Uri uri = Uri.parse(paths.get(mPager.getCurrentItem()));
        // Only file: URIs are converted, first through findPhotoUri and otherwise through the
        // app's FileProvider authority "<package>.fileprovider". Other schemes go to the editor
        // unchanged.
        if (uri.getScheme().equalsIgnoreCase("file")) {
            String path = StorageUtils.getRealPath(context, uri);
            uri = findPhotoUri(path);
            if (uri == null) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            }
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        // Gives the chosen editor read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser starts only while the fragment is attached. Any failure to start it is only
        // logged.
        if (getContext() != null) {
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.edit)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void shareItem() {
        ArrayList<Uri> images = new ArrayList<>();
        Uri original = Uri.parse(paths.get(mPager.getCurrentItem()));
        Uri uri = original;
        // Unlike editItem, every non-media URI is converted here, not only file: URIs. One that
        // resolves to no file is shared as it is.
        String path = StorageUtils.isMediaUri(original) ? null : StorageUtils.getRealPath(context, original);
        if (path != null) {
            uri = findPhotoUri(path);
            if (uri == null) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            }
        }
        Logger.debug("ImageShare", "uri=" + uri + "=" + StorageUtils.isMediaUri(uri));
        images.add(uri);
        // Every photo is shared with the type image/jpeg, whatever its real format.
        shareUris(images, "image/jpeg");
    }

    /**
     * Called by the host when it hides its controls. This fragment draws no overlay of its own.
     */
    @Override
    public void hideOverlay() {

    }

    /**
     * Called by the host when it shows its controls. There is nothing to reveal here.
     */
    @Override
    public void showOverlay() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the delete permission request
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int delete = context.getContentResolver().delete(Uri.parse(currentPath), null, null);
                    if (delete > 0) {
                        paths.remove(currentPath);
                        adapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new IntBox(2));
                        Toast.makeText(context, R.string.delete_completed, Toast.LENGTH_SHORT).show();
                        if (paths.size() == 0) {
                            getActivity().finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A refused or cancelled prompt shows the error toast.
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paths = getArguments().getStringArrayList("vaultItem");
            initialPosition = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pic_gallery, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding must come before setupPager, which uses mPager.
        ButterKnife.bind(this, view);
        setupPager();
    }

    /**
     * Pages are keyed by the String object returned from instantiateItem, and that same object is
     * the view's tag, so matching is by identity. For example, with paths [a, b, c], deleting b
     * makes getItemPosition(b) return POSITION_NONE, so its page is destroyed, and
     * getItemPosition(c) returns 1, so c moves left.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the child view whose tag is the same object as the page being destroyed.
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view.getTag() == object) {
                    container.removeView(view);
                }
            }
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The cast holds because instantiateItem always returns the path String.
            String photoPath = (String) object;
            if (paths.contains(photoPath)) {
                return paths.indexOf(photoPath);
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.pic_layout, container, false);
            // The tag must be the same object that is returned below, so isViewFromObject can
            // match the view to its page.
            layout.setTag(paths.get(position));
            SubsamplingScaleImageView photoView = layout.findViewById(R.id.wivPhoto);
            container.addView(layout);
            photoView.setImage(ImageSource.uri(paths.get(position)));
            photoView.setOnClickListener(imageClickListener);
            return paths.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }
    }
}
