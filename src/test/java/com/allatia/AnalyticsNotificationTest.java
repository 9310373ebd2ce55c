/*
 * Robolectric tests of analytics sessions, event logging and local notifications, checked against
 * the analytics agent's recorded log, the shadow alarm manager and the shadow notification
 * manager. The notification tests fire the scheduled alarm's PendingIntent themselves and let the
 * looper idle before inspecting what was posted.
 */
package com.allatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AnalyticsNotificationTest extends AppTestBase {
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Notification> notifications() {
		return shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Sends the earliest alarm's PendingIntent directly instead of advancing the clock; with
	 * nothing scheduled, peekNextScheduledAlarm gives null and the call throws.
	 */
	private void fireNextAlarm() throws Exception {
		alarms().peekNextScheduledAlarm().operation.send();
		idle();
	}

	@Test
	public void sessionsFollowStartAndStop() {
		launch();
		// Pause and stop end the session and restart opens a new one; the device info event is
		// expected only after the first start.
		controller.pause().stop();
		controller.restart();
		assertEquals(Arrays.asList("startSession DEMO_FLURRY_APP_ID", "event DEVICE_INFO_ONCE {Model=robolectric, INSTALLER=null, API_LEVEL=35, Resolution=320x470}",
				"endSession", "startSession DEMO_FLURRY_APP_ID"), FlurryAgent.log);
	}

	@Test
	public void logEventWithAndWithoutParameters() {
		launch();
		Recorder recorder = addRecorder();
		FlurryAgent.log.clear();
		assertEquals("0", call("LogEvent", "LEVEL_START"));
		call("LogEvent", "LEVEL_END,score,10,stars,3");
		// The name followed by score,10,stars leaves one parameter without a value, so the event
		// is rejected: only two events reach the agent, and the recorder sees only the two valid
		// calls.
		assertEquals("0", call("LogEvent", "BROKEN,score,10,stars"));
		assertEquals(2, FlurryAgent.log.size());
		assertEquals("event LEVEL_START", FlurryAgent.log.get(0));
		String withParameters = FlurryAgent.log.get(1);
		assertTrue(withParameters, withParameters.startsWith("event LEVEL_END {") && withParameters.contains("score=10")
				&& withParameters.contains("stars=3"));
		assertEquals(Arrays.asList("LogEvent(LEVEL_START)", "LogEvent(LEVEL_END,score,10,stars,3)"), recorder.seen);
	}

	@Test
	public void localNotificationFires() throws Exception {
		launch();
		// A spec with only two fields still answers OK but schedules nothing.
		assertEquals("OK", call("SetLocalNotification", "8;missing its time"));
		assertNull(alarms().peekNextScheduledAlarm());
		long now = new Date().getTime();
		// With 60 as the last field, the alarm is expected 60000 to 65000 ms after now.
		assertEquals("OK", call("SetLocalNotification", "7;Come back;Play;60"));
		long due = alarms().peekNextScheduledAlarm().triggerAtTime;
		assertTrue(due >= now + 60000 && due < now + 65000);
		fireNextAlarm();
		Notification posted = notifications().get(0);
		assertEquals("Demo Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(activity.getResources().getIdentifier("icon", "drawable", "com.allatia"), posted.icon);

		// Scheduled again under id 7 with 30 as the last field, then fired at once through its
		// PendingIntent.
		call("SetLocalNotification", "7;Come back;Play;30");
		fireNextAlarm();
		assertEquals(1, notifications().size()); // the same id replaced it
	}

	@Test
	public void removeAllCancelsThePendingAlarm() {
		launch();
		Recorder recorder = addRecorder();
		call("SetLocalNotification", "1;Come back;Play;60");
		assertEquals("0", call("RemoveAllLocalNotifications", ""));
		assertNull(alarms().peekNextScheduledAlarm());
		// The recorder sees the command with empty parentheses, its argument being empty.
		assertTrue(recorder.seen.contains("RemoveAllLocalNotifications()"));
	}
}
