/*
 * Runs an incentivized video provider for the shared engine. init reads the app id and zone and
 * posts a UI-thread task that calls f.a with them and registers this object, after which
 * configured is true. requestAd then creates an r and starts a worker thread that polls it every
 * five seconds until it reports ready or about 30 seconds pass, and the worker ends with onAdReady
 * or onAdFailed. showAd plays the held r with this object as its listener, and a(g) clears videoAd
 * and hasAd afterwards. videoAd and hasAd are shared between the caller, the worker and the
 * callbacks under a lock on selfRef, which init assigns, so init must run before requestAd or
 * showAd.
 */
package com.allatia.adproviders;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.jirbo.adcolony.f;
import com.jirbo.adcolony.g;
import com.jirbo.adcolony.h;
import com.jirbo.adcolony.i;
import com.jirbo.adcolony.r;
import com.allatia.AdProvider;
import com.allatia.JNexusInterface;

public class AdAdColony extends AdProvider implements h, i
{
	boolean pending = false;
	JNexusInterface nexus;
	AdProvider selfRef;
	boolean hasAd = false;
	boolean configured = false;
	long requestStartMs = 0;
	/**
	 * Volatile because the calling thread sets it and the worker thread clears it; while it is
	 * true, further requests are dropped.
	 */
	volatile boolean fetching = false;

	r videoAd;

	public AdAdColony()
	{
		tier = 3;
		this.setShowing(false);
		this.providerName = "AdColony";
		this.videoAd = null;
	}

	@Override
	public void requestAd()
	{
		log("requestAd");
		// Until init's UI task has run, configured is false and the request is dropped with no
		// engine callback at all.
		if(this.configured)
		{
			if( hasAd ) {
				log("requestAd cancelled, already has ad");
			}
			else if( fetching ) {
				log("requestAd cancelled, already fetching ad");
			}
			else
			{
				// selfRef is only assigned in init. Replacing videoAd under this lock keeps showAd
				// and a(g) from seeing it half-swapped.
				synchronized(selfRef )
				{
					log( "New AdColonyVideoAd object");
					hasAd = false;
					videoAd = new r();
				}

				// fetching is set before the worker starts, so a second request made before it
				// runs is cancelled.
				fetching = true;
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						long start_request_time = SystemClock.elapsedRealtime();

						// The time check comes after each sleep, so with no ad the loop gives up
						// on the first poll past 30000 ms, roughly 30 to 35 seconds after the
						// start.
						while (true) {

							try {
								Thread.sleep(5000);
							}
							catch (InterruptedException e) {
								// DO NOTHING
							}

							log( "Has ad was " + (hasAd ? "true" : "false" ));

							synchronized (selfRef) {
								// a(g) nulls videoAd after a video finishes, so a poller still
								// running at that point exits and reports a failure.
								if (videoAd != null) {
									hasAd = videoAd.f();
								}
								else {
									log("Thread exiting, video_ad is null");
									hasAd = false;
									break;
								}
							}

							log( "Has ad is now " + (hasAd ? "true" : "false" ));
							// Kill thread if has an ad, or more than 30 seconds gone
							if( hasAd ) {
								break;
							}
							else if( SystemClock.elapsedRealtime() - start_request_time > (1000 * 30)) {
								log("Thread exiting, 60 seconds gone with no ads" );
								break;
							}
						}

						// Each worker thread sends exactly one of onAdReady or onAdFailed.
						if( hasAd ) {
							engine.onAdReady(selfRef);
						} else {
							engine.onAdFailed(selfRef);
						}

						// Cleared only after the engine callback, so a requestAd issued from
						// inside that callback is still rejected as already fetching.
						fetching = false;
					}
				});
				t.start();
			}
		}
	}

	@Override
	public boolean hasAd()
	{
		// Returns the cached flag rather than querying r. It stays true from a successful poll
		// until a(g) clears it.
		return hasAd;
	}

	@Override
	public void showAd()
	{
		// When unconfigured, this does nothing: the showing state is not touched and no callback
		// is sent.
		if(configured) {
			log("showAd");
			setShowing(true);
			synchronized (selfRef) {
				log("video_ad is " + (videoAd == null ? "null" : "ready"));
				if (videoAd != null) {
					// b stores this object as the listener and returns the same r, and k plays it
					// only if it is ready. The listener callbacks then arrive at b(g) and a(g)
					// below.
					videoAd.b(this).k();
				} else {
					// With nothing to play, a close is reported at once so that the engine is not
					// left waiting.
					this.setShowing(false);
					hasAd = false;
					engine.onAdClosed(this);
				}
			}
		}
	}

	@Override
	public void hideAd() {
		log("hideAd");
	}

	@Override
	public void onForeground()
	{
		// Left blank intentionally
	}

	@Override
	public boolean isIncentivized()
	{
		return true;
	}

	@Override
	public void init(JNexusInterface _nexus)
	{
		log("Init");
		nexus = _nexus;
		// Must be set before any method that locks selfRef is called.
		selfRef = this;

		final String appId = _nexus.readConfigValue("adproviders.adcolony.appid");
		// The secret key is read but not passed on
		_nexus.readConfigValue("adproviders.adcolony.secretkey");
		final String zone = _nexus.readConfigValue("adproviders.adcolony.zone1");

		// Get the version name
		String version = "1.0";

		try
		{
			PackageInfo pinfo = nexus.getPackageManager().getPackageInfo(nexus.getPackageName(), 0);
			// On lookup failure, version keeps the default "1.0".
			version = pinfo.versionName;
		}
		catch( PackageManager.NameNotFoundException e ) {
			// If we fail, just use default version string
		}

		log("configure(" + appId + ", " + zone + ")");

		final String finalVersion = version;
		final Runnable task = new Runnable () {
			@Override
			public void run()
			{
				// Locking on engine serialises this task with other providers' init tasks, which
				// lock the same object.
				synchronized (engine)
				{
					f.a(nexus, finalVersion,
						appId, zone);

					configured = true;
					setShowing(false);

					f.a(AdAdColony.this);
				}
			}
		};

		nexus.runOnUiThread(task);
	}

	@Override
	public void onStart(JNexusInterface nexus)
	{
		// Left blank intentionally
	}

	@Override
	public void onResume(JNexusInterface _nexus)
	{
		log("onResume");
		if (configured)
		{
			f.a(_nexus);
		}
	}

	@Override
	public void onPause(JNexusInterface _nexus)
	{
		log("onPause");

		if( configured )
		{
			f.e();
		}
	}

	@Override
	public void onStop(JNexusInterface nexus)
	{
		// Left blank intentionally
	}

	@Override
	public void onDestroy(JNexusInterface nexus)
	{
		// Once this is cleared, requestAd, showAd, onResume and onPause all become no-ops.
		configured = false;
	}

	@Override
	public String CallExtension(Object myExtension, String command, String message)
	{
		return "NOTPROCESSED";
	}

	@Override
	public void b(g ad)
	{
		log("onAdColonyVideoStarted");
		setShowing(true);
	}

	@Override
	public void a(g ad)
	{
		log("onAdColonyVideoFinished");
		setShowing(false);
		engine.onAdClosed(this);

		synchronized ( selfRef )
		{
			// A null videoAd plus a false hasAd lets the next requestAd pass its checks and build
			// a fresh r.
			videoAd = null;
			hasAd = false;
		}
	}

	@Override
	public void a(boolean avail, String details)
	{
		log( "onAdColonyAdAvailabilityChange(" + avail + ")");

		synchronized (selfRef) {
		}
	}
}
