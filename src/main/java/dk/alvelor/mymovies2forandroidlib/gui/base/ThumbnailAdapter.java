/*
 * Base adapter that supplies row thumbnails without blocking the UI thread. On a miss, getBitmap
 * adds the URL to a pending list and signals a single worker thread; on a hit it answers from a
 * URL-keyed bitmap map. The worker waits on loadSignal, takes the oldest URL, fetches it at a size
 * chosen from the screen density and stores it. It then asks the activity to run
 * notifyDataSetChanged on its UI thread, which makes getView call getBitmap again. release ends
 * the worker, waits for it, then recycles every cached bitmap and empties both collections.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ThumbnailAdapter extends BaseAdapter {
    private final HashMap<String, Bitmap> bitmapCache;
    private final LinkedList<String> pendingUrls;
    private final Signal loadSignal;
    private Thread loaderThread;
    private boolean stopped;
    /**
     * Thumbnail size in pixels passed to the fetch: 69x88 by default, 104x132 on hdpi, 138x176 on
     * xhdpi and above.
     */
    private final int thumbWidth, thumbHeight;
    private final Activity activity;

    protected ThumbnailAdapter(@NotNull Activity mActivity) {
        loadSignal = new Signal(true);
        pendingUrls = new LinkedList<String>();
        bitmapCache = new HashMap<String, Bitmap>();

        activity = mActivity;
        if (MyMoviesApp.isHdpi) {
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

    @SuppressWarnings("ConstantConditions")
    private void startLoader() {
        if (loaderThread != null) {
            return;
        }
        loaderThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                while (true) {
                    try {
                        // An interrupt is only printed; the loop then checks stopped just as after
                        // a normal wake-up.
                        loadSignal.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!stopped) {
                        String imageUrl;
                        synchronized (pendingUrls) {
                            imageUrl = pendingUrls.poll();
                        }
                        // With nothing left to load, resetting loadSignal makes the next await
                        // wait for getBitmap to signal again instead of looping on an empty list.
                        if (TextUtils.isEmpty(imageUrl)) {
                            loadSignal.reset();
                            continue;
                        }
                        // Load bitmap
                        Bitmap bitmap = CoverBitmaps.fetchBitmap(imageUrl, true, thumbWidth, thumbHeight);
                        synchronized (bitmapCache) {
                            bitmapCache.put(imageUrl, bitmap);
                        }
                    } else {
                        break;
                    }
                    if (!stopped) {
                        // Adapter notifications must run on the UI thread, hence runOnUiThread;
                        // one notification is posted per loaded URL.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                ThumbnailAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } else {
                        break;
                    }
                }
                // Cleared so the next startLoader can create a new worker.
                stopped = false;
                loaderThread = null;
            }
        });
        // Priority 3 (NORM_PRIORITY 5 minus 2) keeps loading below the UI thread.
        loaderThread.setPriority(Thread.NORM_PRIORITY - 2);
        loaderThread.start();
    }

    @SuppressWarnings("ConstantConditions")
    protected final void release() {
        stopped = true;
        loadSignal.signal();
        try {
            if (loaderThread != null) {
                // Joining first means no bitmap is recycled while the worker may still be adding
                // to the map.
                loaderThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (Map.Entry<String, Bitmap> e : bitmapCache.entrySet()) {
            if (e.getValue() != null && !e.getValue().isRecycled()) {
                e.getValue().recycle();
            }
        }
        bitmapCache.clear();
        pendingUrls.clear();
    }

    // Should be called from UI thread (for example, inside getView())
    @Nullable
    protected final Bitmap getBitmap(@Nullable String imageUrl) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        synchronized (bitmapCache) {
            bitmap = bitmapCache.get(imageUrl);
        }
        // Called even on a cache hit; it returns at once when a worker already exists.
        startLoader();
        if (bitmap == null) {
            synchronized (pendingUrls) {
                if (!pendingUrls.contains(imageUrl)) {
                    pendingUrls.add(imageUrl);
                }
            }
            loadSignal.signal();
        }
        return bitmap;
    }
}
