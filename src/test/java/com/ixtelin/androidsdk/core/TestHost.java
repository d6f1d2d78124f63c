package com.ixtelin.androidsdk.core;

import android.app.Application;
import android.os.Looper;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.databases.AppInfoDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.EventDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.SessionDatabase;
import com.ixtelin.apxorunityplugin.IxtelinUnityPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a small backend on 127.0.0.1 that records what it receives, the SDK's
 * start through IxtelinUnityPlugin, waits that let Robolectric's clock and the SDK's threads run,
 * and reads of the SDK's databases.
 */
public final class TestHost {

    /** Records each request (path with query, JSON body) and answers with the code set for it. */
    public static final class Backend {
        /**
         * received() pairs paths and bodies by index, so a request adds to both lists or to
         * neither.
         */
        public final List<String> paths = new CopyOnWriteArrayList<>();
        public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
        /**
         * This is set by the test thread and read on the server's thread.
         */
        public volatile int chunkCode = 200;
        /** The config answered as details; none answers 404. */
        public volatile JSONObject config;

        Backend() throws IOException {
            // Port 0 lets the system pick a free port.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
            // Each new Backend overwrites this property with its own address.
            System.setProperty("ixtelin.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }

        private void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().toString();
            String answer = "{}";
            int code = 200;
            try {
                // A body that is not JSON throws here, before either list is added to.
                bodies.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                paths.add(path);
                if (path.startsWith("/v2/api/config")) {
                    JSONObject config = this.config;
                    // With no config, put() below drops the null value, so the 404 carries the
                    // body {}.
                    code = config == null ? 404 : 200;
                    answer = new JSONObject().put("details", config).toString();
                } else if (path.startsWith("/v2/api/chunks")) {
                    code = chunkCode;
                }
            } catch (JSONException e) {
                // A body that is not JSON is answered with 400 and is not recorded.
                code = 400;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** The bodies received on paths that start with the prefix, in order. */
        public List<JSONObject> received(String prefix) {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).startsWith(prefix)) list.add(bodies.get(i));
            }
            return list;
        }

        public List<JSONObject> chunks() {
            return received("/v2/api/chunks");
        }
    }

    public static Backend backend() throws IOException {
        return new Backend();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SDKController sdk() {
        return SDKController.getInstance();
    }

    /** A config as the SDK keeps it on disk from an earlier fetch; keys are given in pairs. */
    public static void writeConfig(Object... keyValues) throws Exception {
        // The keys given as pairs are applied over these defaults and replace any default of the
        // same name.
        JSONObject config = new JSONObject("{\"Monitoring\":{},\"Modules\":{},\"tickinterval\":0.1,\"enable\":true}");
        // keyValues must have an even length and a String at each even index; an odd length throws
        // on its last key.
        for (int i = 0; i < keyValues.length; i += 2) config.put((String) keyValues[i], keyValues[i + 1]);
        try (FileWriter out = new FileWriter(new File(app().getNoBackupFilesDir(), "config.cfg"))) {
            out.write(config.toString());
        }
    }

    /** Starts the SDK as a game does and waits until it runs. */
    public static String start(String appKey) {
        IxtelinUnityPlugin.getInstance().initialize(appKey, app());
        await("the SDK to start", () -> sdk().isSdkInitialized());
        return sdk().getSessionId();
    }

    public static void logEvents(int count, String name) {
        for (int i = 0; i < count; i++) IxtelinUnityPlugin.getInstance().logAppEvent(name);
    }

    /**
     * The condition is checked before the first wait, so one that already holds returns at once.
     * The limit is 20 seconds of real time.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Moves Robolectric's clock and runs the main looper, while real time passes for the SDK. */
    public static void idle(long millis) {
        // Steps are 25 ms, so a duration that is not a multiple of 25 is rounded up: idle(30) runs
        // 50 ms.
        for (long spent = 0; spent < millis; spent += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds the names of the database files already seen, for the whole test run.
     */
    private static final Set<String> made = ConcurrentHashMap.newKeySet();

    /**
     * Reads through a database of the SDK's own kind, then closes it. It opens only a file that the
     * SDK has made, so that the two never create its tables at once.
     */
    public static <D extends IApxDatabase, T> T read(D db, Function<D, T> query) {
        String name = db.getDatabaseName();
        if (!made.contains(name)) {
            await("the SDK's " + name, () -> app().getDatabasePath(name).exists());
            // After the file appears, a further 200 ms is given to the SDK's own opening, once for
            // each name.
            idle(200);
            made.add(name);
        }
        try {
            return query.apply(db);
        } finally {
            // The database is closed even when the query throws.
            db.close();
        }
    }

    public static JSONObject sessionInfo(String sessionId) {
        return read(new SessionDatabase(app(), sessionId + "_session.db"), db -> db.getFirstRowDataFromTable("session_info_tbl"));
    }

    public static List<JSONObject> chunkMetas(String sessionId) {
        return read(new SessionDatabase(app(), sessionId + "_session.db"), db -> db.getEntireDataFromTable("chunk_meta_tbl", null, null));
    }

    public static JSONObject basicInfo(String sessionId, String table) {
        return read(new AppInfoDatabase(app(), sessionId + "_basic_info.db"), db -> db.getFirstRowDataFromTable(table));
    }

    /** The session's stored rows of one event list (app_events, system_events, ...). */
    public static JSONArray events(String sessionId, String list) {
        // The range 0 to Long.MAX_VALUE takes in every tick.
        return read(new EventDatabase(app(), sessionId + "_core_chunks.db"), db -> ((JSONObject) db.getDataForChunk(0, Long.MAX_VALUE)).optJSONArray(list));
    }

    public static List<String> names(JSONArray rows, String key) {
        List<String> names = new ArrayList<>();
        // null rows give an empty list, and a row without the key gives "".
        for (int i = 0; rows != null && i < rows.length(); i++) names.add(rows.optJSONObject(i).optString(key));
        return names;
    }
}
