package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK: why an ad failed to load. */
public class AdError {
	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
