/*
 * Passes a chosen Country, together with the wrapped click listener's item, on to the
 * DetailsListener held by that click listener's adapter.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.CountryListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.DetailsListener;

class CountrySelectListener implements CountryListener {
	
	final SeriesCountryClickListener clickListener;
	
	CountrySelectListener(SeriesCountryClickListener listener) {
		this.clickListener = listener;
	}
	
	@Override
	public void onCountrySelected(Country code) {
		// The listener is looked up on each selection, so one set or cleared after construction is
		// seen; when it is null, the choice is dropped.
		DetailsListener l = this.clickListener.adapter.listener;
		if (l != null) {
			l.onSeriesCountrySelected(this.clickListener.item, code);
		}
	}
}
