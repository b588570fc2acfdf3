/*
 * Shows a three-column grid of photos and lets the user open, select, share or delete them. The
 * photos come either from a given list of image URIs or from every media-store image whose parent
 * directory equals one folder. A background thread builds a new PhotoItem list in loadPhotos. The
 * main-thread handler then swaps that list into photoItems and refreshes the adapter, and the
 * loading flag keeps only one load running at a time. Thumbnails come through the inherited image
 * loader: onBindViewHolder checks the caches, loadBitmap decodes dimensions and a thumbnail, and
 * onImageLoaded writes the dimensions back into the cell. A contextual action mode holds the
 * selection state, which is stored on each PhotoItem.
 */
package com.lanlera.videocompress.photo;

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
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanlera.videocompress.R;
import com.lanlera.videocompress.MediaBaseActivity;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.util.FileItem;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompressedPhotoFragment extends ImageLoadingFragment {
    private static final int COLUMN_COUNT = 3;
    /**
     * Pixel gap passed to GridSpacingDecoration. It appears at both outer edges and between
     * columns and rows.
     */
    private static final int SPACING = 20;
    protected @BindView(R.id.recyclerView) RecyclerView recyclerView;

    /**
     * Width and height, in pixels, that onCreateViewHolder forces on every cell. It is computed
     * once in onCreate.
     */
    private int thumbnailSize;
    /**
     * Each load replaces this list as a whole, on the handler's thread. Selection flags and
     * decoded dimensions live on its items, and adapter positions index into it.
     */
    private List<PhotoItem> photoItems = new ArrayList<>();
    /**
     * Exactly one of folderPath and imagePaths is set in onCreate, and it picks the source that
     * loadPhotos reads.
     */
    private String folderPath;
    private ArrayList<String> imagePaths;
    private Menu optionsMenu;
    /**
     * Non-null while the contextual selection mode is shown. The adapter uses it to decide whether
     * a tap toggles selection or opens the viewer, and whether check marks are visible.
     */
    private ActionMode actionMode;

    private PicsAdapter adapter;
    /**
     * Set by any IntBox event and consumed by the next onResume, which then reloads the grid.
     */
    private boolean needsReload;
    /**
     * True from the start of a reload until its refresh has run on the handler, so reloadPhotos
     * ignores requests made in between.
     */
    private volatile boolean loading=false;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. The load thread uses it to hand results back.
     */
    private android.os.Handler handler=new android.os.Handler();

    /**
     * Drives the selection mode, which is started either by a long press on a cell or by the edit
     * menu item.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_photo_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (photoItems == null) return true;

            switch (item.getItemId()) {
                case R.id.action_share: {
                    if (getSelectedCount() > 0) {
                        shareSelected();
                    }
                    return true;
                }

                case R.id.action_select_all: {
                    // The item's checked state remembers whether the last press selected
                    // everything. The same button therefore switches between select-all and
                    // clear-all, whatever single selections were made in between.
                    if (!item.isChecked()) {
                        setItemsSelected(true);
                        item.setChecked(true);
                        item.setIcon(R.drawable.ic_menu_selected);
                    } else {
                        setItemsSelected(false);
                        item.setChecked(false);
                        item.setIcon(R.drawable.ic_menu_unselected);
                    }
                    // The title is the selected count as text, for example "3" when three items
                    // are picked.
                    actionMode.setTitle("" + getSelectedCount());
                    return true;
                }

                case R.id.action_delete:
                    if (getSelectedCount() > 0) {
                        showDeleteDialog();
                    }
                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared before deselecting so that, when setItemsSelected rebinds the grid,
            // onBindViewHolder hides the check marks again.
            actionMode = null;
            setItemsSelected(false);
        }
    };

    /**
     * Collects every item's content URI as a string, in grid order. An adapter position is
     * therefore also an index into the list passed to PlayActivity.
     */
    private ArrayList<String> getPhotoUris() {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < photoItems.size(); i++) {
            paths.add(photoItems.get(i).uri.toString());
        }
        return paths;
    }

    /**
     * Linear search by exact path that returns the first match or null. loadBitmap uses it to map
     * the string it is given back to its item.
     */
    private PhotoItem findPhotoItem(String path) {
        for (PhotoItem item : photoItems) {
            if (item.path.equals(path))
                return item;
        }
        return null;
    }

    /**
     * The same exact-path search, used by loadPhotos against the list still on display to carry
     * over dimensions that were already decoded.
     */
    private PhotoItem findPhotoItemByPath(String path) {
        for (PhotoItem item : photoItems) {
            if (item.path.equals(path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Recounted on each call by scanning every item; returns zero for an empty list.
     */
    private int getSelectedCount() {
        int n = 0;
        for (int i = 0; i < photoItems.size(); i++) {
            if (photoItems.get(i).selected) n++;
        }
        return n;
    }

    /**
     * Returns file paths, not URIs, in grid order; showDeleteDialog deletes by these.
     */
    private ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < photoItems.size(); i++) {
            if (photoItems.get(i).selected) {
                paths.add(photoItems.get(i).path);
            }
        }
        return paths;
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads photoItems through getItems on every call. After the list reference is swapped,
     * notifyDataSetChanged is enough to show the new data.
     */
    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        public PicsAdapter() {}

        private List<PhotoItem> getItems() {
            return photoItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public @BindView(R.id.image) ImageView imageView;
            public @BindView(R.id.tvDuration) TextView tvDuration;
            public @BindView(R.id.tvSize) TextView tvSize;
            public @BindView(R.id.imageCover) View imageCover;
            public @BindView(R.id.imgSelect) ImageView imgSelect;
            /**
             * The item bound most recently. The click listeners are set up once in the constructor
             * and act on whatever this field points to at click time.
             */
            public PhotoItem item;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionMode != null) {
                            // Updates only this cell's views instead of rebinding the whole grid.
                            item.selected = !item.selected;
                            imageCover.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
                            imgSelect.setImageResource(item.selected ? R.drawable.select_checked : R.drawable.select_un_checked);
                            actionMode.setTitle("" + getSelectedCount());
                        } else {
                            // Opens the viewer with all photo URIs and uses this cell's position
                            // as the starting index.
                            PlayActivity.launch(getActivity(), getPhotoUris(), getAdapterPosition());
                        }
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // In selection mode the long press is left unconsumed, and a second mode
                        // is never started.
                        if (actionMode != null) {
                            return false;
                        }

                        item.selected = true;
                        imageCover.setVisibility(View.VISIBLE);
                        imgSelect.setImageResource(item.selected ? R.drawable.select_checked : R.drawable.select_un_checked);
                        // The mode starts with this item already selected. The full refresh below
                        // then shows check marks on every cell.
                        actionMode = getActivity().startActionMode(actionModeCallback);
                        actionMode.setTitle("" + getSelectedCount());
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            PhotoItem photoItem = getItems().get(position);
            String path = photoItem.path;

            holder.item = photoItem;

            // Tries the strong LRU cache first, then the weak cache if its bitmap is still alive
            // and not recycled. Only a miss in both hands the path to displayImage.
            if (lruCache.get(path) != null) {
                Bitmap bitmap = lruCache.get(path);
                holder.imageView.setImageBitmap(bitmap);
            } else if (weakCache.containsKey(path) && weakCache.get(path).get() != null && !weakCache.get(path).get().isRecycled()) {
                Bitmap bitmap = weakCache.get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            } else {
                displayImage(path, holder.imageView);
            }

            // The tag lets onImageLoaded get from the ImageView back to its holder and item.
            holder.imageView.setTag(holder);
            // Shows the item's dimensions, such as "4000 x 3000". Until loadBitmap fills them in,
            // this shows whatever the item already held, such as values carried over by
            // loadPhotos.
            holder.tvDuration.setText(photoItem.width+" x "+photoItem.height);
            holder.tvSize.setText(FormatUtils.formatSize(photoItem.size));
            holder.imageCover.setVisibility(photoItem.selected ? View.VISIBLE : View.INVISIBLE);
            holder.imgSelect.setImageResource(photoItem.selected ? R.drawable.select_checked : R.drawable.select_un_checked);
            // Check marks appear only while the selection mode is active.
            if (actionMode == null) {
                holder.imgSelect.setVisibility(View.GONE);
            } else {
                holder.imgSelect.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell is forced to the square thumbnailSize, whatever the image's own size.
            View itemView = getActivity().getLayoutInflater().inflate(R.layout.photo_folder_grid_item, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            itemView.setLayoutParams(layoutParams);
            return new ViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }
    }

    private void setupRecyclerView() {
        int spanCount = COLUMN_COUNT;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, SPACING));
        adapter = new PicsAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void reloadPhotos() {
        // A request made while a reload is running is dropped, not queued. If the activity's
        // hasVideoPermission check fails, nothing loads and the flag stays false.
        if(loading) return ;
        if (((MediaBaseActivity) getActivity()).hasVideoPermission()) {
            loading = true;
            new Thread() {
                @Override
                public void run() {
                    loadPhotos();
                    // The flag is cleared only after the refresh has run on the handler's thread.
                    // A new reload therefore cannot start before the previous list is shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAdapter();
                            loading = false;
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Marks every item and rebinds everything, which also sets check-mark visibility from
     * actionMode.
     */
    private void setItemsSelected(boolean selected) {
        for (int i = 0; i < photoItems.size(); i++) {
            photoItems.get(i).selected = selected;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the background thread started by reloadPhotos. It builds a local list, so the
     * displayed list is untouched until the final swap.
     */
    protected void loadPhotos() {

        List<PhotoItem> photoItems = new ArrayList<>();

        if (this.imagePaths != null) {

            // Each string is parsed as a URI and resolved to a file path. Entries that resolve to
            // null, or to a file that no longer exists, are dropped silently, so the grid can show
            // fewer items than were given.
            for (String path : this.imagePaths) {
                Uri uri = Uri.parse(path);
                String s = StorageUtils.getRealPath(context, uri);

                if (s != null) {
                    File f = new File(s);
                    if (f.exists()) {
                        PhotoItem item = new PhotoItem();
                        item.uri = uri;
                        item.size = f.length();
                        item.dateModified = f.lastModified();
                        item.name = f.getName();
                        item.path = s;
                        item.folder = f.getParent();

                        // Dimensions already decoded for the same path in the previous list are
                        // copied over, so the labels keep them after a reload.
                        PhotoItem photoItem = findPhotoItemByPath(item.path);
                        if (photoItem != null) {
                            item.width = photoItem.width;
                            item.height = photoItem.height;
                        }

                        photoItems.add(item);
                    }
                }


            }

        } else {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

            // Queries only the ID and file path of every external image, newest modification
            // first. A null cursor leaves the list empty.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (path != null) {

                            File f = new File(path);
                            // In a do-while loop, continue jumps to the moveToNext condition, so
                            // skipped rows still advance the cursor. Missing files and zero-length
                            // files are left out.
                            if (!f.exists() || f.length() <= 0) continue;

                            PhotoItem item = new PhotoItem();
                            item.id = id;
                            // The content URI is the images collection URI with the row ID
                            // appended as a path segment, for example "/42" for ID 42.
                            item.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.id);
                            item.size = f.length();
                            item.dateModified = f.lastModified();
                            item.name = f.getName();
                            item.path = path;
                            item.folder = f.getParent();

                            // Only exact matches of the parent directory are kept, so images in
                            // subfolders of folderPath are left out. A null folderPath matches
                            // nothing.
                            if (!item.folder.equals(folderPath)) continue;

                            photoItems.add(item);

                            PhotoItem photoItem = findPhotoItemByPath(item.path);
                            if (photoItem != null) {
                                item.width = photoItem.width;
                                item.height = photoItem.height;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }





        // The list is ordered by FileItem.sort before it is published, so the grid order comes
        // from that call rather than from the query's sort.
        FileItem.sort(photoItems, 0);
        // A single reference swap on the main thread publishes the finished list, before the
        // refresh that reloadPhotos posts after it.
        handler.post(() -> this.photoItems = photoItems);
    }

    /**
     * Splits the spacing so each column's left and right insets add up to the same total. This
     * gives equal gaps at both outer edges and between columns.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int spanCount;

        public GridSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;
            // Worked example with spacing 20 and 3 columns: column 0 gets left 20 and right 6,
            // column 1 gets left 14 and right 13, and column 2 gets left 7 and right 20. Each pair
            // of touching columns then adds up to 6+14 = 13+7 = 20.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only the first row gets a top inset while every row gets a bottom one, so vertical
            // gaps also equal the spacing.
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }

    /**
     * Returns without sharing if nothing is selected.
     */
    public void shareSelected() {
        if (getSelectedCount() < 1) return;

        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < photoItems.size(); i++) {
            if (photoItems.get(i).selected) {
                // getImageUri is tried first. When it gives no URI, a FileProvider URI is built
                // from the file, with the package name plus ".fileprovider" as the authority.
                // Every file is shared with the MIME type image/jpeg.
                Uri uri = getImageUri(photoItems.get(i).path);
                if (uri == null) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(photoItems.get(i).path));
                }
                uris.add(uri);
            }
        }

        shareFiles(uris, "image/jpeg");
    }

    /**
     * Asks for confirmation first. On OK, each selected file is deleted, and its media-store row
     * is removed by matching the DATA column to the file's path.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_photo_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<String> paths = getSelectedPaths();

                for (String path : paths) {
                    File f = new File(path);
                    if (!f.delete()) {
                        // Fall back to the granted photo directory when a plain delete fails
                        DocumentFile photoDir = StorageUtils.getPhotoDir(context);
                        // When there is no granted directory, or the file's parent is not exactly
                        // that directory, the file is skipped and its media-store row stays.
                        if (photoDir == null || !f.getParent().equals(StorageUtils.getFilePath(photoDir))) {
                            continue;
                        }

                        DocumentFile df = photoDir.findFile(f.getName());
                        if (df != null) df.delete();
                    }
                    // The photo's media store entry goes with the file.
                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{path});
                }

                // finish runs onDestroyActionMode, which clears actionMode and every selection
                // before the reload starts.
                actionMode.finish();
                actionMode = null;
                reloadPhotos();
                // This fragment is itself subscribed, so the event also sets needsReload and the
                // grid reloads again at the next onResume. Any other registered subscriber
                // receives it as well.
                EventBus.getDefault().post(new IntBox(2));
            }
        });
        builder.create().show();
    }

    /**
     * Runs for a cell whose bitmap was found in neither cache. A bounds-only decode reads the
     * image's width and height into its item without loading pixels. On Android 10 and later the
     * item's content URI is opened; on older versions the string is decoded as a file path. The
     * thumbnail itself comes from BaseFragment.getVideoThumbnail. Any exception, including no item
     * matching the string, is printed and null is returned, and null is also returned once the
     * fragment is destroyed.
     */
    @Override
    public Drawable loadBitmap(String imageURI) {

        try {
            PhotoItem item = findPhotoItem(imageURI);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(item.uri, "r");
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                pfd.close();
            } else {
                BitmapFactory.decodeFile(imageURI, options);
            }

            item.width = options.outWidth;
            item.height = options.outHeight;
            Bitmap bitmap = BaseFragment.getVideoThumbnail(context, item);

            if(bitmap != null && !destroyed) {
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        setDefaultBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());

        // A compressed_pics argument switches the fragment to URI-list mode. Otherwise it shows
        // the folder named by the FolderPath argument.
        if(getArguments()!=null && getArguments().containsKey("compressed_pics")) {
            this.imagePaths = getArguments().getStringArrayList("compressed_pics");
        } else {
            folderPath = getArguments().getString("FolderPath");
        }

        // Screen width minus 40 pixels on each side, split over the columns. On a screen 1080
        // pixels wide this gives (1080 - 80) / 3 = 333.33, rounded to 333.
        final int gridWidth = getResources().getDisplayMetrics().widthPixels - 2 * 40;
        thumbnailSize = Math.round(gridWidth / (float) COLUMN_COUNT);
        // Registered here and unregistered in onDestroy, so IntBox events reach onMessage for the
        // fragment's whole lifetime, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);

        optionsMenu = menu;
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
    public void onMessage(IntBox event) {
        // Only flags the reload; the work itself is deferred to onResume.
        needsReload = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Enters selection mode with nothing selected; the refresh makes the check marks visible.
        if (item.getItemId() == R.id.menu_edit && actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needsReload) {
            reloadPhotos();
            needsReload = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before reloadPhotos runs, because the refresh that reloadPhotos
        // posts calls the adapter.
        setupRecyclerView();
        reloadPhotos();
    }

    @Override
    protected void onImageLoaded(ImageView imageView) {
        super.onImageLoaded(imageView);

        // The holder comes from the tag set in onBindViewHolder. The label is rewritten from the
        // item's current dimensions, which loadBitmap sets.
        PicsAdapter.ViewHolder holder = (PicsAdapter.ViewHolder) imageView.getTag();
        holder.tvDuration.setText(holder.item.width+" x "+holder.item.height);
    }
}
