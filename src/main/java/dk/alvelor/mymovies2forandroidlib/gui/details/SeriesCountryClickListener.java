/*
 * Handles a tap on a series' release country row. It turns the item's stored country name into a
 * Country and opens the country drop-down preset to it. The chosen country goes to a
 * CountrySelectListener built around this listener.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.view.View;

import app.movies.model.SeriesItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;

/**
 * Opens the country picker preset to the item's selected country. The chosen country is passed on
 * through CountrySelectListener.
 */
class SeriesCountryClickListener implements View.OnClickListener {
	
	final SeriesDetailsAdapter adapter;
	
	final SeriesItem item;
	
	SeriesCountryClickListener(SeriesDetailsAdapter adapter, SeriesItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View src) {
		// The lookup runs on every tap, so the picker starts from whatever country is stored at
		// that moment.
		Country code = MovieDatabase.Country.fromName(this.item.getSelectedCountry());
		
		DialogHelper.showCountryDropDown(src.getContext(), code, false, 
				new CountrySelectListener(this));
	}
}
