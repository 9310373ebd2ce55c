package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK: the app's registration. */
public class AdRegistration {
	static String appKey;

	/**
	 * The SDK switches its own logging on or off; this stub ignores the flag.
	 */
	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}

	public static void setAppKey(String key) {
		appKey = key;
		System.out.println("ads: amazon setAppKey " + key);
	}
}
