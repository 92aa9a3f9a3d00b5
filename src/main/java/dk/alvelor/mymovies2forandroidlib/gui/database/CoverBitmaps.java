/*
 * Builds movie cover bitmaps by downloading images over HTTP or reading saved JPEG files, then
 * scales them, draws them onto a fixed-size canvas with an optional disc-format badge, and makes a
 * blurred copy of the front cover. init must run before covers are composed, because it fills the
 * static density, tablet, blur-size and badge state that composeCover and createBlurredCover read.
 * createCoverMap (network) and loadCoverBitmaps (disk) both pass each source bitmap through
 * createBlurredCover and composeCover, recycle the source, and return a map keyed by CoverType.
 * Other helpers download files with retries, resize saved images in place, round corners and free
 * bitmaps held by image views.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;
import app.movies.model.ImageUrls;
import app.util.AppUtils;
import app.util.BitmapBlur;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CoverBitmaps {

    /**
     * Keys of the maps returned by createCoverMap and loadCoverBitmaps, which put only
     * FRONT_COVER, BACK_COVER and BLURRED_FRONT_COVER entries.
     */
    public enum CoverType {
        FRONT_COVER, BACK_COVER, BLURRED_FRONT_COVER, BACKDROP
    }

    /**
     * Badge images keyed by disc type. init puts three entries and recycleBadges empties the map,
     * so composeCover draws a badge only for those three types and only while init has run since
     * the last recycle.
     */
    private static HashMap<MovieDatabase.DiscType,Bitmap> formatBadges = new HashMap<>(3);

    private static boolean isTablet;
    /**
     * Starts at 1 so that composeCover yields a 110x154 pixel phone canvas even before init sets
     * the real display density.
     */
    private static float density = 1;
    private static int blurSize;
    /**
     * Set by init only when densityDpi equals DENSITY_HIGH exactly; createCoverMap then tries the
     * bigThumb URLs before the medium ones.
     */
    private static boolean lowDensity;

    public static void init(Context context) {
        isTablet = context.getResources().getBoolean(R.bool.isTablet);
        density = context.getResources().getDisplayMetrics().density;
        lowDensity = context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_HIGH;
        // Side length in pixels of the square that createBlurredCover scales the cover to before
        // blurring.
        blurSize = context.getResources().getDimensionPixelSize(R.dimen.backdrop_blurred_image_size);

        formatBadges.put(MovieDatabase.DiscType.HD_DVD, BitmapFactory.decodeResource(context.getResources(), R.drawable.coverflow_hd_dvd));
        formatBadges.put(MovieDatabase.DiscType.BLU_RAY, BitmapFactory.decodeResource(context.getResources(), R.drawable.coverflow_blu_ray));
        formatBadges.put(MovieDatabase.DiscType._4K_ULTRA_HD, BitmapFactory.decodeResource(context.getResources(), R.drawable.coverflow_4k_ultra_hd));
    }

    /**
     * Recycles every badge that is still live, then clears the map so that hasBadges returns false
     * and composeCover stops drawing badges.
     */
    public static void recycleBadges() {
        for (HashMap.Entry<MovieDatabase.DiscType, Bitmap> b : formatBadges.entrySet()) {
            if (b.getValue() != null && !b.getValue().isRecycled()) {
                b.getValue().recycle();
            }
        }
        formatBadges.clear();
    }

    /**
     * Accepts width divided by height from 0.83 to 0.88 inclusive. For example, 110x130 gives
     * 0.846 and passes, while a 110x154 canvas gives 0.714 and fails.
     */
    public static boolean isCoverAspectRatio(Bitmap coverBitmap) {
        double aspectRatio = (double)coverBitmap.getWidth() / ((double)coverBitmap.getHeight() * 1d);
        return aspectRatio >= 0.83d && aspectRatio <= 0.88d;
    }

    /**
     * The OUTER blur mask makes extractAlpha return only the glow that lies outside the opaque
     * shape, and offsetXY receives the glow's position relative to the source. The glow is copied
     * to a mutable ARGB_8888 bitmap so that a Canvas can draw on it, and the source is drawn at
     * the negated offset so that it sits inside its own glow.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Bitmap createOuterBlur(Bitmap bitmap, int radius) {
        BlurMaskFilter blurFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER);

        Paint paint = new Paint();
        paint.setMaskFilter(blurFilter);

        int[] offsetXY = new int[2];
        Bitmap blurredBitmap = bitmap.extractAlpha(paint, offsetXY);
        blurredBitmap = blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (MyMoviesApp.SDK_VERSION >= Build.VERSION_CODES.KITKAT)
            blurredBitmap.setPremultiplied(true);

        // Draw the orignial image on the blurred image
        Canvas canvas = new Canvas(blurredBitmap);
        canvas.drawBitmap(bitmap, -offsetXY[0], -offsetXY[1], null);

        return blurredBitmap;
    }

    public static boolean hasBadges() {
        return formatBadges.size() > 0;
    }

    /**
     * Lists the covers directory for names of the form id_0_front.jpg, id_1_front.jpg or
     * id_2_front.jpg and returns the full path of the last name File.list gives. It returns null
     * when the directory cannot be listed or nothing matches.
     */
    public static String findFrontCover(String listItemId) {
        String filename = null;

        final File path = new File(AppSettings.getInstance().getCoversPath());
        final Pattern pattern = Pattern.compile("" + listItemId + "_[012]_front\\.jpg");
        String[] files = path.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return pattern.matcher(filename).matches();
            }
        });
        if (files != null && files.length > 0)
            filename = AppSettings.getInstance().getCoversPath() + File.separator + files[files.length - 1];

        return filename;
    }

    /**
     * Clears the view's image before recycling, so the view never draws a recycled bitmap.
     * Drawables that are not BitmapDrawable are only detached, and a null view is ignored.
     */
    public static void recycleViewBitmap(ImageView view) {
        if (view == null)
            return;

        Drawable d = view.getDrawable();
        view.setImageBitmap(null);
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            Bitmap bitmap = bd.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

    }

    /**
     * Each fetchBitmap call blocks on an HTTP request. For the front cover it tries medium, then
     * bigThumb (the order is reversed when lowDensity is set), then thumb. For the back cover it
     * tries only mediumBack and bigThumbBack. Entries are put only for non-null results, so the
     * map can be empty or partial.
     */
    public static HashMap<CoverType, Bitmap> createCoverMap(ImageUrls urls, MovieDatabase.DiscType discType) {
        HashMap<CoverType, Bitmap> coverBitmaps = new HashMap<>();

        if (urls == null)
            return coverBitmaps;

        // Create bitmaps
        Bitmap coverBitmap;
        if (lowDensity)
            coverBitmap = fetchBitmap(urls.bigThumb, false, 0, 0);
        else
            coverBitmap = fetchBitmap(urls.medium, false, 0, 0);

        // Fallback to another url if chosen is not available
        if (coverBitmap == null) {
            if (lowDensity)
                coverBitmap = fetchBitmap(urls.medium, false, 0, 0);
            else
                coverBitmap = fetchBitmap(urls.bigThumb, false, 0, 0);
        }

        if (coverBitmap == null)
            coverBitmap = fetchBitmap(urls.thumb, false, 0, 0);

        // Both derived bitmaps must be built before the source is recycled, because each method
        // reads its pixels.
        Bitmap blurredBitmap = createBlurredCover(coverBitmap);
        if (blurredBitmap != null) coverBitmaps.put(CoverType.BLURRED_FRONT_COVER, blurredBitmap);
        Bitmap frontCover = composeCover(coverBitmap, discType);
        if (frontCover != null) coverBitmaps.put(CoverType.FRONT_COVER, frontCover);
        if (coverBitmap != null && !coverBitmap.isRecycled()) coverBitmap.recycle();

        Bitmap backCoverBitmap;
        if (lowDensity)
            backCoverBitmap = fetchBitmap(urls.bigThumbBack, false, 0, 0);
        else
            backCoverBitmap = fetchBitmap(urls.mediumBack, false, 0, 0);

        // Fallback to another url if chosen is not available
        if (backCoverBitmap == null) {
            if (lowDensity)
                backCoverBitmap = fetchBitmap(urls.mediumBack, false, 0, 0);
            else
                backCoverBitmap = fetchBitmap(urls.bigThumbBack, false, 0, 0);
        }

        // The frontCover variable is reused here to hold the composed back cover.
        frontCover = composeCover(backCoverBitmap, discType);
        if (frontCover != null) coverBitmaps.put(CoverType.BACK_COVER, frontCover);
        if (backCoverBitmap != null && !backCoverBitmap.isRecycled()) backCoverBitmap.recycle();

        return coverBitmaps;
    }

    /**
     * Scans cover size ids from FULL_SIZE down to THUMBNAIL and keeps the first existing file for
     * each side, so the largest saved size wins. It stops as soon as both sides are found. A side
     * with no file adds no entry, and only the front gets a blurred copy.
     */
    public static HashMap<CoverType, Bitmap> loadCoverBitmaps(Context context, String listItemId, MovieDatabase.DiscType discType, int width, int height) {
        HashMap<CoverType, Bitmap> coverBitmaps = new HashMap<>();

        // Prefer higher resolution covers
        String bitmapFileFront = "";
        String bitmapFileBack = "";
        for (int cover = MovieDatabase.CoverSize.FULL_SIZE.getId(); cover >= MovieDatabase.CoverSize.THUMBNAIL.getId(); cover--) {
            if (TextUtils.isEmpty(bitmapFileBack)) {
                String file = AppSettings.getInstance().getCoversPath() + File.separator + listItemId + "_" + cover + "_back.jpg";
                if (new File(file).exists()) bitmapFileBack = file;
            }

            if (TextUtils.isEmpty(bitmapFileFront)) {
                String file = AppSettings.getInstance().getCoversPath() + File.separator + listItemId + "_" + cover + "_front.jpg";
                if (new File(file).exists()) bitmapFileFront = file;
            }

            if (!TextUtils.isEmpty(bitmapFileBack) && !TextUtils.isEmpty(bitmapFileFront))
                break;
        }

        if (!TextUtils.isEmpty(bitmapFileFront)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the image dimensions without allocating pixels, so
            // AppUtils.calculateInSampleSize can choose a downsampling factor for the requested
            // width and height before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapFileFront, options);

            // Calculate inSampleSize
            int sampleSize = AppUtils.calculateInSampleSize(options, width, height);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            Bitmap front = BitmapFactory.decodeFile(bitmapFileFront, options);
            Bitmap blurred = createBlurredCover(front);
            if (blurred != null)
                coverBitmaps.put(CoverType.BLURRED_FRONT_COVER, blurred);

            Bitmap frontCover = composeCover(front, discType);
            if (frontCover != null)
                coverBitmaps.put(CoverType.FRONT_COVER, frontCover);

            // The decoded front is recycled only after both the blurred copy and the composed
            // cover have been drawn from it.
            if (front != null && !front.isRecycled()) front.recycle();
        }

        if (!TextUtils.isEmpty(bitmapFileBack)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapFileBack, options);

            // Calculate inSampleSize
            int sampleSize = AppUtils.calculateInSampleSize(options, width, height);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            Bitmap backCover = BitmapFactory.decodeFile(bitmapFileBack, options);
            Bitmap composedBackCover = composeCover(backCover, discType);
            if (composedBackCover != null)
                coverBitmaps.put(CoverType.BACK_COVER, composedBackCover);

            if (backCover != null && !backCover.isRecycled()) backCover.recycle();
        }

        return coverBitmaps;
    }

    /**
     * Squashes the cover to a blurSize square, ignoring its aspect ratio, and blurs it with radius
     * 10. On success it returns BitmapBlur's result as is. If blurring throws, the exception is
     * printed, the scaled copy is recycled and null is returned, as it is for a null input.
     */
    private static Bitmap createBlurredCover(Bitmap coverBitmap) {
        if (coverBitmap == null)
            return null;

        Bitmap smallerBackdrop = Bitmap.createScaledBitmap(coverBitmap, blurSize, blurSize, false);
        try {
            Bitmap blurredBitmap = BitmapBlur.blurBitmap(smallerBackdrop, 10);

            return blurredBitmap;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if (smallerBackdrop != null && !smallerBackdrop.isRecycled()) smallerBackdrop.recycle();

        return null;
    }

    /**
     * Draws onto a new canvas of 110x154 density-scaled pixels, doubled on tablets. With density 2
     * on a phone the canvas is 220x308. For disc types other than DVD and UNDEFINED whose source
     * has cover proportions, the cover is shrunk to 220x266 and placed at y 37, leaving the top
     * strip for the badge. The input stays owned by the caller. Null is returned if allocation or
     * scaling throws, and a partly built canvas is recycled first.
     */
    private static Bitmap composeCover(Bitmap backCover, MovieDatabase.DiscType discType) {
        if (backCover == null)
            return null;

        float scale = 1;
        if (isTablet) scale = 2f;

        int backCoverW = (int)(110.0f * density * scale);
        int backCoverH = (int)(154.0f * density * scale);
        int backCoverX = 0, backCoverY = 0;

        // Leave room for the disc format badge at the top
        if ((discType != MovieDatabase.DiscType.DVD && discType != MovieDatabase.DiscType.UNDEFINED) && isCoverAspectRatio(backCover)) {
            // The x offset always evaluates to 0, so only the top edge moves.
            backCoverX = (int)(0 * density * scale);
            backCoverY = (int)(density * 18.7 * scale);
            backCoverW = (int)(110.0f * density * scale);
            backCoverH = (int)(density * 133.1 * scale);
        }

        // The canvas size does not depend on the badge case. Only the cover's placement and height
        // change.
        int bitmapW = (int)(110.0f * density * scale);
        int bitmapH = (int)(154.0f * density * scale);
        Rect destRect = new Rect(0, 0, bitmapW, bitmapH);

        Bitmap cover = null;
        try {
            cover = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createScaledBitmap(backCover, backCoverW, backCoverH, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (cover != null && !cover.isRecycled()) cover.recycle();
            return null;
        }

        Canvas canvas = new Canvas(cover);

        // The badge is stretched over the whole canvas before the cover is drawn on top, so only
        // the part the cover leaves uncovered stays visible. When the cover fills the canvas, the
        // badge is fully hidden.
        if (formatBadges.containsKey(discType))
            canvas.drawBitmap(formatBadges.get(discType), null, destRect, null);

        canvas.drawBitmap(scaledBitmap, backCoverX, backCoverY, null);

        scaledBitmap.recycle();
        return cover;
    }

    /**
     * Paints an opaque rounded rectangle, then draws the bitmap with SRC_IN, so source pixels
     * survive only where the rectangle was painted and the corners become transparent. Only the
     * alpha of the paint colour matters. A null input returns null.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int roundPixels) {
        Bitmap roundPortraitImage = null;
        if (bitmap != null) {
            // Create a new bitmap and a new canvas to draw on it
            roundPortraitImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundPortraitImage);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = (float)roundPixels;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);						// Erase canvas

            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Draw our bitmap using the paint
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }

        return roundPortraitImage;
    }

    /**
     * Decodes the HTTP response body directly into a bitmap. IOException and OutOfMemoryError are
     * printed and produce null, and the finally block closes the stream and connection whether or
     * not the earlier close ran. An empty or null URL returns null without connecting.
     */
    public static Bitmap fetchBitmap(String bitmapUrl, boolean resize, int width, int height) {
        if (TextUtils.isEmpty(bitmapUrl))
            return null;

        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(bitmapUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.connect();

            inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (connection != null)
                connection.disconnect();
        }

        Integer scaledWidth = 0;
        Integer scaledHeight = 0;
        // Size the image down
        if (bitmap != null && resize) {
            Integer bmwidth = bitmap.getWidth();
            Integer bmheight = bitmap.getHeight();
            int startX = 0, startY = 0;

            if (((double)bmwidth / (double)width) > ((double)bmheight / (double)height)) {
                scaledWidth = (int)Math.floor((bmwidth.doubleValue() * ((float)height / bmheight)));
                scaledHeight = height;
                startX = Math.round(((scaledWidth - width) / 2) * -1);
            } else {
                scaledWidth = width;
                scaledHeight = (int)Math.floor((bmheight.doubleValue() * (float)width / (float)bmwidth.intValue()));
                startY = Math.round(((scaledHeight - height) / 2) * -1);
            }
            Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);

            final Paint paint = new Paint();
            final Rect destRect = new Rect(startX, startY, scaledWidth, scaledHeight);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, null, destRect, paint);

            // Clean up
            if (!bitmap.isRecycled()) bitmap.recycle();
            bitmap = scaled;
        }

        return bitmap;
    }

    /**
     * Makes up to three attempts and stops at the first success. Each attempt creates the parent
     * directories (everything before the last '/') and an empty target file, reads the whole
     * response into memory in 50-byte chunks, and only then writes the file in one call. Any
     * exception moves on to the next attempt. Because the empty file is created before reading, it
     * can remain when all attempts fail.
     */
    public static boolean downloadFile(String fileUrl, String filename) {
        final int retryCount = 3;
        boolean success = false;

        for (int retry = 0; retry < retryCount; retry++) {
            try {
                URL url = new URL(fileUrl);
                int pathIndex = filename.lastIndexOf('/');
                final File path = new File(pathIndex >= 0 ? filename.substring(0, pathIndex) : "");
                if (!path.exists())
                    path.mkdirs();
                File file = new File(filename);
                if (file.exists() == false)
                    file.createNewFile();

                URLConnection ucon = url.openConnection();
                InputStream instream = ucon.getInputStream();
                BufferedInputStream bif = new BufferedInputStream(instream, 8192);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                try {
                    // Use a buffer, 50 bytes
                    int bytesRead = 0;
                    byte[] byteBuffer = new byte[50];
                    while ((bytesRead = bif.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                        buffer.write(byteBuffer, 0, bytesRead);
                    }
                } finally {
                    bif.close();
                }
                FileOutputStream fileOutput = new FileOutputStream(file);
                try {
                    fileOutput.write(buffer.toByteArray());
                } finally {
                    fileOutput.close();
                }
                success = true;
                break;
            } catch (Exception ex) {
                // Retry on failure
            }
        }

        return success;
    }

    /**
     * Loads the file through AppUtils.loadScaledBitmap, fits it into width x height with
     * scaleBitmap, and overwrites the same path as a JPEG at quality 85. It returns an empty
     * string on success and a message naming the path when the file cannot be decoded or any step
     * throws. Both bitmaps are recycled on the error path.
     */
    public static String resizeImageFile(String filename, int width, int height) {
        Bitmap bmp = null, scaled = null;

        String errorMessage = "";
        try {
            // Creates Bitmap object from full image file
            bmp = AppUtils.loadScaledBitmap(filename, width, height);
            if (bmp != null) {
                // Resize
                scaled = scaleBitmap(bmp, width, height);
                if (!bmp.isRecycled()) bmp.recycle();

                // Write to file
                if (scaled != null) {
                    FileOutputStream out = new FileOutputStream(filename);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    out.close();

                    if (!scaled.isRecycled()) scaled.recycle();
                }
            } else {
                errorMessage = String.format("Failed to open bitmap from file path: \"%s\"", filename);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            if (scaled != null && !scaled.isRecycled()) scaled.recycle();

            errorMessage = String.format("Failed to resize bitmap from file path: \"%s\"", filename);
        }

        return errorMessage;
    }

    /**
     * Fits the bitmap inside width x height while keeping its aspect ratio, and never enlarges it.
     * A 1000x500 source in a 400x400 box is narrowed to 400x200, and the height check then leaves
     * it unchanged. A 300x900 source passes the width check and becomes floor(300*400/900) = 133
     * wide by 400 high. The input is not recycled here, and the result is always a new bitmap.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();

        if (newWidth > width) {
            Integer origW = newWidth, origH = newHeight;
            double scaledH = ((float)width * origH.doubleValue() / origW.doubleValue());
            newWidth = width;
            newHeight = (int)Math.floor(scaledH);
        }

        if (newHeight > height) {
            Integer origW = newWidth, origH = newHeight;
            double scaledW = (origW.doubleValue() * ((float)height / origH.intValue()));
            newWidth = (int)Math.floor(scaledW);
            newHeight = height;
        }

        Bitmap scaled = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);

        final Paint paint = new Paint();
        final Rect destRect = new Rect(0, 0, newWidth, newHeight);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, destRect, paint);

        return scaled;
    }

}
