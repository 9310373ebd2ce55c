/*
 * Lifecycle listener whose lifecycle methods all do nothing and whose CallExtension answers
 * "False" to every extension name and parameter, doing no other work on any call.
 */
package com.allatia;

/**
 * Build configurations
 */
public class BuildConfiguration implements LifecycleListener {

  @Override
  public void onCreate(JNexusInterface jni) {

  }

  @Override
  public void onStart(JNexusInterface jni) {

  }

  @Override
  public void onResume(JNexusInterface jni) {

  }

  @Override
  public void onPause(JNexusInterface jni) {

  }

  @Override
  public void onStop(JNexusInterface jni) {

  }

  @Override
  public void onDestroy(JNexusInterface jni) {

  }

  @Override
  public String CallExtension(Object sender, String extension, String xparam) {
    String result = "False";

    return result;
  }
}
