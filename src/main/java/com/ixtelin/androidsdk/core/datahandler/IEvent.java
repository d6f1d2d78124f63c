/*
 * An IDataProvider that also reports a non-null module name, a time and a tick.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.support.annotation.NonNull;

abstract public interface IEvent extends IDataProvider {

  @NonNull
  abstract public String getModule();

  abstract public double getTime();

  abstract public long getTick();
}
