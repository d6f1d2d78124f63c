/*
 * Stores navigation, system, app and observation events in four SQLite tables at schema version 2,
 * and rebuilds per-chunk JSON from them. saveData maps an event or table name to a table.
 * Navigation and system events are upserted by their tick, while app events and observations are
 * always inserted as new rows. getDataForChunk reads all four tables through DatabaseHelperUtils
 * with the same pair of timestamps and groups the results under fixed JSON keys.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;
import com.ixtelin.androidsdk.core.utils.DatabaseHelperUtils;
import com.ixtelin.androidsdk.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends IApxDatabase{

    private static final String TAG = EventDatabase.class.getSimpleName();

    public EventDatabase(Context context, String name) {
        super(context, name, null, 2);
    }

    /**
     * Only app_events has a primary key, an autoincrementing _id. The other three tables have no
     * key, so nothing in the schema stops two rows from sharing a tick.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create SQLite Database tables here
        db.execSQL("CREATE TABLE nav_events (tick int, transition_time REAL, navigation_id text, name text, duration REAL)");
        db.execSQL("CREATE TABLE sys_events (tick int, time REAL, name text, background_time REAL)");
        db.execSQL("CREATE TABLE app_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, tick int, time REAL, category text, name text, additional_info text)");
        db.execSQL("CREATE TABLE observations (tick int, incident_type text, incident_id text, time_of_occurrence REAL, incident_specific_details text, associated_navigation_event text, associated_user_event text, health_snapshot text)");
    }

    /**
     * Any version change drops all four tables and recreates them, discarding stored events.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS nav_events");
        db.execSQL("DROP TABLE IF EXISTS sys_events");
        db.execSQL("DROP TABLE IF EXISTS app_events");
        db.execSQL("DROP TABLE IF EXISTS observations");
        onCreate(db);
    }

    @Override
    public void saveData(String event, IDataProvider dataProvider, String queryArgs, String[] selectionArgs) {

        // Read once and used both as the row to write and as the source of the tick for the
        // selection.
        ContentValues contentValues = dataProvider.getContentValues();
        switch(event) {

            case "SystemEvent":
            case "sys_events":
                // The tick is matched as text: a tick of 42 gives the selection argument "42", and
                // a missing tick gives "null".
                upsertDataToTableInDatabase("sys_events", contentValues,
                        "tick=?", new String[]{String.valueOf(contentValues.get("tick"))});
                break;

            case "NavigationEvent":
            case "nav_events":
                upsertDataToTableInDatabase("nav_events", contentValues,
                        "tick=?", new String[]{String.valueOf(contentValues.get("tick"))});
                break;

            case "AppEvent":
            case "app_events":
                insertDataToTable("app_events", contentValues);
                break;

            case "observation":
            case "observations":
                insertDataToTable("observations", contentValues);
                break;

            // Unknown names are only logged here, whereas the other two databases send them to
            // logException.
            default:
                Logger.e(TAG, "Unable save data for  "+event);
                break;

        }
    }


    /*
     * This method fetches all events whose tick lies between the two chunk timestamps. It holds
     * the helper's lock, as IApxDatabase's reads do, so a close on the write thread waits for it.
     */
    @Override
    public synchronized Object getDataForChunk(long chunkTimeStamp, long currentChunkTimeStamp) {

        // Each table's result goes under a key not used before, so accumulate stores it as a plain
        // value rather than building an array.
        JSONObject jsonObject = new JSONObject();
        DatabaseHelperUtils databaseHelperUtils = SDKController.getInstance().getUtilityManager().getDatabaseHelperUtils();
        // Both timestamps are passed as strings, with "tick" as the column, to each of the four
        // reads.
        String[] selectionArgs = new String[]{String.valueOf(chunkTimeStamp), String.valueOf(currentChunkTimeStamp)};
        try {
            // Get all navigation events
            jsonObject.accumulate("navigation_events",
                    databaseHelperUtils.getDataFromTable(this.getReadableDatabase(), "nav_events", "tick",
                            selectionArgs
                    ));

            // Get all system events
            jsonObject.accumulate("system_events",
                    databaseHelperUtils.getDataFromTable(this.getReadableDatabase(), "sys_events", "tick",
                            selectionArgs
                    ));

            // Get all app events
            jsonObject.accumulate("app_events",
                    databaseHelperUtils.getDataFromTable(this.getReadableDatabase(), "app_events", "tick",
                            selectionArgs
                    ));

            // Get all incidents/issues
            jsonObject.accumulate("incidents",
                    databaseHelperUtils.getDataFromTable(this.getReadableDatabase(), "observations", "tick",
                            selectionArgs
                    ));
        } catch (JSONException jse) {
            // A JSON failure stops the remaining reads, so the returned object may hold only the
            // tables read before it.
            jse.printStackTrace();
        }

        return jsonObject;
    }
}
