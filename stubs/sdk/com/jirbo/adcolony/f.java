package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdColony SDK's entry point (names as the provider imports them): configure,
 * availability listeners, resume and pause.
 */
public class f {
	static String zone;
	static final List<i> availabilityListeners = new ArrayList<i>();

	/** Configures the SDK for an app and its video zone. */
	public static void a(Activity activity, String clientOptions, String appId, String zoneId) {
		zone = zoneId;
		synchronized (f.class) {
			availabilityListeners.clear();
		}
		System.out.println("ads: adcolony configure " + appId + " " + zoneId);
	}

	/** Adds a listener told when the zone's ad availability changes. */
	public static synchronized void a(i listener) {
		availabilityListeners.add(listener);
	}

	/** The activity resumed. */
	public static void a(Activity activity) {
	}

	/** The activity paused. */
	public static void e() {
	}
}
