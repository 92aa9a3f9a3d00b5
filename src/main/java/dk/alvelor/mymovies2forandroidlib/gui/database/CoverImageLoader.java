/*
 * Loads one disc item's cover picture from the covers folder into a Bitmap sized for the
 * CoverLoader it was built with. loadBitmap finds the file, reads its bounds unless the layout is
 * in shelf-style wall mode, picks a power-of-two sample size from the layout's width and height,
 * then decodes in RGB_565. It returns null for an empty cover name, a missing file or a failed
 * decode.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

public class CoverImageLoader {

	private final CoverLoader layout;
	private final String coverName;
	private final MovieDatabase.DiscType item;

	public CoverImageLoader(final CoverLoader layout, final String coverName, final MovieDatabase.DiscType anItem) {
		this.layout = layout;
		this.coverName = coverName;
		this.item = anItem;
	}

	public MovieDatabase.DiscType getItem() {
		return this.item;
	}

	public Bitmap loadBitmap() {
		if (TextUtils.isEmpty(this.coverName) == true)
			return null;

		final String coverFileFullPath = findCoverFile(this.coverName);

		if (TextUtils.isEmpty(coverFileFullPath) == true) {
			return(null);
		}

		int sampleSize = 1;

		BitmapFactory.Options options = null;

		// In shelf-style wall mode the bounds pass is skipped and sampleSize stays 1, so the cover
		// is decoded at full resolution.
		if (this.layout.getMode() != CoverLoader.CoverMode.COVER_FOR_WALL_MODE_SHELF_STYLE) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(coverFileFullPath, options);
			sampleSize = calculateSampleSize(options, this.layout.getWidth(), this.layout.getHeight());
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888, and dithering softens its
		// lower colour depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;

		try {
			return BitmapFactory.decodeFile(coverFileFullPath, options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Doubles the sample size while both halved dimensions still exceed the request, so the
	 * decoded image stays at least as large as asked. For a 1600x1200 image and 200x150: halves of
	 * 800x600 give 2, then 400x300 gives 4, and 200 is not above 200, so 4 is returned and 400x300
	 * is decoded.
	 */
	private int calculateSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
		int sampleSize = 1;

		try {
			int height = options.outHeight;
			int width = options.outWidth;

			if (height > requiredHeight || width > requiredWidth) {
				int halfHeight = height / 2;
				int halfWidth = width / 2;

				while (((halfHeight / sampleSize) > requiredHeight) && ((halfWidth / sampleSize) > requiredWidth)) {
					sampleSize *= 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sampleSize;
	}

	/**
	 * Tries the name's 2, 1 and 0 front-cover files in that order and returns the first that
	 * exists.
	 */
	private String findCoverFile(String coverName) {
		String coversPath = AppSettings.getInstance().getCoversPath() + File.separator + coverName + "_";
		String frontCover = coversPath + "2_front.jpg";
		if (new File(frontCover).exists())
			return frontCover;

		frontCover = coversPath + "1_front.jpg";
		if (new File(frontCover).exists())
			return frontCover;

		frontCover = coversPath + "0_front.jpg";
		if (new File(frontCover).exists())
			return frontCover;

		return null;
	}

}
