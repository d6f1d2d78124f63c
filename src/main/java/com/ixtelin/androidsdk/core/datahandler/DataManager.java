/*
 * Routes the SDK's data through per-session SQLite databases. Writes are wrapped as QueuedWrite
 * objects and handed to one write queue. Reads go straight to the databases and are merged into
 * JSON when a chunk is built. Most methods rely on the session id and databases that initialize
 * sets up, and start then registers the databases of every stored session, plugin ones included.
 * Event listeners hear of each new event, and the databases of sessions other than the current one
 * are closed after a meta write or deleted when the session is removed.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;
import android.util.Pair;

import com.ixtelin.androidsdk.core.chunking.ChunkDataProvider;
import com.ixtelin.androidsdk.core.chunking.IEventStateListener;
import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.databases.AppInfoDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.Callback;
import com.ixtelin.androidsdk.core.datahandler.databases.DataProviderFactory;
import com.ixtelin.androidsdk.core.datahandler.databases.EventDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.MetaEventDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.SessionDatabase;
import com.ixtelin.androidsdk.core.pluginmanager.PluginLoader;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

  private static final String logTag = DataManager.class.getSimpleName();
  private WriteQueueHandler dataHandler = null;
  private DatabaseManager databaseManager = null;
  private DatabaseRegistrar databaseRegistrar = null;
  /**
   * Set once in initialize from whether the legacy user database file exists; userDatabaseHelper
   * is non-null only when this is true.
   */
  private boolean userDbExists;
  /**
   * Current session id; every write that takes no explicit session id goes to this session's
   * databases.
   */
  private String sessionId;
  private String dataDir;
  /**
   * Listeners are called on the caller's thread by addEvent and on the write thread by
   * addMetaEvent.
   */
  private ArrayList<IEventStateListener> eventStateListeners = null;
  private UserDatabaseHelper userDatabaseHelper;

  public DataManager() {
    dataHandler = new WriteQueueHandler();
    databaseManager = new DatabaseManager();
    databaseRegistrar = new DatabaseRegistrar();
    eventStateListeners = new ArrayList<>();
  }

  public void initialize(Context app, JSONObject configObject, String sessionId) {
    // Order matters: this creates the process database before the current session's databases are
    // registered under file names prefixed with the id and an underscore.
    databaseManager.initialize(app, configObject);
    dataDir = app.getApplicationInfo().dataDir;
    this.sessionId = sessionId;
    String sId = sessionId + "_";
    databaseRegistrar.registerDatabases(app, this.sessionId);
    dataHandler.initialize(app, configObject, sId);

    // The legacy helper is only built when its file is already present, so installs without that
    // file never open it.
    String userDbLoc = app.getApplicationInfo().dataDir + "/ApxUserDatabases/ApxUserDB";
    File f = new File(userDbLoc);
    userDbExists = f.exists();
    if (userDbExists) {
      userDatabaseHelper = new UserDatabaseHelper(app);
    }
  }

  public void start(Context c, PluginLoader loader) {
    dataHandler.start(c);
    registerPluginDatabases(c, loader);
  }

  private void registerPluginDatabases(Context ctx, PluginLoader loader) {
    // Walks every session id kept in shared preferences and registers that session's core
    // databases plus the databases the plugin loader finds stored under the same prefix. For
    // example, session "s2" gives the prefix "s2_".
    ArrayList<String> sessionsList = SDKController.getInstance().getSharedPreferenceManager().getSessionIds();
    for (int i = 0, count = sessionsList.size(); i < count; i++) {
      String session = sessionsList.get(i);
      String sId = session + "_";

      ArrayList<PluginDatabaseHolder> otherDbPair = loader.getStoredDatabasesFrom(ctx, sId);
      registerDatabasesFor(ctx, session, sId, otherDbPair);
    }
  }

  private void registerDatabasesFor(Context ctx, String session, String sId,
                                    ArrayList<PluginDatabaseHolder> otherDbs) {
    // Opens three core files of a stored session under its prefix. user_info.db is not registered
    // for these sessions. A name already registered for the session is replaced by the new
    // database object.
    EventDatabase eventDatabase = new EventDatabase(ctx, sId + "core_chunks.db");
    SessionDatabase sessionDatabase = new SessionDatabase(ctx, sId + "session.db");
    AppInfoDatabase appInfoDatabase = new AppInfoDatabase(ctx, sId + "basic_info.db");

    registerSessionDatabase(session, "basic_info.db", appInfoDatabase);
    registerSessionDatabase(session, "session.db", sessionDatabase);
    registerChunkDatabase(session, "plugin_core", eventDatabase);
    // Plugin databases are keyed by module name, so getChunkData includes them under that name.
    for (PluginDatabaseHolder pair : otherDbs) {
      registerChunkDatabase(session, pair.getModuleName(), pair.getDatabase());
    }
  }

  /*
   *||=======================================||
   *||     User Data Queue Functions                  ||
   *||=======================================||
   */
  private void queueUserAttributes(String key, String val, HashMap<String, String> attribs) {
    // Accepts either a single pair or a map. A non-null pair is added to the map, then each entry
    // becomes its own queued write to the current session's user_info.db, table user_attr. With no
    // map and a null key, nothing is queued.
    if (attribs == null) {
      attribs = new HashMap<>();
    }
    if (key != null && val != null) {
      attribs.put(key, val);
    }
    for (Map.Entry<String, String> entry : attribs.entrySet()) {
      IDataProvider data = DataProviderFactory.getInstance().createProvider(entry.getKey(), entry.getValue());
      QueuedWrite qw = new QueuedWrite(data, databaseManager.getChunkDatabase(sessionId, "user_info.db"), "user_attr");
      dataHandler.addData(qw);
    }
  }

  public void addUserAttribute(String key, String value) {
    queueUserAttributes(key, value, null);
  }

  public void addUserAttributes(HashMap<String, String> attribs) {
    queueUserAttributes(null, null, attribs);
  }

  /*
   *||->2. SESSION ATTRIBUTES FUNCTIONS                         ||
   */
  public void addSessionAttributes(String key, String value, HashMap<String, String> attribs) {
    // Same pattern as the user attributes, but the rows go to session_attributes_tbl in the
    // current session's session.db. A given key and value are put into the caller's own map.
    if (attribs == null) {
      attribs = new HashMap<>();
    }
    if (key != null && value != null) {
      attribs.put(key, value);
    }
    for (Map.Entry<String, String> entry : attribs.entrySet()) {
      IDataProvider data = DataProviderFactory.getInstance().createProvider(entry.getKey(), entry.getValue());
      QueuedWrite qw = new QueuedWrite(data, databaseManager.getSessionDatabase(sessionId, "session.db"),
        "session_attributes_tbl");
      dataHandler.addData(qw);
    }
  }

  public void addSessionInfo(String sId, IDataProvider session) {
    // Unlike the attribute writes, this takes the target session explicitly, so session info can
    // go to an earlier session's session.db.
    QueuedWrite qw = new QueuedWrite(session, databaseManager.getSessionDatabase(sId, "session.db"),
      "session_info_tbl");
    dataHandler.addData(qw);
  }

  /*
   *||=======================================||
   *||3. EVENTS data functions  ||
   *||=======================================||
   */
  public void addEvent(String dbName, String tableName, IEvent ev) {
    QueuedWrite qw = new QueuedWrite(ev, databaseManager.getChunkDatabase(sessionId, dbName), tableName);
    // Listeners are notified right after queueing, before the row is stored; addMetaEvent instead
    // waits for the write.
    dataHandler.addData(qw);
    notifyEventListeners(ev);
  }

  private void notifyEventListeners(IEvent ev) {
    // The size is read once, and every listener receives the event's module name.
    for (int i = 0, count = eventStateListeners.size(); i < count; i++) {
      eventStateListeners.get(i).onEventAddition(ev.getModule());
    }
  }

  public void addEventStateListener(IEventStateListener listener) {
    eventStateListeners.add(listener);
  }

  /*
   *||=======================================||
   *||     Basic Info Functions                       ||
   *||=======================================||
   */
  public void addBasicInfo(String sId, String tableName, IDataProvider data) {

    // A session with nothing registered gives a null database, and the write queue then drops the
    // write with an error log.
    QueuedWrite qw = new QueuedWrite(data, databaseManager.getSessionDatabase(sId, "basic_info.db"), tableName);
    dataHandler.addData(qw);
  }

  // For a session other than the current one, its databases are closed once the write is done
  public void addChunkMeta(String sId, Chunk ch) {
    Callback cb = null;
    if (!sId.equals(sessionId)) {
      // The callback runs on the write thread after the row is saved, and closeSessionDatabases
      // checks the session again against SDKController's own id.
      cb = new Callback() {
        @Override
        public void onComplete() {
          Logger.d(logTag, "Closing the db for s: " + sId + ", current sId: " + sessionId);
          closeSessionDatabases(sId);
        }
      };
    }
    queueChunkMeta(sId, ch, cb);
  }

  public void queueChunkMeta(String sId, Chunk ch, Callback cb) {
    // The callback is attached to the write and runs only if the session's session.db is
    // registered, after its row is saved.
    QueuedWrite qw = new QueuedWrite(ch, databaseManager.getSessionDatabase(sId, "session.db"),
      "chunk_meta_tbl");
    qw.callback = cb;
    dataHandler.addData(qw);
  }

  /*
   *||       ACCESSOR/UTILITY FUNCTIONS              ||
   */

  public JSONObject getUserData() {
    // Reads the current session's user_attr table directly, so writes still in the queue may not
    // be visible yet.
    JSONObject data = dataHandler.getAttributesFromTable(databaseManager.getChunkDatabase(sessionId, "user_info.db"),
      "user_attr");
    if (userDbExists) {
      HashMap<String, String> m = userDatabaseHelper.getUserAttributes();
      // Values set since then win, so only keys missing from the current table are taken over.
      Iterator<String> keys = data.keys();
      while (keys.hasNext()) {
        m.remove(keys.next());
      }
      for (Map.Entry<String, String> entry : m.entrySet()) {
        try {
          data.put(entry.getKey(), entry.getValue());
        } catch (JSONException ignored) {

        }
      }
      // Keys taken from the legacy database are queued into user_attr, so later reads find them in
      // the current table. For example, table {CustomUserID: a} and legacy {CustomUserID: b, plan:
      // x} return {CustomUserID: a, plan: x} and queue only plan.
      queueUserAttributes(null, null, m);
    }
    return data;
  }

  private JSONObject getSessionAttributes(IApxDatabase db) {
    return dataHandler.getAttributesFromTable(db, "session_attributes_tbl");
  }

  /**
   * Assembles one chunk for session sId from stored rows. Session info and attributes come from
   * session.db, app and device rows from basic_info.db, and the data of every chunk database comes
   * from between the chunk's start and end times. The chunk's own row is matched in chunk_meta_tbl
   * by number. The JSON is then parsed into a ChunkDataProvider; a JSONException is logged and
   * null is returned.
   */
  public ChunkDataProvider buildChunk(Chunk ch, String sId) {
    ChunkDataProvider chunkDataProvider = null;
    try {
      JSONObject allData = new JSONObject();
      JSONObject sessionData = new JSONObject();

      IApxDatabase sDb = databaseManager.getSessionDatabase(sId, "session.db");
      JSONObject sessionInfo = dataHandler.getFirstRowFromTable(sDb, "session_info_tbl");
      JSONObject sAttributes = getSessionAttributes(sDb);
      sessionData.accumulate("session_info", sessionInfo);
      sessionData.accumulate("session_attributes", sAttributes);

      // User data always comes from the current session's user_info.db, whatever sId is.
      JSONObject userInfo = getUserData();

      IApxDatabase appDb = databaseManager.getSessionDatabase(sId, "basic_info.db");
      JSONObject appInfo = dataHandler.getFirstRowFromTable(appDb, "app_info_tbl");
      JSONObject deviceInfo = dataHandler.getFirstRowFromTable(appDb, "device_info_tbl");

      Logger.d(logTag, "ChunkMeta start_time: " + ch.getChunkStartTime() + ", end_time: "
        + ch.getChunkEndTime());
      JSONObject chunkData = databaseManager.getChunkData(sId, ch.getChunkStartTime(), ch.getChunkEndTime());
      JSONObject chunkMeta = dataHandler.getRowFromTable(sDb, "chunk_meta_tbl",
        "number=?",
        new String[]{String.valueOf(ch.getNumber())});

      allData.accumulate("session_data", sessionData);
      allData.accumulate("app_info", appInfo);
      allData.accumulate("device_info", deviceInfo);
      allData.accumulate("user_info", userInfo);
      allData.accumulate("chunk_meta", chunkMeta);
      allData.accumulate("chunk_details", chunkData);

      chunkDataProvider = new ChunkDataProvider();
      chunkDataProvider.deserialize(allData);
    } catch (JSONException ex) {
      SDKController.getInstance().logException("g_ch", ex);
      chunkDataProvider = null;
    }
    return chunkDataProvider;
  }

  /**
   * Builds a chunk from the process database's meta events rather than from session files. App and
   * device info come from the chunk manager, user data from getUserData, and events from
   * fetchEvents with fetchOnlyLess passed through. Returns null when no event is fetched. The
   * returned first element is the pair fetchEvents gave, or (0, 0) if it threw a JSONException, in
   * which case the chunk carries no events.
   */
  public Pair<Pair<Long, Long>, ChunkDataProvider> prepareChunk(boolean fetchOnlyLess) {

    ChunkDataProvider chunkDataProvider = new ChunkDataProvider();

    // Launch fields and the chunk id are set to empty strings, and the session id is set to a
    // fixed constant string.
    chunkDataProvider.getSessionInfo().setLaunchType("");
    chunkDataProvider.getSessionInfo().setLaunchTimeString("");
    chunkDataProvider.getSessionInfo().setSessionId("|||-def@ult-met@-$e$$!on-!d-|||");

    chunkDataProvider.getChunkMeta().setId("");
    chunkDataProvider.getAppAndDeviceInfo().setDeviceInfo(SDKController.getInstance().getChunkManager().getDeviceInfo());
    chunkDataProvider.getAppAndDeviceInfo().setAppInfo(SDKController.getInstance().getChunkManager().getAppInfo());

    chunkDataProvider.getUserInfoModel().setAttributes(getUserData());

    Pair<Pair<Long, Long>, JSONArray> p = new Pair<>(new Pair<>(0L, 0L), new JSONArray());
    try {
      p = databaseManager.getProcessDatabase().fetchEvents(fetchOnlyLess);
      if (p.second.length() < 1) {
        return null;
      }
      chunkDataProvider.getChunkDetails().addEvents("app_events", p.second);
      // Navigation and system event lists are always present but empty.
      chunkDataProvider.getChunkDetails().addEvents("navigation_events", new JSONArray());
      chunkDataProvider.getChunkDetails().addEvents("system_events", new JSONArray());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return new Pair<>(p.first, chunkDataProvider);
  }

  public void saveChunkAsSent(Chunk chunk, String sId) {

    // The sent flag is set before the meta row is queued again through addChunkMeta, so an earlier
    // session's databases are closed once that write completes.
    chunk.setSentStatus(true);
    addChunkMeta(sId, chunk);
  }

  /**
   * The listeners hear of the event on the write thread once its row is stored, so a flush that
   * their count sets off reads every event logged before it.
   */
  public void addMetaEvent(final AppEvent event) {

    QueuedWrite qw = new QueuedWrite(event, databaseManager.getProcessDatabase(), "meta_events_table");
    qw.callback = new Callback() {
      @Override
      public void onComplete() {
        notifyEventListeners(event);
      }
    };
    dataHandler.addData(qw);
  }

  public ArrayList<Chunk> getUnsentChunkMetas(String sId) {
    // Reads rows with sent_status 0 straight from the session's session.db. A row that fails to
    // deserialize is skipped with a stack trace.
    ArrayList<Chunk> chunks = new ArrayList<>();
    IApxDatabase db = databaseManager.getSessionDatabase(sId, "session.db");
    ArrayList<JSONObject> list = dataHandler.getEntireDataFromTable(db, "chunk_meta_tbl",
      "sent_status=?",
      String.valueOf(0));
    for (JSONObject j : list) {
      Chunk c = new Chunk();
      try {
        c.deserialize(j);
        chunks.add(c);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
    return chunks;
  }

  public void removeSession(String sId) {
    // The current session is never removed. For any other session, its registered files are closed
    // and deleted, and its id is dropped from shared preferences.
    if (!sId.equals(sessionId)) {
      databaseManager.deleteDatabases(sId);
      SDKController.getInstance().getSharedPreferenceManager().removeSessionId(sId);
    }
  }

  public void updateDeviceInfo(String registrationToken) {
    // The token is set on the device info object held by the chunk manager before that object is
    // queued.
    DeviceInfo di = SDKController.getInstance().getChunkManager().getDeviceInfo();
    di.setDeviceRegistrationToken(registrationToken);
    // The row goes into the current session's basic_info.db.
    addBasicInfo(sessionId, "device_info_tbl", di);
  }

  public String getDataDir() {
    return dataDir;
  }

  public void closeSessionDatabases(String sId) {
    // Closes without deleting, and leaves open the session that SDKController reports as current.
    if (!sId.equals(SDKController.getInstance().getSessionId())) {
      databaseManager.closeDatabases(sId, false);
    }
  }

  public void registerSessionDatabase(String session, String name, IApxDatabase db) {
    // Forwards to DatabaseManager; registering an existing name for a session replaces the earlier
    // database.
    databaseManager.registerSessionDatabase(session, name, db);
  }

  public void registerChunkDatabase(String session, String name, IApxDatabase db) {
    databaseManager.registerChunkDatabase(session, name, db);
  }

  /**
   * Reads a table of a plugin's chunk database in the current session. Rows are filtered on the
   * tick column with start and end. Returns null when no such database exists.
   */
  public JSONArray getDataInTickRange(String pluginName, String module, long start, long end) {
    JSONArray data = null;
    IApxDatabase db = databaseManager.getChunkDatabase(this.sessionId, pluginName);
    if (db != null) {
      data = SDKController.getInstance().getUtilityManager().getDatabaseHelperUtils().getDataFromTable(db.getReadableDatabase(), module, "tick", new String[]{String.valueOf(start), String.valueOf(end)});
    }
    return data;
  }

  public void updateTickRange(Long startTick, Long endTick) {
    // Deletes the process database's events between the two ticks, and does nothing before
    // initialize has created that database.
    MetaEventDatabase eventDatabase = databaseManager.getProcessDatabase();
    if (eventDatabase != null) {
      eventDatabase.deleteEvents(startTick, endTick);
    }
  }
}
