/*
 * Splits a session's events into chunks and tracks when each chunk is finished and handed on. It
 * listens for event additions from the data manager and for app visibility: each event other than
 * meta_app_event raises a running total, and reaching eventsPerChunk or going to the background
 * calls finishCurrentChunk, which builds a Chunk covering the ticks since the last finished one.
 * Outside merge mode the chunk metadata is queued after a delay on its own HandlerThread, and on
 * completion the listeners are told and the session's unsaved entry is removed. Meta app events
 * have a separate counter. Modules register deserializers that collectDeserializedData runs to
 * rebuild event details.
 */
package com.ixtelin.androidsdk.core.chunking;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtelin.androidsdk.core.chunking.models.AppEventDeserializer;
import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.IncidentDeserializer;
import com.ixtelin.androidsdk.core.chunking.models.NavigationEventDeserializer;
import com.ixtelin.androidsdk.core.chunking.models.SessionChunk;
import com.ixtelin.androidsdk.core.chunking.models.SystemEventsDeserializer;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.databases.Callback;
import com.ixtelin.androidsdk.core.utils.IVisibilityListener;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChunkManager implements IEventStateListener, IVisibilityListener {

    private static final String tag = ChunkManager.class.getSimpleName();
    private ChunkDataProvider chunkDataProvider;
    private AppEventDeserializer appEventDeserializer;
    private NavigationEventDeserializer navigationEventDeserializer;
    private SystemEventsDeserializer systemEventsDeserializer;
    private IncidentDeserializer incidentDeserializer;
    /**
     * Subtracted from the current time to give the session duration; stays 0 until setTimeOffset
     * is called.
     */
    private double timeOffset;
    private int maxChunkEventCount;
    private int maxMetaEventCount;
    /**
     * The threshold countEvent actually checks; it is set from maxChunkEventCount in the
     * constructor and again in initialize.
     */
    private int eventsPerChunk;
    private int chunkIndex; // current chunk index in the session
    private long lastTick; // the last tick when a chunk was finished

    private ArrayList<IChunkStateListener> chunkListeners; // All the listeners who are interested in chunk status
    /**
     * Besides one count per event type, the key "total_events" holds the running total for the
     * current chunk.
     */
    private ConcurrentHashMap<String, Integer> eventCounts; // Map of counts of each type of event
    /**
     * Keyed by the module name given to registerDeserializer; each module may hold several
     * deserializers.
     */
    private ConcurrentHashMap<String, ArrayList<IDataDeserializer>> deserializers;
    // One entry per finished chunk that is not yet saved and handed on, under its session id
    private CopyOnWriteArrayList<String> unsavedChunkSessions;

    public ChunkManager() {
        chunkDataProvider = new ChunkDataProvider();
        appEventDeserializer = new AppEventDeserializer();
        navigationEventDeserializer = new NavigationEventDeserializer();
        systemEventsDeserializer = new SystemEventsDeserializer();
        incidentDeserializer = new IncidentDeserializer();
        // Chunk numbers are 1-based and reset to 1 by resetSession.
        chunkIndex = 1;
        // The default is 30 events per chunk, until initialize reads max_chunk_event_count.
        maxChunkEventCount = 30;
        maxMetaEventCount = 30;
        eventsPerChunk = maxChunkEventCount;
        lastTick = -1;
        chunkListeners = new ArrayList<>();
        eventCounts = new ConcurrentHashMap<>();
        deserializers = new ConcurrentHashMap<>();
        unsavedChunkSessions = new CopyOnWriteArrayList<>();
    }

    /**
     * Methods related to session
     */

    public void initialize(Context ctx, JSONObject sdkParams) {
        // The session is created before the listeners are registered below, so incoming events and
        // visibility changes always find a session id.
        chunkDataProvider.start(ctx, sdkParams);
        appEventDeserializer.initialize();
        navigationEventDeserializer.initialize();
        systemEventsDeserializer.initialize();
        incidentDeserializer.initialize();

        // optInt keeps the current default when the key is missing or not a number.
        maxChunkEventCount = sdkParams.optInt("max_chunk_event_count", maxChunkEventCount);
        maxMetaEventCount = sdkParams.optInt("max_meta_event_count", maxMetaEventCount);
        eventsPerChunk = maxChunkEventCount;
        // From here on this object receives background notices and every event addition.
        SDKController.getInstance().getAppStateNotifier().addVisibilityListener(this);
        SDKController.getInstance().getDataManager().addEventStateListener(this);
    }

    /**
     * Persists the session, records its id in shared preferences, then asks the data reporter to
     * send chunks for every stored session id, including this one.
     */
    public void archiveSession() {
        chunkDataProvider.persist();
        SDKController.getInstance().getSharedPreferenceManager()
                .addSessionId(chunkDataProvider.getSessionInfo().getSessionId());

        reportStoredSessions();
    }

    public DeviceInfo getDeviceInfo() {
        return chunkDataProvider.getDeviceInfo();
    }

    public String getSessionId() {
        return chunkDataProvider.getSessionInfo().getSessionId();
    }

    public SessionChunk getSessionInfo() {
        return chunkDataProvider.getSessionInfo();
    }

    public AppInfo getAppInfo() {
        return chunkDataProvider.getAppInfo();
    }

    /**
     * Methods related to chunk
     */

    public Chunk finishCurrentChunk(boolean merge) {
        Logger.d(tag, "****finishCurrentChunk:****");
        // If no tick has passed since the last finished chunk, the method returns null; for
        // example lastTick 5 and currentTick 5 gives null, so callers must handle it.
        long currentTick = SDKController.getInstance().getCurrentTick();
        Chunk chunk = null;
        if (lastTick == currentTick) {
            // since the last chunk is already dispatched
        } else {
            // final detail setup
            final String sessionId = getSessionId();
            // The session duration is updated and saved before every chunk, including merged ones.
            persistSessionInfo(sessionId, getSessionInfo());
            chunk = new Chunk();
            // Post-increment: the first chunk of a session gets number 1, the next 2.
            chunk.setIdAndNumber(sessionId, chunkIndex++);
            // Chunks cover consecutive tick ranges: with lastTick -1 the first starts at 0, and if
            // the previous chunk ended at tick 7 and the current tick is 12, this one covers 8 to
            // 12.
            chunk.setChunkStartTime(lastTick + 1);
            chunk.setChunkEndTime(currentTick);
            chunk.addReportingTime(System.currentTimeMillis());

            // Advanced before the merge return, so a merged chunk also consumes its tick range.
            lastTick = currentTick;

            // In merge mode the chunk is only returned: nothing is queued, no listener is told and
            // no unsaved entry is added.
            if(merge) return chunk;
            // Added before the delay starts, so hasUnsavedChunk is already true while waiting;
            // each chunk adds its own entry, so one session id can appear several times.
            unsavedChunkSessions.add(sessionId);

            // Get extra waiting time
            final long waitingTime = SDKController.getInstance().getTickIntervalInMilliseconds(1);

            // Each chunk starts a new HandlerThread, which quits once the chunk is queued.
            final HandlerThread handlerThread = new HandlerThread("SessionMetaArchiveHT");
            handlerThread.start();
            // getLooper waits until the new thread has prepared its looper, so the Handler below
            // always has one.
            Looper looper = handlerThread.getLooper();
            final Chunk archivedChunk = chunk;
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On completion listeners are notified first, then one entry for this session
                    // is removed; others for the same session keep hasUnsavedChunk true.
                    SDKController.getInstance().getDataManager().queueChunkMeta(sessionId, archivedChunk, new Callback() {
                        @Override
                        public void onComplete() {
                            notifyChunkComplete(sessionId, archivedChunk);
                            unsavedChunkSessions.remove(sessionId);
                        }
                    });
                    // The thread quits as soon as queueChunkMeta returns, without waiting for the
                    // callback; which thread runs the callback is up to the data manager.
                    handlerThread.quitSafely();
                }
            }, waitingTime);
        }

        return chunk;
    }

    private void persistSessionInfo(String sessionId, SessionChunk sessionInfo) {
        // update end time to sessionInfo
        sessionInfo.setDuration(SDKController.getInstance().getCurrentTime() - timeOffset);
        // update the session meta in local database
        SDKController.getInstance().getDataManager().addSessionInfo(sessionId, sessionInfo);
    }

    private void notifyChunkComplete(String sessionId, Chunk chunk) {
        // Listeners run in registration order on the calling thread.
        for (IChunkStateListener listener : chunkListeners)
            listener.onChunkComplete(sessionId, chunk);
    }

    public void addChunkStateListener(IChunkStateListener listener) {
        chunkListeners.add(listener);
    }

    /**
     * Example with eventsPerChunk 30: the 30th event finishes a chunk and stores 0, and the 31st
     * stores 1; with a threshold of 1 or less every event finishes a chunk.
     */
    private void countEvent() {
        Integer totalEvents = eventCounts.get("total_events");
        totalEvents = totalEvents != null ? totalEvents + 1 : 1;
        if (totalEvents >= eventsPerChunk) {
            totalEvents = 0;
            finishCurrentChunk(false);
        }
        eventCounts.put("total_events", totalEvents);
    }

    @Override
    public void onEventAddition(String type) {
        Integer count = eventCounts.get(type);
        count = count != null ? count + 1 : 1;
        eventCounts.put(type, count);
        // Meta app events keep their own count and never add to total_events; reaching
        // maxMetaEventCount resets that count and notifies listeners with an empty session id and
        // a null chunk, which listeners must accept.
        if(type.equals("meta_app_event") && count >= maxMetaEventCount) {
            // Session Meta
            // reset the counter for this type
            eventCounts.put(type, 0);
            notifyChunkComplete("", null);
        } else if (!type.equals("meta_app_event")) {
            countEvent();
        }
    }

    /**
     * True while a chunk of the session waits for its delayed save or is being handed on.
     */
    public boolean hasUnsavedChunk(String sessionId) {
        // True while at least one entry for the session remains.
        return unsavedChunkSessions.contains(sessionId);
    }

    public void reportStoredSessions() {
        ArrayList<String> array = SDKController.getInstance().getSharedPreferenceManager().getSessionIds();
        SDKController.getInstance().getDataReporter().sendChunks(array);
    }

    /**
     * IVisibilityListener interface implementation
     */

    @Override
    public void onBecameForeground(Context context, long fgElapsedTime) {

    }

    @Override
    public void onBecameBackground(Context context, long bgElapsedTime) {
        // Going to the background always finishes the current chunk, unless no tick has passed
        // since the last one; coming to the foreground does nothing.
        finishCurrentChunk(false);
    }

    public JSONObject getUserAttributesJson() {
        return chunkDataProvider.getUserInfoModel().getJSONData();
    }

    public JSONObject getSessionJson() {
        return chunkDataProvider.getSessionJson();
    }

    public void setTimeOffset(double timeOffset) {
        this.timeOffset = timeOffset;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    /**
     * Starts a new session id, restarts chunk numbering at 1 and the tick range at -1, and zeroes
     * total_events; per-type counts, including the meta counter, and unsaved entries of the old
     * session are kept.
     */
    public void resetSession(Context ctx, JSONObject sdkParams) {
        chunkDataProvider.createSession(ctx, sdkParams);
        chunkIndex = 1;
        lastTick = -1;
        eventCounts.put("total_events", 0);
    }

    public String getProcessName() {
        return chunkDataProvider.getProcessName();
    }

    /**
     * Deserializers are appended, so registering the same one twice makes it run twice.
     */
    public void registerDeserializer(String module, IDataDeserializer deserializer) {
        ArrayList<IDataDeserializer> dataDeserializers;
        if(deserializers.containsKey(module)) {
            dataDeserializers = deserializers.get(module);
        } else {
            dataDeserializers = new ArrayList<>();
        }
        dataDeserializers.add(deserializer);
        deserializers.put(module, dataDeserializers);
    }

    /**
     * Runs every registered deserializer over jsonBase and stores each non-null result under the
     * deserializer's own getModule name, not the registration key; several results under one name
     * are gathered by accumulate into a JSONArray, in map iteration order.
     */
    JSONObject collectDeserializedData(JSONObject jsonBase) {
        JSONObject jsonObject = new JSONObject();
        Iterator<Map.Entry<String, ArrayList<IDataDeserializer>>> iterator = deserializers.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ArrayList<IDataDeserializer>> entry = iterator.next();
            ArrayList<IDataDeserializer> list = entry.getValue();
            for(int i = 0, size = list.size(); i < size; i++) {
                IDataDeserializer deserializer = list.get(i);
                Object obj = deserializeSafely(deserializer, jsonBase);
                if(obj != null) {
                    try {
                        jsonObject.accumulate(deserializer.getModule(), obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return jsonObject;
    }

    /**
     * A JSONException is logged and turned into null so collectDeserializedData skips that
     * deserializer; other exceptions still reach the caller.
     */
    private Object deserializeSafely(IDataDeserializer deserializer, JSONObject jsonObject) {
        Object obj = null;
        try {
            obj = deserializer.deserializeAndGetJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.w(tag, "get_jsd_frm_dp", e);
        }
        return obj;
    }

    /**
     * The flag is only changed in memory; it is saved with the next persistSessionInfo or persist.
     */
    public void setSessionFatal(boolean fatal) {
        chunkDataProvider.getSessionInfo().setFatal(fatal);
    }

}
