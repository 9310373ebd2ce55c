package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services: the dialog shown for a problem with Play services itself.
 */
public class GooglePlayServicesUtil {
	/**
	 * Always returns a dialog whose OK only closes it, ignoring requestCode, unlike Play services.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			message = "This game needs Google Play services, which is missing from your phone.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "This game needs an update of Google Play services.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "This game needs Google Play services, which is disabled.";
			break;
		default:
			message = "Google Play services error " + errorCode;
		}
		return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage(message)
				.setPositiveButton("OK", null).create();
	}
}
