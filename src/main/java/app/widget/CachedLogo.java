package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;

/**
 * Holds a logo, given either as a drawable resource id or as a bitmap, and loads it on demand.
 *
 * A checksum over the middle pixel row can be supplied to validate resource images.
 */
@SuppressLint("ViewConstructor")
public class CachedLogo {
    
    /**
     * This is the resource id of the logo to be shown. The value can be 0, indicating that it is
     * not defined and does not have a graphic associated.
     */
    private int resourceId = 0;

    /**
     * Alternately, the logo can come from a bitmap, which takes precedence over the resource id.
     */
    private Bitmap bitmap = null;
    
    /**
     * The expected checksum of the middle pixel row of the resource image.
     */
    private int checksum = 0;
    
    /**
     * A flag to enable checking of the checksum against the decoded resource.
     */
    private boolean validateLogo = false;
    
    /**
     * Soft reference to the bitmap decoded from the resource, so the garbage collector may
     * reclaim it.
     */
    private SoftReference<Bitmap> cachedBitmap = null;
    
    /**
     * Supply the resource id for this logo item.
     *
     * @param resourceId the id to use.
     */
    public CachedLogo(int resourceId) { this.resourceId = resourceId; }
    
    /**
     * Supply the resource id and the checksum for the image. This checksum is computed over the
     * middle row of pixels of the unscaled image.
     *
     * @param resourceId the id to use.
     * @param checksum   the checksum to confirm that this is the correct image.
     */
    public CachedLogo(int resourceId, int checksum) {
        // The checksum is stored, but validateLogo stays false, so loadBitmap does not check it.
        this.resourceId = resourceId;
        this.checksum = checksum;
        this.validateLogo = false;
    }
    
    /**
     * Supply a preloaded bitmap for this logo item.
     *
     * @param bitmap the bitmap to use.
     */
    public CachedLogo(Bitmap bitmap) { this.bitmap = bitmap; }
    
    /**
     * Compute the checksum by multiplying each pixel by a constant and summing the results.
     *
     * @param pixels the array of pixels to operate on.
     * @return the checksum to use.
     */
    private int computeChecksum(int[] pixels) {
        int sum = 0;
        for (int i : pixels) {
            // Multiplication and addition wrap around in 32-bit int arithmetic, so the sum never
            // overflows with an exception and its value depends on pixel order only through the
            // sum.
            sum += i * 0x9e3779b1;
        }
        return sum;
    }
    
    /**
     * Verify that the checksum of the middle pixel row matches the expected value.
     */
    private void verifyChecksum(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Reads exactly one row of width pixels at height / 2; a 9-pixel-high image uses row 4.
        int[] pixels = new int[width];
        bitmap.getPixels(pixels, 0, width, 0, height / 2, width, 1);
        if (computeChecksum(pixels) != checksum) {
            // An unchecked exception reaches the caller of getBitmap and from there showLogo.
            throw new RuntimeException("Invalid logo image");
        }
    }
    
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
        this.cachedBitmap = null;
    }

    /**
     * Return a bitmap.
     *
     * @param context the context to use for retrieval.
     * @return the bitmap returned, which may be null.
     */
    public Bitmap getBitmap(Context context) {
        // A preexisting Bitmap is returned as it is. It is NOT validated.
        if (bitmap != null) {
            return bitmap;
        }
        // Otherwise load it from the resource, using the cache when possible.
        return loadBitmap(context, resourceId);
    }
    
    public void setBitmap(Bitmap bitmap) {
        // Set the bitmap and also release any soft reference.
        this.bitmap = bitmap;
        // Drops the cached decode so that a later null bitmap makes loadBitmap decode the resource
        // again.
        this.cachedBitmap = null;
    }

    /**
     * Read the bitmap from the resource and return it.
     *
     * @param context the context to use
     * @param resourceId the resource id to decode
     * @return the bitmap to use, or null if there is no resource.
     */
    private Bitmap loadBitmap(Context context, int resourceId) {
        // Use the cached bitmap if it exists.
        if (cachedBitmap != null && cachedBitmap.get() != null) {
            // get() is called twice; the garbage collector can clear the reference between the two
            // calls, so this may still return null.
            return cachedBitmap.get();
        }
        // A resource id of 0 means no graphic, so nothing is decoded.
        if (resourceId > 0) {
            if (validateLogo) {
                // Decode the unscaled image so the checksum is computed over the original pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap rowBitmap = BitmapFactory.decodeResource(
                        context.getResources(),
                        resourceId,
                        options
                );
                // Only ARGB_8888 images are checked; other configurations skip verification.
                if (rowBitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
                    // Verify that the checksum matches the expected value.
                    verifyChecksum(rowBitmap);
                }
            }
            // Decode the resource with the default density scaling and cache it.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // The unscaled bitmap used for validation is not cached; only the density-scaled one
            // is.
            cachedBitmap = new SoftReference<>(bitmap);
            return bitmap;
        }
        if (validateLogo) {
            throw new RuntimeException("Invalid logo image");
        }
        return null;
    }
}
