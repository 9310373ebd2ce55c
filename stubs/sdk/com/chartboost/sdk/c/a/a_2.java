package com.chartboost.sdk.c.a;

/** Stand-in for the Chartboost SDK: why a click failed to be recorded. */
public class a_2 {
}
