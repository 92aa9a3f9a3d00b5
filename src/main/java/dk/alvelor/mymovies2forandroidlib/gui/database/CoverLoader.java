/*
 * Loads movie cover bitmaps on one background thread and hands each finished bitmap to its view on
 * the thread that built the loader. Callers queue a view with a cover through load. The newest
 * request for a view replaces any older one, and is kept in a map plus a FIFO queue that share the
 * map's lock. The worker waits on a Signal that resume, pause, release and load (after defer) open
 * or close. It takes the next view, loads the bitmap through CoverImageLoader, may frame it in a
 * disc-case picture, then posts the display step to the Handler. The mode given at construction
 * decides how the bitmap is placed into the view.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.Signal;

import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class CoverLoader {
    public enum CoverMode {COVER_FOR_LIST_MODE, COVER_FOR_WALL_MODE_SHELF_STYLE, COVER_FOR_WALL_MODE_FLAT_STYLE, COVER_FOR_TITLES_FLOW_STYLE}

    /**
     * Bound to the looper of the thread that constructs the loader, so the runnables posted by
     * showCover touch views on that thread rather than on the worker.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the pending loader for each view; a second load for the same view overwrites the
     * first, so only the latest cover is shown. Locked together with viewQueue.
     */
    private final HashMap<View, CoverImageLoader> requests = new HashMap<>();
    /**
     * Views in the order they await a cover; load removes a view before re-adding it, so each view
     * appears at most once.
     */
    private final Queue<View> viewQueue = new LinkedList<>();
    private Thread workerThread = null;
    /**
     * Set by defer; the next load wakes the worker and clears it.
     */
    private boolean paused = false;
    private CoverWorker worker = null;
    /**
     * Raised by suspendFor and lowered again by its timer task.
     */
    private boolean delayed = false;
    private final CoverMode mode;
    private final Context context;
    private final int width;
    private final int height;
    private BitmapDrawable dvdDrawable;
    private BitmapDrawable hdDvdDrawable;
    private BitmapDrawable blurayDrawable;
    private BitmapDrawable ultraHdDrawable;

    /**
     * The worker thread starts at once, but it only does work once its Signal is opened by
     * resumeWorker, suspendFor or a load after defer.
     */
    public CoverLoader(final CoverMode mode, final Context context, final int width, final int height) {
        this.mode = mode;
        this.context = context;
        this.width = width;
        this.height = height;
        this.worker = new CoverWorker();
        this.workerThread = new Thread(worker);
        this.workerThread.start();

        // Shelf style prebuilds one empty case per disc type; with a null picture composeCover
        // draws only the under and over layers. The other modes leave these four fields null.
        if (mode == CoverLoader.CoverMode.COVER_FOR_WALL_MODE_SHELF_STYLE) {
            this.dvdDrawable = new BitmapDrawable(this.context.getResources(), composeCover(MovieDatabase.DiscType.DVD, null));
            this.hdDvdDrawable = new BitmapDrawable(this.context.getResources(), composeCover(MovieDatabase.DiscType.HD_DVD, null));
            this.blurayDrawable = new BitmapDrawable(this.context.getResources(), composeCover(MovieDatabase.DiscType.BLU_RAY, null));
            this.ultraHdDrawable = new BitmapDrawable(this.context.getResources(), composeCover(MovieDatabase.DiscType._4K_ULTRA_HD, null));
        }
    }

    public BitmapDrawable getDvdDrawable() {
        return dvdDrawable;
    }

    public BitmapDrawable getHdDvdDrawable() {
        return hdDvdDrawable;
    }

    public BitmapDrawable getUltraHdDrawable() {
        return ultraHdDrawable;
    }

    /**
     * stop is set before resume so the woken worker sees the flag right after its await and exits
     * without loading. The four case bitmaps are recycled only if present and not already
     * recycled.
     */
    public void release() {
        if (worker != null) {
            worker.stop();
            worker.resume(); // unblock
            worker = null;
            workerThread = null;
        }

        if (dvdDrawable != null && dvdDrawable.getBitmap() != null && !dvdDrawable.getBitmap().isRecycled()) {
            dvdDrawable.getBitmap().recycle();
        }

        if (hdDvdDrawable != null && hdDvdDrawable.getBitmap() != null && !hdDvdDrawable.getBitmap().isRecycled()) {
            hdDvdDrawable.getBitmap().recycle();
        }

        if (blurayDrawable != null && blurayDrawable.getBitmap() != null && !blurayDrawable.getBitmap().isRecycled()) {
            blurayDrawable.getBitmap().recycle();
        }

        if (ultraHdDrawable != null && ultraHdDrawable.getBitmap() != null && !ultraHdDrawable.getBitmap().isRecycled()) {
            ultraHdDrawable.getBitmap().recycle();
        }
    }

    /**
     * Does not stop the worker itself; it only arranges for the next load to signal it.
     */
    public void defer() {
        paused = true;
    }

    public void pauseWorker() {
        if (worker != null) {
            worker.pause();
        }
    }

    public BitmapDrawable getBlurayDrawable() {
        return blurayDrawable;
    }

    public CoverMode getMode() {
        return mode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void load(final View view, final String cover) {
        load(view, cover, MovieDatabase.DiscType.UNDEFINED);
    }

    /**
     * Under the lock the map entry and the queue position are updated together. For example,
     * load(A), load(B), load(A) leaves the queue as B, A, with A mapped to the third request.
     * Starting the thread again throws IllegalThreadStateException once it has been started, which
     * is swallowed.
     */
    public void load(final View view, final String cover, final MovieDatabase.DiscType item) {
        CoverImageLoader loader = new CoverImageLoader(this, cover, item);

        synchronized (requests) {
            if (requests.containsKey(view)) {
                requests.remove(view);
            }

            requests.put(view, loader);

            if (viewQueue.contains(view)) {
                viewQueue.remove(view);
            }

            viewQueue.add(view);
        }

        if (!workerThread.isAlive()) {
            try {
                workerThread.start();
            } catch (IllegalThreadStateException e) {
                //Already running
            }
        }

        if (paused) {
            worker.resume();
            paused = false;
        }
    }

    public void resumeWorker() {
        if (worker != null) {
            worker.resume();
        }
    }

    /**
     * Wakes the worker and keeps delayed true for the given number of milliseconds; each call
     * schedules its own Timer.
     */
    public void suspendFor(final int millisecond) {
        if (worker == null) {
            return;
        }

        delayed = true;
        worker.resume();

        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        delayed = false;
                    }
                },
                millisecond
        );
    }

    /**
     * Runnable run on workerThread; it consumes the shared requests and viewQueue and posts
     * results through handler.
     */
    private class CoverWorker implements Runnable {
        private boolean stopped = false;

        private final Signal loader = new Signal(false);

        public void resume() {
            loader.signal();
        }

        public void pause() {
            loader.reset();
        }

        public void stop() {
            stopped = true;
        }

        /**
         * Each pass waits on the signal, checks stopped again, then either sleeps 400 ms when
         * nothing is queued or handles exactly one view.
         */
        @Override
        public void run() {
            while (!stopped) {
                if (requests.size() == 0 || delayed) {
                }

                try {
                    loader.await();
                } catch (InterruptedException e) {
                    break;
                }

                // release sets stopped before signalling, so this exit stops a loop woken only to
                // shut down.
                if (stopped) {
                    break;
                }

                if (requests.size() == 0) {
                    // Nothing queued; wait a little before checking again.
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                    }
                } else {
                    CoverImageLoader loader;
                    View view;

                    // Poll and lookup happen under the same lock that load uses, so the view and
                    // its map entry are taken together and a concurrent load cannot split them.
                    synchronized (requests) {
                        view = viewQueue.poll();
                        loader = requests.get(view);

                        if (loader != null) {
                            requests.remove(view);
                        }
                    }

                    // Decoding runs outside the lock, so callers of load are not blocked while a
                    // cover is read.
                    Bitmap bitmap = loadBitmap(loader);

                    showCover(view, bitmap);
                }

                if (stopped) {
                    break;
                }
            }
        }

        /**
         * Returns null when there is no loader or nothing could be decoded. In shelf mode a
         * decoded picture with a known disc type is wrapped in its case, and composeCover recycles
         * the original.
         */
        private Bitmap loadBitmap(CoverImageLoader loader) {
            Bitmap b = null;

            if (loader != null) {
                b = loader.loadBitmap();
                MovieDatabase.DiscType item = loader.getItem();

                if (mode == CoverMode.COVER_FOR_WALL_MODE_SHELF_STYLE && (item != MovieDatabase.DiscType.UNDEFINED) && (b != null)) {
                    b = composeCover(item, b);
                }
            }

            return b;
        }

        /**
         * A null bitmap only reveals the title text, and only in shelf mode. Otherwise the title
         * is hidden and the bitmap is placed according to the mode.
         */
        private void showCover(final View view, final Bitmap b) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            View title = view.findViewById(com.facebook.R.id.title);
                            if (b == null) {
                                if ((mode == CoverMode.COVER_FOR_WALL_MODE_SHELF_STYLE) && title != null) {
                                    title.setVisibility(View.VISIBLE);
                                }
                            } else {

                                if (title != null) {
                                    title.setVisibility(View.GONE);
                                }

                                // List mode needs the view to be an ImageView; flat and
                                // titles-flow modes need a RelativeLayout holding the thumb views.
                                switch (mode) {

                                    case COVER_FOR_LIST_MODE:
                                        ((ImageView) view).setImageBitmap(b);
                                        view.startAnimation(AnimationFactory.fadeInShow(view, 150L));
                                        break;
                                    case COVER_FOR_WALL_MODE_SHELF_STYLE:
                                        Drawable cover = new BitmapDrawable(context.getResources(), b);
                                        view.setBackground(cover);
                                        break;
                                    case COVER_FOR_WALL_MODE_FLAT_STYLE:
                                        applyCover(b, (RelativeLayout) view, true);
                                        break;
                                    case COVER_FOR_TITLES_FLOW_STYLE:
                                        RelativeLayout relativeLayout = (RelativeLayout) view;
                                        applyCover(b, relativeLayout, false);
                                        relativeLayout.requestLayout();
                                        break;
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Picks the under and over drawables and the cover rectangle on a 64x80 grid scaled to the
     * loader's size, using integer division. At 128x160 the DVD frame gives left 12, top 8,
     * 104x144, and the other frame gives left 8, top 28, 112x124.
     */
    private Bitmap composeCover(MovieDatabase.DiscType item, Bitmap coverPic) {
        int under, over;
        int left, top, width, height;

        // A picture without cover proportions gets the DVD frame even for HD DVD, Blu-ray or 4K
        // Ultra HD.
        if ((item == MovieDatabase.DiscType.DVD) || (item == MovieDatabase.DiscType.UNDEFINED) || ((coverPic != null) && !CoverBitmaps.isCoverAspectRatio(coverPic))) {
            // DVD, unknown type or a picture without cover proportions
            left = 6 * this.width / 64;
            top = 4 * this.height / 80;
            width = 52 * this.width / 64;
            height = 72 * this.height / 80;

            under = R.drawable.dvd_under_small;
            over = R.drawable.dvd_over_small;
        } else {
            left = 4 * this.width / 64;
            top = 14 * this.height / 80;
            width = 56 * this.width / 64;
            height = 62 * this.height / 80;

            // HD DVD, Blu-ray or 4K Ultra HD
            if (item == MovieDatabase.DiscType.HD_DVD) {
                under = R.drawable.hddvd_under_small;
                over = R.drawable.hddvd_over_small;
            } else if (item == MovieDatabase.DiscType.BLU_RAY) {
                under = R.drawable.bluray_under_small;
                over = R.drawable.bluray_over_small;
            } else if (item == MovieDatabase.DiscType._4K_ULTRA_HD) {
                under = R.drawable.ultrahd_under_small;
                over = R.drawable.ultrahd_over_small;
            } else {
                // Any other disc type yields no bitmap, so showCover treats it like a missing
                // cover.
                return null;
            }
        }

        Rect fullImageRect = new Rect(0, 0, this.width, this.height);
        Bitmap b = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        Bitmap bUnder = BitmapFactory.decodeResource(this.context.getResources(), under);
        Bitmap bOver = BitmapFactory.decodeResource(this.context.getResources(), over);
        Canvas c = new Canvas(b);

        // The under layer is stretched over the full size, the cover is drawn at left/top, then
        // the over layer covers both.
        c.drawBitmap(bUnder, null, fullImageRect, null);

        if (coverPic != null) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(coverPic, width, height, true);
            c.drawBitmap(scaledBitmap, left, top, null);

            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }

            // The caller's picture is recycled here, so the caller must not use it after this
            // call.
            if (coverPic != null && !coverPic.isRecycled()) {
                coverPic.recycle();
            }
        }

        c.drawBitmap(bOver, null, fullImageRect, null);

        bUnder.recycle();
        bOver.recycle();

        return b;
    }

    /**
     * The thumb's tag must be a DiscType. When a disc backdrop exists, the cover goes in the thumb
     * over that backdrop. Otherwise the cover fills the background view and the thumb is hidden.
     */
    private void applyCover(Bitmap bitmap, RelativeLayout rl, boolean anim) {
        ImageView thumb = (ImageView) rl.findViewById(R.id.thumb);
        ImageView background = (ImageView) rl.findViewById(R.id.thumb_background);
        int backgroundId = backgroundFor(bitmap, (MovieDatabase.DiscType) thumb.getTag());
        boolean hasBackground = backgroundId != 0;

        if (hasBackground) {
            background.setImageResource(backgroundId);
            thumb.setImageBitmap(bitmap);
            thumb.setVisibility(View.VISIBLE);
        } else {
            background.setImageBitmap(bitmap);
            thumb.setImageBitmap(null);
            thumb.setVisibility(View.INVISIBLE);
        }

        background.setVisibility(View.VISIBLE);

        if (anim) {
            background.startAnimation(AnimationFactory.fadeInShow(background, 150L));
            if (hasBackground) {
                thumb.startAnimation(AnimationFactory.fadeInShow(thumb, 150L));
            }
        }
    }

    /**
     * Returns 0 for no backdrop. Only pictures with cover proportions tagged HD DVD, Blu-ray or 4K
     * Ultra HD get one.
     */
    private int backgroundFor(Bitmap cover, MovieDatabase.DiscType format) {
        int id = 0;

        if (CoverBitmaps.isCoverAspectRatio(cover)) {
            switch (format) {
                case HD_DVD:
                    id = R.drawable.bg_hddvd;
                    break;
                case BLU_RAY:
                    id = R.drawable.bg_blu_ray;
                    break;
                case _4K_ULTRA_HD:
                    id = R.drawable.bg_4k_ultra_hd;
                    break;
                default:
                    id = 0;
            }
        }

        return id;
    }

    public interface CoverCallback {
        void onStart();

        void onStop();

        void onPauseLoading();

        void onFinish();

        void onDelay(int millisecond);
    }
}
