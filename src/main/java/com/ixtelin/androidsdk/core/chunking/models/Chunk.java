/*
 * Describes one chunk of a session: an id of the form session id plus ":" plus number, start and
 * end times, a growing list of reporting times, a send-attempt count and a sent flag.
 * getContentValues and deserialize use the same column names, so a stored row round-trips, with
 * the reporting times kept as JSON array text. getJSONData exports only the id, the number and the
 * reporting times.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.datahandler.IDataProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chunk implements IDataProvider{

    private static final String TAG = Chunk.class.getSimpleName();
    /**
     * addReportingTime appends one long per call. getReportingTimes hands out this same array, so
     * edits made by a caller show up in later exports.
     */
    private JSONArray reportingTimes;
    /**
     * Within this class it is assigned only by deserialize.
     */
    private int numberOfTries;
    private long chunkStartTime;
    private long chunkEndTime;
    private String id;
    private int number;
    private boolean sentStatus;

    public Chunk(){
        this.reportingTimes = new JSONArray();
    }

    /**
     * For example, session "abc" and number 3 give the id "abc:3". A later setId changes the id
     * without touching number.
     */
    public void setIdAndNumber(String sessionId, int number){
        this.number = number;
        this.id = sessionId +":"+number;
    }

    public void setChunkStartTime(long chunkStartTime){
        this.chunkStartTime = chunkStartTime;
    }

    public void setChunkEndTime(long chunkEndTime){
        this.chunkEndTime = chunkEndTime;
    }

    public long getChunkStartTime() {
        return chunkStartTime;
    }

    public long getChunkEndTime() {
        return chunkEndTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    public void addReportingTime(long reportingTime){
        reportingTimes.put(reportingTime);
    }

    public JSONArray getReportingTimes() {
        return reportingTimes;
    }

    @Override
    public void deserialize(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.number = jsonObject.getInt("number");
        this.chunkStartTime = jsonObject.getLong("chunk_start_time");
        this.chunkEndTime = jsonObject.getLong("chunk_end_time");
        this.numberOfTries = jsonObject.getInt("number_of_tries_to_send");
        // optInt yields 0 when the key is absent or not numeric, so a missing status reads as not
        // sent, and any non-zero value reads as sent.
        this.sentStatus = jsonObject.optInt("sent_status") == 0 ? false:true;
        // The array is stored as text, so it is read as a string and reparsed. A missing key or
        // malformed text throws.
        this.reportingTimes = new JSONArray(jsonObject.getString("reporting_times"));
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("number", number);
        cv.put("chunk_start_time", chunkStartTime);
        cv.put("chunk_end_time", chunkEndTime);
        cv.put("number_of_tries_to_send", numberOfTries);
        // SQLite binds a Boolean as 1 or 0, which matches the optInt check in deserialize.
        cv.put("sent_status", sentStatus);
        cv.put("reporting_times", reportingTimes.toString());
        return cv;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("number", number);
            jsonObject.accumulate("reporting_times", reportingTimes);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return jsonObject;
    }

    public void setSentStatus(boolean sentStatus) {
        this.sentStatus = sentStatus;
    }

    public int getNumber() {
        return number;
    }
}
