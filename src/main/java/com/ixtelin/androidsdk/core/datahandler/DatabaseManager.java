/*
 * Keeps two registries of databases, each keyed first by session id and then by database or module
 * name. Session databases hold per-session info, while chunk databases are the ones whose rows are
 * gathered into chunk data. It also owns one meta event database per process, created by
 * initialize. Lookups for an unknown session return null and log an error, and closing or deleting
 * a session covers both of its registries.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.MetaEventDatabase;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class DatabaseManager {

  private static final String logTag = DatabaseManager.class.getSimpleName();

  private ConcurrentHashMap<String, ConcurrentHashMap<String, IApxDatabase>> chunkDatabases = null;
  private ConcurrentHashMap<String, ConcurrentHashMap<String, IApxDatabase>> sessionDatabases = null;
  private MetaEventDatabase processDatabase = null;

  DatabaseManager() {
    chunkDatabases = new ConcurrentHashMap<>();
    sessionDatabases = new ConcurrentHashMap<>();
    processDatabase = null;
  }

  /**
   * Registers a per-session database, e.g. basic_info or session.
   */
  void registerSessionDatabase(String session, String dbName, IApxDatabase db) {
    // putIfAbsent keeps an existing inner map, so several databases for one session add up instead
    // of replacing each other; the same name again replaces the earlier database.
    sessionDatabases.putIfAbsent(session, new ConcurrentHashMap<String, IApxDatabase>());
    sessionDatabases.get(session).put(dbName, db);
  }


  /**
   * Registers a database whose data is collected into chunks.
   */
  void registerChunkDatabase(String session, String moduleName, IApxDatabase db) {
    chunkDatabases.putIfAbsent(session, new ConcurrentHashMap<String, IApxDatabase>());
    chunkDatabases.get(session).put(moduleName, db);
  }


  /**
   * A known session with an unknown name also returns null, but without a log entry.
   */
  IApxDatabase getSessionDatabase(String session, String name) {
    IApxDatabase res = null;
    if (sessionDatabases.containsKey(session)) {
      res = sessionDatabases.get(session).get(name);
    } else {
      Logger.e(logTag, "getDatabaseFor sessionId: " + session + " Failed");
    }
    return res;
  }

  IApxDatabase getChunkDatabase(String session, String moduleName) {
    IApxDatabase res = null;
    if (chunkDatabases.containsKey(session)) {
      res = chunkDatabases.get(session).get(moduleName);
    } else {
      Logger.e(logTag, "getDatabaseFor:" + session + " Failed");
    }
    return res;
  }

  /**
   * Returns one key per chunk database of the session, holding that database's data between the
   * two ticks. An unknown session gives an empty object, and an entry that fails to accumulate is
   * left out.
   */
  JSONObject getChunkData(String session, long minTick, long maxTick) {
    JSONObject jsonObject = new JSONObject();
    if (chunkDatabases.containsKey(session)) {
      Set<Map.Entry<String, IApxDatabase>> set = chunkDatabases.get(session).entrySet();
      for (Map.Entry<String, IApxDatabase> entry : set) {
        try {
          jsonObject.accumulate(entry.getKey(), entry.getValue().getDataForChunk(minTick, maxTick));
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
    }
    return jsonObject;
  }


  /**
   * Closes every database of the session in both registries, and with delete true also removes
   * each file; the registry entries themselves stay in place.
   */
  void closeDatabases(String session, boolean delete) {
    //closing session dbs
    ConcurrentHashMap<String, IApxDatabase> databases = sessionDatabases.get(session);
    if (databases != null) {
      for (Map.Entry<String, IApxDatabase> entry : databases.entrySet()) {
        IApxDatabase db = entry.getValue();
        db.close();
        Logger.d(logTag, "Database " + entry.getKey()
          + " closed for: " + session);
        if (delete) {
          deleteDatabaseFile(db, session);
        }
      }
    }

    //closing chunk dbs
    databases = chunkDatabases.get(session);
    if (databases != null) {
      for (Map.Entry<String, IApxDatabase> entry : databases.entrySet()) {
        IApxDatabase db = entry.getValue();
        db.close();
        if (delete) {
          deleteDatabaseFile(db, session);
        }
      }
    }
  }

  private void deleteDatabaseFile(IApxDatabase db, String session) {
    String dbPath = db.getDatabaseName();
    // Only files whose name contains the session id are deleted. With session "s1",
    // "s1_session.db" goes, but "user_info.db" is only closed.
    if (dbPath.contains(session)) {
      String completePathString = SDKController.getInstance().getDataDirectory() + "/databases/" + dbPath;
      File f = new File(completePathString);
      // From API 16, SQLiteDatabase.deleteDatabase removes the file together with its journal and
      // side files. Older versions delete the file and its -journal by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        SQLiteDatabase.deleteDatabase(f);
      } else {
        if (f.exists()) {
          boolean deleteRes = f.delete();
          Logger.d(logTag, "Del: " + deleteRes);
        }
        String journal = completePathString + "-journal";
        File journalFile = new File(journal);
        if (journalFile.exists()) {
          boolean delete = journalFile.delete();
          Logger.d(logTag, "Del: " + delete);
        }
      }
    }
  }

  void deleteDatabases(String session) {
    Logger.d(logTag, "Deleting databases for: " + session);
    closeDatabases(session, true);
  }

  MetaEventDatabase getProcessDatabase() {
    return processDatabase;
  }

  public void initialize(Context app, JSONObject configObject) {
    // Names the meta event database after the process; getProcessDatabase returns null until this
    // has run.
    String processName = SDKController.getInstance().getProcessName();
    processDatabase = new MetaEventDatabase(app, processName, configObject);
  }
}
