package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.app.Activity;
import android.os.Handler;

import app.movies.model.FileInfo;

import java.util.Timer;

import org.xbmc.android.remote.presentation.controller.RemoteController;
import org.xbmc.api.presentation.INotifiableController;

/**
 * Remote for an XBMC host. Most callbacks do nothing, and the state changes only on disconnect.
 */
public class XbmcRemoteController extends RemoteController2 implements RemoteController.RemoteControllerDelegate, INotifiableController {
	private Handler handler = new Handler();
	
	private Timer connectionTimer = null;
	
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

	@Override
	public void onStart(Activity activity) {
		
	}

	@Override
	public void onCommand(Activity activity, String command) {

	}

	@Override
	public void onPause(Activity activity) {
		
	}

	@Override
	public void onResume(Activity activity) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}

	@Override
	public void onMessage(String message) {
		
	}

	@Override
	public void onResponse(Boolean status) {
		
	}

	@Override
	public void onResponse(String response) {
		
	}
}
