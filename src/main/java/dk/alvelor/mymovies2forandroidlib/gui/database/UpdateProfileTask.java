/*
 * Refreshes one item's profile data off the UI thread: it shows a wait dialog, sends a
 * profile-update request for the listener's item, then hides the dialog and calls the listener's
 * callback.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.os.AsyncTask;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;

class UpdateProfileTask extends AsyncTask<Void, Void, Void> {
	final UpdateProfileClickListener lit_;
	UpdateProfileTask(UpdateProfileClickListener lit) { lit_ = lit; }

	@Override
	protected Void doInBackground(Void... params) {
		StringBuffer sb = new StringBuffer();
		
		// Discs send only kind and id; movies and TV series also carry language code and title,
		// and each kind goes to its own MovieDatabase method. Any other kind sends nothing, yet
		// onPostExecute still runs.
		final MovieDatabase.UpdateRequest request = new MovieDatabase.UpdateRequest(lit_.itemType, lit_.id);
		request.actions.add(MovieDatabase.UpdateType.UPDATE_ITEM_PROFILE_DATA);

		if (lit_.itemType == MovieDatabase.ItemKind.DISC) {
			MovieDatabase.getInstance().dispatchUpdate(request, sb);
		} else if (lit_.itemType == MovieDatabase.ItemKind.MOVIE) {
			request.languageCode = lit_.languageCode;
			request.title = lit_.title;
			MovieDatabase.getInstance().processUpdate(request, sb);
		} else if (lit_.itemType == MovieDatabase.ItemKind.TV_SERIES) {
			request.languageCode = lit_.languageCode;
			request.title = lit_.title;
			MovieDatabase.getInstance().applyUpdate(request, sb);
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; the owner's activity must be a
		// MainBaseActivity or the cast throws.
		super.onPreExecute();
		((MainBaseActivity) lit_.owner.activity).showWaitDialog();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		((MainBaseActivity)lit_.owner.activity).hideProgressDialog();
		// The callback runs on the UI thread, after the dialog is hidden.
		lit_.callback.onComplete();
	}
}
