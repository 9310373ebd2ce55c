package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;
import com.flurry.android.FlurryAgent;

import engine.ShadowJNexusInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts JNexusInterface as RunApp does (the store stand-in answering the billing bind), runs its
 * first frame, and reads what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class AppTestBase {
	/**
	 * Set by launch and replaced on each relaunch; store stays null unless bindStore ran.
	 */
	protected ActivityController<JNexusInterface> controller;
	protected JNexusInterface activity;
	protected StoreStandIn store;

	/** A component added after the others: sees what they leave unprocessed. */
	static class Recorder implements LifecycleListener {
		final List<String> seen = new ArrayList<String>();
		final List<Object> senders = new ArrayList<Object>();
		public void onCreate(JNexusInterface a) { }
		public void onStart(JNexusInterface a) { }
		public void onResume(JNexusInterface a) { }
		public void onPause(JNexusInterface a) { }
		public void onStop(JNexusInterface a) { }
		public void onDestroy(JNexusInterface a) { }
		/**
		 * Keeps the name with its body, and the sender at the same index, so a test can find the
		 * sender of a given entry through indexOf; it answers notProcessedResult, so it takes no
		 * command for itself.
		 */
		public String CallExtension(Object sender, String name, String body) {
			seen.add(name + "(" + body + ")");
			senders.add(sender);
			return JNexusInterface.notProcessedResult;
		}
	}

	@Before
	public void resetStatics() {
		// Static state lives on from one test to the next in the same JVM; nativeInitialized must
		// be false or the first frame would not start the engine.
		ShadowJNexusInterface.reset();
		JNexusInterface.nativeInitialized = false;
		JNexusInterface.currentTime = 0;
		FlurryManager.sessionStarted = false;
		FlurryAgent.log.clear();
	}

	/**
	 * Must come before launch: the activity binds to the billing service while it starts, and the
	 * bind is answered only for this component name.
	 */
	protected void bindStore() {
		Application application = RuntimeEnvironment.getApplication();
		store = new StoreStandIn(application);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	/** Create, start, resume; the renderer's surface; the first frame starts the engine. */
	protected void launch() {
		controller = Robolectric.buildActivity(JNexusInterface.class).create().start().resume().visible();
		activity = controller.get();
		// The surface size, 470 x 320, is landscape like the class's qualifier, and the engine
		// receives it in androidinit on the first frame.
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 470, 320);
		frame();
	}

	/** A new activity of the same install: the engine starts again on its first frame. */
	protected void relaunch() {
		// The recorded engine calls, the Flurry log and shared preferences are kept, so tests can
		// check what survives from one launch to the next.
		controller.pause().stop().destroy();
		JNexusInterface.nativeInitialized = false;
		launch();
	}

	protected void frame() {
		// The idle after the draw runs whatever the frame posted to the main looper.
		activity.onDrawFrame(null);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String call(String command, String body) {
		return activity.CallExtension(null, command, body);
	}

	protected static List<String> calls() {
		// Engine calls may be added from background threads, so the list is copied under its lock
		// and callers iterate the copy.
		synchronized (ShadowJNexusInterface.calls) {
			return new ArrayList<String>(ShadowJNexusInterface.calls);
		}
	}

	protected static boolean called(String call) {
		return calls().contains(call);
	}

	protected static int count(String call) {
		int n = 0;
		// Counts exact matches only; a call with other arguments does not count.
		for (String c : calls()) if (c.equals(call)) n++;
		return n;
	}

	/** Lets background threads and the main looper run until the condition holds (10 s at most). */
	protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 500 tries with 20 ms sleeps gives the 10 s limit; the looper is idled before each check
		// so posted results can arrive. On timeout it returns false, which tests pass to
		// assertTrue.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	protected static boolean waitForCall(final String call) throws Exception {
		return waitFor(() -> called(call));
	}

	protected Recorder addRecorder() {
		Recorder recorder = new Recorder();
		// Added after launch, so it sits behind every component the activity created.
		activity.extensionManager.components.add(recorder);
		return recorder;
	}

	protected Intent nextOpened() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	protected <T> T component(Class<T> type) {
		// Returns the first component of the type, or null when none is registered.
		for (LifecycleListener c : activity.extensionManager.components) if (type.isInstance(c)) return (T) c;
		return null;
	}
}
