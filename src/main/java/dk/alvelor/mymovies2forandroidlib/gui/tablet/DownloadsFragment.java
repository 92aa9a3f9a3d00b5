/*
 * Lists the downloads held by the DownloadManager singleton, with per-row progress and the free
 * storage space, and lets the user pause, resume, play, delete or open the details of a download.
 * The adapter reads the count and the rows directly from the manager, so the fragment only calls
 * notifyDataSetChanged when a DownloadListener callback arrives. It registers as a listener in
 * onResume and unregisters in onPause. Pausing and resuming a queued or paused row is done by
 * renaming its temporary file between ".tmp" and ".tmpp" and changing its status. When parental
 * controls are enabled in preferences, an options-menu item toggles the parental unlock through
 * PasscodeActivity.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager.DownloadItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager.DownloadListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.DownloadManager.DownloadStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.io.File;

public class DownloadsFragment extends BaseListFragment implements AdapterView.OnItemClickListener, DownloadListener
{
	/**
	 * Changed only through setParentalUnlocked, and returned by isSupported, so it is false until
	 * set from outside.
	 */
	private boolean parentalUnlocked = false;
	/**
	 * Created in bindViews and created again in each onResume.
	 */
	private DownloadAdapter downloadsAdapter = null;
	private TextView freeSpaceView = null;

	@Override
	public int getTitleResId()
	{
		return R.string.downloads;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.SERVER_ITEM;
	}

	/**
	 * If content is already allowed, it locks again at once; otherwise it launches
	 * PasscodeActivity with the "check_passcode" action under request code 17, which
	 * onActivityResult handles.
	 */
	private void togglePasscodeLock()
	{
		final MyMoviesApp application = (MyMoviesApp) getActivity().getApplication();
		final boolean unlocked = application.isContentAllowed();
		// if already unlocked, lock again without a passcode check
		if (unlocked)
		{
			application.setParentalUnlocked(false);

		}
		else
		{
			final Intent i = new Intent(getActivity(), PasscodeActivity.class);
			i.setAction("check_passcode");

			startActivityForResult(i, 17);

		}
	}

	public void setParentalUnlocked(boolean unlocked)
	{
		parentalUnlocked = unlocked;
	}

	@Override
	public boolean isSupported()
	{
		return parentalUnlocked;
	}

	@Override
	public ScreenType getSettingType()
	{
		return ScreenType.DOWNLOADS;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only a RESULT_OK for request 17 unlocks; any other result leaves the state unchanged.
		if (requestCode == 17 && resultCode == Activity.RESULT_OK)
		{
			((MyMoviesApp) getActivity().getApplication()).setParentalUnlocked(true);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu position indexes the manager's list through the adapter.
		final DownloadItem di = (DownloadItem) downloadsAdapter.getItem(info.position);

		final int itemId = item.getItemId();
		if (itemId == R.id.menu_play)
		{
			playDownload(di.fileName);
		}
		else if (itemId == R.id.menu_delete)
		{
			DownloadManager.getInstance().removeItem(getActivity(), di, info.position);
		}
		else if (itemId == R.id.menu_details)
		{
			final Bundle arguments = new Bundle();
			arguments.putString("item_id", di.titleId);
			// Details always open from the local database source.
			arguments.putInt("ITEM_DATA_LOCATION", MovieDatabase.DataSource.DB.ordinal());
			((MainBaseActivity) getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, arguments);
		}
		// The event counts as handled for every menu id, including ones not matched above.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final DownloadItem item = (DownloadItem) downloadsAdapter.getItem(info.position);
		menu.setHeaderTitle(item.title);
		// Menu options by status: UNKNOWN offers play and delete; COMPLETED offers play, details
		// and delete; in-progress states offer details and cancel-and-delete; any other status
		// adds nothing.
		switch (item.status)
		{
		case UNKNOWN:
		{
			menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
			menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
			break;
		}
		case COMPLETED:
		{
			menu.add(0, R.id.menu_play, 0, getActivity().getString(R.string.play_from_sd));
			menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
			menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.delete));
			break;
		}
		case DOWNLOADING:
		case PAUSING:
		case PAUSED:
		case WAITING:
			menu.add(0, R.id.menu_details, 0, getActivity().getString(R.string.details));
			menu.add(0, R.id.menu_delete, 0, getActivity().getString(R.string.cancel_and_delete));
			break;
		default:
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		final View root = inflater.inflate(R.layout.download, container, false);
		bindViews(root);
		return root;

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id)
	{
		final DownloadItem item = (DownloadItem) downloadsAdapter.getItem(pos);

		// DOWNLOADING pauses through the manager. PAUSED renames ".tmpp" to ".tmp", marks the item
		// WAITING and starts the manager. WAITING renames ".tmp" to ".tmpp" and marks the item
		// PAUSED without starting anything. Every other status plays the file.
		switch (item.status)
		{
		case DOWNLOADING:
			DownloadManager.getInstance().pauseCurrentDownload();
			break;
		case PAUSED:
		{
			final File oldName = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmpp");
			final File newName = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmp");
			oldName.renameTo(newName);
			item.status = DownloadStatus.WAITING;
			// Started only after the status is set to WAITING, so the manager sees the item as
			// ready.
			DownloadManager.getInstance().start(getActivity());
			downloadsAdapter.notifyDataSetChanged();
			break;
		}
		case WAITING:
		{
			final File oldName = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmp");
			final File newName = new File(AppSettings.getInstance().getMoviesPath() + File.separator + item.fileName + ".tmpp");
			oldName.renameTo(newName);
			item.status = DownloadStatus.PAUSED;
			downloadsAdapter.notifyDataSetChanged();
			break;
		}
		default:
			playDownload(item.fileName);
			break;

		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops listener callbacks while paused, matching addListener in onResume.
		DownloadManager.getInstance().removeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Cleared first so the parental controls entry is the only item shown.
		menu.clear();

		final AppSettings settings = AppSettings.getInstance();

		if (settings.getPreferences().getBoolean("key_parental_controls_enable", false))
		{
			final MenuItem mi = menu.add(0, R.id.menu_parental_controls, 0, getActivity().getString(R.string.parental_controls))
					.setIcon(R.drawable.ic_menu_shelf);
			mi.setOnMenuItemClickListener(new ParentalControlsClickListener());
			// Shown as an action in the bar rather than in the overflow menu.
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DownloadManager.getInstance().addListener(this);

		// A new adapter is built on every resume and set through setListAdapter, replacing the one
		// attached in bindViews.
		getListView().setOnItemClickListener(this);

		downloadsAdapter = new DownloadAdapter(getActivity());
		setListAdapter(downloadsAdapter);
	}

	private void bindViews(final View root)
	{
		freeSpaceView = (TextView) root.findViewById(R.id.free_space);
		// Shown once at bind, then refreshed on progress and removal callbacks.
		updateFreeSpace(freeSpaceView);

		final ListView lv = (ListView) root.findViewById(android.R.id.list);
		// Long-pressing a row then calls onCreateContextMenu.
		registerForContextMenu(lv);
		downloadsAdapter = new DownloadAdapter(getActivity());
		lv.setAdapter(downloadsAdapter);

	}

	@Override
	public void onItemAdded()
	{
		downloadsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onProgressUpdated()
	{
		downloadsAdapter.notifyDataSetChanged();
		// Free space is refreshed here as well, since downloaded bytes use storage.
		updateFreeSpace(freeSpaceView);
	}

	@Override
	public void onItemRemoved()
	{
		downloadsAdapter.notifyDataSetChanged();
		updateFreeSpace(freeSpaceView);
	}

	@Override
	public void onStatusChanged(final String fileName, final DownloadStatus status)
	{
		downloadsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadStarted(final String fileName)
	{
	}

	private class DownloadAdapter extends BaseAdapter
	{

		private LayoutInflater inflater = null;

		/**
		 * Adapter constructor
		 * 
		 * @param context
		 */
		public DownloadAdapter(final Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Count and rows are read live from the manager; the adapter keeps no copy, and the
			// row id is its position.
			return DownloadManager.getInstance().getItemCount();
		}

		@Override
		public Object getItem(final int pos)
		{
			return DownloadManager.getInstance().getItem(pos);
		}

		@Override
		public long getItemId(final int pos)
		{
			return pos;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent)
		{
			DownloadViewHolder vh = null;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.downloads_row, null);
				vh = new DownloadViewHolder();
				vh.title = (TextView) convertView.findViewById(com.facebook.R.id.title);
				vh.cover = (ImageView) convertView.findViewById(R.id.cover);
				vh.progressBar = (ProgressBar) convertView.findViewById(com.facebook.R.id.progress_bar);
				vh.summary = (TextView) convertView.findViewById(R.id.summary);
				convertView.setTag(vh);
			}
			else
			{
				vh = (DownloadViewHolder) convertView.getTag();
			}

			final DownloadItem item = DownloadManager.getInstance().getItem(pos);
			vh.title.setText(item.title);

			// Rows without a thumbnail get a gray background behind an empty image.
			if (item.thumbnail != null)
			{
				vh.cover.setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				vh.cover.setBackgroundColor(Color.GRAY);
			}
			vh.cover.setImageBitmap(item.thumbnail);

			/**
			 * If currently downloading, show progress bar
			 */
			if (item.status == DownloadStatus.DOWNLOADING)
			{
				vh.progressBar.setVisibility(View.VISIBLE);
				updateProgressText(vh, item);
			}
			else
			{
				vh.progressBar.setVisibility(View.GONE);

				// Summary text for rows that are not downloading: PAUSING and PAUSED show
				// "paused", WAITING shows "waiting", and anything else shows "tap to play".
				switch (item.status)
				{
				case PAUSING:
				case PAUSED:
					vh.summary.setText(R.string.paused);
					break;
				case WAITING:
					vh.summary.setText(R.string.waiting);
					break;
				default:
					vh.summary.setText(R.string.tap_to_play);
				}

			}
			return (convertView);
		}

		/**
		 * Updates download information for downloading item
		 * 
		 * @param holder
		 * @param item
		 */
		private void updateProgressText(final DownloadViewHolder holder, final DownloadItem item)
		{

			final long total = item.totalBytes;
			final long loaded = item.downloadedBytes;

			String remainingTime = "";
			if (total > 0)
			{
				// Sizes are kept in tenths of a megabyte, truncated to int. For example, 52428800
				// bytes gives 500 and 13107200 bytes gives 125.
				final int totalI = (int) (total * 10 / (1024 * 1024));
				final int loadedI = (int) (loaded * 10 / (1024 * 1024));

				final float speed = item.speed;

				if (speed > 0)
				{
					// The result is treated as seconds, with speed*1000 taken as bytes per second.
					// For example, 10000000 bytes left at speed 2.5 gives 4000 seconds.
					final long remaining = (long) ((total - loaded) / (speed * 1000));
					// More than an hour shows hours and minutes; for example, 4000 seconds shows 1
					// hour 6 minutes. More than a minute shows minutes and seconds, so exactly
					// 3600 shows 60 minutes 0 seconds. Anything less shows seconds only.
					if (remaining > 3600)
					{
						final long rmHours = remaining / 3600L;
						final long rmMinutes = (remaining % 3600L) / 60;
						remainingTime = " (" + rmHours + " " + getActivity().getString(R.string.remaining_hours) + " " + rmMinutes + " "
								+ getActivity().getString(R.string.remaining_minutes) + " " + getActivity().getString(R.string.remaining) + ")";
					}
					else if (remaining > 60)
					{
						final long rmMinutes = remaining / 60;
						final long rmSeconds = remaining % 60;

						remainingTime = " (" + rmMinutes + " " + getActivity().getString(R.string.remaining_minutes) + " " + rmSeconds + " "
								+ getActivity().getString(R.string.remaining_seconds) + " " + getActivity().getString(R.string.remaining) + ")";
					}
					else
					{
						remainingTime = " (" + remaining + " " + getActivity().getString(R.string.remaining_seconds) + " "
								+ getActivity().getString(R.string.remaining) + ")";
					}

				}
				// Bar range and position use the same tenths-of-MB units, so the bar keeps its
				// scale for large files.
				holder.progressBar.setMax(totalI);
				holder.progressBar.setProgress(loadedI);

				// Prints tenths with a decimal comma; 125 and 500 show as "12,5MB/50,0MB".
				holder.summary.setText(loadedI / 10 + "," + loadedI % 10 + "MB" + "/" + totalI / 10 + "," + totalI % 10 + "MB" + remainingTime);
			}
			else
			{
				// An unknown total of zero or less shows an empty bar and the "starting" text.
				holder.progressBar.setMax(0);
				holder.progressBar.setProgress(0);
				holder.summary.setText(R.string.starting_download);
			}

			downloadsAdapter.notifyDataSetChanged();
		}

		private class DownloadViewHolder
		{
			public TextView title = null;
			public ImageView cover = null;
			public ProgressBar progressBar = null;
			public TextView summary = null;
		}
	}

	private class ParentalControlsClickListener implements MenuItem.OnMenuItemClickListener
	{

		@Override
		public boolean onMenuItemClick(final MenuItem item)
		{
			togglePasscodeLock();
			return true;
		}
	}

	private void playDownload(final String filename)
	{
		// Plays moviesPath/filename.mp4 through a FileProvider content URI, with read permission
		// granted to the receiving player.
		final File file = new File(AppSettings.getInstance().getMoviesPath() + File.separator + filename + ".mp4");
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", file), "video/mp4");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	/**
	 * Shows the free space left on the storage in megabytes
	 */
	private void updateFreeSpace(final TextView freeSpaceView)
	{
		if (freeSpaceView == null)
			return;

		final StatFs stat = new StatFs(AppSettings.getInstance().getStoragePath());
		// Multiplied as doubles, so a large block count times the block size cannot overflow int.
		final double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();

		// Truncated to whole megabytes; for example, 2147483648 bytes shows 2048MB.
		freeSpaceView.setText(getActivity().getString(R.string.storage_space_available) + " " + (long) (sdAvailSize / (1024 * 1024)) + "MB");

	}

}
