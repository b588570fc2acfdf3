/*
 * Shows a three-column grid of videos from the media store, optionally limited to one folder, and
 * opens an action screen for the one tapped. onViewCreated starts a thread that queries and
 * filters the store, then swaps the result into videos on the main thread through uiHandler. The
 * adapter binds names and durations from videos and takes thumbnails from the base class's
 * lruCache or displayImageAsync. loadBitmap turns a path into a thumbnail by finding its item in
 * the same list.
 */
package com.lanlera.videocompress;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import com.lanlera.videocompress.base.BaseFragment;
import com.lanlera.videocompress.base.ImageLoadingFragment;
import com.lanlera.videocompress.util.MediaUtils;

/**
 * Lists the videos of one folder (argument "FolderPath"; all videos when it is null), newest first,
 * with the same 50 KB floor as VideoAlbumFragment. A tap opens VideoChooseActionActivity for that
 * video with the extras VideoAlbumFragment's picker sends.
 */
public class SelectVideoFragment extends ImageLoadingFragment {

    private final ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Created on the thread that builds the fragment, the main thread, so runnables posted by the
     * loader thread run where views can be touched.
     */
    private final Handler uiHandler = new Handler();
    private RecyclerView recyclerView;
    private TextView empty;
    private VideosAdapter adapter;
    private String folderPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderPath = getArguments() == null ? null : getArguments().getString("FolderPath");
        setDefaultBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_video_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        empty = view.findViewById(R.id.empty);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new VideosAdapter();
        recyclerView.setAdapter(adapter);
        // Loading runs off the main thread; the shared list is cleared and refilled only inside
        // the posted runnable, so the adapter reads it on the main thread alone.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<VideoItem> loaded = loadVideos();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        videos.clear();
                        videos.addAll(loaded);
                        empty.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    private ArrayList<VideoItem> loadVideos() {
        ArrayList<VideoItem> list = new ArrayList<>();
        String[] projection = {BaseColumns._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        // LIKE folder/% also matches subfolders, e.g. /DCIM/Camera/a.mp4 for /DCIM; the parent
        // check in the loop drops those.
        String selection = folderPath == null ? null : MediaStore.Video.Media.DATA + " like ?";
        String[] args = folderPath == null ? null : new String[]{folderPath + "/%"};
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, args,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                String path = c.getString(1);
                // Rows with no path are skipped before a File is built from them.
                if (path == null) {
                    continue;
                }
                // 50 * 1024 is 51,200 bytes; a file of exactly that size is left out, as is one
                // missing on disk even if the store still lists it.
                File file = new File(path);
                // only the folder's own videos above 50 KB
                if (!file.exists() || file.length() <= 50 * 1024
                        || (folderPath != null && !folderPath.equals(file.getParent()))) {
                    continue;
                }
                VideoItem item = new VideoItem();
                item.id = c.getLong(0);
                item.path = path;
                item.duration = c.getLong(2);
                item.name = file.getName();
                item.title = file.getName();
                // Size and modified time come from the file itself, not from the store's columns.
                item.size = file.length();
                item.dateModified = file.lastModified();
                // The content Uri is built from the row id under the external video collection.
                item.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + item.id);
                list.add(item);
            }
            c.close();
        }
        return list;
    }

    /**
     * Linear search by path; null when the list no longer holds it, for example after a reload.
     */
    private VideoItem findVideo(String path) {
        for (VideoItem item : videos) {
            if (item.path.equals(path)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Drawable loadBitmap(String path) {
        try {
            // The item is looked up because only the path is passed in.
            VideoItem item = findVideo(path);
            if (item == null) {
                return null;
            }
            Bitmap bitmap = BaseFragment.loadVideoThumbnail(context, item);
            // A bitmap decoded after the fragment is destroyed is dropped; any exception also
            // gives null.
            if (bitmap != null && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView tvName;
            TextView tvDuration;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                tvName = itemView.findViewById(R.id.tvName);
                tvDuration = itemView.findViewById(R.id.tvDuration);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // getAdapterPosition gives -1 while the adapter is changing, and the range
                        // check drops such taps.
                        if (position >= 0 && position < videos.size()) {
                            VideoItem item = videos.get(position);
                            startActivityForResult(new Intent(context, VideoChooseActionActivity.class)
                                    .putExtra("duration", item.duration).putExtra("size", item.size)
                                    .putExtra("videoUri", item.uri).putExtra("videoPath", item.path), 0);
                        }
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.video_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VideoItem item = videos.get(position);
            holder.tvName.setText(item.name);
            holder.tvDuration.setText(MediaUtils.formatDuration(item.duration));
            // A cached thumbnail, keyed by path, is set at once; otherwise displayImageAsync fills
            // the view later.
            Bitmap cached = lruCache.get(item.path);
            if (cached != null) {
                holder.imageView.setImageBitmap(cached);
            } else {
                displayImageAsync(item.path, holder.imageView);
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }
}
