/*
 * Declares a listener with two no-argument methods, one for start and one for stop.
 */
package com.ixtelin.androidsdk.core;

public interface Callbacks {

    void onStart();

    void onStop();
}
