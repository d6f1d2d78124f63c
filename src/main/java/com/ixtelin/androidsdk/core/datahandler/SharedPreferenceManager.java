/*
 * Wraps one private SharedPreferences file, "apx_prefs", holding a per-process list of session ids
 * stored as a JSON array string, plus long and boolean values by key. init must run before any
 * other method, because every method reads the prefs field it sets. The session-id methods build
 * their key from the process name reported by SDKController, so each process keeps its own list.
 * Writes go through apply, which updates the in-memory values at once and writes to disk later.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferenceManager {

    private static final String TAG = SharedPreferenceManager.class.getSimpleName();
    private SharedPreferences prefs;


    public void init(Context ctx){
        prefs = ctx.getSharedPreferences("apx_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Parses the stored array into a list. With nothing stored, the default "[]" yields an empty
     * list; a parse failure is printed, and the ids gathered before it are returned.
     */
    public ArrayList<String> getSessionIds(){

        ArrayList<String> sessionIds = new ArrayList<>();
        String processName = SDKController.getInstance().getProcessName();

        String key = processName+"_session_ids";
        String value = prefs.getString(key,"[]");

        try {
            JSONArray ja = new JSONArray(value);
            for(int i=0;i<ja.length();i++){
                String id = ja.getString(i);
                sessionIds.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sessionIds;
    }

    /**
     * Appends without checking for duplicates, so adding an id twice stores it twice. If the
     * stored string is not a JSON array, apply still runs but with no change.
     */
    public void addSessionId(String sessionId) {

        String processName = SDKController.getInstance().getProcessName();
        String key = processName+"_session_ids";
        String value = prefs.getString(key,"[]");

        SharedPreferences.Editor editor = prefs.edit();


        try {

            JSONArray ja = new JSONArray(value);
            ja.put(sessionId);
            editor.putString(key,ja.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();

    }

    /**
     * Rebuilds the array without every entry equal to sessionId, so all duplicates go at once.
     * sessionId must not be null, because equals is called on it.
     */
    public void removeSessionId(String sessionId){
        String processName = SDKController.getInstance().getProcessName();
        String key = processName+"_session_ids";
        String value = prefs.getString(key,"[]");

        try {
            JSONArray ja = new JSONArray(value);

            ArrayList<String> sessionIds = new ArrayList<>();
            for(int i=0;i<ja.length();i++){
                String id = ja.getString(i);
                if(!sessionId.equals(id)){
                    // keep every id except the one being removed
                    sessionIds.add(id);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key,new JSONArray(sessionIds).toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored 4 is written back as 5 and 5 is returned. An absent key counts from 0, so the first
     * call returns 1.
     */
    public long incrementLong(String key) {

        long count = prefs.getLong(key,0L);
        SharedPreferences.Editor editor = prefs.edit();
        long value = ++count;
        editor.putLong(key,value);
        editor.apply();

        return value;
    }

    public long getLong(String key, long defaultValue){
        return prefs.getLong(key,defaultValue);
    }

    public void putLong(String key, long value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key,value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue){
        return prefs.getBoolean(key,defaultValue);
    }

    public void putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
