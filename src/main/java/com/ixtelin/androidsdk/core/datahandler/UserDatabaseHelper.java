/*
 * Reads user data from a legacy SQLite file at a fixed path under the app data directory and
 * flattens its user table into one string map. DataManager builds this helper only when the file
 * exists, and merges the map into the current user attributes.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class UserDatabaseHelper extends SQLiteOpenHelper {

  private static final String logTag = UserDatabaseHelper.class.getSimpleName();

  public UserDatabaseHelper(Context c) {
    super(c, c.getApplicationInfo().dataDir + "/ApxUserDatabases/ApxUserDB", null, 6);
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

  }

  /**
   * Reads columns by fixed position: custom user id at 0, JSON data at 2, acquisition source at 4
   * and registration token at 6. Every row overwrites the same keys, so the last row wins. JSON
   * keys are put after the fixed ones, so a JSON key with the same name replaces them. A JSON
   * error skips only that row's extra keys, and a SQLite error stops reading and returns what was
   * collected. Cursor and database are closed on every call.
   */
  public synchronized HashMap<String, String> getUserAttributes() {
    SQLiteDatabase db = null;
    Cursor c = null;
    HashMap<String, String> userDataMap = new HashMap<>();
    try {
      db = this.getReadableDatabase();
      String customUserIdKeyName = "id";
      c = db.query("user", null, null,
        null, null, null, null, null);
      if (c != null && c.moveToFirst()) {
        int cidColIndex = 0;
        int dataColIndex = 2;
        int aqsColIndex = 4;
        int deviceColIndex = 6;
        // Tables with an "id" column have every other column shifted by one
        if (c.getColumnIndex(customUserIdKeyName) != -1) {
          cidColIndex = 1;
          dataColIndex = 3;
          aqsColIndex = 5;
          deviceColIndex = 7;
        }
        do {
          userDataMap.put("CustomUserID", c.getString(cidColIndex));
          userDataMap.put("AcquisitionSource", c.getString(aqsColIndex));
          userDataMap.put("RegistrationToken", c.getString(deviceColIndex));
          try {
            String attrStr = c.getString(dataColIndex);
            if (null != attrStr) {
              JSONObject custDataJson = new JSONObject(attrStr);
              Iterator<String> keys = custDataJson.keys();
              while (keys.hasNext()) {
                String key = keys.next();
                String value = custDataJson.getString(key);
                userDataMap.put(key, value);
              }
            }
          } catch (JSONException jx) {
            SDKController.getInstance().logException("v1_udb_g_ui", jx);
          }
        } while (c.moveToNext());
      }
    } catch (SQLiteException s) {
      SDKController.getInstance().logException("v1_udb_g_ui2", s);
    } finally {
      if (c != null) {
        c.close();
      }
      if (db != null) {
        db.close();
      }
    }
    return userDataMap;
  }
}
