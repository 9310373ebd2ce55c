/*
 * Declares the operations a host activity layer offers to the rest of the program. These are flag
 * and feature queries answered by int codes, a lookup from names to codes, messages, positions and
 * string values set per code, a state value, and attach, detach, pause and resume steps that
 * receive the Android activity.
 */
package com.allatia;

import android.app.Activity;
import android.view.ViewGroup;

public interface ActivityHooks {

	public void update();
	public boolean isSet(int flag);
	public boolean isEnabled(int flag);
	public boolean isVisible(int flag);
	public boolean isSupported(int field);
	public boolean isActive();
	public boolean isReady();
	public int lookupCode(String name);

	public void showMessage(String message);

	public void attach(Activity mainActivity);
	public void detach(Activity mainActivity);

	public void pause(Activity activity);
	public void resume(Activity activity);

	public void setPosition(int elementName, float x, float y);

	public void setStringValue(int codeName, String value);

	public void setState(int state);

	public void attachView(Activity mainActivity, ViewGroup view);
}
