package com.jirbo.adcolony;

/** Stand-in for the AdColony SDK: the listener of a shown ad (a: finished, b: started). */
public interface h {
	void a(g ad);
	void b(g ad);
}
