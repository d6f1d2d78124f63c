/*
 * Callback for timer ticks that also exposes a readable and settable timeout.
 */
package com.ixtelin.androidsdk.core.utils;

public interface TimerTickListener {

	void onTick(long tick);
	long getTimeout();
	void setTimeout(long timeout);
}
