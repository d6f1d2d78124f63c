/*
 * Contract for a write sink that is set up through initialize and start and is fed QueuedWrite
 * objects through addData.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;

import org.json.JSONObject;

public interface IDataHandler {

  public void archiveData();

  public void initialize(Context app, JSONObject config, String sessionPrefix);

  public void start(Context c);

  public void addData(QueuedWrite providerObj);
}
