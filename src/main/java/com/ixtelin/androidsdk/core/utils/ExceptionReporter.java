/*
 * Collects exception stack traces and internal events in two thread-safe queues and sends them
 * together as one JSON payload when the app goes to background. register must be called for that
 * background trigger, and sendReport can also be called directly. Each report drains both queues,
 * so an item goes out in at most one report.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.util.Log;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionReporter implements IVisibilityListener {
    private static final String TAG = ExceptionReporter.class.getSimpleName();
    private class ExceptionRecord {
        private String name;
        private String stacktrace;

        ExceptionRecord(String name, String stacktrace) {
            this.name = name;
            this.stacktrace = stacktrace;
        }

        JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("name", name);
                object.put("stacktrace", stacktrace);
            } catch (JSONException e) {
            }
            return object;
        }
    }

    private LinkedBlockingQueue<ExceptionRecord> exceptions = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<InternalEvent> internalEvents = new LinkedBlockingQueue<>();

    public void register() {
        SDKController.getInstance().getAppStateNotifier().addVisibilityListener(this);
    }

    @Override
    public void onBecameForeground(Context context, long currentTick) {
    }

    @Override
    public void onBecameBackground(Context context, long currentTick) {
        sendReport(currentTick);
    }

    public void sendReport(long tick) {
        // Nothing is sent when both queues are empty; if only one has items, the other goes out as
        // an empty array.
        if (exceptions.isEmpty() && internalEvents.isEmpty()) {
            return;
        }

        JSONArray allExceptions = new JSONArray();
        ExceptionRecord record = null;

        // poll removes each record, so an item added after the loop ends waits for the next
        // report.
        while ((record = exceptions.poll()) != null) {
            allExceptions.put(record.toJson());
        }

        InternalEvent event = null;
        JSONArray allEvents = new JSONArray();

        while ((event = internalEvents.poll()) != null) {
            allEvents.put(event.toJson());
        }

        JSONObject data = new JSONObject();
        try {
            data.put("tick", tick);
            data.put("session_id", SDKController.getInstance().getChunkManager().getSessionId());
            data.put("exceptions", allExceptions);
            data.put("internal_events", allEvents);
        } catch (JSONException e) {
            SDKController.getInstance().logException("ael_s_ex", e);
        }
        // The payload is sent even if building it threw, carrying whatever fields were put before
        // the failure.
        SDKController.getInstance().sendExceptions(data.toString());
    }

    public void recordException(String where, Throwable thr) {
        // Log.getStackTraceString renders the full trace, including causes, at the moment of
        // recording.
        exceptions.add(new ExceptionRecord(where, Log.getStackTraceString(thr)));
    }

    public InternalEvent recordInternalEvent(String name, String description) {
        // Returned so callers can chain addInfo on the event while it already sits in the queue.
        InternalEvent event = new InternalEvent(name, description);
        internalEvents.add(event);
        return event;
    }
}
