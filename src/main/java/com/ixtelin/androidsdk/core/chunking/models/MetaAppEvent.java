/*
 * An AppEvent whose only difference is the module name "meta_app_event". Its storage and JSON
 * forms are inherited unchanged.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class MetaAppEvent extends AppEvent {

    public MetaAppEvent(double time, long tick, String category, String name, HashMap<String, String> additionalInfo){
        super(time, tick, category, name, additionalInfo);
    }

    @NonNull
    @Override
    public String getModule() {
        return "meta_app_event";
    }
}
