/*
 * Schedules local notifications through the alarm service and posts them when the alarm fires,
 * acting both as a loaded component and as the broadcast receiver for its own alarms.
 * CallExtension("SetLocalNotification") parses the body, packs the text and an int notification id
 * into an Intent's extras, and sets an alarm that sends a broadcast to this class. onReceive later
 * reads those extras and posts the notification. alertIds and nextId give each string id a stable
 * int id, so rescheduling the same id replaces its notification instead of adding another.
 * onCreate must run before CallExtension, because it sets jni and alertIds.
 */
package com.allatia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class NotificationManager extends BroadcastReceiver implements LifecycleListener {

	JNexusInterface jni;
	private PendingIntent pendingIntent;
	/**
	 * Maps caller string ids to notification ids; ids start at 0 and rise by one for each new
	 * string.
	 */
	Hashtable<String, Integer> alertIds;
	int nextId = 0;
	
	private void log(String msg){
		JNexusInterface.logDebug("NotificationManager: " + msg);
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		log("Received intent");
		try {
			String id = intent.getStringExtra("id"); //$NON-NLS-1$
			String message = intent.getStringExtra("message"); //$NON-NLS-1$
			String alert = intent.getStringExtra("alert"); //$NON-NLS-1$
			String time = intent.getStringExtra("time"); //$NON-NLS-1$
			// The id travels as a string extra; a missing or non-numeric value throws here, and
			// the catch only logs it, so nothing is posted.
			int notification_id = Integer.parseInt(intent.getStringExtra("notification_id")); //$NON-NLS-1$
			
			// Looks up a drawable named "icon" in the app's own package; the result is 0 if no
			// such drawable exists.
			int icon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$

			// DEFAULT_SOUND and DEFAULT_LIGHTS are distinct bit flags, so adding them gives the
			// same value as OR-ing them.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
			.setContentTitle(alert)
			.setSmallIcon(icon)
			.setAutoCancel(true)
			.setOnlyAlertOnce(true)
			.setDefaults(Notification.DEFAULT_SOUND+Notification.DEFAULT_LIGHTS)
			.setWhen(new Date().getTime())
			.setContentText(message);

			// Tapping the notification opens JNexusInterface, and setAutoCancel clears the
			// notification on that tap.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, JNexusInterface.class), 0));
			android.app.NotificationManager notificationManager =
					(android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			notificationManager.notify(notification_id, notification);
			log("Successfully set notification");
		} catch (Exception e) {
			log("Exception while setting notification");
			e.printStackTrace();
		}
		
	}

	@Override
	public void onCreate(JNexusInterface jni) {
		this.jni = jni;
		alertIds = new Hashtable<String, Integer>();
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
	public String CallExtension(Object sender, String name, String body) {
		if (name.compareTo("SetLocalNotification")==0) { //$NON-NLS-1$
			try {
				log("Local Notification: " + body); //$NON-NLS-1$
				// The body format is id;message;alert;seconds, so "daily;Come back;Hi;3600" fires
				// about an hour from now. Fewer than four parts, or a delay that is not an
				// integer, throws and is only logged.
				String[] parts = body.split(";"); //$NON-NLS-1$
				String id = parts[0];
				String message = parts[1];
				String alert = parts[2];
				String time = parts[3];
				int delta = Integer.parseInt(time);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, delta);
				long when = cal.getTimeInMillis();

				int notification_id;
				
				Intent intent = new Intent(jni, NotificationManager.class);
				intent.putExtra("id", id); //$NON-NLS-1$
				intent.putExtra("message", message); //$NON-NLS-1$
				String appName = ""; //$NON-NLS-1$
				try {
					PackageManager pm = jni.getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(jni.getPackageName(), PackageManager.GET_ACTIVITIES);
					// If the first declared activity has a literal label, that label replaces the
					// alert part as the title. A label given as a resource leaves
					// nonLocalizedLabel null; the exception is swallowed and the alert part is
					// used.
					appName = packageInfo.activities[0].nonLocalizedLabel.toString();
				}
				catch (Exception e) {}
				if (appName.length() > 0)
					intent.putExtra("alert", appName); //$NON-NLS-1$ 
				else
					intent.putExtra("alert", alert); //$NON-NLS-1$ 
				intent.putExtra("time", time); //$NON-NLS-1$ 
				
				// For example, the first new id "a" gets 0, then "b" gets 1, and "a" again reuses
				// 0, so notify replaces the earlier notification.
				if (alertIds.containsKey(id)){ 
					notification_id = alertIds.get(id);
				}
				else {
					notification_id = nextId;
					nextId++;
					alertIds.put(id, notification_id);
				}
				intent.putExtra("notification_id", notification_id+""); //$NON-NLS-1$ //$NON-NLS-2$
				
				pendingIntent = PendingIntent.getBroadcast(jni, 0, intent, 0);
				AlarmManager am = (AlarmManager) jni.getSystemService(Context.ALARM_SERVICE);
				// RTC uses wall-clock time and does not wake a sleeping device; delivery waits
				// until the device wakes.
				am.set(AlarmManager.RTC, when, pendingIntent);

				log("Notification set OK, will fire at "+cal.getTime().toString()); //$NON-NLS-1$
			} catch (Exception e) {
				log(body + " ERROR " + e.getMessage()); //$NON-NLS-1$
			}
			// Returned on both the success path and the path where the failure is only logged.
			return "OK"; //$NON-NLS-1$
		}
		if (name.compareTo("RemoveAllLocalNotifications")==0) { //$NON-NLS-1$
			// Builds an Intent for this receiver without extras. Extras do not count when pending
			// intents are matched, so with request code 0 this matches the broadcast that
			// SetLocalNotification scheduled.
			Intent intent = new Intent(jni, NotificationManager.class);
			AlarmManager am = (AlarmManager) jni.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = PendingIntent.getBroadcast(jni, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Cancels the pending intent and removes its alarm; notifications that were already
			// posted stay in place.
			pi.cancel();
			am.cancel(pi);
		}
		// Also reached after RemoveAllLocalNotifications, so later components receive that call
		// too.
		return "NOTPROCESSED"; //$NON-NLS-1$
	}
}
