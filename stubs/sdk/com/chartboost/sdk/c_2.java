package com.chartboost.sdk;

import com.chartboost.sdk.c.a.a_2;
import com.chartboost.sdk.c.a.b;

/**
 * Stand-in for the Chartboost SDK's delegate (names as the provider uses them). Interstitial:
 * a should request, b should display, c cached, a(b) failed to load, d dismissed, e closed,
 * f clicked, g shown. More apps: h, i, j, b(b), k, l, m, n. a(a_2): a click failed to record.
 */
public abstract class c_2 {
	public boolean a(String location) { return true; }
	public boolean b(String location) { return true; }
	public void c(String location) { }
	public void a(String location, b error) { }
	public void d(String location) { }
	public void e(String location) { }
	public void f(String location) { }
	public void g(String location) { }
	public boolean h(String location) { return true; }
	public boolean i(String location) { return true; }
	public void j(String location) { }
	public void b(String location, b error) { }
	public void k(String location) { }
	public void l(String location) { }
	public void m(String location) { }
	public void n(String location) { }
	public void a(String location, a_2 error) { }
}
