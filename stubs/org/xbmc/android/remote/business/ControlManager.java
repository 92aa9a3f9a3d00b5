// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.android.remote.business;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbmc.android.util.ClientFactory;
import org.xbmc.api.business.DataResponse;
import org.xbmc.api.presentation.INotifiableController;

/** Runs each call on a worker thread; replies and errors reach the controller on its UI thread. */
public class ControlManager {
    private final INotifiableController controller;

    ControlManager(INotifiableController controller) {
        this.controller = controller;
    }

    private interface Call<T> {
        T run() throws Exception;
    }

    private <T> void execute(final DataResponse<T> response, final Call<T> call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    response.value = call.run();
                    controller.runOnUI(response);
                } catch (final Exception e) {
                    controller.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            controller.onError(e);
                        }
                    });
                }
            }
        }, "XbmcControlManager").start();
    }

    /** JSONRPC.Ping: the value is the host's reply, "pong". */
    public void ping(DataResponse<String> response, Context context) {
        execute(response, new Call<String>() {
            @Override
            public String run() throws Exception {
                Object result = ClientFactory.getClient().call("JSONRPC.Ping", null);
                return result == null ? null : result.toString();
            }
        });
    }

    /** Player.Open with the file (or folder) path: the value is whether the host accepted it. */
    public void playFile(DataResponse<Boolean> response, final String filename, final int playlistId, Context context) {
        execute(response, new Call<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                JSONObject item = new JSONObject();
                try {
                    item.put(filename.endsWith("/") || filename.endsWith("\\") ? "directory" : "file", filename);
                    JSONObject params = new JSONObject();
                    params.put("item", item);
                    Object result = ClientFactory.getClient().call("Player.Open", params);
                    return "OK".equals(String.valueOf(result));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }

    /** A remote key ("up" is Input.Up): the value is whether the host accepted it. */
    public void sendKey(DataResponse<Boolean> response, final String key, Context context) {
        execute(response, new Call<Boolean>() {
            @Override
            public Boolean run() throws Exception {
                Object result = ClientFactory.getClient().call("Input." + Character.toUpperCase(key.charAt(0)) + key.substring(1), null);
                return "OK".equals(String.valueOf(result));
            }
        });
    }
}
