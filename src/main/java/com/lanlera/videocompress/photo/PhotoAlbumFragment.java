/*
 * Builds the photo folder list for the album screen. A background thread queries MediaStore for
 * images, keeps existing jpg, png, jpeg and bmp files over 10 KiB, and groups them by parent
 * folder into allItems. The main thread then copies allItems into items and refreshes the adapter.
 * PicsAdapter reads only items, and loadBitmap looks thumbnails up by path in the same list.
 * Tapping a row opens a folder screen, while the select button opens a system picker and sends the
 * resolved paths and URIs to PhotoCompressSetActivity; EventBus messages mark the list stale so
 * the next onResume reloads it.
 */
package com.lanlera.videocompress.photo;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.PreferenceHelper;
import com.lanlera.videocompress.R;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.views.DividerDecoration;
import com.lanlera.videocompress.views.InfoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists one row per image folder found in MediaStore. Each row is the folder's first (newest)
 * photo; its photoCount field holds the folder's photo count and size holds the folder's total
 * bytes.
 */
public class PhotoAlbumFragment extends ImageLoadingFragment {
    /**
     * Set by any IntBox event and consumed in onResume, so a reload waits until the fragment is
     * resumed.
     */
    private boolean needsRefresh;
    private PreferenceHelper config;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @BindView(R.id.empty)
    protected TextView empty;
    /**
     * Rows the adapter shows; here they are replaced from allItems only inside updateList, which
     * runs on the main thread, never directly by the loader thread.
     */
    protected ArrayList<MediaFile> items = new ArrayList<>();

    private PicsAdapter adapter;
    private Handler uiHandler = new Handler();
    /**
     * Keyed by parent directory path, mapping each folder to its first-seen row, which collects
     * that folder's count and bytes; insertion order keeps folders in the order their newest photo
     * appeared.
     */
    private LinkedHashMap<String, MediaFile> folderMap = new LinkedHashMap<>();
    /**
     * Stays true from thread start until the posted update has run, so overlapping startLoading
     * calls are ignored.
     */
    private volatile boolean loading = false;
    /**
     * Loader output, filled off the main thread and copied into items once loading ends.
     */
    private ArrayList<MediaFile> allItems = new ArrayList<>();

    /**
     * Linear scan of items by exact path; returns null when the path is not in the current list,
     * for example after a reload dropped that folder.
     */
    private MediaFile findItemByPath(String path) {
        for (MediaFile mediaFile : items) {
            if (mediaFile.path.equals(path))
                return mediaFile;
        }
        return null;
    }


    /**
     * Must run after ButterKnife.bind in onViewCreated, because recyclerView is a bound field.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerDecoration(context, 1);
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new PicsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on the loader thread. It clears the folder map and allItems first, so each call
     * rebuilds the list from scratch instead of adding to the last result.
     */
    protected void loadPhotos() {
        folderMap.clear();
        allItems.clear();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        ArrayList<MediaFile> list = new ArrayList();
        // Sorting by DATE_MODIFIED descending makes each folder's first row its newest photo.
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Inside a do-while, continue jumps to the moveToNext condition, so rows
                    // without a path are skipped without ending the loop.
                    if (path == null)
                        continue;
                    // Lowercases the text after the last dot, so /a/IMG_1.JPG gives jpg; with no
                    // dot, lastIndexOf is -1 and the whole path is taken, which fails the check
                    // for any path longer than four characters.
                    String extension = path.substring(path.lastIndexOf(".") + 1,
                            path.length()).toLowerCase();

                    if (extension.equals("jpg")
                            || extension.equals("png")
                            || extension.equals("jpeg")
                            || extension.equals("bmp")) {
                        File file = new File(path);
                        // 10 * 1024 = 10240 bytes; files of that size or less, and files no longer
                        // on disk, are left out of both the count and the total.
                        if (file.exists() && file.length() > 10 * 1024) {
                            MediaFile item = new MediaFile();
                            item.id = id;
                            item.size = file.length();
                            item.dateModified = file.lastModified();
                            item.name = file.getName();
                            item.path = path;
                            item.folder = file.getParent();
                            // Content URI built from the MediaStore id, so id 42 gives the images
                            // media URI ending in /42.
                            item.uri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "" + item.id);
                            // The first photo of a folder stands for the folder and counts its photos
                            if (!folderMap.containsKey(item.folder)) {
                                // photoCount counts photos here: 1 for this photo, plus one for
                                // each later photo in the same folder.
                                item.photoCount = 1;
                                // Only a folder's first photo is tested: a folder whose own name
                                // equals the fixed compressed-output name goes to list, and every
                                // other folder goes to allItems.
                                boolean compressedFolder = file.getParentFile().getName().equals("IdeaPhotoCompressor");
                                if (compressedFolder) {
                                    item.compressedFolder = true;
                                    list.add(item);
                                } else {
                                    allItems.add(item);
                                }
                                folderMap.put(item.folder, item);
                            } else {
                                // Later photos only update the folder's first row: after a first
                                // photo of 20000 bytes and a second of 30000, photoCount is 2 and
                                // size is 50000.
                                MediaFile mediaFile = folderMap.get(item.folder);
                                mediaFile.photoCount++;
                                mediaFile.size += file.length();
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Folders of compressed photos are listed first
        if (list.size() > 0) {
            // Inserting at index 0 keeps the compressed folders in their own newest-first order
            // ahead of the rest.
            allItems.addAll(0, list);
        }
    }

    /**
     * Must run on the main thread because it touches the empty view and the adapter; an empty
     * result shows the empty text.
     */
    public void updateList() {
        this.items.clear();
        this.items.addAll(allItems);
        if (items.size() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while a load is running, or when the host activity is gone or lacks permission;
     * in those last cases loading stays false, so a later call can retry.
     */
    public void startLoading() {
        if (loading) {
            return;
        }
        MediaBaseActivity activity = (MediaBaseActivity) getActivity();
        if (activity != null && activity.hasVideoPermission()) {
            loading = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The loading itself happens off the main thread, and the list is swapped in
                    // only from the posted runnable, so items changes here only on the main
                    // thread.
                    PhotoAlbumFragment.this.loadPhotos();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateList();
                            // Cleared only after the list is shown, so a startLoading call in
                            // between is ignored instead of starting a second loader.
                            loading = false;
                        }
                    });
                }
            };
            thread.start();
        }
    }


    protected void showPermissionDialog() {
        // Runs only when both feature flags are off; it records the rate flag as shown before
        // showing the InfoDialog.
        if (!config.isFeatureOneEnabled() && !config.isFeatureTwoEnabled()) {
            config.setHasShowRate(true);
            new InfoDialog(getActivity()).show();
        }
    }

    @Override
    public Drawable loadBitmap(String path) {
        try {
            MediaFile item = findItemByPath(path);
            if (item == null)
                return null;
            Bitmap bitmap = BaseFragment.getVideoThumbnail(context, item);
            // destroyed is checked so no drawable is built with getResources once the fragment has
            // been torn down.
            if (bitmap != null && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 comes from the document chooser and 300 from the SDK 33 image picker; other codes
        // and cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == 101 || requestCode == 300)) {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<String> filesUri = new ArrayList<>();
            // A multi-selection returns ClipData, while a single pick may arrive only through
            // getData, so both shapes are handled.
            ClipData clipData = data.getClipData();
            if (clipData == null) {
                Uri uri = data.getData();
                Logger.d("Photo", "fileUri = " + uri);
                if (uri != null) {
                    String path;
                    // The request code decides which resolver turns the URI into a file path.
                    if (requestCode == 300) {
                        path = StorageUtils.getMediaPath(context, uri, false);
                    } else {
                        path = StorageUtils.getRealPath(context, uri);
                    }
                    Logger.d("Photo", "path = " + path);
                    // Path and URI are added together only when the path resolves, so both lists
                    // keep the same length and matching indexes.
                    if (path != null) {
                        list.add(path);
                        filesUri.add(uri.toString());
                    }
                }
            } else {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) {
                        String path;
                        if (requestCode == 300) {
                            path = StorageUtils.getMediaPath(context, uri, false);
                        } else {
                            path = StorageUtils.getRealPath(context, uri);
                        }
                        if (path != null) {
                            list.add(path);
                            filesUri.add(uri.toString());
                        }
                    }
                }
            }
            // If no selected item resolved to a path, an error toast is shown instead of starting
            // PhotoCompressSetActivity.
            if (list.size() > 0) {
                startActivity(new Intent(getContext(), PhotoCompressSetActivity.class).putStringArrayListExtra("PhotoUris",
                        filesUri).putStringArrayListExtra("Photos", list));
            } else {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnClick(R.id.btnSelectVideo)
    protected void onBtnSelectVideo() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (!((MediaBaseActivity) getActivity()).hasImagePermission()) {
                ((MediaBaseActivity) getActivity()).requestMediaPermissions();
                return;
            }
        } else {
            if (!((MediaBaseActivity) getActivity()).hasVideoPermission()) {
                ((MediaBaseActivity) getActivity()).requestStoragePermission();
                return;
            }
        }
        // SDK 33 and up use the system photo picker with its own selection limit and request code
        // 300; older versions use an openable-document chooser that allows several images, with
        // request code 101.
        if (Build.VERSION.SDK_INT >= 33) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
            startActivityForResult(intent, 300);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "ACTION_OPEN_DOCUMENT"), 101);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        config = PreferenceHelper.getInstance(context);
        // The default_pic drawable is cast to BitmapDrawable, and its bitmap becomes the
        // placeholder for rows still loading.
        Bitmap defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        setDefaultBitmap(defaultBitmap);
        // Registered in onCreate and unregistered in onDestroy, so events still arrive while the
        // view is gone or the fragment is stopped, and they only set needsRefresh.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_layout, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntBox box) {
        needsRefresh = true;
        if (1 == box.getValue()) {
            showPermissionDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loading, so one or more events cause at most one reload per
        // resume.
        if (needsRefresh) {
            needsRefresh = false;
            startLoading();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before setupRecyclerView and startLoading use recyclerView, empty
        // and the adapter.
        ButterKnife.bind(this, view);
        setupRecyclerView();
        startLoading();
    }

    /**
     * One row per folder from items, showing the folder name with its count, the total size and
     * the first photo's thumbnail.
     */
    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        /**
         * Resource id of the theme's selectableItemBackground, resolved once in the constructor
         * and used to reset the background of reused rows.
         */
        private int selectableBackground;

        public PicsAdapter() {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            selectableBackground = outValue.resourceId;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Guards against a position past the end of items, for example when items was cleared
            // before the layout caught up.
            if (items.size() <= position)
                return;
            final MediaFile item = items.get(position);
            holder.tvName.setText(new File(item.folder).getName() + " (" + item.photoCount + ")");
            holder.tvSize.setText(FormatUtils.formatSize(item.size));
            String path = item.path;
            // Thumbnails come from the strong LRU cache first, then from the weak cache if its
            // bitmap is still alive and not recycled, and only otherwise through
            // displayImageAsync.
            if (lruCache.get(path) != null) {
                Bitmap bitmap = lruCache.get(path);
                holder.imageView.setImageBitmap(bitmap);
            } else if (weakCache.containsKey(path)
                    && weakCache.get(path).get() != null
                    && !weakCache.get(path).get().isRecycled()) {
                Bitmap bitmap = weakCache.get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            } else {
                displayImageAsync(path, holder.imageView);
            }
            // Holders are reused, so the else branch must reset the background and typeface set
            // for compressed folder rows.
            if (item.compressedFolder) {
                holder.itemView.setBackgroundResource(R.drawable.btn_compress_folder_bg);
                // Overwrites the folder-name text set above with the compressed-photo label,
                // keeping the count.
                holder.tvName.setText(getString(R.string.compressed_photo) + " (" + item.photoCount + ")");
                holder.tvName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.itemView.setBackgroundResource(selectableBackground);
                holder.tvName.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.video_list_item, parent, false);
            return new ViewHolder(view);
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.image)
            public ImageView imageView;
            @BindView(R.id.tvName)
            public TextView tvName;
            @BindView(R.id.tvSize)
            public TextView tvSize;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while the row is being removed or the data
                        // is changing, hence the bounds check before reading items.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition >= 0 && adapterPosition < items.size()) {
                            MediaFile item = items.get(adapterPosition);
                            // Compressed-output folders open CompressedPhotoActivity and other
                            // folders open SelectPhotoActivity, and both receive the folder path.
                            if (item.compressedFolder) {
                                startActivity(new Intent(getContext(),
                                        CompressedPhotoActivity.class).putExtra("FolderPath", item.folder));
                            } else {
                                startActivity(new Intent(getContext(),
                                        SelectPhotoActivity.class).putExtra("FolderPath", item.folder));
                            }
                        }
                    }
                });
            }
        }
    }
}
