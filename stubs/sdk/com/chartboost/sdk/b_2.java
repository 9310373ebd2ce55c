package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK's entry point (names as the provider uses them): start, the
 * delegate, the activity's lifecycle, and interstitials by location. A cache request delivers an
 * interstitial on the main thread; a shown one is displayed and then dismissed, as a user closing
 * it would.
 */
public class b_2 {
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static final Set<String> cached = new HashSet<String>();
	private static c_2 delegate;
	private static String showing;

	/** Starts the SDK with the app's id and signature. */
	public static void a(Activity activity, String appId, String appSignature) {
		synchronized (b_2.class) {
			cached.clear();
		}
		System.out.println("ads: chartboost start " + appId);
	}

	/** Sets the delegate. */
	public static void a(c_2 listener) {
		delegate = listener;
	}

	/** Activity lifecycle: a create, b start, d resume, e pause, f stop, g destroy. */
	public static void a(Activity activity) { }
	public static void b(Activity activity) { }
	public static void d(Activity activity) { }
	public static void e(Activity activity) { }
	public static void f(Activity activity) { }
	public static void g(Activity activity) { }

	/** Whether an interstitial is cached for the location. */
	public static synchronized boolean d(String location) {
		return cached.contains(location);
	}

	/** Caches an interstitial for the location. */
	public static void e(final String location) {
		System.out.println("ads: chartboost cache " + location);
		main.post(new Runnable() {
			public void run() {
				synchronized (b_2.class) {
					cached.add(location);
				}
				delegate.c(location);
			}
		});
	}

	/** Shows the cached interstitial of the location. */
	public static synchronized void f(final String location) {
		if (!cached.remove(location)) return;
		System.out.println("ads: chartboost show " + location);
		showing = location;
		main.post(new Runnable() {
			public void run() {
				delegate.g(location);
				a();
			}
		});
	}

	/** Closes the interstitial on screen. */
	public static void a() {
		String location;
		synchronized (b_2.class) {
			location = showing;
			showing = null;
		}
		if (location != null) delegate.d(location);
	}
}
