/*
 * Robolectric tests of the ad engine, through its string commands and through its private fields
 * read by reflection. TestProvider is a scripted provider that counts requests and hides, and
 * engineOf builds an engine over such providers as if initialisation had finished, for checks of
 * tier search, failure counting and viability. The other tests drive the configured providers
 * through ADS_ commands and wait for background initialisation by polling the initialized field.
 */
package com.allatia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class AdsTest extends AppTestBase {
	/** A provider whose ad the test loads, and that records what the engine asks of it. */
	static class TestProvider extends AdProvider {
		/**
		 * ad is what hasAd reports and incentivized what isIncentivized reports, so a test scripts
		 * a provider by setting them.
		 */
		boolean ad, incentivized;
		int requests;
		int hides;

		TestProvider(String name, int tier) {
			providerName = name;
			this.tier = tier;
		}

		public boolean isIncentivized() { return incentivized; }
		public void init(JNexusInterface jni) { }
		public void requestAd() { requests++; }
		public boolean hasAd() { return ad; }
		public void showAd() { }
		public void hideAd() { hides++; }
		public void onForeground() { }
		public void onStart(JNexusInterface a) { }
		public void onResume(JNexusInterface a) { }
		public void onPause(JNexusInterface a) { }
		public void onStop(JNexusInterface a) { }
		public void onDestroy(JNexusInterface a) { }
		public String CallExtension(Object sender, String name, String body) { return JNexusInterface.notProcessedResult; }
	}

	/**
	 * Looks the field up on AdEngine itself whatever its access, so owner must be an AdEngine.
	 */
	static Object get(Object owner, String name) throws Exception {
		Field field = AdEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = AdEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	@SuppressWarnings("unchecked")
	static List<AdProvider> providers(AdEngine engine) throws Exception {
		return (List<AdProvider>) get(engine, "providers");
	}

	static AdProvider current(AdEngine engine) throws Exception {
		return (AdProvider) get(engine, "currentProvider");
	}

	/**
	 * Reads configured from the provider's own class, so it works only when that class declares
	 * the field itself.
	 */
	static boolean configured(AdProvider provider) throws Exception {
		Field field = provider.getClass().getDeclaredField("configured");
		field.setAccessible(true);
		return field.getBoolean(provider);
	}

	/** ADS_InitProviders, waiting for the background initialisation without running the main looper. */
	private AdEngine initProviders() throws Exception {
		assertEquals("YES", call("ADS_InitProviders", ""));
		AdEngine engine = component(AdEngine.class);
		// Polls up to 500 times at 20 ms, about 10 seconds, and returns the engine whether or not
		// initialized became true.
		for (int i = 0; i < 500 && !(Boolean) get(engine, "initialized"); i++) Thread.sleep(20);
		return engine;
	}

	/** An engine over test providers, as initialize() leaves it. */
	private AdEngine engineOf(AdProvider... list) throws Exception {
		launch();
		AdEngine engine = new AdEngine();
		engine.onCreate(activity);
		for (AdProvider provider : list) {
			provider.setEngine(engine);
			providers(engine).add(provider);
		}
		// Makes the first listed provider the starting one before initialized is forced to true.
		engine.selectProvider(0, false);
		set(engine, "initialized", true);
		return engine;
	}

	@Test
	public void adCommandsWaitForInit() {
		launch();
		Recorder recorder = addRecorder();
		assertEquals("0", call("ADS_HasAd", "1,2,3,4"));
		assertEquals("0", call("ADS_ShowFullscreenAd", ""));
		assertEquals("0", call("ADS_IsShowingFullscreenAd", ""));
		assertEquals(3, recorder.seen.size());
	}

	@Test
	public void initConfiguresAllProviders() throws Exception {
		launch();
		AdEngine engine = initProviders();
		idle();
		List<String> names = new ArrayList<String>();
		for (AdProvider provider : providers(engine)) {
			names.add(provider.providerName);
			assertTrue(provider.providerName, configured(provider));
		}
		assertEquals("[Chartboost, AdColony, AdAmazon]", names.toString());
		assertEquals("AdAmazon", current(engine).providerName); // tier 4
	}

	@Test
	public void preloadRequestsFromTheCurrentProvider() throws Exception {
		launch();
		// Both commands start background work together; the test waits until initialisation is
		// done and the current provider has an ad.
		assertEquals("YES", call("ADS_InitProviders", "")); // init and preload threads run together
		assertEquals("YES", call("ADS_PreloadFullscreenAd", ""));
		final AdEngine engine = component(AdEngine.class);
		assertTrue(waitFor(() -> (Boolean) get(engine, "initialized") && current(engine).hasAd()));
		assertEquals("AdAmazon", current(engine).providerName);
		Thread.sleep(200);
		// Three entries after the wait show the provider list was filled only once.
		assertEquals(3, providers(engine).size()); // loaded once
	}

	@Test
	public void hasAdAndShowRotateOverTheProviders() throws Exception {
		launch();
		Recorder recorder = addRecorder();
		AdEngine engine = initProviders();
		// Checked before idle(): while every ad is still loading, even a malformed argument gets
		// NO.
		assertEquals("NO", call("ADS_HasAd", "malformed")); // every ad still loading
		idle();
		assertEquals("YES", call("ADS_HasAd", "1,2,3,4"));
		assertEquals("YES", call("ADS_HasAdV2", "BANNER"));
		assertEquals("YES", call("ADS_HasAdV2", null));

		assertEquals("YES", call("ADS_ShowFullscreenAd", ""));
		assertTrue(recorder.seen.contains("LogEvent(AdProvider,ShowAd,AdAmazon,Tier,4,Incetivized,false)"));
		assertEquals("YES", call("ADS_IsShowingFullscreenAd", ""));
		idle(); // the user closes it, a new ad loads
		assertEquals("YES", call("ADS_IsShowingFullscreenAd", ""));
		// Six seconds on the simulated clock plus one frame end the showing state, so the query
		// answers 0.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		frame();
		assertEquals("0", call("ADS_IsShowingFullscreenAd", ""));

		assertEquals("YES", call("ADS_ShowFullscreenAd", ""));
		idle(); // the same provider closed two ads: the rotation moves on
		assertNotEquals("AdAmazon", current(engine).providerName);
	}

	@Test
	public void incentivizedVideoCompletes() throws Exception {
		launch();
		Recorder recorder = addRecorder();
		initProviders();
		idle();
		assertEquals("YES", call("ADS_HasAdV2", "INCENTIVIZED_VIDEO"));
		assertEquals("YES", call("ADS_ShowFullscreenAd", "INCENTIVIZED_VIDEO"));
		assertTrue(recorder.seen.toString(), recorder.seen.contains("LogEvent(AdProvider,ShowAd,Chartboost,Tier,3,Incetivized,true)"));
		idle();
		// After the incentivized ad is shown and the looper idles, the completion event is
		// expected to have been sent.
		assertTrue(called("send_custom_event({custom_name=VIDEO_AD_VIEW_COMPLETED, parm1=, parm2=})"));
	}

	@Test
	public void tierSearch() throws Exception {
		TestProvider top = new TestProvider("top", 4), mid = new TestProvider("mid", 2), low = new TestProvider("low", 1);
		AdEngine engine = engineOf(new TestProvider("starting, so tried", 3), low, top, mid);
		// Expected trace: index 0 counts as tried, the first search takes top (tier 4, index 2),
		// the next lap without tier 4 or 3 takes mid (tier 2), then low (tier 1), then false once
		// all were used.
		assertTrue(engine.nextProvider(false));
		assertSame(top, current(engine)); // tier 4 first
		assertEquals(2, engine.currentIndex);
		assertTrue(engine.nextProvider(false));
		assertSame(mid, current(engine)); // a lap without tier 4 or 3 left steps down
		assertTrue(engine.nextProvider(false));
		assertSame(low, current(engine));
		assertFalse(engine.nextProvider(false)); // nothing left

		TestProvider video = new TestProvider("video", 3), rewarded = new TestProvider("rewarded", 3);
		video.incentivized = rewarded.incentivized = true;
		engine = engineOf(video, rewarded);
		assertTrue(engine.nextProvider(true)); // the incentivized search starts at tier 4 too
		// Both are tier 3; rewarded is expected at incentivized index 1, so video, the starting
		// one at index 0, is passed over.
		assertSame(rewarded, get(engine, "incentivizedProvider"));
		assertEquals(1, engine.incentivizedIndex);

		// the incentivized index counts incentivized providers only: the outgoing one is c, not b
		TestProvider a = new TestProvider("a", 1), b = new TestProvider("b", 4), c = new TestProvider("c", 4);
		a.incentivized = b.incentivized = c.incentivized = true;
		engine = engineOf(new TestProvider("plain", 4), a, b, c);
		engine.incentivizedIndex = 2;
		assertTrue(engine.nextProvider(true));
		assertSame(b, get(engine, "incentivizedProvider"));

		// no incentivized provider: the search ends
		final AdEngine plain = engineOf(new TestProvider("plain", 4));
		final boolean[] found = { true };
		// Runs on a daemon thread joined for up to 5 seconds, so a search that never ends fails
		// the test instead of hanging it.
		Thread search = new Thread(() -> found[0] = plain.nextProvider(true));
		search.setDaemon(true);
		search.start();
		search.join(5000);
		assertFalse(search.isAlive() || found[0]);

		TestProvider only = new TestProvider("only", 1);
		engine = engineOf(only);
		// With a single provider, the search leaves that provider current, whatever nextProvider
		// returns.
		engine.nextProvider(false);
		assertSame(only, current(engine));
	}

	@Test
	public void failuresMoveAndInvalidateProviders() throws Exception {
		TestProvider first = new TestProvider("first", 4), second = new TestProvider("second", 4);
		AdEngine engine = engineOf(first, second);
		engine.onAdFailed(second); // not the current one: only counted
		assertSame(first, current(engine));
		assertEquals(1, second.failCount);

		// A failure of the current provider moves to second and requests one ad from it.
		engine.onAdFailed(first);
		assertSame(second, current(engine));
		assertEquals(1, second.requests);

		// At 30 failures another failure marks the provider not viable; onAdReady then restores
		// viability and zeroes the count.
		second.failCount = 30;
		engine.onAdFailed(second);
		assertFalse(second.viable);
		engine.onAdReady(second);
		assertTrue(second.viable);
		assertEquals(0, second.failCount);

		second.viable = false;
		// With second not viable and the state reset, a search from index 0 is expected to pass
		// over it to the newly added third.
		engine.resetProviderState(false);
		engine.selectProvider(0, false);
		engine.currentIndex = 0;
		TestProvider third = new TestProvider("third", 4);
		providers(engine).add(third);
		engine.nextProvider(false);
		assertSame(third, current(engine)); // the non-viable one is skipped

		// ADS_HideAd hides the current provider's ad yet is still answered as not processed.
		assertEquals(JNexusInterface.notProcessedResult, engine.CallExtension(null, "ADS_HideAd", ""));
		assertEquals(1, third.hides);
	}
}
