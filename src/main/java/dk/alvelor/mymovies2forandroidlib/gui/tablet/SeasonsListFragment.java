/*
 * Lists a series' seasons by grouping its episodes on season number and counting how many of each
 * season's episodes are collected. A toolbar toggle switches between all seasons with total counts
 * and only collected seasons with collected counts. Episodes come either from the "episodes_info"
 * argument or from the database. The header row must exist before the season list is built,
 * because building it recolours the header. Clicking a season opens the episodes screen and passes
 * along the series id, the toggle state and either the episode data or a season number.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.lists.SeasonListAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class SeasonsListFragment extends BaseListFragment implements OnItemClickListener{

	/**
	 * Per-season tally used while grouping. seasonNumber holds the map key, so season 0 is stored
	 * here as Integer.MAX_VALUE and turned back into "0" when rows are built.
	 */
	private class SeasonCounter{
		public int seasonNumber = 0;
		int episodeCount=0;
		int collectedCount=0;
	}
	
	private String serieItemId = "";
	/**
	 * True means rows show total episode counts and include uncollected seasons. It starts from
	 * the "show_all" argument, is flipped by the toolbar toggle and is forwarded when a season is
	 * clicked.
	 */
	private boolean showAll = false;
	/**
	 * When set, the toggle is not added to the menu, and the episodes screen is told to hide its
	 * own buttons too.
	 */
	private boolean hideToolbarMenu = false;
	private TextView toggleText = null;
	
	private ArrayList<HashMap<String, String>> episodes = null;
	private SeasonListAdapter adapter = null;
	
	private View headerView = null;
	
	private ImageView backdropImage = null;
	private View backdropPlaceholder = null;
	private View backdropProgress = null;
    /**
     * Stays -1 until onActivityCreated reads the dimension. These sizes are what loadBackdrop
     * passes to DataLoader.
     */
    private int backdropHeight = -1;
    private int screenWidth = -1;
	
	/**
	 * Builds the toolbar action view, which holds a text toggle and a trailing spacer. A click
	 * flips showAll, regroups the already loaded episodes without reloading them and gives the new
	 * rows to the current adapter.
	 */
	private LinearLayout createToggleView(){
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		//TOGGLE BUTTON
		TextView toggle = new TextView(getActivity());
		toggle.setGravity(Gravity.CENTER);
		toggle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		toggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAll = !showAll;
				ArrayList<HashMap<String, String>> seasons = buildSeasonList(showAll);
				adapter.setItems(seasons);
				updateToggleText();
			}
		});
		toggle.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		
		// Kept so updateToggleText can relabel it, which means updateToggleText only works after
		// this view has been created.
		toggleText = toggle;
		
		layout.addView(toggle);
		
		//SPACER
		Space space = new Space(getActivity());
		space.setLayoutParams(new LinearLayout.LayoutParams((int)getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));
		
		layout.addView(space);
		
		return layout;
	}
	
	/**
	 * Fetches the backdrop off the UI thread. The result then swaps the progress view for either
	 * the image or the placeholder.
	 */
	private void loadBackdrop(){
		new AsyncTask<Void, Void, Bitmap>(){

			@Override
			protected Bitmap doInBackground(Void... paramArrayOfParams) {
				StringBuffer backdropDownloadUrlBuffer = new StringBuffer();
		        Bitmap backdrop = DataLoader.loadBackdrop(serieItemId, screenWidth, backdropHeight, backdropDownloadUrlBuffer, true);
				return backdrop;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				
				// Once the fragment is detached, no view will take the bitmap, so it is recycled
				// here instead of leaking.
				if(getActivity()==null){
					if(result!=null && !result.isRecycled()){
						result.recycle();
					}
					return;
				}
				
				if(backdropProgress!=null){
					backdropProgress.setVisibility(View.GONE);
				}
				
				if(result!=null){
					if(backdropImage!=null){
						backdropImage.setVisibility(View.VISIBLE);
						backdropImage.setImageBitmap(result);
					}
					if(backdropPlaceholder!=null){
						backdropPlaceholder.setVisibility(View.GONE);
					}
				
				}else{
					if(backdropImage!=null){
						backdropImage.setVisibility(View.GONE);
					}
					if(backdropPlaceholder!=null){
						backdropPlaceholder.setVisibility(View.VISIBLE);
					}
				}
			}
			
		}.execute();
	}

	private void clearBackdrop(){
		CoverBitmaps.recycleViewBitmap(backdropImage);
	}
	
	/**
	 * The label names the mode a click will switch to. While all seasons are shown, it offers the
	 * in-collection view, and the other way round.
	 */
	private void updateToggleText(){
		if(showAll){
			toggleText.setText(R.string.show_in_collection);
		} else{
			toggleText.setText(R.string.show_all);
		}
	}
	
	@Override
	public ScreenType getSettingType() {
		return ScreenType.MOVIE_DETAILS_SEASONS_LIST;
	}

	@Override
	public DrawerItem getDrawerItemType() {
		return DrawerItem.COLLECTION_ITEM;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header is created before buildSeasonList runs, because that method looks up and
		// recolours views inside headerView.
		headerView = createHeaderView(getActivity().getLayoutInflater());
		getListView().addHeaderView(headerView);
		
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(true);
		
		// Data passed in as arguments takes priority. Otherwise every episode of the series is
		// read from the database, with no further filters.
		if(getArguments().containsKey("episodes_info")){
			episodes = (ArrayList<HashMap<String, String>>)getArguments().getSerializable("episodes_info");
		}else{
			//LOAD ALL EPISODES for the serie
			episodes = MovieDatabase.getInstance().listEpisodes(serieItemId, null, null);
		}
		
		
		ArrayList<HashMap<String, String>> seasons = buildSeasonList(showAll);
		adapter = new SeasonListAdapter(getActivity(), seasons);
		setListAdapter(adapter);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        
        backdropHeight = (int)getResources().getDimension(R.dimen.item_details_backdrop_height);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// Arguments are read before super.onCreate, so the fields are set before any later
		// lifecycle step uses them.
		serieItemId = getArguments().getString("serie_item_id");
		showAll = getArguments().getBoolean("show_all", false);
		hideToolbarMenu = getArguments().getBoolean("HIDE_TOOLBAR_MENU", false);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.episodes_list, container, false);
		
		boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
		
		// Only tablet layouts get the backdrop views. On phones these fields stay null, and the
		// async callback checks for null before touching them.
		if(isTablet){
			backdropImage = (ImageView)v.findViewById(R.id.backdrop);
			backdropPlaceholder = v.findViewById(R.id.backdrop_placeholder);
			backdropProgress = v.findViewById(R.id.backdrop_placeholder_progress_container);
			
			loadBackdrop();
		}
		
		return v;
	}

	@Override
	public void onDestroy() {
		//CLEAR BACKDROP
		boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			clearBackdrop();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle arguments = new Bundle();
		arguments.putString("serie_item_id", serieItemId);
		arguments.putBoolean("show_all", showAll);
		arguments.putString("episodes_country", getArguments().getString("episodes_country"));
		arguments.putString("episodes_language", getArguments().getString("episodes_language"));
		
		// With episode data from arguments, the whole list is handed on. Without it, only the
		// clicked season number and an action are passed, so the next screen can load that season
		// itself.
		if(getArguments().containsKey("episodes_info")){
			//Use existing data
			arguments.putSerializable("episodes_info", episodes);
		} else{
			//Load episodes from database
			arguments.putString("season_number", adapter.getSeasonNumber(id));
			arguments.putString("action", "serie_connected_from_db");
		}
		
		if(hideToolbarMenu){
			arguments.putBoolean("hide_show_all_button", true);
			arguments.putBoolean("HIDE_BUTTONS_IN_LIST_ITEMS", true);
		}
		
		((MainBaseActivity)getActivity()).showScreen(ScreenType.MOVIE_DETAILS_EPISODES_LIST, arguments);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Returns without touching the menu when the fragment is not attached, because
		// createToggleView needs an activity.
		if(getActivity()==null){
			return;
		}
		
		// The menu is cleared first, so preparing it again does not add a second toggle.
		menu.clear();
		
		if(!hideToolbarMenu){
			MenuItem toggleItem = menu.add(0, R.id.menu_item, 0, "");
			toggleItem.setActionView(createToggleView()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			// Expanding the item makes its custom toggle view show in the toolbar. The label is
			// set right after, because the new TextView starts with no text.
			toggleItem.expandActionView();
			updateToggleText();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Repeats the loading done in onActivityCreated and builds a fresh adapter, so the counts
		// pick up changes made while the fragment was in the background.
		if(getArguments().containsKey("episodes_info")){
			episodes = (ArrayList<HashMap<String, String>>)getArguments().getSerializable("episodes_info");
		}else{
			//LOAD ALL EPISODES for the serie
			episodes = MovieDatabase.getInstance().listEpisodes(serieItemId, null, null);
		}
		
		ArrayList<HashMap<String, String>> seasons = buildSeasonList(showAll);
		adapter = new SeasonListAdapter(getActivity(), seasons);
		setListAdapter(adapter);
	}

	/**
	 * Groups episodes into one row map per season, in ascending season order with specials last.
	 * While it groups, it also colours the header according to whether anything is collected.
	 */
	private ArrayList<HashMap<String, String>> buildSeasonList(boolean showAll){
		
		//Background and View text color
		TextView titleTextView = (TextView)headerView.findViewById(com.facebook.R.id.title);
		LinearLayout infoContainer = (LinearLayout)headerView.findViewById(R.id.info_container);
		
		// The header starts in the not-in-collection colours and switches below as soon as any
		// season has a collected episode.
		titleTextView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.season_or_episode_not_in_collection_title_textColor));
		infoContainer.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.backgroundColor));
		
		
		
		SortedMap<Integer, SeasonCounter> seasonCount = new TreeMap<Integer, SeasonsListFragment.SeasonCounter>(); //season number -> episode counts
		
		for(HashMap<String, String> episode: episodes){
			
			// Integer.parseInt throws if SeasonNumber is missing or not numeric, so every episode
			// map must carry it.
			int season = Integer.parseInt(episode.get("SeasonNumber"));
			// Season 0 is moved to the highest key so the TreeMap sorts it after the numbered
			// seasons. For example, seasons 0, 1 and 2 come out as 1, 2, 0.
			if(season == 0){
				season = Integer.MAX_VALUE;
			}
			
			if(!seasonCount.containsKey(season)){
				SeasonCounter counter = new SeasonCounter();
				counter.seasonNumber = season;
				seasonCount.put(season, counter);
			}
			
			SeasonCounter counter = seasonCount.get(season);
			counter.episodeCount++;
			// An episode counts as collected if either flag is the string "true". Any other value,
			// or null, counts as not collected.
			if("true".equals(episode.get("DiscConnected")) || "true".equals(episode.get("IsInCollection"))){
				counter.collectedCount++;
			}
		}
		
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
		for(Entry<Integer, SeasonCounter> season: seasonCount.entrySet()){
			SeasonCounter counterValue = season.getValue();
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("SeasonNumber", counterValue.seasonNumber == Integer.MAX_VALUE ? "0" : String.valueOf(counterValue.seasonNumber));
			// For a season with 10 episodes, 3 of them collected, this stores "10" when showing
			// all and "3" otherwise.
			map.put("EpisodesCount", String.valueOf(showAll ? counterValue.episodeCount : counterValue.collectedCount));
			
			if(counterValue.collectedCount > 0){
				map.put("DiscConnected", "true");
				
				titleTextView.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.season_or_episode_in_collection_title_textColor));
				infoContainer.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
			}
			
			// A season with no collected episodes is dropped unless all seasons are shown. It
			// still recolours nothing, because that happens only when collectedCount > 0.
			if(showAll || counterValue.collectedCount > 0){
				result.add(map);
			}
		}
		
		return result;
	}

	@Override
	public Bundle createArguments() {
		return new Bundle();
	}

	/**
	 * Builds the fixed "all seasons" row that sits above the season rows. It has no subtitle, and
	 * a top space that is shown only on tablets.
	 */
	private View createHeaderView(LayoutInflater inflater){
		View view = inflater.inflate(R.layout.seasons_list_item, null);
		
		((TextView)view.findViewById(com.facebook.R.id.title)).setText(R.string.all_seasons);
		((TextView)view.findViewById(R.id.subtitle)).setVisibility(View.GONE);
		view.findViewById(R.id.top_space).setVisibility(View.VISIBLE);
		view.findViewById(R.id.bottom_space).setVisibility(View.VISIBLE);
		
		Space space = (Space)view.findViewById(R.id.tablet_top_space);
		
		boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);
		if(isTablet){
			space.setVisibility(View.VISIBLE);
		} else{
			space.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public int getTitleResId() {
		return R.string.seasons;
	}
}
