/*
 * Runs an Amazon interstitial for the engine. init sets up the SDK only when an app key is
 * configured, and it starts the first load at once. adLoaded is changed only by the listener
 * callbacks. onAdLoaded sets it and reports ready, onAdFailedToLoad clears it and reports failure,
 * and onAdDismissed clears it, reports the close and starts the next load. requestAd, hasAd and
 * showAd start a load only when nothing is loaded, loading or showing, so repeated calls do not
 * start overlapping loads.
 */
package com.allatia.adproviders;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;
import com.allatia.AdProvider;
import com.allatia.JNexusInterface;

public class AdAmazon extends AdProvider implements AdListener
{
	private JNexusInterface nexus;
	private InterstitialAd interstitialAd;
	boolean adLoaded = false;
	boolean configured = false;

	@Override
	public void init(JNexusInterface core)
	{
		//Enables logging for the AdRegistration library when in debug mode.
		AdRegistration.enableLogging(JNexusInterface.debugMode);
		//Testing for the AdRegistration library stays off.
		AdRegistration.enableTesting(false);

		String appKey = core.readConfigValue("adproviders.amazon.appkey");
		nexus = core;

		// With an empty key, configured stays false and tier and providerName keep their inherited
		// values. requestAd, hasAd and showAd then do nothing or return false.
		if( appKey.length() != 0 )
		{
			tier = 4;
			providerName = "AdAmazon";

			AdRegistration.setAppKey(appKey);

			interstitialAd = new InterstitialAd(nexus);
			interstitialAd.setListener(this);

			// Start loading the new Ad immediately
			interstitialAd.loadAd();
			configured = true;
		}
	}

	@Override
	public boolean isIncentivized()
	{
		return false;
	}

	@Override
	public void requestAd()
	{
		log("Request AD");

		if( this.configured )
		{
			// The isLoading and isShowing checks avoid restarting a load that is in flight or
			// interrupting an ad on screen.
			if( !adLoaded && !interstitialAd.isLoading() && !interstitialAd.isShowing() )
			{
				interstitialAd.loadAd();
			}
		}
	}

	@Override
	public boolean hasAd()
	{
		if(!this.configured)
		{
			return false;
		}

		if( !adLoaded )
		{
			log( "has no Ad, fetching new one" );
			// Polling hasAd has a side effect: it starts a load. This call still returns false,
			// and later calls return true only once onAdLoaded has fired.
			if( !interstitialAd.isLoading() && !interstitialAd.isShowing() )
			{
				interstitialAd.loadAd();
			}
		}

		return adLoaded;
	}

	@Override
	public void showAd()
	{
		log( "showAd" );

		if(this.configured) {
			// Even when nothing is loaded, the show below is still attempted after a load is
			// started.
			if (!adLoaded) {
				log("has no Ad, fetching new one");
				if (!interstitialAd.isLoading() && !interstitialAd.isShowing()) {
					interstitialAd.loadAd();
				}
			}

			// Showing is set before the SDK call and is reset if the SDK reports it did not show
			// anything.
			setShowing(true);
			if (!interstitialAd.showAd()) {
				setShowing(false);
			}
		}
	}

	@Override
	public void hideAd() {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onForeground()
	{
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onStart(JNexusInterface nexus) {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onResume(JNexusInterface nexus) {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onPause(JNexusInterface nexus) {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onStop(JNexusInterface nexus) {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public void onDestroy(JNexusInterface nexus) {
		//LEFT OF INTENTIONALLY
	}

	@Override
	public String CallExtension(Object ad, String method, String parms)
	{
		return "NOTPROCESSED";
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		log( "onAdLoaded()" );
		adLoaded = true;
		engine.onAdReady(this);
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		log( "onAdFailedToLoad(" + error.getMessage() + ")" );
		// Resetting the flag lets the next requestAd or hasAd start another load.
		adLoaded = false;
		engine.onAdFailed(this);
	}

	@Override
	public void onAdExpanded(Ad ad) {
		log( "onAdExpanded()" );
	}

	@Override
	public void onAdCollapsed(Ad ad)
	{
		log( "onAdCollapsed()" );
	}

	@Override
	public void onAdDismissed(Ad ad)
	{
		log( "onAdDismissed()" );
		// Cleared before the reload below, so hasAd reports false until the new onAdLoaded
		// arrives.
		adLoaded = false;
		setShowing(false);
		engine.onAdClosed(this);

		// Request another ad immediately
		if( !interstitialAd.isLoading() && !interstitialAd.isShowing() )
		{
			interstitialAd.loadAd();
		}
	}
}
