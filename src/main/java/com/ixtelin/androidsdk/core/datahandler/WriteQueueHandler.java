/*
 * Moves database writes off the caller's thread. addData puts a QueuedWrite on a queue and submits
 * this handler to a single-thread executor, which drains the queue in insertion order. Because one
 * thread does all writes, each callback runs after its own write and after every earlier one. The
 * read helpers go straight to the database on the caller's thread, so they may not yet see queued
 * writes.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;

import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class WriteQueueHandler implements Runnable, IDataHandler {

  private LinkedBlockingQueue<QueuedWrite> dataQueue;
  private static final String logTag = WriteQueueHandler.class.getSimpleName();
  private ExecutorService executor;

  public WriteQueueHandler() {
    dataQueue = new LinkedBlockingQueue<>();
    executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public void initialize(Context app, JSONObject config, String sessionPrefix) {
  }

  @Override
  public void start(Context c) {

  }

  @Override
  public void addData(QueuedWrite dataObj) {
    dataQueue.add(dataObj);
    // One task is submitted per write; with a single thread, a later task may find the queue
    // already drained and return at once.
    executor.execute(this);
  }


  @Override
  public void run() {
    QueuedWrite dw;
    // poll never blocks, so the task ends as soon as the queue is empty.
    while ((dw = dataQueue.poll()) != null) {
      IApxDatabase db = dw.database;
      if (db != null) {
        Logger.d(logTag, "archiveData: " + dw.tableName);
        db.saveData(dw.tableName, dw.provider, dw.whereClause, dw.whereArgs);
        if (dw.callback != null) {
          dw.callback.onComplete();
        }
      } else {
        // A write with no database is dropped here, and its callback is never run.
        Logger.e(logTag, "archiveData: database is NULL for table " + dw.tableName);
      }
    }
  }

  @Override
  public void archiveData() {

  }

  // Read helpers; each returns null when the database is null

  JSONObject getFirstRowFromTable(IApxDatabase db, String tableName) {
    JSONObject jsonObject = null;

    if (db != null) {
      jsonObject = db.getFirstRowDataFromTable(tableName);
    }
    return jsonObject;
  }

  JSONObject getAttributesFromTable(IApxDatabase db, String tableName) {
    JSONObject jsonObject = null;

    if (db != null) {
      jsonObject = db.getAttributesFromTable(tableName);
    }
    return jsonObject;
  }

  JSONObject getRowFromTable(IApxDatabase db, String tableName, String selection, String[] selectionArgs) {
    JSONObject jsonObject = null;

    if (db != null) {
      jsonObject = db.getDataFromARowInTable(tableName, selection, selectionArgs);
    }
    return jsonObject;
  }

  /**
   * whereArgs is a single string, handed on as it is to the database's own query.
   */
  ArrayList<JSONObject> getEntireDataFromTable(IApxDatabase db, String tableName, String whereClause, String whereArgs) {
    ArrayList<JSONObject> jsonObjectArrayList = null;

    if (db != null) {
      jsonObjectArrayList = db.getEntireDataFromTable(tableName, whereClause, whereArgs);
    }
    return jsonObjectArrayList;
  }

}
