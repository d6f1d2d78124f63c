/*
 * Single-method callback whose onComplete signals that an operation finished.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

public interface Callback {
    void onComplete();
}
