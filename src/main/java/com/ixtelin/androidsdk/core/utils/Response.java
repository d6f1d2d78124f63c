package com.ixtelin.androidsdk.core.utils;

/**
 * The status code and body returned for one request, passed to IxtelinNetworkCallback.
 */
public class Response {
    /** Request handled successfully */
    public static final int OK = 200;

    private int code;
    private String responseString;

    Response(int code, String responseString) {
        this.code = code;
        this.responseString = responseString;
    }

    public int getCode() {
        return code;
    }

    public String getResponseString() {
        return responseString;
    }
}
