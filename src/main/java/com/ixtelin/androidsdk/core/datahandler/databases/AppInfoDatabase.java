/*
 * Keeps app and device details in two SQLite tables at schema version 2, and routes saveData calls
 * to the matching table by event or table name. It adds nothing to chunks: getDataForChunk always
 * returns an empty JSON object.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONObject;

public class AppInfoDatabase extends IApxDatabase {

    private static final String TAG = AppInfoDatabase.class.getSimpleName();

    public AppInfoDatabase(Context context, String name) {
        super(context, name, null, 2);
    }

    /**
     * _id defaults to 0 in both tables and is the primary key. Rows written without an _id all use
     * key 0, so each table holds at most one such row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create SQLite Database tables here
        db.execSQL("CREATE TABLE app_info_tbl" + " (_id INTEGER DEFAULT 0, bundle_id text, app_version text, app_name text, app_mode text, installation_time text, sdk_first_run_time_web REAL, PRIMARY KEY(_id))");
        db.execSQL("CREATE TABLE device_info_tbl (_id INTEGER DEFAULT 0, hardware_model text, os_version text, id text, country text, device_registration_token text, width int, height int, platform text, PRIMARY KEY(_id))");
    }

    /**
     * Any version change drops both tables and recreates them, so stored app and device rows are
     * lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS app_info_tbl");
        db.execSQL("DROP TABLE IF EXISTS device_info_tbl");
        onCreate(db);
    }

    /**
     * Either the event name or the table name selects a table. queryArgs and selectionArgs are
     * ignored, and no selection is passed to the upsert.
     */
    @Override
    public void saveData(String event, IDataProvider dataProvider, String queryArgs, String[] selectionArgs) {
        switch (event) {
            case "device_info":
            case "device_info_tbl":
                upsertDataToTableInDatabase("device_info_tbl", dataProvider.getContentValues(), null, null);
                break;
            case "app_info":
            case "app_info_tbl":
                upsertDataToTableInDatabase("app_info_tbl", dataProvider.getContentValues(), null, null);
                break;
            // Unknown names are reported through logException, wrapped in an SQLException carrying
            // the database name.
            default:
                SDKController.getInstance().logException("unable to save data for " + event + " in " + getDatabaseName(), new SQLException(getDatabaseName()));
                break;
        }
    }

    @Override
    public Object getDataForChunk(long chunkTimeStamp, long currentChunkTimeStamp) {
        return new JSONObject();
    }
}
