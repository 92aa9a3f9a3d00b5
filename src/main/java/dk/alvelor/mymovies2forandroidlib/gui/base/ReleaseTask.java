/*
 * Runnable that ends a release operation: it lets the screen turn off again and then hands off to
 * ReleaseCallback for error display and message refresh.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.view.WindowManager;

import app.billing.PurchaseManager;
import app.util.AppUtils;

class ReleaseTask implements Runnable
{
	final MainBaseActivity activity;

	final boolean showErrorDialog;

	final String message;

	ReleaseTask( MainBaseActivity i_activity, boolean i_showErrorDialog, String i_message )
	{
		activity = i_activity;
		showErrorDialog = i_showErrorDialog;
		message = i_message;
	}

	@Override
	public void run()
	{
		// Cleared first, so the screen may sleep again whether or not an error dialog is shown
		// afterwards.
		activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		final AppUtils.Callback callback = new ReleaseCallback( this );

		PurchaseManager.getInstance();

		// The callback runs on both paths
		if ( PurchaseManager.isUpgradeEligible( activity ) )
			callback.onComplete();
		else
			callback.onComplete();
	}
}
