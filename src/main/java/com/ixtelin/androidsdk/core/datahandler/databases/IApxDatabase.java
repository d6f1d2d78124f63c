package com.ixtelin.androidsdk.core.datahandler.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK's databases: the writes the subclasses route their tables to, and reads that
 * give rows as JSON objects keyed by column name. Reads and writes hold the helper's lock, which
 * close() takes too, so a past session's databases closed on the write thread are not closed
 * under a read.
 */
public abstract class IApxDatabase extends SQLiteOpenHelper {

    public IApxDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The shown subclasses build the where from the key in the values and do not use whereClause
     * or whereArgs.
     */
    public abstract void saveData(String table, IDataProvider data, String whereClause, String[] whereArgs);

    /**
     * The rows gathered into a chunk between two ticks; a database with none gives an empty
     * object.
     */
    public Object getDataForChunk(long startTick, long endTick) {
        return new JSONObject();
    }

    protected synchronized void insertDataToTable(String table, ContentValues values) {
        try {
            // insertOrThrow, so a failed insert reaches the catch and is logged under the table
            // name instead of returning -1 unnoticed.
            getWritableDatabase().insertOrThrow(table, null, values);
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("db_ins_" + table, e);
        }
    }

    /**
     * Updates the rows that match; a null where matches every row. Inserts when none did.
     */
    protected synchronized void upsertDataToTableInDatabase(String table, ContentValues values, String where, String[] args) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // update returns the count of changed rows; 0 means no match, so the row is inserted.
            // The lock keeps another write through this helper out from between the two.
            if (db.update(table, values, where, args) == 0) {
                db.insertOrThrow(table, null, values);
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("db_ups_" + table, e);
        }
    }

    /**
     * Subclasses can override how a single column value is read.
     */
    protected Object getCursorValue(Cursor cursor, int index) {
        return SDKController.getInstance().getUtilityManager().getDatabaseHelperUtils().readColumnValue(cursor, index);
    }

    private synchronized ArrayList<JSONObject> query(String table, String where, String[] args, String limit) {
        ArrayList<JSONObject> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            // All columns and no ordering, so with limit "1" the row is whichever SQLite returns
            // first.
            cursor = getReadableDatabase().query(table, null, where, args, null, null, null, limit);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), getCursorValue(cursor, i));
                }
                rows.add(row);
            }
        } catch (SQLiteException | JSONException e) {
            SDKController.getInstance().logException("db_qry_" + table, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    public JSONObject getFirstRowDataFromTable(String table) {
        return getDataFromARowInTable(table, null, null);
    }

    public JSONObject getDataFromARowInTable(String table, String selection, String[] args) {
        ArrayList<JSONObject> rows = query(table, selection, args, "1");
        // No row gives an empty object, never null.
        return rows.isEmpty() ? new JSONObject() : rows.get(0);
    }

    public ArrayList<JSONObject> getEntireDataFromTable(String table, String where, String whereArg) {
        // Takes at most one where argument; null means none.
        return query(table, where, whereArg == null ? null : new String[]{whereArg}, null);
    }

    /**
     * Folds a table of key/value rows into one object {key: value}.
     */
    public JSONObject getAttributesFromTable(String table) {
        JSONObject attributes = new JSONObject();
        for (JSONObject row : query(table, null, null, null)) {
            try {
                // A row without a key is logged and skipped. A later row with the same key
                // overwrites an earlier one, and a missing value removes the key.
                attributes.put(row.getString("key"), row.opt("value"));
            } catch (JSONException e) {
                SDKController.getInstance().logException("db_attr_" + table, e);
            }
        }
        return attributes;
    }
}
