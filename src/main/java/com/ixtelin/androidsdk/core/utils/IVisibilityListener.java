/*
 * Receives app foreground and background transitions with a context and the current tick.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;

public interface IVisibilityListener {
    void onBecameForeground(Context context, long currentTick);
    void onBecameBackground(Context context, long currentTick);
}
