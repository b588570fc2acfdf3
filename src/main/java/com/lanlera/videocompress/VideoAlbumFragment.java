/*
 * Lists the device's video folders and lets the user open one, or pick a single video and hand it
 * on with its size and duration. A background thread queries the media store and groups files
 * above a size threshold by parent directory into VideoFolder rows. It then posts to the main
 * thread, which copies the rows into displayedFolders and refreshes the adapter; the loading flag
 * keeps a second load from starting meanwhile. Row thumbnails come from the inherited caches or
 * else through displayImageAsync, and loadBitmap builds one from a video path. A bus message marks
 * the list stale so that onResume reloads it.
 */
package com.lanlera.videocompress;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.util.FormatUtils;
import com.lanlera.videocompress.util.IntBox;
import com.lanlera.videocompress.util.Logger;
import com.lanlera.videocompress.util.StorageUtils;
import com.lanlera.videocompress.views.DividerDecoration;
import com.lanlera.videocompress.views.InfoDialog;

public class VideoAlbumFragment extends ImageLoadingFragment {


    /**
     * Rows the adapter shows. They are replaced only in refreshFolderList, which copies them from
     * allFolders.
     */
    protected ArrayList<VideoFolder> displayedFolders = new ArrayList<>();
    /**
     * Built without a Looper, so it posts to the thread that creates the fragment.
     */
    private Handler uiHandler = new Handler();
    /**
     * Maps each parent directory to its first VideoFolder, so later videos in that directory add
     * to the same row instead of making a new one.
     */
    private LinkedHashMap<String, VideoFolder> folderMap = new LinkedHashMap<>();
    /**
     * Set before the loader thread starts and cleared in the posted callback, so a reload
     * requested mid-load is dropped rather than queued.
     */
    private volatile boolean loading = false;

    /**
     * Result of the last load, filled on the loader thread, with compressed-output folders placed
     * first.
     */
    private ArrayList<VideoFolder> allFolders = new ArrayList<>();
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @BindView(R.id.empty)
    protected TextView empty;
    private PicsAdapter adapter;
    private PreferenceHelper settings;


    /**
     * Linear search that maps a thumbnail request's video path back to its row; returns null when
     * no displayed row has that path.
     */
    private VideoFolder findFolder(String path) {
        for (VideoFolder folder : displayedFolders) {
            if (folder.path.equals(path)) {
                return folder;
            }
        }
        return null;
    }


    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerDecoration(context, DividerDecoration.VERTICAL));
        adapter = new PicsAdapter();
        recyclerView.setAdapter(adapter);
    }


    /**
     * Runs on the loader thread and starts from empty collections. Example, newest first: a and b
     * in /x, c in the compressed-output folder. This gives row /x with videoCount 2, totalSize a+b
     * and a's path, plus a compressed row for c that ends up ahead of /x.
     */
    protected void loadVideoFolders() {
        folderMap.clear();
        allFolders.clear();
        String[] projection = {BaseColumns._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        ContentResolver cr = context.getContentResolver();
        Cursor videocursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        ArrayList<VideoFolder> topFolders = new ArrayList<>();
        // A null cursor leaves allFolders empty, which refreshFolderList shows as the empty state.
        if (videocursor != null) {
            if (videocursor.moveToFirst()) {
                long duration = 0L;

                do {
                    long videoId = videocursor.getLong(videocursor.getColumnIndex(BaseColumns._ID));
                    String videoPath = videocursor.getString(videocursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    duration = videocursor.getLong(videocursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    // continue in a do-while still evaluates moveToNext, so skipping a pathless
                    // row still advances the cursor.
                    if (videoPath == null) {
                        continue;
                    }
                    int extIdx = videoPath.lastIndexOf(".");
                    String ext = videoPath.substring(extIdx + 1, videoPath.length());
                    ext = ext.toLowerCase();

                    File file = new File(videoPath);
                    // 小于50K不要
                    if (file.exists() && file.length() > 50 * 1024) {
                        VideoFolder item = new VideoFolder();
                        item.id = videoId;
                        item.totalSize = file.length();
                        item.dateModified = file.lastModified();
                        item.fileName = file.getName();
                        item.path = videoPath;
                        item.folderPath = file.getParent();
                        Logger.d("VideoAlbumFragment", item.folderPath);
                        if (file.getParentFile().getName().equals("IdeaVideoCompressor")) {
                            Logger.d("VideoAlbumFragment", videoPath);
                        }
                        // The first video met in a directory becomes its row and supplies the id
                        // and path used for the thumbnail. Because the query is sorted newest
                        // first, that is the directory's newest video.
                        if (!folderMap.containsKey(item.folderPath)) {
                            item.videoCount = 1;
                            // The compressed-output directory is flagged and held in topFolders so
                            // it can go before every other row.
                            if (file.getParentFile().getName().equals("IdeaVideoCompressor")) {
                                item.compressed = true;
                                topFolders.add(item);
                            } else {
                                allFolders.add(item);
                            }
                            folderMap.put(item.folderPath, item);

                        } else {
                            VideoFolder videoFolder = folderMap.get(item.folderPath);
                            if (videoFolder != null) {
                                videoFolder.videoCount++;
                                videoFolder.totalSize += file.length();
                            }
                        }
                    }
                } while (videocursor.moveToNext());
            }
            videocursor.close();
        }
        // addAll at index 0 shifts the ordinary rows down while keeping each group in newest-first
        // order.
        if (topFolders.size() > 0) {
            allFolders.addAll(0, topFolders);
        }

    }


    /**
     * Touches views, so it must run on the main thread. Working on a copy keeps the adapter off
     * allFolders while the loader thread clears or fills it.
     */
    public void refreshFolderList() {
        displayedFolders.clear();
        displayedFolders.addAll(allFolders);
        if (displayedFolders.size() == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();


    }

    /**
     * Does nothing while a load runs, or when the activity is gone or lacks video permission. In
     * those cases loading stays false, so a later call can try again.
     */
    public void reloadFoldersAsync() {
        if (loading) {
            return;
        }
        MediaBaseActivity activity = (MediaBaseActivity) getActivity();
        if (activity != null && activity.hasVideoPermission()) {
            loading = true;
            new Thread() {

                @Override
                public void run() {
                    loadVideoFolders();
                    // refreshFolderList updates views, so the result goes back through uiHandler.
                    // loading is reset only there, after the new list is shown.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshFolderList();
                            loading = false;
                        }
                    });
                }
            }.start();
        }
    }


    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        /**
         * Resource id of the theme's selectable background, resolved once so that ordinary rows
         * can restore it after recycling.
         */
        private int selectableBackgroundRes;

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
                        // The position is -1 (NO_POSITION) while the row is pending layout or
                        // removal, and the list may have shrunk since binding, so both bounds are
                        // checked.
                        int position = getAdapterPosition();
                        if (position >= 0 && position < displayedFolders.size()) {
                            VideoFolder folder = displayedFolders.get(position);

                            startActivity(new Intent(getContext(), SelectVideoActivity.class).putExtra("FolderPath", folder.folderPath));
                        }
                    }
                });
            }
        }

        public PicsAdapter() {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, outValue, true);
            selectableBackgroundRes = outValue.resourceId;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (displayedFolders.size() <= position) {
                return;
            }
            VideoFolder folder = displayedFolders.get(position);
            // The label is the directory name plus its count, e.g. "Camera (12)"; compressed rows
            // overwrite it below.
            holder.tvName.setText(new File(folder.folderPath).getName() + " (" + folder.videoCount + ")");
            holder.tvSize.setText(FormatUtils.formatSize(folder.totalSize));
            String path = folder.path;
            // Thumbnails are keyed by the row's video path. The LRU cache is tried first, then the
            // weak cache, whose bitmap may have been collected or recycled, and only then an async
            // load.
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

            // Both branches set the background and typeface because holders are recycled; without
            // the else branch, an ordinary folder could keep the bold, highlighted look.
            if (folder.compressed) {
                holder.itemView.setBackgroundResource(R.drawable.btn_compress_folder_bg);
                holder.tvName.setText(getString(R.string.compressed_video) + " (" + folder.videoCount + ")");
                holder.tvName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.tvName.setTypeface(null, Typeface.NORMAL);
                holder.itemView.setBackgroundResource(selectableBackgroundRes);
            }


        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passes the parent for layout params but does not attach, since RecyclerView adds the
            // view itself.
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.video_list_item, parent, false);


            return new ViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            return displayedFolders.size();
        }
    }


    /**
     * Returns null when the path is no longer listed, no thumbnail is produced, the fragment is
     * destroyed, or anything throws; exceptions are caught and printed.
     */
    @Override
    public Drawable loadBitmap(String path) {
        try {

            VideoFolder info = findFolder(path);
            if (info == null) {
                return null;
            }

            final Bitmap bitmap = BaseFragment.loadVideoThumbnail(context, info);

            if (bitmap != null && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 100 and 200 are the request codes used by onBtnSelectVideo for the document chooser and
        // the photo picker.
        if (resultCode == Activity.RESULT_OK && (requestCode == 100 || requestCode == 200)) {

            Uri videoFileUri = resultData.getData();
            Logger.d("Video", "videoFileUri = " + videoFileUri);
            boolean ok = false;
            if (videoFileUri != null) {

                String videoPath;
                if (requestCode == 200) {
                    videoPath = StorageUtils.getMediaPath(context, videoFileUri, true);
                } else {
                    videoPath = StorageUtils.getRealPath(context, videoFileUri);
                }
                Logger.d("Video", "path = " + videoPath);

                long size;
                // With a local path, the size is the file's length, which is 0 if it cannot be
                // read. Otherwise the provider is asked for the size and display name.
                if (videoPath != null) {
                    // 本地文件的大小
                    size = new File(videoPath).length();
                } else {
                    ContentResolver contentResolver = context.getContentResolver();
                    Cursor c = contentResolver.query(videoFileUri, null, null, null, null);
                    // A provider without the row or the columns leaves the size 0 and no name.
                    size = 0;
                    if (c != null) {
                        // 获取指定列的索引
                        int fileSize = c.getColumnIndex(OpenableColumns.SIZE);
                        int name = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        // 读取指定列的信息
                        if (c.moveToFirst()) {
                            if (fileSize >= 0) size = c.getLong(fileSize);
                            if (name >= 0) videoPath = c.getString(name);
                        }
                        c.close();
                    }
                }
                // After the provider branch, videoPath may hold only a display name. Empty
                // replaces null so the extra is never null.
                if (videoPath == null) {
                    videoPath = "";
                }

                long duration;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // From Android 10 the URI is read through the content resolver; older versions
                    // open the path directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        retriever.setDataSource(context, videoFileUri);
                    } else {
                        retriever.setDataSource(videoPath);
                    }
                    // Long.valueOf throws on a null or non-numeric duration. That lands in the
                    // catch with ok still false, so the error toast shows.
                    duration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (duration > 0) {
                        ok = true;
                        Intent intent = new Intent(context, VideoChooseActionActivity.class).putExtra("duration", duration).putExtra("size", size).putExtra("videoUri", videoFileUri)
                                .putExtra("videoPath", videoPath);
                        // Request code 0 fails the 100/200 check above, so the action screen's
                        // result is ignored here.
                        startActivityForResult(intent, 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Released in finally so the retriever is freed whether extraction
                        // succeeded or threw.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
            if (!ok) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }


        }
    }


    /**
     * Without permission it only requests it, and the user must tap again afterwards. Android 13
     * and later opens the system picker filtered to video with code 200; older versions use an
     * openable-document chooser with code 100.
     */
    @OnClick(R.id.btnSelectVideo)
    protected void onBtnSelectVideo() {
        if (!((MediaBaseActivity) getActivity()).hasVideoPermission()) {
            ((MediaBaseActivity) getActivity()).requestStoragePermission();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("video/*");
                startActivityForResult(intent, 200);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("video/*");
                startActivityForResult(Intent.createChooser(intent, "ACTION_OPEN_DOCUMENT"), 100);
            }
        }

    }

    /**
     * Registers with the bus here and unregisters in onDestroy, so messages arrive even while the
     * view is gone. The cast requires default_pic to be a bitmap drawable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        settings = PreferenceHelper.getInstance(context);
        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.default_pic);
        Bitmap defaultPic = d.getBitmap();
        setDefaultBitmap(defaultPic);
        EventBus.getDefault().register(this);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Set by any bus message and consumed in onResume, so the reload waits until the fragment
     * resumes.
     */
    private boolean pendingReload;

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Any IntBox marks the list stale; a value of 1 also shows the tip dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(IntBox messageEvent) {
        pendingReload = true;
        if (1 == messageEvent.getValue()) {

            showTipDialog();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {
            pendingReload = false;
            reloadFoldersAsync();
        }
    }


    /**
     * Binding must come before setupRecyclerView, which uses the bound recyclerView. The first
     * load starts here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        setupRecyclerView();
        reloadFoldersAsync();

    }

    /**
     * Shows the dialog only when both feature flags are off, and records the rate-shown flag
     * before opening it.
     */
    protected void showTipDialog() {
        if (!settings.isFeatureOneEnabled() && !settings.isFeatureTwoEnabled()) {
            settings.setHasShowRate(true);
            new InfoDialog(getActivity()).show();
        }

    }

    /**
     * One row per directory. The inherited id and path belong to its first-seen video, and
     * videoCount and totalSize cover all its videos above the size threshold.
     */
    public class VideoFolder extends VideoItem {
        /** The folder's path (the parent of its newest video). */
        public String folderPath;
        /** The file name of the folder's newest video. */
        public String fileName;
        public int videoCount;

        public long totalSize;
        /**
         * True only for the compressed-output directory; it selects the bold label and special
         * background.
         */
        public boolean compressed;
    }
}
