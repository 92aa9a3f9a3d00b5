// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.api.presentation;

public interface INotifiableController {
    void onError(Exception e);

    void onMessage(String message);

    void runOnUI(Runnable action);
}
