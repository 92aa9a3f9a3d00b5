/*
 * Holds the state that every remote control shares: the creating Activity, the MediaSource it
 * drives, the listener, the current ConnectionState and a failure counter. Subclasses supply the
 * lifecycle hooks and command handling, and call registerFailure on each failed attempt. Once
 * enough failures have been counted, commands are switched off and the listener is told of a
 * timeout.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.app.Activity;

import app.movies.model.MediaSource;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for a remote control tied to one media device; subclasses drive the connection state and
 * report it through the listener.
 */
public abstract class DeviceRemoteController {

	/**
	 * Within this class only onConnectionTimeout is sent. The other two callbacks are left to
	 * subclasses.
	 */
	public interface RemoteListener {
		
		public void onStateChanged(DeviceRemoteController remote, ConnectionState oldState, ConnectionState newState, String message);
		public void onCustomButtons(DeviceRemoteController remote, ArrayList<HashMap<String, String>> results);
		public void onConnectionTimeout();
		
	}
	
	/**
	 * Connection states in the order a connection usually moves through; subclasses decide which
	 * transitions happen.
	 */
	public enum ConnectionState { UNDEFINED, SERVER_SLEEPS, WAITING_FOR_SERVER_WAKE_UP, DISCONNECTED, DISCONNECTED_BUT_TRYING_TO_CONNECT, TRYING_TO_CONNECT, CONNECTED_BUT_DISABLED, WAITING_TO_ENABLED, CONNECTED_AND_ENABLED } 
	
	protected Activity activity = null;
	protected RemoteListener listener = null;
	protected MediaSource device = null;
	/**
	 * Starts as UNDEFINED. Nothing in this class changes it.
	 */
	protected ConnectionState state = ConnectionState.UNDEFINED;
	/**
	 * Set to true by registerFailure. Nothing in this class sets it back to false.
	 */
	protected boolean commandsDisabled = false;
	/**
	 * Failures counted since the last timeout. It is reset to 0 each time the limit is reached.
	 */
	private int failures = 0;

	public DeviceRemoteController(Activity activity) {
		this.activity = activity;
	}

	public void setListener(RemoteListener listener) {
		this.listener = listener;
	}

	public MediaSource getDevice() { return device; }

	public ConnectionState getState() { return state; }
	
	public abstract void onPause(Activity activity);
	public abstract void onResume(Activity activity);
	public abstract void onStart(Activity activity);

	public abstract void onCommand(Activity activity, String command);

	/**
	 * After this, state changes and results are no longer reported.
	 */
	public void clearListener() { this.listener = null; }
	
	public abstract void enableCommands();

	/**
	 * Every MyMoviesApp.defaultCount counted calls disable commands, reset the count and report a
	 * timeout; enableCommands re-enables them.
	 */
	protected void registerFailure() {
		failures++;
		// Example: with a limit of 3, the third call fires the timeout and resets the count, so
		// the fourth call starts again at 1.
		if (failures >= MyMoviesApp.defaultCount) {
			failures = 0;
			this.commandsDisabled = true;
			
			// Inform the client
			if (listener != null) {
				// Skipped when clearListener has run. Commands are still disabled in that case,
				// and state is not changed.
				listener.onConnectionTimeout();
			}
		}
	}

}
