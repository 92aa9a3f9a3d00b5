/*
 * Lists the discs of one or more box sets so the user can tick which ones to import, then sends
 * the ticked discs to the shared AddToQueueManager. Two serialized maps arrive in the fragment
 * arguments. "BOX_SETS_INFO" maps each box set key to a list of WebServiceIDs. "BOX_SETS_DATAS"
 * maps the same key to property maps. onActivityCreated joins them into a flat list of BoxSetEntry
 * rows and relies on the views that onCreateView bound earlier. The fragment and the inner adapter
 * hold the same entry list, so a row tap, check-all or add all read and change one shared set of
 * selected flags.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.SimpleThumbnailAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BoxSetsImportFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener, QueueListener {

	/**
	 * Starts empty and is replaced in onActivityCreated; each value list holds WebServiceIDs in
	 * display order for one box set.
	 */
	private HashMap<String, ArrayList<String>> boxSetsInfo = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<HashMap<String, String>>> boxSetsData = new HashMap<String, ArrayList<HashMap<String, String>>>();
	/**
	 * Flat display list across all box sets; the same instance is handed to the adapter, so
	 * selection flags changed here are what the rows draw.
	 */
	private ArrayList<BoxSetEntry> items = new ArrayList<BoxSetEntry>();
	private BoxSetsAdapter adapter = null;
	private ListView listView = null;
	private TextView emptyView = null;
	private Button checkAllButton = null;
	private Button addButton = null;

	@Override
	public int getTitleResId() {
		return R.string.settings_boxsets_import;
	}

	@Override
	public ScreenType getSettingType() {
		return ScreenType.BOX_SETS_IMPORT;
	}

	@Override
	public DrawerItem getDrawerItemType() {
		return DrawerItem.SETTINGS_ITEM;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	// Unchecked casts from the argument bundle; a missing "BOX_SETS_INFO" yields null, which
    	// the next check treats like an empty map.
    	boxSetsInfo  = (HashMap<String, ArrayList<String>>)getArguments().getSerializable("BOX_SETS_INFO");
    	boxSetsData  = (HashMap<String, ArrayList<HashMap<String,String>>>)getArguments().getSerializable("BOX_SETS_DATAS");


    	// With nothing to show, the message is filled with 0 and 0, both buttons are disabled and
    	// greyed, and no adapter is ever attached, so toggleCheckAll can't be reached.
    	if (boxSetsInfo == null || boxSetsInfo.size() == 0) {
			emptyView.setText(String.format(getString(R.string.box_sets_import_empty_message), 0, 0));
			addButton.setEnabled(false);
			addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
			checkAllButton.setEnabled(false);
			checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
    		return;
    	}


    	// Stays true only when every box set has an empty list. For example, two keys both mapping
    	// to empty lists give the message with 2 and 0.
    	boolean allItemsFound = true;
		for (Map.Entry<String, ArrayList<String>> entry : boxSetsInfo.entrySet()) {
			if (entry.getValue().size() > 0) {

				for (int i = 0; i< entry.getValue().size(); i++) {
					BoxSetEntry item = new BoxSetEntry();
					// Only the first row of a group gets the header text, and the title lookup
					// runs once per group; getView shows the header only for these rows.
					item.firstInGroup = (i == 0);
					if (item.firstInGroup) {
						MovieDatabase db = MovieDatabase.getInstance();
						item.groupName = db.getDiscTitle(entry.getKey()); //find title of box set
					}
					item.selected = true;

					// Finds the property map whose "WebServiceID" equals this row's id; the loop
					// does not stop at a match, so the last matching map wins.
					if (boxSetsData.containsKey(entry.getKey())) {
						// This local list shadows the items field only inside this block; the add
						// below goes to the field.
						ArrayList<HashMap<String, String>> items = boxSetsData.get(entry.getKey());
						for (HashMap<String, String> data : items) {
							String wsid = entry.getValue().get(i);
							if (data.containsKey("WebServiceID")) {
								if (data.get("WebServiceID").equals(wsid)) {
									item.data = data;
								}
							}
						}
					}

					items.add(item);

				}
				// Any group with at least one disc means there is something to import.
				allItemsFound = false;
			}
		}

		if (allItemsFound) {
			emptyView.setText(String.format(getString(R.string.box_sets_import_empty_message), boxSetsInfo.size(), 0));
			addButton.setEnabled(false);
			addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
			checkAllButton.setEnabled(false);
			checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
		} else {
	    	adapter = new BoxSetsAdapter(getActivity());

			// One listener instance is shared by the selection marks of every row.
			View.OnClickListener selectionMarkListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the list row two levels above the clicked mark holds the view holder
					BoxSetsAdapter.ViewHolder holder = (BoxSetsAdapter.ViewHolder)((View)v.getParent().getParent()).getTag();
					// The mark sits two views below the row whose tag is the holder;
					// holder.position is rewritten on every bind, so recycled rows still map to
					// the right entry.
					BoxSetEntry item = items.get(holder.position);
					item.selected = !item.selected;
					if (item.selected) {
						holder.selectionMarkIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected);
					} else {
						holder.selectionMarkIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
					}

					// The icon is set directly for instant feedback, and the refresh then rebinds
					// all rows from the entries; the buttons are recounted after each toggle.
					adapter.notifyDataSetChanged();
					updateCheckAllButton();
					updateAddButton();
				}
			};

			adapter.setSelectionMarkListener(selectionMarkListener);
	    	adapter.setItems(items);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);

			updateCheckAllButton();
			updateAddButton();
		}
	}


    @Override public void onCreate(Bundle savedInstanceState){
		// Needed so onPrepareOptionsMenu is called, which empties the menu for this screen.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = null;

    	v = inflater.inflate(R.layout.box_sets_import, container, false);
    	bindViews(v);

    	return v;
    }

    private void bindViews(View v) {
    	listView = (ListView)v.findViewById(android.R.id.list);
    	emptyView = (TextView)v.findViewById(android.R.id.empty);
    	addButton = (Button)v.findViewById(R.id.add);
    	checkAllButton = (Button)v.findViewById(R.id.check_all);

    	addButton.setOnClickListener(this);
    	checkAllButton.setOnClickListener(this);
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The title view's tag holds the WebServiceID set in bindEntry, and countryInnerName comes
		// from bindSelectionMark, so the details screen opens on this exact disc.
		BoxSetsAdapter.ViewHolder holder = (BoxSetsAdapter.ViewHolder)view.getTag();
		String itemId = holder.titleView.getTag().toString();

		Bundle arguments = new Bundle();
		arguments.putString("item_id", itemId);
		// Enums are passed as ordinals, so the receiving screen must read them with the same enum
		// order.
		arguments.putInt("COLLECTION_ITEM_TYPE", ItemKind.DISC.ordinal());
		arguments.putInt("ITEM_DATA_LOCATION", DataSource.SERVER.ordinal());
		arguments.putString("ITEM_COUNTRY_INNER_NAME", holder.countryInnerName);

		((MainBaseActivity)getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, arguments);

	}

	@Override
	public void onClick(View v) {
		if (v == addButton) {
			importSelectedBoxSets();
		} else if (v == checkAllButton){
			toggleCheckAll();
		}
	}

	private void importSelectedBoxSets() {

		// Registers for queue callbacks and shows the wait dialog before queueing.
		AddToQueueManager.getInstance().addListener(this);
		((MainBaseActivity)getActivity()).showWaitDialog();

		ArrayList<AddToQueueManager.QueueItem> itemsToAdd = new ArrayList<AddToQueueManager.QueueItem>();
		for (BoxSetEntry item : items) {
			if (item.selected) {
				AddToQueueManager.QueueItem queueItem = new QueueItem();
				// Only the id and country come from the row data. The country falls back to an
				// empty string when the map has no "Country" key. Every other descriptive field is
				// sent as an empty string.
				queueItem.id = item.data.get("WebServiceID");
				queueItem.country = "";
				if (item.data.containsKey("Country")) {
					queueItem.country = item.data.get("Country");
				}
				queueItem.type = ItemKind.DISC;
				queueItem.originalTitle = "";
				queueItem.title = "";
				queueItem.isBoxSet = false;
				queueItem.year = "";
				queueItem.localizedCountry = "";
				queueItem.discType = "";
				queueItem.thumbImageUrl = "";
				queueItem.bigThumbImageUrl = "";

				itemsToAdd.add(queueItem);
			}
		}
		AddToQueueManager.getInstance().queueItems(getActivity(), itemsToAdd);
	}

	private void toggleCheckAll() {

		// The tag is a Boolean set by updateCheckAllButton, where true means the button currently
		// offers "check all"; that method must have run before the first tap.
		if ((Boolean)checkAllButton.getTag()) { //check all
			for (BoxSetEntry item : items) {
				item.selected = true;
			}
		} else { //uncheck all
			for (BoxSetEntry item : items) {
				item.selected = false;
			}
		}

		// The buttons are relabelled from the new flags, then the list is redrawn so every mark
		// matches.
		updateCheckAllButton();
		updateAddButton();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() == null) {
			return;
		}

		// Clears every menu entry, so this screen shows no options; this is skipped while the
		// fragment is detached.
		menu.clear();
	}

	private void updateCheckAllButton() {
		// A single selected row is enough to switch the button to "uncheck all" with tag false, so
		// tapping it clears every row. With no row selected it reads "check all" with tag true.
		boolean anyChecked = false;
		for (BoxSetEntry item : items) {
			if (item.selected) {
				anyChecked = true;
				break;
			}
		}

		if (anyChecked) {
			checkAllButton.setText(R.string.uncheck_all);
			checkAllButton.setTag(false);
		} else {
			checkAllButton.setText(R.string.check_all);
			checkAllButton.setTag(true);
		}

		checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

	}

	private void updateAddButton() {
		// Counts the selected rows. For example, three ticked rows give the add string followed by
		// " (3)" and an enabled button, while zero gives the plain label, disabled and greyed.
		int itemsCount = 0;

		for (BoxSetEntry item : items) {
			if (item.selected){
				itemsCount++;
			}
		}

		if (itemsCount == 0) {
			addButton.setText(R.string.add);
			addButton.setEnabled(false);
			addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
		} else {
			addButton.setText(getString(R.string.add) + " (" + itemsCount + ")");
			addButton.setEnabled(true);
			addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		}
	}

	/**
	 * The queue callbacks required by QueueListener have empty bodies here.
	 */
	@Override
	public void onItemCount(int count) {
	}


	@Override
	public void onProgress(int index, int size, String itemTitle) {
	}

	@Override
	public void onItemsFailed(ArrayList<QueueItem> items, String errorMessage) {
	}

	@Override
	public void onItemsQueued(ArrayList<QueueItem> items) {
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void onStatus(QueueStatus oldStatus, String oldStatusTitle,
			String newStatusTitle) {
	}

	@Override
	public void onHasItems(boolean active) {
	}


	/**
	 * One list row. data is the matched property map from "BOX_SETS_DATAS", and groupName is set
	 * only on a group's first row.
	 */
	private class BoxSetEntry {
		public boolean selected = true;
		public boolean firstInGroup = false;
		public String groupName = "";
		public Map<String, String> data = null;
	}

	private class BoxSetsAdapter extends SimpleThumbnailAdapter {

		/**
		 * Keeps the caller's list reference, so later changes to the fragment's entries show after
		 * notifyDataSetChanged.
		 */
		public void setItems(ArrayList<BoxSetEntry> entries) {
			items = entries;
		}

		private LayoutInflater inflater = null;
		private ArrayList<BoxSetEntry> items = null;
		private android.view.View.OnClickListener selectionMarkListener = null;

		private final boolean preferOriginalTitle;
		private final String blurayTypeName;
		private final String dvdTypeName;
		private final String hdDvdTypeName;
		private final String ultraHdTypeName;

		public BoxSetsAdapter(Activity context) {
			super(context);
			inflater = LayoutInflater.from(context);

			blurayTypeName = context.getString(R.string.type_blu_ray);
			dvdTypeName = context.getString(R.string.type_dvd);
			hdDvdTypeName = context.getString(R.string.type_hd_dvd);
			ultraHdTypeName = context.getString(R.string.type_4k_ultra_hd);

			SharedPreferences preferences = AppSettings.getInstance().getPreferences();
			// The title preference is read once when the adapter is built, so a later change
			// applies only to a new adapter.
			preferOriginalTitle = preferences.getBoolean("PreferOriginalTitleSetting", false);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the entry; callers get entries from the
			// shared list instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {

		    public TextView headerView = null;

		    public ImageView thumbView = null;
		    public ImageView diskTypeView = null;
		    public TextView titleView = null;
		    public TextView yearView = null;
		    public TextView countryView = null;
		    public ImageView selectionMarkIcon = null;
		    public RelativeLayout selectionMark = null;
		    /**
		     * Stays -1 until the holder's row is first bound in getView.
		     */
		    public int position = -1;
		    public String countryInnerName = "";
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			View v = convertView;
			if (v == null) {
				// Rows are inflated with no parent, as the lint suppression above allows.
				v = inflater.inflate(R.layout.box_sets_import_list_item, null);
				holder = new ViewHolder();
				holder.headerView = (TextView)v.findViewById(R.id.header);
				holder.thumbView = (ImageView)v.findViewById(R.id.thumb);
				holder.titleView = (TextView)v.findViewById(R.id.title);
				holder.yearView = (TextView)v.findViewById(R.id.year);
				holder.countryView = (TextView)v.findViewById(R.id.country);
				holder.diskTypeView = (ImageView)v.findViewById(R.id.disk_type);
				holder.selectionMarkIcon = (ImageView)v.findViewById(R.id.selection_mark_icon);
				holder.selectionMark = (RelativeLayout)v.findViewById(R.id.selection_mark);
				// The listener is attached only when a row is created, so it must be set before
				// the adapter is attached, as onActivityCreated does.
				holder.selectionMark.setOnClickListener(selectionMarkListener);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			holder.position = position;

			BoxSetEntry item = items.get(position);
			bindEntry(holder, item);
			bindSelectionMark(item, holder);

			// Visibility is set in both branches because recycled rows may have shown a header
			// before.
			if (item.firstInGroup) {
				holder.headerView.setVisibility(View.VISIBLE);
			} else {
				holder.headerView.setVisibility(View.GONE);
			}

			return v;
		}

		public void setSelectionMarkListener(View.OnClickListener selectionMarkListener) {
			this.selectionMarkListener = selectionMarkListener;
		}

		private void setDiskTypeIcon(ImageView imageView, String diskType) {
			// Compares the row's "_DiscType" with the localized type names read in the
			// constructor; a value matching none of them leaves the image as it was.
			if (dvdTypeName.equals(diskType)) {
				imageView.setImageResource(R.drawable.collection_item_type_dvd);
			} else if (blurayTypeName.equals(diskType)) {
				imageView.setImageResource(R.drawable.collection_item_type_bluray);
			} else if (hdDvdTypeName.equals(diskType)) {
				imageView.setImageResource(R.drawable.collection_item_type_hddvd);
			} else if (ultraHdTypeName.equals(diskType)) {
				imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
			}
		}

		private void bindEntry(ViewHolder holder, BoxSetEntry item) {


			if (item.firstInGroup) {
				holder.headerView.setText(item.groupName);
			}

			String title = null;
			if (preferOriginalTitle) {
				title = item.data.get("OriginalTitle");
			}
			// The plain "Title" is used unless the original title is preferred and present; for
			// example, the preference on with "OriginalTitle" empty still shows "Title".
			if (!preferOriginalTitle || title == null || "".equals(title)) {
				title = item.data.get("Title");
			}
			holder.titleView.setText(title);
			holder.titleView.setTag(item.data.get("WebServiceID"));

			String year = item.data.get("Year");
			String yearText = "";
			// Placeholder years are hidden, so "2004" becomes ", 2004" while "1900", "0" or an
			// empty value shows nothing.
			if (!year.equals("1900") && !year.equals("0") && !year.equals("")) {
				yearText = ", " + year;
			}
			holder.yearView.setText(yearText);

			// The stored country name is turned into a Country so its localized name resource can
			// be shown.
			Country country = MovieDatabase.Country.fromName(item.data.get("Country"));
			holder.countryView.setText(BoxSetsImportFragment.this.getString(country.nameResId));
			String discType = item.data.get("_DiscType");
			setDiskTypeIcon(holder.diskTypeView, discType);

			// Screens at hdpi density or higher get the "BigThumbnail" image; lower densities use
			// "Thumbnail".
			if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi) {
				holder.thumbView.setImageBitmap(getBitmap(item.data.get("BigThumbnail")));
			} else {
				holder.thumbView.setImageBitmap(getBitmap(item.data.get("Thumbnail")));
			}
		}

		private void bindSelectionMark(BoxSetEntry item,
				ViewHolder holder) {
			// Records the raw country name that onItemClick sends to the details screen.
			if (item.data.containsKey("Country")) {
				holder.countryInnerName = item.data.get("Country");
			}
			if (item.selected) {
				holder.selectionMarkIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected);
			} else {
				holder.selectionMarkIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
			}
		}
	}
}
