/*
 * Runs GET and POST requests through NetworkRequestTask. Requests are held in a queue while
 * network calls are not permitted and are run once permission is granted. Also reports
 * connectivity from the system ConnectivityManager, both as a yes/no and as a coarse type label.
 * initialize must come first; before it, calls count as not permitted and no network is seen.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkUtils {
    private final String TAG = NetworkUtils.class.getSimpleName();
    private boolean networkCallsPermitted;
    private Queue<NetworkRequestTask> pendingRequests = new ConcurrentLinkedQueue<>();
    private ConnectivityManager connectivityManager = null;

    public void initialize(Context context, boolean shouldPermit) {
        networkCallsPermitted = shouldPermit;
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager stays null if the service is unavailable, and every check below then reports
        // no connection.
        connectivityManager = systemService != null ? (ConnectivityManager) systemService : null;
    }

    public boolean isNetworkAvailable() {
        boolean available = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            available = networkInfo != null && networkInfo.isConnected();
        }
        return available;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public void postDataToServer(String body, String url, IxtelinNetworkCallback callback) {
        NetworkRequestTask request = new NetworkRequestTask(callback, "POST", url, body);
        // Requests made while calls are blocked keep their creation order in the queue.
        if (networkCallsPermitted) {
            request.execute("POST", url, body);
        } else {
            pendingRequests.add(request);
        }
    }

    public void getDataFromServer(String url, String queryParams, IxtelinNetworkCallback callback) {
        NetworkRequestTask request = new NetworkRequestTask(callback, "GET", url, queryParams);
        if (networkCallsPermitted) {
            request.execute("GET", url, queryParams);
        } else {
            pendingRequests.add(request);
        }
    }

    public void setNetworkCallsPermission(boolean shouldPermit) {
        networkCallsPermitted = shouldPermit;
        // Only a grant drains the queue; revoking affects requests made afterwards.
        if (shouldPermit)
            flushPendingRequests();
    }

    private void flushPendingRequests() {
        NetworkRequestTask request = null;
        // poll removes each request as it starts, so a request queued during the flush may also
        // run in this loop.
        while ((request = pendingRequests.poll()) != null) {
            request.execute();
        }
    }

    /**
     * Returns "WIFI", "2G", "3G", "4G" or "unknown" for a connected Wi-Fi or mobile network,
     * "DISCONNECTED" when nothing is connected or no manager exists, and null for any other
     * connected type such as Ethernet.
     */
    public String getNetworkType(){
        String type = null;
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        if (networkInfo != null && networkInfo.isConnected()) {
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                type = "WIFI";
            } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes are grouped by generation; any subtype not listed, including
                // NETWORK_TYPE_UNKNOWN, is reported as "unknown".
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        type = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        type = "unknown";
                        break;
                }
            }
        } else {
            type = "DISCONNECTED";
        }
        return type;
    }
}
