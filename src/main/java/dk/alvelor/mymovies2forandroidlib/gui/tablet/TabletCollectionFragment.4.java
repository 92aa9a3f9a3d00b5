package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import app.movies.model.MenuEntry;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabletCollectionFragment extends BaseListFragment implements
		MovieDatabase.CursorKeyListener,
		ShakeDetector.OnShakeListener,
		MovieDatabase.ProgressListener2,
		MovieDatabase.ProgressListener,
		MovieDatabase.MovieDatabaseListener,
		PersonalDataManager.RefreshListener,
		PersonalDataManager.DataChangeListener,
		DrawerLayout.DrawerListener,
		AddToQueueManager.QueueListener,
		FloatingButtonsGroupView.OnFloatingButtonClickListener,
		CollectionItemDetailsFragment.ContentListener {
	private CollectionData collectionData = null;
	private boolean contentReady = false;
	private ListView listView = null;
	private WallStyle viewMode = WallStyle.UNDEFINED;
	private HorizontalListView horizontalListView = null;
	private String query = "";
	private ItemClickHandler clickHandler = new ItemClickHandler();
	private TextView headerTitleView = null;
	private TextView headerSubtitleView = null;
	private OverflowMenuLayout actionOverflowMenu = null;
	private TextView countWidthLabel = null;
	private TextView addToFavoritesItem = null;
	private TextView loanLabel = null;
	private TextView genreView = null;
	private TextView countView = null;
	private Menu optionsMenu = null;
	private boolean menuVisible = false;
	private HashMap<String, ItemSelection> itemStates = new HashMap<>();
	private String collectionTitle = "";

	/**
	 * Selection state of a collection item
	 */
	public class ItemSelection {
		// Set if the item is selected
		public boolean selected = false;
		/**
		 * Active and visible are kept with the selection flag so an item can stay selected while
		 * hidden or disabled.
		 */
		public boolean active = true;
		public boolean visible = true;

		ItemSelection(boolean selected, boolean active, boolean visible) {
			this.selected = selected;
			this.active = active;
			this.visible = visible;
		}
	}

	/**
	 * Enumeration of possible wall styles.
	 */
	public enum WallStyle {
		UNDEFINED("", false),
		FLAT("Flat", false),
		GLASS("Glass", true),
		GRAY("Gray", true),
		WOODEN("Wooden", true);

		// The label, also used to identify the style when persisted
		private String label = "";
		/**
		 * Textured styles are those drawn with a background texture; FLAT and UNDEFINED are not.
		 */
		private boolean textured = false;

		WallStyle(String label, boolean textured) {
			this.label = label;
			this.textured = textured;
		}

		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @return the textured
		 */
		public boolean isTextured() {
			return textured;
		}

		/**
		 * Finds a WallStyle from the label used in the persisted preferences
		 */
		public static WallStyle fromLabel(String label) {
			for (WallStyle mode : WallStyle.values()) {
				if (TextUtils.equals(mode.getLabel(), label)) {
					return mode;
				}
			}
			// Any label matching no style, including null, falls back to UNDEFINED.
			return UNDEFINED;
		}
	}

	/**
	 * Enumeration of possible view modes.
	 */
	public enum ViewMode {
		LIST,
		WALL,
		TABLET_BIG_LIST,
		TABLET_SPLIT_SCREEN
	}

	/**
	 * Validate permission demands
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request code 10 is the camera permission request that leads to the barcode scanner.
		case 10:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted!
				((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.BARCODE_SCANNER);
			} else {
				// Permission denied
				new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * Call-back when returning to this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Make sure the application settings are restored
		if (!AppSettings.getInstance().isInitialized()) {
			AppSettings.getInstance().init(getActivity());
		}
		// Make sure the database is open before accessing it
		if (!MovieDatabase.getInstance().isOpen()) {
			MovieDatabase.getInstance().openDatabase(getActivity());
		}
		// Listen for updates to the database
		MovieDatabase.getInstance().addListener(this);
		AddToQueueManager.getInstance().addListener(this);
		// Listen for updates to the personal data
		PersonalDataManager.getInstance().addListener((PersonalDataManager.DataChangeListener) this);
		// Shake listening, launch dialogs, filters and content refresh run only while this
		// fragment is the screen on top; listeners for database, queue and personal data changes
		// are added on every resume regardless.
		if (getActivity() != null && MainBaseActivity.getCurrentScreen() == getSettingType()) {
			// Listen for shake events
			if (AppSettings.getInstance().isShakeToRandomEnabled()) {
				((MainBaseActivity) getActivity()).addSensorListener((ShakeDetector.OnShakeListener) this);
			}
			if (getArguments() != null) {
				if (getArguments().getBoolean("APPLICATION_JUST_LAUNCHED", false)) {
					// The flag is removed after it is read so the crash report shows once per
					// launch, not again on every later resume.
					getArguments().remove("APPLICATION_JUST_LAUNCHED");
					// Display any crash report
					showCrashReportDialog();
				}
				if (getArguments().getBoolean("SHOWING_AFTER_CLEAR_COLLECTION", false)) {
					// Removed after reading so the cleared-collection notice appears only on the
					// first resume that sees it.
					getArguments().remove("SHOWING_AFTER_CLEAR_COLLECTION");
					// Display notification about cleared collection
					showCollectionClearedDialog();
				}
			}
			// Display warning for pre-owned movies
			showPreOwnedWarning();
			// Apply any pending filter
			applyFilterBundle();
			// Update main screen
			if (!AppSettings.getInstance().isAutoSyncEnabled() && collectionData != null) {
				// Rebuild the wall if its style has changed
				if (AppSettings.getInstance().getCollectionViewType() == ViewMode.WALL) {
					// The stored label is mapped back through fromLabel, so a missing or unknown
					// value becomes UNDEFINED, which never equals a built wall style and so forces
					// a rebuild.
					WallStyle newWallMode = WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel()));
					// The wall is rebuilt only when the stored style differs from the one on
					// screen, so a resume with no style change keeps the current views.
					if (this.viewMode != newWallMode) {
						showContent(AppSettings.getInstance().getCollectionViewType(), collectionData);
					}
				}
				updateEmptyState();
			} else {
				// Apply the current query
				applyQuery(query);
			}
			// Update the title on the toolbar if an item is selected
			if (hasSelection()) {
				updateActionBarTitle();
			}
		}
		// Update the waiting timer state
		scheduleWaitTimer();
	}

	/**
	 * This callback is called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance if its process is restarted. If a new instance of the fragment
	 * later needs to be created, the data you place in the Bundle here will be available in the Bundle given to {@link #onCreate(Bundle)}, {@link #onCreateView} and
	 * {@link #onActivityCreated(Bundle)}.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Write out the primary key of the latest selected item
		outState.putString("mLatestSplitScreenSelectedItemId", this.collectionTitle);
		// call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);
	}

	/**
	 * Updates the state of selected items to favorites
	 */
	private void addSelectedToFavorites() {
		String itemTable = null;
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				MovieDatabase.ItemType2 itemType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				// Reset per entry so an item of unknown type gets an empty table name rather than
				// the table of the previous item.
				itemTable = "";
				if (itemType == MovieDatabase.ItemType2.DISC) {
					itemTable = "disc_items";
				} else if (itemType == MovieDatabase.ItemType2.MOVIE) {
					itemTable = "movie_items";
				} else if (itemType == MovieDatabase.ItemType2.TV_SERIES) {
					itemTable = "serie_items";
				}
				MovieDatabase.getInstance().setChecked(itemTable, entry.getKey(), true);
			}
		}
		// Selection is cleared before the favorites filter is switched on and the query is rerun,
		// so the refreshed list starts with nothing selected.
		this.clearSelection();
		// Set the filter accordingly
		AppSettings.getInstance().setFavoritesFilterActive(true);
		this.applyQuery("");
		this.updateFilterLabel();
		this.updateFavoritesLabel();
	}

	/**
	 * Passes the selected items to the personal data manager for processing
	 */
	private void deleteSelectedItems() {
		ArrayList<PersonalDataManager.EditableItem> itemList = new ArrayList<>();
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemType2 itemType = MovieDatabase.ItemType2.UNDEFINED;
				MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				// If the item is a box set, gather the keys of all its items
				ArrayList<String> children = new ArrayList<>();
				// Only a disc can be a box set; its child keys are gathered only when the box set
				// entry is checked, otherwise the list stays empty.
				if (mediaType == MovieDatabase.ItemType2.DISC) {
					itemTable = "disc_items";
					MenuEntry boxSetItem = MovieDatabase.getInstance().findBoxSet(entry.getKey());
					if (boxSetItem.isChecked()) {
						for (MenuEntry childItem : boxSetItem.getChildren()) {
							children.add(childItem.getKey());
						}
					}
					itemType = MovieDatabase.ItemType2.DISC;
				} else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
					itemTable = "movie_items";
					itemType = MovieDatabase.ItemType2.MOVIE;
				} else if (mediaType == MovieDatabase.ItemType2.TV_SERIES) {
					itemTable = "serie_items";
					itemType = MovieDatabase.ItemType2.TV_SERIES;
				}
				// If the mediaType is unknown, determine it from the key
				if (TextUtils.isEmpty(itemTable)) {
					// Fallback for keys whose media type lookup gave no table: the type is taken
					// from the key itself, and if that also fails the item is left out of the
					// list.
					itemType = this.getItemType(entry.getKey());
					if (itemType == MovieDatabase.ItemType2.DISC) {
						itemTable = "disc_items";
					} else if (itemType == MovieDatabase.ItemType2.MOVIE) {
						itemTable = "movie_items";
					} else if (itemType == MovieDatabase.ItemType2.TV_SERIES) {
						itemTable = "serie_items";
					}
				}
				if (!TextUtils.isEmpty(itemTable)) {
					// Add the item to the list
					PersonalDataManager.EditableItem listItem = new PersonalDataManager.EditableItem();
					listItem.itemType = itemType;
					listItem.itemKey = entry.getKey();
					listItem.selected = true;
					listItem.collectionNumber = MovieDatabase.getInstance().getCollectionNumber(itemTable, entry.getKey());
					listItem.children = children;
					itemList.add(listItem);
				}
			}
		}
		// The refresh listener is registered only when there is work to do, so an empty selection
		// starts no edit and leaves no listener behind.
		if (itemList.size() > 0) {
			// Detect when the information is updated
			PersonalDataManager.getInstance().addListener((PersonalDataManager.RefreshListener) this);
			// Process the selected items
			PersonalDataManager.getInstance().startEditMultipleWatched(getActivity(), itemList);
		}
	}

	/**
	 * @return Returns the number of items currently selected
	 */
	private int countSelectedItems() {
		int selectedCount = 0;
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				selectedCount++;
			}
		}
		// Counts only entries marked selected; entries kept for inactive or hidden items are not
		// included.
		return selectedCount;
	}

	/**
	 * Applies the filter bundle if any
	 */
	private void applyFilterBundle() {
		if (getActivity() == null) {
			return;
		} else {
			// Within the grace period for the filter screen, pending arguments are still consumed
			// so they cannot be applied on a later resume; the query is reset instead of filtered.
			if (((MainBaseActivity) getActivity()).checkGracePeriod(Screens.ScreenType.COLLECTION_FILTER_LIST)) {
				// Empty the bundle
				((MainBaseActivity) getActivity()).consumePendingArguments();
				// Reset the data
				this.applyQuery("");
			} else {
				// Consuming the arguments empties them, so each filter bundle is applied at most
				// once.
				Bundle filterBundle = ((MainBaseActivity) getActivity()).consumePendingArguments();
				if (filterBundle != null) {
					// Apply the filter criteria
					PersonalDataManager.getInstance().applyFilter(getActivity(), filterBundle);
				}
			}
		}
	}

	/**
	 * @return Returns true if a group other than the current one has items
	 */
	private boolean hasVisibleGroups() {
		// Get the current selection
		int selectionCode = AppSettings.getInstance().getAppPreferences().getInt("Group2", AppSettings.defaultMediaType.code);
		// Nothing to check when all groups are selected
		if (MovieDatabase.MovieGroup.fromCode(selectionCode) == MovieDatabase.MovieGroup.DUMMY_ALL) {
			// With all groups shown there is nowhere else to go, so this returns false without
			// counting.
			return false;
		} else {
			// Get the number of items in each group
			HashMap<MovieDatabase.MovieGroup, Integer> groupCounts = MovieDatabase.getInstance().countItemsByGroup();
			// For the combined owned, rental and digital tab, every group it already covers is
			// excluded, so only groups outside it count as navigable.
			if (MovieDatabase.MovieGroup.fromCode(selectionCode) == MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL) {
				// We need to test if some other tab than rental and owned collections have items
				for (Map.Entry<MovieDatabase.MovieGroup, Integer> item : groupCounts.entrySet()) {
					if (item.getKey() != MovieDatabase.MovieGroup.DUMMY_ALL && item.getKey() != MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_KEEPS
							&& item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_SALE && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_TRADE && item.getKey() != MovieDatabase.MovieGroup.OWNED_FOR_TRADE_OR_SALE && item.getKey() != MovieDatabase.MovieGroup.DIGITAL && item.getKey() != MovieDatabase.MovieGroup.RENTED) {
						// If it contains items, we know we can navigate
						if (item.getValue() > 0) {
							return true;
						}
					}
				}
			} else {
				// We need to test if some other tab than the current has items
				for (Map.Entry<MovieDatabase.MovieGroup, Integer> item : groupCounts.entrySet()) {
					// Both combined groups and the current group are skipped; any other group with
					// at least one item makes navigation possible.
					if (item.getKey() != MovieDatabase.MovieGroup.DUMMY_ALL && item.getKey() != MovieDatabase.MovieGroup.DUMMY_OWNED_RENTAL_DIGITAL && item.getKey() != MovieDatabase.MovieGroup.fromCode(selectionCode)) {
						// If it contains items, we know we can navigate
						if (item.getValue() > 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return Returns true if any of the selected items have loans attached
	 */
	private boolean anySelectedItemOwned() {
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				if (mediaType == MovieDatabase.ItemType2.DISC) {
					itemTable = "disc_items";
				} else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
					itemTable = "movie_items";
				} else if (mediaType == MovieDatabase.ItemType2.TV_SERIES) {
					// Can't lend a serie
					continue;
				}
				// Check whether the item is lent out
				if (MovieDatabase.getInstance().isLentTo(itemTable, entry.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return Returns true if all of the selected items are checked
	 */
	private boolean allSelectedItemsOwned() {
		for (Map.Entry<String, ItemSelection> entry : this.itemStates.entrySet()) {
			if (entry.getValue().selected) {
				// Get the collection code
				MovieDatabase.ItemType2 mediaType = MovieDatabase.getInstance().getMediaType(entry.getKey());
				String itemTable = "";
				if (mediaType == MovieDatabase.ItemType2.DISC) {
					itemTable = "disc_items";
				} else if (mediaType == MovieDatabase.ItemType2.MOVIE) {
					itemTable = "movie_items";
				} else if (mediaType == MovieDatabase.ItemType2.TV_SERIES) {
					itemTable = "serie_items";
				} else {
					// Not a searchable item
					return false;
				}
				// Check the item's flag
				if (!MovieDatabase.getInstance().isChecked(itemTable, entry.getKey())) {
					// Found an unchecked item
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Creates the custom overflow menu
	 */
	private void setupOverflowMenu() {
		// Inflate a custom popup layout
		this.actionOverflowMenu = new OverflowMenuLayout(getActivity());
		View popupLayout = this.actionOverflowMenu.inflateMenu(R.layout.overflow_menu_layout_for_selected_items, null, ((MainBaseActivity) getActivity()).getToolbar());
		// If the layout fails to inflate, no menu items are looked up and no listeners are
		// attached.
		if (popupLayout != null) {
			// Determine the set of available menu items
			this.countWidthLabel = (TextView) popupLayout.findViewById(R.id.menu_item_select_all);
			this.addToFavoritesItem = (TextView) popupLayout.findViewById(R.id.menu_item_add_to_favorites);
			this.loanLabel = (TextView) popupLayout.findViewById(R.id.menu_item_loan_to);
			this.genreView = (TextView) popupLayout.findViewById(R.id.menu_item_watched);
			this.countView = (TextView) popupLayout.findViewById(R.id.menu_item_delete);
			// Add click listener
			this.countWidthLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					applySelectedTitles();
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.addToFavoritesItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The label text decides the action, so the label must be kept in step with
					// the selection state elsewhere; any other text clears the selection.
					if (addToFavoritesItem.getText().equals(getString(R.string.add_to_favorites))) {
						addSelectedToFavorites();
					} else {
						clearSelectionState();
					}
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.loanLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// As with favorites, the current label text picks lending versus returning.
					if (loanLabel.getText().equals(getString(R.string.lent_returned))) {
						lendSelectedItems();
					} else {
						returnSelectedItems();
					}
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.genreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					updateWatchedSelected();
					actionOverflowMenu.hidePopup();
				}
			});
			// Add click listener
			this.countView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteSelectedItems();
					actionOverflowMenu.hidePopup();
				}
			});
		}
	}
}
