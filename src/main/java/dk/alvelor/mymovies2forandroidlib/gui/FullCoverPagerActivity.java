/*
 * Shows covers full screen in a FullCoverViewPager backed by a CoverPagerAdapter that is built
 * from the launching intent in one of two modes. In single-image mode swiping is turned off. In
 * list mode the pager opens at the initial item, and every later page change is passed to the
 * adapter. getCurrentPath therefore names the visible page when finish builds the result. The
 * adapter's cover clicks, touches and upgrade requests come back through CoverListener and are
 * handed straight back to the adapter.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.CoverSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageSize;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImageType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.lists.CoverPagerAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.lists.FullCoverViewPager;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.CoverImageView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

/**
 * Shows covers full screen. Either one image file (extra "SINGLE_IMAGE_FILE_PATH") or the covers
 * of the items in "ITEM_LIST", starting at "INITIAL_ITEM_ID" on the side and size given by
 * "INITIAL_ITEM_GRAPHICS_TYPE" / "INITIAL_ITEM_GRAPHICS_SIZE". On leaving, the id of the item shown
 * last is returned as "OUT_ITEM_ID".
 */
public class FullCoverPagerActivity extends Activity implements CoverPagerAdapter.CoverListener {

    private FullCoverViewPager pager = null;
    /**
     * Null until onCreate sets it; finish checks for that.
     */
    private CoverPagerAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_cover_pager);
        pager = (FullCoverViewPager) findViewById(R.id.full_cover_pager);

        Intent intent = getIntent();
        String singleImagePath = intent.getStringExtra("SINGLE_IMAGE_FILE_PATH");
        if (singleImagePath != null) {
            adapter = new CoverPagerAdapter(this, singleImagePath);
            pager.setSwipeEnabled(false);
        } else {
            ArrayList<String> itemIds = intent.getStringArrayListExtra("ITEM_LIST");
            // A missing list becomes empty, so the indexOf below returns -1 and the pager starts
            // at 0.
            if (itemIds == null) {
                itemIds = new ArrayList<String>();
            }
            String initialItemId = intent.getStringExtra("INITIAL_ITEM_ID");
            // Each enum extra is read only when present and otherwise falls back to a default; the
            // cast expects the sender to have put that enum type.
            ItemKind itemKindHint = intent.hasExtra("INITIAL_ITEM_COLLECTION_TYPE") ? (ItemKind) intent.getSerializableExtra("INITIAL_ITEM_COLLECTION_TYPE") : ItemKind.UNDEFINED;
            ImageType side = intent.hasExtra("INITIAL_ITEM_GRAPHICS_TYPE") ? (ImageType) intent.getSerializableExtra("INITIAL_ITEM_GRAPHICS_TYPE") : ImageType.FRONT_COVER;
            ImageSize size = intent.hasExtra("INITIAL_ITEM_GRAPHICS_SIZE") ? (ImageSize) intent.getSerializableExtra("INITIAL_ITEM_GRAPHICS_SIZE") : ImageSize.UNDEFINED;
            adapter = new CoverPagerAdapter(this, itemIds, initialItemId, itemKindHint, side, size);
            adapter.setCoverListener(this);
            pager.setAdapter(adapter);
            // indexOf gives -1 when the initial id is absent or null, and that is clamped to 0.
            // With the list [a, b, c] and initial id "b" the pager opens on page 1.
            pager.setCurrentItem(Math.max(0, itemIds.indexOf(initialItemId)));
            // Added after setCurrentItem, so the opening page is not reported here; the adapter
            // already has the initial id from its constructor.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // getCurrentPath relies on this position to report the page shown last.
                    adapter.setCurrentPosition(position);
                }
            });
            // The list branch has already set the adapter, so it skips the shared setAdapter
            // below.
            return;
        }
        // Reached only in single-image mode.
        pager.setAdapter(adapter);
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        // The result carries the adapter's current path, or "" if the adapter was never created.
        result.putExtra("OUT_ITEM_ID", adapter != null ? adapter.getCurrentPath() : "");
        // RESULT_OK is set on every exit, including the back key, because every close passes
        // through this override.
        setResult(RESULT_OK, result);
        super.finish();
    }

    @Override
    public void onFrontCoverClick(CoverImageView imageView, String coverPath) {
        // A tap on the front cover turns the same view to the back cover.
        adapter.showBackCover(imageView);
    }

    @Override
    public void onCoverTouch(CoverImageView imageView, String coverPath, ItemKind typeHint) {
        // The touch and the upgrade callback both just reload the given path into the view; the
        // type hint and the requested size are not used here.
        adapter.reloadCover(imageView, coverPath);
    }

    @Override
    public void onCoverUpgrade(CoverImageView imageView, String coverPath, CoverSize requestedSize) {
        adapter.reloadCover(imageView, coverPath);
    }
}
