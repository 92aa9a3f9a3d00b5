package dk.alvelor.mymovies2forandroidlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dk.alvelor.mymovies2forandroidlib.gui.androidtv.MainAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.SplashScreenAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.WelcomeAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.TabletCollectionFragment;
import dk.alvelor.mymoviesforandroidfree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvStartTest {

    @Test
    public void tvStartShowsTheTvWelcomeThenTheTvMainScreenInLandscape() {
        Activity splash = Robolectric.buildActivity(SplashScreenAndroidTvActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeAndroidTvActivity.class.getName(), next.getComponent().getClassName());

        FragmentActivity welcome = Robolectric.buildActivity(WelcomeAndroidTvActivity.class, next).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        welcome.findViewById(R.id.get_started).performClick();
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainAndroidTvActivity.class.getName(), next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainAndroidTvActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TabletCollectionFragment);
    }
}
