package com.jirbo.adcolony;

/** Stand-in for the AdColony SDK: told when the zone's ad availability changes. */
public interface i {
	void a(boolean available, String zone);
}
