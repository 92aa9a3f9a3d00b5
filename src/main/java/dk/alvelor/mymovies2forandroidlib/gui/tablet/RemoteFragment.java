/*
 * Shows an on-screen remote control for one media player. It takes a player to preselect from the
 * fragment arguments, or picks or asks for one from ServerTracker, then inflates a layout for that
 * target's source type and gets a DeviceRemoteController for it. Touches on tagged buttons and on
 * the direction pad store a command string in pressedKey and start timers; their tasks post
 * repeatRunnable to the handler, which sends that command to the controller until the touch ends.
 * Controller callbacks then enable or disable buttons per connection state, build a grid of custom
 * buttons, or block input with a ten-second countdown dialog, while onSwipe flips between remote
 * pages.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.details.DuneRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.gui.details.DeviceRemoteController.RemoteListener;
import dk.alvelor.mymovies2forandroidlib.gui.details.WmcRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.details.XbmcRemoteController;
import dk.alvelor.mymovies2forandroidlib.gui.database.ServerTracker;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.RemoteControlButton;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.RemoteControlDirectionButton;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.RemoteControlDirectionButton.ButtonDirection;
import dk.alvelor.mymoviesforandroidfree.R;

import app.movies.model.FileInfo;
import app.movies.model.LabelEntry;
import app.movies.model.MediaSource;
import app.movies.model.MediaSource.SourceType;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteFragment extends BaseFragment implements OnTouchListener, RemoteListener {
	
	/**
	 * Minimum horizontal drag in density-independent pixels; onSwipe multiplies it by density, so
	 * at a density of 2.0 a drag must pass 100 physical pixels to count as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	
	private ArrayList<MediaSource> appServers = new ArrayList<MediaSource>();
	/**
	 * Bound to the looper of the thread that constructs the fragment. The Timer tasks run on their
	 * own background threads and post here, so repeatRunnable and countdownRunnable run on this
	 * looper and not on the timer threads.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Shown only while a WMC controller reports WAITING_TO_ENABLED; each state callback cancels it
	 * before switching on the new state, so the next state change removes it.
	 */
	private ProgressDialog connectProgress = null;
	/**
	 * Built once per view creation by setupOverflowMenu and shown from the action-bar overflow
	 * item; the four views below come from its content and stay null if that content could not be
	 * inflated.
	 */
	private DropDownMenu overflowMenu = null;
	private TextView emptyView = null;
	
	private LinearLayout connectionStatusItem = null;
	private TextView connectionStatusText = null;
	private LinearLayout keyboardItem = null;
	private TextView keyboardItemText = null;
	
	/**
	 * Host for the per-target remote layout; it is emptied before each inflation, so only one
	 * remote layout is attached at a time.
	 */
	private RelativeLayout remoteContainer = null;
	
	/**
	 * Player the remote drives. It stays null until a preselected player is matched, a single
	 * player is found, or one is picked in the dialog; refreshRemote uses null to decide whether
	 * to look for a target at all.
	 */
	private MediaSource currentTarget = null;
	/**
	 * Replaced in createController, which clears the old controller's listener first so only the
	 * newest controller reports to this fragment.
	 */
	private DeviceRemoteController controller = null;
	/**
	 * The page marks show which flipper page is visible; pageMark3 is only set when custom buttons
	 * arrive on a non-tablet, non-simple remote, so code that uses it checks for null.
	 */
	private ViewFlipper flipper = null;
	private ImageView pageMark1 = null;
	private ImageView pageMark2 = null;
	private ImageView pageMark3 = null;
	/**
	 * The four direction buttons act as overlays on the pad: the pad listeners show the one under
	 * the finger and hide the rest.
	 */
	private RelativeLayout directionsPad = null;
	private RemoteControlDirectionButton upButton = null;
	private RemoteControlDirectionButton rightButton = null;
	private RemoteControlDirectionButton downButton = null;
	private RemoteControlDirectionButton leftButton = null;
	
	/**
	 * Set by onCustomButtons; it opens the extra swipe page in onSwipe, and on a tablet or simple
	 * remote it is the only way to swipe past page one.
	 */
	private boolean hasCustomButtons = false;
	/**
	 * True for the DUNE SIMPLE and XBMC layouts; reset on every inflation.
	 */
	private boolean isSimpleRemote = false;
	
	/**
	 * Read from display metrics in onCreate and used only to scale the swipe threshold.
	 */
	private float density = 1;
	/**
	 * Zero means no swipe in progress, so onSwipe ignores MOVE and UP; a touch that starts exactly
	 * at x 0 is treated the same way, and repeatRunnable resets it on every repeat.
	 */
	private float swipeStartX = 0;
	/**
	 * holdTimer fires one command 300 ms after a press; repeatTimer fires first at 500 ms and then
	 * every 150 ms, and is only created when none exists.
	 */
	private Timer holdTimer = null;
	private Timer repeatTimer = null;
	/**
	 * Command string sent on each repeat; set on ACTION_DOWN from a button tag or from the pad
	 * direction.
	 */
	private String pressedKey = "";
	
	/**
	 * False while the limit countdown runs; onSwipe then returns true for ACTION_DOWN events.
	 */
	private boolean notLimited = true;
	/**
	 * Starts at 10 and drops once per tick, with the first tick at 0 ms; it reaches -1 on the
	 * eleventh tick at about 10000 ms, which ends the countdown.
	 */
	private int countdownSeconds = 0;
	private Timer limitCountdownTimer = null;
	private ProgressDialog limitDialog = null;
	
	/**
	 * Copied from the fragment arguments in onCreate; refreshRemote uses them to find and connect
	 * to one specific player among the ServerTracker entries.
	 */
	private boolean hasPlayerToSelect = false;
	private SourceType playerToSelectType = SourceType.UNDEFINED;
	private String playerToSelectName = "";
	private String playerToSelectIp = "";
	private int playerToSelectPort = 0;
	
	/**
	 * Runs on uiHandler for each hold or repeat tick. Clearing swipeStartX makes onSwipe ignore
	 * the rest of a gesture once a key has started repeating, so holding a button and then lifting
	 * off-center never flips the page.
	 */
	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			swipeStartX = 0;
			if (controller != null) {
				controller.onCommand(getActivity(), pressedKey);
			}
		}
	};
	
	/**
	 * Runs once per second on uiHandler; stopLimitCountdown hides the dialog and re-enables the
	 * controller's commands once the count passes zero.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			countdownSeconds--;
			if (countdownSeconds < 0) {
				stopLimitCountdown();
			}
		}
	};
	
	/**
	 * Android fragments need a public no-argument constructor so the framework can re-create them;
	 * state comes from the arguments bundle instead.
	 */
	public RemoteFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this the fragment's onPrepareOptionsMenu is not called, and the overflow item
		// never appears.
		setHasOptionsMenu(true);
		
		density = getActivity().getResources().getDisplayMetrics().density;
		
		Bundle args = getArguments();
		if (args != null) {
			hasPlayerToSelect = args.getBoolean("has_player_to_select");
			// The source type travels as its enum ordinal, so sender and receiver must share the
			// SourceType order; a missing key reads as 0, which yields the first constant.
			playerToSelectType = SourceType.values()[args.getInt("player_to_select_type")];
			playerToSelectName = args.getString("player_to_select_name");
			playerToSelectIp = args.getString("player_to_select_ip");
			playerToSelectPort = args.getInt("player_to_select_port");
		} else {
			// Without arguments only this flag is set; the other player fields keep their defaults
			// and are never read.
			hasPlayerToSelect = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it.
		View view = inflater.inflate(R.layout.remote, container, false);
		remoteContainer = (RelativeLayout) view.findViewById(R.id.remote_layout_container);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		setupOverflowMenu();
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) {
			controller.onPause(getActivity());
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		// Clears every item already in the menu, including any the activity added, so the overflow
		// entry is the only action shown on this screen.
		menu.clear();
		final MenuItem overflowItem =
				menu.add(Menu.NONE, R.id.action_bar_btn_overflow_menu, 0, getString(R.string.menu))
					.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_overflow_menu_drawable))
					.setOnMenuItemClickListener(new OverflowItemClickListener());
		
		overflowItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * The keyboard entry depends on the current target and controller state, so it is refreshed
	 * each time just before the menu opens.
	 */
	private class OverflowItemClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			updateKeyboardItem();
			
			overflowMenu.show();
			return true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Both refreshRemote and controller.onResume are skipped when another screen is current,
		// so a resumed but hidden remote neither navigates nor connects.
		if (MainBaseActivity.getCurrentScreen() != ScreenType.REMOTE) {
			return;		//wrong screen
		}
		
		refreshRemote();
		if (controller != null) {
			controller.onResume(getActivity());
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only views with a String tag repeat; the tag is the command sent. Untagged views fall
		// through and keep their normal touch handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			String key = (String) v.getTag();
			if (key != null) {
				pressedKey = key;
				// A new holdTimer starts on every press; repeatTimer is shared. Holding one second
				// sends commands at about 300, 500, 650, 800 and 950 ms.
				holdTimer = new Timer();
				holdTimer.schedule(new KeyRepeatTask(), 300);
				if (repeatTimer == null) {
					repeatTimer = new Timer();
					repeatTimer.schedule(new KeyRepeatTask(), 500, 150);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
		} else {
			// UP, CANCEL and any other action stop the repeating timer.
			cancelRepeatTimer();
		}
		// Returning false lets the touched view run its own touch handling, such as pressed state
		// and clicks, after this listener.
		return false;
	}
	/**
	 * Runs on a Timer thread, so it only posts repeatRunnable to the handler instead of touching
	 * the controller or views itself.
	 */
	private class KeyRepeatTask extends TimerTask {
		@Override
		public void run() {
			uiHandler.post(repeatRunnable);
		}
	}
	
	private void refreshRemote() {
		Activity activity = getActivity();
		
		// With the remote turned off in preferences (default off) the screen navigates to the
		// collection view and nothing else runs.
		if (!PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("key_remote_enable", false)) {
			((MainBaseActivity)getActivity()).navigateTo(ScreenType.COLLECTION_VIEW);
			return;
		}
		
		// hasPlayerToSelect is only set in onCreate, so every resume on the REMOTE screen repeats
		// this lookup and reconnects to the matched player.
		if (hasPlayerToSelect) {
			remoteContainer.removeAllViews();
			currentTarget = findMatchingTarget(playerToSelectType,
											   playerToSelectName,
											   playerToSelectIp,
											   playerToSelectPort);
			if (currentTarget != null) {
				connectTo(currentTarget);
			}
		}
		
		// Reached when nothing was preselected or no match was found. Example: with one player it
		// connects without asking, with two it opens the picker, and with none only the empty view
		// shows.
		if (currentTarget == null) {
			remoteContainer.removeAllViews();
			List<MediaSource> targets = ServerTracker.getInstance().getAllPlayers();
			if (targets.size() > 1) {
				emptyView.setVisibility(View.GONE);
				showTargetPicker();
			} else if (targets.size() == 1) {
				emptyView.setVisibility(View.GONE);
				currentTarget = targets.get(0);
				connectTo(currentTarget);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The layout is inflated before the controller is created, so the views that the state
	 * callbacks enable and disable already exist when the controller starts reporting.
	 */
	private void connectTo(MediaSource target) {
		inflateRemoteLayout(target);
		createController(target);
	}
	
	/**
	 * WMC servers are matched by address and port, with the address in getAddress and the port in
	 * getPort. Dune and XBMC players are matched by address in getAddress and by name. Manual
	 * entries are searched before discovered ones, so a manual entry wins when both match.
	 */
	private MediaSource findMatchingTarget(SourceType type, String name, String ip, int port) {
		// Each type checks its two ServerTracker lists in turn and returns the first entry that
		// matches.
		if (type == MediaSource.SourceType.WMC) {
			for (LabelEntry entry : ServerTracker.getInstance().getManualServers()) {
				if (entry.getAddress().equals(ip)
						&& entry.getPort() == port) {
					return entry;
				}
			}
			for (LabelEntry entry : ServerTracker.getInstance().getDiscoveredWmcServers()) {
				if (entry.getAddress().equals(ip)
						&& entry.getPort() == port) {
					return entry;
				}
			}
		} else if (type == MediaSource.SourceType.DUNE) {
			for (FileInfo dune : ServerTracker.getInstance().getDunePlayers()) {
				if (dune.getAddress().equals(ip) && dune.getName().equals(name)) {
					return dune;
				}
			}
			for (FileInfo dune : ServerTracker.getInstance().getDuneBridgePlayers()) {
				if (dune.getAddress().equals(ip) && dune.getName().equals(name)) {
					return dune;
				}
			}
		} else if (type == MediaSource.SourceType.XBMC) {
			for (FileInfo xbmc : ServerTracker.getInstance().getXbmcPlayers()) {
				if (xbmc.getAddress().equals(ip) && xbmc.getName().equals(name)) {
					return xbmc;
				}
			}
			for (FileInfo xbmc : ServerTracker.getInstance().getDiscoveredXbmcPlayers()) {
				if (xbmc.getAddress().equals(ip) && xbmc.getName().equals(name)) {
					return xbmc;
				}
			}
		}
		// Any other source type, or no match in either list, gives null, which sends refreshRemote
		// on to its choice among all players.
		return null;
	}
	
	/**
	 * Timer.cancel stops later runs, but a repeatRunnable already posted to the handler still runs
	 * once. Nulling the field lets the next press create a fresh repeat timer.
	 */
	private void cancelRepeatTimer() {
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}
	
	/**
	 * Only onSwipe calls this, so a drag past the threshold also drops a pending 300 ms hold
	 * command.
	 */
	private void cancelHoldTimer() {
		if (holdTimer != null) {
			holdTimer.cancel();
			holdTimer = null;
		}
	}
	
	private void setupOverflowMenu() {
		overflowMenu = new DropDownMenu(getActivity());
		View menuView = overflowMenu.inflateContent(R.layout.drop_down_menu_remote_overflow, null);
		// When the content cannot be inflated, listeners and width are skipped, and the status and
		// keyboard views stay null.
		if (menuView == null) {
			return;
		}
		
		connectionStatusItem = (LinearLayout) menuView.findViewById(R.id.menu_item_connection_status);
		connectionStatusText = (TextView) menuView.findViewById(R.id.menu_item_connection_status_text);
		keyboardItem = (LinearLayout) menuView.findViewById(R.id.menu_item_show_keyboard);
		keyboardItemText = (TextView) menuView.findViewById(R.id.menu_item_show_keyboard_text);
		
		// Shared by both menu entries; the menu is dismissed after either action.
		OnClickListener overflowClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.menu_item_connection_status) {
					showTargetPicker();
				} else if (id == R.id.menu_item_show_keyboard) {
					openMouseKeyboard();
				}
				
				overflowMenu.dismiss();
			}
		};
		
		connectionStatusItem.setOnClickListener(overflowClickListener);
		keyboardItem.setOnClickListener(overflowClickListener);
		
		// Width follows the current orientation: the short screen side in portrait, the long side
		// otherwise, minus padding on both sides. Example: long side 1280 and padding 16 give
		// 1248.
		int itemWidth =  MyMoviesApp.screenShortSide;
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			itemWidth = MyMoviesApp.screenLongSide;
		}
		int padding= (int)getResources().getDimension(R.dimen.overflow_menu_padding);
		overflowMenu.setPopupWidth(itemWidth - padding*2);
	}
	
	private void showTargetPicker() {
		// The list is read once and captured by the dialog, so a click index always refers to the
		// list shown, even if ServerTracker changes meanwhile.
		final List<MediaSource> targets = ServerTracker.getInstance().getAllPlayers();
		
		if (targets.size() > 0) {
			CharSequence[] items = new CharSequence[targets.size()];
			
			for (int i = 0; i < items.length; i++) {
				items[i] = targets.get(i).getName();
			}
			
			
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.select_target)
			.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0 && which < targets.size()) {
						currentTarget = targets.get(which);
						connectTo(currentTarget);
					}
					
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create()
			.show();
			
		} else {
			// With no players at all, the dialog offers a way to the remote settings screen to add
			// one by hand.
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.select_target)
			.setMessage(R.string.no_hosts_or_players_found)
			.setPositiveButton(R.string.add_manually, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MainBaseActivity)getActivity()).navigateTo(ScreenType.REMOTE_SETTINGS);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.show();
		}
	}
	
	/**
	 * Runs on a Timer thread and only posts countdownRunnable to the handler.
	 */
	private class LimitCountdownTask extends TimerTask {
		@Override
		public void run() {
			uiHandler.post(countdownRunnable);
		}
	}
	
	private void startLimitCountdown() {
		// A timeout that arrives while a countdown is running neither restarts it nor resets the
		// ten seconds.
		if (limitCountdownTimer != null) {
			return;
		}
		countdownSeconds = 10;
		notLimited = false;
		if (limitDialog == null) {
			// Indeterminate and not cancelable, and closed to outside touches below, so only
			// stopLimitCountdown removes it.
			limitDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.remote_limit), true, false);
			limitDialog.setCanceledOnTouchOutside(false);
		}
		limitCountdownTimer = new Timer();
		// First tick at 0 ms, then one per second.
		limitCountdownTimer.schedule(new LimitCountdownTask(), 0, 1000);
	}
	
	/**
	 * Called from countdownRunnable once the count passes zero; it ends the blocking state and
	 * tells the controller to accept commands again.
	 */
	private void stopLimitCountdown() {
		if (limitCountdownTimer != null) {
			limitCountdownTimer.cancel();
			limitCountdownTimer = null;
		}
		if (limitDialog != null) {
			limitDialog.dismiss();
			limitDialog = null;
		}
		notLimited = true;
		controller.enableCommands();
	}
	
	/**
	 * Controller callback; the ten-second block starts here.
	 */
	@Override
	public void onConnectionTimeout() {
		startLimitCountdown();
	}
	
	@Override
	public ScreenType getSettingType() {
		return ScreenType.REMOTE;
	}
	
	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.REMOTE_ITEM;
	}
	
	@Override
	public boolean isCustomizable() {
		return true;
	}
	
	@Override
	public int getPhoneOrientation() {
		return 1;
	}
	
	@Override
	public int getTitleResId() {
		return R.string.tab_remote;
	}
	
	/**
	 * Picks a layout by source type; DUNE targets choose SIMPLE, MEDIUM or full by their
	 * DunePlayerType. With attachToRoot true, inflate returns remoteContainer itself, so mainView
	 * is the container and later lookups search the whole inflated remote.
	 */
	private void inflateRemoteLayout(MediaSource target) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		remoteContainer.removeAllViews();
		
		View mainView = null;
		isSimpleRemote = false;
		
		if (target.getSourceType() == SourceType.WMC) {
			mainView = inflater.inflate(R.layout.remote_wmc, remoteContainer, true);
		} else if (target.getSourceType() == SourceType.DUNE) {
			FileInfo dune = (FileInfo) target;
			if (ServerTracker.DunePlayerType.fromType(dune.getDuneType()) == ServerTracker.DunePlayerType.SIMPLE) {
				mainView = inflater.inflate(R.layout.remote_dune_simple, remoteContainer, true);
				isSimpleRemote = true;
			} else  if (ServerTracker.DunePlayerType.fromType(dune.getDuneType()) == ServerTracker.DunePlayerType.MEDIUM) {
				mainView = inflater.inflate(R.layout.remote_dune_medium, remoteContainer, true);
			} else {
				mainView = inflater.inflate(R.layout.remote_dune_full, remoteContainer, true);
			}
		} else if (target.getSourceType() == SourceType.XBMC) {
			mainView = inflater.inflate(R.layout.remote_xbmc, remoteContainer, true);
			isSimpleRemote = true;
		}
		
		// Any other source type leaves the container empty and skips view binding, though
		// connectTo still creates a controller.
		if (mainView == null) {
			return;
		}
		
		attachRemoteView(target, mainView);
	}
	
	private void attachRemoteView(MediaSource target, View mainView) {
		flipper = (ViewFlipper) mainView.findViewById(R.id.flipper);
		pageMark1 = (ImageView) mainView.findViewById(R.id.page_mark1);
		pageMark2 = (ImageView) mainView.findViewById(R.id.page_mark2);
		
		// Every button in the new layout gets this fragment as touch listener, so its tag becomes
		// pressedKey on press.
		setButtonsTouchListener(remoteContainer);
		
		// The three pad binders differ only in the command strings they send and in whether a
		// missing pad is tolerated.
		if (target.getSourceType() == SourceType.WMC) {
			bindDirectionPadNamed(mainView);
		} else if (target.getSourceType() == SourceType.DUNE) {
			bindDirectionPadCodes(mainView);
		} else if (target.getSourceType() == SourceType.XBMC) {
			bindDirectionPadKeys(mainView);
		}
	}
	
	/**
	 * Walks the view tree depth-first; RemoteControlButton and Button views get the listener, and
	 * other ViewGroups are searched in turn.
	 */
	private void setButtonsTouchListener(ViewGroup parentView) {
		if (parentView == null) {
			return;
		}
		
		int count = parentView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parentView.getChildAt(i);
			if (child instanceof RemoteControlButton) {
				child.setOnTouchListener(this);
			} else if (child instanceof Button) {
				child.setOnTouchListener(this);
			} else if (child instanceof ViewGroup) {
				setButtonsTouchListener((ViewGroup)child);
			}
		}
	}
	
	/**
	 * Binds the pad for WMC layouts with word commands. The direction buttons are looked up after
	 * the listener is set; that is enough because the listener reads them only when a touch
	 * arrives.
	 */
	private void bindDirectionPadNamed(View mainView) {
		directionsPad = (RelativeLayout) mainView.findViewById(R.id.remote_directions_button);
		directionsPad.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent motionEvent) {
				ButtonDirection direction = directionAt(view, motionEvent.getX(), motionEvent.getY());
				
				final RelativeLayout mButton;
				String mCommand = "";
				switch (direction) {
				case UP:
					mButton = upButton;
					mCommand = "Up";
					break;
				case LEFT:
					mButton = leftButton;
					mCommand = "Left";
					break;
				case RIGHT:
					mButton = rightButton;
					mCommand = "Right";
					break;
				case DOWN:
					mButton = downButton;
					mCommand = "Down";
					break;
				// Touches outside the four triangles change no overlay; the repeat stops only once
				// the finger lifts or the gesture is cancelled.
				default:
					if (motionEvent.getAction() != MotionEvent.ACTION_DOWN
							&& motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
						cancelRepeatTimer();
					}
					return true;
				}
				
				// Equality here compares the view objects, so exactly the button under the finger
				// stays visible while the finger is down or moving.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
						|| motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
					mButton.setVisibility(View.VISIBLE);
					if (!upButton.equals(mButton)) {
						upButton.setVisibility(View.GONE);
					}
					if (!rightButton.equals(mButton)) {
						rightButton.setVisibility(View.GONE);
					}
					if (!downButton.equals(mButton)) {
						downButton.setVisibility(View.GONE);
					}
					if (!leftButton.equals(mButton)) {
						leftButton.setVisibility(View.GONE);
					}
					
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					
					upButton.setVisibility(View.GONE);
					rightButton.setVisibility(View.GONE);
					downButton.setVisibility(View.GONE);
					leftButton.setVisibility(View.GONE);
				}
				
				// The highlight follows the finger on MOVE, but pressedKey is only set on DOWN, so
				// sliding to another direction keeps sending the first direction's command.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					pressedKey = mCommand;
					holdTimer = new Timer();
					holdTimer.schedule(new KeyRepeatTask(), 300);
					if (repeatTimer == null) {
						repeatTimer = new Timer();
						repeatTimer.schedule(new KeyRepeatTask(), 500, 150);
					}
				} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
				} else {
					cancelRepeatTimer();
				}
				
				// Returning true consumes ACTION_DOWN, which is needed for the pad to keep
				// receiving the MOVE and UP events of the same gesture.
				return true;
			}
		});
		upButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_up);
		rightButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_right);
		downButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_down);
		leftButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_left);
	}
	
	private void bindDirectionPadCodes(View mainView) {
		directionsPad = (RelativeLayout) mainView.findViewById(R.id.remote_directions_button);
		// Unlike the other binders this one tolerates a DUNE layout without a pad, and returns
		// before the direction buttons are looked up.
		if (directionsPad == null) {
			return;
		}
		directionsPad.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent motionEvent) {
				ButtonDirection direction = directionAt(view, motionEvent.getX(), motionEvent.getY());
				
				final RelativeLayout mButton;
				String mCommand = "";
				switch (direction) {
				case UP:
					mButton = upButton;
					mCommand = "EA15BF00";
					break;
				case LEFT:
					mButton = leftButton;
					mCommand = "E817BF00";
					break;
				case RIGHT:
					mButton = rightButton;
					mCommand = "E718BF00";
					break;
				case DOWN:
					mButton = downButton;
					mCommand = "E916BF00";
					break;
				default:
					if (motionEvent.getAction() != MotionEvent.ACTION_DOWN
							&& motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
						cancelRepeatTimer();
					}
					return true;
				}
				
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
						|| motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
					mButton.setVisibility(View.VISIBLE);
					if(!upButton.equals(mButton)) {
						upButton.setVisibility(View.GONE);
					}
					if(!rightButton.equals(mButton)) {
						rightButton.setVisibility(View.GONE);
					}
					if(!downButton.equals(mButton)) {
						downButton.setVisibility(View.GONE);
					}
					if(!leftButton.equals(mButton)) {
						leftButton.setVisibility(View.GONE);
					}
					
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					
					upButton.setVisibility(View.GONE);
					rightButton.setVisibility(View.GONE);
					downButton.setVisibility(View.GONE);
					leftButton.setVisibility(View.GONE);
				}
				
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					pressedKey = mCommand;
					holdTimer = new Timer();
					holdTimer.schedule(new KeyRepeatTask(), 300);
					if (repeatTimer == null) {
						repeatTimer = new Timer();
						repeatTimer.schedule(new KeyRepeatTask(), 500, 150);
					}
				} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
				} else {
					cancelRepeatTimer();
				}
				
				return true;
			}
		});
		upButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_up);
		rightButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_right);
		downButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_down);
		leftButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_left);
		
	}
	
	/**
	 * Binds the pad for XBMC layouts with lower-case word commands; otherwise the same as the
	 * other two binders.
	 */
	private void bindDirectionPadKeys(View mainView) {
		directionsPad = (RelativeLayout) mainView.findViewById(R.id.remote_directions_button);
		directionsPad.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent motionEvent) {
				ButtonDirection direction = directionAt(view, motionEvent.getX(), motionEvent.getY());
				
				final RelativeLayout mButton;
				String mCommand = "";
				switch (direction) {
				case UP:
					mButton = upButton;
					mCommand = "up";
					break;
				case LEFT:
					mButton = leftButton;
					mCommand = "left";
					break;
				case RIGHT:
					mButton = rightButton;
					mCommand = "right";
					break;
				case DOWN:
					mButton = downButton;
					mCommand = "down";
					break;
				default:
					if (motionEvent.getAction() != MotionEvent.ACTION_DOWN
							&& motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
						cancelRepeatTimer();
					}
					return true;
				}
				
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
						|| motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
					mButton.setVisibility(View.VISIBLE);
					if(!upButton.equals(mButton)) {
						upButton.setVisibility(View.GONE);
					}
					if(!rightButton.equals(mButton)) {
						rightButton.setVisibility(View.GONE);
					}
					if(!downButton.equals(mButton)) {
						downButton.setVisibility(View.GONE);
					}
					if(!leftButton.equals(mButton)) {
						leftButton.setVisibility(View.GONE);
					}
					
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					
					upButton.setVisibility(View.GONE);
					rightButton.setVisibility(View.GONE);
					downButton.setVisibility(View.GONE);
					leftButton.setVisibility(View.GONE);
				}
				
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					pressedKey = mCommand;
					holdTimer = new Timer();
					holdTimer.schedule(new KeyRepeatTask(), 300);
					if (repeatTimer == null) {
						repeatTimer = new Timer();
						repeatTimer.schedule(new KeyRepeatTask(), 500, 150);
					}
				} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
					
				} else {
					cancelRepeatTimer();
				}
				
				return true;
			}
		});
		upButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_up);
		rightButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_right);
		downButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_down);
		leftButton = (RemoteControlDirectionButton) mainView.findViewById(R.id.remote_direction_button_left);
	}
	
	/**
	 * Twice the signed area of the triangle p1 p2 p3; its sign tells on which side of the line
	 * from p2 to p3 the point p1 lies.
	 */
	private float triangleSign(final Point p1, final Point p2, final Point p3) {
		return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
	}
	
	/**
	 * Splits the pad into four triangles by its diagonals, which meet at the centre, and tests
	 * each in turn. A point is inside when all three edge tests agree. Example, 100 by 100 pad,
	 * touch at (50,10): the UP tests give 1000, 2000 and 2000, all not below zero, so UP is
	 * returned. A point on a shared diagonal goes to the earlier triangle in the order up, right,
	 * down, left.
	 */
	private ButtonDirection directionAt(View view, float x, float y) {
		final Point pt = new Point((int)x, (int)y);
		boolean up1 = false;
		boolean up2 = false;
		boolean up3 = false;
		boolean right1 = false;
		boolean right2 = false;
		boolean right3 = false;
		boolean down1 = false;
		boolean down2 = false;
		boolean down3 = false;
		boolean left1 = false;
		boolean left2 = false;
		boolean left3 = false;
		
		/* UP */
		final Point p1_up = new Point(0, 0);
		final Point p2_up = new Point(view.getWidth(), 0);
		final Point p3_up = new Point(view.getWidth() / 2, view.getHeight() / 2);
		up1 = triangleSign(pt, p1_up, p2_up) < 0;
		up2 = triangleSign(pt, p2_up, p3_up) < 0;
		up3 = triangleSign(pt, p3_up, p1_up) < 0;
		if (up1 == up2 && up2 == up3) {
			return ButtonDirection.UP;
		}
		
		/* RIGHT */
		final Point p1_right = new Point(view.getWidth(), 0);
		final Point p2_right = new Point(view.getWidth(), view.getHeight());
		final Point p3_right = new Point(view.getWidth() / 2, view.getHeight() / 2);
		right1 = triangleSign(pt, p1_right, p2_right) < 0;
		right2 = triangleSign(pt, p2_right, p3_right) < 0;
		right3 = triangleSign(pt, p3_right, p1_right) < 0;
		if (right1 == right2 && right2 == right3) {
			return ButtonDirection.RIGHT;
		}
		
		/* DOWN */
		final Point p1_down = new Point(view.getWidth(), view.getHeight());
		final Point p2_down = new Point(0, view.getHeight());
		final Point p3_down = new Point(view.getWidth() / 2, view.getHeight() / 2);
		down1 = triangleSign(pt, p1_down, p2_down) < 0;
		down2 = triangleSign(pt, p2_down, p3_down) < 0;
		down3 = triangleSign(pt, p3_down, p1_down) < 0;
		if (down1 == down2 && down2 == down3) {
			return ButtonDirection.DOWN;
		}
		
		/* LEFT */
		final Point p1_left = new Point(0, 0);
		final Point p2_left = new Point(0, view.getHeight());
		final Point p3_left = new Point(view.getWidth() / 2, view.getHeight() / 2);
		left1 = triangleSign(pt, p1_left, p2_left) < 0;
		left2 = triangleSign(pt, p2_left, p3_left) < 0;
		left3 = triangleSign(pt, p3_left, p1_left) < 0;
		if (left1 == left2 && left2 == left3) {
			return ButtonDirection.LEFT;
		}
		
		// Reached when the touch lies outside the view bounds. The pad listeners return early on
		// UNDEFINED, and only stop the key repeat there when the finger lifts or the touch ends.
		return ButtonDirection.UNDEFINED;
	}
	
	/**
	 * Page indices run 0 to 2. A leftward swipe moves 0 to 1 on a non-simple phone remote or when
	 * custom buttons exist, and 1 to 2 only on a non-simple phone remote with custom buttons; a
	 * rightward swipe moves 2 to 1 or 1 to 0. Example, density 2 and start 400: ending at 250 is a
	 * 150-pixel leftward swipe, past the 100 needed.
	 */
	public boolean onSwipe(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			swipeStartX = event.getX();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Once the drag passes the threshold, both the pending hold and the repeat are
			// cancelled, so swiping over a button does not keep firing its command.
			if (swipeStartX != 0) {
				if (Math.abs(swipeStartX - event.getX()) > SWIPE_MIN_DISTANCE*density) {
					cancelRepeatTimer();
					cancelHoldTimer();
				}
			}
			break;
			
		case MotionEvent.ACTION_UP:
			// The flipper is null until a layout with one has been bound.
			if (flipper== null) {
				return false;
			}
			if (swipeStartX != 0) {
				float end = event.getX();
				if (swipeStartX - end > SWIPE_MIN_DISTANCE*density
						&& flipper.getDisplayedChild() == 0
						&& ((!getActivity().getResources().getBoolean(R.bool.isTablet)
						&& !isSimpleRemote)
						|| hasCustomButtons)) {
					cancelRepeatTimer();
					flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
					flipper.showNext();
					setPageMarks(2);
				} else if (swipeStartX - end < -SWIPE_MIN_DISTANCE*density
						&& flipper.getDisplayedChild() == 1) {
					cancelRepeatTimer();
					flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
					flipper.showPrevious();
					setPageMarks(1);
				} else if (swipeStartX - end > SWIPE_MIN_DISTANCE*density
						&& flipper.getDisplayedChild() == 1
						&& hasCustomButtons
						&& !getActivity().getResources().getBoolean(R.bool.isTablet)
						&& !isSimpleRemote) {
					cancelRepeatTimer();
					flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_out));
					flipper.showNext();
					setPageMarks(3);
				} else if (swipeStartX - end < -SWIPE_MIN_DISTANCE*density
						&& flipper.getDisplayedChild() == 2) {
					cancelRepeatTimer();
					flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
					flipper.showPrevious();
					setPageMarks(2);
				}
			}
			break;
		}
		// Only ACTION_DOWN during the limit countdown gives true; every other case, including a
		// page flip, gives false.
		return !notLimited && event.getAction() == MotionEvent.ACTION_DOWN;
	}
	
	/**
	 * Page numbers here are one-based, unlike the flipper's zero-based child index; pageMark3
	 * exists only once custom buttons added a third page.
	 */
	private void setPageMarks(int page) {
		switch (page) {
		case 1:
			pageMark1.setImageResource(R.drawable.page_mark_on);
			pageMark2.setImageResource(R.drawable.page_mark_off);
			if (pageMark3 != null) {
				pageMark3.setImageResource(R.drawable.page_mark_off);
			}
			break;
			
		case 2:
			pageMark1.setImageResource(R.drawable.page_mark_off);
			pageMark2.setImageResource(R.drawable.page_mark_on);
			if (pageMark3 != null) {
				pageMark3.setImageResource(R.drawable.page_mark_off);
			}
			break;
			
		case 3:
			pageMark1.setImageResource(R.drawable.page_mark_off);
			pageMark2.setImageResource(R.drawable.page_mark_off);
			if (pageMark3 != null) {
				pageMark3.setImageResource(R.drawable.page_mark_on);
			}
			break;
		}
	}
	
	/**
	 * Disabling the pad also stops its touch listener, since Android does not call an
	 * OnTouchListener on a disabled view. The four direction overlays are all shown when disabled
	 * and all hidden when enabled.
	 */
	private void setControlsEnabled(boolean enabled) {
		if (directionsPad != null) {
			directionsPad.setEnabled(enabled);
		}
		if (upButton != null) {
			upButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
		if (rightButton != null) {
			rightButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
		if (downButton != null) {
			downButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
		if (leftButton != null) {
			leftButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Dispatches on the controller's class; a controller of any other class is ignored.
	 */
	@Override
	public void onStateChanged(DeviceRemoteController controller,
			ConnectionState oldState,
			ConnectionState newState,
			String errorInfo) {
		if (controller instanceof WmcRemoteController) {
			onWmcStateChanged((WmcRemoteController)controller, oldState, newState);
		} else if (controller instanceof DuneRemoteController) {
			onDuneStateChanged((DuneRemoteController)controller, oldState, newState);
		} else if (controller instanceof XbmcRemoteController) {
			onXbmcStateChanged((XbmcRemoteController)controller, oldState, newState);
		}
	}
	
	private void onWmcStateChanged(WmcRemoteController controller,
			ConnectionState oldState,
			ConnectionState newState) {
		// WMC controllers are expected to hold a LabelEntry device.
		LabelEntry target = (LabelEntry) controller.getDevice();
		
		// Any waiting dialog is closed first, so it only lasts until the next state report.
		if (connectProgress != null) {
			connectProgress.cancel();
			connectProgress = null;
		}
		
		switch (newState) {
		case DISCONNECTED_BUT_TRYING_TO_CONNECT:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			setButtonsEnabled(remoteContainer, false);
			setControlsEnabled(false);
			break;
			
		case TRYING_TO_CONNECT:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			setButtonsEnabled(remoteContainer, false);
			setControlsEnabled(false);
			break;
			
		case CONNECTED_AND_ENABLED:
			setButtonsEnabled(remoteContainer, true);
			setControlsEnabled(true);
			break;
			
		// Connected but not enabled: only buttons tagged "Home" and "Power" stay usable, and the
		// pad is disabled.
		case CONNECTED_BUT_DISABLED:
			connectionStatusText.setText(getString(R.string.connected_to) + " " + target.getName());
			List<String> wmNames = new ArrayList<String>();
			wmNames.add("Home");
			wmNames.add("Power");
			setButtonsEnabledByTag(remoteContainer, wmNames);
			setControlsEnabled(false);
			break;
			
		// The dialog stays until the next state callback cancels it above.
		case WAITING_TO_ENABLED:
			if (connectProgress == null) {
				connectProgress = ProgressDialog.show(getActivity(), "",
						getString(R.string.waiting_wmc_start), true, false);
				connectProgress.setCanceledOnTouchOutside(false);
			}
			break;
		}
	}
	
	private void onDuneStateChanged(DuneRemoteController controller,
			ConnectionState oldState,
			ConnectionState newState) {
		FileInfo target = (FileInfo) controller.getDevice();
		// With no device this returns before the waiting dialog is cancelled and before any view
		// is touched.
		if (target == null) {
			return;
		}
		
		if (connectProgress != null) {
			connectProgress.cancel();
			connectProgress = null;
		}
		
		switch (newState) {
		case DISCONNECTED_BUT_TRYING_TO_CONNECT:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			connectionStatusText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			// While not connected, only the one button with this tag stays enabled and the pad is
			// disabled; the sleeping and connected-but-disabled states below keep the same single
			// button.
			List<String> namesDisconnected = new ArrayList<String>();
			namesDisconnected.add("BC43BF00");
			setButtonsEnabledByTag(remoteContainer, namesDisconnected);
			setControlsEnabled(false);
			break;
			
		case TRYING_TO_CONNECT:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			connectionStatusText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			List<String> namesConnecting = new ArrayList<String>();
			namesConnecting.add("BC43BF00");
			setButtonsEnabledByTag(remoteContainer, namesConnecting);
			setControlsEnabled(false);
			break;
			
		case CONNECTED_AND_ENABLED:
			connectionStatusText.setText(getString(R.string.connected_to) + " " + target.getName());
			connectionStatusText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));
			setButtonsEnabled(remoteContainer, true);
			setControlsEnabled(true);
			break;
			
		case CONNECTED_BUT_DISABLED:
			connectionStatusText.setText(getString(R.string.connected_to) + " " + target.getName());
			connectionStatusText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.remote_control_dune_c_button_enabledColor));
			List<String> dunePowerOff = new ArrayList<String>();
			dunePowerOff.add("BC43BF00");
			setButtonsEnabledByTag(remoteContainer, dunePowerOff);
			setControlsEnabled(false);
			break;
			
		case SERVER_SLEEPS:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			connectionStatusText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			List<String> dunePowerOn = new ArrayList<String>();
			dunePowerOn.add("BC43BF00");
			setButtonsEnabledByTag(remoteContainer, dunePowerOn);
			setControlsEnabled(false);
			break;
		}
		
		// Checked after the state switch, so a missing network overrides any state: a null tag
		// list disables every RemoteControlButton, and the pad is disabled too.
		if (!AppUtils.isNetworkAvailable((Context) getActivity())) {
			List<String> networkOff = null;
			setButtonsEnabledByTag(remoteContainer, networkOff);
			setControlsEnabled(false);
		}
	}
	
	private void onXbmcStateChanged(XbmcRemoteController controller,
			ConnectionState oldState,
			ConnectionState newState) {
		FileInfo target = (FileInfo) controller.getDevice();
		
		if (connectProgress != null) {
			connectProgress.cancel();
			connectProgress = null;
		}
		
		// Both disconnected states share one branch; CONNECTED_BUT_DISABLED and SERVER_SLEEPS
		// leave the buttons as they were, though the waiting dialog has already been cancelled.
		switch (newState) {
		case DISCONNECTED_BUT_TRYING_TO_CONNECT:
		case TRYING_TO_CONNECT:
			connectionStatusText.setText(getString(R.string.not_connected_controlling) + " " + target.getName());
			setButtonsEnabled(remoteContainer, false);
			setControlsEnabled(false);
			break;
			
		case CONNECTED_AND_ENABLED:
			connectionStatusText.setText(getString(R.string.connected_to) + " " + target.getName());
			setButtonsEnabled(remoteContainer, true);
			setControlsEnabled(true);
			break;
			
		case CONNECTED_BUT_DISABLED:
			break;
			
		case SERVER_SLEEPS:
			break;
		}
	}
	
	/**
	 * Only RemoteControlButton views change; other views found while walking the tree are left as
	 * they are.
	 */
	private void setButtonsEnabled(ViewGroup parentView, boolean enabled) {
		if (parentView == null) {
			return;
		}
		
		int count = parentView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parentView.getChildAt(i);
			if (child instanceof RemoteControlButton) {
				RemoteControlButton button = (RemoteControlButton)child;
				button.setEnabled(enabled);
			} else if (child instanceof ViewGroup) {
				setButtonsEnabled((ViewGroup)child, enabled);
			}
		}
	}
	
	/**
	 * Acts as a whitelist over the whole tree. Example: tags "Home" and "Power" enable a button
	 * tagged "Home" and disable one tagged "Up"; an untagged button is never in the list, and a
	 * null list disables all.
	 */
	private void setButtonsEnabledByTag(ViewGroup parentView, List<String> tags) {
		if (parentView == null) {
			return;
		}
		
		int count = parentView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parentView.getChildAt(i);
			if (child instanceof RemoteControlButton) {
				RemoteControlButton button = (RemoteControlButton)child;
				String btnName = (String) button.getTag();
				if (tags != null) {
					if (tags.contains(btnName)) {
						button.setEnabled(true);
					} else {
						button.setEnabled(false);
					}
				} else {
					button.setEnabled(false);
				}
			} else if (child instanceof ViewGroup) {
				setButtonsEnabledByTag((ViewGroup)child, tags);
			}
		}
	}
	
	private void openMouseKeyboard() {
		// Only LabelEntry targets open the mouse and keyboard screen, which receives the target
		// address under the key "IP".
		if (currentTarget != null && currentTarget instanceof LabelEntry) {
			LabelEntry wmcServer = (LabelEntry) currentTarget;
			
			Bundle args = new Bundle();
			args.putString("IP", wmcServer.getAddress());
			
			((MainBaseActivity)getActivity()).showScreen(ScreenType.REMOTE_MOUSE_AND_KEYBOARD, args);
		}
	}
	
	private void updateKeyboardItem() {
		// Enabled only for a WMC target whose controller is CONNECTED_AND_ENABLED; with no target
		// or controller the item keeps its last state.
		if (currentTarget != null && controller != null) {
			if (currentTarget.getSourceType() == SourceType.WMC &&
					controller.getState() == ConnectionState.CONNECTED_AND_ENABLED) {
				keyboardItemText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
				keyboardItem.setEnabled(true);
			} else {
				keyboardItemText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_5Color));
				keyboardItem.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds a scrolling grid of custom buttons, one header per run of entries with the same
	 * "Group" value, and places it in the activity's custom buttons screen. Columns follow from
	 * the screen width in the current orientation and a fixed frame per button.
	 */
	@Override
	public void onCustomButtons(DeviceRemoteController controller, ArrayList<HashMap<String, String>> temp) {
		LinearLayout customButtonsLayout = new LinearLayout(getActivity());
		customButtonsLayout.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		customButtonsLayout.setOrientation(LinearLayout.VERTICAL);
		customButtonsLayout.setPadding(0,
				(int)getResources().getDimension(R.dimen.lists_divider_padding),
				0,
				0);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout rowLayout = null;
		
		int screenWidth = MyMoviesApp.screenShortSide;
		if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = MyMoviesApp.screenLongSide;
		}
		// Sizes scale from 160 dpi. Example at densityDpi 320: button 140, padding 20, frame 180;
		// a width of 1200 fits 6 columns and leaves (1200 - 1080) / 2 = 60 as left margin.
		int buttonSize = 70 * MyMoviesApp.densityDpi / 160;
		int horizontalPadding = 10 * MyMoviesApp.densityDpi / 160;
		int btnFrameWidth = buttonSize + 2 * horizontalPadding;
		int columns = screenWidth / btnFrameWidth;
		int leftMargin = (screenWidth - columns * btnFrameWidth) / 2;
		
		int col = 0;
		String group = "";
		
		for (HashMap<String, String> hashMap : temp) {
			// Groups are compared with the previous entry only, so entries of one group that are
			// not adjacent get separate headers.
			if (!group.equals((String)hashMap.get("Group"))) {
				// Closing a row on a group change gives it bottom padding before it is added below
				// the previous header.
				if (rowLayout != null) {
					rowLayout.setPadding(leftMargin,
							horizontalPadding,
							leftMargin,
							horizontalPadding);
					customButtonsLayout.addView(rowLayout);
				}
				TextView groupText = new TextView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
				params.bottomMargin = (int)getResources().getDimension(R.dimen.lists_divider_padding);
				groupText.setLayoutParams(params);
				groupText.setBackgroundColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
				groupText.setPadding(0,
						(int)getResources().getDimension(R.dimen.lists_divider_padding),
						0,
						(int)getResources().getDimension(R.dimen.lists_divider_padding));
				groupText.setGravity(Gravity.CENTER);
				groupText.setText((String)hashMap.get("Group"));
				customButtonsLayout.addView(groupText);
				rowLayout = new LinearLayout(getActivity());
				rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				rowLayout.setPadding(leftMargin,
						horizontalPadding,
						leftMargin,
						0);
				rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				group = (String)hashMap.get("Group");
				col = 0;
			}
			col++;
			// With 6 columns the seventh button of a group closes the current row and starts a new
			// one as column 1.
			if (col > columns) {
				customButtonsLayout.addView(rowLayout);
				rowLayout = new LinearLayout(getActivity());
				rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				rowLayout.setPadding(leftMargin,
						horizontalPadding,
						leftMargin,
						0);
				rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				col = 1;
			}
			// With a non-null root, inflate attaches the new views and returns rowLayout itself,
			// so the lookups below search the whole row; resetting the ids to -1 makes the next
			// lookup find only the views from the next inflation.
			View buttonLayout = inflater.inflate(R.layout.remote_custom_button, rowLayout);
			Button button = (Button)buttonLayout.findViewById(R.id.remote_custom_button);
			button.setId(-1);
			TextView text = (TextView)buttonLayout.findViewById(R.id.remote_custom_label);
			text.setId(-1);
			// The tag becomes pressedKey when the button is pressed, through the touch listener
			// attached at the end of this method.
			button.setTag("customButton" + (String)hashMap.get("Name"));
			text.setText((CharSequence)hashMap.get("Label"));
			text.setTextColor(-1);
			buttonLayout.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		}
		
		if (rowLayout != null) {
			customButtonsLayout.addView(rowLayout);
		}
		
		LinearLayout mainLayout = (LinearLayout) getActivity().findViewById(R.id.custom_buttons_screen_main_layout);
		// Earlier content is removed so a repeated callback replaces the grid instead of stacking
		// a second one.
		mainLayout.removeAllViews();
		
		//scroll view
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(customButtonsLayout);
		mainLayout.addView(scrollView);
		
		hasCustomButtons = true;
		
		// A non-simple phone remote gains a third page and its mark; otherwise the first two marks
		// are made visible.
		if (!getActivity().getResources().getBoolean(R.bool.isTablet)
				&& !isSimpleRemote) {
			pageMark3 = (ImageView) getActivity().findViewById(R.id.page_mark3);
			pageMark3.setVisibility(View.VISIBLE);
		} else {
			pageMark1.setVisibility(View.VISIBLE);
			pageMark2.setVisibility(View.VISIBLE);
		}
		
		// The new buttons need this fragment as touch listener to send their tags as commands.
		setButtonsTouchListener((ViewGroup)getActivity().findViewById(R.id.custom_buttons_screen));
	}
	
	private void createController(MediaSource target) {
		// The old listener is cleared so callbacks from the replaced controller no longer reach
		// this fragment.
		if (controller != null) {
			controller.clearListener();
			controller = null;
		}
		controller = ServerTracker.getInstance().getPlayerView(target);
		// The listener is set before onStart, so state changes reported while starting already
		// reach this fragment.
		controller.setListener(this);
		controller.onStart(getActivity());
	}
}
