/*
 * Receives the Response for a network request via onComplete.
 */
package com.ixtelin.androidsdk.core.utils;

public interface IxtelinNetworkCallback {
    void onComplete(Response response);
}
