/*
 * Remote control for a host reached over the network through WmcClient requests. onStart starts a
 * 3-second timer that drives a state machine: it sends pingData to handshake, then ping to check
 * that the host accepts commands. onResults and onError move the state according to the replies.
 * Each request is a string map built on the Handler's thread and passed to dispatchRequest, which
 * adds the device address and port or drops the request while commands are disabled. State changes
 * reach the listener through the same Handler, disconnect stops the timer, and onPause and
 * onResume only make the timer skip ticks.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import app.movies.model.LabelEntry;
import app.billing.PurchaseManager;

import dk.alvelor.mymovies2forandroidlib.clientserver.WmcClient;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WmcRemoteController extends DeviceRemoteController implements WmcClient.WmcListener {
	/**
	 * Requests and listener callbacks are posted to this Handler, which is bound to the thread
	 * that constructs the controller, so the timer thread never builds requests itself.
	 */
	private Handler handler = new Handler();

	private int missedPings = 0;
	private Timer pingTimer = null;
	/**
	 * Ticks left in WAITING_TO_ENABLED; at 3000 ms per tick, a value of 10 allows about 30
	 * seconds.
	 */
	private int enableCountdown = 10;
	/**
	 * Set by onPause; PingTask skips its ticks while this is true, but the timer keeps running.
	 */
	private boolean paused = false;
	/**
	 * The prompt currently shown in an ErrorDialog; it is cleared on dismiss, so the same error is
	 * not stacked while its dialog is open.
	 */
	private String lastErrorMessage = "";

	public WmcRemoteController(final Activity activity,	final LabelEntry device) {
		super(activity);
		this.device = device;
	}
	
	private void startWindowsMediaCenter(final Activity activity){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "StartWindowsMediaCenter");
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	private void listCustomButtons(final Activity activity){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "listcustombuttons");
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	private void sendPing(final Activity activity){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "ping");
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	private void sendPingData(final Activity activity){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "pingData");
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	@Override
	public void clearListener() {
		super.clearListener();
		
		this.disconnect("");
	}
	
	/**
	 * Runs for each counted user command. When the count reaches MyMoviesApp.defaultCount, it
	 * restarts at zero and sets commandsDisabled, so dispatchRequest drops every request, pings
	 * included. It then reports onConnectionTimeout; enableCommands lifts the block.
	 */
	private void handleRetryLimit(){
		this.missedPings++;
		if(this.missedPings >= MyMoviesApp.defaultCount){
			this.missedPings = 0;
			
			this.commandsDisabled = true;
			
			if (this.listener != null){
				this.listener.onConnectionTimeout();
			}
		}
	}
	
	/**
	 * Creates the timer only once, with no initial delay, so the first tick at once moves to
	 * TRYING_TO_CONNECT and sends pingData; a later call while the timer exists only resets the
	 * state.
	 */
	private void startPinging(){
		this.setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
		
		if(this.pingTimer == null){
			this.pingTimer = new Timer();
	        this.pingTimer.schedule(new PingTask(), 0, 3000);
		}
	}
	
	@Override
	public void onResume(Activity activity) {
		this.paused = false;
	}

	
	private void sendKey(final Activity activity, final String key){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "sendkey");
				request.put("key", key);
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	private void sendSelected(final Activity activity){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "Selected");
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	@Override
	public void onPause(Activity activity) {
		this.paused = true;
	}
	
	private void sendCustomButton(final Activity activity, final String key){
		this.handler.post(new Runnable() {
			public void run() {
				final HashMap<String, String> request = new HashMap<String, String>();
				request.put("command", "sendcustombutton");
				// onCommand routes here only commands starting with the 12-character prefix, which
				// this strips: the command customButton3 sends button 3.
				request.put("button", key.substring(12));
	
				dispatchRequest(activity, request);
			}
		});
	}
	
	@Override
	public void onStart(Activity activity) {
		this.startPinging();
	}

	@Override
	public void onCommand(Activity activity, String command) {
		if("Power".equals(command)){
			// Power is ignored
		} else if (command.startsWith("customButton")){
			sendCustomButton(activity, command);
		} else {
			/*
			 * Home while disabled starts Windows Media Center and waits for it to become enabled
			 */
			if("Home".equals(command) && this.state == ConnectionState.CONNECTED_BUT_DISABLED){
				this.setState(ConnectionState.WAITING_TO_ENABLED, "");
				
				this.enableCountdown = 10;
				
				this.startWindowsMediaCenter(activity);
			} else {
				/*
				 * Dispatch request normally
				 */
				this.sendKey(activity, command);
			}
		}
	};
		
	@Override
	public void enableCommands(){
		this.commandsDisabled = false;
	}
	
	/**
	 * The first element names the request this reply answers: a pingData reply completes the
	 * handshake, a ping reply enables commands, and a listcustombuttons reply carries the buttons
	 * after that first element.
	 */
	@Override
	public void onResults(ArrayList<HashMap<String, String>> elements) {
		if (elements == null) {
			return;
		}		
		
		if(elements.get(0).get("pingData") != null){
			if(this.state == ConnectionState.TRYING_TO_CONNECT){
				final String product = elements.get(0).get("product");
				
				// A host that reports another product, or a version below the minimum, is dropped
				// with a localized message. disconnect also stops the timer, so nothing retries
				// until onStart runs again.
				if(!"My Movies for Windows".equals(product) && !"My Movies for Windows Media Center".equals(product)){
					disconnect(this.activity.getString(R.string.require_wmc));
					
					return;
				}
					
				if(!WmcClient.isVersionAtLeast(elements.get(0).get("version"), "4.0.5.107")){
					disconnect(this.activity.getString(R.string.require_wmc_update));
					
					return;
				}
					
				// An accepted host is sent Selected and asked for its custom buttons if it
				// advertises them. It stays disabled until a ping reply arrives.
				this.sendSelected(activity);
				
				if("True".equals(elements.get(0).get("custombuttons"))){
					this.listCustomButtons(this.activity);
				}
				
				this.setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
			} else if(this.state == ConnectionState.CONNECTED_BUT_DISABLED){
				// Ignore
			}
		} else if (elements.get(0).get("ping") != null) {
			this.setState(ConnectionState.CONNECTED_AND_ENABLED, "");
		} else if (elements.get(0).get("listcustombuttons") != null) {
			// Removes the header element, so the listener receives only the button entries.
			elements.remove(0);
			
			if (this.listener != null){
				this.listener.onCustomButtons(this, elements);
			}
		}
	}
	
	private void showErrorDialog(String newPrompt) {		
		// Shows a dialog only for a non-null prompt that is not the generic connection-failed text
		// and differs from the one on screen.
		if(newPrompt != null && !this.activity.getString(R.string.error_connection_wmc_failed_prompt).equals(newPrompt) && this.lastErrorMessage != null && !this.lastErrorMessage.equals(newPrompt)){
			lastErrorMessage = newPrompt;
			
			new ErrorDialog(this.activity, newPrompt, new DialogInterface.OnDismissListener() {					
				@Override
				public void onDismiss(DialogInterface dialog) {
					lastErrorMessage = "";
				}
			}); 
		}
	}
	
	@Override
	public void onError(String error, String command) {
		showErrorDialog(error);		
		
		// A failed handshake returns to DISCONNECTED_BUT_TRYING_TO_CONNECT, so the next tick sends
		// pingData again.
		if("pingData".equals(command)){
			this.setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
		} else if("ping".equals(command)){
			// A failed ping disables commands, except while reconnecting or while waiting to
			// enable, where the countdown decides instead.
			if(this.state != ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT && this.state != ConnectionState.WAITING_TO_ENABLED){
				this.setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
			}
		} else if ("pingData".equals(command)){
			
		}
	}
		
	/**
	 * Each request gets its own WmcClient, whose asynchronous reply comes back to onResults or
	 * onError on this controller.
	 */
	private void dispatchRequest(final Activity activity, HashMap<String, String> request) {
		if(this.commandsDisabled){
			return;
		}
		
		if(this.device == null){
			return;
		}
		
		final String command = request.get("command");
		
		final PurchaseManager purchaseManager = PurchaseManager.getInstance();
		
		// Only sendkey and sendcustombutton requests count toward handleRetryLimit; timer and
		// setup requests do not.
		if (purchaseManager.isAccessAllowed(activity) &&
			!"ping".equals(command) &&
			!"pingData".equals(command) &&
			!"StartWindowsMediaCenter".equals(command) &&
			!"PoweredOn".equals(command) &&
			!"Selected".equals(command) &&
			!"listcustombuttons".equals(command)) 
		{
			this.handleRetryLimit();
		}
		
		boolean nonCommand = "pingData".equals(command) || 
							 "StartWindowsMediaCenter".equals(command) || 
							 "PoweredOn".equals(command) || 
							 "Selected".equals(command) || 
							 ("sendkey".equals(command) && "Power".equals(request.get("key"))) ||
							 "listcustombuttons".equals(command) ||
							 "sendcustombutton".equals(command);
		
		
		final String ip = ((LabelEntry)this.device).getAddress();
		String port = nonCommand ? MyMoviesApp.buildNumberText : String.valueOf(((LabelEntry) this.device).getPort());
		
		request.put("ip", ip);
		request.put("port", port);
		
		final WmcClient client = new WmcClient(activity.getApplicationContext(), this);
		client.requestAsync(request);
	}
	
	/**
	 * Setting the timer to null after cancel lets startPinging create a new one on the next
	 * onStart.
	 */
	private void disconnect(final String error) {
		this.setState(ConnectionState.DISCONNECTED, error);
		
		if(this.pingTimer != null){
			this.pingTimer.cancel();
			this.pingTimer = null;
		}
	}
	
	/**
	 * Setting the same state again is ignored, so repeated ticks and replies do not notify the
	 * listener. The new state is stored at once on the calling thread, and the callback is posted
	 * to the Handler.
	 */
	private void setState(final ConnectionState newState, final String error){
		if(this.state == newState){
			return;
		}
		
		final ConnectionState previous = this.state;
		
		this.state = newState;
		
		this.handler.post(new Runnable() {
			public void run() {
				if(listener != null){
					listener.onStateChanged(WmcRemoteController.this, previous, state, error);
				}
			}
		});
	}
		
	/**
	 * Runs every 3000 ms on the Timer's thread; the current state decides which requests are
	 * posted.
	 */
	private class PingTask extends TimerTask {
		@Override
		public void run() {
			if(WmcRemoteController.this.paused){
				return;
			}
			
			switch(WmcRemoteController.this.state){
				case CONNECTED_AND_ENABLED:
					sendPing(WmcRemoteController.this.activity);
					break;
				case CONNECTED_BUT_DISABLED:
					sendPingData(WmcRemoteController.this.activity);
					sendPing(WmcRemoteController.this.activity);
					break;
				case WAITING_TO_ENABLED:
					sendPingData(WmcRemoteController.this.activity);
					// The count starts at 10, so ticks one to nine still ping; the tenth brings it
					// to zero and falls back to CONNECTED_BUT_DISABLED.
					enableCountdown--;
					
					if(enableCountdown > 0){
						sendPing(WmcRemoteController.this.activity);
					} else {
						WmcRemoteController.this.setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
					}
					break;
				// Moving to TRYING_TO_CONNECT before sending stops later ticks from resending
				// pingData while a reply is pending; an error sets the state back, so the
				// handshake is retried.
				case DISCONNECTED_BUT_TRYING_TO_CONNECT:
					WmcRemoteController.this.setState(ConnectionState.TRYING_TO_CONNECT, "");
					sendPingData(WmcRemoteController.this.activity);
					break;
			}
		}
	};
}
