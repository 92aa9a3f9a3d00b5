/*
 * Shows the welcome guide as five pages in a ViewPager. A FragmentPagerAdapter makes a new
 * WelcomePageFragment for positions 0 to 4 and tells each one its position through setPage. The
 * page indicator is bound to the pager only after the adapter is set, and then builds its
 * indicators. refreshTextColors reapplies the theme to the page fragments the fragment manager
 * currently holds.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dk.alvelor.mymovies2forandroidlib.gui.tablet.WelcomePageFragment;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SimpleViewPagerIndicator;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Hosts the welcome guide: the five WelcomePageFragment pages in a pager, with the page indicator.
 */
public class WelcomeBaseActivity extends FragmentActivity {
    private static final int PAGE_COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when the manager has no fragment for
                // that position yet.
                WelcomePageFragment fragment = new WelcomePageFragment();
                fragment.setPage(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });

        SimpleViewPagerIndicator indicator = (SimpleViewPagerIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
        // Built after setViewPager, once the pager and its adapter are both in place.
        indicator.buildIndicators();
    }

    /**
     * Recolours the pages already created after the theme was changed on the theme page.
     */
    public void refreshTextColors() {
        // Only fragments the manager already holds are recoloured; pages not yet created are not
        // touched here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WelcomePageFragment) {
                ((WelcomePageFragment) fragment).applyTheme(this);
            }
        }
    }
}
