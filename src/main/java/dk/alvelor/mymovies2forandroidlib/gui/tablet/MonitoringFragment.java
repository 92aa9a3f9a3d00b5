/*
 * Shows the server's monitoring list and lets the user open, remove or add an item to the
 * converter. All server requests go through ServerClient with this fragment as the callback, so
 * onResponse and the two onResult methods route replies by command. A list reply replaces the
 * adapter's rows, a remove reply reloads the list, and a status reply reloads only when LatestID
 * or TotalItems has changed since the previous one. The list reloads on every resume, and clicks
 * and context menus read rows by position from the adapter's items.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.Command;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.TitleAddCallback;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitoringFragment extends BaseListFragment implements AdapterView.OnItemClickListener, ResponseCallback, TitleAddCallback {
	
	/**
	 * Created lazily by getAdapter, so replies that arrive before onActivityCreated still use the
	 * same instance.
	 */
	private MonitoringAdapter adapter;
	/**
	 * Starts false and is what isSupported reports, so the screen counts as unsupported until
	 * setActive(true) is called.
	 */
	private boolean active = false;
	
	/**
	 * Hold the values from the previous status reply. Both start null, so the first reply with
	 * non-null values always triggers a reload.
	 */
	private String lastLatestId;
	private String lastTotalItems;
	
	public MonitoringFragment() {
		
	}
	
	private MonitoringAdapter getAdapter() {
		if (adapter == null) {
			adapter = new MonitoringAdapter();
		}
		
		return adapter;
	}
	
	/**
	 * Shows the wait dialog, and onResponse hides it when the list reply arrives.
	 */
	private void loadMonitoringList() {
		((MainBaseActivity)getActivity()).showWaitDialog();
		
		new ServerClient(getActivity(), this).startRequest(Command.CommandGetMonitoringList, null);
	}
	
	private void showItemProperties(String idItem) {
		Bundle b = new Bundle();
		b.putString("id", idItem);
		// The item_type value is the ordinal of ScreenType.MONITORING.
		b.putInt("item_type", ScreenType.MONITORING.ordinal());
		((MainBaseActivity)getActivity()).showScreen(ScreenType.SERVER_ITEM_PROPERTIES, b);
	}
	
	/**
	 * The row is not dropped locally; the remove reply leads to a full reload in onResponse.
	 */
	private void removeItem(String idItem) {
		((MainBaseActivity)getActivity()).showWaitDialog();
		
		ServerClient client = new ServerClient(getActivity(), this);
		HashMap<String, String> params = new HashMap<>();
		params.put("id", idItem);
		client.startRequest(Command.CommandMonitoringRemoveItem, params);
	}
	
	public void setActive(boolean _active) {
		active = _active;
	}
	
	@Override
	public boolean isSupported() {
		return active;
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
		
		registerForContextMenu(getListView());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info_ = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The row id is looked up by the long-pressed position in the adapter's items, the same
		// list that onItemClick uses.
		String idItem = getAdapter().items.get(info_.position).get("ID");
		
	    switch (item.getItemId()) {
	        case R.id.menu_properties:
	        	showItemProperties(idItem);
	            return true;
	        case R.id.menu_add_to_converter:
	        	// Starts with overwrite false. If the server asks for an overwrite, onResult
	        	// offers to repeat the add with true.
	        	addToConverter(idItem, false);
	            return true;
	        case R.id.menu_remove:
	            removeItem(idItem);
	            return true;
	        default:
	            // Unknown menu items are also reported as handled.
	            return true;
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    
	    menu.setHeaderTitle(getAdapter().items.get(info.position).get("Title"));
	    menu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
	    menu.add(0, R.id.menu_add_to_converter, 0, getActivity().getString(R.string.add_to_converter));
	    menu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.monitoring, null);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int i, long a) {
		String idSelectedItem;
		idSelectedItem = getAdapter().items.get(i).get("ID");
		showItemProperties(idSelectedItem);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadMonitoringList();
	}
	
	@Override
	public void onResponse(Command c, ArrayList<HashMap<String, String>> data, ConnectionState connectionState, String message) {
		if (getActivity() == null) return;
		
		// Status replies leave the wait dialog alone, so one that arrives during another request
		// does not dismiss it.
		if (c != Command.CommandGetMonitoringListUpdateStatus) {
			((MainBaseActivity)getActivity()).hideProgressDialog();
		}
		if (c == ServerClient.Command.CommandGetMonitoringList) {
			// Replaces the rows with the reply as given. If the reply is null, getCount reports
			// zero.
			getAdapter().setItems(data);
			getAdapter().notifyDataSetChanged();
		} else if (c == ServerClient.Command.CommandMonitoringRemoveItem) {
			loadMonitoringList();
		} else if (c == ServerClient.Command.CommandGetMonitoringListUpdateStatus) {
			//Check LatestID and TotalItems to see if something has changed
			String currentLatestId = data.get(0).get("LatestID");
			String currentTotalItems = data.get(0).get("TotalItems");
			
			// A null current value never triggers a reload on its own, yet the stored values are
			// overwritten afterwards even when they are null.
			if ((currentLatestId != null && !currentLatestId.equals(this.lastLatestId)) ||
				(currentTotalItems != null && !currentTotalItems.equals(this.lastTotalItems))) {
				loadMonitoringList();
			}
			
			this.lastLatestId = currentLatestId;
			this.lastTotalItems = currentTotalItems;
		}
	}
	
	@Override
	public void onResult(String error) {
		if (getActivity() == null) return;
		
		((MainBaseActivity)getActivity()).hideProgressDialog();
		new ErrorDialog(getActivity(), error);
	}
	
	@Override
	public void onResult(boolean needsOverwrite, String error, final String idItem) {
		if (getActivity() == null) return;
		
		((MainBaseActivity)getActivity()).hideProgressDialog();
		
		if (needsOverwrite) {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
					.setMessage(error)
					.setCancelable(false)
					.setPositiveButton(getActivity().getString(R.string.overwrite), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichId) {
							addToConverter(idItem, true);
						}
					})
					.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
						// Declining does nothing beyond closing the dialog.
						public void onClick(DialogInterface dialog, int whichId) {
						}
					})
					.create();
			
			alertDialog.show();
		}
	}
	
	private void addToConverter(String idItem, boolean overWrite) {
		((MainBaseActivity)getActivity()).showWaitDialog();
		
		new ServerClient(getActivity(), this).requestTitleAdd(idItem, Command.CommandMonitoringAddItemToConverter, overWrite, this);
	}

	@Override
	public int getTitleResId() {
		return R.string.monitoring;
	}
	
	@Override
	public ScreenType getSettingType() {
		return ScreenType.MONITORING;
	}
	
	/**
	 * Each row is a raw server map read by keys such as "ID", "Title", "DiscName" and
	 * "IdentificationType". The fragment reads items directly by position.
	 */
	public class MonitoringAdapter extends BaseAdapter {
		
		private ArrayList<HashMap<String, String>> items;
		
		public MonitoringAdapter() {
			
		}
		
		public void setItems(ArrayList<HashMap<String, String>> dataItems) {
			items = dataItems;
		}
		
		/**
		 * A null list gives zero rows, so getView is not asked for any position before setItems
		 * provides data.
		 */
		public int getCount() {
			if (items != null) {
				return items.size();
			} else {
				return 0;
			}
		}

		/**
		 * Returns the position itself, not the row map, which is why callers read items directly.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int i, View v, ViewGroup vg) {
			View view = v;
			
			// Recycled rows are reused, and every field is set on each call so old values never
			// show.
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.monitoring_row, null);
			}
			
			// Only the first row hides its divider, so dividers appear only between rows.
			view.findViewById(R.id.divider).setVisibility(i==0?View.GONE:View.VISIBLE);
			
			HashMap<String, String> data = items.get(i);
			
			TextView titleTv = (TextView) view.findViewById(com.facebook.R.id.title);
			TextView discNameTv = (TextView) view.findViewById(R.id.disc_name);
			TextView identificationTv = (TextView) view.findViewById(R.id.identification);
			ImageView statusIcon = (ImageView) view.findViewById(R.id.status_icon);
			
			titleTv.setText(data.get("Title"));
			discNameTv.setText(data.get("DiscName"));
			
			// The code picks a label and a bullet: -1 and 0 give not identified with yellow; 1, 2,
			// 4 and 6 give green; 3 gives gray; 5 gives yellow. Null or any other value shows "-"
			// with gray.
			String identificationTypeString = data.get("IdentificationType");
			String identificationType = "-";
			if ("-1".equals(identificationTypeString) || "0".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.not_identified);
				statusIcon.setImageResource(R.drawable.bullet_yellow);
			} else if ("1".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.disc_id);
				statusIcon.setImageResource(R.drawable.bullet_green);

			} else if ("2".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.online_id);
				statusIcon.setImageResource(R.drawable.bullet_green);

			} else if ("3".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.folder_name);
				statusIcon.setImageResource(R.drawable.bullet_gray);

			} else if ("4".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.data_in_folder);
				statusIcon.setImageResource(R.drawable.bullet_green);

			} else if ("5".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.without_data);
				statusIcon.setImageResource(R.drawable.bullet_yellow);

			} else if ("6".equals(identificationTypeString)) {
				identificationType = getActivity().getString(R.string.imdb_id);
				statusIcon.setImageResource(R.drawable.bullet_green);

			} else {
				identificationType = "-";
				statusIcon.setImageResource(R.drawable.bullet_gray);
			}
			
			identificationTv.setText(identificationType);
			
			return view;
		}
	}

}
