package com.google.android.gms.ads;

/** Stand-in for the ads SDK (play-services-ads is not served here): an interstitial shows once per load. */
public class InterstitialAd {
    private boolean loaded;

    /**
     * Loads at once here; the real ad loads asynchronously.
     */
    public void load() {
        loaded = true;
    }

    /** Shows the loaded ad and uses it up; false when none was loaded. */
    public boolean show() {
        boolean shown = loaded;
        loaded = false;
        return shown;
    }
}
