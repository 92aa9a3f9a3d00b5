/*
 * Shows and edits the online collection settings that are stored on the server. onCreate shows an
 * empty preference screen and fetches the settings in the background. Only after that fetch
 * succeeds does it inflate the real preferences, look them up, attach listeners and fill them from
 * the returned map. The Save menu item reads the preferences, maps list positions to server tokens
 * and builds an XML document. It uploads that document as a file with a random name, then sends a
 * SetCollectionSettings command that names the file. The password comes from a separate
 * CREATE_PASSWORD screen, and its result is picked up through the activity's pending arguments on
 * resume.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest.RequestCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.ListPreferenceMultiSelect;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference.CheckedChangeListener;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class OnlineCollectionSettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * True while the settings fetch runs; onPrepareOptionsMenu hides the Save item while it is
	 * set.
	 */
	private boolean mLoading = false;
	private Handler mShowDialogHandler = new Handler();
	/**
	 * The preference fields stay null until a load succeeds and findPreferences fills them.
	 */
	private Preference mUrlSetting = null;
	private MyMoviesCheckBoxPreference mEnableSetting = null;
	private MyMoviesCheckBoxPreference mPasswordSetting = null;
	private ListPreference mSortBySetting = null;
	private ListPreference mSortDirectionSetting = null;
	private ListPreference mOnlineCollectionTvSeriesEpisodesSetting = null;
	private ListPreference mOnlineCollectionTvSeriesOnDiscSetting = null;

	private MyMoviesCheckBoxPreference mOnlineCollectionShowCategoriesSetting = null;
	private ListPreferenceMultiSelect mShowGroupsSetting = null;
	/**
	 * Password sent on save. An empty string means no password. It is filled from the server, from
	 * the CREATE_PASSWORD result, and cleared when the password box is unchecked.
	 */
	private String m_password = "";
	
	/**
	 * Finds the value's position in the values array and returns the label at the same position in
	 * the labels array, so the two arrays must be parallel. For example, a value at index 1 yields
	 * the label at index 1.
	 */
	private String getOnDiscSummary(String value)
	{
		String[] vals = getActivity().getResources().getStringArray(
				R.array.settings_online_collection_tv_series_on_disc_values);
		
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(vals));
		return getActivity().getResources().getStringArray(
				R.array.settings_online_collection_tv_series_on_disc)[list
				.indexOf(value)];
	}

	/**
	 * Must run after findPreferences, because every listener is attached to a field that method
	 * sets.
	 */
	private void setupListeners()
	{
		// Setup on click listener:
		mUrlSetting.setSummary("https://c.filmshelf.example/" + getActivity().getSharedPreferences(MyMoviesApp.appName, 0).getString("username", ""));
		// The same username-based address is captured as a final local so the click listener can
		// open it in a viewer.
		final String url = "https://c.filmshelf.example/" + getActivity().getSharedPreferences(MyMoviesApp.appName, 0).getString("username", "");
		mUrlSetting.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference arg0)
			{
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		mEnableSetting.setChangeListener(new CheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(boolean checked)
			{
				// The enable box switches all other editable preferences on or off together.
				if(checked)
				{
					setPreferencesEnabled(true);
				}
				else
				{
					setPreferencesEnabled(false);
				}
				
			}
		});
		mPasswordSetting.setChangeListener(new CheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(boolean checked)
			{
				// Checking the box opens the password screen, and its result is read back in
				// restorePassword on resume. Unchecking clears the password, so the next save
				// sends an empty one.
				if(checked)
				{
					((MainBaseActivity) getActivity()).showScreen(ScreenType.CREATE_PASSWORD, null);
				}
				else
				{
					m_password = "";
				}
			}
		});
	}
	
	/**
	 * Acts only when the pending arguments belong to CREATE_PASSWORD and consumes them, so each
	 * result is applied once. If no usable password came back, for example when the screen was
	 * left without entering one, the box is unchecked again.
	 */
	private void restorePassword()
	{
		MainBaseActivity activity = ((MainBaseActivity) getActivity());
		if(activity.matchesPendingArguments(ScreenType.CREATE_PASSWORD))
		{
	    	Bundle args = activity.consumePendingArguments();
			if (args.containsKey("password"))
			{
				m_password = args.getString("password");
			}
			
			if(TextUtils.isEmpty(m_password))
			{
				mPasswordSetting.setChecked(false);
			}
		}
	}
	
	/**
	 * The keys must match the preference keys in the online_collection resource.
	 */
	private void findPreferences()
	{
		mUrlSetting = (Preference) findPreference("URLSetting");
		mEnableSetting = (MyMoviesCheckBoxPreference) findPreference("EnableSetting");
		mPasswordSetting = (MyMoviesCheckBoxPreference) findPreference("PasswordSetting");
		mSortBySetting = (ListPreference) findPreference("SortBySetting");
		mSortDirectionSetting = (ListPreference) findPreference("SortDirectionSetting");
		mShowGroupsSetting = (ListPreferenceMultiSelect) findPreference("ShowGroupsSetting");
		mOnlineCollectionShowCategoriesSetting = (MyMoviesCheckBoxPreference) findPreference("OnlineCollectionShowCategoriesSetting");
		mOnlineCollectionTvSeriesEpisodesSetting = (ListPreference) findPreference("OnlineCollectionTvSeriesEpisodesSetting");
		mOnlineCollectionTvSeriesOnDiscSetting = (ListPreference) findPreference("OnlineCollectionTvSeriesOnDiscSetting");
	}
	
	/**
	 * The stored value is a separator-joined list of selected group keys. Example: a value holding
	 * two keys with five entry values gives i=2 and k=5, so the summary reads "2 of 5". An empty
	 * value gives do_not_show, and all selected gives all_groups.
	 */
	private void updateGroupsSummary()
	{
		String value = mShowGroupsSetting.getValue();
		if ("".equals(value))
	    {
	    	mShowGroupsSetting.setSummary(getActivity().getString(R.string.do_not_show));
	    }
	    else
	    {
	    	int i = value.split("OV=I=XseparatorX=I=VO").length;
	        int k = mShowGroupsSetting.getEntryValues().length;
	        if (i == k)
	        {
	        	mShowGroupsSetting.setSummary(getActivity().getString(R.string.all_groups));
	        }
	        else
	        {
	        	mShowGroupsSetting.setSummary(String.format(getActivity().getString(R.string.number_of_number), i, k));
	        }
	    }
	}
	
	private void loadCollectionSettings()
	{
    	new AsyncTask<Void, Void, ParsedCommandRequest>()
    	{
    		@Override
    		protected ParsedCommandRequest doInBackground(Void... arg0)
    		{
    			ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.GetCollectionSettings);
    			request.execute();
    			return request;
    		}
    		
    		@Override
    		protected void onPreExecute()
    		{
    			super.onPreExecute();
    			// Set before the wait dialog so the Save item stays hidden until the answer
    			// arrives.
    			mLoading = true;
    			((MainBaseActivity) getActivity()).showWaitDialog();
    		}
    		
    		@Override
	    	protected void onPostExecute(ParsedCommandRequest request)
	    	{
    			super.onPostExecute(request);
    			mLoading = false;
	    		// Check to make sure activity has not been destroyed
				if (getActivity() != null && !getActivity().isFinishing())
				{
					((MainBaseActivity) getActivity()).hideProgressDialog();
					try
					{
						// The result of the request has arrived.
						if (request.isSuccessful())
						{
							// Shows the Save item again, since onPrepareOptionsMenu hid it while
							// loading or before the preferences existed.
							if(mOptionsMenu != null)mOptionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);
							// The order matters: applyCollectionSettings needs the fields from
							// findPreferences, and the listeners need the preferences inflated
							// here.
							addPreferencesFromResource(R.xml.online_collection);
							findPreferences();
							setupListeners();
							applyCollectionSettings(request.getResult());
						}
						else
						{
							// On failure the server's error text is passed to an ErrorDialog and
							// the screen stays empty.
							ErrorDialog ed = new ErrorDialog(getActivity(), request.getErrorText());
						}
					}
					catch (Exception e1)
					{
						// Any exception while building the screen is only printed.
						e1.printStackTrace();
					}
				}
	    	}
    	}.execute();
	}
	
	/**
	 * Reads every value on the UI thread and copies it into final locals, so the background task
	 * never touches the preferences.
	 */
	private void saveCollectionSettings()
	{
		String active = mEnableSetting.getStoredChecked() ? "True" : "False";
		String password = m_password;
		ListPreference sort = mSortBySetting;
		// Index 0 of the sort list maps to collection-number order. Any other index maps to title
		// order. The sort direction, episode and on-disc lists below use the same rule: index 0
		// gives the first server value.
		String sortBy = sort.findIndexOfValue(sort.getValue()) == 0 ? "intCollectionNumber" : "nvcTitle";
		String sortOrder = mSortDirectionSetting.findIndexOfValue(mSortDirectionSetting.getValue()) == 0 ? "ASC" : "DESC";
		String showCat = mOnlineCollectionShowCategoriesSetting.getStoredChecked() ? "True" : "False";
		ListPreference listPreference = mOnlineCollectionTvSeriesEpisodesSetting;
		String tvSeriesEpisodes = listPreference.findIndexOfValue(listPreference
				.getValue()) == 0 ? "DisplayAllEpisodes"
				: "DisplayEpisodesInCollection";
		listPreference = mOnlineCollectionTvSeriesOnDiscSetting;
		String tvSeriesOnDisc = listPreference.findIndexOfValue(listPreference.getValue()) == 0 ? "DisplayDiscTitles" : "DisplayTVSeries";
		String showGroups = mShowGroupsSetting.getValue();
		// Every group key is written into the XML, each flagged with whether it is selected.
		final CharSequence[] groupNames = mShowGroupsSetting.getEntryValues();
		final String strActive = active;
		final String strSortBy = sortBy;
		final String strSortOrder = sortOrder;
		final String strShowCat = showCat;
		final String strTvSeriesOnDisc = tvSeriesOnDisc;
		final String strPassword = password;
		final String strTvSeriesEpisodes = tvSeriesEpisodes;
		final String strShowGroups = showGroups;
		AsyncTask<Void, Void, ParsedCommandRequest> task = new AsyncTask<Void, Void, ParsedCommandRequest>()
		{
			// Set when the upload reports an error; onPostExecute then shows the connection-failed
			// prompt.
			private boolean failed = false;
			
			@Override
			protected ParsedCommandRequest doInBackground(Void... arg0)
			{
				String xml = buildSettingsXml(strActive, strPassword, strSortBy, strSortOrder, strShowCat, strTvSeriesEpisodes, strTvSeriesOnDisc, strShowGroups, groupNames);
				// Upload xml to server as a file...
				String filename  = UUID.randomUUID().toString();
				// A non-empty string from uploadFileContent counts as failure, and the command is
				// then not sent.
				if(!TextUtils.isEmpty(ServerApi.uploadFileContent(filename, xml)))
				{
					failed = true;
					return null;
				}
				
				ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.SetCollectionSettings);
				request.addParameter("filename", filename);
				request.execute();
				return request;
			}
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				((MainBaseActivity) getActivity()).showWaitDialog();
			}
			
			@Override
			protected void onPostExecute(ParsedCommandRequest request)
			{
				super.onPostExecute(request);
				
				// Check to make sure activity has not been destroyed
				if (getActivity() != null && !getActivity().isFinishing())
				{
					((MainBaseActivity) getActivity()).hideProgressDialog();
					
					// Both an upload failure and a null request lead to the connection-failed
					// prompt.
					if(!failed && request != null)
					{
						if(request.isSuccessful())
						{
							Toast.makeText(getActivity(), getString(R.string.settings_updated_successfully), Toast.LENGTH_SHORT).show();
						}
						else
						{
							ErrorDialog ed = new ErrorDialog(getActivity(), request.getErrorText());
						}
					}
					else
					{
						ErrorDialog ed = new ErrorDialog(getActivity(), getActivity().getString(R.string.error_connection_failed_prompt));
					}
					
				}
			}
		};
		task.execute();
	}

	@Override
	public ScreenType getSettingType() {
		return Screens.ScreenType.ONLINE_COLLECTION_SETTINGS;
	}
	@Override
	public DrawerItem getDrawerItemType() {
		return DrawerItem.SETTINGS_ITEM;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Enables the options menu that carries Save. The empty resource gives the fragment a
		// preference screen before the server answers, which onResume and onPause use to register
		// listeners.
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.empty);

		loadCollectionSettings();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.settings, container, false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Kept so the load callback can show the Save item once the settings arrive.
	 */
	private Menu mOptionsMenu = null;

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		// Clearing first keeps repeated prepare calls from adding duplicate items.
		mOptionsMenu.clear();
		
		mOptionsMenu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.save))
				.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
				.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						saveCollectionSettings();
						
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// A null mEnableSetting means no load has succeeded yet, so there is nothing to save.
		if (mLoading || mEnableSetting == null)
			mOptionsMenu.findItem(R.id.action_bar_btn_done).setVisible(false);
		
		
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		// Set up a listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    // Runs on every resume so a password entered on CREATE_PASSWORD is applied when that
	    // screen returns here.
	    restorePassword();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		// Keeps summaries in step with stored values. The sort summaries show the stored string
		// directly. Only the SortBy branch checks for a null preference.
		if (key.equals("SortBySetting"))
	    {
			if(mSortBySetting != null)
			{
	            mSortBySetting.setSummary(sp.getString(key, ""));
			}			
	    }
	    else if (key.equals("SortDirectionSetting"))
	    {
	        mSortDirectionSetting.setSummary(sp.getString(key, ""));
	    }
	    else if (key.equals("ShowGroupsSetting"))
	    {
	        updateGroupsSummary();
	    }
	    else if (key.equals("OnlineCollectionTvSeriesEpisodesSetting"))
	    {
	        String value = sp.getString(key, "");
	        mOnlineCollectionTvSeriesEpisodesSetting.setSummary(getEpisodesSummary(value));
	    }
	    else if (key.equals("OnlineCollectionTvSeriesOnDiscSetting"))
	    {
	        String value = sp.getString(key, "");
	        mOnlineCollectionTvSeriesOnDiscSetting.setSummary(getOnDiscSummary(value));
	    }
	}

	/**
	 * Works like getOnDiscSummary, using the episodes value and label arrays.
	 */
	private String getEpisodesSummary(String value)
    {
        String[] vals = getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_episodes_values);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(vals));
        return getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_episodes)[list.indexOf(value)];
    }

	@Override
	public int getTitleResId() {
		return R.string.settings_online_collection;
	}
	
	/**
	 * The enable box and the URL entry are left out, so they stay usable while the rest is
	 * disabled.
	 */
	private void setPreferencesEnabled(boolean checked)
	{
		mPasswordSetting.setEnabled(checked);
		mSortBySetting.setEnabled(checked);
		mSortDirectionSetting.setEnabled(checked);
		mShowGroupsSetting.setEnabled(checked);
		mOnlineCollectionShowCategoriesSetting.setEnabled(checked);
		mOnlineCollectionTvSeriesEpisodesSetting.setEnabled(checked);
		mOnlineCollectionTvSeriesOnDiscSetting.setEnabled(checked);
	}
	
	/**
	 * Builds a Collection element with one attribute per setting and a Groups child with one Group
	 * per entry value. Example: entries a, b, c with a and c selected give Include True, False,
	 * True and ShowGroups True. An empty selection gives all False.
	 */
	private String buildSettingsXml(String strActive, String strPassword, String strSortBy, String strSortOrder, String strShowCat, String strTvSeriesEpisodes, String strTvSeriesOnDisc, String strShowGroups, CharSequence[] groupNames)
	{
		XmlSerializer ser = Xml.newSerializer();
		StringWriter xml = new StringWriter();
		try {
			ser.setOutput(xml);
			
			ser.startDocument("UTF-8", true);
			ser.startTag("", "Collection");
			ser.attribute("", "Active", strActive);
			ser.attribute("", "Password", strPassword);
			ser.attribute("", "SortBy", strSortBy);
			ser.attribute("", "SortOrder", strSortOrder);
			ser.attribute("", "ShowCategories", strShowCat);
			ser.attribute("", "TVSeriesEpisodes", strTvSeriesEpisodes);
			ser.attribute("", "TVSeriesOnDisc", strTvSeriesOnDisc);
			ser.attribute("", "ShowGroups", !"".equals(strShowGroups) ? "True" : "False");
			ser.startTag("", "Groups");
			String[] selectedValues = null;
			if(!"".equals(strShowGroups))
			{
				selectedValues = strShowGroups.split("OV=I=XseparatorX=I=VO");
			}
			
			ArrayList<String> slist = null;
			if (selectedValues != null)
			{
				slist = new ArrayList<String>(Arrays.asList(selectedValues));
			}
			else
			{
				slist = new ArrayList<String>();
			}
			
		    for (CharSequence value : groupNames)
		    {
		        String strVal = value.toString();
				ser.startTag("", "Group");
				ser.attribute("", "Name", strVal);
				ser.attribute("", "Include", slist.contains(strVal) ? "True" : "False");
				ser.endTag("", "Group");
		    }
		    
			ser.endTag("", "Groups");
		    ser.endTag("", "Collection");
		    ser.endDocument();
			
		} catch (Exception e) {
			// Serializer errors are rethrown unchecked and surface in the background task.
			throw new RuntimeException(e);
		} 
	    return xml.toString();
	}
	
	/**
	 * Active, ShowCategories and the two TV series values are compared case-insensitively. SortBy
	 * and SortOrder must match exactly, and any other value falls back to index 0.
	 */
	private void applyCollectionSettings(HashMap<String, String> settings)
	{
		mEnableSetting.applyChecked("true".equals(settings.get("Active").toLowerCase()));
		setPreferencesEnabled("true".equals(settings.get("Active").toLowerCase()));
		m_password = settings.get("Password");
		mPasswordSetting.setChecked(!"".equals(m_password));
		if("nvcTitle".equals(settings.get("SortBy")))
		{
			mSortBySetting.setValueIndex(1);
		}
		else
		{
			mSortBySetting.setValueIndex(0);
		}
		// setValueIndex has already stored the value, so the summary is read back from the shared
		// preferences.
		mSortBySetting.setSummary(getPreferenceScreen().getSharedPreferences().getString("SortBySetting", ""));
		if("DESC".equals(settings.get("SortOrder")))
		{
			mSortDirectionSetting.setValueIndex(1);
		}
		else
		{
			mSortDirectionSetting.setValueIndex(0);
		}
		mSortDirectionSetting.setSummary(getPreferenceScreen().getSharedPreferences().getString("SortDirectionSetting", ""));

		// Labels and keys come from the database as two lists that must line up by position to
		// pair entries with values.
		ArrayList<String> groupNames = MovieDatabase.getInstance().loadGroupNamesWithAny(
				getActivity(), false);
		ArrayList<String> groupKeys = MovieDatabase.getInstance().getGroupKeys();
		mShowGroupsSetting.setEntries(groupNames
				.toArray(new CharSequence[groupNames.size()]));
		mShowGroupsSetting.setEntryValues(groupKeys
				.toArray(new CharSequence[groupKeys.size()]));
		
		StringBuilder sbEntries = new StringBuilder();
		for(String k : groupKeys)
		{
			// The server map holds one entry per group key, and "True" marks the group as
			// selected.
			if("True".equals(settings.get(k)))
			{
				sbEntries.append(k);
				sbEntries.append("OV=I=XseparatorX=I=VO");
			}
		}
		String selectedKeys = "";
		if(sbEntries.length() > 0)
		{
			// Drops the trailing separator, which is 21 characters long. Example: keys a and b
			// build "a", separator, "b", separator, and removing the last 21 characters leaves the
			// two keys joined by one separator.
			selectedKeys = sbEntries.substring(0, sbEntries.length() - 21);
		}

		mShowGroupsSetting.setValue(selectedKeys);
		updateGroupsSummary();
		mOnlineCollectionShowCategoriesSetting.applyChecked("true".equals(settings.get("ShowCategories").toLowerCase()));
		// A lowercase comparison, so DisplayAllEpisodes in any casing selects index 0.
		if("displayallepisodes".equals(settings.get("TVSeriesEpisodes").toLowerCase()))
		{
			mOnlineCollectionTvSeriesEpisodesSetting.setValueIndex(0);
		}
		else
		{
			mOnlineCollectionTvSeriesEpisodesSetting.setValueIndex(1);
		}
		mOnlineCollectionTvSeriesEpisodesSetting.setSummary(getEpisodesSummary(settings.get("TVSeriesEpisodes")));
		// Any on-disc value other than displaydisctitles selects index 1.
		if("displaydisctitles".equals(settings.get("TVSeriesOnDisc").toLowerCase()))
		{
			mOnlineCollectionTvSeriesOnDiscSetting.setValueIndex(0);
		}
		else
		{
			mOnlineCollectionTvSeriesOnDiscSetting.setValueIndex(1);
		}
		mOnlineCollectionTvSeriesOnDiscSetting.setSummary(getOnDiscSummary(settings.get("TVSeriesOnDisc")));
	}
}
