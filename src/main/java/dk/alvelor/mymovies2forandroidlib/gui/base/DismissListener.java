/*
 * When the error dialog closes, refreshes messages and marks the activity's sync prompt as shown.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.content.DialogInterface;

import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;

class DismissListener implements DialogInterface.OnDismissListener
{
	private final ReleaseCallback callback;

	DismissListener( ReleaseCallback i_callback )
	{
		callback = i_callback;
	}

	@Override
	public void onDismiss( DialogInterface dialog )
	{
		MessageManager.getInstance().refreshMessages();

		// Set after the refresh, so later release completions take the shown branch and skip
		// refreshing.
		callback.task.activity.syncPromptShown = true;
	}
}
