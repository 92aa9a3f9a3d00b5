package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.app.Activity;
import android.os.Handler;

import app.movies.model.FileInfo;

import app.billing.PurchaseManager;

import java.util.Timer;
import java.util.TimerTask;

import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.android.remote.presentation.controller.RemoteController;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

/**
 * Remote for an XBMC host. A 3-second timer pings the host through a RemoteController: a "pong"
 * connects and enables the remote, an error leaves it trying to connect. Keys are sent as JSON-RPC
 * input calls and count toward the free edition's command limit, as on the other remotes.
 */
public class XbmcRemoteController extends DeviceRemoteController implements RemoteController.RemoteControllerDelegate, INotifiableController {
	private Handler handler = new Handler();
	
	private Timer connectionTimer = null;
	private boolean paused = false;
	
	public XbmcRemoteController(final Activity activity, final FileInfo device) {
		super(activity);
		this.device = device;
		
		// The RemoteController is created with this object as its delegate and is not kept in a
		// field.
		new RemoteController(activity.getApplicationContext(), this);
	}
	
	private void disconnect(final String error) {
		this.setState(ConnectionState.DISCONNECTED, error);
		
		if(this.connectionTimer != null){
			this.connectionTimer.cancel();
			this.connectionTimer = null;
		}
	}
	
	@Override
	public void clearListener() {
		super.clearListener();
		
		this.disconnect("");
	}	
		
	@Override
	public void enableCommands(){
		this.commandsDisabled = false;
	}
	
	/**
	 * Posts to the handler, which is bound to the thread that built this controller.
	 */
	public void runOnUI(Runnable runnable){
		this.handler.post(runnable);
	}
	
	/**
	 * Same as the Wmc version: a repeated state is ignored and the listener is notified through
	 * the handler.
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
					listener.onStateChanged(XbmcRemoteController.this, previous, state, error);
				}
			}
		});
	}

	/**
	 * Points the client at this player and pings it every 3 seconds; only one timer is created.
	 */
	@Override
	public void onStart(Activity activity) {
		ClientFactory.resetClient((FileInfo) this.device);
		this.setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, "");
		
		if(this.connectionTimer == null){
			this.connectionTimer = new Timer();
			this.connectionTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(paused){
						return;
					}
					
					if(state == ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT){
						setState(ConnectionState.TRYING_TO_CONNECT, "");
					}
					
					new RemoteController(XbmcRemoteController.this.activity.getApplicationContext(), XbmcRemoteController.this);
				}
			}, 0, 3000);
		}
	}

	@Override
	public void onCommand(Activity activity, String command) {
		if(this.commandsDisabled){
			return;
		}
		
		if(PurchaseManager.getInstance().isAccessAllowed(activity)){
			this.registerFailure();
		}
		
		ManagerFactory.getControlManager(this).sendKey(new DataResponse<Boolean>() {
			@Override
			public void run() {
				onResponse(value);
			}
		}, command, activity);
	}

	@Override
	public void onPause(Activity activity) {
		this.paused = true;
	}

	@Override
	public void onResume(Activity activity) {
		this.paused = false;
	}

	/**
	 * A host that cannot be reached, or refuses a call, leaves the remote trying to connect until
	 * the next ping answers.
	 */
	@Override
	public void onError(Exception e) {
		if(this.connectionTimer != null){
			this.setState(ConnectionState.DISCONNECTED_BUT_TRYING_TO_CONNECT, e.getMessage());
		}
	}

	@Override
	public void onMessage(String message) {
		
	}

	@Override
	public void onResponse(Boolean status) {
		
	}

	@Override
	public void onResponse(String response) {
		if(this.connectionTimer != null && "pong".equals(response)){
			this.setState(ConnectionState.CONNECTED_AND_ENABLED, "");
		}
	}
}
