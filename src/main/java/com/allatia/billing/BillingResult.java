/*
 * Holds an immutable pair of response code and message; a result succeeds only when its code is OK
 * (0), and every other code is a failure. toString names the codes 0 to 8 from a table and calls
 * every other code a local error.
 */
package com.allatia.billing;

/**
 * The outcome of a billing operation: a response code of the in-app billing protocol (or a
 * negative code for errors found on this side) and a message.
 */
public class BillingResult {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int ITEM_UNAVAILABLE = 4;
	public static final int DEVELOPER_ERROR = 5;
	public static final int ERROR = 6;
	public static final int ITEM_ALREADY_OWNED = 7;
	public static final int ITEM_NOT_OWNED = 8;
	/**
	 * Negative codes are set by this side's code, so toString shows them as local errors.
	 */
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int MISSING_TOKEN = -1007;

	/**
	 * Indexed by response code, so the order must match the constants 0 to 8.
	 */
	private static final String[] DESCRIPTIONS = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error",
			"Item already owned", "Item not owned" };

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// For example, -1002 lies outside 0 to 8 and prints as Local error, while 7 prints as Item
		// already owned.
		String description = response >= 0 && response < DESCRIPTIONS.length ? DESCRIPTIONS[response] : "Local error";
		return "BillingResult: " + message + " (response " + response + ": " + description + ")";
	}
}
