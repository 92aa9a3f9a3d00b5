/*
 * Loads thumbnails by URL on one low-priority background thread and caches them for a list adapter
 * subclass. getBitmap runs while rows are bound on the UI thread and returns a cached bitmap, or
 * queues the URL and signals the loader. The loader fetches each queued URL, caches the result and
 * posts notifyDataSetChanged so rows rebind and find it. The cache and queue are shared by both
 * threads, and each is locked on itself; release stops and joins the loader, then recycles and
 * clears both.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;

import app.util.Signal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class SimpleThumbnailAdapter extends BaseAdapter {
    /**
     * Keyed by URL. A null fetch result is stored too, so getBitmap treats that URL as missing and
     * queues it again.
     */
    private final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private final Queue<String> pendingUrls = new LinkedList<String>();
    private final Signal loadSignal = new Signal(true);
    private Thread loaderThread = null;
    private boolean stopped = false;
    private final int thumbWidth;
    private final int thumbHeight;
    private final Activity activity;

    protected SimpleThumbnailAdapter(Activity activity) {
        this.activity = activity;
    	
    	// Hdpi gives 1.5 times the base 69x88 size, and xhdpi and above give twice it, e.g. 69 x 2
    	// = 138 by 88 x 2 = 176.
    	if(MyMoviesApp.isHdpi) {
    		thumbWidth = 104;
    		thumbHeight = 132;
    	} else if (MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
    		thumbWidth = 138;
    		thumbHeight = 176;
    	} else {
    		thumbWidth = 69;
    		thumbHeight = 88;
    	}
    }

    /**
     * Only one loader runs at a time; the thread clears loaderThread when it exits, so a later
     * call creates a new one.
     */
    private void startLoader() {
        if (loaderThread != null) {
            return;
        }
        loaderThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        loadSignal.await();
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (stopped) {
                        break;
                    }

                    String imageUrl;
                    synchronized (pendingUrls) {
                        imageUrl = pendingUrls.poll();
                    }
                    if (TextUtils.isEmpty(imageUrl)) {
                        loadSignal.reset();
                        continue;
                    }

                    // Load bitmap
                    Bitmap bitmap = CoverBitmaps.fetchBitmap(imageUrl, true, thumbWidth, thumbHeight);
                    // The fetch above runs with no lock held, so getBitmap on the UI thread never
                    // waits for it.
                    synchronized (bitmapCache) {
                        bitmapCache.put(imageUrl, bitmap);
                    }

                    // Checked again so no UI refresh is posted once release has begun.
                    if (stopped) {
                        break;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            SimpleThumbnailAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
                stopped = false;
                loaderThread = null;
            }
        });
        loaderThread.setPriority(Thread.NORM_PRIORITY - 2);
        loaderThread.start();
    }

    protected void release() {
        // The flag is set before signalling so the woken loader breaks out, and join makes sure
        // the loader no longer writes to the cache while it is being recycled.
        stopped = true;
        loadSignal.signal();
        try {
            if (loaderThread != null) {
                loaderThread.join();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (Map.Entry<String, Bitmap> e: bitmapCache.entrySet()) {
            if (e.getValue() != null && !e.getValue().isRecycled()) {
                e.getValue().recycle();
            }
        }
        bitmapCache.clear();
        pendingUrls.clear();
    }

    // Should be called from UI thread (for example, inside getView())
    protected Bitmap getBitmap(String imageUrl) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        synchronized (bitmapCache) {
            bitmap = bitmapCache.get(imageUrl);
        }
        startLoader();
        if (bitmap == null) {
            synchronized (pendingUrls) {
                // Rows rebind often, so a URL that is already waiting is not queued twice.
                if (!pendingUrls.contains(imageUrl)) {
                    pendingUrls.add(imageUrl);
                }
            }
            loadSignal.signal();
        }
        return bitmap;
    }
}
