/*
 * Declares the lifecycle callbacks that ComponentManager forwards to each component, and an
 * extension call where returning "NOTPROCESSED" lets the next component try.
 */
package com.allatia;

public interface LifecycleListener {

	void onCreate(JNexusInterface mainActivity);
	void onStart(JNexusInterface mainActivity);
	void onResume(JNexusInterface mainActivity);
	void onPause(JNexusInterface mainActivity);
	void onStop(JNexusInterface mainActivity);
	void onDestroy(JNexusInterface mainActivity);
	String CallExtension(Object sender, String name, String body);

}
