/*
 * Shows the results of a batch scan, which arrive as a list of string maps under "search_results",
 * and lets the user check entries and hand them to AddToQueueManager for adding. The "action"
 * argument picks the mode: 0 and 1 use a bottom panel with Check all and Add buttons, and 2 hides
 * that panel and adds a Select action that returns one chosen id through resultBundle. Each row is
 * a ResultItem whose alreadyAdded and isDuplicate flags loadItem recomputes from MovieDatabase,
 * and the queue callbacks re-run that through refreshItems. The fragment listens to the queue only
 * between onResume and onPause, and after items are queued it steps back via handleFragmentBack,
 * with createArguments handing back resultBundle.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.SimpleThumbnailAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BatchScanResultsFragment extends BaseListFragment implements QueueListener,OnItemClickListener,OnClickListener
{
	/**
	 * Mode read from the arguments in onActivityCreated. Besides the initial checks, 2 hides the
	 * bottom panel, adds the Select action view, allows one checked row and counts multipleScanIds
	 * as already added; 1 makes onItemsQueued set an empty resultBundle.
	 */
	private int action = 0;
	/**
	 * Returned by createArguments; stays null unless action 1 finishes queueing (empty bundle) or
	 * Select finds a checked id.
	 */
	private Bundle resultBundle = null;
	private MenuItem addMenuItem = null;
	private TextView questionText = null;
	private ListView resultsList = null;		
	private Button checkAllButton = null;
	private Button addButton = null;
	private LinearLayout bottomPanel = null;		
	private ResultsAdapter adapter = null;
	private MenuItem selectMenuItem = null;
	private TextView selectText = null;
	/**
	 * The same list instance is given to the adapter through setItems, so flag changes made here
	 * show after notifyDataSetChanged.
	 */
	private ArrayList<ResultItem> items = new ArrayList<ResultItem>();
	/**
	 * Read only when the arguments contain the key; loadItem uses it only in action 2.
	 */
	private ArrayList<String> multipleScanIds = null;
	
	@Override
	public ScreenType getSettingType() 
	{
		return ScreenType.BATCH_SCAN_RESULTS;
	}

	@Override
	public DrawerItem getDrawerItemType() 
	{
		return DrawerItem.COLLECTION_ITEM;
	}
	
	@Override
	public Bundle createArguments() 
	{									
		return resultBundle;
	}

	/**
	 * The queue manager may call this off the UI thread, so the back navigation is posted with
	 * runOnUiThread; a detached fragment ignores the call.
	 */
	@Override
	public void onItemsQueued(ArrayList<AddToQueueManager.QueueItem> items) 
	{
		if (getActivity() == null)
		{
			return;
		}
		
		getActivity().runOnUiThread(new Runnable()
		{			
			@Override
			public void run() 
			{
				if (action == 1)
				{
					resultBundle = new Bundle();					
				}
				
				((MainBaseActivity)getActivity()).handleFragmentBack(BatchScanResultsFragment.this);
			}
		});		
	}

	@Override
	public void onItemsFailed(ArrayList<AddToQueueManager.QueueItem> items,String errors) 
	{				
		
	}

	/**
	 * Progress, count and status changes can change which ids are queued or known to the database,
	 * so each of these reloads every row's flags.
	 */
	@Override
	public void onProgress(int current, int total, String itemDescription) 
	{		
		refreshItems();
	}

	@Override
	public void onItemCount(int newCount) 
	{		
		refreshItems();
	}

	@Override
	public void onHasItems(boolean isSyncing) 
	{
		
	}

	@Override
	public void onStatus(QueueStatus value, String handlerKey, String message) 
	{		
		refreshItems();
	}

	@Override
	public void onIdle() 
	{
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{								
		View view = inflater.inflate(R.layout.batch_scan_results_list,container, false);
		bindViews(view);
		return view;
	}
	
	/**
	 * Builds the "?" action view with a margin Space on each side, and sets questionText, which
	 * updateQuestionColor recolors. Tapping it opens the help dialog layout with an OK button that
	 * only dismisses. Returns null when detached, and the caller then leaves the menu item without
	 * an action view.
	 */
	private LinearLayout createQuestionLayout()
	{
		if (getActivity() == null)
		{
			return null;
		}
		
		LinearLayout item = new LinearLayout(getActivity());
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		item.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				AlertDialog infoDialog = new AlertDialog.Builder(getActivity()).setView(getActivity().getLayoutInflater().inflate(R.layout.batch_scan_results_help_dialog,null)).create();
				infoDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}								
				});
				infoDialog.show();								
			}		
		});
		
		questionText = new TextView(getActivity());
		questionText.setGravity(Gravity.CENTER);
		questionText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		questionText.setText("?");
		questionText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		questionText.setTextSize(getResources().getDimension(R.dimen.scan_question));
		
		Space topSpace = new Space(getActivity());
		topSpace.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), LayoutParams.MATCH_PARENT));
		
		Space bottomSpace = new Space(getActivity());
		bottomSpace.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), LayoutParams.MATCH_PARENT));
		
		item.addView(topSpace);
		item.addView(questionText);
		item.addView(bottomSpace);
		
		return item;
	}
	
	/**
	 * Builds the Select action view used only in action 2 and sets selectText for
	 * updateSelectColor. Tapping it takes the id of the first checked row that is not already
	 * added, stores it under "multiple_scan_ambigious_selected_id" and goes back; with no such row
	 * resultBundle is left as it was.
	 */
	private LinearLayout createSelectLayout()
	{
		LinearLayout item = new LinearLayout(getActivity());
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		item.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// TextUtils.isEmpty treats both the empty default and a null "id" value as nothing
				// selected.
				String selectedId = "";
				for (ResultItem item:items)
				{
					if (!item.alreadyAdded && item.selected)
					{
						selectedId = item.data.get("id");
						break;
					}
				}
				
				if (!TextUtils.isEmpty(selectedId))
				{
					resultBundle = new Bundle();
					resultBundle.putString("multiple_scan_ambigious_selected_id", selectedId);
				}	
				
				((MainBaseActivity)getActivity()).handleFragmentBack(BatchScanResultsFragment.this);
			}		
		});
		
		selectText = new TextView(getActivity());
		selectText.setGravity(Gravity.CENTER);
		selectText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		selectText.setText(R.string.select);				
		selectText.setTextSize(getResources().getDimension(R.dimen.scan_select));				
		
		Space topSpace = new Space(getActivity());
		topSpace.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), LayoutParams.MATCH_PARENT));				
		
		item.addView(selectText);
		item.addView(topSpace);
		
		return item;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {    	
		super.onActivityCreated(savedInstanceState);
		
		// Cleared because the fragment can be recreated with the same instance, and rows would
		// otherwise be appended twice.
		items.clear();
		
		action = getArguments().getInt("action");		
		
		if (getArguments().containsKey("multiple_scan_items_ids"))
		{
			multipleScanIds = (ArrayList<String>)getArguments().getSerializable("multiple_scan_items_ids");
		}
		
		// Each map supplies the keys read later, such as "id", "imdb", "year", "title", "country",
		// "type" and the thumbnail URLs.
		ArrayList<Map<String,String>> results = (ArrayList<Map<String,String>>)getArguments().getSerializable("search_results");
		
		// action 1 checks every result, action 2 starts with nothing checked,
		// action 0 checks a result only when it is the only one
		for (Map<String,String> movie:results)
		{
			ResultItem item = new ResultItem();			
			item.data = movie;
			items.add(item);	
			
			// Flags are loaded before the checked state is set, but already-added rows still get
			// selected set; every later count and action skips them by alreadyAdded instead.
			loadItem(item);
					
			if (action == 1)
			{
				item.selected = true;
			}
			else
			if (action == 2)
			{
				item.selected = false;
			}
			else
			if (action == 0)
			{
				if (results.size() == 1)
				{
					item.selected = true;
				}
				else
				{
					item.selected = false;
				}
			}	
		}
		
		adapter = new ResultsAdapter(getActivity());
		adapter.setSelectionListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The tapped view is the selection mark, and the row's ItemHolder tag sits three
				// parents above it, so this lookup depends on the nesting in
				// batch_scan_results_list_item.
				ResultsAdapter.ItemHolder holder = (ResultsAdapter.ItemHolder)((View)v.getParent().getParent().getParent()).getTag();
				
				ResultItem item = items.get(holder.position);
								
				if (item.alreadyAdded == true)
				{
					return;																
				}
				
				item.selected = !item.selected;				
				
				// Only the tapped row's icon is set directly; other rows change on screen only
				// through notifyDataSetChanged, which runs here just in action 2.
				if (holder.isDuplicate)
				{
					if(item.selected)
					{
						holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected_yellow);
					}	
					else
					{
						holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
					}
				}
				else
				{		
					if(item.selected)
					{
						holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected);
					}	
					else
					{
						holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
					}
				}
				
				// only a single result may stay checked in action 2
				if (item.selected && action == 2)
				{					
					for (ResultItem otherItem:items)
					{
						// Example: rows A, B and C with B checked; tapping A checks A and unchecks
						// B. Rows sharing A's id are compared by "id" and stay checked.
						if (!otherItem.alreadyAdded && !otherItem.data.get("id").equals(item.data.get("id")) && otherItem.selected)
						{
							otherItem.selected = false;							
						}
					}
					
					adapter.notifyDataSetChanged();
				}
				
				// All four indicators are refreshed because one tap can change the count, the
				// Check all state and the yellow warnings.
				updateCheckAllButton();
				updateAddButton();
				updateQuestionColor();
				updateSelectColor();				
			}
		});
		adapter.setItems(items);
		
		resultsList.setAdapter(adapter);
		resultsList.setOnItemClickListener(this);				
		// Any scroll state change resets every created row to its unpressed shadow, since a row
		// can scroll away while the touch listener shows it pressed.
		resultsList.setOnScrollListener(new OnScrollListener() 
		{									
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if (adapter != null)
				{
					adapter.startLoader();
				}																
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
			{
				
			}
		});
		
		// Actions 0 and 1 need the button texts and the Check all tag set before the first tap.
		// Action 2 uses INVISIBLE, so the panel keeps its space in the layout.
		if (action == 0
		|| action == 1)
		{
			updateCheckAllButton();
			updateAddButton();
		}
		else
		if (action == 2)
		{
			bottomPanel.setVisibility(View.INVISIBLE);			
		}		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		if (getActivity() == null)
		{
			return;
		}
				
		// The menu is rebuilt on every prepare. Both entries share R.id.menu_item, so they are
		// told apart only through addMenuItem and selectMenuItem.
		menu.clear();
		addMenuItem = menu.add(0,R.id.menu_item,0,"");
		
		LinearLayout item = createQuestionLayout();
		if (item != null)
		{			
			addMenuItem.setActionView(item).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			addMenuItem.expandActionView();
		}					
		
		// Runs even when the action view was not created, so the color reflects the current checks
		// as soon as the menu appears.
		updateQuestionColor();	
		
		if (action == 2)
		{
			selectMenuItem = menu.add(0,R.id.menu_item,0,"");
			
			LinearLayout selectItem = createSelectLayout();
			selectMenuItem.setActionView(selectItem).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			selectMenuItem.expandActionView();
			
			updateSelectColor();
		}
	}

	@Override
	public void onResume() 
	{		
		super.onResume();
		
		// Registered only while resumed, and removed in onPause, so queue callbacks stop while the
		// fragment is not in front.
		AddToQueueManager.getInstance().addListener(this);
		
		if (getActivity() != null
		&& !((MainBaseActivity)getActivity()).isToolbarVisible())
		{
			((MainBaseActivity)getActivity()).showToolbar();
		}		
		
		// Pending personal data is passed on each time the fragment resumes, not only on first
		// display.
		sendPersonalData();		
		
		if (adapter != null)
		{
			adapter.startLoader();
		}					
	}
	
	@Override
	public void onPause() 
	{
		AddToQueueManager.getInstance().removeListener(this);
		
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		// Called before super.onCreate so the host knows the fragment contributes an options menu.
		setHasOptionsMenu(true);		
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Consumes the activity's pending arguments only when they are meant for the personal data
	 * screen, then hands them to the queue manager.
	 */
	private void sendPersonalData()
	{	
		if (getActivity() == null)
		{
			return;
		}
		
		MainBaseActivity activity = ((MainBaseActivity)getActivity());
		
		if (activity.matchesPendingArguments(ScreenType.PERSONAL_DATA))
		{
			Bundle arguments = activity.consumePendingArguments();
			AddToQueueManager.getInstance().applyPersonalData(arguments);
		}
	}
	
	private void bindViews(View view)
	{
		resultsList = (ListView)view.findViewById(android.R.id.list);
		addButton = (Button)view.findViewById(R.id.add);
		checkAllButton = (Button)view.findViewById(R.id.check_all);
		bottomPanel = (LinearLayout)view.findViewById(R.id.bottom_panel);
		
		addButton.setOnClickListener(this);	
		checkAllButton.setOnClickListener(this);
	}

	/**
	 * Builds one DISC QueueItem for each checked row that is not already added, copying fields out
	 * of the row's map with "" defaults for missing optional keys. Box-set children come from
	 * "search_results_box_set_children", keyed by the parent's id.
	 */
	private void addSelectedResults()
	{
		HashMap<String, ArrayList<HashMap<String, String>>> childListsDictionary = (HashMap<String, ArrayList<HashMap<String, String>>>)getArguments().getSerializable("search_results_box_set_children");
		ArrayList<AddToQueueManager.QueueItem> itemsToQueue = new ArrayList<AddToQueueManager.QueueItem>();
		for (ResultItem item:items)
		{
			if (item.alreadyAdded || !item.selected)
			{
				continue;
			}
			
			AddToQueueManager.QueueItem newItem = new AddToQueueManager.QueueItem();
			itemsToQueue.add(newItem);
			// Language falls back from "language" to "languagecode" and then to "".
			newItem.languageCode = "";
			if (item.data.containsKey("language"))
			{
				newItem.languageCode = item.data.get("language");				
			}
			else
			if (item.data.containsKey("languagecode"))
			{
				newItem.languageCode = item.data.get("languagecode");				
			}
			newItem.id = item.data.get("id");
			newItem.imdbId = "";			
			if (item.data.containsKey("imdb"))
			{
				newItem.imdbId = item.data.get("imdb");				
			}
			newItem.country = "";
			if (item.data.containsKey("country"))
			{
				newItem.country = item.data.get("country");				
			}
			newItem.type = ItemKind.DISC;
			
			if (childListsDictionary.containsKey(item.data.get("id"))) {
				newItem.children = childListsDictionary.get(item.data.get("id"));
			}
			
			// Same rule as bindText: "1900", "" or "0" become "", and "2010" becomes ", 2010",
			// ready to follow the title.
			String year = item.data.get("year");
			if(year.equals("1900") || year.equals("") || year.equals("0")) {
				year = "";
			} else {
				year = ", "+year;
			}
			newItem.originalTitle = item.data.get("originalTitle");
			newItem.title = item.data.get("title");
			// A missing key means false, and parseBoolean returns true only for "true" in any
			// case.
			newItem.isBoxSet = item.data.containsKey("IsBoxSetParent") ? Boolean.parseBoolean(item.data.get("IsBoxSetParent")) : false;
			newItem.year = year;
			newItem.localizedCountry = getString(Country.fromName(item.data.get("country")).nameResId);
			newItem.discType = item.data.get("type");
			
			newItem.thumbImageUrl = item.data.get("thumbnail");
			newItem.bigThumbImageUrl = item.data.get("bigthumbnail");
		}
		
		// The outcome comes back through onItemsQueued or onItemsFailed, and onItemsQueued then
		// leaves the screen.
		AddToQueueManager.getInstance().queueItems(getActivity(), itemsToQueue);
	}
		
	/**
	 * Reads the Boolean tag set by updateCheckAllButton, where true means the button shows Check
	 * all and a tap checks everything. It changes only rows that are not already added, then
	 * refreshes the indicators and redraws the list.
	 */
	private void toggleCheckAll()
	{		
		if((Boolean)checkAllButton.getTag())
		{
			for (ResultItem item:items)
			{
				if (item.alreadyAdded == true)
				{
					continue;
				}
				
				item.selected = true;
			}
		}
		else
		{
			for (ResultItem item:items)
			{
				if (item.alreadyAdded == true)
				{
					continue;
				}
				
				item.selected = false;
			}
		}
		
		updateCheckAllButton();			
		updateAddButton();			
		updateQuestionColor();
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Counts checked rows that are neither already added nor queued. Example: three checked, one
	 * of them queued, gives "Add (2)". Any counted duplicate turns the text yellow, and a count of
	 * zero disables the button with the dim color.
	 */
	private void updateAddButton()
	{
		if (getActivity() == null)
		{
			return;
		}
		
		int selected = 0;
		boolean selectedYellow = false;
		for (ResultItem item:items)
		{
			if (!item.alreadyAdded && !AddToQueueManager.getInstance().isItemQueued(item.data.get("id")) && item.selected)
			{
				selected++;
				
				if ( item.isDuplicate)
				{
					selectedYellow = true;
				}
			}
		}
		
		if (selected == 0)
		{
			addButton.setText(R.string.add);
			addButton.setEnabled(false);
			addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));					
		}		
		else
		{
			addButton.setText(getString(R.string.add) + " (" + selected + ")");
			addButton.setEnabled(true);
			
			if (selectedYellow)
			{
				addButton.setTextColor(getResources().getColor(R.color.duplicated_item_yellow));	
			}
			else
			{
				addButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));	
			}			
		}
	}
	
	/**
	 * Skips rows that are already added or queued and stops at the first unchecked eligible row,
	 * which shows Check all and sets tag true. Otherwise it shows Uncheck all with tag false.
	 * Example: rows [added, queued] skip the loop entirely, so selected stays true and the text is
	 * dimmed.
	 */
	private void updateCheckAllButton()
	{
		if (getActivity() == null)
		{
			return;
		}
		
		// stays true only when no item can be checked at all
		boolean selected = true;
		boolean unselected = false;	
		
		for (ResultItem item:items)
		{
			if (item.alreadyAdded || AddToQueueManager.getInstance().isItemQueued(item.data.get("id")))
			{
				continue;
			}
			
			if(!item.selected)
			{						
				unselected = true;
				selected = false;
				break;
			}
			
			selected = false;
		}
		
		if (unselected)
		{
			checkAllButton.setText(R.string.check_all);
			checkAllButton.setTag(true);
			checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));			
		}
		else
		{
			checkAllButton.setText(R.string.uncheck_all);
			checkAllButton.setTag(false);
			
			if (selected)
			{
				checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
			}
			else
			{
				checkAllButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			}
		}
	}
	
	/**
	 * Yellow as soon as one checked, not already added row is a duplicate; otherwise it uses the
	 * normal theme text color.
	 */
	private void updateQuestionColor()
	{
		for (ResultItem item:items)
		{
			if (!item.alreadyAdded && item.selected && item.isDuplicate)
			{
				questionText.setTextColor(getResources().getColor(R.color.duplicated_item_yellow));
				return;
			}					
		}
		
		questionText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
	}
	
	/**
	 * Queue callbacks arrive on other threads, so the reload, list refresh and button updates are
	 * posted to the UI thread. Does nothing once detached.
	 */
	private void refreshItems()
	{
		if (getActivity() == null)
		{
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() 
		{			
			@Override
			public void run() 
			{
				for (ResultItem item:items)
				{
					loadItem(item);	
				}
				
				adapter.notifyDataSetChanged();	
				updateCheckAllButton();				
				updateAddButton();
			}
		});
	}
	
	/**
	 * Recomputes both flags from the database, so it can run repeatedly as the queue changes. An
	 * empty id leaves alreadyAdded as it was.
	 */
	private void loadItem(ResultItem item)
	{
		String id = item.data.get("id");
		
		if (!TextUtils.isEmpty(id))
		{
			item.alreadyAdded = MovieDatabase.getInstance().isKnown(id);						
			
			if (action == 2
			&& !item.alreadyAdded
			&& multipleScanIds != null && multipleScanIds.contains(id))
			{		
				item.alreadyAdded = true;
			}
		}
		
		String imdbId = item.data.get("imdb");
		
		// isDuplicate ends up true only when the IMDb id is non-empty, is not "tt0000000", no disc
		// in the database has it, and existsByImdbId finds it.
		if (TextUtils.isEmpty(imdbId))
		{
			item.isDuplicate = false;
		}
		else if("tt0000000".equalsIgnoreCase(imdbId))
		{
			item.isDuplicate = false;
		}
		else if(MovieDatabase.getInstance().hasDiscWithImdbId(imdbId))
		{
			item.isDuplicate = false;
		}
		else
		{
			item.isDuplicate = MovieDatabase.getInstance().existsByImdbId(imdbId);
		}		
	}
	
	/**
	 * Takes its color from the first checked row that is not already added: yellow if that row is
	 * a duplicate, normal otherwise. It is dimmed when no row qualifies, and it returns at once
	 * outside action 2.
	 */
	private void updateSelectColor()
	{
		if (action != 2)
		{
			return;
		}
		
		for (ResultItem item:items)
		{
			if (!item.alreadyAdded && item.selected)
			{
				if (item.isDuplicate)
				{
					selectText.setTextColor(getResources().getColor(R.color.duplicated_item_yellow));	
				}
				else
				{
					selectText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));	
				}
				
				return;					
			}
		}
		
		selectText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View contentView,int location, long id) 
	{
		// The id comes from the title's tag, set in bindText.
		ResultsAdapter.ItemHolder holder = (ResultsAdapter.ItemHolder)contentView.getTag();
		
		String itemId = holder.titleText.getTag().toString();
	
		ItemKind itemType = MovieDatabase.getInstance().getMediaType(itemId);
		
		// Ids the database knows open local details of their stored kind with shaking and
		// connected data turned off. Others open server details as a disc, using the country saved
		// in the holder.
		if (itemType != ItemKind.UNDEFINED)
		{
			Bundle arguments = new Bundle();
			arguments.putString("item_id", itemId);				
			arguments.putInt("COLLECTION_ITEM_TYPE", itemType.ordinal());
			arguments.putInt("ITEM_DATA_LOCATION",DataSource.DB.ordinal());
			arguments.putBoolean("ALLOW_OPEN_CONNECTED_DATA", false);
			arguments.putBoolean("allow_shaking", false);
			((MainBaseActivity)getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, arguments);
		}
		else
		{ 
			Bundle arguments = new Bundle();
			
			arguments.putString("item_id", itemId);				
			arguments.putInt("COLLECTION_ITEM_TYPE", ItemKind.DISC.ordinal());
			arguments.putInt("ITEM_DATA_LOCATION",DataSource.SERVER.ordinal());
			arguments.putString("ITEM_COUNTRY_INNER_NAME", holder.countryName);
			((MainBaseActivity)getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, arguments);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.results;
	}
	
	/**
	 * selected defaults to true, but onActivityCreated overwrites it for actions 0, 1 and 2.
	 */
	private class ResultItem
	{
		public boolean selected = true;
		public boolean alreadyAdded = false;
		public boolean isDuplicate = false;
		public Map<String,String> data = null;
	}
	
	/**
	 * Renders the shared items list. It keeps every ItemHolder it creates in holders so
	 * startLoader can reset all pressed shadows.
	 */
	private class ResultsAdapter extends SimpleThumbnailAdapter
	{
		private LayoutInflater inflater = null;
		private ArrayList<ResultItem> items = null;
		private View.OnClickListener selectionListener = null;
		private final String blurayType;
		private final String dvdType;
		private final String hdDvdType;
		private final String uhdType;
		private final boolean preferOriginalTitle;
		private ArrayList<ItemHolder> holders = new ArrayList<ItemHolder>();
		/**
		 * ACTION_DOWN and ACTION_MOVE show the pressed shadow and every other action restores it.
		 * Returning false lets the list still handle the click.
		 */
		private View.OnTouchListener touchListener = new View.OnTouchListener() 
		{			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) 
			{				
				if (view.getTag() != null && view.getTag() instanceof ItemHolder)
				{
					ItemHolder holder = (ItemHolder)view.getTag();
					
					if (holder.pressedShadow != null && holder.shadow != null)
					{
						if(motionEvent.getAction() == MotionEvent.ACTION_DOWN 
						|| motionEvent.getAction() == MotionEvent.ACTION_MOVE) 
						{
							pressItemShadow(holder);
						}
						else 
						{
							resetItemShadow(holder);
						}
					}
				}
				
				return false;
			}
		};

		public ResultsAdapter(Activity activity)
		{	
			super(activity);
			
			inflater = LayoutInflater.from(activity);						
			blurayType = activity.getString(R.string.type_blu_ray);
			dvdType = activity.getString(R.string.type_dvd);
			hdDvdType = activity.getString(R.string.type_hd_dvd);
			uhdType = activity.getString(R.string.type_4k_ultra_hd);						
			// The preference is read once, so a change only applies to an adapter created
			// afterwards.
			preferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
		}
		
		public void startLoader()
		{												
			for (ItemHolder holder:holders)
			{
				resetItemShadow(holder);
			}
		}
			
		public void setItems(ArrayList<ResultItem> items)
		{
			this.items = items;
		}
		
		@Override
		public int getCount() 
		{			
			return items.size();
		}
	
		@Override
		public Object getItem(int position) 
		{		
			// Returns the position itself; rows are looked up in items by position instead.
			return position;
		}
	
		@Override
		public long getItemId(int position) 
		{			
			return position;
		}
				
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View contentView, ViewGroup parent)
		{						
			ItemHolder holder;
							
			if(contentView == null)
			{
				contentView = inflater.inflate(R.layout.batch_scan_results_list_item, null);
					
				holder = new ItemHolder();
												
				holder.thumbImage = (ImageView)contentView.findViewById(R.id.thumb);
				holder.titleText = (TextView)contentView.findViewById(R.id.title);				
				holder.yearText = (TextView)contentView.findViewById(R.id.year);
				holder.countryText = (TextView)contentView.findViewById(R.id.country);
				holder.typeImage = (ImageView)contentView.findViewById(R.id.disk_type);				
				holder.selectionIcon = (ImageView)contentView.findViewById(R.id.selection_mark_icon);				
				holder.selectionMark = (RelativeLayout)contentView.findViewById(R.id.selection_mark);
				holder.progressContainer = (RelativeLayout)contentView.findViewById(R.id.adding_progress_container);
				
				holder.selectionMark.setOnClickListener(selectionListener);
				
				holder.shadow = (View)contentView.findViewById(R.id.item_shadow);
				holder.pressedShadow = (View)contentView.findViewById(R.id.item_pressed_shadow);
				holder.pressedTopShift = (View)contentView.findViewById(R.id.item_pressed_top_shift);
				
				// A new holder is registered once so it can receive shadow resets.
				if (!holders.contains(holder))
				{
					holders.add(holder);
				}
				
				contentView.setOnTouchListener(touchListener);				
				contentView.setTag(holder);
			}
			else
			{
				holder = (ItemHolder)contentView.getTag();
			}									
			
			// The position is stored on every bind because recycled rows move, and the selection
			// listener finds the row through it.
			holder.position = position;			
			
			ResultItem item = items.get(position);
							
			bindText(holder, item);
			bindSelection(item, holder);									
			return contentView;
		}
				
		public class ItemHolder
		{
			public ImageView thumbImage = null;
			public ImageView typeImage = null;
			public TextView titleText = null;
			public TextView yearText = null;
			public TextView countryText = null;
			public ImageView selectionIcon = null;
			public RelativeLayout selectionMark = null;
			public RelativeLayout progressContainer = null;
			public int position = -1;
			public String imdbId = "";
			public String countryName = "";
			public boolean isDuplicate = false;
			public View shadow = null;
			public View pressedShadow = null;
			public View pressedTopShift = null;
		}
		
		public void setSelectionListener(View.OnClickListener listener)
		{
			selectionListener = listener;
		}
		
		/**
		 * Matches against the localized type names read in the constructor; a value that matches
		 * none leaves the image unchanged.
		 */
		private void setTypeIcon(ImageView imageView,String typeString)
		{
			if (dvdType.equals(typeString))
			{
				imageView.setImageResource(R.drawable.collection_item_type_dvd);
			}
			else if (blurayType.equals(typeString))
			{
				imageView.setImageResource(R.drawable.collection_item_type_bluray);
			}
			else if (hdDvdType.equals(typeString))
			{
				imageView.setImageResource(R.drawable.collection_item_type_hddvd);
			}
			else if (uhdType.equals(typeString))
			{
				imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
			}
		}
	
		private void bindText(ItemHolder holder,ResultItem item)
		{				
			String title = null;
			
			if(preferOriginalTitle) {
				title = item.data.get("originalTitle");
			}
			
			// Falls back to "title" when the original title is off, missing or empty.
			if(!preferOriginalTitle || title==null || "".equals(title)) {
				title = item.data.get("title");
			}								
			
			boolean isBoxSet = item.data.containsKey("IsBoxSetParent") ? Boolean.parseBoolean(item.data.get("IsBoxSetParent")) : false;
			
			if(isBoxSet) {
				title = title + " (BoxSet)";
			}	
			
			holder.titleText.setText(title); 	
			holder.titleText.setTag(item.data.get("id"));
			
			String year = item.data.get("year");
			
			if(year.equals("1900") || year.equals("") || year.equals("0")) {
				year = "";
			} else {
				year = ", "+year;
			}
			
			holder.yearText.setText(year);	
			
			Country country = Country.fromName(item.data.get("country"));								
			holder.countryText.setText(getString(country.nameResId));			
			setTypeIcon(holder.typeImage, item.data.get("type"));
			
			// Uses the large thumbnail on hdpi and denser screens, the small one otherwise.
			if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi || MyMoviesApp.isXxxhdpi)
			{									
				holder.thumbImage.setImageBitmap(getBitmap(item.data.get("bigthumbnail")));
			}
			else
			{						 
				holder.thumbImage.setImageBitmap(getBitmap(item.data.get("thumbnail")));
			}	
		}
		
		
		/**
		 * Queued rows show the progress container instead of the selection mark. For other rows it
		 * recomputes holder.isDuplicate by the same IMDb rule as loadItem, saves the country for
		 * onItemClick and picks the mark icon.
		 */
		private void bindSelection(ResultItem item, ItemHolder holder)
		{
			if (AddToQueueManager.getInstance().isItemQueued(item.data.get("id")))
			{
				holder.selectionMark.setVisibility(View.GONE);
				holder.progressContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.selectionMark.setVisibility(View.VISIBLE);
				holder.progressContainer.setVisibility(View.GONE);
				
				if (item.data.containsKey("imdb"))
				{
					holder.imdbId = item.data.get("imdb");
					if(!TextUtils.isEmpty(holder.imdbId))
					{
						if("tt0000000".equalsIgnoreCase(holder.imdbId))
						{
							holder.isDuplicate = false;
						}
						else if(MovieDatabase.getInstance().hasDiscWithImdbId(holder.imdbId))
						{
							holder.isDuplicate = false;
						}
						else
						{
							holder.isDuplicate = MovieDatabase.getInstance().existsByImdbId(holder.imdbId);	
						}						
					}
					else
					{
						holder.isDuplicate = false;
					}		
				}	
				else
				{
					holder.isDuplicate = false;
				}
				
				if (item.data.containsKey("country"))
				{
					holder.countryName = item.data.get("country");
				}
				
				// Already-added rows always show the denied mark, whatever their selected flag is.
				if (item.alreadyAdded)
				{							
					holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_denied);
				}
				else
				{
					if (holder.isDuplicate)
					{												
						if(item.selected)
						{
							holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected_yellow);
						}	
						else
						{
							holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
						}
					}
					else
					{													
						if(item.selected)
						{
							holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_selected);
						}	
						else
						{
							holder.selectionIcon.setImageResource(R.drawable.batch_scan_results_list_item_mark_not_selected);
						}
					}
				}
			}		
		}
	}
	
	@Override
	public void onClick(View view) 
	{							
		// Both bottom buttons share this listener, which is set up in bindViews.
		if (view == addButton)
		{
			addSelectedResults();		
		}
		else if (view == checkAllButton)
		{
			toggleCheckAll();
		}
	}
	
	/**
	 * Restores the unpressed look: only the normal shadow is visible.
	 */
	private void resetItemShadow(ResultsAdapter.ItemHolder holder) {
		holder.pressedShadow.setVisibility(View.GONE);
		holder.pressedTopShift.setVisibility(View.GONE);
		holder.shadow.setVisibility(View.VISIBLE);
	}
	
	private void pressItemShadow(ResultsAdapter.ItemHolder holder) {
		holder.pressedShadow.setVisibility(View.VISIBLE);
		holder.pressedTopShift.setVisibility(View.VISIBLE);
		holder.shadow.setVisibility(View.GONE);
	}
}
