/*
 * Shows a tablet list of movie trailers from an XML feed, picked by one of three tabs and a
 * country, with a search box that filters the loaded titles. On activity creation it reads the
 * saved tab and country from shared preferences, builds the country lists and starts a
 * TrailerFeedLoader. The loader downloads and parses the feed on a background thread and posts a
 * list of per-movie string maps back through a Handler to showMovies. Tab changes, country picks
 * in the action-bar drop-down and search text all lead back into loadTrailers or showMovies, and
 * the chosen tab and country are stored under trailersCheckedButton and trailersCountry. Countries
 * are indexed two ways: by the order of the trailers_api arrays used to build requests, and by the
 * display-name sort order used by the drop-down.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.billing.PurchaseManager;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.lists.SearchResultAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SearchViewWithoutSuggestions;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.TabsSwitcherView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TrailersListFragment extends BaseListFragment {

	/**
	 * Holds the action-bar menu from the latest onPrepareOptionsMenu; updateCountryIcon
	 * dereferences it, so it can only run after that callback.
	 */
	private Menu menu = null;
	/**
	 * Assigned in onActivityCreated; every read of trailersCountry or trailersCheckedButton
	 * depends on it, so initialize and all later listeners must run after that assignment.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Keyed by translated display name, valued by the feed's country name; the TreeMap's key order
	 * is the row order of the drop-down, and getSelectedCountryIndex and getCountryNameAt convert
	 * between that order and names.
	 */
	private SortedMap<String, String> countryMap = null;

	/**
	 * Country names in the same order as trailers_api_countries_ids and
	 * trailers_api_countries_regions, so a position here indexes those arrays in loadTrailers.
	 */
	private String[] countryNames = null;
	
	/**
	 * One row per countryMap entry in the same order, each with "icon" (flag drawable id) and
	 * "value" (display name), read by CountryAdapter.
	 */
	private ArrayList<HashMap<String, Object>> countryMenuItems = null;

	/**
	 * Full list from the last successful load; the search filter always works on this list and not
	 * on its own output, so clearing the query brings back every movie.
	 */
	private ArrayList<HashMap<String, String>> movieMaps = null;
	private SearchResultAdapter movieAdapter = null;

	private TrailerTab selectedTab = TrailerTab.NOW_SHOWING;

    private DropDownMenu countryDropDown = null;
    /**
     * Drop-down row to highlight, counted in countryMap order; refreshed from preferences each
     * time the country menu item is tapped.
     */
    private int selectedCountryPosition = 0;

    /**
     * Walks countryMap in sorted order, comparing values (feed names) with the saved country, and
     * returns the position of the first match. When nothing matches, the loop runs to the end and
     * returns countryMap.size(), a position no row has, so no row is highlighted. Requires
     * onDataLoaded to have built countryMap.
     */
    private int getSelectedCountryIndex() {
        String country = preferences.getString("trailersCountry", "United Kingdom");
        int i=0;
        for (Map.Entry<String, String> entry : countryMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(country))
                break;
            i++;
        }
        return i;
    }
	/*
	 * init drop down menu content:
	 * - create drop down menu
	 * - inflate menu layout
	 * - create menu items adapter
	 * - assign menu items
	 * - set menu height and width
	 */
	private void showCountryDropDown()
    {
        // A new popup is built on each menu preparation. It is assigned before the layout checks,
        // so an early return leaves countryDropDown set but with no adapter on its list. The width
        // comes from a dimension resource while the height wraps the rows.
        countryDropDown = new DropDownMenu(getActivity());
        LinearLayout contentView = (LinearLayout) countryDropDown.inflateContent(R.layout.drop_down_menu_trailers_list_countries, null);
        if (contentView == null) return;

        ListView countriesList = (ListView)contentView.findViewById(R.id.countries_list);
        if (countriesList == null) return;

        countriesList.setAdapter(new CountryAdapter());

        countryDropDown.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int itemWidth = (int)(getResources().getDimension(R.dimen.drop_down_menu_item_width));
        countryDropDown.setPopupWidth(itemWidth);
    }


	/**
	 * The saved tab is read before setupTabs so the matching tab is marked selectedByDefault; an
	 * unknown stored code falls back to NOW_SHOWING through fromCode.
	 */
	private void initialize()
	{
		// set list items click listener:
		getListView().setOnItemClickListener(new TrailerItemClickListener());
        selectedTab = TrailerTab.fromCode(preferences.getInt("trailersCheckedButton", TrailerTab.NOW_SHOWING.getCode()));

        setupTabs();
        showLimitNotification();
	}
    private void showLimitNotification() {
        // This method only ever makes the notification visible; it never hides it.
        boolean showLimitNotification = PurchaseManager.getInstance().isAccessAllowed(getActivity());
        if (showLimitNotification)
            getActivity().findViewById(R.id.limit_notification).setVisibility(View.VISIBLE);
    }
	/*
	 * Create tabs.
	 */
	private void setupTabs()
	{
        // Positions 0, 1 and 2 stand for NOW_SHOWING, COMING_SOON and LATEST both in the items
        // array and in the listener's switch, so the two must be kept in the same order.
        TabsSwitcherView tabs = (TabsSwitcherView) (getActivity().findViewById(R.id.trailers_list_view_switcher));

        TabsSwitcherView.TabItem item1 = new TabsSwitcherView.TabItem();
        item1.label = getActivity().getString(R.string.tab_now_showing);
        item1.selectedByDefault = (selectedTab == TrailerTab.NOW_SHOWING);

        TabsSwitcherView.TabItem item2 = new TabsSwitcherView.TabItem();
        item2.label = getActivity().getString(R.string.tab_coming_soon);
        item2.selectedByDefault = (selectedTab == TrailerTab.COMING_SOON);

        TabsSwitcherView.TabItem item3 = new TabsSwitcherView.TabItem();
        item3.label = getActivity().getString(R.string.tab_latest);
        item3.selectedByDefault = (selectedTab == TrailerTab.LATEST);

        TabsSwitcherView.TabItem[] items = { item1, item2, item3 };

        tabs.setTabs(getActivity(), items, new TabsSwitcherView.TabSelectListener() {
            @Override
            public void onTabChanged(TabsSwitcherView tabsSwitcherView, int position, boolean selected, int toast) {
                // Any position outside 0..2 maps to NOW_SHOWING. After the switch the tab code is
                // saved and trailers reload for the saved country; for example tapping position 1
                // stores 1 and requests feeds[1].
                switch (position)
                {
                    case 0:
                        selectedTab = TrailerTab.NOW_SHOWING;
                        break;
                    case 1:
                        // coming soon
                        selectedTab = TrailerTab.COMING_SOON;
                        break;
                    case 2:
                        // latest
                        selectedTab = TrailerTab.LATEST;
                        break;

                    default: selectedTab = TrailerTab.NOW_SHOWING; break;
                }

                // save current tab selection in settings:
                preferences.edit().putInt("trailersCheckedButton", selectedTab.getCode()).apply();

                // reload trailers:
                String country = preferences.getString("trailersCountry", "United Kingdom");
                loadTrailers(selectedTab.getCode(), getCountryIndex(country));

            }
        });
	}

	@Override
	public Screens.ScreenType getSettingType()
	{
		return Screens.ScreenType.TRAILERS;
	}
	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.TRAILERS_ITEM;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Preferences must exist before initialize, which reads the saved tab, and onDataLoaded
		// must fill countryNames before getCountryIndex runs below.
		preferences = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);

		// initialize screen:
		initialize();

		// setup screen data:
		onDataLoaded();

		String country = preferences.getString("trailersCountry", "United Kingdom");
		// load trailers for the saved tab and country:
		loadTrailers(selectedTab.getCode(), getCountryIndex(country));
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework does not call onPrepareOptionsMenu for this fragment, so
        // neither the search box nor the country button would appear.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trailers_list, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
        if (getActivity() == null) return;

		this.menu = menu;
		
		// clear actionBar menu:
		this.menu.clear();
           // The menu is cleared and rebuilt on every preparation, and the search view has to
           // exist before the item that uses it as its action view is added.
           View v = createSearchView(this.menu);


        menu.add(
                0,
                R.id.action_bar_btn_search,
                0,
                getActivity().getString(R.string.menu_Search))
                .setIcon(ThemeAttributes.getThemeDrawable(this.getActivity(), R.attr.ic_search_drawable))
                .setActionView(v)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The unitedkingdom icon is only a starting icon; updateCountryIcon replaces it with the
		// saved country's flag, which needs this item to be added first.
		menu.add(0, R.id.action_bar_btn_countries, 0, getActivity().getString(R.string.menu_Country))
                .setIcon(R.drawable.unitedkingdom)
                .setOnMenuItemClickListener(new CountryMenuClickListener())
			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		

		// set country icon:
		String countryName = preferences.getString("trailersCountry", "United Kingdom");
		updateCountryIcon(countryName);

        // Rebuilt here after the country item exists, so a tap on that item always has a popup to
        // show.
        showCountryDropDown();
	}


    @Override
    public void onResume() {
        super.onResume();

        // movieAdapter stays null until the first load finishes or the first search runs.
        if (movieAdapter != null) {
            movieAdapter.resetShadows();
        }
    }

    /**
     * listType is a TrailerTab code and indexes trailers_api_feeds; countryIndex is a position in
     * countryNames and indexes both the ids and regions arrays, so those country arrays must share
     * length and order. For example NOW_SHOWING with country index 2 sends feed = feeds[0], id =
     * ids[2], region = regions[2]. The wait dialog opened here is closed by either callback, and
     * each call makes its own loader and thread.
     */
    private void loadTrailers(int listType, int countryIndex)
	{
		((MainBaseActivity)getActivity()).showWaitDialog();

		String[] feeds = getActivity().getResources().getStringArray(R.array.trailers_api_feeds);
		String[] regions = getActivity().getResources().getStringArray(R.array.trailers_api_countries_regions);
		String[] ids = getActivity().getResources().getStringArray(R.array.trailers_api_countries_ids);


		HashMap<String, String> params = new HashMap<>();
		params.put("id", ids[countryIndex]);
		params.put("region", regions[countryIndex]);
		params.put("feed", feeds[listType]);

		// The callbacks below run on the thread that creates the loader, because its Handler is
		// bound in the constructor; here that is the thread running loadTrailers.
		TrailerFeedLoader loader = new TrailerFeedLoader(getActivity().getApplicationContext(), new TrailerLoadCallback()
        {
			@Override
			public void onMoviesLoaded(ArrayList<HashMap<String, String>> maps)
			{
				// The list is stored before the attachment check, so the search filter sees the
				// newest data even when the fragment has no activity to draw it in.
				movieMaps = maps;
                if (getActivity() == null) return;

				showMovies(maps);

				((MainBaseActivity)getActivity()).hideProgressDialog();
			}

			@Override
			public void onResult(String error)
			{
                // When the fragment is detached, the error is dropped and no dialog is closed or
                // shown.
                if (getActivity() == null) return;

                ((MainBaseActivity)getActivity()).hideProgressDialog();
				new ErrorDialog(getActivity(), error);
			}
		});

		loader.start(params);
	}
	
	/**
	 * Runs one request per instance: start stores the parameters and runs fetch on a new thread.
	 * fetch downloads and parses the XML into one string map per movie and posts resultNotifier;
	 * any exception thrown on the way becomes errorMessage and is posted as errorNotifier. Both
	 * notifiers run on the Looper the Handler was bound to.
	 */
	private class TrailerFeedLoader
	{
		private Context context;
		private TrailerLoadCallback callback;
		private HashMap<String, String> params;
		
		private Handler handler;
		private DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		
		/**
		 * Written on the background thread and read by the posted notifier, which clears the field
		 * after delivering it.
		 */
		private ArrayList<HashMap<String, String>> movies;
		private String errorMessage;
		
		/**
		 * Index of the next playable clip for the movie being parsed; reset for each clips element
		 * and used as the numeric suffix of the clip_name, clip_url and clip_size keys.
		 */
		private int clipCount;
		
		/**
		 * Every exception out of fetch, including the ones carrying the localized
		 * connection-failed text, ends up as the message passed to onResult.
		 */
		private Runnable fetchTask = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					fetch();
				} catch (Exception e)
				{
					errorMessage = e.getMessage();
					handler.post(errorNotifier);
				}
			}
		};

		private Runnable errorNotifier = new Runnable()
		{
			@Override
			public void run()
			{
				// With no callback the message is kept and nothing is shown.
				if (callback != null)
				{
					callback.onResult(errorMessage);
					errorMessage = null;
				}
			}
		};

		private Runnable resultNotifier = new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null)
				{
					callback.onMoviesLoaded(movies);
					movies = null;
				}
			}
		};

		TrailerFeedLoader(Context context, TrailerLoadCallback callback)
		{
			this.context = context;
			this.callback = callback;
			// The no-argument Handler binds to the Looper of the constructing thread, so the
			// loader has to be created on a thread that has one.
			handler = new Handler();

			try
			{
				// do not resolve external entities in downloaded feeds
				documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
		}

		/**
		 * A null document counts as a connection failure. Otherwise only the first error element
		 * anywhere in the document is checked, and the text of its first child becomes the
		 * exception message; a document without any error element passes.
		 */
		private void checkForError(Document document) throws Exception
		{
			if (document == null)
				throw new Exception(context.getString(R.string.error_connection_failed_prompt));
			
			NodeList errorNodes = document.getElementsByTagName("error");
			Node errorNode = errorNodes.item(0);
			
			String error = null;
			
			if (errorNode != null)
				error = errorNode.getFirstChild().getNodeValue();
			
			if (error != null)
				throw new Exception(error);
		}

		private void fetch() throws Exception
		{
			// builder stays null if configuration fails, and fetch then throws the
			// connection-failed message instead of parsing.
			DocumentBuilder builder = null;

			try
			{
				builder = documentFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}

			String country = params.get("id");
			String reg = params.get("region");
			String feed = params.get("feed");
			
			// The feed's address comes from the setting trailer_feed_url (the string resource, which
			// a stored preference and then the system property mymovies.trailer_feed_url override).
			String request = context.getString(R.string.trailer_feed_url);
			request = context.getSharedPreferences(MyMoviesApp.appName, 0).getString("trailer_feed_url", request);
			request = System.getProperty("mymovies.trailer_feed_url", request);

			// The format string receives three arguments in this order: region, the feed joined to
			// MyMoviesApp.editionLimit with a hyphen, and the country id; a feed f with limit n
			// gives "f-n" as the second argument.
			request = String.format(request, reg, feed + "-" + MyMoviesApp.editionLimit, country);
			Document document = null;
			
			try
			{
				URL url = new URL(request);
				
				InputSource source = null;
				
				if (builder != null)
				{
					source = openSourceWithRetry(url);
				} else
				{
					throw new Exception(context.getString(R.string.error_connection_failed_prompt));
				}
				
				if (source != null)
				{
                    document = builder.parse(source);
                    checkForError(document);
				} else
				{
					throw new Exception(context.getString(R.string.error_connection_failed_prompt));
				}
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			} catch (SAXException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				// Any I/O failure while reading or parsing is reported with the localized
				// connection-failed text rather than the exception's own message.
				throw new Exception(context.getString(R.string.error_connection_failed_prompt));
			}
			
			// The result is posted only after the whole document has been parsed, so the UI
			// receives a complete list.
			movies = parseMovies(document);

			handler.post(resultNotifier);
		}
		
		/**
		 * The loop runs for i = 0, 1, 2 and 3, so up to four connection attempts are made back to
		 * back with no pause; the first non-null source is returned, and null means all four
		 * failed.
		 */
		private InputSource openSourceWithRetry(URL url)
		{
			InputSource source = null;
			
			for(int i = 0; i <= 3; i++)
			{
				source = openSource(url);
				if(source != null)
					return source;
			}
			
			return null;
		}
		
		/**
		 * The connect timeout is 10000 ms. A timeout or any other IOException while connecting or
		 * opening the stream yields null instead of throwing, which lets the caller retry.
		 */
		private InputSource openSource(URL url)
		{
			InputSource source = null;
			
			try
			{	
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(10000);
				source = new InputSource(connection.getInputStream());				
			}
			catch(SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return source;
		}
		
		/**
		 * Collects every movie element in the document at any depth and adds one map per element
		 * in document order, even when the map stays empty because attributes or children are
		 * missing. A missing imdb_id attribute just leaves that key out.
		 */
		private ArrayList<HashMap<String, String>> parseMovies(Document document)
		{
			ArrayList<HashMap<String, String>> movieMaps = new ArrayList<>();
			NodeList movieNodes = document.getElementsByTagName("movie");
			int length = movieNodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				HashMap<String, String> movieMap = new HashMap<>();
				Node movie = movieNodes.item(i);
				
				if (movie != null)
				{
					try
					{
						movieMap.put("imdb_id", movie.getAttributes().getNamedItem("imdb_id").getNodeValue());
					} catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					
					parseMovieDetails(movie, movieMap);
				}
				
				movieMaps.add(movieMap);
			}
			
			return movieMaps;
		}
		
		/**
		 * Only direct children are read, with names compared case-insensitively: movie_duration is
		 * stored as running_time, production_year under its own name, and actors and regions are
		 * passed on. A child with no text throws NullPointerException, which is caught per child
		 * so the other children are still read.
		 */
		private void parseMovieDetails(Node movie, HashMap<String, String> movieMap)
		{
			NodeList movieNodes = movie.getChildNodes();
			int length = movieNodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = movieNodes.item(i);
				String name = aNode.getNodeName();
				
				try 
				{
					if ("movie_duration".equalsIgnoreCase(name))
					{
						movieMap.put("running_time", aNode.getFirstChild().getNodeValue());
					}
					else if("production_year".equalsIgnoreCase(name))
					{
						movieMap.put("production_year", aNode.getFirstChild().getNodeValue());
					}
					else if ("actors".equalsIgnoreCase(name))
					{
						parseActors(aNode, movieMap);
					}
					else if("regions".equalsIgnoreCase(name))
					{
						parseRegion(aNode, movieMap);
					}	
				}
				catch(NullPointerException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Each categorie child appends ", " and then its text, and the first two characters are
		 * cut off at the end. For example Drama and Comedy give ", Drama, Comedy", stored as
		 * "Drama, Comedy". A single empty categorie leaves only ", ", whose length of 2 is not
		 * above 2, so no genres key is written.
		 */
		private void parseCategories(Node categories, HashMap<String, String> movieMap)
		{
			NodeList categorieNodes = categories.getChildNodes();
			int length = categorieNodes.getLength();
			
			StringBuilder categorieBuilder = new StringBuilder();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = categorieNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("categorie".equalsIgnoreCase(name))
				{
					try
					{
						categorieBuilder.append(", ");
						String categorie = aNode.getFirstChild().getNodeValue();
						categorieBuilder.append(categorie);
					} 
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}	
			}
			
			if (categorieBuilder.length() > 2)
			{
				categorieBuilder.delete(0, 2);
				movieMap.put("genres", categorieBuilder.toString());
			}
		}
		
		/**
		 * Same separator scheme as parseCategories, applied to country children and stored under
		 * countries.
		 */
		private void parseCountries(Node countries, HashMap<String, String> movieMap)
		{
			NodeList countrieNodes = countries.getChildNodes();
			int length = countrieNodes.getLength();
			
			StringBuilder countryBuilder = new StringBuilder();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = countrieNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("country".equalsIgnoreCase(name))
				{
					try
					{
						countryBuilder.append(", ");
						String categorie = aNode.getFirstChild().getNodeValue();
						countryBuilder.append(categorie);
					} 
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}	
			}
			
			if (countryBuilder.length() > 2)
			{
				countryBuilder.delete(0, 2);
				movieMap.put("countries", countryBuilder.toString());
			}
		}
		
		/**
		 * Same separator scheme as parseCategories, applied to actor children and stored under
		 * actors.
		 */
		private void parseActors(Node actors, HashMap<String, String> movieMap)
		{
			NodeList actorNodes = actors.getChildNodes();
			int length = actorNodes.getLength();
			
			StringBuilder actorBuilder = new StringBuilder();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = actorNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("actor".equalsIgnoreCase(name))
				{
					try
					{
						actorBuilder.append(", ");
						String actor = aNode.getFirstChild().getNodeValue();
						actorBuilder.append(actor);
					}
					catch(NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			if (actorBuilder.length() > 2)
			{
				actorBuilder.delete(0, 2);
				movieMap.put("actors", actorBuilder.toString());
			}
		}
		
		/**
		 * Only the first region child of the regions element is read; any later region is ignored.
		 * Its categories, countries, pictures and products children all write into the same movie
		 * map.
		 */
		private void parseRegion(Node region, HashMap<String, String> movieMap)
		{
			Node regions = findChildNode(region, "region");
			
			if (regions != null)
			{
				NodeList regionNodes = regions.getChildNodes();
				
				int length = regionNodes.getLength();

				for (int i = 0; i < length; i++)
				{
					Node aNode = regionNodes.item(i);
					String name = aNode.getNodeName();
		
					if ("categories".equalsIgnoreCase(name))
					{
						parseCategories(aNode, movieMap);
					}
					else if ("countries".equalsIgnoreCase(name))
					{
						parseCountries(aNode, movieMap);
					}
					else if ("pictures".equalsIgnoreCase(name))
					{
						parsePictures(aNode, movieMap);
					}
					else if ("products".equalsIgnoreCase(name))
					{
						parseCinemaProduct(aNode, movieMap);
					}
				}
			}
		}
		
		/**
		 * Chooses image URLs by the type_id attribute: 1 gives image, 3 image_large, 5 backdrop
		 * and 23 backdrop_large; other types are ignored. When several pictures share a type, the
		 * later one overwrites the key. A missing attribute or URL text is skipped silently.
		 */
		private void parsePictures(Node pictures, HashMap<String, String> movieMap)
		{
			NodeList pictureNodes = pictures.getChildNodes();
			int length = pictureNodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = pictureNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("picture".equalsIgnoreCase(name))
				{	
					try
					{
						String type = aNode.getAttributes().getNamedItem("type_id").getNodeValue();
	
						if ("1".equalsIgnoreCase(type))
						{
							Node urlNode = findChildNode(aNode, "url");
							if (urlNode != null)
							{
								movieMap.put("image", urlNode.getFirstChild().getNodeValue());
							}
						}
						else if ("3".equalsIgnoreCase(type))
						{
							Node urlNode = findChildNode(aNode, "url");
							if (urlNode != null)
							{
								movieMap.put("image_large", urlNode.getFirstChild().getNodeValue());
							}
						}
						else if ("5".equalsIgnoreCase(type))
						{
							Node urlNode = findChildNode(aNode, "url");
							if (urlNode != null)
							{
								movieMap.put("backdrop", urlNode.getFirstChild().getNodeValue());
							}
						}
						else if ("23".equalsIgnoreCase(type))
						{
							Node urlNode = findChildNode(aNode, "url");
							if (urlNode != null)
							{
								movieMap.put("backdrop_large", urlNode.getFirstChild().getNodeValue());
							}
						}
					} 
					catch(NullPointerException e)
					{
					}
				}	
			}
		}
		
		/**
		 * Stops at the first product whose name attribute is cinema, ignoring case; other
		 * products, and any later cinema product, are not read.
		 */
		private void parseCinemaProduct(Node products, HashMap<String, String> movieMap)
		{
			NodeList productNodes = products.getChildNodes();
			int length = productNodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = productNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("product".equalsIgnoreCase(name))
				{	
					try
					{
						String type = aNode.getAttributes().getNamedItem("name").getNodeValue();
						if ("cinema".equalsIgnoreCase(type)) 
						{
							parseProductDetails(aNode, movieMap);
							break;
						}
					} 
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}	
			}
		}
		
		/**
		 * product_title is stored as title, description as description and premiere as
		 * releasedate, while clips is passed to parseClips; a child with no text is skipped
		 * through the caught NullPointerException.
		 */
		private void parseProductDetails(Node product, HashMap<String, String> movieMap)
		{
			NodeList productNodes = product.getChildNodes();
			int length = productNodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = productNodes.item(i);
				String name = aNode.getNodeName();
				
				try 
				{
					if ("product_title".equalsIgnoreCase(name))
					{
						movieMap.put("title", aNode.getFirstChild().getNodeValue());
					}
					else if ("description".equalsIgnoreCase(name))
					{
						movieMap.put("description", aNode.getFirstChild().getNodeValue());
					}
					else if ("premiere".equalsIgnoreCase(name))
					{
						movieMap.put("releasedate", aNode.getFirstChild().getNodeValue());
					}
					else if ("clips".equalsIgnoreCase(name))
					{
						parseClips(aNode, movieMap);
					}	
				}
				catch(NullPointerException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * The reset matters because clipCount is a loader field shared by all movies. clipscount
		 * is written for each clips element even when it is 0, while a movie with no clips element
		 * gets no clipscount key.
		 */
		private void parseClips(Node clips, HashMap<String, String> movieMap)
		{
			NodeList clipNodes = clips.getChildNodes();
			int length = clipNodes.getLength();
			
			clipCount = 0;
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = clipNodes.item(i);
				String name = aNode.getNodeName();
				
				if ("clip".equalsIgnoreCase(name))
				{	
					parseClip(aNode, movieMap);
				}	
			}
			
			movieMap.put("clipscount", String.valueOf(clipCount));
		}
		
		/**
		 * A clip counts only when one of its file children is mp4 or mov; the scan stops at the
		 * first such file, so only that file's URL and size are kept, then clip_name is written
		 * and the index advances. For example a first playable clip yields clip_url0, clip_size0
		 * and clip_name0 and leaves the index at 1, while a clip with only other formats writes
		 * nothing and keeps the index. A missing name attribute stores null as the name.
		 */
		private void parseClip(Node clip, HashMap<String, String> movieMap)
		{
			String clipName = null;
			
			try
			{
				clipName = clip.getAttributes().getNamedItem("name").getNodeValue();
			} 
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			
			boolean wrongFormat = false;
			Node files = findChildNode(clip, "files");
			
			if (files != null)
			{
				NodeList fileNodes = files.getChildNodes();
				int length = fileNodes.getLength();
				
				for (int i = 0; i < length; i++)
				{
					Node aNode = fileNodes.item(i);
					String name = aNode.getNodeName();
					
					if ("file".equalsIgnoreCase(name))
					{	
						wrongFormat = parseClipFile(aNode, movieMap);
						
						if (wrongFormat)
							break;
					}	
				}
			}
			
			if(wrongFormat)
			{
				movieMap.put("clip_name" + clipCount, clipName);
				clipCount++;
			}
		}
		
		/**
		 * Returns true for mp4 or mov even when the url or size child is missing. The keys use the
		 * current clipCount, which parseClip raises only after this returns, so the name, URL and
		 * size of one clip share an index.
		 */
		private boolean parseClipFile(Node file, HashMap<String, String> movieMap)
		{
			boolean retVal = false;
			
			try
			{
				String format = file.getAttributes().getNamedItem("format").getNodeValue();
				
				if ("mp4".equalsIgnoreCase(format) || "mov".equalsIgnoreCase(format))
				{
					Node url = findChildNode(file, "url");
					if (url != null)
						movieMap.put("clip_url" + clipCount, url.getFirstChild().getNodeValue());
					
					retVal = true;
					Node size = findChildNode(file, "size");
					if (size != null)
						movieMap.put("clip_size" + clipCount, size.getFirstChild().getNodeValue());
				}
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			
			return retVal;
		}
		
		/**
		 * Returns the first direct child whose name matches ignoring case, or null; grandchildren
		 * are not searched.
		 */
		private Node findChildNode(Node parent, String childName)
		{
			NodeList nodes = parent.getChildNodes();
			int length = nodes.getLength();
			
			for (int i = 0; i < length; i++)
			{
				Node aNode = nodes.item(i);
				String name = aNode.getNodeName();
				
				if (childName.equalsIgnoreCase(name))
				{
					return aNode;
				}
			}
			
			return null;
		}

		
		/**
		 * params must be stored before the thread starts, since fetch reads them from this field.
		 */
		public void start(HashMap<String, String> params)
		{
			this.params = params;
			Thread thread = new Thread(null, fetchTask, "BackgroundRequest");
			
			thread.start();
		}
		
	}

	/**
	 * Parsed lists arrive through onMoviesLoaded and error messages through the onResult method
	 * used by the loader's error path.
	 */
	private interface TrailerLoadCallback extends ServerRequest.ResultCallback
	{
		void onMoviesLoaded(ArrayList<HashMap<String, String>> movies);
	}
	
	/**
	 * Fills the countries of the feed: countryNames in the order of the trailers_api_* arrays,
	 * countryMap from the shown (translated) name to that name, and the drop-down rows in
	 * countryMap's order.
	 */
	private void onDataLoaded()
	{
		// Two feed names whose translated labels are equal share one countryMap key, and only the
		// later one is kept.
		countryNames = getResources().getStringArray(R.array.trailers_api_countries_names);
		countryMap = new TreeMap<>();
		for (String name : countryNames)
			countryMap.put(getString(MovieDatabase.Country.fromName(name).nameResId), name);
		countryMenuItems = new ArrayList<>();
		for (Map.Entry<String, String> entry : countryMap.entrySet()) {
			HashMap<String, Object> item = new HashMap<>();
			item.put("icon", MovieDatabase.Country.fromName(entry.getValue()).flagResId);
			item.put("value", entry.getKey());
			countryMenuItems.add(item);
		}
	}
	@Override
	public boolean isCustomizable()
	{
		return true;
	}
	
	/**
	 * Linear, case-insensitive search of countryNames; an unknown name returns 0, so loadTrailers
	 * then uses the first entry of the feed country arrays.
	 */
	private int getCountryIndex(String country)
	{
		int i = 0;
		for (int j = countryNames.length; i < j; i++)
		{
			if (countryNames[i].equalsIgnoreCase(country))
				return i;
		}
		return 0;
	}

	/**
	 * Converts a drop-down position, in countryMap order, back to the feed name; a position past
	 * the end returns "United Kingdom".
	 */
	private String getCountryNameAt(int index)
	{
		int i = 0;
		String country = "United Kingdom";
		for (Map.Entry<String, String> entry : countryMap.entrySet()) {

			if (i == index) {
				country = entry.getValue();
				break;
			}

			i++;
		}
		return country;
	}

    /**
     * Rows come from countryMenuItems. isEnabled returns false for every row, which turns off the
     * list's own row clicks, so taps are handled by the OnClickListener on each row's TextView.
     */
    private class CountryAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return countryMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return countryMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HashMap<String, Object> map = countryMenuItems.get(position);

            TextView item = null;

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.drop_down_menu_trailers_list_countries_item, parent, false);

                item = (TextView)convertView;
                // The listener is attached once per inflated view but reads the position from the
                // view's tag, which getView resets on every call, so a recycled row reports its
                // current position. A pick saves the feed name, updates the icon, reloads and
                // closes the popup.
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = (int)v.getTag();
                        String country = getCountryNameAt(position);

                        // save selected country:
                        preferences.edit().putString("trailersCountry", country).apply();

                        // update country icon in action bar:
                        updateCountryIcon(country);

                        // reload trailers:
                        loadTrailers(selectedTab.getCode(), getCountryIndex(country));

                        countryDropDown.dismiss();
                    }
                });
            }
            else {
                item = (TextView)convertView;
            }

            // set item text and icon (selected or not):
            item.setCompoundDrawablesWithIntrinsicBounds( getResources().getDrawable((Integer)map.get("icon")), null, null, null);
            item.setText((String)map.get("value"));
            item.setTag(position);

            // The highlight follows selectedCountryPosition, which CountryMenuClickListener sets
            // just before the popup is shown.
            if (selectedCountryPosition == position)
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            else
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

            return convertView;
        }
    }

    private class CountryMenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Recomputes the highlighted row from the saved preference each time, so the popup
            // reflects picks made since it was built.
            selectedCountryPosition = getSelectedCountryIndex();
            countryDropDown.show();
            return true;
        }
    }

	/**
	 * menu must already be set by onPrepareOptionsMenu; the flag comes from the
	 * MovieDatabase.Country found for the feed name.
	 */
	private void updateCountryIcon(String countryName)
	{
		MovieDatabase.Country country = MovieDatabase.Country.fromName(countryName);
		menu.findItem(R.id.action_bar_btn_countries).setIcon(country.flagResId);
    }
	
	/**
	 * Submitting returns false and leaves the default handling in place; each text change
	 * refilters the full list and redraws it.
	 */
	private View createSearchView(Menu menu) {
        SearchView searchView = new SearchViewWithoutSuggestions(getActivity(), menu);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				
				// search in movie titles cached for all items
				ArrayList<HashMap<String, String>> filteredMovies = new ArrayList<>();
				
				// Before the first load finishes, movieMaps is null and the filter shows an empty
				// list.
				if (movieMaps != null)
				{
					for (HashMap<String, String> movie : movieMaps)
					{
						// A movie without a title is matched as an empty title. The match is
						// a case-insensitive substring test.
						String title = movie.get("title");
						title = (title == null) ? "" : title.toLowerCase();
						newText = newText.toLowerCase();
						// An empty query matches every title, since any string contains the empty
						// string, so clearing the box shows the whole list again.
						if (title.contains(newText))
							filteredMovies.add(movie);
					}
				}

				showMovies(filteredMovies);
				return true;
			}
		});

        return searchView;
    }
	
	/**
	 * Reuses the adapter after calling startLoader, or creates it on the first call. A null list
	 * detaches the adapter while an empty list keeps it with no rows. Each call sets a new scroll
	 * listener that resets the adapter's shadows whenever the scroll state changes.
	 */
	private void showMovies(ArrayList<HashMap<String, String>> movies)
	{
		if(movieAdapter != null)
		{
			movieAdapter.startLoader();
		}
		else
		{
			movieAdapter = new SearchResultAdapter(getActivity(), SearchResultAdapter.Mode.TRAILER);
        }
		
		if(movies != null)
		{
			movieAdapter.setItems(movies);
			setListAdapter(movieAdapter);

            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    if (movieAdapter != null) {
                        movieAdapter.resetShadows();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
		}
		else
		{
			setListAdapter(null);
		}
	}

	
	/**
	 * Relies on each row's tag being a SearchResultAdapter.ViewHolder and its title view's tag
	 * being the movie map. The map is copied into a HashMap so it can go into the Bundle as a
	 * Serializable, and the item kind TRAILER and data source PARAMETERS_MAP are passed by
	 * ordinal.
	 */
	private class TrailerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			SearchResultAdapter.ViewHolder holder = (SearchResultAdapter.ViewHolder)view.getTag();
			TextView tv = holder.title;
			Map titleMap = (Map)(tv.getTag());
			
			HashMap<String, String> movieMap = new HashMap<>();
			movieMap.putAll(titleMap);

            Bundle data = new Bundle();
			data.putSerializable("ITEM_DATA_MAP", movieMap);
            data.putInt("COLLECTION_ITEM_TYPE", MovieDatabase.ItemKind.TRAILER.ordinal());
            data.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.PARAMETERS_MAP.ordinal());

            ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, data);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.tab_trailers;
	}

    /**
     * Codes are stored in the trailersCheckedButton preference and used as the index into
     * trailers_api_feeds, so they must follow that array's order.
     */
    private enum TrailerTab
    {
        NOW_SHOWING(0),
        COMING_SOON(1),
        LATEST(2);

        private int code;

        TrailerTab(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code with no matching tab, such as a stale stored value, maps to NOW_SHOWING.
         */
        public static TrailerTab fromCode(int code)
        {
            for (TrailerTab type : TrailerTab.values())
            {
                if (type.getCode() == code)
                    return type;
            }

            return NOW_SHOWING;
        }
    }
}
