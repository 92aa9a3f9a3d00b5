/*
 * Shows the server's music disc copy jobs as a list and keeps running jobs up to date. onResume
 * requests the full list; onResponse loads it into CopyListAdapter and reloads it after remove or
 * cancel commands. While drawing rows, getView queues the ID of any item in status 1 or 5 and
 * starts a Timer; every 5 seconds PendingUpdateTask moves to the handler's thread and requests the
 * status of each queued ID. onList replaces the matching row and redraws, which queues
 * still-active rows again; once nothing is queued, the timer stops itself. Tapping a row opens its
 * properties, and the context menu offers cancel for status 1 and remove for any other status.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.Command;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicDiscCopierFragment extends BaseListFragment implements AdapterView.OnItemClickListener, ServerClient.ResponseCallback, ServerClient.ListCallback  {

	/**
	 * Created lazily; always reach it through getAdapter, since the field may still be null.
	 */
	private CopyListAdapter adapter;
	/**
	 * Only reported through isSupported and changed only by setRefreshEnabled.
	 */
	private boolean refreshEnabled = false;
	/**
	 * IDs waiting for a status request; schedulePendingId keeps each one at most once, and the
	 * timer work runs through handler.
	 */
	private LinkedList<String> pendingIds = new LinkedList<String>();
	private final Handler handler = new Handler();
	private Timer refreshTimer;
	/**
	 * Last LatestID and TotalItems seen in a status update; a change in either triggers a full
	 * reload.
	 */
	private String latestId;
	private String lastTotalItems;
	
	private CopyListAdapter getAdapter()
	{
		if (adapter == null)
		{
			adapter = new CopyListAdapter();
		}
		return adapter;
	}

	/**
	 * requests the copy-list
	 */
	private void requestCopyList()
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		// The answer comes back in onResponse with CommandGetMusicDiscCopyList.
		new ServerClient(getActivity(), this).startRequest(Command.CommandGetMusicDiscCopyList, null);
	}

	/**
	 * adds an id and schedules the update timer if it is not running
	 * 
	 * @param id the id to add
	 */
	private void schedulePendingId(String id)
	{
		// getView runs many times for the same row, so the contains check stops one ID from being
		// queued repeatedly.
		if (!pendingIds.contains(id))
			pendingIds.add(id);
		
		// A null refreshTimer means no timer is running, so at most one timer exists at a time.
		if (refreshTimer == null)
		{
			refreshTimer = new Timer();
			// A delay of 0 runs the first pass at once; after that it runs every 5000 ms.
			refreshTimer.schedule(new PendingUpdateTask(), 0, 5000);
		}
	}

	/**
	 * timer-task used to trigger item-property update
	 * 
	 *
	 */
	private class PendingUpdateTask extends TimerTask
	{

		@Override
		public void run()
		{
			// TimerTask runs on the Timer's own thread; posting to handler moves the work to the
			// thread that created the fragment, where pendingIds and refreshTimer are also
			// changed.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The size is read before the loop, so only IDs present now are polled, and
					// each poll removes its ID. With two queued IDs, two requests go out and the
					// queue is empty; if neither is queued again before the next pass, the timer
					// is cancelled.
					int size = pendingIds.size();
					if (size > 0)
					{
						for (int i = 0; i < size; i++)
						{
							requestItemStatus(pendingIds.pollFirst());
						}
					}
					else
					{
						// Clearing the field after cancel lets schedulePendingId start a new timer
						// later.
						refreshTimer.cancel();
						refreshTimer = null;
					}
				}
			});
		}
		
	}
	
	/**
	 * opens the item-properties fragment</br>
	 * 
	 * @param id The id to open properties for
	 */
	private void openItemProperties(String id)
	{
		Bundle intent = new Bundle();
		intent.putString("id", id);
    	// The ordinal tells the properties screen which kind of item the id belongs to.
    	intent.putInt("item_type", Screens.ScreenType.MUSIC_DISC_COPIER.ordinal());
    	((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.SERVER_ITEM_PROPERTIES, intent);
	}

	/**
	 * request status for a given id
	 * 
	 * @param id The id to request status for
	 */
	private void requestItemStatus(String id)
	{
		// The first callback is null; the result arrives in onList because this fragment is passed
		// as the ListCallback.
		new ServerClient(getActivity(), null).requestList(id, Command.CommandGetMusicDiscCopyList, this);
	}

	@Override
	public boolean isSupported() {
		return refreshEnabled;
	}
	
	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.MUSIC_DISC_COPIER;
	}
	
    @Override
    public Drawer.DrawerItem getDrawerItemType() {
    	return Drawer.DrawerItem.SERVER_ITEM;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
		setListAdapter(getAdapter());
		registerForContextMenu(getListView());
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Retrieve the item that was clicked on
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// getItem returns only the position, so the row map is read straight from the adapter's
    	// items list.
    	HashMap<String, String> map = (HashMap<String, String>) getAdapter().items.get(info.position);
    	String id = map.get("ID");
    	
    	int itemId = item.getItemId();
    	if (itemId == R.id.menu_properties) {
    		openItemProperties(id);
    	} else if (itemId == R.id.menu_remove) {
    		sendItemCommand(id, Command.CommandMusicDiscCopierRemoveItem);
    	} else if (itemId == R.id.menu_cancel_copying) {
    		sendItemCommand(id, Command.CommandMusicDiscCopierCancelItem);
    	}
    	return true;
    }

	/**
	 * sends a command for an item
	 * 
	 * @param id The id to send command for
	 * @param command The command to send
	 */
	private void sendItemCommand(final String id, final Command command)
	{
		((MainBaseActivity)getActivity()).showWaitDialog();
		ServerClient serverClient = new ServerClient(getActivity(), this);
		HashMap<String, String> payload = new HashMap<String, String>();
		payload.put("id", id);
		serverClient.startRequest(command, payload);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	HashMap<String, String> menuItem = (HashMap<String, String>) getAdapter().items.get(info.position);
    	
    	menu.setHeaderTitle((String)menuItem.get("Artist")+" - "+(String)menuItem.get("Album"));
    	
    	menu.add(Menu.NONE, R.id.menu_properties, Menu.NONE, getActivity().getString(R.string.properties));
    	
    	String status = menuItem.get("Status");
    	// Status "1" is the copying state in getView, so only a running copy offers cancel; every
    	// other status offers remove.
    	if ("1".equals(status))
    	{
    		menu.add(Menu.NONE, R.id.menu_cancel_copying, Menu.NONE, getActivity().getString(R.string.cancel_copying));
    	}
    	else
    	{
    		menu.add(Menu.NONE, R.id.menu_remove, Menu.NONE, getActivity().getString(R.string.remove));
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.music_disc_copier, null);
		return v;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.music_disc_copier;
	}
	
	/**
	 * adapter used to handle presentation of items in music disc copier
	 * 
	 *
	 */
	public class CopyListAdapter extends BaseAdapter
	{

		private ArrayList<HashMap<String, String>> items;

		@Override
		public int getCount()
		{
			// Before the first list response, items is null and the list shows no rows.
			if (items != null)
			{
				return items.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the row map; callers read items directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = View.inflate(getActivity(),
						R.layout.music_disc_copier_row, null);
			}

			View divider = view.findViewById(R.id.divider);
			// Hiding the divider on the first row leaves dividers only between rows.
			divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

			HashMap<String, String> item = items.get(position);

			TextView title = (TextView) view.findViewById(com.facebook.R.id.title);
			ImageView statusIcon = (ImageView) view
					.findViewById(R.id.status_icon);
			TextView tracks = (TextView) view.findViewById(R.id.tracks);
			TextView status = (TextView) view.findViewById(R.id.status);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(com.facebook.R.id.progress_bar);

			title.setText((String)item.get("Artist")+" - "+(String)item.get("Album"));
			String totalTracks = (String) item.get("TotalTracks") + " "+getActivity().getString(R.string.tracks);
			tracks.setText(totalTracks);
			
			String sts = (String) item.get("Status");
			
			// Status codes: -2 cancelled and -1 failed (red), 0 done (green), 1 copying (gray,
			// with progress), 2 partly done, 3 and 4 waiting (yellow), 5 converting (yellow, with
			// progress). Any other code leaves the text, icon and bar as the reused view last had
			// them.
			if ("-2".equals(sts))
			{
				status.setText(R.string.cancelled_by_user);
				statusIcon.setImageResource(R.drawable.bullet_red);
				progressBar.setVisibility(View.GONE);
			}
			else if ("-1".equals(sts))
			{
				status.setText(R.string.failed);
				statusIcon.setImageResource(R.drawable.bullet_red);
				progressBar.setVisibility(View.GONE);
			}
			else if ("0".equals(sts))
			{
				status.setText(R.string.done);
				statusIcon.setImageResource(R.drawable.bullet_green);
				progressBar.setVisibility(View.GONE);
			}
			else if ("1".equals(sts))
			{
				String progress = (String) item.get("Progress");
				status.setText(getActivity().getString(R.string.copying)+"... "+progress+"%");
				statusIcon.setImageResource(R.drawable.bullet_gray);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				// Progress must be an integer string, or parseInt throws; "42" sets the bar to 42
				// of 100.
				progressBar.setProgress(Integer.parseInt(progress));
				// Drawing an active row is what starts status polling for it.
				schedulePendingId((String) item.get("ID"));
			}
			else if ("2".equals(sts))
			{
				status.setText(R.string.partly_done);
				statusIcon.setImageResource(R.drawable.bullet_yellow);
				progressBar.setVisibility(View.GONE);
			}
			else if ("3".equals(sts))
			{
				status.setText(R.string.waiting2);
				statusIcon.setImageResource(R.drawable.bullet_yellow);
				progressBar.setVisibility(View.GONE);
			}
			else if ("4".equals(sts))
			{
				status.setText(R.string.waiting2);
				statusIcon.setImageResource(R.drawable.bullet_yellow);
				progressBar.setVisibility(View.GONE);
			}
			else if ("5".equals(sts))
			{
				String progress = (String) item.get("Progress");
				status.setText(getActivity().getString(R.string.converting)+"... "+progress+"%");
				statusIcon.setImageResource(R.drawable.bullet_yellow);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setMax(100);
				progressBar.setProgress(Integer.parseInt(progress));
				// Converting rows are polled the same way as copying rows.
				schedulePendingId((String) item.get("ID"));
			}

			return view;
		}

		public void setItems(ArrayList<HashMap<String, String>> items)
		{
			this.items = items;
		}

	}
	
	public void setRefreshEnabled(boolean isEnabled)
	{
		this.refreshEnabled = isEnabled;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		
		HashMap<String, String> item = (HashMap<String, String>) getAdapter().items.get(position);
		String id = item.get("ID");
		openItemProperties(id);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		requestCopyList();
	}

	@Override
	public void onResponse(Command command,
			ArrayList<HashMap<String, String>> results,
			ConnectionState connectionState, String error)
	{
		// Responses can arrive after the screen has closed or is finishing; those are ignored.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			// The wait dialog is hidden for every command except status updates.
			if (command != Command.CommandGetMusicDiscCopyListUpdateStatus)
				((MainBaseActivity)getActivity()).hideProgressDialog();
			
			if (command == Command.CommandGetMusicDiscCopyList)
			{
				getAdapter().setItems(results);
				getAdapter().notifyDataSetChanged();
			}
			else if (command == Command.CommandMusicDiscCopierRemoveItem || command == Command.CommandMusicDiscCopierCancelItem)
			{
				requestCopyList();
			}
			else if (command == Command.CommandGetMusicDiscCopyListUpdateStatus)
			{
				// Only the first result row is read. latestId starts as null, so the first
				// non-null LatestID always triggers a reload; after that, a change such as "17" to
				// "18" reloads the list.
				String newLatestId = results.get(0).get("LatestID");
				String newTotalItems = results.get(0).get("TotalItems");
				if ((newLatestId != null && !newLatestId.equals(latestId)) 
						|| (newTotalItems != null && !newTotalItems.equals(lastTotalItems)))
				{
					requestCopyList();
				}
				latestId = newLatestId;
				lastTotalItems = newTotalItems;
			}
		}
	}

	@Override
	public void onResult(String errorMessage) {
		if (getActivity() != null && !getActivity().isFinishing())
		{
			((MainBaseActivity)getActivity()).hideProgressDialog();
			new ErrorDialog(getActivity(), errorMessage);
		}	
	}

	@Override
	public void onList(ArrayList<HashMap<String, String>> results)
	{
		// Only the first map is used; it replaces the row with the same ID, and if no row matches,
		// the list stays unchanged.
		HashMap<String, String> mapResult = results.get(0);
		String id = mapResult.get("ID");
		
		ArrayList<HashMap<String, String>> items = getAdapter().items;
		for (int i = 0; i < items.size(); i++)
		{
			// Requires items to be loaded and every row to have an ID, or this line throws.
			if (items.get(i).get("ID").equals(id))
			{
				items.set(i, mapResult);
				break;
			}
		}
		
		// Only status "1" is queued again here; notifyDataSetChanged then redraws visible rows,
		// and getView queues rows still at status 1 or 5.
		if ("1".equals(mapResult.get("Status")))
		{
			schedulePendingId(id);
		}
		
		getAdapter().notifyDataSetChanged();
	}
	
}
