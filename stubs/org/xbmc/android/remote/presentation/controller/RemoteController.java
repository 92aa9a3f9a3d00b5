// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.android.remote.presentation.controller;

import android.content.Context;

import org.xbmc.android.remote.business.ControlManager;
import org.xbmc.android.remote.business.ManagerFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

/** Connects to the current host: pings it and hands the reply to the delegate. */
public class RemoteController {
    private final ControlManager controlManager;

    public interface RemoteControllerDelegate extends INotifiableController {
        void onResponse(Boolean status);

        void onResponse(String response);
    }

    public RemoteController(Context context, final RemoteControllerDelegate delegate) {
        controlManager = ManagerFactory.getControlManager(delegate);
        controlManager.ping(new DataResponse<String>() {
            @Override
            public void run() {
                delegate.onResponse(value);
            }
        }, context);
    }
}
