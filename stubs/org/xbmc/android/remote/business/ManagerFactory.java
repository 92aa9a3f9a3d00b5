// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.android.remote.business;

import org.xbmc.api.presentation.INotifiableController;

public final class ManagerFactory {
    private ManagerFactory() {
    }

    public static ControlManager getControlManager(INotifiableController controller) {
        return new ControlManager(controller);
    }
}
