/*
 * Runnable run when an import finishes: it clears keep-screen-on and then hands the import flags
 * to ResultCallback, either directly or through the activity's grace-period check.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.view.WindowManager;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import app.billing.PurchaseManager;
import app.util.AppUtils;

class ResultTask implements Runnable
{
	final MainBaseActivity activity;

	final MovieDatabase.ImportFlags flags;

	ResultTask( MainBaseActivity i_activity, MovieDatabase.ImportFlags i_flags )
	{
		activity = i_activity;
		flags = i_flags;
	}

	@Override
	public void run()
	{
		activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// The callback reads activity and flags back from this task, so both must be set in the
		// constructor before run.
		final AppUtils.Callback callback = new ResultCallback( this );

		// Prompt only eligible users who have not purchased; checkGracePeriod receives the callback,
		// everyone else proceeds immediately.
		if ( PurchaseManager.isUpgradeEligible( activity ) && !PurchaseManager.getInstance().isPurchased() )
			activity.checkGracePeriod( callback );
		else
			callback.onComplete();
	}
}
