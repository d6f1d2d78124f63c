/*
 * Pairs a module name with the database that holds that module's data, both fixed at construction.
 * DataManager registers each such database as a chunk database under the module name.
 */
package com.ixtelin.androidsdk.core.datahandler;

import com.ixtelin.androidsdk.core.datahandler.databases.IApxDatabase;

public class PluginDatabaseHolder {

  private static final String logTag = PluginDatabaseHolder.class.getSimpleName();
  private IApxDatabase mDatabase;
  private String moduleName;

  public PluginDatabaseHolder(String moduleName, IApxDatabase database) {
    mDatabase = database;
    this.moduleName = moduleName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public IApxDatabase getDatabase() {
    return mDatabase;
  }
}
