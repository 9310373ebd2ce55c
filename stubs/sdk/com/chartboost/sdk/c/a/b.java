package com.chartboost.sdk.c.a;

/** Stand-in for the Chartboost SDK: why an impression failed to load. */
public class b {
}
