package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.allatia.JNexusInterface;
import com.android.vending.billing.StoreStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays Android's and the user's part around JNexusInterface and runs the script named
 * by -Dscript=FILE, one line at a time (see README.md for the script's lines).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RunApp {
	private ActivityController<JNexusInterface> controller;
	private JNexusInterface activity;
	private StoreStandIn store;
	private final List<Dialog> dialogsSeen = new ArrayList<Dialog>();
	private int notificationsSeen;

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		if (script == null) throw new IllegalArgumentException("no script: give -Dscript=FILE");
		ShadowJNexusInterface.reset();
		ShadowJNexusInterface.print = true;
		Context application = RuntimeEnvironment.getApplication();
		store = new StoreStandIn(application);
		// The billing bind is answered in this process by StoreStandIn, unlike Android, where the
		// Play Store app behind this component would receive the bind.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		controller = Robolectric.buildActivity(JNexusInterface.class).create().start().resume().visible();
		activity = controller.get();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, dm.widthPixels, dm.heightPixels);
		step();

		for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("# " + line);
			runLine(line);
			step();
		}

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("engine loop ran " + ShadowJNexusInterface.loops + " frames");
	}

	private void runLine(String line) throws Exception {
		String[] words = line.split(" ");
		switch (words[0]) {
		case "touch": {
			int action = words[1].equals("down") ? MotionEvent.ACTION_DOWN
					: words[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long now = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(words[2]), Float.parseFloat(words[3]), 0));
			return;
		}
		case "key": {
			int code = Integer.parseInt(words[1]);
			if (words.length > 2) { // a game controller's button
				int device = Integer.parseInt(words[2]);
				long now = SystemClock.uptimeMillis();
				for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
					activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD));
				return;
			}
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			return;
		}
		case "pause": controller.pause(); return;
		case "resume": controller.resume(); return;
		case "stop": controller.stop(); return;
		case "restart": controller.restart(); return;
		case "product":
			store.addProduct(words[1], Long.parseLong(words[2]), words[3], line.split(" ", 5)[4]);
			return;
		case "wait":
			long end = SystemClock.uptimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
			while (SystemClock.uptimeMillis() < end) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				fireDueAlarms();
				step();
			}
			return;
		default:
			int bar = line.indexOf('|');
			String command = bar < 0 ? line : line.substring(0, bar);
			String body = bar < 0 ? "" : line.substring(bar + 1);
			System.out.println("> " + command + "(" + body + ") = " + activity.CallExtension(null, command, body));
		}
	}

	private void fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
		}
	}

	/** One frame, the main looper idles, then what the host shows is printed. */
	private void step() throws InterruptedException {
		activity.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadow = shadowOf(activity);
		List<Intent> answered = new ArrayList<Intent>();
		ShadowActivity.IntentForResult forResult;
		while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
			printOpened(forResult.intent);
			answered.add(forResult.intent);
			// Every activity started for a result is answered at once with RESULT_CANCELED and no
			// data, unlike Android, which runs the started activity and returns whatever result it
			// sets.
			shadow.receiveResult(forResult.intent, android.app.Activity.RESULT_CANCELED, null);
		}
		Intent started;
		while ((started = shadow.getNextStartedActivity()) != null) {
			boolean printed = false;
			for (Intent intent : answered) printed |= intent.filterEquals(started);
			if (!printed) printOpened(started);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialogsSeen.contains(dialog)) continue;
			dialogsSeen.add(dialog);
			CharSequence title = shadowOf(dialog).getTitle();
			CharSequence message = "";
			if (dialog instanceof android.app.AlertDialog) {
				message = ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage();
			} else {
				TextView text = findText(dialog.getWindow().getDecorView());
				if (text != null) message = text.getText();
			}
			System.out.println("dialog: " + title + " | " + message);
		}
		List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (int i = notificationsSeen; i < notifications.size(); i++) {
			Notification n = notifications.get(i);
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		notificationsSeen = notifications.size();
	}

	private static TextView findText(android.view.View view) {
		if (view instanceof TextView && !(view instanceof android.widget.Button)) return (TextView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i));
				if (found != null && found.getText().length() > 0) return found;
			}
		}
		return null;
	}

	private static void printOpened(Intent intent) {
		System.out.println("opened: " + intent.getAction() + " " + intent.getData() + " " + intent.getComponent());
	}
}
