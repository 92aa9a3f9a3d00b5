/*
 * Runs a camera barcode scanner screen that looks up disc titles by barcode and either opens a
 * results screen per scan (single scan) or builds up a list of found titles (multi scan). didScan
 * pauses the scanner, skips barcodes already fully collected, and posts searchBarcode.
 * searchBarcode sends a server request whose replies come back through onTitles and onResult.
 * Those normalise and filter the results, retry without a country when the first search finds
 * nothing, and hand the outcome to showResults. mItems and mAlreadyScannedBarcodeAndItemsCountMap
 * hold the multi-scan state and survive instance-state saving. mBarcode carries the current
 * barcode from the scan through the search callbacks.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.barcodepicker.BarcodePicker;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.recognition.Barcode;

import app.billing.PurchaseManager;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BarcodeScannerFragment extends BaseFragment implements
        OnScanListener,
        ResponseHandler.ResultListener,
        ResponseHandler.TitleListener,
        BackPressHandler {

    /**
     * Bound to the thread that creates the fragment. It moves the search out of the scan callback
     * and delays resuming the scanner after toasts and dialogs.
     */
    private Handler mScanHandler = new Handler();

    /**
     * Scanner view, created in createScannerView. onPause, onResume and onDestroy call it
     * directly, so they depend on onCreateView having run first.
     */
    private BarcodePicker mBelritraSDKProxy = null;
    private Toast mToast = null;
    private TextView mLightModeView = null;
    private TextView mDoneButton = null;
    private TextView mCountryView = null;
    private TextView mFeedbackView = null;
    private ListView mScanResultsSummaryList = null;
    /**
     * Replaced in setupOverlay by the mode stored in preferences.
     */
    private FeedbackMode mFeedbackMode = FeedbackMode.BEEP;
    private TextView mScanModeView = null;
    /**
     * Replaced in setupOverlay by the stored mode. It decides in showResults whether a result
     * opens the results screen or is added to mItems.
     */
    private ScanMode mScanMode = ScanMode.SINGLE_SCAN;
    /**
     * True while the second search runs without a country, after a country-specific search
     * returned nothing. didScan resets it to false before each new search.
     */
    private boolean mSearchAgain = false;
    /**
     * True when the request being sent carries no country parameter. onResult uses it to tell an
     * empty first pass from an empty final pass.
     */
    private boolean mAnyCountrySearchInProgress = false;
    /**
     * Barcode of the scan in progress. searchBarcode, showResults, handleReturnedResults and the
     * report-missing dialogs read it after the scan callback has returned.
     */
    private String mBarcode = "";
    /**
     * Multi-scan list shown by ScanResultAdapter and saved as a parcelable list in
     * onSaveInstanceState.
     */
    private ArrayList<BarcodeScanResultItem> mItems = new ArrayList<BarcodeScanResultItem>();
    /**
     * Maps each barcode to the number of results its first multi-scan search returned: 1 for a
     * single match, or the result count when the user had to pick. didScan compares this count
     * with the items already in mItems.
     */
    private HashMap<String, Integer> mAlreadyScannedBarcodeAndItemsCountMap = new HashMap<String, Integer>();
    /**
     * Last multi-result search handed to the results screen for picking. handleReturnedResults
     * looks up the returned selected id in it.
     */
    private ArrayList<Map<String, String>> mSearchResults = null;
    /**
     * Box-set child lists keyed by result id. Rebuilt on every onTitles and again by the Done
     * button from mItems.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> mSearchResultsBoxSetChildren = new HashMap<String, ArrayList<HashMap<String, String>>>();
    /**
     * Bitmap used as both torch images. Only decoded when the device has a flash, and recycled in
     * onDestroy.
     */
    private Bitmap mEmptyBitmap = null;
    private ScanResultAdapter mScanResultsSummaryListAdapter = null;
    /**
     * Text the list row uses for a position with no item.
     */
    private String mNotAssignedText = "";
    /**
     * Set after restoring state, because the list does not exist yet in onCreate. onResume clears
     * it once it has scrolled.
     */
    private boolean mScrollToLastItemPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onPrepareOptionsMenu is called, which then empties the menu.
        setHasOptionsMenu(true);

        // The scanner license key depends on the purchase state.
        if(PurchaseManager.getInstance().isAccessAllowed(getActivity())) {
            BelritraLicense.setAppKey(getString(R.string.belritra));
        } else {
            BelritraLicense.setAppKey(getString(R.string.belritra_u));
        }

        mNotAssignedText = getString(R.string.not_assigned);

        // Restores the multi-scan list through BarcodeScanResultItem.CREATOR and restores the
        // barcode counts. The restored item details are then plain HashMaps, not the
        // case-insensitive maps built in onResult.
        if (savedInstanceState != null) {
            mItems = savedInstanceState.getParcelableArrayList("mItems");
            mAlreadyScannedBarcodeAndItemsCountMap = (HashMap<String, Integer>)savedInstanceState.getSerializable("mAlreadyScannedBarcodeAndItemsCountMap");
            // Only flagged here; the list view and adapter are created later, in onCreateView.
            mScrollToLastItemPending = true;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned view is the scanner itself, with the overlay controls added as a child.
        View v = createScannerView(inflater);
        return v;
    }

    @Override
    public void onDestroy() {
        // Skips recycling if the bitmap was never decoded (no flash) or is already recycled.
        if (mEmptyBitmap != null && !mEmptyBitmap.isRecycled()) {
            mEmptyBitmap.recycle();
        }
        // Releases the camera before the fragment goes away and gives the toolbar back to the
        // activity.
        mBelritraSDKProxy.stopScanning();
        if (getActivity() != null) {
            ((MainBaseActivity) getActivity()).showToolbar();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the camera whenever the fragment leaves the foreground; onResume starts it again.
        mBelritraSDKProxy.stopScanning();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Leaves no option items over the full-screen scanner.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows and starts the camera only while this screen is the current one. Otherwise the
        // view stays GONE as createScannerView left it. resumeScanning undoes a pause left over
        // from didScan.
        if (MainBaseActivity.getCurrentScreen() == Screens.ScreenType.BARCODE_SCANNER) {
            mBelritraSDKProxy.setVisibility(View.VISIBLE);
            mBelritraSDKProxy.resumeScanning();
            mBelritraSDKProxy.startScanning();
            if (getActivity() != null) {
                ((MainBaseActivity)getActivity()).hideToolbar();
            }
        }

        // Picks up any selection the results screen returned before the list is redrawn.
        handleReturnedResults();

        // Only runs once both list and adapter exist; otherwise the flag stays set for a later
        // resume.
        if (mScrollToLastItemPending) {
            if(mScanResultsSummaryListAdapter != null && mScanResultsSummaryList != null) {
                mScanResultsSummaryListAdapter.notifyDataSetChanged();
                // Posted so the scroll runs after the list has laid out the refreshed data.
                mScanResultsSummaryList.post(new Runnable() {
                    @Override
                    public void run() {
                        mScanResultsSummaryList.smoothScrollToPosition(mItems.size()-1);
                    }
                });
                mScrollToLastItemPending = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("mItems", mItems);
        outState.putSerializable("mAlreadyScannedBarcodeAndItemsCountMap", mAlreadyScannedBarcodeAndItemsCountMap);
    }

    /**
     * Returning true keeps the back press here and shows a confirmation instead, so a multi-scan
     * list is not lost without warning.
     */
    @Override
    public boolean handleBackPressed() {
        // Handle back press only when in multi scan mode with scanned items.
        if (mScanMode == ScanMode.MULTI_SCAN && mItems.size() > 0) {
            showExitMultiScanDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes, in place, results the parental settings forbid. It does nothing when the app
     * reports all content as allowed. The rating limit defaults to 8 and is read from the app
     * preferences, while the unrated flag comes from the general preferences.
     */
    private void filterByParentalRating(ArrayList<Map<String, String>> results) {
        boolean allowUnratedSetting = AppSettings.getInstance().getPreferences()
                .getBoolean("key_parental_controls_allow_unrated", true);
        boolean showAnyParentalRatingSetting = ((MyMoviesApp)getActivity().getApplicationContext())
                .isContentAllowed();
        int ratingId = AppSettings.getInstance().getAppPreferences()
                .getInt("key_parental_controls_rating_for_titles",8);

        if (!showAnyParentalRatingSetting) {
            // Filter out results not allowed by the parental controls.
            int i = 0;
            // The index only advances when nothing was removed, so the element shifted into slot i
            // is checked too.
            while (i < results.size()) {
                Map<String, String> result = results.get(i);
                int parentalRating = 0;
                try {
                    // Missing or non-numeric ratings leave parentalRating at 0, the same as
                    // unrated.
                    parentalRating = Integer.parseInt(result.get("parentalRating"));
                } catch (Exception e) {
                    // Treated as unrated.
                }

                // With the default limit of 8, a result rated "9" is removed. A result rated "0",
                // "-1" or "abc" is removed only when unrated titles are not allowed.
                if (((parentalRating == 0 || parentalRating == -1) && !allowUnratedSetting)
                        || parentalRating > ratingId) {
                    results.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Reads the outer mItems directly, so every change to mItems must be followed by
     * notifyDataSetChanged for the list to match.
     */
    private class ScanResultAdapter extends BaseAdapter {

        private Context mContext = null;

        public ScanResultAdapter(Context context) {
            super();

            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem (int position) {
            // Out-of-range positions give null instead of throwing.
            if (mItems.size() <= position) {
                return null;
            } else {
                return mItems.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows only display items; none can be tapped.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView itemTextView = null;

            // Reuses recycled rows. The inflated layout's root is cast to TextView below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.multiscan_summary_list_item, parent, false);
            }

            itemTextView = (TextView) convertView;
            BarcodeScanResultItem item = (BarcodeScanResultItem)getItem(position);
            // Builds the row text from a 1-based position. For example, position 0 with title
            // "Heat", country "Denmark" and barcode "5701234" shows "1. Heat (Denmark) 5701234".
            itemTextView.setText(String.valueOf(position+1)
                    + ". " +
                    (item == null ? mNotAssignedText : item.title)
                    + " (" +
                    item.countryName
                    + ") " +
                    item.barcode);

            return convertView;
        }

    }

    /**
     * Acts only when the activity holds pending arguments addressed to the results screen, and
     * consumes them so they are handled once. A selected id adds the chosen result to the
     * multi-scan list. Any other pending arguments for that screen clear the list and its barcode
     * counts.
     */
    private void handleReturnedResults() {
        MainBaseActivity baseActivity = (MainBaseActivity) getActivity();
        if(baseActivity.matchesPendingArguments(Screens.ScreenType.BATCH_SCAN_RESULTS)) {
            Bundle arguments = baseActivity.consumePendingArguments();
            if(arguments.containsKey("multiple_scan_ambigious_selected_id")) {
                // mSearchResults is only set by showResults when a multi-scan search returned
                // several titles; without it the selection is ignored.
                if (mSearchResults != null) {
                    // User selected among results and selected ID is returned.
                    String selectedId = arguments.getString("multiple_scan_ambigious_selected_id");
                    // Every result whose id equals the selected id is considered, not just the
                    // first one.
                    for (Map<String, String> result : mSearchResults) {
                        if (selectedId.equals(result.get("id"))) {
                            BarcodeScanResultItem item = new BarcodeScanResultItem();
                            item.barcode = mBarcode;
                            item.countryName = (result.containsKey("country") ? result.get("country") : "");
                            item.details = result;
                            // The children come from the map filled by the most recent onTitles,
                            // keyed by the same id.
                            item.boxSetChildren = mSearchResultsBoxSetChildren.get(result.get("id"));
                            item.title = (result.containsKey("title") ? result.get("title") : "");
                            // Do not add duplicates.
                            boolean alreadyAdded = false;
                            // An item counts as a duplicate when both its barcode and its id
                            // match an item already in the list. The title is not compared.
                            for (BarcodeScanResultItem itemTmp : mItems) {
                                // Here a duplicate means the same barcode and the same result id.
                                // The single-result path in showResults instead compares barcode
                                // and country.
                                if (itemTmp.barcode.equals(item.barcode)
                                        && itemTmp.details != null
                                        && selectedId.equals(itemTmp.details.get("id"))) {
                                    alreadyAdded = true;
                                    break;
                                }
                            }
                            if (!alreadyAdded) {
                                mItems.add(item);
                                // Refreshes the list, then scrolls to the new last row once the
                                // list has laid it out.
                                mScanResultsSummaryListAdapter.notifyDataSetChanged();
                                mScanResultsSummaryList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mScanResultsSummaryList.smoothScrollToPosition(mItems.size()-1);
                                    }
                                });
                            }
                        }
                    }
                }
                // Refreshes the Done count after a selection, even if nothing was added.
                updateDoneButton();
            } else {
                // No selection returned; clear the scanned items.
                mItems.clear();
                mAlreadyScannedBarcodeAndItemsCountMap.clear();
                mScanResultsSummaryListAdapter.notifyDataSetChanged();
                updateDoneButton();
            }
        }
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.BARCODE_SCANNER;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    /**
     * Called by the scanner for each recognised scan. Pausing first keeps further scans from
     * arriving while the search and its dialogs run. Each exit must lead to the scanner resuming,
     * either directly or after a toast, a dialog or leaving the screen.
     */
    @Override
    public void didScan(ScanSession scanBuffer) {
        // Stop recognition after the first code was recognized
        mBelritraSDKProxy.pauseScanning();

        // If no code was recognized, restart scanning
        if (scanBuffer.getResults().size() == 0) {
            // Resume scanning
            mBelritraSDKProxy.resumeScanning();
            return;
        }

        // Evaluate the results of the scan
        List<Barcode> codes = scanBuffer.getResults();

        // Only the first recognised code in the session is used.
        String scannedBarcode = codes.get(0).getData();
        // A count of 1 means the single match is already in the list. For a count above 1 the
        // barcode counts as done only when that many items with it are already listed. For
        // example, with a count of 3 and 2 items for that barcode, the search runs again so
        // another title can be picked. With 3 items, the already-scanned toast shows instead.
        if (mAlreadyScannedBarcodeAndItemsCountMap.containsKey(scannedBarcode)) {
            // If only one item was found for this barcode, it is already scanned.
            if (mAlreadyScannedBarcodeAndItemsCountMap.get(scannedBarcode) == 1) {
                // The toast also schedules the resume, so this early return still restarts
                // scanning.
                showAlreadyScannedToast();
                return;
            } else if (mAlreadyScannedBarcodeAndItemsCountMap.get(scannedBarcode) > 1) {
                // If the number of stored items for this barcode equals the number of found items,
                // it is already scanned, else perform search - no doubles are stored.
                int itemsForTheScannedBarcode = 0;
                for (BarcodeScanResultItem itemTmp : mItems) {
                    if (itemTmp.barcode.equals(scannedBarcode)) {
                        itemsForTheScannedBarcode++;
                    }
                }
                if (itemsForTheScannedBarcode == mAlreadyScannedBarcodeAndItemsCountMap.get(scannedBarcode)) {
                    showAlreadyScannedToast();
                    return;
                }
            }
        }

        // Stored before posting, because searchBarcode reads the field rather than taking a
        // parameter.
        mBarcode = scannedBarcode;
        // Each new scan starts with the country-specific search; mSearchAgain only turns true on
        // the retry inside onResult.
        mScanHandler.post(new Runnable() {
            public void run() {
                mSearchAgain = false;
                searchBarcode();
            }
        });
    }

    /**
     * True when the items already in the database plus the scanned lines reach the edition limit.
     * For example, with a limit of 100, 95 stored items plus 5 listed lines give 100 and return
     * true.
     */
    private boolean isOverScanLimit(int linesBeingScanned) {
        return MovieDatabase.getInstance().countItems(true) + linesBeingScanned >= MyMoviesApp.editionLimit;
    }

    /**
     * Builds the scanner with only EAN-13 and UPC-12 enabled, registers this fragment for scan
     * callbacks, and adds the overlay. The picker must exist before setupOverlay, which configures
     * its overlay view.
     */
    private View createScannerView(LayoutInflater inflater) {
        // Settings for the scanner
        ScanSettings scanSettings = ScanSettings.createDefault();

        // Enable only the symbologies that are needed.
        scanSettings.setSymbologyEnabled(Barcode.SYMBOLOGY_EAN13, true);
        scanSettings.setSymbologyEnabled(Barcode.SYMBOLOGY_UPC12, true);
        scanSettings.setCameraFacing(0);

        // Create the scanner and register this fragment as its scan listener.
        mBelritraSDKProxy = new BarcodePicker(getActivity(), scanSettings);
        mBelritraSDKProxy.setOnScanListener(this);

        setupOverlay(inflater, mBelritraSDKProxy);

        // Only show scanner when this screen is shown.
        if (MainBaseActivity.getCurrentScreen() != Screens.ScreenType.BARCODE_SCANNER) {
            // Hidden while another screen is current; onResume makes it visible again.
            mBelritraSDKProxy.setVisibility(View.GONE);
        }

        return mBelritraSDKProxy;
    }

    /**
     * Inflates the controls shown over the camera preview, wires each one, restores the stored
     * feedback mode, scan mode and country, and adds the overlay to the scanner. updateDoneButton
     * runs only after mDoneButton is found and mScanMode is restored, because it reads both.
     */
    private void setupOverlay(LayoutInflater inflater, final BarcodePicker scanner) {
        // Set the overlay view to display on top of the camera preview.
        View overlayView = inflater.inflate(R.layout.belritra_scanner_overlay, null);

        // Light mode.
        mLightModeView = (TextView) overlayView.findViewById(R.id.light_mode);
        // Summary list
        mScanResultsSummaryList = (ListView) overlayView.findViewById(R.id.multiscan_summary);
        mScanResultsSummaryListAdapter = new ScanResultAdapter(getActivity());
        mScanResultsSummaryList.setAdapter(mScanResultsSummaryListAdapter);

        // Without a flash, the light label is hidden and the scanner's torch button is disabled.
        boolean hasFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if(hasFlash) {
            scanner.getOverlayView().setTorchButtonEnabled(true);
            // Gives the scanner's torch button the same plain bitmap for all states and sizes it
            // to the light label. The button's bounds start at 0,0, take the label's width and the
            // toolbar's height.
            mEmptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_bitmap);
            scanner.getOverlayView().setTorchOnImages(mEmptyBitmap, mEmptyBitmap);
            scanner.getOverlayView().setTorchOffImages(mEmptyBitmap, mEmptyBitmap);
            // The label has not been laid out yet, so it is measured explicitly; otherwise
            // getMeasuredWidth would be 0.
            mLightModeView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            scanner.getOverlayView().setTorchButtonBounds(0, 0, mLightModeView.getMeasuredWidth(), (int)getResources().getDimension(R.dimen.toolbar_height));
        } else {
            mLightModeView.setVisibility(View.GONE);
            scanner.getOverlayView().setTorchButtonEnabled(false);
        }

        // Done button.
        mDoneButton = (TextView) overlayView.findViewById(R.id.done);
        mDoneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collects the details of every listed item and rebuilds the children map from
                // mItems. It then opens the results screen with action 1 and all scanned titles.
                ArrayList<Map<String, String>> searchResults = new ArrayList<Map<String, String>>();
                mSearchResultsBoxSetChildren.clear();

                for (BarcodeScanResultItem item : mItems) {
                    searchResults.add(item.details);
                    // Items sharing an id write the same key, so only the last one's children are
                    // kept.
                    mSearchResultsBoxSetChildren.put(item.details.get("id"), item.boxSetChildren);
                }

                Bundle args = new Bundle();
                args.putSerializable("search_results", searchResults);
                args.putSerializable("search_results_box_set_children", mSearchResultsBoxSetChildren);
                // Action.
                args.putInt("action", 1);

                MainBaseActivity baseActivity = (MainBaseActivity)getActivity();
                baseActivity.showScreen(Screens.ScreenType.BATCH_SCAN_RESULTS, args);
                ((MainBaseActivity)getActivity()).showToolbar();
            }
        });

        // Scan performed feedback mode.
        mFeedbackView = (TextView) overlayView.findViewById(R.id.scan_performed_feedback);
        // Cycles BEEP to VIBRATE to MUTE and back to BEEP. Any other value, such as UNDEFINED,
        // goes to BEEP.
        mFeedbackView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (mFeedbackMode) {
                    case MUTE:
                        mFeedbackMode = FeedbackMode.BEEP;
                        break;
                    case BEEP:
                        mFeedbackMode = FeedbackMode.VIBRATE;
                        break;
                    case VIBRATE:
                        mFeedbackMode = FeedbackMode.MUTE;
                        break;
                    default:
                        mFeedbackMode = FeedbackMode.BEEP;
                        break;
                }
                // Applied to the scanner at once, then stored by ordinal so the next setupOverlay
                // restores it.
                applyFeedbackMode(mFeedbackMode, scanner);
                // Save.
                AppSettings.getInstance().getPreferences()
                        .edit()
                        .putInt("barcode_scanner_scan_performed_feedback", mFeedbackMode.ordinal())
                        .apply();
                mFeedbackView.setText(mFeedbackMode.getLabelRes());
            }
        });
        // Scan performed feedback mode is restored.
        mFeedbackMode = FeedbackMode.values()[AppSettings.getInstance().getPreferences()
                .getInt("barcode_scanner_scan_performed_feedback",
                        FeedbackMode.BEEP.ordinal())];
        mFeedbackView.setText(mFeedbackMode.getLabelRes());
        applyFeedbackMode(mFeedbackMode, scanner);

        mScanModeView = (TextView) overlayView.findViewById(R.id.scan_mode);
        // Switching to multi scan just shows the list. Leaving multi scan with listed items opens
        // a confirmation dialog instead, which does the switch itself. In that case this handler
        // saves and labels the unchanged mode.
        mScanModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mScanMode) {
                    case SINGLE_SCAN:
                        mScanMode = ScanMode.MULTI_SCAN;
                        mScanResultsSummaryListAdapter.notifyDataSetChanged();
                        mScanResultsSummaryList.setVisibility(View.VISIBLE);
                        break;
                    case MULTI_SCAN:
                        if (mItems.size() > 0) {
                            showSwitchToSingleScanDialog();
                        } else {
                            mScanMode = ScanMode.SINGLE_SCAN;
                            mItems.clear();
                            mAlreadyScannedBarcodeAndItemsCountMap.clear();
                            mScanResultsSummaryList.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        mScanMode = ScanMode.SINGLE_SCAN;
                }
                AppSettings.getInstance().getPreferences()
                        .edit()
                        .putInt("barcode_scanner_scan_mode", mScanMode.ordinal())
                        .apply();
                mScanModeView.setText(mScanMode.getLabelRes());

                updateDoneButton();
            }
        });
        // Restored by ordinal like the feedback mode; the list only becomes visible for multi
        // scan.
        mScanMode = ScanMode.values()[AppSettings.getInstance().getPreferences()
                .getInt("barcode_scanner_scan_mode",
                        ScanMode.SINGLE_SCAN.ordinal())];
        mScanModeView.setText(mScanMode.getLabelRes());
        if (mScanMode == ScanMode.MULTI_SCAN) {
            mScanResultsSummaryList.setVisibility(View.VISIBLE);
        }

        updateDoneButton();

        // Country.
        mCountryView = (TextView) overlayView.findViewById(R.id.country);
        // Opens the country picker with the stored country preselected, ANY when none is stored. A
        // selection is saved under the key that searchBarcode reads, so it applies from the next
        // search.
        mCountryView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                final MovieDatabase.Country currentCountry = MovieDatabase.Country
                        .fromName(AppSettings.getInstance().getPreferences()
                                .getString("barcode_scanner_country_inner_name",
                                        MovieDatabase.Country.ANY.name));
                DialogHelper.showCountryDropDown(getActivity(), currentCountry, true,
                        new DialogHelper.CountryListener() {
                            @Override
                            public void onCountrySelected(MovieDatabase.Country country) {
                                // Save.
                                AppSettings.getInstance().getPreferences()
                                        .edit()
                                        .putString("barcode_scanner_country_inner_name", country.name)
                                        .apply();
                                updateCountryView(country);
                            }
                        });
            }
        });
        // Shows the stored country when the overlay is first built.
        updateCountryView(MovieDatabase.Country
                .fromName(AppSettings.getInstance().getPreferences()
                        .getString("barcode_scanner_country_inner_name",
                                MovieDatabase.Country.ANY.name)));

        // Fills the scanner and sits on top of the camera preview.
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        scanner.addView(overlayView, overlayParams);
    }

    /**
     * ANY shows the generic any-country label. The empty-flag drawable is replaced by no icon, so
     * only real flags are shown next to the name.
     */
    private void updateCountryView(MovieDatabase.Country country) {
        mCountryView.setText(country == MovieDatabase.Country.ANY ? R.string.any_country : country.nameResId);
        Drawable flag = getResources().getDrawable(country.flagResId);
        mCountryView.setCompoundDrawablesWithIntrinsicBounds(country.flagResId == R.drawable.empty_flag ? null : flag, null, null, null);
    }

    /**
     * Maps each mode to one beep/vibrate pair; any other value, UNDEFINED included, behaves as
     * BEEP.
     */
    private void applyFeedbackMode(FeedbackMode feedbackMode, BarcodePicker scanner) {
        switch (feedbackMode) {
            case MUTE:
                scanner.getOverlayView().setBeepEnabled(false);
                scanner.getOverlayView().setVibrateEnabled(false);
                break;
            case BEEP:
                scanner.getOverlayView().setBeepEnabled(true);
                scanner.getOverlayView().setVibrateEnabled(false);
                break;
            case VIBRATE:
                scanner.getOverlayView().setBeepEnabled(false);
                scanner.getOverlayView().setVibrateEnabled(true);
                break;
            default:
                scanner.getOverlayView().setBeepEnabled(true);
                scanner.getOverlayView().setVibrateEnabled(false);
        }
    }

    /**
     * Cancels a toast still showing so messages do not queue. It resumes the scanner 1500 ms
     * later, because didScan left it paused.
     */
    private void showAlreadyScannedToast() {
        if (mToast != null) {
            mToast.cancel();
        }
        String toastMsg = getString(R.string.you_have_already_scanned_this_item);
        mToast = Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG);
        mToast.show();
        mScanHandler.postDelayed(new Runnable() {
            public void run() {
                mBelritraSDKProxy.resumeScanning();
            }
        },1500);
    }

    /**
     * Sends the barcode search for mBarcode and shows the wait dialog. The reply arrives in
     * onTitles/onResult, or in onResult(String) on error. It returns without searching if the
     * fragment is detached.
     */
    private void searchBarcode() {
        if (getActivity() == null) {
            return;
        }

        String barcode = mBarcode;

        String country = AppSettings.getInstance().getPreferences()
                .getString("barcode_scanner_country_inner_name",
                        MovieDatabase.Country.ANY.name);

        ((MainBaseActivity)getActivity()).showWaitDialog();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("strict", "false");
        params.put("includeadult", "false");

        // The first pass adds the stored country. The retry (mSearchAgain) or an empty country
        // sends no country, and the flag records this for onResult.
        if(!TextUtils.isEmpty(country) && !mSearchAgain) {
            params.put("country", country);
            mAnyCountrySearchInProgress = false;
        } else {
            mAnyCountrySearchInProgress = true;
        }

        params.put("barcode", barcode);
        // Asks for at most 50 results.
        params.put("results", String.valueOf(50));
        params.put("includeenglish", "false");
        params.put("type", "");

        // This fragment receives both the result and the title callbacks.
        new ResponseHandler(this, this)
                .executeAndNotify(ResponseHandler.ResponseCommand.CommandSearchDiscTitleByBarcode, params);
    }

    /**
     * On a failed request the progress dialog is hidden and the error is shown. Scanning resumes
     * only once the error dialog is dismissed.
     */
    @Override
    public void onResult(String error) {
        if (getActivity() == null) {
            return;
        }

        ((MainBaseActivity)getActivity()).hideProgressDialog();

        new ErrorDialog(getActivity(), error, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mBelritraSDKProxy.resumeScanning();
            }
        });
    }

    /**
     * tocObjectChildren is read by the same index as tocObjects, so the two lists must line up.
     * Entries without an id get no children entry.
     */
    @Override
    public void onTitles(
            ArrayList<HashMap<String, String>> tocObjects,
            ArrayList<ArrayList<HashMap<String, String>>> tocObjectChildren,
            ResponseHandler.ResponseCommand command) {
        mSearchResultsBoxSetChildren.clear();
        for (int i = 0; i < tocObjects.size(); i++) {
            if (tocObjects.get(i).containsKey("id")) {
                mSearchResultsBoxSetChildren.put(tocObjects.get(i).get("id"), tocObjectChildren.get(i));
            }
        }

        onResult(tocObjects, command);
    }

    /**
     * Copies each result into a case-insensitive TreeMap, so later lookups such as "id", "title",
     * "country" and "parentalRating" ignore key case. It then filters by parental rating. The
     * outcome depends on whether results remain and which search pass produced them.
     */
    @Override
    public void onResult(ArrayList<HashMap<String, String>> results, ResponseHandler.ResponseCommand command) {
        if (getActivity() == null) {
            return;
        }

        ArrayList<Map<String, String>> filteredResults = new ArrayList<Map<String, String>>();
        for (HashMap<String, String> result : results) {
            Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            map.putAll(result);
            filteredResults.add(map);
        }

        filterByParentalRating(filteredResults);

        ((MainBaseActivity)getActivity()).hideProgressDialog();

        // Nothing found even without a country: the user can report the missing title or go back
        // to scanning.
        if (filteredResults.isEmpty() && mAnyCountrySearchInProgress) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.title_not_found_for_barcode_prompt_report))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Falls back to the app's own country when no scanner country is
                            // stored. ANY is replaced by it too, so the report screen always
                            // receives a specific country.
                            String restoredCountry = AppSettings.getInstance().getPreferences()
                                    .getString("barcode_scanner_country_inner_name",
                                            AppSettings.getInstance().getCountry());

                            if (MovieDatabase.Country.ANY.name.equals(restoredCountry)) {
                                // Fall back to the user's own country.
                                restoredCountry = AppSettings.getInstance().getCountry();
                            }
                            ((MainBaseActivity)getActivity()).showToolbar();

                            Bundle args = new Bundle();
                            args.putString("BARCODE", mBarcode);
                            args.putString("COUNTRY_INNER_NAME", restoredCountry);
                            MainBaseActivity baseActivity = (MainBaseActivity)getActivity();
                            baseActivity.showScreen(Screens.ScreenType.REPORT_MISSING_DISC_TITLE, args);

                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mBelritraSDKProxy.resumeScanning();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            return;
        } else if (filteredResults.isEmpty() && !mAnyCountrySearchInProgress) {
            mSearchAgain = true;
            searchBarcode();
            return;
        } else if (!filteredResults.isEmpty() && mSearchAgain) {
            final ArrayList<Map<String, String>> results2 = filteredResults;

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.search_again_title)
                    .setMessage(R.string.search_again_prompt).setCancelable(false)
                    .create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showResults(results2, true);
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mBelritraSDKProxy.resumeScanning();
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.report_missing_title),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Same country choice as the report option above.
                            String restoredCountry = AppSettings.getInstance().getPreferences()
                                    .getString("barcode_scanner_country_inner_name",
                                            AppSettings.getInstance().getCountry());

                            if (MovieDatabase.Country.ANY.name.equals(restoredCountry)) {
                                // Fall back to the user's own country.
                                restoredCountry = AppSettings.getInstance().getCountry();
                            }
                            ((MainBaseActivity)getActivity()).showToolbar();

                            Bundle args = new Bundle();
                            args.putString("BARCODE", mBarcode);
                            args.putString("COUNTRY_INNER_NAME", restoredCountry);
                            MainBaseActivity baseActivity = (MainBaseActivity)getActivity();
                            baseActivity.showScreen(Screens.ScreenType.REPORT_MISSING_DISC_TITLE, args);


                        }
                    });
            dialog.show();
            return;
        }

        // Results from the first, country-specific pass go straight to showResults.
        if (!filteredResults.isEmpty()) {
            showResults(filteredResults, false);
        }
    }

    /**
     * Single scan opens the results screen with action 0. Multi scan checks the edition limit when
     * isAccessAllowed is true. Several results then open the picker (action 2). One result is
     * added to the list directly unless it came from the retry search, in which case scanning just
     * resumes.
     */
    private void showResults(ArrayList<Map<String, String>> results, boolean searchAgain) {
        ((MainBaseActivity)getActivity()).hideProgressDialog();

        if (mScanMode == ScanMode.SINGLE_SCAN) {
            Bundle args = new Bundle();
            args.putSerializable("search_results", results);
            args.putSerializable("search_results_box_set_children", mSearchResultsBoxSetChildren);
            // Action.
            args.putInt("action", 0);
            MainBaseActivity baseActivity = (MainBaseActivity)getActivity();
            baseActivity.showScreen(Screens.ScreenType.BATCH_SCAN_RESULTS, args);
            ((MainBaseActivity)getActivity()).showToolbar();
        } else if (mScanMode == ScanMode.MULTI_SCAN) {
            if (PurchaseManager.getInstance().isAccessAllowed(getActivity())
                    && isOverScanLimit(mItems.size())) {
                showLimitReachedDialog();
            } else if (results.size() > 1) {
                // If added several times from same search - all should still be selected.
                ArrayList<String> selectedIds = new ArrayList<String>();
                for (BarcodeScanResultItem item : mItems) {
                    if (item.details.containsKey("id"))
                        selectedIds.add(item.details.get("id"));
                }

                // Only the first search for a barcode records its result count. For example, 3
                // results store 3, and didScan keeps allowing that barcode until 3 listed items
                // share it.
                if (!mAlreadyScannedBarcodeAndItemsCountMap.containsKey(mBarcode)) {
                    mAlreadyScannedBarcodeAndItemsCountMap.put(mBarcode, results.size());
                }
                // Kept so handleReturnedResults can resolve the id the picker returns.
                mSearchResults = results;
                Bundle args = new Bundle();
                args.putSerializable("search_results", results);
                args.putSerializable("search_results_box_set_children", mSearchResultsBoxSetChildren);
                args.putSerializable("multiple_scan_items_ids", selectedIds);
                // Action.
                args.putInt("action", 2);
                MainBaseActivity baseActivity = (MainBaseActivity)getActivity();
                baseActivity.showScreen(Screens.ScreenType.BATCH_SCAN_RESULTS, args);
                ((MainBaseActivity)getActivity()).showToolbar();
            } else if (results.size() == 1) {
                if (!searchAgain) {
                    BarcodeScanResultItem item = new BarcodeScanResultItem();
                    item.barcode = mBarcode;
                    item.countryName = (results.get(0).containsKey("country") ? results.get(0).get("country") : "");
                    item.details = results.get(0);
                    item.boxSetChildren = mSearchResultsBoxSetChildren.get(results.get(0).get("id"));
                    item.title = (results.get(0).containsKey("title") ? results.get(0).get("title") : "");
                    // Do not add duplicates.
                    boolean alreadyAdded = false;
                    for (BarcodeScanResultItem itemTmp : mItems) {
                        // This path treats the same barcode from the same country as a duplicate,
                        // whatever the title.
                        if (itemTmp.barcode.equals(item.barcode)
                                && itemTmp.countryName.equals(item.countryName)) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        mItems.add(item);
                        // A count of 1 makes didScan treat a rescan of this barcode as already
                        // done.
                        mAlreadyScannedBarcodeAndItemsCountMap.put(item.barcode, 1);
                        mScanResultsSummaryListAdapter.notifyDataSetChanged();
                        mScanResultsSummaryList.post(new Runnable() {
                            @Override
                            public void run() {
                                mScanResultsSummaryList.smoothScrollToPosition(mItems.size()-1);
                            }
                        });
                    }

                    // Display "found title" toast.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    // For example, title "Heat" from "Denmark" gives the found-title text followed
                    // by " 'Heat' (Denmark)".
                    String toastMsg = getString(R.string.found_title) + " '" + item.title + "' (" + item.countryName + ")";
                    mToast = Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG);
                    mToast.show();
                    mScanHandler.postDelayed(new Runnable() {
                        public void run() {
                            mBelritraSDKProxy.resumeScanning();
                        }
                    },1500);
                } else {
                    mBelritraSDKProxy.resumeScanning();
                }
            }
        }

        // Runs after every branch so the Done count matches mItems.
        updateDoneButton();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the overlay layout.
     */
    private void updateDoneButton() {
        if (mScanMode == ScanMode.MULTI_SCAN) {
            if (mItems.size() > 0) {
                mDoneButton.setText(getString(R.string.done) + " (" + mItems.size() + ")");
                mDoneButton.setVisibility(View.VISIBLE);
            } else {
                mDoneButton.setVisibility(View.INVISIBLE);
            }
        } else if (mScanMode == ScanMode.SINGLE_SCAN) {
            // Hide.
            mDoneButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The message is formatted with the number of listed items. Exit hands the back press to the
     * activity; cancel keeps the list.
     */
    private void showExitMultiScanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.multi_scan);
        builder.setMessage(
                String.format(
                        getString(R.string.dialog_message_warning_loose_multiscan_data_if_exist),
                        mItems.size()));
        builder.setPositiveButton(R.string.exit_anyway, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MainBaseActivity)getActivity()).handleFragmentBack(BarcodeScannerFragment.this);
            }
        });
        builder.setNegativeButton(R.string.cancel_exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Confirming switches to single scan, clears the list and the barcode counts, hides the list,
     * and saves the mode. Cancel changes nothing.
     */
    private void showSwitchToSingleScanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.multi_scan);
        builder.setMessage(
                String.format(
                        getString(R.string.dialog_message_warning_loose_multiscan_data_if_switch_to_single_scan),
                        mItems.size()));
        builder.setPositiveButton(R.string.switch_anyway, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mScanMode = ScanMode.SINGLE_SCAN;
                mItems.clear();
                mAlreadyScannedBarcodeAndItemsCountMap.clear();
                mScanResultsSummaryList.setVisibility(View.GONE);
                AppSettings.getInstance().getPreferences()
                        .edit()
                        .putInt("barcode_scanner_scan_mode", mScanMode.ordinal())
                        .apply();
                mScanModeView.setText(mScanMode.getLabelRes());

                updateDoneButton();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * After OK, the scanner resumes 1500 ms later; the scan that hit the limit is not added.
     */
    private void showLimitReachedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.limit_reached_title);
        builder.setMessage(R.string.limit_reached_prompt);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mScanHandler.postDelayed(new Runnable() {
                    public void run() {
                        mBelritraSDKProxy.resumeScanning();
                    }
                },1500);
            }
        });

        AlertDialog searchAgainDialog = builder.create();
        searchAgainDialog.show();
    }

    @Override
    public int getTitleResId() {
        return R.string.barcode_scanner;
    }

    /**
     * Stored by ordinal, so UNDEFINED holds index 0 and the declaration order must stay fixed.
     * Each constant's constructor overwrites the default label.
     */
    private enum FeedbackMode {
        UNDEFINED(R.string.beep),
        BEEP(R.string.beep),
        VIBRATE(R.string.vibrate),
        MUTE(R.string.mute);

        private int labelRes = R.string.beep;

        FeedbackMode(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Also stored by ordinal, with UNDEFINED at index 0. Each constant's constructor replaces the
     * field's default label.
     */
    private enum ScanMode {
        UNDEFINED(R.string.single_scan),
        SINGLE_SCAN(R.string.single_scan),
        MULTI_SCAN(R.string.multi_scan);

        private int labelRes = R.string.light;

        ScanMode(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * One multi-scan entry. The parcel layout is three strings, then a detail count and key/value
     * pairs. A child count follows, and each child is written as its size and its key/value pairs.
     * The Parcel constructor must read these in exactly that order.
     */
    public static class BarcodeScanResultItem implements Parcelable {
        public String title = "";
        public String barcode = "";
        public String countryName = "";
        public Map<String, String> details = new HashMap<String, String>();
        public ArrayList<HashMap<String, String>> boxSetChildren = new ArrayList<HashMap<String, String>>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(barcode);
            dest.writeString(countryName);

            // A null map is replaced by an empty one before writing, so the count always matches
            // the pairs written. Writing therefore can change the item.
            if (details == null) {
                details = new HashMap<String, String>();
            }
            dest.writeInt(details.size());
            for (Map.Entry<String, String> entry : details.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }

            if (boxSetChildren == null) {
                boxSetChildren = new ArrayList<HashMap<String, String>>();
            }
            dest.writeInt(boxSetChildren.size());
            for (HashMap<String, String> child : boxSetChildren) {
                dest.writeInt(child.size());
                for (Map.Entry<String, String> entry : child.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeString(entry.getValue());
                }
            }
        }

        protected BarcodeScanResultItem(Parcel in) {
            this.title = in.readString();
            this.barcode = in.readString();
            this.countryName = in.readString();

            // Details come back as a plain HashMap, so lookups on a restored item are
            // case-sensitive.
            this.details = new HashMap<String, String>();
            int detailCount = in.readInt();
            for (int i = 0; i < detailCount; i++) {
                String key = in.readString();
                String val = in.readString();
                this.details.put(key, val);
            }

            this.boxSetChildren = new ArrayList<HashMap<String, String>>();
            int childCount = in.readInt();
            for (int i = 0; i < childCount; i++) {
                HashMap<String, String> child = new HashMap<String, String>();
                int entries = in.readInt();
                for (int j = 0; j < entries; j++) {
                    String key = in.readString();
                    String val = in.readString();
                    child.put(key, val);
                }
                // Children with no entries are dropped, so a restored item can have fewer children
                // than were written.
                if (child.size() > 0) {
                    this.boxSetChildren.add(child);
                }
            }
        }

        public BarcodeScanResultItem() {
        }

        /**
         * Required for Parcelable; getParcelableArrayList in onCreate uses it to rebuild mItems.
         */
        public static final Parcelable.Creator<BarcodeScanResultItem> CREATOR = new Parcelable.Creator<BarcodeScanResultItem>() {
            @Override
            public BarcodeScanResultItem createFromParcel(Parcel in) {
                return new BarcodeScanResultItem(in);
            }

            @Override
            public BarcodeScanResultItem[] newArray(int size) {
                return new BarcodeScanResultItem[size];
            }
        };
    }
}
