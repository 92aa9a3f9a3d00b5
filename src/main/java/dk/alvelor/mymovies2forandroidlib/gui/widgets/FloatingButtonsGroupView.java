/*
 * Inflates a layout holding three floating buttons and three tip panels into this RelativeLayout,
 * and turns their clicks into listener callbacks. A click on any button starts a slide of the
 * batch scanner and search buttons by resource deltas before it forwards the event. When the batch
 * scanner's slide ends, the search and scan tips replace the add tip. Each tip is placed by
 * subtracting this layout's screen position from its button's screen position, after the tip is
 * measured with the stored specs. Showing or hiding the add button carries over to the other two
 * buttons through its visibility listener, and every tip display first asks the listener's
 * isReady.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dk.alvelor.mymoviesforandroidfree.R;

/**
 * A compound widget that contains three {@link FloatingActionButton} components and tips
 * explaining their functionality (visible when relevant).
 */
public class FloatingButtonsGroupView extends RelativeLayout {

    /**
     * Callback for button click events.
     */
    public interface OnFloatingButtonClickListener {

        /**
         * Called when the add button is clicked.
         */
        void onAddItem();

        /**
         * Called when the search button is clicked.
         */
        void onSearchItem();

        /**
         * Called when the batch scanner button is clicked.
         */
        void onBatchScan();

        /**
         * Called before a tip is shown.
         * 
         * @return <code>true</code> if tips may be shown, <code>false</code> otherwise
         */
        boolean isReady();
    }

    /**
     * Assigned in initViews, which every constructor calls, so the public methods can dereference
     * these without null checks.
     */
    private FloatingActionButton fabAdd = null;
    private FloatingActionButton fabSearch = null;
    private FloatingActionButton fabBatchScanner = null;
    private LinearLayout addTip = null;
    private LinearLayout searchTip = null;
    private LinearLayout scanTip = null;

    /**
     * May stay null: clicks then only animate, and tips are shown without the isReady check.
     */
    private OnFloatingButtonClickListener actionListener = null;
    /**
     * Passed to measure() on each tip before its margins are computed; the MATCH_PARENT constant
     * is used as the spec until setMeasureSpecs replaces it.
     */
    private int widthSpec = LayoutParams.MATCH_PARENT;
    private int heightSpec = LayoutParams.MATCH_PARENT;

    /**
     * Every constructor calls initViews after super, so the child views exist before any public
     * method runs.
     */
    public FloatingButtonsGroupView(Context context) {
        super(context);
        initViews();
    }

    public FloatingButtonsGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FloatingButtonsGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The four-argument RelativeLayout constructor exists only from API 21, so this overload must
     * not be used on older platforms.
     */
    @SuppressLint("NewApi")
    public FloatingButtonsGroupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Moves the batch scanner by the two pixel deltas; the end callback places the search and scan
     * tips against the button's new position, so those tips wait for the slide to finish.
     */
    private void animateBatchScannerOut() {
        if (fabBatchScanner != null) {
            fabBatchScanner.translateBy(getContext().getResources().getDimensionPixelSize(R.dimen.fab_batch_scanner_to_x_delta),
                    getContext().getResources().getDimensionPixelSize(R.dimen.fab_batch_scanner_to_y_delta),
                    new AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            showSearchAndScanTips();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
        }
    }

    /**
     * Chooses the dimension set for tip placement: the circle size from API 21, or the button size
     * plus a shadow offset below that.
     */
    private boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Inflates the necessary layout and sets up all actions.
     */
    private void initViews() {
        // Inflated with no parent, so the XML root's layout params are not applied; addView at the
        // end of this method attaches it with default params.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.floating_buttons_group_view, null);
        fabAdd = (FloatingActionButton) contentView.findViewById(R.id.fab_add_item);
        fabAdd.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The add tip is shown at once, but when the batch scanner slide ends,
                // showSearchAndScanTips hides it again, so it is visible only while the slide
                // runs.
                animateBatchScannerOut();
                animateSearchOut();
                if (actionListener != null) {
                    actionListener.onAddItem();
                }
                showAddTip();
            }
        });
        // fabSearch and fabBatchScanner are assigned further down, so this listener depends on its
        // callbacks not firing before initViews returns.
        fabAdd.setOnVisibilityChangeListener(new FloatingActionButton.OnVisibilityChangeListener() {

            @Override
            public void onHide() {
                fabSearch.hideButton();
                fabBatchScanner.hideButton();
            }

            @Override
            public void onShow() {
                fabSearch.showButton();
                fabBatchScanner.showButton();
            }
        });
        fabSearch = (FloatingActionButton) contentView.findViewById(R.id.fab_search_item);
        fabSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animateBatchScannerOut();
                animateSearchOut();
                if (actionListener != null) {
                    actionListener.onSearchItem();
                }
            }
        });
        fabBatchScanner = (FloatingActionButton) contentView.findViewById(R.id.fab_batch_scanner);
        fabBatchScanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                animateBatchScannerOut();
                animateSearchOut();
                if (actionListener != null) {
                    actionListener.onBatchScan();
                }
            }
        });
        addTip = (LinearLayout) contentView.findViewById(R.id.fab_add_tip);
        searchTip = (LinearLayout) contentView.findViewById(R.id.fab_search_tip);
        scanTip = (LinearLayout) contentView.findViewById(R.id.fab_scan_tip);
        addView(contentView);
    }

    /**
     * Skipped entirely when a listener reports not ready. The tip is placed above and to the left
     * of the add button, then shifted right by a margin plus half the button and half the tip's
     * bottom width. Example on API 21: layout at (0, 100), button at (600, 900), tip measured 300
     * by 80 gives topMargin 900 - 100 - 80 = 720 and leftMargin 300 plus those shifts.
     */
    private void showAddTip() {
        if (actionListener != null && !actionListener.isReady()) {
            return;
        }
        scanTip.setVisibility(View.GONE);
        searchTip.setVisibility(View.GONE);
        int[] layoutCoords = new int[2];
        getLocationOnScreen(layoutCoords);
        final int x0 = layoutCoords[0];
        final int y0 = layoutCoords[1];
        int[] addCoords = new int[2];
        fabAdd.getLocationOnScreen(addCoords);
        final int x1 = addCoords[0];
        final int y1 = addCoords[1];
        addTip.measure(widthSpec, heightSpec);
        LayoutParams addRulesParams = (LayoutParams) addTip.getLayoutParams();
        if (isLollipop()) {
            addRulesParams.topMargin = y1 - y0 - addTip.getMeasuredHeight();
            addRulesParams.leftMargin = (int) (x1 - x0 - addTip.getMeasuredWidth()
                    + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
        } else {
            // Below API 21 the button size replaces the circle size, and the shadow size pushes
            // the tip down.
            addRulesParams.leftMargin = (int) (x1 - x0 - addTip.getMeasuredWidth()
                    + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            addRulesParams.topMargin = (int) (y1 - y0 - addTip.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        addTip.setLayoutParams(addRulesParams);
        addTip.setVisibility(View.VISIBLE);
    }

    /**
     * The scan tip is placed above the batch scanner with the same formula as the add tip. The
     * search tip sits to the left of the search button and is shifted down rather than right, by
     * the right-tip margin plus half the button and half the tip's bottom width. Below API 21 the
     * shadow size is added to its left margin instead of its top.
     */
    private void showSearchAndScanTips() {
        if (actionListener != null && !actionListener.isReady()) {
            return;
        }
        addTip.setVisibility(View.GONE);
        int[] layoutCoords = new int[2];
        getLocationOnScreen(layoutCoords);
        final int x0 = layoutCoords[0];
        final int y0 = layoutCoords[1];
        int[] batchCoords = new int[2];
        fabBatchScanner.getLocationOnScreen(batchCoords);
        final int x1 = batchCoords[0];
        final int y1 = batchCoords[1];
        scanTip.measure(widthSpec, heightSpec);
        LayoutParams scanRulesParams = (LayoutParams) scanTip.getLayoutParams();
        if (isLollipop()) {
            scanRulesParams.topMargin = y1 - y0 - scanTip.getMeasuredHeight();
            scanRulesParams.leftMargin = (int) (x1 - x0 - scanTip.getMeasuredWidth()
                    + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
        } else {
            scanRulesParams.leftMargin = (int) (x1 - x0 - scanTip.getMeasuredWidth()
                    + getResources().getDimension(R.dimen.fab_add_bottom_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            scanRulesParams.topMargin = (int) (y1 - y0 - scanTip.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        scanTip.setLayoutParams(scanRulesParams);
        scanTip.setVisibility(View.VISIBLE);
        // The layout's screen origin is read again here to serve as the reference for the search
        // tip.
        layoutCoords = new int[2];
        getLocationOnScreen(layoutCoords);
        final int x2 = layoutCoords[0];
        final int y2 = layoutCoords[1];
        int[] searchCoords = new int[2];
        fabSearch.getLocationOnScreen(searchCoords);
        final int x3 = searchCoords[0];
        final int y3 = searchCoords[1];
        searchTip.measure(widthSpec, heightSpec);
        LayoutParams searchRulesParams = (LayoutParams) searchTip.getLayoutParams();
        if (isLollipop()) {
            searchRulesParams.topMargin = (int) (y3 - y2 - searchTip.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.fab_add_right_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_circle_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            searchRulesParams.leftMargin = x3 - x2 - searchTip.getMeasuredWidth();
        } else {
            searchRulesParams.topMargin = (int) (y3 - y2 - searchTip.getMeasuredHeight()
                    + getResources().getDimension(R.dimen.fab_add_right_tip_margin)
                    + getResources().getDimension(R.dimen.fab_add_to_collection_size) / 2
                    + getResources().getDimension(R.dimen.fab_add_to_collection_tip_bottom_width) / 2);
            searchRulesParams.leftMargin = (int) (x3 - x2 - searchTip.getMeasuredWidth()
                    + getResources().getDimension(R.dimen.fab_add_to_collection_shadow_size));
        }
        searchTip.setLayoutParams(searchRulesParams);
        searchTip.setVisibility(View.VISIBLE);
    }

    /**
     * No listener is attached, so this slide triggers no tip of its own; tips after a click come
     * from the batch scanner slide.
     */
    private void animateSearchOut() {
        if (fabSearch != null) {
            fabSearch.translateBy(
                    getContext().getResources().getDimensionPixelSize(R.dimen.fab_add_to_collection_to_x_delta),
                    getContext().getResources().getDimensionPixelSize(R.dimen.fab_add_to_collection_to_y_delta), null);
        }
    }

    /**
     * Sets the measure specs used for measuring the tips before placing them.
     * 
     * @param width
     *            the width measure spec
     * @param height
     *            the height measure spec
     */
    public void setMeasureSpecs(int width, int height) {
        // Affects only tips placed after this call; tips already visible keep their margins.
        widthSpec = width;
        heightSpec = height;
    }

    /**
     * Triggers the animation of the add button and shows the add tip when finished.
     */
    public void showAddButton() {
        // The add tip appears only when the entry animation ends; if the animation is cancelled,
        // no tip is shown.
        fabAdd.animateIn(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showAddTip();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Shows the add button; its visibility listener shows the search and scan buttons with it.
     */
    public void show() {
        fabAdd.showButton();
    }

    /**
     * Hides the add button, and through its visibility listener the search and scan buttons, with
     * their tips.
     */
    public void hide() {
        // Tips are hidden at once, without the isReady check, while the buttons hide through
        // fabAdd's visibility listener.
        fabAdd.hideButton();
        hideTips();
    }

    /**
     * Resets the add button.
     */
    public void resetFab() {
        fabAdd.reset();
    }

    /**
     * Shows the search and scan tips if the batch scanner button has been moved, otherwise the add
     * button tip.
     */
    public void refreshTips() {
        // The batch scanner's translated state records whether a button click has opened the
        // group, and picks the tip set to match; both branches still respect isReady.
        if (fabBatchScanner.isTranslated()) {
            showSearchAndScanTips();
        } else {
            showAddTip();
        }
    }

    /**
     * Triggers the expand animation of the add button.
     */
    public void expandMenu() {
        // Leaves the tips as they are, unlike collapseMenu.
        fabAdd.expand();
    }

    /**
     * Triggers the collapse animation of the add button and shows the add tip when finished.
     */
    public void collapseMenu() {
        // A cancelled collapse shows no tip, because only onAnimationEnd calls showAddTip.
        fabAdd.collapse(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showAddTip();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
    }

    /**
     * Configures an object that defines the events to be taken care of when a button is pressed.
     * 
     * @param listener
     *            the action listener
     */
    public void setActionListener(OnFloatingButtonClickListener listener) {
        // Passing null removes both the click callbacks and the isReady check on tips.
        this.actionListener = listener;
    }

    /**
     * Hides all existing tips.
     */
    public void hideTips() {
        addTip.setVisibility(View.GONE);
        scanTip.setVisibility(View.GONE);
        searchTip.setVisibility(View.GONE);
    }

}
