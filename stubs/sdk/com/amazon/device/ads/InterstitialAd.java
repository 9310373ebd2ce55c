package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Amazon Mobile Ads SDK's interstitial: a load delivers an ad on the main thread;
 * a shown ad is expanded and then dismissed, as a user closing it would.
 */
public class InterstitialAd implements Ad {
	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private volatile boolean loading;
	private volatile boolean loaded;
	private volatile boolean showing;

	public InterstitialAd(Context context) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isShowing() {
		return showing;
	}

	public synchronized boolean loadAd() {
		if (loading || showing) return false;
		loading = true;
		System.out.println("ads: amazon load (key " + AdRegistration.appKey + ")");
		// A load here always succeeds, unlike the SDK, where a load can fail through
		// onAdFailedToLoad.
		main.post(new Runnable() {
			public void run() {
				loading = false;
				loaded = true;
				listener.onAdLoaded(InterstitialAd.this, new AdProperties());
			}
		});
		return true;
	}

	public synchronized boolean showAd() {
		if (!loaded || showing) return false;
		loaded = false;
		showing = true;
		System.out.println("ads: amazon show");
		main.post(new Runnable() {
			public void run() {
				listener.onAdExpanded(InterstitialAd.this);
				showing = false;
				listener.onAdDismissed(InterstitialAd.this);
			}
		});
		return true;
	}
}
