/*
 * One pending write: the record, its target database and table, optional where arguments, and an
 * optional callback.
 */
package com.ixtelin.androidsdk.core.datahandler;

import com.ixtelin.androidsdk.core.datahandler.databases.Callback;
import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;

class QueuedWrite {

  IDataProvider provider;
  IApxDatabase database = null;
  String tableName;

  String whereClause = null;
  String[] whereArgs = null;

  /**
   * Run by WriteQueueHandler on its write thread after saveData returns, and only when the
   * database is non-null.
   */
  Callback callback = null;

  QueuedWrite(IDataProvider provider, IApxDatabase database, String tableName) {
    this.provider = provider;
    this.database = database;
    this.tableName = tableName;
  }
}
