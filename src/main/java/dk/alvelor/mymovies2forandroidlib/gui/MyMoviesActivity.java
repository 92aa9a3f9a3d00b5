/*
 * Base screen that applies the app theme and gives the action bar a horizontally tiled background,
 * a split-bar background and an up arrow. Choosing up closes the screen, as does a cancel item
 * that is added only while cancelEnabled is true. Every resume closes the screen again if the app
 * reports a failed database copy.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.ActionBar;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

public class MyMoviesActivity extends FragmentActivity {
	/**
	 * Read only by onCreateOptionsMenu, where it decides whether the cancel item is built.
	 */
	private boolean cancelEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.MyTheme);
		ActionBar ab = getActionBar();
		if(ab!=null) {
			BitmapDrawable actionBarBg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),R.drawable.action_bar_back));
			// Repeats the image across the width of the bar.
			actionBarBg.setTileModeX(Shader.TileMode.REPEAT);
			ab.setBackgroundDrawable(actionBarBg);
			ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
			ab.setHomeButtonEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(cancelEnabled) {
			menu.add(0, R.id.menu_cancel, 44, getString(R.string.cancel));
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The up arrow enabled in onCreate arrives as android.R.id.home; both it and cancel just
		// finish, without setting a result.
		if (itemId == android.R.id.home || itemId == R.id.menu_cancel) {
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		// When the database copy has failed, this activity closes itself as soon as it comes to
		// the foreground.
		if(((MyMoviesApp) getApplicationContext()).hasDatabaseCopyFailed()) {
			finish();
		}
		super.onResume();
	}
}
