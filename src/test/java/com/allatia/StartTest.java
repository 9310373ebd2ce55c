package com.allatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import engine.ShadowJNexusInterface;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class StartTest extends AppTestBase {
	/**
	 * The Flurry log is cleared only before each test, not on relaunch, so the count spans
	 * relaunches.
	 */
	private static int deviceInfoEvents() {
		int n = 0;
		for (String line : FlurryAgent.log) if (line.startsWith("event DEVICE_INFO_ONCE")) n++;
		return n;
	}

	@Test
	public void startReachesEngineAndComponents() {
		launch();
		// Exact order: setstopped(false) appears twice, and androidinit comes last with the
		// surface size, on the first frame.
		assertEquals(Arrays.asList("androidsetpath(" + activity.getFilesDir().getAbsolutePath() + ")",
				"androidsetscreentype(2)", "setstopped(false)", "setassetmanager(AssetManager)", "setpaused(false)",
				"setstopped(false)", "androidinit(JNexusInterface, 470, 320)"), calls());
		// The session starts with the app id that the manifest config gives under flurry.appid.
		assertEquals("startSession DEMO_FLURRY_APP_ID", FlurryAgent.log.get(0));
		// An icon.png with content is written to the app's files directory.
		assertTrue(activity.getFileStreamPath("icon.png").length() > 0);

		Recorder recorder = addRecorder();
		frame();
		frame();
		// Launch's own frame plus two more make three frames but only two loops, so the frame that
		// starts the engine runs no loop.
		assertEquals(2, ShadowJNexusInterface.loops);
		// One OnUpdate per frame, sent with the activity as sender.
		assertEquals(2, recorder.seen.size());
		assertEquals("OnUpdate()", recorder.seen.get(0));
		assertSame(activity, recorder.senders.get(0));
	}

	@Test
	public void surfaceSizeFollowsTheDefinedOrientation() {
		controller = Robolectric.buildActivity(JNexusInterface.class).create().start().resume().visible();
		activity = controller.get();
		// A portrait size on this landscape activity is ignored, so init falls back to 800 x 480.
		activity.onSurfaceChanged(null, 320, 470); // portrait: not stored
		frame();
		assertTrue(called("androidinit(JNexusInterface, 800, 480)"));
		assertEquals(0, deviceInfoEvents());

		activity.onSurfaceChanged(null, 480, 300);
		activity.onSurfaceChanged(null, 300, 480);
		// 480 x 300 is taken and reported to the engine; 300 x 480 is not.
		assertTrue(called("androidsurfacechanged(480, 300)"));
		assertFalse(called("androidsurfacechanged(300, 480)"));
		assertTrue(FlurryAgent.log.toString(), FlurryAgent.log.contains(
				"event DEVICE_INFO_ONCE {Model=robolectric, INSTALLER=null, API_LEVEL=35, Resolution=300x480}"));

		relaunch();
		// The device info event is still counted once after a new launch.
		assertEquals(1, deviceInfoEvents());
	}

	@Test
	@Config(qualifiers = "port")
	public void reversePortraitCountsAsPortrait() throws Exception {
		// The manifest's activity orientation is set to reverse portrait before the build; with
		// the port qualifier, 320 x 470 is then accepted.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.allatia");
		info.activities[0].screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		controller = Robolectric.buildActivity(JNexusInterface.class).create().start().resume().visible();
		activity = controller.get();
		activity.onSurfaceChanged(null, 320, 470);
		frame();
		frame();
		assertTrue(calls().toString(), called("androidinit(JNexusInterface, 320, 470)"));
		// Two frames but one loop, because the first frame starts the engine.
		assertEquals(1, ShadowJNexusInterface.loops);
	}

	@Test
	public void touchesReachTheEngineOnceStarted() {
		controller = Robolectric.buildActivity(JNexusInterface.class).create().start().resume().visible();
		activity = controller.get();
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0));
		// Touches before the engine has started are not forwarded.
		assertFalse(calls().toString().contains("androidmouseinput"));

		activity.onSurfaceChanged(null, 470, 320);
		frame();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 3;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = 30;
		at[1].y = 40;
		// Puts pointer index 1 into the action, so the pointer-down is for the second pointer,
		// whose id is 3.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP }) {
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The pointer-down reports only the new pointer with its id 3, while the move reports both
		// pointers; the last argument is the pointer id.
		assertEquals(Arrays.asList("androidmouseinput(10.0, 20.0, 0, 0)", "androidmouseinput(30.0, 40.0, 0, 3)",
				"androidmouseinput(10.0, 20.0, 2, 0)", "androidmouseinput(30.0, 40.0, 2, 3)",
				"androidmouseinput(30.0, 40.0, 1, 0)", "androidmouseinput(10.0, 20.0, 1, 0)"),
				calls().subList(calls().size() - 6, calls().size()));
	}

	@Test
	public void keysAreReleasedOnAFrameWithoutNewKeys() {
		launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// The A key, Android code 29, reaches the engine as a press.
		assertTrue(called("androidkeyinput(29, 1)"));
		frame();
		assertFalse(called("androidkeyinput(29, 2)"));
		// The release comes on the second frame after the key, together with the character 97 for
		// 'a'.
		frame();
		assertTrue(called("androidkeyinput(29, 2)"));
		assertTrue(called("androidcharinput(97, 29)"));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key's down and up are each sent as a press, and the activity is not finished.
		assertEquals(2, count("androidkeyinput(4, 1)"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void lifecycleReachesEngineAndComponents() {
		launch();
		ShadowJNexusInterface.calls.clear();
		controller.pause().stop();
		// Pause and stop reach the engine in that order.
		assertEquals(Arrays.asList("setpaused(true)", "setstopped(true)"), calls());
		ShadowJNexusInterface.calls.clear();
		controller.restart();
		assertEquals("setpaused(false)", calls().get(0));
		controller.resume().pause().stop().destroy();
		// Destroy is the last thing reported.
		assertEquals("ondestroy()", calls().get(calls().size() - 1));
	}

	@Test
	public void activityAnswersCommandsThatNoComponentTakes() {
		launch();
		// The screen flag changes only after the looper runs, hence the idle after each command.
		assertEquals("OK", call("IPHONE_DisableIdleTimer", ""));
		idle();
		assertTrue(activity.glView.getKeepScreenOn());
		assertEquals("OK", call("IPHONE_EnableIdleTimer", ""));
		idle();
		assertFalse(activity.glView.getKeepScreenOn());

		// For the app's own package, a VIEW intent aimed at JNexusInterface is started.
		assertEquals("0", call("START_ACTIVITY_PACKAGE", "com.allatia"));
		Intent started = nextOpened();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(JNexusInterface.class.getName(), started.getComponent().getClassName());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertEquals("OK", call("BeginKeyboardInput", ""));
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		assertEquals("OK", call("EndKeyboardInput", ""));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		call("IPHONE_Vibration", "");
		// Vibration lasts 400 ms.
		assertEquals(400, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		assertEquals("OK", call("LogImportantEvent", "BOSS_BEATEN"));
		assertTrue(FlurryAgent.log.contains("event BOSS_BEATEN"));

		// The body is split at semicolons, and the send intent is carried in the started intent's
		// EXTRA_INTENT.
		call("Share", "Share with;Subject;Text");
		Intent send = nextOpened().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals("OK", call("OpenURL", "http://example.com/"));
		assertEquals("http://example.com/", nextOpened().getDataString());

		// An HTML body becomes Spanned text, a plain body stays a string, and a missing body gives
		// an empty text.
		call("ComposeMail", "mailto:a@example.com?subject=Hi&body=<html><b>Yo</b></html>");
		Intent mail = nextOpened().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
		call("ComposeMail", "mailto:a@example.com?subject=Hi&body=plain");
		assertEquals("plain", nextOpened().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		call("ComposeMail", "mailto:a@example.com?subject=Hi"); // no body
		mail = nextOpened().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
		call("ComposeMail", "mailto:a@example.com"); // no query part
		assertEquals("a@example.com", nextOpened().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// A body that is not a mailto link answers "0".
		assertEquals("0", call("ComposeMail", "nothing"));

		// This popup answers "0" and shows no dialog.
		assertEquals("0", call("ANDROID_POPUP", "x;message"));
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("OK", call("ExportSaves", ""));
		assertEquals("0", call("NoSuchCommand", ""));
		// NEXUS_END kills the process.
		call("NEXUS_END", "");
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void configComesFromTheManifest() {
		launch();
		assertEquals("DEMO_FLURRY_APP_ID", activity.readConfigString("flurry.appid"));
		assertEquals(2, activity.readConfigLong("apprater.launchesuntilprompt"));
		assertEquals("sample-amazon-app-key", activity.readConfigValue("adproviders.amazon.appkey"));
		// A missing key gives "" or 0, and so does a value that is not a number when read as a
		// long.
		assertEquals("", activity.readConfigString("game.licensekey"));
		assertEquals(0, activity.readConfigLong("flurry.appid"));
		assertEquals("", activity.readConfigValue("no.such.key"));
	}

	@Test
	public void ratingPromptWaitsForItsThresholds() {
		launch();
		// Two launches meet launchesuntilprompt, which is 2, but less than a day has passed.
		relaunch(); // two launches, but less than a day
		idle();
		assertNull(ShadowDialog.getLatestDialog());

		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		relaunch();
		// After a day, the next launch shows the prompt, and its positive button opens the market
		// page.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(prompt);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = nextOpened();
		assertEquals("market://details?id=com.allatia", store.getDataString());

		// Dialogs are reset so that any new prompt would be noticed.
		ShadowDialog.reset();
		relaunch(); // rated: never again
		assertNull(ShadowDialog.getLatestDialog());
		call("RateApp", "");
		// RateApp opens the same market link even after rating.
		assertEquals(store.getDataString(), nextOpened().getDataString());
	}

	@Test
	public void resultsAndSavedStateReachTheComponents() {
		launch();
		Recorder recorder = addRecorder();
		Intent data = new Intent("result");
		Intent asked = new Intent("asked");
		activity.startActivityForResult(asked, 42);
		// Result code 5 reaches the components as onActivityResult(42,5) with the data intent as
		// sender; the saved state bundle arrives the same way.
		shadowOf(activity).receiveResult(asked, 5, data);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		int i = recorder.seen.indexOf("onActivityResult(42,5)");
		assertTrue(recorder.seen.toString(), i >= 0);
		assertSame(data, recorder.senders.get(i));
		assertSame(state, recorder.senders.get(recorder.seen.indexOf("onSaveInstanceState()")));
	}

	@Test
	public void contentViewChangesOnTheUiThread() throws Exception {
		launch();
		final FrameLayout group = new FrameLayout(activity);
		Thread engine = new Thread(() -> { // the engine's thread
			activity.setContentViewGroup(group);
			activity.setContentViewById(android.R.layout.simple_list_item_1); // dropped: a change is pending
		});
		engine.start();
		engine.join();
		// The content view is not applied until the main looper runs.
		assertFalse(activity.isContentGroup(group));
		idle();
		assertTrue(activity.isContentGroup(group));

		// Called on the main thread, the change is applied at once.
		activity.setContentViewById(android.R.layout.simple_list_item_1);
		assertTrue(activity.isContentViewId(android.R.id.content));
		assertNotNull(activity.findViewById(android.R.id.text1));
	}
}
