/*
 * Reads the rows of an SQLite table whose given column lies in an inclusive range. It turns each
 * row into a JSONObject keyed by column name and collects them in a JSONArray ordered by that
 * column.
 */
package com.ixtelin.androidsdk.core.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DatabaseHelperUtils {
    private static final String TAG = DatabaseHelperUtils.class.getSimpleName();

    public static final String CREATE_TABLE = "CREATE TABLE ";
    public static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";

    /**
     * Integers come back as Long, floats as Double and text as String; BLOB and NULL columns yield
     * null.
     */
    public Object readColumnValue(Cursor cursor, int index) {
        Object value = null;
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getLong(index);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(index);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                break;
        }
        return value;
    }

    public JSONArray getDataFromTable(SQLiteDatabase db, String table, String colName, String[] rangeValues) {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            // rangeValues fills the two placeholders with the lower and upper bound, so it needs
            // exactly two entries; for example {"10", "20"} selects rows where colName is from 10
            // to 20, both ends included.
            cursor = db.query(table, null,
                    colName + " >=? AND " + colName + " <=?", rangeValues, null, null, colName, null);
            if(cursor != null && cursor.getCount() > 0) {
                if(cursor.moveToFirst()){
                    int columns = cursor.getColumnCount();
                    do {
                        JSONObject object = new JSONObject();
                        for(int i=0; i < columns; i++) {
                            String columnName = cursor.getColumnName(i);
                            Object colValue = readColumnValue(cursor, i);

                            try {
                                // JSONObject.put with a null value removes the key, so BLOB and
                                // NULL columns are left out of the row object.
                                object.put(columnName, colValue);
                            } catch (JSONException e) {
                                Logger.e(TAG, "getDataFromTable: " + e.getMessage());
                            }
                        }
                        jsonArray.put(object);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            // On a query error, the rows gathered so far are returned, or an empty array if there
            // are none.
            SDKController.getInstance().logException("sdb_g_data_frm" + table, e);
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return jsonArray;
    }
}
