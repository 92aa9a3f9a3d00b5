/*
 * Pages cover images in a ViewPager: either one bitmap decoded from a fixed file, or one page per
 * cover path. Each page is a CoverImageView whose CoverTag records the path, the side shown and
 * the size variant that was actually loaded. loadBestSize tries the files from FULL_SIZE down to
 * THUMB and stores which one succeeded. Clicks flip a back cover to the front or report a
 * front-cover click, and zoom start and page selection notify the CoverListener so the caller can
 * fetch larger files and then call reloadCover. The views array tracks live pages so
 * setCurrentPosition can inspect the current one.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.CoverSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.CoverImageView;

import java.io.File;
import java.util.ArrayList;

public class CoverPagerAdapter extends PagerAdapter {

    private Context context = null;
    private String singleImagePath = "";
    /**
     * Fixed by the constructor used; in single-image mode pages get no CoverTag, which is why both
     * listeners return before reading the tag.
     */
    private final boolean singleImage;
    private ArrayList<String> paths = new ArrayList<String>();
    /**
     * Page that receives initialSide when first instantiated; later moved by setCurrentPosition.
     */
    private int currentIndex = 0;
    private ImageType initialSide = ImageType.UNDEFINED;

    /**
     * Per-page state stored as the view's tag; size stays UNDEFINED when no file variant could be
     * loaded.
     */
    private class CoverTag {
        public String path = "";
        public ImageType side = ImageType.UNDEFINED;
        public ImageSize size = ImageSize.UNDEFINED;
    }
    private ItemKind itemKindHint = ItemKind.UNDEFINED;
    /**
     * Ensures initialSide applies only the first time the current page is created; if that page is
     * destroyed and recreated it shows the front cover.
     */
    private boolean initialized = false;
    private CoverListener listener = null;

    /**
     * Live pages keyed by pager position, filled in instantiateItem and cleared in destroyItem.
     */
    private SparseArray<CoverImageView> views = new SparseArray<CoverImageView>();

    /**
     * paths stays empty here, so getCount reports a single page.
     */
    public CoverPagerAdapter(Context context, String singleImagePath) {
        this.context = context;
        this.singleImagePath = singleImagePath;
        this.singleImage = true;
    }

    public CoverPagerAdapter(Context context, ArrayList<String> coverPaths, String initialCoverId,
                             ItemKind _itemKindHint, ImageType _initialSide, ImageSize _initialSize ) {
        this.context = context;
        this.paths = coverPaths;
        // Example: paths [a, b, c] with initialCoverId "b" starts at index 1; an id not in the
        // list starts at 0.
        this.currentIndex = coverPaths.contains(initialCoverId) ? coverPaths.indexOf(initialCoverId) : 0;
        itemKindHint = _itemKindHint;
        initialSide = _initialSide;
        singleImage = false;
    }

    /**
     * Returns true without notifying when no larger file is wanted (single image, or FULL_SIZE
     * already shown); otherwise it notifies the listener and returns false.
     */
    private final CoverImageView.CoverTouchListener coverTouchListener = new CoverImageView.CoverTouchListener() {
        @Override
        public boolean onZoomStart(CoverImageView view) {

            if (singleImage) {
                // do not load high res covers
                return true;
            }

            CoverTag tag = (CoverTag) view.getTag();
            if (ImageSize.FULL_SIZE == tag.size) {
                // do not load high res covers if it is loaded
                return true;
            }

            ItemKind typeHint = ItemKind.UNDEFINED;
            // The item kind hint is only forwarded when there is exactly one cover path; with several
            // paths the listener gets UNDEFINED.
            if (paths.size() == 1) {
                typeHint = itemKindHint;
            }

            if (listener != null){
                listener.onCoverTouch(view, tag.path, typeHint);
            }

            return false;
        }

        @Override
        public void onZoomChanged(boolean pressed) {
            // do nothing
        }
    };

    /**
     * A click on a back cover swaps the same view to its front cover in place; only a click on a
     * front cover reaches the listener.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (singleImage) {
                // do nothing
                return;
            }

            CoverTag tag = (CoverTag) view.getTag();
            if (tag.side == ImageType.BACK_COVER){
                CoverImageView imageView = (CoverImageView)view;
                imageView.setLayoutDone(false);
                // Loads the best front-cover size first, then updates the side, so tag.size always
                // matches the file now shown.
                tag.size = loadBestSize( context, imageView, tag.path, ImageType.FRONT_COVER);
                tag.side = ImageType.FRONT_COVER;
            }else if (tag.side == ImageType.FRONT_COVER) {
                if (listener != null){
                    listener.onFrontCoverClick( (CoverImageView)view, tag.path );
                }
            }
        }
    };

    /**
     * Recycles the current bitmap, then reads from disk again for the same side, so files written
     * after the page was bound (such as the MEDIUM size requested through onCoverUpgrade) are
     * picked up; tag.path is left unchanged.
     */
    public void reloadCover(CoverImageView imageView, String coverPath) {
        CoverTag tag = (CoverTag) imageView.getTag();
        CoverBitmaps.recycleViewBitmap(imageView);
        imageView.setLayoutDone(false);
        tag.size = loadBestSize( context, imageView, coverPath, tag.side);
    }

    /**
     * Same in-place swap as the click handler, in the other direction; the listener is not
     * notified.
     */
    public void showBackCover(CoverImageView imageView) {
        CoverTag tag = (CoverTag) imageView.getTag();
        imageView.setLayoutDone(false);
        tag.size = loadBestSize( context, imageView, tag.path, ImageType.BACK_COVER);
        tag.side = ImageType.BACK_COVER;
    }

    private void bindCover( Context context, CoverImageView imageView, String path, ImageType side ) {
        CoverTag tag = new CoverTag();
        tag.path = path;
        tag.side = side;
        tag.size = loadBestSize( context, imageView, path, side );
        imageView.setTag(tag);
        imageView.setOnClickListener(clickListener);
    }

    /**
     * Builds "<coversPath>/<coverPath>_<size.value>_<type.value>.jpg". It returns false when the
     * file is missing or decodes to null or throws. The old bitmap is recycled only after a new
     * one has decoded, so a failed attempt leaves the current image in place.
     */
    private boolean loadSizedBitmap(Context context, CoverImageView imageView, String coverPath, ImageType imageType, ImageSize imageSize)
    {
        String fullName = AppSettings.getInstance().getCoversPath() + File.separator + coverPath + "_" + imageSize.value + "_" + imageType.value + ".jpg";
        File file = new File(fullName);
        if( file.exists() ){
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeFile( fullName  );
            }catch(Exception ex) {
                bmp = null;
            }

            if( bmp != null ){
                CoverBitmaps.recycleViewBitmap( imageView );
                imageView.setImageBitmap(bmp);
                return true;
            }
        }
        return false;
    }

    /**
     * The first variant found wins, largest first. Example: if only MEDIUM and THUMB files exist,
     * it loads MEDIUM and returns MEDIUM. If none exist it returns UNDEFINED and the view keeps
     * whatever it showed.
     */
    private ImageSize loadBestSize( Context context, CoverImageView imageView, String coverPath, ImageType side ){

        if( loadSizedBitmap( context, imageView, coverPath, side, ImageSize.FULL_SIZE) )
            return ImageSize.FULL_SIZE;

        if( loadSizedBitmap( context, imageView, coverPath, side, ImageSize.MEDIUM ) )
            return ImageSize.MEDIUM;

        if( loadSizedBitmap( context, imageView, coverPath, side, ImageSize.BIG_THUMB ) )
            return ImageSize.BIG_THUMB;

        if( loadSizedBitmap( context, imageView, coverPath, side, ImageSize.THUMB ) )
            return ImageSize.THUMB;

        return ImageSize.UNDEFINED;
    }

    /**
     * If the page at this position is not instantiated, only the index changes. A page showing a
     * thumbnail size asks the listener for MEDIUM; MEDIUM, FULL_SIZE and UNDEFINED pages ask
     * nothing.
     */
    public void setCurrentPosition( int position ) {
        currentIndex = position;
        CoverImageView imageView = views.get(position);
        if( imageView != null ){
            CoverTag tag = (CoverTag)imageView.getTag();
            if( tag.size == ImageSize.THUMB || tag.size == ImageSize.BIG_THUMB ){
                // high res covers are not loaded yet, so request the MEDIUM covers now.
                if( listener != null ){
                    listener.onCoverUpgrade( imageView, tag.path, CoverSize.MEDIUM );
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Single-image mode has no paths but still needs one page.
        if( paths.size() == 0 ){
            return 1;
        }
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position ){
        CoverImageView imageView = new CoverImageView( context );
        imageView.setZoomListener(coverTouchListener);
        // Offsetting by position gives each page a distinct view id.
        imageView.setId( 100500 + position );

        if( singleImage ){
            // Decoded again on every instantiation; no tag or click listener is attached in this
            // mode.
            Bitmap bitmap = BitmapFactory.decodeFile(singleImagePath);
            imageView.setImageBitmap( bitmap );
        }else {
            String coverPath = paths.get(position);
            if( !initialized && position == currentIndex ){
                bindCover( context, imageView, coverPath, initialSide );
                initialized = true;
            }else{
                bindCover( context, imageView, coverPath, ImageType.FRONT_COVER);
            }
        }
        container.addView(imageView, 0 );

        views.put(position, imageView);

        return imageView;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object){
        CoverImageView imageView = (CoverImageView)object;
        // Recycles the page's bitmap before removal and drops it from views, so setCurrentPosition
        // ignores destroyed pages.
        CoverBitmaps.recycleViewBitmap( imageView );
        container.removeView( imageView );
        views.delete( position );
        }

    public void setCoverListener( CoverListener coverListener ) {
        listener = coverListener;
    }

    /**
     * Callbacks for front-cover clicks, zoom starts that want a larger image, and requests to
     * upgrade a thumbnail on the selected page.
     */
    public interface CoverListener{
        public void onFrontCoverClick( CoverImageView imageView, String coverPath );
        public void onCoverTouch( CoverImageView imageView, String coverPath, ItemKind typeHint );
        public void onCoverUpgrade( CoverImageView imageView, String coverPath, CoverSize requestedSize );
    }

    public String getCurrentPath() {
        // Returns "" when the index is outside paths, which includes single-image mode.
        if( paths.size() > currentIndex ){
            return paths.get(currentIndex);
        }
        return "";
    }
}
