package com.allatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once enough days and launches have passed since the first launch.
 * Rating or declining ends the prompting for good.
 */
public class RatingPrompt {
	static final String PREFS_NAME = "rating_prompt";
	static final String KEY_LAUNCHES = "launches";
	static final String KEY_FIRST_LAUNCH = "first_launch";
	static final String KEY_DONE = "done";
	static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Set by init and read by every other method, so init must run before them.
	 */
	private static Activity activity;

	private static SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * Counts this launch and remembers the date of the first one.
	 */
	public static void init(Activity launched) {
		activity = launched;
		SharedPreferences prefs = prefs();
		SharedPreferences.Editor edit = prefs.edit();
		// A missing count reads as 0, so the first launch stores 1.
		edit.putLong(KEY_LAUNCHES, prefs.getLong(KEY_LAUNCHES, 0) + 1);
		// Only the first launch stores the date; later launches leave it as it is.
		if (!prefs.contains(KEY_FIRST_LAUNCH)) edit.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
		edit.commit();
	}

	/**
	 * Shows the prompt on the UI thread once both thresholds are reached, unless the user has
	 * rated or declined.
	 */
	public static void setPromptThresholds(int days, int launches) {
		SharedPreferences prefs = prefs();
		if (prefs.getBoolean(KEY_DONE, false)) return;
		if (prefs.getLong(KEY_LAUNCHES, 0) < launches) return;
		// DAY_MILLIS is long, so days is widened before multiplying: 30 days gives 2,592,000,000
		// ms with no int overflow.
		if (System.currentTimeMillis() - prefs.getLong(KEY_FIRST_LAUNCH, 0) < days * DAY_MILLIS) return;
		// The dialog is built on the UI thread, whichever thread calls this.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
					.setTitle("Rate " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
					.setMessage("If you enjoy playing, please take a moment to rate it.")
					.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							rateApp();
						}
					})
					.setNeutralButton("Later", null)
					.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setDone();
						}
					})
					.show();
			}
		});
	}

	/**
	 * Opens the app's store page and ends the prompting.
	 */
	public static void rateApp() {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		setDone();
	}

	private static void setDone() {
		// commit writes before returning, so the flag holds even if the process ends right after.
		prefs().edit().putBoolean(KEY_DONE, true).commit();
	}
}
