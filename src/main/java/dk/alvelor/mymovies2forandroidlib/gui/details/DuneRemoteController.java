/*
 * Drives a Dune player's remote control over a RequestQueue, sending either direct "cmd"
 * parameters or, for a bridge, a "commandstring" forwarded to a named device. A poll task runs
 * every five seconds and advances a connection state machine: it sends status requests, or sends
 * the power code to wake a sleeping player. onResponse and onError read the replies and move the
 * state between disabled, enabled and sleeping according to player_state. setState reports each
 * transition to the listener through the handler, while onStart, onPause/onResume and
 * clearListener start, suspend and stop polling.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import app.billing.PurchaseManager;
import app.movies.model.FileInfo;

import dk.alvelor.mymovies2forandroidlib.clientserver.RequestQueue;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestQueue.QueuedRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.RequestQueue.ResponseListener;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DuneRemoteController extends DeviceRemoteController implements ResponseListener {
	
	/**
	 * Created on the constructing thread; setState and the countdown post through it, so listener
	 * calls and dialog changes leave the Timer threads and run on this handler's thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Non-null while polling. startPolling tests it so a repeated onStart never schedules a second
	 * timer, and disconnectWithMessage cancels and clears it.
	 */
	private Timer pollTimer = null;
	/**
	 * While true, each poll returns at once; the timer itself keeps firing every five seconds.
	 */
	private boolean paused = false;
	private RequestQueue client = null;
	/**
	 * Polls left before a wake-up attempt is abandoned; it is reset to 10 whenever the power code
	 * is sent to wake the player.
	 */
	private int sleepRetries = 10;
	private ProgressDialog progressDialog = null;
	private Timer countdownTimer = null;
	private int countdownSeconds = 0;

	public DuneRemoteController(Activity activity, FileInfo device) {
		super(activity);
		this.device = device;
		this.client = new RequestQueue(this.activity, this);
	}

	/**
	 * Runs on the Timer thread. States with no case, such as TRYING_TO_CONNECT or DISCONNECTED, do
	 * nothing, so the state machine waits for onResponse or onError to move on.
	 */
	private class StatusPollTask extends TimerTask {

		@Override
		public void run() {
			if (paused) return;

			switch (state) {
				case SERVER_SLEEPS: {
					// Try to wake up the Dune
					sleepRetries = 10;
					setState(ConnectionState.WAITING_FOR_SERVER_WAKE_UP, "");
					sendPowerCommand();
					break;
				}
				case WAITING_FOR_SERVER_WAKE_UP: 
					// Worked example: from 10, the polls that leave 9 down to 1 send a status
					// request; the tenth reaches 0 and falls back to SERVER_SLEEPS, whose next
					// poll sends the power code again and resets the count.
					sleepRetries--;
					if (sleepRetries > 0) {
						sendStatusRequest();
					} else {
						setState(ConnectionState.SERVER_SLEEPS, "");
					}
					break;
				case DISCONNECTED_BUT_TRYING_TO_CONNECT: {
					setState(ConnectionState.TRYING_TO_CONNECT, "");
					sendStatusRequest();
					break;
				}
				case CONNECTED_BUT_DISABLED: {
					// If the dune is no longer standby - go into enabled mode
					requestStatus();
					break;
				}
				case CONNECTED_AND_ENABLED: {
					// Monitor the status of the remote - go into disabled mode again if we detect Dune is in standby or sleeping
					requestStatus();
					break;
				}
			}
		}
		
	}
	
	private void startPolling() {
		// The state is set before scheduling because the first run fires with no delay and must
		// find DISCONNECTED_BUT_TRYING_TO_CONNECT to move to TRYING_TO_CONNECT and send a status
		// request.
		setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
		if (pollTimer == null) {
			pollTimer = new Timer();
			pollTimer.schedule(new StatusPollTask(), 0, 5000);
		}
	}
	
	/**
	 * Closes the suspending dialog later. After a five-second delay it ticks once a second. In
	 * CONNECTED_AND_ENABLED it counts 25 down to 0, so the dialog closes about 30 seconds after
	 * the start. In any other state it closes it on the first tick, at 5 seconds.
	 */
	private void startCountdown() {
		if (countdownTimer == null) {
			countdownTimer = new Timer();
			countdownSeconds = 25;
			countdownTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (state == ConnectionState.CONNECTED_AND_ENABLED) {
						if (countdownSeconds <= 0) {
							if (countdownTimer != null) {
								countdownTimer.cancel();
								countdownTimer = null;
							}	
							countdownSeconds = 0;
							
							// The dialog is hidden through the handler because this code runs on
							// the countdown's Timer thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										progressDialog.hide();
										progressDialog = null;
									}
								}
							});
						} else {
							countdownSeconds--;
						}
					} else {
						if (countdownTimer != null) {
							countdownTimer.cancel();
							countdownTimer = null;
						}	
						countdownSeconds = 0;
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									progressDialog.hide();
									progressDialog = null;
								}
							}
						});
					}
				}
			}, 5 * 1000, 1 * 1000);
		}		
	}

	
	/**
	 * Unlike requestStatus, this skips the request while commands are disabled or no device is
	 * set, and it points the queue's host at the device's address first.
	 */
	private void sendStatusRequest() {
		// Skip this request if commands are disabled
		if (commandsDisabled) return;
		if (device == null) return;
		
		// Only this method sets the host; every other request goes to whatever host was set here
		// last.
		client.setHost(((FileInfo)device).getAddress());
		HashMap<String, String> request = new HashMap<String, String>();
		if (((FileInfo)device).isBridge()) {
			request.put("command", "sendremotebridgedevicecommand");
			request.put("commandstring", "cmd=status");
			request.put("device", device.getName());
		} else {
			request.put("cmd", "status");			
		}
		client.enqueue(request);		
	}

	/**
	 * Called only for a bridge, after the first status reply that arrives while connecting.
	 */
	private void sendSelected() {
		HashMap<String, String> request = new HashMap<String, String>(3);
		request.put("command", "Selected");
		request.put("device", device.getName());
		client.enqueue(request);		
	}

	private void sendPowerCommand() {
		sendCommand("BC43BF00");		
	}

	private void requestCustomButtons() {
		HashMap<String, String> request = new HashMap<String, String>(3);
		request.put("command", "listcustombuttons");
		request.put("device", device.getName());
		client.enqueue(request);		
	}

	/**
	 * Builds the same status request as sendStatusRequest but skips neither check and reuses the
	 * host already set on the queue.
	 */
	private void requestStatus() {
		HashMap<String, String> request = new HashMap<String, String>(3);
		if (((FileInfo)device).isBridge()) {
			request.put("command", "sendremotebridgedevicecommand");
			request.put("commandstring", "cmd=status");
			request.put("device", device.getName());
		} else {
			request.put("cmd", "status");			
		}
		client.enqueue(request);		
	}

	private void showSuspending() {
		// Shows an indeterminate dialog that cannot be cancelled; only startCountdown's timer
		// hides it.
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.suspending), true, false);
		progressDialog.show();
		startCountdown();
	}

	private void confirmPowerOff() {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.remote_control)
			.setMessage(R.string.power_dune)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirming sends the code through sendCommand, which drops it while commands
					// are disabled, and then shows the suspending dialog.
					sendCommand("BC43BF00");
					dialog.dismiss();
					showSuspending();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}

	@Override
	public void onResume(Activity activity) {
		paused = false;
	}

	@Override
	public void clearListener() {
		super.clearListener();
		// Detaching the listener also stops polling and leaves the state DISCONNECTED.
		disconnectWithMessage("");
	}

	@Override
	public void onPause(Activity activity) {
		paused = true;
	}

	private void disconnectWithMessage(String message) {
		setState(ConnectionState.DISCONNECTED, message);
		if (pollTimer != null) { 
			pollTimer.cancel();
			pollTimer = null;
		}		
	}

	@Override
	public void onCommand(Activity activity, String command) {
		// Check if this is the power off command
		if ("BC43BF00".equals(command)) {
			// For a sleeping player the power code wakes it without asking. A bridge that is not
			// yet enabled also gets the code without a prompt. Every other case asks for
			// confirmation first.
			switch (state) {
			case SERVER_SLEEPS:
				setState(ConnectionState.WAITING_FOR_SERVER_WAKE_UP, "");
				sleepRetries = 10;
				sendPowerCommand();
				break;
			default:
				if (((FileInfo)device).isBridge() && state != ConnectionState.CONNECTED_AND_ENABLED) {
					sendPowerCommand();
				} else {
					confirmPowerOff();
				}
				break;
			}
		} else {
			// Count the command; after too many of them further commands are disabled
			if (PurchaseManager.getInstance().isAccessAllowed(activity)) {
				registerFailure();
			}
			// The command is sent whether or not it was counted; sendCommand itself drops it while
			// commands are disabled.
			sendCommand(command);								
		}
	}

	@Override
	public void onStart(Activity activity) {
		startPolling();
	}

	@Override
	public void onError(QueuedRequest request, String message) {
		// The connection-failed prompt never opens a dialog. Any other non-null message does, and
		// a null message does neither.
		if (message != null && !activity.getString(R.string.error_connection_dune_failed_prompt).equals(message)) {
			new ErrorDialog(activity, message);
		}

		if ("sendcustombutton".equals(request.command)) {
		}
		// A connection failure marks the player as sleeping, so the next poll sends the power
		// code. While a wake-up is already pending, the state is left alone so the retry countdown
		// keeps running.
		if (activity.getString(R.string.error_connection_dune_failed_prompt).equals(message) && state != ConnectionState.WAITING_FOR_SERVER_WAKE_UP) {
			// Change the state
			setState(ConnectionState.SERVER_SLEEPS, "");
		}		
	}

	@Override
	public void onResponse(QueuedRequest request) {
		if ("status".equals(request.command)) {
			// Only the first result row of the reply is read.
			String playerState = request.results.get(0).get("player_state");
			if (state == ConnectionState.TRYING_TO_CONNECT) {
				// A player in standby or loading connects but stays disabled; any other
				// player_state, including a missing one, connects enabled.
				if ("standby".equals(playerState) || "loading".equals(playerState)) {
					setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
				} else {
					// Update the state
					setState(ConnectionState.CONNECTED_AND_ENABLED, "");
				}
				
				if (((FileInfo)device).isBridge()) {
					sendSelected();
					
					// Check if the server supports custom buttons
					if ("True".equals(request.results.get(0).get("custombuttons"))) {
						requestCustomButtons();
					}
				}
			} else if (state == ConnectionState.CONNECTED_BUT_DISABLED) {
				if (!"standby".equals(playerState) && !"loading".equals(playerState)) {
					// If the dune is no longer standby - go into enabled mode
					setState(ConnectionState.CONNECTED_AND_ENABLED, "");
				}
			} else if (state == ConnectionState.CONNECTED_AND_ENABLED) {
				// Monitor the status of the remote - go into disabled mode again if we detect Dune is in standby or sleeping
				if ("standby".equals(playerState) || "loading".equals(playerState)) {
					setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
				}
			} else if (state == ConnectionState.WAITING_FOR_SERVER_WAKE_UP) {
				// Check to see if the server is running now
				if (!"standby".equals(playerState) && !"loading".equals(playerState)) {
					// A woken player first becomes CONNECTED_BUT_DISABLED. The reply to the status
					// request sent next then finds it neither in standby nor loading and enables
					// it. A reply still showing standby or loading leaves the state waiting.
					setState(ConnectionState.CONNECTED_BUT_DISABLED, "");
					// Request the status again
					requestStatus();
				}
			}
		} else if ("listcustombuttons".equals(request.command)) {
			// Inform the listener
			if (listener != null) {
				listener.onCustomButtons(this, request.results);
			}
		}
	}

	@Override
	public void enableCommands() {
		commandsDisabled = false;
	}
	
	private void setState(final ConnectionState newState, final String message) {
		// Repeated calls with the same state are ignored, so the listener hears only real
		// transitions. The previous state is captured now because state can change again before
		// the posted runnable runs.
		if (state != newState) {
			final ConnectionState previous = state;
			state = newState;
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onStateChanged(DuneRemoteController.this, previous, state, message);
					}
				}
			});
		}
	}

	private void sendCommand(String command) {
		if (commandsDisabled) { return; }

		HashMap<String, String> request;
		if (((FileInfo)device).isBridge()) {
			// Worked example on a bridge: "customButton7" sends sendcustombutton with button "7",
			// while any other code is wrapped as cmd=ir_code&ir_code=<code>. Without a bridge the
			// code goes out as plain cmd and ir_code parameters.
			if (command.startsWith("customButton")) { 
				request = new HashMap<String, String>(3);
				request.put("command", "sendcustombutton");
				request.put("button", command.substring("customButton".length()));
				request.put("device", device.getName());
			} else {
				request = new HashMap<String, String>(3);
				request.put("command", "sendremotebridgedevicecommand");
				request.put("commandstring", "cmd=ir_code&ir_code="+command);
				request.put("device", device.getName());
			}
		} else {
			request = new HashMap<String, String>(2);
			request.put("cmd", "ir_code");
			request.put("ir_code", command);
		}
		client.enqueue(request);
	}	
}
