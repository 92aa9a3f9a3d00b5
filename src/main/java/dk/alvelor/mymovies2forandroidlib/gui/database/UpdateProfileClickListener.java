/*
 * Dialog listener that carries an item's kind, id, language code, title, owner and completion
 * callback, and on a click of any button starts an UpdateProfileTask that reads these fields.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.DialogInterface;

import app.util.AppUtils;

class UpdateProfileClickListener implements DialogInterface.OnClickListener {

	final PersonalDataManager owner;
	final MovieDatabase.ItemKind itemType;
	final String id;
	final String languageCode;
	final String title;
	final AppUtils.Callback callback;
	
	UpdateProfileClickListener(PersonalDataManager owner, MovieDatabase.ItemKind itemType, String id, String languageCode, String title, AppUtils.Callback callback) {
		this.owner = owner;
		this.itemType = itemType;
		this.id = id;
		this.languageCode = languageCode;
		this.title = title;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		new UpdateProfileTask(this).execute();
	}

}
