/*
 * Shows the server's disc-copy queue as a list and keeps rows that are still copying up to date by
 * polling. onResume asks the server for the whole list, and onResponse loads the result into
 * ItemAdapter. Whenever a row with status "1" (copying) is drawn or fetched, its ID is queued in
 * pendingIds and a 5-second Timer is started. Each tick moves work onto the handler's thread and
 * fetches every queued item singly, so onList can swap in the fresh row. Context-menu actions send
 * commands whose responses reload the list or open dialogs, and a status-update response reloads
 * the list only when the latest ID or the item total has changed.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class DiscCopierFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener, ServerClient.ResponseCallback,
		ServerClient.TitleAddCallback, ServerClient.ListCallback {

	/**
	 * Created lazily by getAdapter, so callbacks and onActivityCreated all share one adapter
	 * instance.
	 */
	private ItemAdapter adapter;
	private final Handler handler = new Handler();
	/**
	 * IDs waiting for a single-item fetch; schedulePolling skips an ID already queued, and
	 * StatusPollTask drains them with pollFirst.
	 */
	private LinkedList<String> pendingIds = new LinkedList<String>();
	/**
	 * Null whenever polling is stopped; schedulePolling uses null to decide whether to start a new
	 * Timer.
	 */
	private Timer refreshTimer;
	/**
	 * Set only through setRefreshing and reported back by isSupported.
	 */
	private boolean refreshing = false;
	/**
	 * Last LatestID and TotalItems seen in a status-update response; onResponse compares new
	 * values against these to decide whether to reload.
	 */
	private String latestId;
	private String lastTotalItems;

	private ItemAdapter getAdapter() {
		if (adapter == null) {
			adapter = new ItemAdapter();
		}
		return adapter;
	}

	/**
	 * Full reload: shows the wait dialog, and onResponse hides it and replaces the adapter's rows
	 * when CommandGetMovieDiscCopyList answers.
	 */
	private void refreshList() {
		((MainBaseActivity) getActivity()).showWaitDialog();
		ServerClient serverClient = new ServerClient(getActivity(), this);
		serverClient.startRequest(ServerClient.Command.CommandGetMovieDiscCopyList,
				null);
	}

	/**
	 * Called for every copying row from getView and onList, so redraws can request the same ID
	 * many times; the contains check stops duplicates in the queue.
	 */
	private void schedulePolling(String id) {
		if (!pendingIds.contains(id)) {
			pendingIds.add(id);
		}
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			// First run is immediate (delay 0), then every 5000 ms until a tick finds the queue
			// empty.
			refreshTimer.schedule(new StatusPollTask(), 0, 5000);
		}
	}

	private void openProperties(String id) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		// The item type is passed as the enum's ordinal, so the properties screen must map it back
		// by ordinal.
		bundle.putInt("item_type", Screens.ScreenType.MOVIE_DISC_COPIER.ordinal());
		bundle.putBoolean("report_undefined_disc", true);
		((MainBaseActivity) getActivity()).showScreen(
				Screens.ScreenType.SERVER_ITEM_PROPERTIES, bundle);
	}

	/**
	 * Runs on the Timer's background thread and only posts to handler, so all list and queue
	 * access happens on the handler's thread.
	 */
	private class StatusPollTask extends TimerTask {

		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Snapshot of the size: each fetchItem removes its ID, and an ID re-added
					// later by onList waits for the next tick.
					int count = pendingIds.size();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							if (getActivity() == null) {
								refreshTimer.cancel();
								refreshTimer = null;
								return;
							}
							// Removing the ID here means a row is polled again only if onList
							// still reports status "1" and queues it anew.
							fetchItem(pendingIds.pollFirst());
						}
					} else {
						// An empty queue ends polling; a later schedulePolling call creates a new
						// Timer.
						refreshTimer.cancel();
						refreshTimer = null;
					}
				}
			});
		}
	}

	private void fetchItem(String id) {
		if (getActivity() == null) {
			return;
		}
		// No response callback is given here; the single-item result arrives through this
		// fragment's ListCallback, onList.
		ServerClient serverClient = new ServerClient(getActivity(), null);
		serverClient.requestList(id, ServerClient.Command.CommandGetMovieDiscCopyList,
				this);
	}

	@Override
	public boolean isSupported() {
		return refreshing;
	}

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.MOVIE_DISC_COPIER;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SERVER_ITEM;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
		setListAdapter(getAdapter());
		// Long-press rows open the menu built in onCreateContextMenu, and the chosen item is
		// handled in onContextItemSelected.
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row is looked up by the menu's list position in the adapter's current items.
		final String id = getAdapter().items.get(info.position).get("ID");

		switch (item.getItemId()) {

		/*
		 * Properties
		 */
		case R.id.menu_properties:
			openProperties(id);
			break;

		/*
		 * Add to converter
		 */
		case R.id.menu_add_to_converter:
			addToConverter(id, false);
			break;

		/*
		 * Remove
		 */
		case R.id.menu_remove:
			sendCommand(id, ServerClient.Command.CommandMovieDiscCopierRemoveItem);
			break;

		/*
		 * Cancel copying
		 */
		case R.id.menu_cancel_copying:
			sendCommand(id, ServerClient.Command.CommandMovieDiscCopierCancelItem);
			break;

		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		HashMap<String, String> item = getAdapter().items.get(info.position);
		menu.setHeaderTitle(item.get("Title"));
		String status = item.get("Status");

		/*
		 * Properties
		 */
		menu.add(Menu.NONE, R.id.menu_properties, Menu.NONE, getActivity()
				.getString(R.string.properties));

		/*
		 * Add to converter
		 */
		if ("0".equals(status)) {
			// Only finished rows (status "0") can be added to the converter.
			menu.add(Menu.NONE, R.id.menu_add_to_converter, Menu.NONE, getActivity()
					.getString(R.string.add_to_converter));
		}

		/*
		 * Cancel or remove (depending on item status)
		 */
		if ("1".equals(status)) {
			// A copying row (status "1") can be cancelled; rows in every other state, including
			// failed "-1", get Remove instead.
			menu.add(Menu.NONE, R.id.menu_cancel_copying, Menu.NONE, getActivity()
					.getString(R.string.cancel_copying));
		} else {
			menu.add(Menu.NONE, R.id.menu_remove, Menu.NONE, getActivity().getString(
					R.string.remove));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.movie_disc_copier, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A plain tap opens the same properties screen as the context-menu entry.
		openProperties(getAdapter().items.get(position).get("ID"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list each time the fragment resumes, which also re-schedules polling for any
		// copying rows once they are drawn.
		refreshList();
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/*
	 * Callbacks
	 */

	@Override
	public void onResponse(ServerClient.Command command,
			ArrayList<HashMap<String, String>> response, ServerClient.ConnectionState connectionState,
			String failMessage) {
		// Responses can arrive after the fragment is detached or the activity is closing; they are
		// dropped then.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// Status updates leave the progress dialog alone; every other command hides it.
		if (command != ServerClient.Command.CommandGetMovieDiscCopyListUpdateStatus) {
			((MainBaseActivity) getActivity()).hideProgressDialog();
		}
		if (command == ServerClient.Command.CommandGetMovieDiscCopyList) {
			getAdapter().setItems(response);
			getAdapter().notifyDataSetChanged();
		} else if (command == ServerClient.Command.CommandMovieDiscCopierRemoveItem
				|| command == ServerClient.Command.CommandMovieDiscCopierCancelItem) {
			// After a remove or cancel, the whole list is reloaded to show the new state.
			refreshList();
		} else if (command == ServerClient.Command.CommandGetMovieDiscCopyListUpdateStatus) {
			String latest = response.get(0).get("LatestID");
			String totalItems = response.get(0).get("TotalItems");
			// For example, if TotalItems goes from "3" to "4", the list is reloaded even if
			// LatestID is unchanged; a null value never triggers a reload.
			if ((latest != null && !latest.equals(latestId))
					|| (totalItems != null && !totalItems.equals(lastTotalItems))) {
				refreshList();
			}
			// Stored after the check, so the first status response compares against null fields
			// and reloads whenever it carries a value.
			latestId = latest;
			lastTotalItems = totalItems;
		}
	}

	@Override
	public void onResult(String message) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		((MainBaseActivity) getActivity()).hideProgressDialog();
		new ErrorDialog(getActivity(), message);
	}

	@Override
	public void onList(ArrayList<HashMap<String, String>> response) {
		// Expects at least one row; only the first is used, and it replaces the adapter row with
		// the same ID.
		HashMap<String, String> item = response.get(0);
		String id = item.get("ID");
		ArrayList<HashMap<String, String>> items = getAdapter().items;
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, String> entry = items.get(i);
			if (entry.get("ID").equals(id)) {
				items.set(i, item);
				break;
			}
		}
		// Still copying, so the ID is queued again for the next timer tick.
		if ("1".equals(item.get("Status"))) {
			schedulePolling(id);
		}
		getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onResult(boolean overwriteAvailable, String reason, final String id) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		((MainBaseActivity) getActivity()).hideProgressDialog();
		// When overwriting is not offered, the call ends with the progress dialog hidden and
		// nothing else shown.
		if (overwriteAvailable) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(reason).setCancelable(false).setPositiveButton(
					getActivity().getString(R.string.overwrite),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Resends the same add request with overwrite set; its answer comes
							// back through this same method.
							addToConverter(id, true);
						}
					}).setNegativeButton(getActivity().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only closes the dialog
						}
					}).create().show();
		}
	}

	private void addToConverter(String id, boolean overwrite) {
		((MainBaseActivity) getActivity()).showWaitDialog();
		// This fragment acts both as the ServerClient response callback and as the title-add
		// callback that receives onResult(boolean, String, String).
		new ServerClient(getActivity(), this).requestTitleAdd(id,
				ServerClient.Command.CommandMovieDiscCopierAddItemToConverter, overwrite,
				this);
	}

	/**
	 * Remove and cancel share this path: one "id" parameter, with the reply handled in onResponse.
	 */
	private void sendCommand(final String id, final ServerClient.Command command) {
		((MainBaseActivity) getActivity()).showWaitDialog();
		ServerClient client = new ServerClient(getActivity(), this);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", id);
		client.startRequest(command, parameters);
	}

	/*
	 * ItemAdapter
	 */
	public class ItemAdapter extends BaseAdapter {
		/**
		 * Null until the first list response; setItems stores the given list itself, and onList
		 * updates rows in place.
		 */
		private ArrayList<HashMap<String, String>> items;

		public void setItems(ArrayList<HashMap<String, String>> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// Before any response the list shows zero rows.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; row data is read from items directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.movie_disc_copier_row, null);
			} else {
				view = convertView;
			}
			// Hidden on the first row so no divider shows above the top entry.
			view.findViewById(R.id.divider).setVisibility(
					position == 0 ? View.GONE : View.VISIBLE);

			final HashMap<String, String> row = items.get(position);

			TextView text1 = (TextView) view.findViewById(R.id.title);
			ImageView status_icon = (ImageView) view.findViewById(R.id.status_icon);
			TextView text2 = (TextView) view.findViewById(R.id.type);
			TextView status = (TextView) view.findViewById(R.id.status);
			ProgressBar progress_bar = ((ProgressBar) view.findViewById(R.id.progress_bar));

			// Missing keys appear as the text "null", because string concatenation renders a null
			// value that way.
			text1.setText(row.get("Title") + " (" + row.get("Label") + ")");
			text2.setText(row.get("Type"));

			String rowStatus = row.get("Status");
			// Status "-1" shows failed, "0" done and "1" copying with progress; any other value
			// leaves the status views as they were set on a recycled row.
			if ("-1".equals(rowStatus)) {
				status.setText(R.string.failed);
				status_icon.setImageResource(R.drawable.bullet_red);
				progress_bar.setVisibility(ProgressBar.GONE);
			} else if ("0".equals(rowStatus)) {
				status.setText(R.string.done);
				status_icon.setImageResource(R.drawable.bullet_green);
				progress_bar.setVisibility(ProgressBar.GONE);
			} else if ("1".equals(rowStatus)) {
				String progress = row.get("Progress");
				status.setText(getActivity().getString(R.string.copying) + "... "
						+ progress + "%");
				status_icon.setImageResource(R.drawable.bullet_gray);
				progress_bar.setVisibility(ProgressBar.VISIBLE);
				progress_bar.setMax(100);
				// Progress must be an integer string from 0 to 100, matching setMax(100);
				// Integer.parseInt throws on anything else.
				progress_bar.setProgress(Integer.parseInt(progress));
				// Drawing a copying row is enough to start or continue polling for it.
				schedulePolling(row.get("ID"));
			}

			return view;
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.movie_disc_copier;
	}
}
