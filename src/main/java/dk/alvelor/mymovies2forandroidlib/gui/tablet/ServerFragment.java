/*
 * Lists five server features as preferences and opens whichever one the user clicks. On tablets,
 * chosen by the R.bool.isTablet resource in onCreateView, the list sits in the first pane of a
 * split layout. A click there highlights the chosen row, clears the other four, and swaps a newly
 * created fragment into the second pane. On other devices a click asks MainBaseActivity to show
 * the matching screen. currentFragment tracks what occupies the second pane; onPause removes it
 * and clears every highlight, so the pane is empty when the screen returns.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesPreference;
import dk.alvelor.mymoviesforandroidfree.R;

public class ServerFragment extends BaseSettingsFragment {
    /**
     * Set in onCreateView and read only when a row is clicked. The listeners are attached in
     * onCreate, before this has its real value, which is fine because the value is only checked at
     * click time.
     */
    private boolean isTablet = false;
    /**
     * The fragment currently in the right pane, or null when that pane is empty. It is removed on
     * the next selection and in onPause.
     */
    private Fragment currentFragment = null;


    /**
     * Bind the server preferences and attach click listeners
     */
    private void bindServerPreferences() {
        // These keys must exist in R.xml.server_menu as MyMoviesPreference entries, or the casts
        // and later calls fail.
        final MyMoviesPreference downloadsPref = (MyMoviesPreference)findPreference("ServerDownloads");
        final MyMoviesPreference movieDiscPref = (MyMoviesPreference)findPreference("ServerMovieDiscCopier");
        final MyMoviesPreference musicDiscPref = (MyMoviesPreference)findPreference("ServerMusicDiscCopier");
        final MyMoviesPreference monitoringPref = (MyMoviesPreference)findPreference("ServerMonitoring");
        final MyMoviesPreference videoConverterPref = (MyMoviesPreference)findPreference("ServerVideoConverter");
        final PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("ServerPreferenceScreen");
        // After each highlight change the root adapter is notified so the list redraws its rows.
        final BaseAdapter adapter = (BaseAdapter)preferenceScreen.getRootAdapter();

        // Each row gets the same theme selection colour up front; clicks afterwards only toggle
        // setBackgroundEnabled.
        downloadsPref.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        movieDiscPref.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        musicDiscPref.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        monitoringPref.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
        videoConverterPref.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));

        downloadsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    // The highlight doubles as the "already open" flag. A repeat click on the
                    // shown item returns early instead of building a new fragment.
                    if (downloadsPref.isBackgroundEnabled()) {
                        return true;
                    }

                    // Exactly one row is highlighted after any tablet click: the clicked one.
                    downloadsPref.setBackgroundEnabled(true);
                    movieDiscPref.setBackgroundEnabled(false);
                    musicDiscPref.setBackgroundEnabled(false);
                    monitoringPref.setBackgroundEnabled(false);
                    videoConverterPref.setBackgroundEnabled(false);

                    adapter.notifyDataSetChanged();

                    showLocalFragment(ScreenType.DOWNLOADS);
                } else {
                    ((MainBaseActivity)getActivity()).showScreen(ScreenType.DOWNLOADS, null);
                }

                // Returning true consumes the click in both branches.
                return true;
            }
        });
        // Same pattern as the downloads row, for MOVIE_DISC_COPIER.
        movieDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (movieDiscPref.isBackgroundEnabled()) {
                        return true;
                    }

                    downloadsPref.setBackgroundEnabled(false);
                    movieDiscPref.setBackgroundEnabled(true);
                    musicDiscPref.setBackgroundEnabled(false);
                    monitoringPref.setBackgroundEnabled(false);
                    videoConverterPref.setBackgroundEnabled(false);

                    adapter.notifyDataSetChanged();

                    showLocalFragment(ScreenType.MOVIE_DISC_COPIER);
                } else {
                    ((MainBaseActivity)getActivity()).showScreen(ScreenType.MOVIE_DISC_COPIER, null);
                }

                return true;
            }
        });
        // Same pattern, for MUSIC_DISC_COPIER.
        musicDiscPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (musicDiscPref.isBackgroundEnabled()) {
                        return true;
                    }

                    downloadsPref.setBackgroundEnabled(false);
                    movieDiscPref.setBackgroundEnabled(false);
                    musicDiscPref.setBackgroundEnabled(true);
                    monitoringPref.setBackgroundEnabled(false);
                    videoConverterPref.setBackgroundEnabled(false);

                    adapter.notifyDataSetChanged();

                    showLocalFragment(ScreenType.MUSIC_DISC_COPIER);
                } else {
                    ((MainBaseActivity)getActivity()).showScreen(ScreenType.MUSIC_DISC_COPIER, null);
                }

                return true;
            }
        });
        // Same pattern, for MONITORING.
        monitoringPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (monitoringPref.isBackgroundEnabled()) {
                        return true;
                    }

                    downloadsPref.setBackgroundEnabled(false);
                    movieDiscPref.setBackgroundEnabled(false);
                    musicDiscPref.setBackgroundEnabled(false);
                    monitoringPref.setBackgroundEnabled(true);
                    videoConverterPref.setBackgroundEnabled(false);

                    adapter.notifyDataSetChanged();

                    showLocalFragment(ScreenType.MONITORING);
                } else {
                    ((MainBaseActivity)getActivity()).showScreen(ScreenType.MONITORING, null);
                }

                return true;
            }
        });
        // Same pattern, for VIDEO_CONVERTER.
        videoConverterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isTablet) {
                    if (videoConverterPref.isBackgroundEnabled()) {
                        return true;
                    }

                    downloadsPref.setBackgroundEnabled(false);
                    movieDiscPref.setBackgroundEnabled(false);
                    musicDiscPref.setBackgroundEnabled(false);
                    monitoringPref.setBackgroundEnabled(false);
                    videoConverterPref.setBackgroundEnabled(true);

                    adapter.notifyDataSetChanged();

                    showLocalFragment(ScreenType.VIDEO_CONVERTER);
                } else {
                    ((MainBaseActivity)getActivity()).showScreen(ScreenType.VIDEO_CONVERTER, null);
                }

                return true;
            }
        });
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return ScreenType.SERVER;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SERVER_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        addPreferencesFromResource(R.xml.server_menu);

        // Must follow addPreferencesFromResource, since binding looks the rows up by key.
        bindServerPreferences();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent so it can be added by hand to either container below.
        View content = inflater.inflate(R.layout.settings, null);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        ViewGroup returnView;

        if (isTablet) {
            // Only this split layout has fragment_part_place2, which is the target of
            // showLocalFragment. That method is reached only when isTablet is true.
            returnView = (ViewGroup)inflater.inflate(R.layout.split_screen, container, false);
            ViewGroup place1 = (ViewGroup)returnView.findViewById(R.id.fragment_part_place1);
            place1.addView(content);
        } else {
            // On non-tablets the content fills a plain FrameLayout sized to match its parent.
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(content);
            returnView = frame;
        }
        return returnView;
    }

    @Override
    public void onPause() {
        // The right-pane fragment is removed whenever the screen pauses. Every highlight is then
        // reset, so no row claims to be open.
        if (currentFragment != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(currentFragment);
            ft.commit();

            // The pane is now empty, so no item stays highlighted.
            ((MyMoviesPreference)findPreference("ServerDownloads")).setBackgroundEnabled(false);
            ((MyMoviesPreference)findPreference("ServerMovieDiscCopier")).setBackgroundEnabled(false);
            ((MyMoviesPreference)findPreference("ServerMusicDiscCopier")).setBackgroundEnabled(false);
            ((MyMoviesPreference)findPreference("ServerMonitoring")).setBackgroundEnabled(false);
            ((MyMoviesPreference)findPreference("ServerVideoConverter")).setBackgroundEnabled(false);
            ((BaseAdapter)((PreferenceScreen)findPreference("ServerPreferenceScreen")).getRootAdapter()).notifyDataSetChanged();
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Leaves this screen with no action bar items of its own.
        menu.clear();

    }

    /**
     * Shows the selected local fragment in the right pane and removes the
     * previous opened fragment.
     *
     * @param screenType The type of screen to show
     */
    private void showLocalFragment(ScreenType screenType) {
        // Each call builds a fresh fragment and sets its flag before attaching it. For example,
        // DOWNLOADS yields a DownloadsFragment with setParentalUnlocked(true).
        BaseListFragment newFragment = null;

        switch (screenType) {
            case DOWNLOADS:
                DownloadsFragment downloads = new DownloadsFragment();
                downloads.setParentalUnlocked(true);
                newFragment = downloads;

                break;
            case MOVIE_DISC_COPIER:
                DiscCopierFragment discCopier = new DiscCopierFragment();
                discCopier.setRefreshing(true);
                newFragment = discCopier;

                break;
            case MUSIC_DISC_COPIER:
                MusicDiscCopierFragment musicDiscCopier = new MusicDiscCopierFragment();
                musicDiscCopier.setRefreshEnabled(true);
                newFragment = musicDiscCopier;

                break;
            case MONITORING:
                MonitoringFragment monitoring = new MonitoringFragment();
                monitoring.setActive(true);
                newFragment = monitoring;

                break;
            case VIDEO_CONVERTER:
                VideoConverterFragment videoConverter = new VideoConverterFragment();
                videoConverter.setActive(true);
                newFragment = videoConverter;

                break;
            // Any other screen type only logs and leaves newFragment null, so the method returns
            // without a transaction.
            default:
                Log.e("MyMoviesDebug", "WHSFragment.showLocalFragment() - Add here creation of fragment!");
                break;
        }

        if (newFragment == null)
            return;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The old fragment is removed in the same transaction that attaches the new one, so the
        // swap commits as one step.
        if (currentFragment != null) {
            ft.remove(currentFragment);
        }

        // The fragment is added to the right pane unless the manager already finds one by its id.
        // In that case it is shown instead, falling back to add if show throws.
        if (fragmentManager.findFragmentById(newFragment.getId()) == null) {
            ft.add(R.id.fragment_part_place2, newFragment);
        } else {
            try {
                ft.show(newFragment);
            } catch (Exception ex) {
                ft.add(R.id.fragment_part_place2, newFragment);
            }
        }

        // Recorded before the commit so onPause and the next selection can remove it.
        currentFragment = newFragment;

        ft.commit();
    }

    @Override
    public boolean isVisibleInDrawer() {
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.tab_server;
    }
}
