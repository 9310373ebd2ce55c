package com.allatia;

/**
 * This class is a simple interface for providing ads to the ad engine.
 */
public abstract class AdProvider implements LifecycleListener {

  public static final int TIER_4 = 4;
  public static final int TIER_3 = 3;
  public static final int TIER_2 = 2;
  public static final int TIER_1 = 1;

  /**
   * Is this provider viable to get an ad? If set to false it will be avoided by ad loop.
   */
  public boolean viable = true;
  public int totalShows;        // Total count of dismissed ads from this provider.
  /**
   * Shows since this provider was last selected by nextProvider; reset to 0 there.
   */
  public int sessionShows;
  /**
   * Failed loads in a row; reset to 0 on success, and the engine marks the provider non-viable
   * once it passes 30.
   */
  public int failCount;
  /**
   * Tier 1 is the lowest; nextProvider tries higher tiers first, starting at TIER_4.
   */
  public int tier = 1; // 1 == default
  public boolean triedThisRound; // True if this provider was tried during the current ad pass.
  public String providerName;
  public AdEngine engine;

  /**
   * Subclasses return true to take part in the separate incentivized rotation.
   */
  public boolean isIncentivized() { return false; }

  /**
   * Logs a message prefixed with the provider name.
   */
  public void log(String message) {
    JNexusInterface.logDebug(providerName + ": " + message);
  }

  public void setEngine(AdEngine engine) {
    this.engine = engine;
  }


  /**
   * Initializes the provider.
   */
  public abstract void init(JNexusInterface jni);

  // set to true, if your ad is being shown.
  protected boolean showing;
  protected long showStartTime;

  @Override
  public void onCreate(JNexusInterface jni) {

  }

  @Override
  public String toString() {
    return providerName + " (" +
        (hasAd() ? "has ad, " : "") +
        (viable ? "viable, " : "") +
        (triedThisRound ? "tried this round, " : "") + ")";
  }

  /**
   * Should request a new ad to be fetched from server making hasAd return true. If ad is already
   * available for fetch hasAd has to return true, if fetching fails for some reason it is safe to
   * call requestAd() again.
   */
  public abstract void requestAd();

  /**
   * Checks if ad is ready to show.
   */
  public abstract boolean hasAd();

  /**
   * Should start showing a fullscreen ad.
   */
  public abstract void showAd();

  /**
   * Hides currently active ad.
   */
  public abstract void hideAd();

  /**
   * Sets whether an ad is being shown and records when showing started.
   */
  public void setShowing(boolean showing) {
    this.showing = showing;
    if (showing) {
      showStartTime = JNexusInterface.currentTime;
    }
  }

  public boolean isShowing() {
    // An ad still counts as showing for 5 time units after showing started, even once the flag is
    // cleared.
    return showing  || (JNexusInterface.currentTime < (showStartTime + 5L)) ;
  }

  /**
   * Call this when app is brought from background.
   */
  public abstract void onForeground();
}
