/*
 * Finishes a release task by optionally showing its error message, refreshing messages only while
 * the activity's sync prompt flag is still unset.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;

import app.util.AppUtils;

class ReleaseCallback implements AppUtils.Callback
{
	final ReleaseTask task;

	ReleaseCallback( ReleaseTask i_task )
	{
		task = i_task;
	}

	@Override
	public void onComplete()
	{
		if ( task.activity.syncPromptShown )
		{
			if ( task.showErrorDialog )
				new ErrorDialog( task.activity,  task.message );
		}
		else
		{
			// The refresh is deferred to DismissListener, so it happens after the user closes the
			// error dialog.
			if ( task.showErrorDialog )
				new ErrorDialog( task.activity,  task.message, new DismissListener( this ) );
			else
			{
				MessageManager.getInstance().refreshMessages();

				task.activity.syncPromptShown = true;
			}
		}
	}
}
