/*
 * Shows a three-column grid of the images in one folder, lets the user pick some, and passes the
 * picks' content Uris and paths to PhotoCompressSetActivity. onViewCreated builds the grid and
 * calls loadPhotos. loadPhotos runs queryPhotos against MediaStore on a worker thread, then uses
 * the shared handler to swap in the new list and refresh the adapter. loadBitmap, an override of
 * the base class, decodes a thumbnail for a path and records the image's pixel size; onImageLoaded
 * then updates the size label of the cell tagged on the ImageView. Selection lives in each
 * PhotoItem's selected flag, which the counting and list-building helpers read and the activity
 * title reports.
 */
package com.lanlera.videocompress.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.R;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.util.FileItem;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectPhotoFragment extends ImageLoadingFragment {
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    private String folderPath;
    private Menu menu;
    /**
     * Replaced by the swap that queryPhotos posts rather than filled in place. The adapter,
     * selection helpers and findPhoto all read whichever list is current.
     */
    private List<PhotoItem> photos = new ArrayList<>();
    /**
     * Set to true on the main thread as a query starts and back to false once the grid has
     * refreshed. loadPhotos starts no new query while it is true.
     */
    private volatile boolean loading = false;
    private boolean refreshOnResume;
    private PicsAdapter adapter;
    /**
     * Side in pixels of each square cell, computed in onCreate and applied in onCreateViewHolder.
     */
    private int itemSize;
    private Context context;
    /**
     * Built with the fragment, so its posts run on that thread's looper. queryPhotos and
     * loadPhotos both post to it, and it runs their posts in order.
     */
    private Handler handler = new Handler();
    /**
     * Index of the last sort choice, preselected the next time the sort dialog opens; 0 until the
     * user picks one.
     */
    private int sortMode = 0;

    /**
     * Linear scan that returns the first photo whose path equals the argument, or null if none
     * does. queryPhotos never stores a null path, so equals always runs on a real string.
     */
    private PhotoItem findPhoto(String path) {
        for (PhotoItem item : photos) {
            if (item.path.equals(path)) return item;
        }
        return null;
    }

    private int countSelected() {
        int n = 0;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).selected) n++;
        }
        return n;
    }

    /**
     * Builds the Uri strings of selected photos in list order. getSelectedPaths walks the same
     * list in the same order, so index i of both lists is the same photo.
     */
    private ArrayList<String> getSelectedUris() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).selected) list.add(photos.get(i).uri.toString());
        }
        return list;

    }

    private ArrayList<String> getSelectedPaths() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).selected) list.add(photos.get(i).path);
        }
        return list;

    }

    private void refreshGrid() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Three columns with a 20-pixel SpacingDecoration; the 4 * 20 subtracted in onCreate is the
     * total horizontal gap of these columns. The adapter is created here, so refreshGrid and
     * selectAll need this to have run first.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingDecoration(3, 20));
        adapter = new PicsAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void loadPhotos() {
        // Returns early while a query is in flight, so repeated calls never start two threads.
        // Without the permission nothing is queried and loading stays false.
        if (loading) return;
        if (((MediaBaseActivity) getActivity()).hasVideoPermission()) {
            loading = true;
            // The MediaStore query and file checks run off the main thread. The grid refresh is
            // posted back afterwards and queues behind the list swap that queryPhotos posts.
            new Thread() {
                @Override
                public void run() {
                    queryPhotos();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshGrid();
                            loading = false;
                        }
                    });

                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Kept for queryPhotos and loadBitmap, which use it for the ContentResolver and for
        // resources.
        context = getContext();
        // The cast requires default_pic to be a bitmap drawable; any other drawable type throws
        // ClassCastException here.
        setDefaultBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());
        // The arguments must carry FolderPath. queryPhotos keeps only files whose parent directory
        // string equals it exactly.
        folderPath = getArguments().getString("FolderPath");
        // Screen width minus four 20-pixel gaps, split three ways: on a 1080-pixel-wide screen,
        // (1080 - 80) / 3 = 333.33, rounded to 333.
        float gridWidth = getResources().getDisplayMetrics().widthPixels - 4 * 20;
        itemSize = Math.round(gridWidth / 3);
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_select_photo, menu);
        this.menu = menu;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_album_layout, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntBox message) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids the switch does not handle.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                // The item's checked state records the last select-all action. The first tap
                // selects everything and shows the selected icon, and the next tap clears
                // everything. Tapping single cells does not change this state.
                if (!item.isChecked()) {
                    selectAll(true);
                    item.setChecked(true);
                    item.setIcon(R.drawable.ic_menu_selected);
                } else {
                    selectAll(false);
                    item.setChecked(false);
                    item.setIcon(R.drawable.ic_menu_unselected);
                }
                break;
            case R.id.menu_sort:
                new AlertDialog.Builder(getActivity()).setTitle(R.string.sort)
                        .setSingleChoiceItems(R.array.sort_list, sortMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                FileItem.sort(photos, which);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                sortMode = which;
                            }
                        }).show();
                break;
            case R.id.menu_ok:
                // Nothing starts when no photo is selected. The activity receives two parallel
                // lists: content Uri strings under PhotoUris and file paths under Photos.
                if (countSelected() > 0) {
                    startActivity(new Intent(getContext(), PhotoCompressSetActivity.class)
                            .putStringArrayListExtra("PhotoUris", getSelectedUris())
                            .putStringArrayListExtra("Photos", this.getSelectedPaths())
                    );
                }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            loadPhotos();
            refreshOnResume = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupRecyclerView must come first, because the refresh that loadPhotos posts calls
        // notifyDataSetChanged on the adapter created there.
        setupRecyclerView();
        loadPhotos();
    }

    /**
     * Runs on the worker thread started by loadPhotos. It fills a local list, so the adapter never
     * sees a half-filled one. Rows arrive newest-modified first because of the DATE_MODIFIED desc
     * sort.
     */
    protected void queryPhotos() {
        List<PhotoItem> photos = new ArrayList<>();
        String[] cols = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        String sort = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, sort);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    // In a do-while, continue jumps to moveToNext, so a null DATA column skips
                    // only this row.
                    if (null == path) continue;
                    File file = new File(path);
                    // Only files larger than 10 KB in the selected folder are listed
                    if (file.exists() && file.length() > 10240) {
                        PhotoItem item = new PhotoItem();
                        item.id = id;
                        // The collection Uri with the row id appended. loadBitmap opens this Uri
                        // on Android 10 and above, and it is passed on as PhotoUris.
                        item.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.id);

                        // size and fileSize hold the same byte count; the cell shows fileSize.
                        item.fileSize = item.size = file.length();
                        item.dateModified = file.lastModified();
                        item.name = file.getName();
                        item.path = path;
                        item.folder = file.getParent();
                        // Exact string comparison: a file in /sdcard/DCIM/Camera has the parent
                        // /sdcard/DCIM/Camera, which does not equal /sdcard/DCIM/Camera/ with a
                        // trailing slash.
                        if (item.folder.equals(folderPath))
                            photos.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Swapped on the main thread, before the refresh that loadPhotos posts after it.
        handler.post(() -> this.photos = photos);
    }

    @Override
    protected void onImageLoaded(ImageView imageView) {
        super.onImageLoaded(imageView);
        // The tag set in onBindViewHolder leads back to the row. Its item's width and height are
        // the values loadBitmap records, so a label first drawn as 0 x 0 can now show the real
        // size.
        PicsAdapter.ViewHolder holder = (PicsAdapter.ViewHolder) imageView.getTag();
        holder.tvDuration.setText(holder.item.width + " x " + holder.item.height);
    }

    @Override
    public Drawable loadBitmap(String path) {
        try {

            // If the path is not in photos, item stays null. The dereference below is then caught
            // by the outer catch, and the method returns null.
            PhotoItem item = findPhoto(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass only reads the image bounds to record its dimensions
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = null;
            // On Android 10 and above the bounds are read through the content Uri's file
            // descriptor instead of the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
                ContentResolver resolver = context.getContentResolver();

                ParcelFileDescriptor pfd = resolver.openFileDescriptor(item.uri, "r");
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                pfd.close();
            } else {
                BitmapFactory.decodeFile(path, options);
            }

            // BitmapFactory sets these to -1 when the bounds cannot be decoded, and that value
            // then appears in the label.
            item.width = options.outWidth;
            item.height = options.outHeight;
            // Android 10 and above first try the system thumbnail at photo_width by photo_height.
            // An IOException is only logged, which leaves bitmap null for the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
                try {

                    bitmap = context.getContentResolver().loadThumbnail(item.uri,
                            new Size(context.getResources().getDimensionPixelOffset(R.dimen.photo_width),
                                    context.getResources().getDimensionPixelOffset(R.dimen.photo_height)), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Fallback for older versions and for failed thumbnails. options still carries the
            // bounds from the first pass into MediaUtils.decodeSampledFile.
            if (bitmap == null) {
                bitmap = MediaUtils.decodeSampledFile(options, path,
                        this.getResources().getDimensionPixelOffset(R.dimen.photo_width),
                        this.getResources().getDimensionPixelOffset(R.dimen.photo_height));
            }

            // No drawable is returned once the fragment is marked destroyed. Any exception during
            // the load also ends in null.
            if (null != bitmap && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Sets every photo's flag and redraws all cells. The title shows a count only when selecting,
     * and after select-all that count equals the list size.
     */
    private void selectAll(boolean select) {
        for (int i = 0; i < photos.size(); i++) {
            photos.get(i).selected = select;
        }
        adapter.notifyDataSetChanged();
        if (!select)
            getActivity().setTitle(getString(R.string.select_photos));
        else {
            getActivity().setTitle(getString(R.string.select_photos) + "(" + countSelected() + ")");
        }
    }

    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The bitmap comes from the LRU cache first, then from a weak reference that is still
            // alive and not recycled, and otherwise through displayImage. The holder is tagged on
            // the ImageView so that onImageLoaded can find the row.
            PhotoItem item = getItems().get(position);
            String path = item.path;
            holder.item = item;
            if (lruCache.get(path) != null) {
                Bitmap bitmap = lruCache.get(path);
                holder.imageView.setImageBitmap(bitmap);
            } else if (weakCache.containsKey(path) && null != weakCache.get(path).get()
                    && !weakCache.get(path).get().isRecycled()) {

                Bitmap bitmap = weakCache.get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            } else {
                displayImage(path, holder.imageView);
            }
            holder.imageView.setTag(holder);
            // Width and height stay 0 until loadBitmap has decoded this photo's bounds, so the
            // label can read 0 x 0 at first.
            holder.tvDuration.setText(item.width + " x " + item.height);
            holder.tvSize.setText(FormatUtils.formatSize(item.fileSize));
            holder.tvDate.setText(FormatUtils.formatDate(context, item.dateModified));
            holder.imageCover.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            holder.imgSelect.setImageResource(item.selected ? R.drawable.select_checked : R.drawable.select_un_checked);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is forced to an itemSize square, overriding the layout's own dimensions.
            View view = getActivity().getLayoutInflater().inflate(R.layout.photo_folder_grid_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;
            view.setLayoutParams(layoutParams);
            return new ViewHolder(view);
        }

        /**
         * Reads the field on every call, so after the swap in queryPhotos the adapter sees the new
         * list without being recreated.
         */
        private List<PhotoItem> getItems() {
            return photos;
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.image)
            public ImageView imageView;
            @BindView(R.id.tvDuration)
            public TextView tvDuration;
            @BindView(R.id.tvSize)
            public TextView tvSize;
            @BindView(R.id.tvDate)
            public TextView tvDate;
            @BindView(R.id.imageCover)
            public View imageCover;
            @BindView(R.id.imgSelect)
            public ImageView imgSelect;
            public PhotoItem item;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the bound item's flag and repaints only this cell. The title
                        // count is recomputed by scanning every photo. item is assigned in
                        // onBindViewHolder.
                        item.selected = !item.selected;
                        imageCover.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
                        imgSelect.setImageResource(item.selected ? R.drawable.select_checked : R.drawable.select_un_checked);
                        getActivity().setTitle(getString(R.string.select_photos) + "(" + countSelected() + ")");
                    }
                });
            }
        }
    }

    /**
     * Splits spacing across columns with integer division. With 3 columns and 20 px, the lefts are
     * 20, 14, 7 and the rights are 6, 13, 20. Each inner gap is 6+14 = 20 and 13+7 = 20, which
     * matches the outer edges.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;

        public SpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;

            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets a top gap. Every row gets a bottom gap, so rows end up
            // spacing apart.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }
}
