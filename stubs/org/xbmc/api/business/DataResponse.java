// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.api.business;

/** A reply: the value is set before run() is called on the UI thread. */
public class DataResponse<T> implements Runnable {
    public T value;

    public void run() {
    }
}
