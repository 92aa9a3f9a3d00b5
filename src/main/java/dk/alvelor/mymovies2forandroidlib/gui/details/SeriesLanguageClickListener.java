/*
 * Handles a tap on a series item's language row: it works out which language to preset and opens
 * the language drop-down, handing it a LanguageSelectListener built from this listener, which
 * carries the adapter and the item.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.text.TextUtils;
import android.view.View;

import app.movies.model.SeriesItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;

/**
 * Opens the language picker preset to the item's language, or to the app default language when
 * none is stored. It uses the same fallback as the language row.
 */
class SeriesLanguageClickListener implements View.OnClickListener {

	final SeriesDetailsAdapter adapter;

	final SeriesItem item;

	SeriesLanguageClickListener(SeriesDetailsAdapter adapter, SeriesItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View src) {
		// A null or empty stored name selects AppSettings.defaultLanguage; any other name goes
		// through Language.fromCode, so the stored name is read as a language code.
		Language code = TextUtils.isEmpty( item.getLanguageName() ) ? AppSettings.defaultLanguage : MovieDatabase.Language.fromCode(this.item.getLanguageName());
		DialogHelper.showLanguageDropDown(src.getContext(), code, false,
				new LanguageSelectListener(this));
	}
}
