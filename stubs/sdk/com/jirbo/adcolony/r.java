package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the AdColony SDK's video ad: creating one loads a video, which is ready (f) once the
 * main thread has run; showing it (b, then k) starts and then finishes the video as a user watching
 * it would.
 */
public class r extends g {
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile boolean ready;
	private h listener;

	public r() {
		System.out.println("ads: adcolony load " + f.zone);
		main.post(new Runnable() {
			public void run() {
				ready = true;
				ArrayList<i> listeners;
				synchronized (f.class) {
					listeners = new ArrayList<i>(f.availabilityListeners);
				}
				for (i listener : listeners) listener.a(true, f.zone);
			}
		});
	}

	/** Whether the video is ready to show. */
	public boolean f() {
		return ready;
	}

	/** Sets the listener of the shown ad. */
	public r b(h adListener) {
		listener = adListener;
		return this;
	}

	/** Shows the video. */
	public void k() {
		if (!ready) return;
		ready = false;
		System.out.println("ads: adcolony show");
		main.post(new Runnable() {
			public void run() {
				listener.b(r.this);
				listener.a(r.this);
			}
		});
	}
}
