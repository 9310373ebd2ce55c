package com.google.android.gms.common.api;

/** Stand-in for Google Play services: the result of a call. */
public interface Result {
}
