/*
 * Passes a chosen Language, together with the wrapped click listener's item, on to the
 * DetailsListener held by that click listener's adapter.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper.LanguageListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.details.ItemDetailsLoader.DetailsListener;

class LanguageSelectListener implements LanguageListener {

	final SeriesLanguageClickListener clickListener;

	LanguageSelectListener(SeriesLanguageClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onLanguageSelected(Language code) {
		// The listener is looked up on each selection, so one set or cleared after construction is
		// seen; when it is null, the choice is dropped.
		DetailsListener l = this.clickListener.adapter.listener;
		if (l != null) {
			l.onSeriesLanguageSelected(this.clickListener.item, code);
		}
	}
}
