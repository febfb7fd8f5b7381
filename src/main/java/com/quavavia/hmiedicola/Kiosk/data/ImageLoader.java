/*
 * Loads publication thumbnails into ImageViews on background tasks and keeps the results in a
 * two-level memory cache. loadImage checks the cache first. On a miss it gives the view a
 * placeholder drawable that points back to the loading task, so a later request for the same view
 * can cancel a stale task and a finished task can check that the view still wants its bitmap.
 * Recent bitmaps stay in a small LRU map with strong references; evicted ones move to a static map
 * of soft references. Both maps are emptied after 60 seconds without a loadImage call.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import com.quavavia.hmiedicola.Kiosk.data.object.Publication;
import com.quavavia.libs.Utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader
{
    private static final String _TAG = "ImageLoader";

    /**
     * The limit on strong bitmap references; the soft map starts at half this size but has no
     * limit.
     */
    private static final int HARD_CACHE_CAPACITY = 10;
    private static final int DELAY_BEFORE_PURGE = 60 * 1000;
    
    /**
     * Static, so softly held bitmaps are shared by every ImageLoader, while each instance has its
     * own hard cache.
     */
    private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
        new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);

    /**
     * The true flag selects access order, so the eldest entry is always the least recently used.
     */
    private final HashMap<String, Bitmap> sHardBitmapCache =
        new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true)
        {

            private static final long serialVersionUID = 216777961588766372l;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
            {
                // Runs after each put; the eleventh entry makes the size 11 and evicts the eldest.
                if (size() > HARD_CACHE_CAPACITY)
                {
                    // Entries push-out of hard reference cache are transferred to soft reference cache
                    sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                    return true;
                }
                else
                    return false;
            }
        };

    /**
     * Bound to the looper of the thread that constructs the loader, and purger runs on that
     * thread.
     */
    private final Handler purgeHandler = new Handler();

    private final Runnable purger = new Runnable()
    {
        public void run()
        {
            clearCache();
        }
    };

    /**
     * Returns true when the view has no task or its task is for another URL, and cancels that
     * task. Returns false when a task for the same URL is already running, so no duplicate is
     * started.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView)
    {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null)
        {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url)))
            {
                bitmapDownloaderTask.cancel(true);
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the task through the view's placeholder drawable; a null view or any other drawable
     * gives null.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable)
            {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Every call restarts the idle timer. On a hit, a pending task for a different URL is
     * cancelled so it cannot overwrite the cached image later.
     */
    public void loadImage(Publication.Image image, ImageView imageView)
    {
        resetPurgeTimer();
        Bitmap bitmap = getBitmapFromCache(image.getUrl());

        if (bitmap == null)
            forceDownload(image, imageView);
        else
        {
            cancelPotentialDownload(image.getUrl(), imageView);
            imageView.setImageBitmap(bitmap);
        }
    }

    private void forceDownload(Publication.Image image, ImageView imageView)
    {
        // A null image only clears the view; the else attaches to the if that follows.
        if (image == null)
            imageView.setImageDrawable(null);
        else

        if (cancelPotentialDownload(image.getUrl(), imageView))
        {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
            // The placeholder ties the view to this task for cancelPotentialDownload and
            // onPostExecute.
            imageView.setImageDrawable(new DownloadedDrawable(task));
            imageView.setMinimumHeight(156);
            task.execute(image);
        }
    }

    class BitmapDownloaderTask extends AsyncTask<Publication.Image, Void, Bitmap>
    {
        /**
         * Set in doInBackground and null until the task runs; cancelPotentialDownload treats a
         * null URL as different and cancels the task.
         */
        private String url;
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Publication.Image... params)
        {
            url = params[0].getUrl();
            // Reads the image through Utils from a file rather than the network and passes 250 by
            // 250 to scaleBitmap.
            return Utils.Images.scaleBitmap(Utils.Images.getImageFromFile(params[0]), 250, 250);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled result becomes null, and addBitmapToCache ignores null, so it is neither
            // cached nor shown.
            if (isCancelled())
                bitmap = null;

            addBitmapToCache(url, bitmap);

            if (imageViewReference != null)
            {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Only the task the view still points to may set its image; a view reused for
                // another image holds a different task. If the view was collected, the lookup
                // gives null and the check fails.
                if (this == bitmapDownloaderTask)
                    imageView.setImageBitmap(bitmap);
            }
        }
    }

    static class DownloadedDrawable extends ColorDrawable
    {
        /**
         * Weak, so the view's drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask)
        {
            super(Color.WHITE);
            bitmapDownloaderTaskReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask()
        {
            return bitmapDownloaderTaskReference.get();
        }
    }
            
    /**
     * skip repeats until n bytes are skipped. When the wrapped stream skips nothing, it reads one
     * byte to make progress. At end of stream it returns the smaller count reached.
     */
    static class FlushedInputStream extends FilterInputStream
    {
        public FlushedInputStream(InputStream inputStream)
        {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException
        {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n)
            {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L)
                {
                    int b = read();
                    if (b < 0)
                        break;
                    else
                        bytesSkipped = 1;
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    private void addBitmapToCache(String url, Bitmap bitmap) 
    {
        if (bitmap != null)
        {
            synchronized (sHardBitmapCache)
            {
                sHardBitmapCache.put(url, bitmap);
            }
        }
    }
       
    private Bitmap getBitmapFromCache(String url)
    {
        synchronized (sHardBitmapCache)
        {
            final Bitmap bitmap = sHardBitmapCache.get(url);
            if (bitmap != null)
            {
                // Removing and reinserting moves the entry to the most recent end.
                sHardBitmapCache.remove(url);
                sHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
        }
    
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
        // A soft hit is returned without moving it back into the hard cache; a cleared reference
        // is removed from the map.
        if (bitmapReference != null)
        {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null)
                return bitmap;
            else
                sSoftBitmapCache.remove(url);
        }
       
        return null;
    }
    
    public void clearCache()
    {
        sHardBitmapCache.clear();
        sSoftBitmapCache.clear();
    }

    private void resetPurgeTimer()
    {
        // Removing the pending purger first leaves only the latest 60-second countdown active.
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }
}
