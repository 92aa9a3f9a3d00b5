/*
 * Static helpers for talking to the server outside the command queue: they report user events and
 * purchase responses, upload a string or a file to the address ServerConfig builds from a file
 * name, and check whether an allowed network is up. Both upload methods report their outcome as a
 * string, where an empty string means the server answered with status 200 and anything else is a
 * readable failure message.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;

public class ServerApi {
    /**
     * Sends the event with client name, client version and the stored username and password, each
     * an empty string when not saved.
     */
    public static void reportUserEvent(String eventName, ServerResponseHandler.ResponseCallback responseCallback) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("client", MyMoviesApp.productVersion);
        parameters.put("client_version", MyMoviesApp.versionName);
        parameters.put("event", eventName);
        parameters.put("username", AppSettings.getInstance().getAppPreferences().getString("username", ""));
        parameters.put("password", AppSettings.getInstance().getAppPreferences().getString("password", ""));

        ServerResponseHandler responseHandler = new ServerResponseHandler(responseCallback);
        // Exceptions from execute are dropped here, so the caller never sees a failure through
        // this method.
        try {
            responseHandler.execute(ServerResponseHandler.ServerCommand.CommandRegisterUserEvent, parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" on success; a missing file name or empty data fails before any request is made.
     */
    public static String uploadFileContent(String fileName, String data) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(data))
            return String.format("Failed to upload file as string, invalid parameters. File UUID: \"%1$s\".", fileName);

        HttpClient client = new HttpClientFactory().createHttpClient();
        HttpEntityEnclosingRequestBase httppost = new HttpPost(ServerConfig.getUploadUrl(fileName));
        try {
            // The string is encoded as UTF-8.
            StringEntity se = new StringEntity(data, "UTF-8");
            httppost.setEntity(se);
            HttpResponse r = client.execute(httppost);
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // returns a failure message.
            if (r.getStatusLine().getStatusCode() == 200)
                return "";

            return String.format("Failed to upload file as string, response status code is not 200. File UUID: \"%1$s\".", fileName);
        } catch (Exception e) {
            // Any exception while sending becomes the returned message, so this method does not
            // throw for network errors.
            return String.format("Failed to upload file as string, error: \"%1$s\". File name: \"%2$s\".", e.getMessage(), fileName);
        }
    }

    public static void reportPurchaseResponse(String response) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("response", response);
        parameters.put("username", AppSettings.getInstance().getAppPreferences().getString("username", ""));
        parameters.put("password", AppSettings.getInstance().getAppPreferences().getString("password", ""));
        parameters.put("client", MyMoviesApp.productVersion);
        parameters.put("client_version", MyMoviesApp.versionName);

        // Built without a callback, so the caller gets no result; exceptions are dropped below as
        // in reportUserEvent.
        ServerResponseHandler responseHandler = new ServerResponseHandler();
        try {
            responseHandler.execute(ServerResponseHandler.ServerCommand.CommandReportPurchaseResponse, parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the raw bytes at filePath; returns "" on success or a failure message, following the
     * same rules as uploadFileContent.
     */
    public static String uploadFile(String fileName, String filePath) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath))
            return String.format("Failed to upload file, invalid parameters. File UUID: \"%1$s\", file path: \"%2$s\".", fileName, filePath);

        HttpClient client = new HttpClientFactory().createHttpClient();
        HttpEntityEnclosingRequestBase httppost = new HttpPost(ServerConfig.getUploadUrl(fileName));
        try {
            File file = new File(filePath);
            // The file is sent as is, with this content type, not converted to a string.
            FileEntity fileEntity = new FileEntity(file, "binary/octet-stream");
            httppost.setEntity(fileEntity);
            HttpResponse r = client.execute(httppost);
            if (r.getStatusLine().getStatusCode() == 200)
                return "";

            return String.format("Failed to upload file, response status code is not 200. File UUID: \"%1$s\", file path: \"%2$s\".", fileName, filePath);
        } catch (Exception e) {
            return String.format("Failed to upload file, error: \"%1$s\". File name: \"%2$s\", file path: \"%3$s\".", e.getMessage(), fileName, filePath);
        }
    }

    /**
     * Wi-Fi always counts as available. Mobile, whatever its subtype, counts only when allowed.
     */
    public static boolean isNetworkAvailable(Context context, boolean allowCellularConnection) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, as in airplane mode, falls through to false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            int networkType = netInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI)
                return true;

            // Any other network type, such as Ethernet or Bluetooth, falls through to false even
            // when cellular is allowed.
            if (allowCellularConnection && networkType == ConnectivityManager.TYPE_MOBILE)
            {
                return true;
            }
        }

        return false;
    }
}
