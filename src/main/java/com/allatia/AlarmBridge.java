/*
 * Declares scheduling, cancelling and lookup of notifications identified by string ids.
 */
package com.allatia;

public interface AlarmBridge {
	void cancelNotification (String id);
	boolean scheduleNotification(JNexusInterface jni, String id, String message, String alert, long time);
	void cancelAll();
	String lookupValue(String name);
}
