/*
 * Shows the contents of the shared adding queue held by AddToQueueManager as a list, and lets the
 * user pause, resume or clear that queue. onCreateView inflates the layout and binds the list and
 * both buttons. onActivityCreated then builds the adapter from loadAllItems and sets the button
 * state, so the views must exist before the adapter is attached. While resumed, the fragment is
 * registered as a queue listener, and its progress, count and status callbacks all lead to
 * refreshQueue, which reloads the items and refreshes the buttons on the UI thread. Tapping a row
 * opens the item's details screen, from the local database if the id is known there and otherwise
 * from the server.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.res.Configuration;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.SimpleThumbnailAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class AddingQueueFragment extends BaseListFragment implements AdapterView.OnItemClickListener, View.OnClickListener, QueueListener
{
	/**
	 * Assigned in bindViews and used without a null check in onActivityCreated, so onCreateView
	 * must have run first.
	 */
	private ListView listView = null;
	private Button clearQueueButton = null;
	/**
	 * Its label doubles as state: onResumePauseClicked reads the current text to decide whether to
	 * resume the worker or cancel it.
	 */
	private Button resumePauseButton = null;
	/**
	 * Built in onActivityCreated; refreshQueue skips reloading items while this is still null.
	 */
	private AddingQueueAdapter adapter = null;

	@Override
	public Drawer.DrawerItem getDrawerItemType()
	{
		return Drawer.DrawerItem.COLLECTION_ITEM;
	}

	@Override
	public ScreenType getSettingType()
	{
		return ScreenType.ADDING_QUEUE;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.title_add_queue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Create adapter
		adapter = new AddingQueueAdapter(getActivity());
		// The adapter keeps this loaded list until refreshQueue replaces it with a fresh load.
		adapter.setItems(AddToQueueManager.getInstance().loadAllItems());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Update buttons
		updateResumePauseEnabled();
		updateResumePauseText();
	}

	@Override
	public void onClick(View v)
	{
		// Both buttons share this listener through bindViews, so the clicked view is told apart by
		// identity.
		if (v == resumePauseButton)
		{
			onResumePauseClicked();
		}
		else if (v == clearQueueButton)
		{
			showClearQueueDialog();
		}
	}

	private void showClearQueueDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_title);
		// The item count shown in the message is loaded again when the dialog is built, not taken
		// from the adapter.
		builder.setMessage(String.format(getString(R.string.confirm_clear_adding_queue_dialog_message), AddToQueueManager.getInstance().loadAllItems().size()));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// The worker is asked to stop before the queue is emptied, and the buttons are
				// refreshed afterwards so they match the emptied queue.
				AddToQueueManager.getInstance().requestCancel();
				AddToQueueManager.getInstance().clearQueue();
				updateResumePauseEnabled();
				updateResumePauseText();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void onResumePauseClicked()
	{
		// Compares the visible label with the localized resume string: a "resume" label starts the
		// worker, and any other label, such as "pause" while running, requests a cancel.
		if (resumePauseButton.getText().equals(getString(R.string.resume)))
		{
			AddToQueueManager.getInstance().resumeWorker();
		}
		else
		{
			AddToQueueManager.getInstance().requestCancel();
		}

		updateResumePauseEnabled();
		updateResumePauseText();
	}

	private void updateResumePauseEnabled()
	{
		if (resumePauseButton == null)
		{
			// Layout not yet created
			return;
		}

		// The button is enabled with the text_1Color theme colour only when the manager reports
		// items to add; otherwise it is disabled and greyed with text_5Color.
		if (AddToQueueManager.getInstance().hasItemsToAdd())
		{
			resumePauseButton.setEnabled(true);
			resumePauseButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		}
		else
		{
			resumePauseButton.setEnabled(false);
			resumePauseButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root is not attached here; the fragment framework adds the returned view to the
		// container.
		View root = inflater.inflate(R.layout.adding_queue_fragment, container, false);
		bindViews(root);
		return root;
	}

	private void bindViews(View root)
	{
		// Uses the platform list id, the id list fragments look for.
		listView = (ListView) root.findViewById(android.R.id.list);
		resumePauseButton = (Button) root.findViewById(R.id.resume_pause);
		clearQueueButton = (Button) root.findViewById(R.id.clear_queue);
		resumePauseButton.setOnClickListener(this);
		clearQueueButton.setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// An options menu is requested, but onPrepareOptionsMenu clears it, so this screen shows
		// no menu items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row's tag holds the view holder stored in getView, and the item id comes from the
		// title's tag set in bindItem.
		AddingQueueAdapter.AddingQueueViewHolder holder = (AddingQueueAdapter.AddingQueueViewHolder) view.getTag();
		// open details fragment
		String id_ = holder.title.getTag().toString();
		// Items already in the local database open with DataSource.DB and with connected data and
		// shaking turned off; unknown items open with DataSource.SERVER and the row's country
		// inner name.
		if (MovieDatabase.getInstance().isKnown(id_))
		{
			Bundle b = new Bundle();
			b.putString("item_id", id_);
			b.putInt("COLLECTION_ITEM_TYPE", holder.itemType.ordinal());
			b.putInt("ITEM_DATA_LOCATION", DataSource.DB.ordinal());
			b.putBoolean("ALLOW_OPEN_CONNECTED_DATA", false);
			b.putBoolean("allow_shaking", false);
			((MainBaseActivity) getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, b);
		}
		else
		{
			Bundle b = new Bundle();
			b.putString("item_id", id_);
			b.putInt("COLLECTION_ITEM_TYPE", holder.itemType.ordinal());
			b.putInt("ITEM_DATA_LOCATION", DataSource.SERVER.ordinal());
			b.putString("ITEM_COUNTRY_INNER_NAME", holder.countryInnerName);
			((MainBaseActivity) getActivity()).showScreen(ScreenType.COLLECTION_ITEM_DETAILS, b);
		}
	}

	@Override
	public void onPause()
	{
		// Removes the listener added in onResume, so queue callbacks stop reaching this fragment
		// while it is paused.
		AddToQueueManager.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (getActivity() == null)
			return;

		// Removes every item, leaving an empty options menu.
		menu.clear();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// From here on, queue events call onProgress, onItemCount and onStatus, which refresh the
		// list.
		AddToQueueManager.getInstance().addListener(this);

		// Show toolbar
		if (getActivity() != null && !((MainBaseActivity) getActivity()).isToolbarVisible())
			((MainBaseActivity) getActivity()).showToolbar();
	}

	/**
	 * Binds QueueItem rows into recycled list views; getItem returns the position rather than the
	 * item.
	 */
	private class AddingQueueAdapter extends SimpleThumbnailAdapter
	{
		private LayoutInflater inflater = null;
		private ArrayList<QueueItem> items = null;
		private View.OnClickListener clickListener = null;
		/**
		 * Read once when the adapter is built, so a changed preference shows only after a new
		 * adapter is created.
		 */
		private final boolean preferOriginalTitle;

		/**
		 * Localized disc type names that setDiscTypeIcon compares with each item's discType
		 * string.
		 */
		private final String blurayType;
		private final String dvdType;
		private final String hdDvdType;
		private final String ultraHdType;

		public AddingQueueAdapter(Activity activity)
		{
			super(activity);
			inflater = LayoutInflater.from(activity);

			blurayType = activity.getString(R.string.type_blu_ray);
			dvdType = activity.getString(R.string.type_dvd);
			hdDvdType = activity.getString(R.string.type_hd_dvd);
			ultraHdType = activity.getString(R.string.type_4k_ultra_hd);

			preferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
		}

		@Override
		public int getCount()
		{
			// setItems must be called before the list queries the count, since items starts as
			// null.
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		public void setItems(ArrayList<QueueItem> items)
		{
			this.items = items;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			AddingQueueViewHolder vh = null;
			// A new row inflates the layout and looks up its views once, storing them in a holder
			// in the tag; a recycled row reuses that holder.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.batch_scan_results_list_item, null);
				vh = new AddingQueueViewHolder();

				vh.thumb = (ImageView) convertView.findViewById(R.id.thumb);
				vh.title = (TextView) convertView.findViewById(com.facebook.R.id.title);
				vh.year = (TextView) convertView.findViewById(R.id.year);
				vh.country = (TextView) convertView.findViewById(R.id.country);
				vh.diskType = (ImageView) convertView.findViewById(R.id.disk_type);
				ImageView selectionMarkIcon = (ImageView) convertView.findViewById(R.id.selection_mark_icon);
				vh.selectionMark = (RelativeLayout) convertView.findViewById(R.id.selection_mark);
				vh.addingProgressContainer = (RelativeLayout) convertView.findViewById(R.id.adding_progress_container);

				vh.selectionMark.setOnClickListener(clickListener);

				convertView.setTag(vh);
			}
			else
			{
				vh = (AddingQueueViewHolder) convertView.getTag();
			}

			// Set on every bind because recycled rows move between positions.
			vh.position = position;

			final QueueItem item = items.get(position);
			bindItem(vh, item);
			updateProgressVisibility(item, vh);

			return convertView;
		}

		private void setDiscTypeIcon(ImageView iv, String discType)
		{
			// When discType matches none of the four names, the image view is left as it was.
			if (dvdType.equals(discType)) // select image for type of media
				iv.setImageResource(R.drawable.collection_item_type_dvd);
			else if (blurayType.equals(discType))
				iv.setImageResource(R.drawable.collection_item_type_bluray);
			else if (hdDvdType.equals(discType))
				iv.setImageResource(R.drawable.collection_item_type_hddvd);
			else if (ultraHdType.equals(discType))
				iv.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
		}

		private void bindItem(AddingQueueViewHolder vh, QueueItem item)
		{
			String title = null;

			// The original title is used only when the preference is on and it is non-empty. For
			// example, with the preference on and an empty originalTitle, item.title is shown,
			// with " (BoxSet)" appended for box sets.
			if (preferOriginalTitle)
			{
				title = item.originalTitle;
			}

			if (!preferOriginalTitle || title == null || "".equals(title))
			{
				title = item.title;
			}
			if (item.isBoxSet)
			{
				title += " (BoxSet)";
			}
			vh.title.setText(title);
			// onItemClick reads this tag back to find which item to open.
			vh.title.setTag(item.id);
			vh.itemType = item.type;
			vh.countryInnerName = item.country;
			vh.year.setText(item.year);

			vh.country.setText(item.localizedCountry);
			setDiscTypeIcon(vh.diskType, item.discType);

			// Large and extra-large screens, and hdpi or xhdpi densities, get the big thumbnail
			// URL; every other device gets the small one.
			if (MyMoviesApp.screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || MyMoviesApp.screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi)
			{
				vh.thumb.setImageBitmap(getBitmap(item.bigThumbImageUrl));
			}
			else
			{
				vh.thumb.setImageBitmap(getBitmap(item.thumbImageUrl));
			}
		}

		private void updateProgressVisibility(QueueItem item, AddingQueueViewHolder vh)
		{
			// The selection mark is always hidden here. The progress container depends only on
			// whether the manager is running, so all rows show or hide it together.
			vh.selectionMark.setVisibility(View.GONE);
			if (AddToQueueManager.getInstance().isRunning())
			{
				vh.addingProgressContainer.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.addingProgressContainer.setVisibility(View.GONE);
			}
		}

		public class AddingQueueViewHolder
		{
			public ImageView thumb = null;
			public ImageView diskType = null;

			public TextView title = null;
			public TextView year = null;
			public TextView country = null;

			public RelativeLayout selectionMark = null;
			public RelativeLayout addingProgressContainer = null;

			public int position;
			/**
			 * Defaults kept until bindItem fills in the row's item.
			 */
			public String countryInnerName = "";
			public ItemKind itemType = ItemKind.UNDEFINED;
		}
	}

	/**
	 * Work is posted through runOnUiThread, and the activity is checked again inside the Runnable
	 * because the fragment can be removed between posting and running.
	 */
	private void refreshQueue()
	{
		if (getActivity() == null)
		{
			// Fragment has been removed
			return;
		}

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() == null)
				{
					return;
				}

				if (adapter != null)
				{
					adapter.setItems(AddToQueueManager.getInstance().loadAllItems());
					adapter.notifyDataSetChanged();
				}

				updateResumePauseEnabled();
				updateResumePauseText();
			}
		});
	}

	@Override
	public void onProgress(int percent, int itemIndex, String itemName)
	{
		// All three callbacks ignore their arguments and simply reload the queue and the buttons.
		refreshQueue();
	}

	@Override
	public void onItemCount(int count)
	{
		refreshQueue();
	}

	@Override
	public void onStatus(QueueStatus status, String flag, String message)
	{
		refreshQueue();
	}

	@Override
	public void onHasItems(boolean syncWithServer)
	{
	}

	@Override
	public void onItemsQueued(ArrayList<QueueItem> itemsQueued)
	{
	}

	@Override
	public void onItemsFailed(ArrayList<QueueItem> itemsFailed, String message)
	{
	}

	@Override
	public void onIdle()
	{
	}

	/**
	 * Label rules: items present and running gives "pause"; items present and not running gives
	 * "resume"; no items gives a disabled "resume".
	 */
	private void updateResumePauseText()
	{
		if (resumePauseButton == null)
		{
			// Layout not yet created
			return;
		}

		if (AddToQueueManager.getInstance().hasItemsToAdd())
		{
			resumePauseButton.setEnabled(true);
			resumePauseButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

			if (AddToQueueManager.getInstance().isRunning())
			{
				resumePauseButton.setText(R.string.pause);
			}
			else
			{
				resumePauseButton.setText(R.string.resume);
			}
		}
		else
		{
			resumePauseButton.setText(R.string.resume);
			resumePauseButton.setEnabled(false);
			resumePauseButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
		}
	}
}
