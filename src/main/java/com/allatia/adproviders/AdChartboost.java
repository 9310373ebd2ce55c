/*
 * Runs an interstitial provider reached through b_2 for the engine, sending every request, check
 * and show to the single location "Default". init skips setup when the app id or the signature is
 * empty or contains "${". Otherwise it posts a UI-thread task, locked on engine, that calls
 * several b_2 setup methods, installs a ChartboostListener and issues the first request. That task
 * sets configured only if none of those calls throws. The listener turns the callbacks into engine
 * onAdReady, onAdFailed and onAdClosed calls and keeps the showing flag in step. The lifecycle
 * methods forward to b_2 only once configured is true.
 */
package com.allatia.adproviders;

import com.chartboost.sdk.b_2;
import com.chartboost.sdk.c_2;
import com.allatia.AdProvider;
import com.allatia.JNexusInterface;

public class AdChartboost extends AdProvider
{
	JNexusInterface nexus;
	boolean adReady = false;
	/**
	 * Lets the inner listener hand the outer provider to the engine. It is set in the constructor,
	 * so it is valid before init runs.
	 */
	AdChartboost selfRef;
	/**
	 * Stays false until the UI task completes without an exception.
	 */
	boolean configured;

	public AdChartboost()
	{
		tier = 3;
		providerName = "Chartboost";
		selfRef = this;
		configured = false;
	}

	@Override
	public boolean isIncentivized()
	{
		return true;
	}

	@Override
	public void requestAd()
	{
		if(this.configured)
		{
			// b_2.e is called only when b_2.d returns false for "Default", which is the same test
			// hasAd uses.
			if( !b_2.d("Default") )
			{
				b_2.e("Default");
			}
		}
	}

	@Override
	public boolean hasAd()
	{
		// When unconfigured, b_2 is not called at all because of the short-circuit.
		boolean hasAd = configured && b_2.d("Default");
		return hasAd;
	}

	@Override
	public void showAd()
	{
		// With nothing available, showing is forced false and no onAdClosed is sent.
		if( !hasAd() )
		{
			log("Tried to show ad but no interstitial ready");
			setShowing(false);
		}
		else {
			setShowing(true);
			b_2.f("Default");
		}
	}

	@Override
	public void hideAd()
	{
		// Requires init to have run first, because nexus is only assigned there.
		this.nexus.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(configured)
				{
					b_2.a();
				}
			}
		});
	}

	@Override
	public void onForeground()
	{
		// Left blank intentionally
	}

	@Override
	public void init(JNexusInterface _nexus)
	{
		nexus = _nexus;

		final String appId = _nexus.readConfigValue("adproviders.chartboost.appid");
		final String appSignature = _nexus.readConfigValue("adproviders.chartboost.appsignature");

		log("Init(" + appId + ",<hidden>)");

		// For example, appId "abc" with a signature containing "${" returns here, and configured
		// stays false for the life of the object.
		if (appId.isEmpty() || appSignature.isEmpty() ||
			appId.contains("${") || appSignature.contains("${"))
		{
			return;
		}

		final Runnable task = new Runnable ()
		{
			@Override
			public void run()
			{
				// Shares the engine lock with the other providers' UI-thread init tasks.
				synchronized (engine)
				{
					try {
						// Configure Chartboost
						log("startWithAppId: " + appId + " - <hidden>");
						b_2.a(nexus, appId, appSignature);
						b_2.a( new ChartboostListener());

						b_2.a(nexus);
						b_2.b(nexus);
						// Request the first interstitial
						b_2.e("Default");

						// Set last inside the try, so an exception from any earlier call leaves
						// every configured-gated method inert.
						configured = true;
					}
					catch( Exception e )
					{
						// A failure here is only logged, and the engine receives no onAdFailed.
						log( "Chartboost init failed: " + e.getMessage());
					}
				}
			}
		};

		nexus.runOnUiThread(task);
	}

	@Override
	public void onStart(JNexusInterface nexus)
	{
		if(this.configured)
		{
			b_2.b(nexus);
		}
	}

	@Override
	public void onResume(JNexusInterface nexus)
	{
		if(this.configured)
		{
			b_2.d(nexus);
		}
	}

	@Override
	public void onPause(JNexusInterface nexus)
	{
		if( this.configured )
		{
			b_2.e(nexus);
		}
	}

	@Override
	public void onStop(JNexusInterface nexus)
	{
		if( this.configured )
		{
			b_2.f(nexus);
		}
	}

	@Override
	public void onDestroy(JNexusInterface nexus)
	{
		if(this.configured)
		{
			b_2.g(nexus);
		}
	}

	@Override
	public String CallExtension(Object myExtension, String command, String message)
	{
		return "NOTPROCESSED";
	}

	class ChartboostListener extends c_2
	{
		@Override
		public boolean a(String location)
		{
			return true;
		}

		@Override
		public boolean b(String location)
		{
			return true;
		}

		@Override
		public void c(String location)
		{
			log("didCacheInterstitial(" + location + ")");
			// Reports readiness for whatever location the callback names, not only "Default".
			engine.onAdReady(selfRef);
		}

		@Override
		public void a(String location, com.chartboost.sdk.c.a.b error)
		{
			log("didFailToLoadInterstitial(" +  location + ")");
			engine.onAdFailed(selfRef);
		}

		@Override
		public void d(String location)
		{
			log("didDismissInterstitial(" +  location + ")");
			// Both d and e clear showing and report a close in the same way.
			setShowing(false);
			engine.onAdClosed(selfRef);
		}

		@Override
		public void e(String location)
		{
			log("didCloseInterstitial(" +  location + ")");
			setShowing(false);
			engine.onAdClosed(selfRef);
		}

		@Override
		public void f(String location)
		{
			log("didClickInterstitial(" +  location + ")");
		}

		@Override
		public void g(String location)
		{
			log("didShowInterstitial(" +  location + ")");
			// Showing is set here as well as in showAd, so it is also true for a show the SDK
			// starts on its own.
			setShowing(true);
		}

		@Override
		public boolean h(String location)
		{
			return false;
		}

		@Override
		public void j(String location)
		{
			log("didCacheMoreApps()");
		}

		@Override
		public boolean i(String location)
		{
			return false;
		}

		@Override
		public void b(String location, com.chartboost.sdk.c.a.b error)
		{
			log("didFailToLoadMoreApps()");
		}

		@Override
		public void k(String location)
		{
			log("didDismissMoreApps()");
		}

		@Override
		public void l(String location)
		{
			log("didCloseMoreApps()");
		}

		@Override
		public void m(String location)
		{
			log("didClickMoreApps()");
		}

		@Override
		public void n(String location)
		{
			log("didShowMoreApps()");
		}


		@Override
		public void a(String location, com.chartboost.sdk.c.a.a_2 CBClickError)
		{
			log("didFailToRecordClick(" + location + ")");
		}
	}
}
