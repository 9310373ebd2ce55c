package com.jirbo.adcolony;

/** Stand-in for the AdColony SDK: an ad, as its listeners see it. */
public class g {
}
