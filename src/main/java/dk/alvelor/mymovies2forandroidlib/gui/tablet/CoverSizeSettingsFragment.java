/*
 * Lets the user pick one cover size from a preference screen of check boxes and stores the choice
 * as an integer id. onCreate loads the screen and ticks the box that matches the stored id. While
 * the fragment is resumed, a shared-preference listener turns the boxes into a single choice,
 * saves the picked size and asks the activity to go back. The empty result bundle set at that
 * moment is what createArguments hands out afterwards.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesSelectablePreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class CoverSizeSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Opened by app name in onCreate; it holds the chosen size id under the key "1", which
	 * updateSizeChoices reads and onSharedPreferenceChanged writes.
	 */
	private SharedPreferences preferences = null;
	/**
	 * Stays null until a size is picked, so createArguments returns null if the user leaves
	 * without choosing.
	 */
	private Bundle resultBundle = null;
	
	
	@Override
	public Bundle createArguments() 
	{
		return resultBundle;
	}

	
	@Override
	public Screens.ScreenType getSettingType() 
	{
		return Screens.ScreenType.COVER_SIZE_SETTINGS;
	}


	@Override
	public Drawer.DrawerItem getDrawerItemType() 
	{
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		preferences = getActivity().getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
		
		addPreferencesFromResource(R.xml.cover_size_settings);
		
		updateSizeChoices();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.settings, container, false);
	}


	@Override
	public void onPause() 
	{
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Clearing the menu leaves this screen with no option items.
		menu.clear();
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The listener is registered only between onResume and onPause, so a change made while
		// paused does not run the uncheck-and-go-back logic.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		ArrayList<String> keys = MovieDatabase.CoverSize.getKeys();

		// Keys outside the cover-size set are ignored, and so are boxes being unchecked; only a
		// box turned on acts.
		if (keys.contains(key))
		{
			if (sharedPreferences.getBoolean(key, false) == true)
			{
				// Unchecks every other size so exactly one box stays on; if that unchecking fires
				// this listener again, the false value stops it before reaching this loop.
				for (int i = 0; i < keys.size(); i++)
				{
					if (!keys.get(i).equals(key))
					{
						((MyMoviesSelectablePreference) findPreference(keys.get(i))).persistChecked(false);
					}
				}

				MovieDatabase.CoverSize coverSize = MovieDatabase.CoverSize.fromKey(key);
				
				// Stores the size id, not the key; for example, ticking MEDIUM's box saves
				// MEDIUM.getId() under "1". The apply call writes asynchronously.
				preferences.edit().putInt("1", coverSize.getId()).apply();
				
				// The result is set before handleFragmentBack, so it is already present when the
				// activity leaves this fragment.
				resultBundle = new Bundle();
		    	((MainBaseActivity) getActivity()).handleFragmentBack(this);
			}
		}
	}
	

	private void updateSizeChoices()
	{
		// When no value is stored, the thumbnail size is assumed.
		MovieDatabase.CoverSize coverSize = MovieDatabase.CoverSize.fromId(preferences.getInt("1", MovieDatabase.CoverSize.THUMBNAIL.getId()));
		
		switch (coverSize)
		{
		case FULL_SIZE:
			{
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.FULL_SIZE.getKey())).setChecked(true);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.MEDIUM.getKey())).setChecked(false);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.THUMBNAIL.getKey())).setChecked(false);
				break;
			}
		case MEDIUM:
			{
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.MEDIUM.getKey())).setChecked(true);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.FULL_SIZE.getKey())).setChecked(false);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.THUMBNAIL.getKey())).setChecked(false);
				break;
			}
		// Covers THUMBNAIL as well as any other size that fromId returns.
		default:
			{
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.THUMBNAIL.getKey())).setChecked(true);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.FULL_SIZE.getKey())).setChecked(false);
				((CheckBoxPreference) findPreference(MovieDatabase.CoverSize.MEDIUM.getKey())).setChecked(false);
				break;
			}
		}
	}
	

	@Override
	public int getTitleResId()
	{
		return R.string.setting_title_cover_size;
	}
}
