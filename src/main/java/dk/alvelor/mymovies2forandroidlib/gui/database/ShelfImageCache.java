/*
 * Keeps a single, lazily created instance that caches one tiled shelf background per wall style.
 * The background is decoded from a resource, scaled to the screen width with a proportional
 * height, set to repeat in both directions, and stored on first request. Later requests for the
 * same style return the stored drawable without building it again. A static helper, which keeps no
 * state, sets the type badge on a collection item's image view, choosing the drawable from the
 * item kind and, for discs and movies, from a format value.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class ShelfImageCache {
	private static ShelfImageCache instance;
	
	/**
	 * Holds one entry per style. A style is added only after its drawable was built, so a failed
	 * build is tried again on the next call.
	 */
	private HashMap<TabletCollectionFragment.WallStyle, BitmapDrawable> drawableCache;
	
	/**
	 * The view must be an ImageView, or the cast throws. Discs choose by mediaFormat (a DiscType)
	 * and movies by orgin (a MediaFormat). is3d matters only for Blu-ray and isBoxSet only for
	 * discs; for example, a 3D Blu-ray box set gets collection_item_type_bluray_3d_box.
	 */
	public static void setTypeIcon(View imageView, MovieDatabase.ItemKind itemKind, boolean is3d, boolean isBoxSet, MovieDatabase.MediaFormat orgin, MovieDatabase.DiscType mediaFormat)
	{
		ImageView i = (ImageView)imageView;
		switch(itemKind)
		{
		case DISC:
			switch(mediaFormat)
		     {
		      case BLU_RAY:
		       if(is3d)
		        if(isBoxSet)
		         i.setImageResource(R.drawable.collection_item_type_bluray_3d_box);
		        else
		         i.setImageResource(R.drawable.collection_item_type_bluray3d);
		       else
		        if(isBoxSet)
		         i.setImageResource(R.drawable.collection_item_type_bluray_box);
		        else
		         i.setImageResource(R.drawable.collection_item_type_bluray);
		       break;
		      case DVD:
		       if(isBoxSet)
		        i.setImageResource(R.drawable.collection_item_type_dvd_box);
		       else
		        i.setImageResource(R.drawable.collection_item_type_dvd);
		       break;
		      case HD_DVD:
		       if(isBoxSet)
		        i.setImageResource(R.drawable.collection_item_type_hddvd_box);
		       else
		        i.setImageResource(R.drawable.collection_item_type_hddvd);
		       break;
		      case _4K_ULTRA_HD:
		       if(isBoxSet)
		        i.setImageResource(R.drawable.collection_item_type_4k_ultra_hd_box);
		       else
		        i.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
		       break;
		      // Disc types without an icon of their own fall back to the DVD pair.
		      default:
		       if(isBoxSet)
		        i.setImageResource(R.drawable.collection_item_type_dvd_box);
		       else
		        i.setImageResource(R.drawable.collection_item_type_dvd);
		       break;
		     }
			break;
		case MOVIE:
			switch(orgin)
			{
			case AMAZON_INSTANT_VIDEO:
				i.setImageResource(R.drawable.collection_item_type_amazon_instant_video);
				break;
			case DIGITAL_COPY:
				i.setImageResource(R.drawable.collection_item_type_digital_copy);
				break;
			case GOOGLE_PLAY:	 	 
				i.setImageResource(R.drawable.collection_item_type_google_play);
				break;
			case ITUNES:
				i.setImageResource(R.drawable.collection_item_type_itunes);
				break;
			case LASER_DISC:
				i.setImageResource(R.drawable.collection_item_type_laser_disc);
				break;			
			case NETFLIX:
				i.setImageResource(R.drawable.collection_item_type_netflix);
				break;
			case ULTRA_VIOLET:
				i.setImageResource(R.drawable.collection_item_type_ultraviolet);
				break;
			case UMD:
				i.setImageResource(R.drawable.collection_item_type_umd);
				break;
			case VHS:
				i.setImageResource(R.drawable.collection_item_type_vhs);
				break;
			case VIDEO_CD:
				i.setImageResource(R.drawable.collection_item_type_vcd);
				break;			
			case VUDU:
				i.setImageResource(R.drawable.collection_item_type_vudu);
				break;
			default:
				i.setImageResource(R.drawable.collection_item_type_movie);
				break;
			}
			break;
		case TV_SERIES:
			i.setImageResource(R.drawable.collection_item_type_tvseries);
			break;
		// Kinds other than disc, movie and TV series clear the image, so no earlier badge stays
		// shown.
		default:
			i.setImageBitmap(null);
			break;
		}
	}
	
	private ShelfImageCache() {
		drawableCache = new HashMap<dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment.WallStyle, BitmapDrawable>();
	}
	
	public static ShelfImageCache getInstance() {
		if (instance == null) {
			instance = new ShelfImageCache();
		}
		return instance;
	}
	
	@SuppressWarnings("deprecation")
	public BitmapDrawable getShelfBackground(Context ctx, TabletCollectionFragment.WallStyle style) {
		// The key is the style alone, so a cached drawable keeps the width it was built for, even
		// if later calls come in another orientation.
		if (drawableCache.containsKey(style)) {
			return drawableCache.get(style);
		}
		
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int width = display.getWidth();
		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the wall width is reduced by MyMoviesApp.amazonNavigationOffset, the
			// navigation bar that some Amazon devices show at the side (0 on other devices).
			width = width - MyMoviesApp.amazonNavigationOffset;
		}
		
		BitmapDrawable d = null;
		Bitmap bm = null;
		Bitmap bmTmp = null;
		
		try {
			int isDefault = R.drawable.shelf_back;
			if (style == TabletCollectionFragment.WallStyle.WOODEN) {
				isDefault = R.drawable.wooden_shelf_back;
			}
			
			bmTmp = BitmapFactory.decodeResource(ctx.getResources(), isDefault);
			// The height keeps the aspect ratio using integer division: a 200x100 resource on a
			// 1280-pixel-wide screen becomes 1280x640. A resource of zero width throws here and
			// ends in the catch below.
			bm = Bitmap.createScaledBitmap(bmTmp, width, (bmTmp.getHeight() * width) / bmTmp.getWidth(), true);
			// createScaledBitmap can return its source when no scaling is needed. The source is
			// therefore recycled only when a new bitmap was made; otherwise it would free the
			// bitmap that the drawable uses.
			if (bm != bmTmp) {
				if ((bmTmp != null) && (!bmTmp.isRecycled())) {
					bmTmp.recycle();
					bmTmp = null;
				}
			}
			d = new BitmapDrawable(ctx.getResources(), bm);
				d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} catch (Exception ex) {
			if ((bmTmp != null) && (!bmTmp.isRecycled())) {
				bmTmp.recycle();
			}
			if ((bm != null) && (!bm.isRecycled())) {
				bm.recycle();
			}
		}
		// Only a successfully built drawable is stored, so a later call retries a style whose
		// build failed.
		if (d != null) {
			drawableCache.put(style, d);
		}
		return d;
	}
	
}
