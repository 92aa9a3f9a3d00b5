/*
 * Lists the server's video conversion jobs and keeps running jobs' progress current. On every
 * resume the full list is requested through ServerClient, and onResponse loads it into
 * ConverterAdapter. Cancel, remove and restart are sent from the context menu, and each reply
 * reloads the list. Jobs with Status "1" are queued in pendingIds, and a Timer runs PollTask every
 * 5 seconds to request each queued job's row. onList swaps that row in and re-queues the job while
 * it still runs, and the timer stops on the first tick that finds the queue empty. Update-status
 * replies trigger a full reload when LatestID or TotalItems change.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ListCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

// Video Converter fragment
public class VideoConverterFragment extends BaseListFragment implements AdapterView.OnItemClickListener, ResponseCallback, ListCallback {
  /**
   * Returned by isSupported and set only through setActive.
   */
  private boolean active = false;
  private Timer refreshTimer;
  private Timer pollTimer;
  private final Handler handler = new Handler();
  /**
   * Job IDs waiting for a status request. queueStatusPoll checks contains before adding, so an ID
   * is queued at most once.
   */
  private LinkedList<String> pendingIds = new LinkedList<String>();
  private ConverterAdapter adapter;
  /**
   * totalItems and latestId hold the last update-status values and are compared against the next
   * reply to detect list changes.
   */
  private String totalItems;
  private String latestId;
  
  @Override
  public boolean isSupported() {
    return active;
  }

  @Override
  public ScreenType getSettingType() {
    return ScreenType.VIDEO_CONVERTER;
  }
  
  @Override
  public int getTitleResId() {
    return R.string.video_converter;
  }
  
  @Override
  public DrawerItem getDrawerItemType() {
    return DrawerItem.SERVER_ITEM;
  }

  /**
   * Creates the single adapter lazily. The list view and all callbacks share this instance.
   */
  private ConverterAdapter getAdapter() {
    if(adapter == null) {
      adapter = new ConverterAdapter();
    }
    return adapter;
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
    // info.position indexes the adapter's items list directly.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    HashMap<String, String> dataItem = getAdapter().items.get(info.position);
    String id = dataItem.get("ID");
    switch(item.getItemId()) {
      case R.id.menu_cancel:
        runCommand(id, Command.CommandVideoConverterCancelItem);
        break;

      case R.id.menu_remove:
        runCommand(id, Command.CommandVideoConverterRemoveItem);
        break;
        
      case R.id.menu_restart:
        runCommand(id, Command.CommandVideoConverterRestartItem);
        break;
        
      case R.id.menu_properties:
        openProperties(id);
        break;
    }
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    
    HashMap<String, String> dataItem = getAdapter().items.get(info.position);
    menu.setHeaderTitle(dataItem.get("Title"));
    
    // Status codes as handled here and in getView: -1 failed, 0 waiting, 1 running, 2 done, 3
    // cancelled.
    String status = dataItem.get("Status");
    // Properties is always offered. Any status other than 0 or 1 gets Remove, and status 3 also
    // gets Restart.
    menu.add(0, R.id.menu_properties, 0, getActivity().getString(R.string.properties));
    if("0".equals(status) || "1".equals(status)) {
      // Running or waiting
      menu.add(0, R.id.menu_cancel, 0, getActivity().getString(R.string.cancel_conversion));
    }
    else {
      if("3".equals(status)) {
        // Cancelled
        menu.add(0, R.id.menu_restart, 0, getActivity().getString(R.string.restart_job));
      }
      menu.add(0, R.id.menu_remove, 0, getActivity().getString(R.string.remove));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.video_converter, null);
  }

  @Override
  public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
    HashMap<String, String> dataItem = getAdapter().items.get(position);
    openProperties(dataItem.get("ID"));
  }
  
  @Override
  public void onPause() {
    if(pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
    super.onPause();
  }

  private class PollTask extends TimerTask {
    @Override
    public void run() {
      // Timer ticks on its own thread, and handler.post moves the work to the Looper thread that
      // constructed the fragment. That is the thread where pendingIds and refreshTimer are
      // otherwise touched.
      handler.post(new Runnable() {
        @Override
        public void run() {
          if(pendingIds == null) return;
          
          // The size is taken before draining, so each tick polls exactly the IDs queued at that
          // moment.
          int count = pendingIds.size();
          if(count > 0) {
            for(int a = 0; a < count; a++) {
              requestItemStatus(pendingIds.pollFirst());
            }
          }
          else {
            // Nulling refreshTimer lets the next queueStatusPoll start a fresh timer.
            refreshTimer.cancel();
            refreshTimer = null;
          }
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    requestConverterList();
  }
  
  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public void onResponse(Command command, ArrayList<HashMap<String, String>> list, ConnectionState state, String errorMsg) {
    // Replies can arrive after the fragment is detached or while the activity closes, and they are
    // dropped then.
    if(getActivity() == null || getActivity().isFinishing()) return;

    // Update-status requests are the only ones here that open no wait dialog, so there is nothing
    // to hide for them.
    if(command != Command.CommandGetVideoConverterListUpdateStatus) {
      ((MainBaseActivity)getActivity()).hideProgressDialog();
    }
    
    if(command == Command.CommandGetVideoConverterList) {
      getAdapter().setItems(list);
      getAdapter().notifyDataSetChanged();
    }
    else if(command == Command.CommandVideoConverterRemoveItem || command == Command.CommandVideoConverterRestartItem || command == Command.CommandVideoConverterCancelItem) {
      requestConverterList();
    }
    else if(command == Command.CommandGetVideoConverterListUpdateStatus) {
      // Only the first row is read. Both stored values start as null, so the first non-null reply
      // triggers a reload. After that, for example, a stored latestId "7" followed by "8" reloads
      // the list again.
      String newLatestId = list.get(0).get("LatestID");
      final String newTotalItems = list.get(0).get("TotalItems");
      if((newLatestId != null && !newLatestId.equals(latestId)) || (newTotalItems != null && !newTotalItems.equals(totalItems))) {
        requestConverterList();
      }
      latestId = newLatestId;
      totalItems = newTotalItems;
    }
  }
  
  @Override
  public void onResult(String errorMsg) {
    if(getActivity() == null || getActivity().isFinishing()) return;
    
    ((MainBaseActivity)getActivity()).hideProgressDialog();
    new ErrorDialog(getActivity(), errorMsg);
  }

  @Override
  public void onList(ArrayList<HashMap<String, String>> list) {
    // Expects a one-row reply for a single job. The row replaces the entry with the same ID, and
    // if no entry matches, the list is unchanged.
    HashMap<String, String> newDataItem = list.get(0);
    String id = newDataItem.get("ID");
    ArrayList<HashMap<String, String>> items = getAdapter().items;
    
    for(int a = 0; a < items.size(); a++) {
      HashMap<String, String> item = items.get(a);
      String newId = item.get("ID");
      if(newId.equals(id)) {
        // Found this id
        items.set(a, newDataItem);
        break;
      }
    }
    
    String status = newDataItem.get("Status");
    // A job still running is queued again so the next tick polls it.
    if("1".equals(status)) {
      queueStatusPoll(id);
    }
    getAdapter().notifyDataSetChanged();

  }

  private void requestConverterList() {
    ((MainBaseActivity)getActivity()).showWaitDialog();
    // Passing this as the response callback routes the reply to onResponse, or an error to
    // onResult.
    ServerClient serverClient = new ServerClient(getActivity(), this);
    serverClient.startRequest(Command.CommandGetVideoConverterList, null);
  }

  private void queueStatusPoll(String id) {
    if(!pendingIds.contains(id)) pendingIds.add(id);
    // Only one refresh timer runs at a time. Its first tick is immediate (delay 0), then one
    // follows every 5000 ms.
    if(refreshTimer != null) return;
    refreshTimer = new Timer();
    refreshTimer.schedule(new PollTask(), 0, 5000);
  }
  
  private void openProperties(String id) {
    Bundle bundle = new Bundle();
    bundle.putString("id", id);
    // item_type tells the properties screen that the ID belongs to a converter job.
    bundle.putInt("item_type", ScreenType.VIDEO_CONVERTER.ordinal());
    ((MainBaseActivity)getActivity()).showScreen(ScreenType.SERVER_ITEM_PROPERTIES, bundle);
  }

  private void requestItemStatus(String id) {
    if(getActivity() == null) return;

    // Per-job polls show no wait dialog and answer through onList via the ListCallback argument.
    ServerClient serverClient = new ServerClient(getActivity(), null);
    serverClient.requestList(id, Command.CommandGetVideoConverterList, this);
  }
  
  private void runCommand(String id, Command command) {
    ((MainBaseActivity)getActivity()).showWaitDialog();
    ServerClient serverClient = new ServerClient(getActivity(), this);
    HashMap<String, String> item = new HashMap<String, String>();
    // Commands send the job ID under lowercase "id", while list rows carry it as "ID".
    item.put("id", id);
    serverClient.startRequest(command, item);
  }

  public class ConverterAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> items;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are inflated only when no recycled view is supplied.
      if(convertView == null) {
        convertView = View.inflate(getActivity(), R.layout.video_converter_row, null);
      }
      
      View divider = convertView.findViewById(R.id.divider);
      // The first row hides its divider, and every other row shows one.
      divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

      HashMap<String, String> item = items.get(position);
      
      TextView titleView = (TextView)convertView.findViewById(com.facebook.R.id.title);
      ImageView statusIcon = (ImageView)convertView.findViewById(R.id.status_icon);
      TextView statusView = (TextView)convertView.findViewById(R.id.status);
      ProgressBar progressBar = (ProgressBar)convertView.findViewById(com.facebook.R.id.progress_bar);
      titleView.setText(item.get("Title"));
      String status = item.get("Status");
      if("-1".equals(status)) {
        statusView.setText(R.string.failed);
        statusIcon.setImageResource(R.drawable.bullet_red);
        progressBar.setVisibility(View.GONE);
      }
      else if("0".equals(status)) {
        statusView.setText(R.string.waiting2);
        statusIcon.setImageResource(R.drawable.bullet_gray);
        progressBar.setVisibility(View.GONE);
      }
      else if("1".equals(status)) {
        // Progress is parsed as an integer percentage against a max of 100. For example, "42"
        // shows the running text plus "... 42%" and fills the bar 42/100.
        String progress = item.get("Progress");
        statusView.setText(getActivity().getString(R.string.running) + "... " + progress + "%");
        statusIcon.setImageResource(R.drawable.bullet_gray);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(Integer.parseInt(progress));
        // Rendering a running row queues it too, so jobs already running on the first load start
        // polling without waiting for onList.
        queueStatusPoll(item.get("ID"));
      }
      else if("2".equals(status)) {
        statusView.setText(R.string.done);
        statusIcon.setImageResource(R.drawable.bullet_green);
        progressBar.setVisibility(View.GONE);
      }
      else if("3".equals(status)) {
        statusView.setText(R.string.cancelled);
        statusIcon.setImageResource(R.drawable.bullet_red);
        progressBar.setVisibility(View.GONE);
      }
      return convertView;
    }

    @Override
    public Object getItem(int position) {
      // Returns the position, not the row map. Callers read items directly instead.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getCount() {
      // Reports zero rows until the first list arrives.
      return items != null ? items.size() : 0;
    }
    
    public void setItems(ArrayList<HashMap<String, String>> items) {
      // Keeps the passed list itself, which onList later edits in place.
      this.items = items;
    }
  }
}
