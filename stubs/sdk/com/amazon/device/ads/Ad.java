package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK: an ad that the listener is told about. */
public interface Ad {
}
