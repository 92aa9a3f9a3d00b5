/*
 * Turns the serialized list of string maps passed under "STATUSES" into rows, each linked to a
 * shared per-user record, and groups the rows under localized ownership titles in sorted order for
 * a sectioned list. onCreate builds the data before onCreateView creates the list and adapter, so
 * the adapter has its rows from the start. getView fetches avatars lazily in background tasks and
 * stores them on the shared user record. clearData recycles those bitmaps before each load and on
 * destroy. Tapping a row opens that item's details screen with a bundle built from its entry.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ShelfImageCache;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Lists friends' collection entries for an item, grouped into titled sections.
 */
public class FriendsCollectionsFragment extends BaseFragment
{
	/**
	 * Flattened rows in group order, read by the adapter by position; loadStatuses fills it and
	 * clearData empties it.
	 */
	private ArrayList<CollectionEntry> items    = new ArrayList<>();
	/**
	 * One UserInfo per user name, so all entries of the same user share one avatar bitmap and one
	 * request flag.
	 */
	private HashMap<String, UserInfo>  usersByName = new HashMap<>();
	/**
	 * Avatar edge in pixels, used as both width and height of the fetched bitmap; it is 0 until
	 * onActivityCreated reads the dimension resource.
	 */
	private int avatarSize = 0;

	/**
	 * Set in setupList; the avatar callback checks it for null before asking the list to redraw.
	 */
	private ItemAdapter adapter = null;

//=======================
// OVERRIDDEN METHODS
//=======================


	@Override
	public Screens.ScreenType getSettingType()
	{
		return Screens.ScreenType.IN_FRIENDS_COLLECTIONS;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.in_friends_collections;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.COLLECTION_ITEM;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getDimension returns a float; the cast drops any fraction.
		avatarSize = (int)getResources().getDimension(R.dimen.list_item_avatar_size);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		
		//get the data
		ArrayList<HashMap<String, String>> statuses = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("STATUSES");
		// Loading here, before any view exists, means the adapter created in onCreateView already
		// has its rows.
		loadStatuses(statuses);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View topView = inflater.inflate(R.layout.in_friends_collections_fragment, container, false);
        setupList(topView);
		return topView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Frees avatar bitmaps; a task that finishes later finds no activity and recycles its own
		// result.
		clearData();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{

		// Removes every menu entry, so no options show while this screen is up.
		menu.clear();

	}

//=======================
// LIST
//=======================

	private void setupList(View topView)
	{
		ListView listView = (ListView) topView.findViewById(R.id.item_statuses_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Ignores clicks on positions past the current rows.
				if (items.size() <= position)
					return;

				CollectionEntry entry = items.get(position);
				MovieDatabase.ItemKind itemType = parseItemType(entry.type, entry.elementType);

				Bundle bundle = new Bundle();
				bundle.putString("item_id", entry.id);
				bundle.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.SERVER.ordinal());
				bundle.putInt("COLLECTION_ITEM_TYPE", itemType.ordinal());
				// Movies and TV series also carry a language code, defaulting to "neu"; every kind
				// gets a country, defaulting to "Neutral".
				if (itemType == MovieDatabase.ItemKind.TV_SERIES || itemType == MovieDatabase.ItemKind.MOVIE)
				{
					bundle.putString("ITEM_LANGUAGE_CODE", !TextUtils.isEmpty(entry.languageCode) ? entry.languageCode : "neu");
					bundle.putString("ITEM_COUNTRY_INNER_NAME", !TextUtils.isEmpty(entry.countryCode) ? entry.countryCode : "Neutral");
				}
				else
				{
					bundle.putString("ITEM_COUNTRY_INNER_NAME", !TextUtils.isEmpty(entry.countryCode) ? entry.countryCode : "Neutral");
				}
				bundle.putBoolean("CLEAR_MENU", true);
				// The screen tag below appends the entry id, so each item opens under its own
				// fragment tag.
				bundle.putString("USER_NAME", entry.user.userName);

				((MainBaseActivity) getActivity()).showScreenWithTag(Screens.ScreenType.COLLECTION_ITEM_DETAILS,
						Screens.ScreenType.COLLECTION_ITEM_DETAILS.fragmentTag() + "_" + entry.id, bundle);
			}
		});

		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
	}

//=======================
// ADAPTER
//=======================


	private class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are just positions, so they change if the list changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View itemView = convertView;
			// A reused row keeps the previous row's texts, visibilities and image, so each of them
			// is set again below.
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.in_friends_collections_list_item, null);
			}

			TextView nameText = (TextView) itemView.findViewById(R.id.name);
			TextView usernameText = (TextView) itemView.findViewById(R.id.username);
			TextView watchedText = (TextView) itemView.findViewById(R.id.watched);
			View divider = (View)itemView.findViewById(R.id.divider);
			ImageView avatarView = (ImageView) itemView.findViewById(R.id.avatar);
			ImageView typeImage = (ImageView) itemView.findViewById(R.id.type);
			RelativeLayout sectionTitleContainer = (RelativeLayout) itemView.findViewById(R.id.section_title_container);
			TextView sectionTitle = (TextView) itemView.findViewById(R.id.section_title);

			//setup text
			if (TextUtils.isEmpty(items.get(position).user.name))
			{
				// With no display name, the user name moves to the main line and the second line
				// is blanked.
				nameText.setText(items.get(position).user.userName);
				usernameText.setText("");
			}
			else
			{
				nameText.setText(items.get(position).user.name);
				usernameText.setText(items.get(position).user.userName);
			}

			// Empty values and those containing "1753" or "1900" hide the watched line; others go
			// through formatDate.
			if (TextUtils.isEmpty(items.get(position).lastWatched) == false && !items.get(position).lastWatched.contains("1753") && !items.get(position).lastWatched.contains("1900"))
			{
				watchedText.setText(formatDate(items.get(position).lastWatched));
				watchedText.setVisibility(View.VISIBLE);
			}
			else
			{
				watchedText.setVisibility(View.GONE);
			}

			//setup type
			MovieDatabase.ItemKind itemType = parseItemType(items.get(position).type, items.get(position).elementType);
			// A disc type is set only for "DiscTitle" elements whose Type is a known disc label;
			// the media format comes from the same Type string.
			MovieDatabase.DiscType discType = parseDiscFormat(items.get(position).type, items.get(position).elementType);
			MovieDatabase.MediaFormat mediaFormat = MovieDatabase.MediaFormat.fromLabel(items.get(position).type);
			ShelfImageCache.setTypeIcon(typeImage, itemType, items.get(position).is3D, items.get(position).isBoxSetParent, mediaFormat, discType);

			//setup header
			if (items.get(position).startsGroup)
			{
				// Only the first entry of each group has startsGroup set, and groups are
				// contiguous, so each group shows one header.
				sectionTitle.setText(items.get(position).groupTitle);
				sectionTitleContainer.setVisibility(View.VISIBLE);
			}
			else
				sectionTitleContainer.setVisibility(View.GONE);

			// The divider is hidden when the next row opens a new group; the last row always keeps
			// it.
			divider.setVisibility(View.VISIBLE);
			if (items.size() > position+1)
			{
				if (items.get(position+1).startsGroup)
				{
					divider.setVisibility(View.GONE);
				}
			}

			//setup icon
			if (items.get(position).user.avatar != null)
			{
				avatarView.setImageBitmap(items.get(position).user.avatar);
			}
			else if (items.get(position).user.avatarRequested == false && !TextUtils.isEmpty(items.get(position).user.avatarUrl)) 
			{
				// Set before the task starts so later getView calls for any row of this user start
				// no second fetch; it is never reset, so a fetch that returns null leaves the
				// avatar blank.
				items.get(position).user.avatarRequested = true;
				final String avatarUrl = items.get(position).user.avatarUrl;
				// The task captures position and, when done, stores the bitmap on the user at that
				// position, which is the same user while the list is unchanged.
				new AsyncTask<Void, Void, Bitmap>()
				{
					@Override
					protected Bitmap doInBackground(Void... params) 
					{
						if (!TextUtils.isEmpty(avatarUrl))
							return CoverBitmaps.fetchBitmap(avatarUrl, true, avatarSize, avatarSize);

						return null;
					}

					@Override
					protected void onPostExecute(Bitmap avatarBitmap) 
					{
						super.onPostExecute(avatarBitmap);

						// With no activity attached, nothing will show the bitmap, so it is
						// recycled at once.
						if( getActivity() == null ) {
							if (avatarBitmap != null && !avatarBitmap.isRecycled())
								avatarBitmap.recycle();
							return;
						}

						// If the rows were cleared meanwhile, the bitmap is recycled; otherwise
						// the redraw makes getView take the cached-avatar branch.
						if (items.size() > position)
						{
							items.get(position).user.avatar = avatarBitmap;
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
						{
							if (avatarBitmap != null && !avatarBitmap.isRecycled())
								avatarBitmap.recycle();
						}
					}
				}.execute();
			}
			else
			{
				// Covers a pending fetch or no avatar URL, and clears any image left on a reused
				// view.
				avatarView.setImageBitmap(null);
			}

			return itemView;
		}
	}

//=======================
// DATA
//=======================

	private void loadStatuses(ArrayList<HashMap<String, String>> statuses)
	{
		// Starts from empty lists so a reload never keeps old rows or users.
		clearData();

		//map of group title->array of items
		SortedMap<String, ArrayList<CollectionEntry>> organizedEntries = new TreeMap<>();
		
		//setup data, grouping by title
		for (HashMap<String, String> data : statuses)
		{
			// Maps without a "UserName" key are skipped entirely.
			if (!data.containsKey("UserName"))
			{
				continue;
			}
			String userName = data.get("UserName");

			//get/create user
			if (!usersByName.containsKey(userName))
			{
				// The first map seen for a user sets name and avatar URL; later maps for that user
				// do not change them.
				UserInfo user  = new UserInfo();
				user.name = data.containsKey("Name") ? data.get("Name") : "";
				user.userName = data.containsKey("UserName") ? data.get("UserName") : "";
				user.avatarUrl = data.containsKey("Avatar") ? data.get("Avatar") : "";
				user.avatar = null;
				usersByName.put(userName, user);
			}
			
			CollectionEntry item = new CollectionEntry();
			item.group = data.containsKey("Group") ? data.get("Group") : "";
			// Entries are grouped by this localized title, not the raw group value, so raw groups
			// sharing a label merge into one section.
			item.groupTitle = MovieDatabase.getOwnershipLabel(getActivity(), item.group);
			item.user = usersByName.get(userName);
			item.lastWatched = data.containsKey("LastWatched") ? data.get("LastWatched") : "";
			item.type = data.containsKey("Type") ? data.get("Type") : "";
			item.elementType = data.containsKey("ElementType") ? data.get("ElementType") : "";
			item.id = data.containsKey("ID") ? data.get("ID") : "";
			// Case-insensitive match: "True" or "TRUE" gives true; a missing key or any other text
			// gives false.
			item.isBoxSetParent = data.containsKey("IsBoxSetParent") && "true".equals(data.get("IsBoxSetParent").toLowerCase());
			item.is3D = data.containsKey("Is3D") && "true".equals(data.get("Is3D").toLowerCase());
			item.languageCode = data.containsKey("LanguageCode") ? data.get("LanguageCode") : "";
			item.countryCode = data.containsKey("Country") ? data.get("Country") : "";

			//organize into groups
			if (!organizedEntries.containsKey(item.groupTitle))
			{
				// The first entry seen for a title marks where its section header goes.
				organizedEntries.put(item.groupTitle, new ArrayList<CollectionEntry>());
				item.startsGroup = true;
			}

			organizedEntries.get(item.groupTitle).add(item);
		}
		
		//iterate through groups and populate sorted data
		for (Map.Entry<String, ArrayList<CollectionEntry>> entry : organizedEntries.entrySet()) 
		{
			// TreeMap iteration yields titles in ascending String order, with entries keeping
			// input order within a group; titles "Wanted" and "Owned" come out as "Owned" then
			// "Wanted".
			for (CollectionEntry item : entry.getValue())
			{
				items.add(item);
			}
		}
	}

	private void clearData()
	{
		if (usersByName != null) {
			for (UserInfo userInfo : usersByName.values()) {
				// Recycles only bitmaps not yet recycled, then drops the reference so nothing
				// draws a recycled bitmap.
				if (userInfo.avatar != null && !userInfo.avatar.isRecycled()) {
					userInfo.avatar.recycle();
					userInfo.avatar = null;
				}
			}
			usersByName.clear();
		}
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Convenience method to convert a server element type to an item type.
	 */
	private MovieDatabase.ItemKind parseItemType(String rawType, String elementType)
	{
		// Only elementType decides the kind; rawType is not read.
		if ("DiscTitle".equals(elementType))
			return MovieDatabase.ItemKind.DISC;
		else if ("TVSeries".equals(elementType))
			return MovieDatabase.ItemKind.TV_SERIES;
		else if ("Movie".equals(elementType))
			return MovieDatabase.ItemKind.MOVIE;
		else
			return MovieDatabase.ItemKind.UNDEFINED;
	}

    private MovieDatabase.DiscType parseDiscFormat(String rawType, String elementType) {
        // For example, elementType "DiscTitle" with Type "Blu-ray" gives BLU_RAY, while Type "VHS"
        // or any non-disc element gives UNDEFINED.
        if ("DiscTitle".equals(elementType)) {
            if ("DVD".equals(rawType)) {
                return MovieDatabase.DiscType.DVD;
            }
            else if ("HD DVD".equals(rawType)) {
                return MovieDatabase.DiscType.HD_DVD;
            }
            else if ("Blu-ray".equals(rawType)) {
                return MovieDatabase.DiscType.BLU_RAY;
            }
            else if ("4K Ultra HD".equals(rawType)) {
                return MovieDatabase.DiscType._4K_ULTRA_HD;
            }
        }

        return MovieDatabase.DiscType.UNDEFINED;
    }

	/**
	 * Parses a "MM/dd/yyyy hh:mm:ss aa" or "MM-dd-yyyy" date and formats it as a
	 * long localized date; returns the input unchanged if it cannot be parsed.
	 */
	private String formatDate(String date)
	{
		String reformatted = date;

		// Matches input like "03/15/2012 08:30:00 PM"; on a mismatch parse throws, the exception
		// is caught and parsedDate stays null.
		SimpleDateFormat extractedSdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
		Date parsedDate = null;
		try {
			parsedDate = extractedSdf.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (parsedDate == null) {
			// Fallback for date-only input such as "03-15-2012"; if this also fails, the raw
			// string is shown.
			extractedSdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
			try {
				parsedDate = extractedSdf.parse(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (parsedDate == null) {
				return reformatted;
			}
		}
		long time = parsedDate.getTime();
		// A parsed time of exactly 0 ms, the epoch, is treated as no date and the raw string is
		// returned.
		if (time != 0) {
			// Output follows the device's default locale in long style, so "03-15-2012" shows as
			// "March 15, 2012" under a US English locale.
			String formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
			return formattedDate;
		}

		return reformatted;
	}

	/**
	 * Container for a user
	 */
	private class UserInfo
	{
		public String name = "";
		public String userName = "";
		public String avatarUrl = "";
		/**
		 * Cached avatar shared by all entries of this user; clearData recycles it.
		 */
		public Bitmap avatar = null;
		/**
		 * Set once a fetch starts for this user; keeps getView from starting duplicate fetches.
		 */
		public boolean avatarRequested = false;
	}
	
	/**
	 * Container for items in the collection.
	 */
	private class CollectionEntry
	{
		/**
		 * True only on the first entry added for its groupTitle; drives the section header and the
		 * divider above it.
		 */
		public boolean startsGroup = false;
		public String  group = "";
		/**
		 * Localized label used as both the grouping key and the header text.
		 */
		public String  groupTitle = "";
		public String lastWatched = "";
		public String type = "";
		public String elementType = "";
		public String id = "";
		public boolean isBoxSetParent = false;
		public boolean is3D = false;
		/**
		 * Shared UserInfo from usersByName, not a copy, so an avatar stored through one entry
		 * shows for all of that user's entries.
		 */
		public UserInfo user = null;
		public String languageCode = "";
		public String countryCode = "";
	}
}
