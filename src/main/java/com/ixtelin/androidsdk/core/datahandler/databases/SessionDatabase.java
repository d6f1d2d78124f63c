/*
 * SQLite file holding one session's data in three tables: the session info, its attributes as
 * key/value rows, and one meta row per chunk. Each chunk's meta row records its time span, send
 * attempts and status. saveData sends each table to an upsert keyed on that table's identifying
 * column, read from the row being saved. Saving the same session id, attribute key or chunk id
 * again therefore overwrites that row instead of adding one.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

/**
 * One session's info, attributes and chunk metas; each row is updated in place by its key.
 */
public class SessionDatabase extends IApxDatabase {

    public SessionDatabase(Context context, String name) {
        // Schema version 1 with no cursor factory. onUpgrade is empty, so the tables created in
        // onCreate are the only schema this file gets.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE session_info_tbl (session_id text, tick_interval REAL, launch_time_string text, sdk_version REAL, launch_time INTEGER, startup_time REAL, sdk_start_time INTEGER, is_first_session INTEGER, is_background INTEGER, duration REAL, launch_type text, process_name text, is_fatal INTEGER, launch_time_web INTEGER)");
        db.execSQL("CREATE TABLE session_attributes_tbl (key text, value text)");
        db.execSQL("CREATE TABLE chunk_meta_tbl (id text, number INTEGER, chunk_start_time INTEGER, chunk_end_time INTEGER, number_of_tries_to_send INTEGER, sent_status INTEGER, reporting_times text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void saveData(String table, IDataProvider dataProvider, String whereClause, String[] whereArgs) {
        ContentValues values = dataProvider.getContentValues();
        switch (table) {
            case "session_info_tbl":
                // Example: the first save of session s1 updates nothing and inserts; a second save
                // of s1 updates that one row.
                upsertDataToTableInDatabase(table, values, "session_id=?", new String[]{values.getAsString("session_id")});
                break;
            case "session_attributes_tbl":
                upsertDataToTableInDatabase(table, values, "key=?", new String[]{values.getAsString("key")});
                break;
            case "chunk_meta_tbl":
                upsertDataToTableInDatabase(table, values, "id=?", new String[]{values.getAsString("id")});
                break;
            default:
                // A row for any other table is not written; the attempt is reported to the
                // controller's exception log with this file's name.
                SDKController.getInstance().logException("unable to save data for " + table + " in " + getDatabaseName(), new SQLException(getDatabaseName()));
                break;
        }
    }
}
