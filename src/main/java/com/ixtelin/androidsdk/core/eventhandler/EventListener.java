package com.ixtelin.androidsdk.core.eventhandler;

import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

/**
 * Gets each dispatched event whose name it registered for.
 */
public interface EventListener {
    /**
     * Called on the dispatching thread, once for each registration.
     */
    void onEvent(IxtelinEvent event);
}
