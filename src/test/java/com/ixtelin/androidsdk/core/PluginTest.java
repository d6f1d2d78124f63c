/*
 * Registers a crash plugin and checks that the SDK drives it through its lifecycle and that a
 * plugin's data reaches posted chunks. The plugin callback records each call in a shared list:
 * start after the session starts, getStoredDatabase for an earlier session id seeded in shared
 * preferences, stop at session end and removeSession on request. A chunk database and a
 * deserializer registered under crash put one crash into the first chunk. A shadowed process list
 * names the process game, which getProcessName then returns.
 */
package com.ixtelin.androidsdk.core;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.chunking.IDataDeserializer;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.pluginmanager.IxtelinPluginCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /** A plugin's database whose chunk data is one crash. */
    static class CrashDatabase extends IApxDatabase {
        /**
         * Opens a database helper at version 1 on the test application, with the given file name.
         */
        CrashDatabase(String name) {
            super(app(), name, null, 1);
        }

        /**
         * The schema hooks and saveData do nothing; only getDataForChunk matters here.
         */
        @Override public void onCreate(SQLiteDatabase db) { }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        @Override public void saveData(String table, IDataProvider data, String where, String[] args) { }

        @Override
        public Object getDataForChunk(long startTick, long endTick) {
            try {
                return new JSONObject("{\"crashes\":[{\"name\":\"npe\"}]}");
            } catch (JSONException e) {
                // The literal is fixed, so parsing it does not fail; the AssertionError only
                // satisfies the checked JSONException.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void pluginsAreDrivenAndTheirDataReachesTheChunk() throws Exception {
        Backend backend = backend();
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric's shadow sets the running process list, so the current pid maps to the name
        // game.
        shadowOf(manager).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("game", android.os.Process.myPid(), null)));
        // Seeds one earlier session id, so the start has a stored session to ask the plugin about.
        app().getSharedPreferences("apx_prefs", 0).edit().putString("game_session_ids", "[\"earlier\"]").commit();
        List<String> calls = new CopyOnWriteArrayList<>();
        sdk().registerToPlugin("crash", "crash", new IxtelinPluginCallback() {
            @Override public void start(Context context, JSONObject config) { calls.add("start"); }
            @Override public void stop() { calls.add("stop"); }
            @Override public void removeSession(String sessionId) { calls.add("remove " + sessionId); }

            @Override
            public IApxDatabase getStoredDatabase(Context context, String sessionPrefix) {
                calls.add("stored " + sessionPrefix);
                return new CrashDatabase(sessionPrefix + "crash.db");
            }
        });

        String sessionId = start("app-plugin");
        assertEquals("game", sdk().getProcessName());
        await("the plugin's start", () -> calls.contains("start"));
        // The earlier session's prefix is its id followed by an underscore.
        assertTrue(calls.contains("stored earlier_"));

        // Registered under the key crash, the same key the deserializer below reads.
        sdk().registerChunkDatabase(sessionId, "crash", new CrashDatabase(sessionId + "_crash.db"));
        sdk().registerDeserializer("crash", new IDataDeserializer() {
            @Override public void initialize() { }
            @Override public Object deserializeAndGetJSON(JSONObject root) throws JSONException {
                // The root holds this database's data under crash; the crashes array is returned,
                // and getModule places it in chunk_details under crashes.
                return root.getJSONObject("crash").getJSONArray("crashes");
            }
            @Override public String getModule() { return "crashes"; }
        });
        // Thirty events close the first chunk, which then picks up the crash data.
        logEvents(30, "tap");
        await("the chunk", () -> !backend.chunks().isEmpty());
        assertEquals("npe", backend.chunks().get(0).getJSONObject("chunk_details").getJSONArray("crashes").getJSONObject(0).getString("name"));

        sdk().endSession(app());
        await("the plugin's stop", () -> calls.contains("stop"));
        sdk().removeSession("earlier");
        // removeSession reaches the plugin with the plain session id and is the last call
        // recorded.
        assertEquals("remove earlier", calls.get(calls.size() - 1));
    }
}
