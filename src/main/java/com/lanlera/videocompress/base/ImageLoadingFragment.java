/*
 * Loads images into ImageViews in the background and caches them, while subclasses supply
 * loadBitmap to turn a string key into a drawable. displayImage first asks shouldLoadImage whether
 * the view already has a task for that key, then puts a LoadingDrawable showing defaultBitmap on
 * the view; through that drawable the view finds its current task. A finished task's result is
 * used only if the view still points at that same task, so a reused view never shows an older
 * key's image. Loaded bitmaps go into an LRU cache sized in kilobytes, and evicted ones move to
 * weakCache.
 */
package com.lanlera.videocompress.base;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.lanlera.videocompress.R;
import com.lanlera.videocompress.util.BaseAsyncTask;
import com.lanlera.videocompress.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ImageLoadingFragment extends BaseFragment {
    protected Bitmap defaultBitmap;
    protected HashMap<String, WeakReference<Bitmap>> weakCache = new HashMap<>();
    protected LruCache<String, Bitmap> lruCache = null;
    protected boolean destroyed = false;

    /**
     * Hook called right after a loaded drawable is set on the view; it does nothing by default.
     */
    protected void onImageLoaded(ImageView v) {

    }

    class ImageLoadTask extends BaseAsyncTask<String, Void, Drawable> {
        private final WeakReference<ImageView> imageViewRef;
        private String key;

        public ImageLoadTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            key = params[0];
            return loadBitmap(key);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
                drawable = null;
            }
            if (imageViewRef != null && drawable != null) {
                final ImageView imageView = imageViewRef.get();
                // Since this task started, the view may have been collected or handed a newer
                // task; only the task held by the view's current LoadingDrawable may set its image
                // and fill the cache.
                final ImageLoadTask bitmapDownloaderTask = getLoadTask(imageView);
                if (this == bitmapDownloaderTask && imageView != null) {
                    imageView.setImageDrawable(drawable);
                    onImageLoaded(imageView);
                    synchronized (lruCache) {
                        if (drawable instanceof BitmapDrawable) {
                            lruCache.put(key, ((BitmapDrawable) drawable).getBitmap());
                        }
                    }
                }

            }
        }
    }

    static class LoadingDrawable extends BitmapDrawable {
        /**
         * Weak so the placeholder drawable does not keep a finished task alive.
         */
        private final WeakReference<ImageLoadTask> taskRef;

        public LoadingDrawable(Resources res, Bitmap bitmap, ImageLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<ImageLoadTask>(task);
        }

        public ImageLoadTask getTask() {
            return taskRef.get();
        }

    }

    public static boolean shouldLoadImage(String key, ImageView v) {
        final ImageLoadTask task = getLoadTask(v);
        if (task != null) {
            final String taskKey = task.key;
            // The key is set only once doInBackground runs, so a task still waiting in the queue
            // is not cancelled here; its result is dropped later by the identity check in
            // onPostExecute.
            if (taskKey == null) {
                return true;
            }
            // The same key already loading means no new task is needed; a different key, as when a
            // list row is reused, cancels the old task.
            if (taskKey.equals(key)) {
                return false;
            } else {
                task.cancel(true);
            }
        }
        return true;
    }

    private static ImageLoadTask getLoadTask(ImageView v) {
        if (v != null) {
            Drawable d = v.getDrawable();
            if (d instanceof LoadingDrawable) {
                return ((LoadingDrawable) d).getTask();
            }
        }
        return null;
    }

    public abstract Drawable loadBitmap(String key);

    public void displayImage(String key, ImageView v) {
        if (shouldLoadImage(key, v)) {
            ImageLoadTask newTask = new ImageLoadTask(v);
            LoadingDrawable loadingDrawable = new LoadingDrawable(getResources(), defaultBitmap, newTask);
            v.setImageDrawable(loadingDrawable);
            // The two display methods differ only in launching the task through start or through
            // execute.
            newTask.start(key);
        }
    }

    public void displayImageAsync(String key, ImageView v) {
        if (shouldLoadImage(key, v)) {
            ImageLoadTask newTask = new ImageLoadTask(v);
            LoadingDrawable loadingDrawable = new LoadingDrawable(getResources(), defaultBitmap, newTask);
            v.setImageDrawable(loadingDrawable);
            newTask.execute(key);
        }
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        // The cast requires default_pic to be a bitmap drawable.
        defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // One eighth of the heap, in kilobytes: a 256 MB limit gives 262144 KB and a 32768 KB
        // cache, which matches sizeOf, since it also counts in kilobytes.
        int cacheSize = maxMemory / 8;
        Logger.d("LruCache", "cacheSize=" + cacheSize);
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldVaue, Bitmap newValue) {
                Logger.d("LruCache", "entryRemoved key=" + key + " oldVaue=" + oldVaue.getByteCount() / 1024);
                // Evicted bitmaps stay reachable through weak references until the fragment is destroyed
                if (!destroyed) {
                    weakCache.put(key, new WeakReference<>(oldVaue));
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed is set before evictAll because evictAll calls entryRemoved for each entry,
        // which would otherwise refill weakCache just after it was cleared.
        destroyed = true;
        weakCache.clear();
        lruCache.evictAll();
    }

}
