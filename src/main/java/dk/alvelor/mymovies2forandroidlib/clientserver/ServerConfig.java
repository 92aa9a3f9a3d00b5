/*
 * Works out the service's base address once and hands it out. initialize reads it in three layers,
 * each overriding the last: the string resource, then the value stored in the app's preferences,
 * then the system property. It then makes sure the address ends in "/" and clears ServerRequest's
 * services. getServiceUrl returns whatever initialize stored, and getUploadUrl builds on it, so
 * initialize must run before either.
 */
package dk.alvelor.mymovies2forandroidlib.clientserver;

import android.content.Context;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Where the web service and its upload page are. The address comes from the string resource
 * server_base_url; a value stored under the same key in the app's preferences overrides it, and
 * the system property mymovies.server_base_url overrides both (runs and tests point it at the
 * stand-in service on loopback).
 */
public final class ServerConfig {
    public static final String PREFERENCE_KEY = "server_base_url";
    public static final String SYSTEM_PROPERTY = "mymovies.server_base_url";

    /**
     * Null until initialize runs; each later call to initialize replaces it.
     */
    private static String serviceUrl;

    private ServerConfig() {
    }

    public static void initialize(Context context) {
        String url = context.getString(R.string.server_base_url);
        // The preferences file is the one named MyMoviesApp.appName, opened with mode 0 (private);
        // the resource value is the default when the key is absent.
        url = context.getSharedPreferences(MyMoviesApp.appName, 0).getString(PREFERENCE_KEY, url);
        url = System.getProperty(SYSTEM_PROPERTY, url);
        // A value without a trailing slash gets one, so getUploadUrl can append "default.aspx?..."
        // directly with no separator check.
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        serviceUrl = url;
        // Done after serviceUrl is assigned, so the clearing happens only once the new address is
        // in place.
        ServerRequest.clearServices();
    }

    /**
     * The base address the service's page default.aspx is under, ending in "/".
     */
    public static String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * The address a file is posted to; the server keeps it under fileName for a later command.
     */
    public static String getUploadUrl(String fileName) {
        return getServiceUrl() + "default.aspx?command=uploadfile&filename=" + fileName;
    }
}
