/*
 * Called per added event with its type name; ChunkManager counts these into chunks.
 */
package com.ixtelin.androidsdk.core.chunking;

public interface IEventStateListener {
    void onEventAddition(String eventName);
}
