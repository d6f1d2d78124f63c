/*
 * Queues meta app events in their own SQLite file and hands them out in batches, tracked by a
 * running index that survives restarts through SharedPreferenceManager. saveData appends rows.
 * fetchEvents reads the next batch after lastIndex, converts each row through AppEvent and saves
 * the new index, and deleteEvents removes a range of _id values. The index is loaded in the
 * constructor, so the preference store must already be initialised when this class is built.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaEventDatabase extends IApxDatabase {

    private static final String TAG = MetaEventDatabase.class.getSimpleName();
    private static int DB_VERSION = 1;

    /**
     * Counts rows handed out so far and is used as the last _id already fetched; queryEvents
     * raises it by one per row read.
     */
    private long lastIndex = 0;
    /**
     * Upper bound on rows per regular fetch, replaced by the "max_meta_event_count" setting, which
     * defaults to 30.
     */
    private int maxEventCount = 30;
    private String lastIndexKey;


    /**
     * The file name is the given name plus "_meta_events.db", and the index key is the name plus
     * "_lastIndex", so each name has its own queue and index. settings must not be null.
     */
    public MetaEventDatabase(Context context, String name, JSONObject settings) {
        super(context, name+"_meta_events.db", null, DB_VERSION);
        maxEventCount = settings.optInt("max_meta_event_count",30);
        lastIndexKey = name+"_lastIndex";

        // getting lastIndex on db init
        lastIndex = SDKController.getInstance().getSharedPreferenceManager().getLong(lastIndexKey,0);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // create SQLite Database tables here
        sqLiteDatabase.execSQL("CREATE TABLE meta_events_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, tick int, time REAL, category text, name text, additional_info text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS meta_events_table");
        onCreate(sqLiteDatabase);
    }

    /**
     * Each accepted name inserts into the one table. Unknown names go to logException with an
     * SQLException naming the database. queryArgs and selectionArgs are not used.
     */
    @Override
    public void saveData(String eventName, IDataProvider dataProvider, String queryArgs, String[] selectionArgs) {

        ContentValues contentValues = dataProvider.getContentValues();
        switch(eventName) {

            case "AppEvent":
            case "meta_app_event":
            case "meta_events_table":
                insertDataToTable("meta_events_table", contentValues);
                break;

            default:
                SDKController.getInstance().logException("unable to save data for " + eventName + " in " + getDatabaseName(), new SQLException(getDatabaseName()));
                break;
        }
    }

    /**
     * Both bounds are inclusive. Each column of each row goes into a JSONObject under its column
     * name, and a failing column is logged and skipped. An SQLiteException returns the rows read
     * so far, and finally closes the cursor, also on the early empty return.
     */
    private ArrayList<JSONObject> queryEvents(String tableName, String fromId, String toId) {

        Cursor cursor = null;
        ArrayList<JSONObject> events = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {

            // try fetching events between provide ids
            String SELECT_QUERY = "SELECT * FROM " + tableName
                    + " WHERE _id>=" + fromId
                    + " AND _id<=" + toId;

            cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, null);
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                // return empty list if no events found
                return events;
            }

            do {
                JSONObject eventJson = new JSONObject();
                int totalColumn = cursor.getColumnCount();
                for (int i = 0; i < totalColumn; i++) {
                    String column_name = cursor.getColumnName(i);
                    Object val = getCursorValue(cursor, i);
                    try {
                        eventJson.put(column_name, val);
                    } catch (JSONException e) {
                        Logger.e(TAG, "getData: " + e.getMessage());
                    }
                }

                events.add(eventJson);

                // increment lastIndex value
                ++lastIndex;

            } while (cursor.moveToNext());

        } catch (SQLiteException sqe) {
            SDKController.getInstance().logException("sdb_g_data_v2_" + tableName, sqe);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }

    private long getNextIndex(){
        return lastIndex+1;
    }

    /**
     * Synchronized so two callers cannot read and advance lastIndex together. With lastIndex 10
     * and maxEventCount 30, a regular fetch asks for ids 11 to 40; if 5 rows come back, lastIndex
     * becomes 15 and is saved. The returned pair holds the requested id range, not the ids
     * actually found, together with the converted events.
     */
    public synchronized Pair<Pair<Long,Long>,JSONArray> fetchEvents(boolean reset) throws JSONException {

        JSONArray events = new JSONArray();

        long fromEventId = getNextIndex();
        long toEventId = lastIndex+maxEventCount;

        if(reset){

            // fetches events from the very beginning
            fromEventId = 0;
            // A reset fetch rereads 0..lastIndex and leaves lastIndex where it was.
            toEventId = lastIndex;
        }

        ArrayList<JSONObject> rawEvents = queryEvents("meta_events_table",
                String.valueOf(fromEventId),String.valueOf(toEventId));
        // queryEvents raised lastIndex once per row, so after a reset it is set to toEventId, the
        // value it had before the read.
        if (reset) lastIndex = toEventId;

        for(JSONObject jso: rawEvents) {
            AppEvent appEvent = new AppEvent();
            appEvent.deserialize(jso); // Each data chunk is deserialized into app event and then to json
            events.put(appEvent.getJSONData()); // Storing all events into a json array
        }

        // Nothing is saved after a reset or an empty fetch, since lastIndex ends unchanged in both
        // cases.
        if(events.length() >0 && !reset){
            // update last index in shared pref
            SDKController.getInstance().getSharedPreferenceManager().putLong(lastIndexKey,lastIndex);
        }

        return new Pair<>(new Pair<>(fromEventId,toEventId),events);
    }

    /**
     * Removes rows whose _id lies in the inclusive range. lastIndex is left unchanged, and an
     * SQLiteException is logged rather than thrown.
     */
    public void deleteEvents(Long fromEventId, Long toEventId) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {

            // try deleting events between provided ids
            String DELETE_BATCH_QUERY = "DELETE FROM meta_events_table"
                    + " WHERE _id>=" + Long.toString(fromEventId)
                    + " AND _id<=" + Long.toString(toEventId);

            // Deleting events between range.
            db.execSQL(DELETE_BATCH_QUERY);
        } catch (SQLiteException e) {
            Logger.e(TAG, "", e);
        }
    }
}
