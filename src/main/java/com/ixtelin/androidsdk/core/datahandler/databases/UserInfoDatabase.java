/*
 * SQLite store with one table of user attributes, one row per key, for values shared across
 * sessions. Only user_attr is written; any other table name is reported to the controller's
 * exception log.
 */
package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

/**
 * User attributes shared by all sessions, one row per key.
 */
public class UserInfoDatabase extends IApxDatabase {

    public UserInfoDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user_attr (key text, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void saveData(String table, IDataProvider dataProvider, String whereClause, String[] whereArgs) {
        if ("user_attr".equals(table)) {
            ContentValues values = dataProvider.getContentValues();
            // Update first, insert if nothing matched. Example: the first value for key team
            // inserts a row, and a later value overwrites it.
            upsertDataToTableInDatabase(table, values, "key=?", new String[]{values.getAsString("key")});
        } else {
            SDKController.getInstance().logException("unable to save data for " + table + " in " + getDatabaseName(), new SQLException(getDatabaseName()));
        }
    }
}
