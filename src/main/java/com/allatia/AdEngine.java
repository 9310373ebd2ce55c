/*
 * Routes ad requests from the game through a list of ad providers loaded by class name, keeping
 * one current provider for regular fullscreen ads and one for incentivized video. CallExtension
 * starts initialize on a background thread, then answers availability, show, hide and showing
 * queries; other extension names are passed on to the providers. hasAd and hasIncentivizedAd ask
 * the selected provider, request an ad on a miss, and rotate with nextProvider, which walks
 * providers by index and tier and marks each one as tried this round. Provider callbacks
 * onAdReady, onAdFailed and onAdClosed update fail counts, viability and show counts, and may move
 * to the next provider. Lifecycle events are forwarded to every loaded provider.
 */
package com.allatia;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Ad engine for showing advertisements within the game.
 */

public class AdEngine implements LifecycleListener  {

  public  void log(String message) {
    JNexusInterface.logDebug("AdEngine: " + message);
  }

  /**
   * Set in onCreate and used for the network check, provider init and LogEvent calls, so onCreate
   * must run before any of those.
   */
  private JNexusInterface nexus;

  //
  // Current providers
  //
  private List<AdProvider> providers = null;
  private AdProvider currentProvider = null;
  private AdProvider incentivizedProvider = null;
  /**
   * Tier being searched for incentivized providers; nextProvider resets it to TIER_4 on each call
   * and lowers it by one each time the walk returns to its starting provider.
   */
  int incentivizedTier;
  /**
   * Position counted among incentivized providers only, not an index into providers;
   * selectProvider(index, true) turns it into incentivizedProvider.
   */
  int incentivizedIndex;
  /**
   * Index into providers of currentProvider, kept in step by nextProvider.
   */
  int currentIndex;
  int currentTier;

  // Static placement names.
  public static final String DEFAULT_INTERSTITIAL = "default_interstitial";

  private Events events = new Events();
  /**
   * Set only at the end of initialize; until then CallExtension answers NOTPROCESSED to everything
   * except the init and preload extensions.
   */
  private boolean initialized = false;
  int roundCount;
  /**
   * Raised once for each non-viable provider that nextProvider passes over, and zeroed when it
   * lands on a viable one.
   */
  int skipCount;

  @Override
  public void onCreate(JNexusInterface jni) {
    log("OnCreate");
    nexus = jni;

    initialized = false;
    currentTier = AdProvider.TIER_4;
    providers = new LinkedList<>();
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onCreate(jni);
    }
  }

  @Override
  public void onStart(JNexusInterface jni) {
    log("onStart");
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onStart(jni);
    }
  }

  @Override
  public void onResume(JNexusInterface jni) {
    log("onResume");
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onResume(jni);
    }
    // Only the current regular provider receives the foreground notice.
    onAppForeground();
  }

  @Override
  public void onPause(JNexusInterface jni) {
    log("onPause");
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onPause(jni);
    }
  }

  @Override
  public void onStop(JNexusInterface jni) {
    log("onStop");
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onStop(jni);
    }
  }

  @Override
  public void onDestroy(JNexusInterface jni) {
    log("onDestroy");
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      provider.onDestroy(jni);
    }
  }

  @Override
  public String CallExtension(Object sender, String extension, String xparam) {
    // NOTPROCESSED marks an extension as unclaimed; the provider fallthrough at the end relies on
    // this value.
    String result = "NOTPROCESSED";
    if (extension.compareTo("ADS_InitProviders") == 0) {
      log(extension + ": " + xparam);
      Runnable initializer = new Runnable() {
        @Override
        public void run() {
          initialize();
        }
      };
      // Loading happens off the calling thread and YES comes back at once, so calls that arrive
      // before loading finishes still see initialized as false and get NOTPROCESSED.
      Thread initializerThread = new Thread(initializer);
      initializerThread.setName("ADS_initilizer");
      initializerThread.start();
      result = "YES";
    } else if (extension.compareTo("ADS_PreloadFullscreenAd") == 0) {
      log(extension + ": " + xparam);
      Runnable preloader = new Runnable() {
        @Override
        public void run() {
          // Preload may run alongside the init thread; the synchronized initialize loads providers
          // only once, then tried flags are cleared and the regular provider is asked to fetch.
          initialize();
          resetProviderState(false);
          requestAd(false);
        }
      };
      Thread preloaderThread = new Thread(preloader);
      preloaderThread.setName("ADS_initilizer");
      preloaderThread.start();
      result = "YES";
    } else if (!initialized) {
      // Nothing else is processed until the engine is initialized.
      return result;
    } else if (extension.compareTo("ADS_HasAdV2") == 0) {
      if (xparam != null && !xparam.isEmpty() && (xparam.compareTo("INCENTIVIZED_VIDEO") == 0)) {
        // Clearing the tried flags first lets hasIncentivizedAd walk every incentivized provider
        // again during this check.
        resetProviderState(true);  // Reset incentivized providers to untried state.
        boolean hasIncentivizedAd = hasIncentivizedAd();
        if (!hasIncentivizedAd) {
          log("No Incentivized ads, stats for Incentivized Ad Providers:");
          for (AdProvider provider : providers) {
            log("  " + provider.toString());
          }
        }

        if (hasIncentivizedAd) {
          result = "YES";
        } else {
          result = "NO";
        }
      } else {
        // Not an incentivized request, handle it as ADS_HasAd.
        result = CallExtension(sender, "ADS_HasAd", xparam);
      }
    } else if (extension.compareTo("ADS_HasAd") == 0) {
      log(extension + ": " + xparam);

      // Parse parameters; the values are not used.
      String[] stringArray = xparam == null ? new String[0] : xparam.split(",");
      // With a null or short xparam the index access throws, and a non-number throws on parsing;
      // both are caught, so any xparam still reaches the availability check.
      try {
        Integer.parseInt(stringArray[0]);
        Integer.parseInt(stringArray[1]);
        Integer.parseInt(stringArray[2]);
        Integer.parseInt(stringArray[3]);
      } catch(Exception e) {
      }
      resetProviderState(false);  // Reset all providers to untried state.
      // hasAd may walk through several providers, leaving currentProvider on the one that has an
      // ad.
      boolean hasAd = hasAd();
      if (!hasAd) {
        log("No ads, stats for Ad Providers:");
        for (AdProvider provider : providers) {
          log("  " + provider.toString());
        }
      }

      if (hasAd) {
        result = "YES";
      } else {
        result = "NO";
      }
    } else if (extension.compareTo("ADS_HideAd") == 0) {
      log(extension + ": " + xparam);
      hideAd();
    } else if (extension.compareTo("ADS_ShowFullscreenAd") == 0) {
      log(extension + ": " + xparam);
      if (xparam != null && !xparam.isEmpty() && (xparam.compareTo("INCENTIVIZED_VIDEO") == 0)) {
        showAd(true);
      } else {
        showAd(false);
      }
      // YES is returned whether or not the provider actually had an ad to show.
      return "YES";
    } else if (extension.compareTo("ADS_IsShowingFullscreenAd") == 0) {
      if (!isShowingFullscreenAd()) {
        // A negative answer here is "0", not "NO" as in the availability checks.
        result = "0";
      } else {
        result = "YES";
      }
    } else {
      // Each provider is asked in list order and the first answer other than NOTPROCESSED is kept;
      // with no providers, or none claiming the name, the result stays NOTPROCESSED.
      for (int i = 0, size = providers.size(); i < size; i++) {
        result = providers.get(i).CallExtension(sender, extension, xparam);
        if (result.compareTo("NOTPROCESSED") != 0) break;
      }
    }
    return result;
  }

  /**
   * Selects the new provider.
   */
  void selectProvider(int index, boolean isIncentivized) {
    // For regular ads the index is a direct position in providers. For incentivized ads it counts
    // only incentivized providers: with providers A, B*, C, D* (starred incentivized), index 1
    // selects D. An index at or beyond the incentivized count leaves incentivizedProvider
    // unchanged.
    if (!isIncentivized) {
      currentProvider = providers.get(index);
    } else {
      // Use incentivized provider counter instead.
      int incentivizedIndex = 0;
      for (AdProvider p : providers) {
        if (p.isIncentivized()) {
          if (incentivizedIndex != index) {
            // Keep looking for provider.
            incentivizedIndex++;
          } else {
            incentivizedProvider = p;
            break;
          }
        }
      }
    }
  }

  void onAppForeground() {
    log("appEnteredForeground");

    // Uses the same lock as provider selection, so the notice goes to a stable currentProvider.
    synchronized(this) {
      if(currentProvider != null) {
        currentProvider.onForeground();
      }
    }
  }

  private void loadProvider(String providerName) {
    AdProvider provider = instantiateProvider(providerName);
    if (provider != null) {
      log("loading " + providerName);
      // Append order sets both regular indices and rotation order.
      providers.add(provider);
    } else {
      log(providerName + " not loaded");
    }
  }

  /**
   * Takes a classname string and tries to instantiate an actual class.
   */
  public <T> T instantiateProvider(String providerClassName) {
    // Any failure to find or construct the class is swallowed and null returned, so a provider
    // class absent from the build is just logged as not loaded.
    try {
      Class instantiateClass = Class.forName(providerClassName);
      T object = (T)instantiateClass.newInstance();
      return object;
    }
    catch (ClassNotFoundException ignore) { }
    catch (Exception ignore) { }
    return null;
  }

  void requestAd(boolean isIncentivized) {
    // Requests are skipped while offline; hasAd and hasIncentivizedAd also check this before
    // moving to another provider.
    if (!hasInternetConnection()) {
      log("No internet connection, can't fetch live ads.");
    }
    else if (initialized) {
      log("requestAd()");
      synchronized (this) {

        // A fetch is started only when the chosen provider has no ad ready, so repeated checks do
        // not stack requests on one provider.
        AdProvider provider = currentProvider;
        if (isIncentivized) {
          // Switch to incentivized provider.
          provider = incentivizedProvider;
        }

        if (!provider.hasAd()) {
          log("Fetching ad for " + provider.providerName);

          provider.requestAd();
        } else {
          log(provider.providerName + " already had ad ready, no request done.");
        }
      }
    }
  }

  /**
   * Does not look at the viable flag; nextProvider uses the count as the size of the incentivized
   * index range.
   */
  int countIncentivizedProviders() {
    int count = 0;
    for (AdProvider provider : providers) {
      if (provider.isIncentivized()) {
        count++;
      }
    }
    return count;
  }

  boolean hasIncentivizedAd() {
    boolean result = false;
    if (initialized) {
      log("hasIncentivizedAd()");
      synchronized (this) {

        // On a miss while online, this requests an ad from the current incentivized provider,
        // moves to the next one and recurses. Recursion stops when nextProvider returns false,
        // which happens once the tier search reaches zero or it lands on a provider already tried
        // this round. Callers clear the tried flags first so each check starts a fresh walk.
        AdProvider provider = incentivizedProvider;
        log(provider.providerName + ".hasAd()");
        result = provider.hasAd();
        log(provider.providerName + " incentivized ad status " + result);
        if (!result) {
          if (!hasInternetConnection()) {
            log("hasIncentivizedAd: No internet connection, can't fetch live ads.");
          } else {
            requestAd(true);
            result = nextProvider(true);
            if (result) {
              log("hasIncentivizedAd: Doing another loop.");
              result = hasIncentivizedAd();
            }
          }
        }
      }
    }
    return result;
  }

  boolean hasAd() {
    boolean result = false;
    if (initialized) {
      log("hasAd()");
      synchronized (this) {

        // Same walk as hasIncentivizedAd, over all providers through currentIndex and currentTier;
        // a true result leaves currentProvider on the provider whose hasAd returned true.
        AdProvider provider = currentProvider;
        log(provider.providerName + ".hasAd()");
        result = provider.hasAd();
        log(provider.providerName + " ad status " + result);
        if (!result) {
          if (!hasInternetConnection()) {
            log("hasAd: No internet connection, can't fetch live ads.");
          } else {
            requestAd(false);
            result = nextProvider(false);
            if (result) {
              log("hasAd: Doing another loop.");
              result = hasAd();
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Shows ad already loaded by RequestAd().
   */
  void showAd(boolean isIncentivized) {
    if (initialized) {
      // hasAd is not checked here; it relies on an earlier availability check having left a
      // provider with an ad ready selected.
      AdProvider provider = currentProvider;
      if (isIncentivized) {
        // Switch to incentivized ad provider.
        provider = incentivizedProvider;
      }

      log("Showing ad from " + provider.providerName);
      provider.showAd();

      // Sends comma-separated fields, for example
      // "AdProvider,ShowAd,name,Tier,1,Incetivized,false" for a regular ad from a tier 1 provider.
      nexus.CallExtension(null, "LogEvent",
          "AdProvider" + ","
              + "ShowAd" + "," + provider.providerName
              + "," + "Tier"
              + "," + provider.tier
              + "," + "Incetivized"
              + "," + isIncentivized
      );
    }
  }

  /**
   * Hides current fullscreen ad. If not possible, will do nothing
   */
  void hideAd() {
    if (initialized) {
      AdProvider provider = currentProvider;
      if (provider != null) {
        provider.hideAd();
      }
    }
  }

  boolean isShowingFullscreenAd() {
    if (!initialized) {
      return false;
    }

    // isShowing also stays true for 5 units of JNexusInterface.currentTime after showing began, so
    // the answer can be YES briefly after the ad closes.
    return currentProvider.isShowing();
  }

  public void onAdFailed(AdProvider provider) {
    log("Ad loading failed with " + provider.providerName + " (tried " + provider.failCount + " times)");

    synchronized (this) {
      // failCount goes above 30 on the 31st failure since the last success, and only then is the
      // provider marked non-viable; onAdReady resets both.
      provider.failCount++;
      if (provider.failCount > 30) {
        log("Provider failed " + provider.failCount + "retries, invalidating provider");
        provider.viable = false;
      }

      if (provider != null) {
        nexus.CallExtension(null, "LogEvent",
            "AdProvider" + ","
                + "FailAdLoading" + "," + provider.providerName
        );
      }

      // Only a failure of the current regular provider causes rotation, and a new request goes out
      // only if rotation landed on a different, viable provider.
      if (currentProvider == provider) {
        log("Current provider " + provider.providerName + " failed, moving to next provider");

        boolean gotNextProvider = nextProvider(false);

        if (gotNextProvider) {
          if (provider != currentProvider && currentProvider.viable)
            requestAd(false);
        }
      }
    }
  }

  public void onAdReady(AdProvider provider) {
    log("Ad loading success with " + provider.providerName);
    // A single success restores a provider that had been marked non-viable.
    provider.failCount = 0;
    provider.viable = true;

    nexus.CallExtension(null, "LogEvent",
        "AdProvider" + ","
            + "SuccessAdLoading" + "," + provider.providerName
    );
  }

  /**
   * Advances the regular or incentivized index round-robin, wrapping to 0, and accepts the first
   * provider not yet tried this round whose tier equals the search tier. The search starts at tier
   * 4 and drops one step each time the walk comes back to its starting provider; at 0 it returns
   * false. Example: three tier 1 providers, start index 0: indices 1, 2 and 0 fail at tiers 4, 3
   * and 2, and at tier 1 index 1 is accepted if untried.
   */
  boolean nextProvider(boolean isIncentivized) {
    log("nextProvider");

    synchronized (this) {
      int size = providers.size();
      int index = currentIndex;

      // Special case for incentivized ads: the index counts incentivized providers only.
      if (isIncentivized) {
        size = countIncentivizedProviders();
        index = incentivizedIndex;
        if (size == 0) {
          log("No providers available.");
          return false;
        }
        selectProvider(index, true);
      }

      // The provider being left is marked tried, so the walk cannot settle on it again this round.
      AdProvider lastProvider = isIncentivized ? incentivizedProvider : providers.get(index);
      lastProvider.triedThisRound = true;


      currentTier = AdProvider.TIER_4;
      incentivizedTier = AdProvider.TIER_4;
      while (true) {
        // next index
        if (index + 1 < size) {
          index++;
        } else {
          index = 0;
        }
        selectProvider(index, isIncentivized);
        if (isIncentivized) incentivizedIndex = index; else currentIndex = index;

        // special case, only single provider available
        if (size == 1) {
          log("Only one provider available, using that.");
          break;
        } else if (!isIncentivized) {
          if (!currentProvider.triedThisRound && (currentTier == currentProvider.tier)) {
            log("Found available provider.");
            break;
          } else if (lastProvider == currentProvider) {
            log("Moving to a lower tier");
            currentTier--;
          }
          if (currentTier <= 0) {
            log("No providers available.");
            return false;
          }
        } else if (isIncentivized && (incentivizedProvider != null)){
          if (!incentivizedProvider.triedThisRound && (incentivizedTier == incentivizedProvider.tier)) {
            log("Found available incentivized provider.");
            break;
          } else if (lastProvider == incentivizedProvider) {
            log("Moving to a lower tier");
            incentivizedTier--;
          }
          if (incentivizedTier <= 0) {
            log("No providers available.");
            return false;
          }
        } else {
          continue;
        }
      }

      // Got a single provider but we did full round. This means we have no providers left.
      AdProvider provider = (!isIncentivized) ? currentProvider : incentivizedProvider;
      if (provider != null) {
        log("Provider switched from " + lastProvider.providerName + " (tier " + lastProvider.tier + ") to " + provider.providerName + " (tier " + provider.tier + ")");

        // Only the single-provider break can reach this point with a provider already tried.
        if (provider.triedThisRound) {
          log("Tried all providers this round, pausing");
          return false;
        }

        provider.triedThisRound = true;

        // Skip providers that are not viable.
        if (!provider.viable) {
          log("Skipped over " + provider.providerName + " for not being viable.");

          skipCount += 1;
          // Keep searching for next viable provider.
          if (!nextProvider(isIncentivized)) return false;
        } else {
          skipCount = 0; // reset skip counter.
        }

        // sessionShows counts closes since the provider was last chosen by rotation.
        provider.sessionShows = 0;  // Clear session shows.
      }
      return true;
    }
  }

  public void onAdClosed(AdProvider provider) {

    // The first close (sessionShows 1) requests another ad from the same provider; the second
    // close (sessionShows 2, above 1) rotates the regular provider first and requests only if
    // rotation found one.
    provider.sessionShows += 1;
    provider.totalShows ++;

    if (provider.isIncentivized()) {
      // Report the completed video view.
      Events.nx_custom_event_t event = new Events.nx_custom_event_t();
      event.custom_name = "VIDEO_AD_VIEW_COMPLETED";
      event.parm1 = "";
      event.parm2 = "";
      NativeFunctions.send_custom_event(event);
    }

    log("Dismissed " + provider.providerName + " ad");

    boolean doFetch = true;
    if (provider.sessionShows > 1) {
      // Provider has been shown more than once, move on to the next provider.
      doFetch = nextProvider(false);
    }

    if (doFetch) {
      log("Requesting ad for " + provider.providerName);
      requestAd(false);
    }
  }

  void resetProviderState(boolean onlyIncentivized) {
    for (int i = 0; i < providers.size(); i++) {
      AdProvider provider = providers.get(i);
      // Clearing the flags starts a new round; with onlyIncentivized set, regular-only providers
      // keep their flags.
      if (!onlyIncentivized || provider.isIncentivized()) {
        provider.triedThisRound = false;
      }
    }
  }

  boolean hasInternetConnection() {
    return nexus.isNetworkAvailable();
  }

  /**
   * Synchronized, so init and preload threads started together load the providers only once.
   */
  synchronized void initialize() {
    if(!initialized) {
      log("Initializing ad engine");

      // The list order here is the load order, which sets regular indices and the rotation order.
      List<String> availableProviders = new LinkedList<String>();

      // Built in providers.
      availableProviders.add("com.allatia.adproviders.AdChartboost");
      availableProviders.add("com.allatia.adproviders.AdAdColony");
      availableProviders.add("com.allatia.adproviders.AdAmazon");

      // Load the providers.
      for (String providerName : availableProviders) {
        loadProvider(providerName);
      }

      log("--Initializing providers");
      for (int i = 0; i < providers.size(); i++) {
        // currentProvider is pointed at each provider in turn while they are set up, ending on the
        // last one.
        selectProvider(i, false);
        AdProvider provider = providers.get(i);
        // The engine is set before init so that callbacks raised during init reach this engine.
        provider.setEngine(this);
        provider.init(nexus);
      }
      log("--Provider init end");

      // Seeded from uptime; when rotation finds no provider, the start index is picked at random
      // instead.
      Random rng = new Random(SystemClock.uptimeMillis());
      boolean foundProvider = nextProvider(false);
      if (!foundProvider) {
        currentIndex = rng.nextInt(providers.size());
      }

      foundProvider = nextProvider(true);
      // The count check keeps nextInt from being called with zero when no incentivized provider is
      // loaded.
      if (!foundProvider && countIncentivizedProviders() > 0) {
        incentivizedIndex = rng.nextInt(countIncentivizedProviders());
      }
      roundCount = 0;
      skipCount = 0;

      // Set only after both indices are chosen; the two selectProvider calls then turn the indices
      // into currentProvider and incentivizedProvider.
      initialized = true;

      selectProvider(currentIndex, false);
      selectProvider(incentivizedIndex, true);
      log("Init complete");
    }
  }

}
