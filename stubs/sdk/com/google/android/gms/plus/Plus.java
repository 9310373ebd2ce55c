package com.google.android.gms.plus;

/** Stand-in for Google Play services: the Google+ API and its login scope, by name. */
public class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
