package com.google.android.gms.ads;

/** Stand-in for the ads SDK (play-services-ads is not served here): a rewarded ad grants its reward when shown after a load. */
public class RewardedAd {
    private boolean loaded;

    public void load() {
        loaded = true;
    }

    /** Shows the loaded ad and uses it up; true when the reward was earned. */
    public boolean show() {
        // Always earned after a load here; the real SDK reports the reward through a listener.
        boolean earned = loaded;
        loaded = false;
        return earned;
    }
}
