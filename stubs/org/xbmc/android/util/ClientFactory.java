// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.android.util;

import app.movies.model.FileInfo;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Holds the host the managers talk to. */
public final class ClientFactory {
    public static final int DEFAULT_PORT = 8080;

    private static volatile JsonRpcClient client;

    private ClientFactory() {
    }

    /** Points the client at the given host ("ip" or "ip:port", with its credentials); null drops it. */
    public static synchronized void resetClient(FileInfo host) {
        if (host == null || host.getAddress() == null || host.getAddress().length() == 0) {
            client = null;
        } else {
            client = new JsonRpcClient(host.getAddress(), host.getUsername(), host.getPassword());
        }
    }

    public static JsonRpcClient getClient() throws IOException {
        JsonRpcClient current = client;
        if (current == null) {
            throw new IOException("No XBMC host is set.");
        }
        return current;
    }

    public static final class JsonRpcClient {
        private final String address;
        private final String username;
        private final String password;
        private int id;

        JsonRpcClient(String address, String username, String password) {
            this.address = address.contains(":") ? address : address + ":" + DEFAULT_PORT;
            this.username = username;
            this.password = password;
        }

        /** Sends one JSON-RPC call and returns its "result"; an HTTP 401 throws HttpException("401"). */
        public synchronized Object call(String method, JSONObject params) throws IOException, HttpException {
            try {
                JSONObject request = new JSONObject();
                request.put("jsonrpc", "2.0");
                request.put("method", method);
                if (params != null) {
                    request.put("params", params);
                }
                request.put("id", ++id);
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/jsonrpc").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                if (username != null && username.length() > 0) {
                    String credentials = username + ":" + (password == null ? "" : password);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new HttpException("401");
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new HttpException(String.valueOf(status));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                }
                JSONObject response = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (response.has("error")) {
                    JSONObject error = response.getJSONObject("error");
                    throw new IOException(error.optString("message", "JSON-RPC error " + error.optInt("code")));
                }
                return response.opt("result");
            } catch (JSONException e) {
                throw new IOException("Invalid JSON-RPC reply", e);
            }
        }
    }
}
