package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK: keeps and prints the sessions and events that would be
 * sent ("flurry: ...").
 */
public class FlurryAgent {
	public static final List<String> log = new ArrayList<String>();
	public static String sessionAppId;

	private static synchronized void record(String line) {
		log.add(line);
		System.out.println("flurry: " + line);
	}

	public static void onStartSession(Context context, String appId) {
		sessionAppId = appId;
		record("startSession " + appId);
	}

	public static void onEndSession(Context context) {
		sessionAppId = null;
		record("endSession");
	}

	public static void logEvent(String name) {
		record("event " + name);
	}

	public static void logEvent(String name, Map<String, String> parameters) {
		record("event " + name + " " + parameters);
	}
}
