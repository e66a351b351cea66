package com.newstand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

    /** The system property that points the app at the magazine server. */
    public static final String SERVER_URL_PROPERTY = "newstand.server_url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    /**
     * Only asks ConnectivityManager, with no network I/O, as callers run on the main thread.
     */
    public static boolean isActiveNetworkConnectedAndWorking(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /** The magazine server's base URL, ending in a slash. */
    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }
}
