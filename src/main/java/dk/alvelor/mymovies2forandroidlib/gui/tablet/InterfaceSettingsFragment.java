/*
 * Shows the interface customization preference screen on the tablet layout and keeps the summaries
 * of its wall style and theme lists matched to the chosen values. Choosing a theme makes the
 * activity apply it at once, and the list customization entry opens its own settings screen. While
 * the fragment is resumed it listens to shared preferences and refreshes the activity's drawer on
 * any change. The listener is registered in onResume and removed in onPause, so changes made while
 * paused are not reported.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterfaceSettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener
{
   
   
   @Override
   public ScreenType getSettingType()
   {
      return ScreenType.INTERFACE_CUSTOMIZATION_SETTINGS;
   }
   
   @Override
   public DrawerItem getDrawerItemType()
   {
       return DrawerItem.SETTINGS_ITEM;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      // The XML has to be inflated here, before the findPreference lookups below, because those
      // keys are defined by it.
      addPreferencesFromResource(R.xml.interface_customization);
      
      ListPreference wallStylePreference = (ListPreference)findPreference("WallStyle");
      // getEntry returns the label for the stored value, so the summary matches the current choice
      // from the moment the screen opens.
      wallStylePreference.setSummary(wallStylePreference.getEntry());
      wallStylePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
      {
         
         public boolean onPreferenceChange(Preference preference, Object newValue)
         {
            // The change listener runs before the new value is stored, so getEntry would still
            // give the old label. Instead the label is found by position: the new value's index in
            // the values array picks the same index in the labels array, so the third value shows
            // the third label. Both arrays must keep the same order and length.
            String[] values = getActivity().getResources().getStringArray(R.array.settings_wall_style_values);
            List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
            
            int index = valuesList.indexOf(newValue);
            
            String[] summaries = getActivity().getResources().getStringArray(R.array.settings_wall_style);
            preference.setSummary(summaries[index]);
            
            // Returning true lets the preference store the new value.
            return true;
         }
      });
      
      ListPreference themePreference = (ListPreference)findPreference("ApplicationTheme");
      themePreference.setSummary(themePreference.getEntry());
      themePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
      {
         
         public boolean onPreferenceChange(Preference preference, Object newValue)
         {
            // Uses the same positional lookup as the wall style list, matching the theme values
            // array against the theme labels array.
            Resources resources = getActivity().getResources();
            String[] values = resources.getStringArray(R.array.settings_application_theme_values);
            List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
            
            int index = valuesList.indexOf(newValue);
            
            String[] summaries = resources.getStringArray(R.array.settings_application_theme);
            preference.setSummary(summaries[index]);
            
            ((MainBaseActivity)getActivity()).applyTheme(true);
            
            return true;
         }
      });

      Preference listsPreference = findPreference("ListCustomizationSetting");
      // Returning true from the click marks it as handled, so the entry only opens the list
      // customization screen.
      listsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
      {
         @Override
         public boolean onPreferenceClick(Preference preference)
         {
            ((MainBaseActivity)getActivity()).showScreen(ScreenType.LIST_CUSTOMIZATION_SETTINGS, null);
            return true;
         }
      });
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
      // Clearing the menu removes any options the activity added while this settings screen is
      // shown.
      menu.clear();
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   }
   
   /**
    * Fires for every key, not just one, so any setting on this screen triggers a drawer refresh.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
   {
      ((MainBaseActivity)getActivity()).refreshDrawer();
   }
   
   @Override
   public int getTitleResId()
   {
      return R.string.settings_interface_customization;
   }
}
