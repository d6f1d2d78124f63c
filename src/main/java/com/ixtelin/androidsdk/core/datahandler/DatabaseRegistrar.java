/*
 * Creates the four databases of a session and registers them with SDKController: basic_info.db and
 * session.db as core databases, user_info.db and plugin_core as chunk databases. File names carry
 * the session id plus an underscore, so session "s1" gives "s1_session.db", while the registry
 * keys use the bare names.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.databases.AppInfoDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.EventDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.SessionDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.UserInfoDatabase;

public class DatabaseRegistrar {

  private static final String logTag = DatabaseRegistrar.class.getSimpleName();

  public void registerDatabases(Context app, String sessionId) {
    String sId = sessionId + "_";

    AppInfoDatabase appDB = new AppInfoDatabase(app, sId + "basic_info.db");
    SessionDatabase sessDB = new SessionDatabase(app, sId + "session.db");
    // This file name has no session prefix, so every session opens the same user_info.db file.
    UserInfoDatabase userDB = new UserInfoDatabase(app, "user_info.db");
    EventDatabase eventDB = new EventDatabase(app, sId + "core_chunks.db");

    SDKController.getInstance().registerCoreDatabase(sessionId, "basic_info.db", appDB);
    SDKController.getInstance().registerCoreDatabase(sessionId, "session.db", sessDB);
    SDKController.getInstance().registerChunkDatabase(sessionId, "user_info.db", userDB);
    SDKController.getInstance().registerChunkDatabase(sessionId, "plugin_core", eventDB);
  }
}
