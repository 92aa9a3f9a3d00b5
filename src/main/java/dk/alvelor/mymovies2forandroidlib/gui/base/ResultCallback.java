/*
 * Decides what follows an import from its flags: a changed collection leads to a sync prompt or an
 * immediate sync, covers data alone shows an already-synced dialog, and otherwise the add-to-queue
 * worker resumes. Messages refresh only while syncPromptShown is false, which is then set.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MessageManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

import app.util.AppUtils;

class ResultCallback implements AppUtils.Callback
{
	final ResultTask task;

	ResultCallback( ResultTask i_task )
	{
		task = i_task;
	}

	@Override
	public void onComplete()
	{
		if ( task.flags.collectionChanged )
		{
			// With cast set the user is asked first; otherwise syncing starts without asking.
			if ( task.flags.cast )
				task.activity.showSyncPrompt( task.flags.episodesData );
			else
			{
				MovieDatabase.getInstance().startSynchronizing( task.activity,  task.flags.episodesData );

				if ( !task.activity.syncPromptShown )
				{
					MessageManager.getInstance().refreshMessages();

					task.activity.syncPromptShown = true;
				}
			}
		}
		else if ( task.flags.coversData )
			task.activity.showAlreadySyncDialog();
		else
		{
			if ( !task.activity.syncPromptShown )
			{
				MessageManager.getInstance().refreshMessages();

				task.activity.syncPromptShown = true;
			}

			task.activity.showAddingQueueNotice();

			AddToQueueManager.getInstance().resumeWorker();
		}
	}
}
