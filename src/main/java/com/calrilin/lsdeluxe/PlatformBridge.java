/*
 * Declares the calls that shared game code makes to the platform: building text textures, sign-in
 * and its listeners, toasts, sharing, and banner, interstitial and reward ads. AndroidPlatform
 * implements these calls on Android.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * These calls reach platform code.
 */
public interface PlatformBridge {
    TextureRegion createTextTexture(String s, int size);
    /**
     * In the Android version, size is drawn only when it is nonzero and likeCount only when it is
     * above zero.
     */
    TextureRegion createResultTexture(String line1, String line2, String line3, int size, int fontSize, int likeCount);
    TextureRegion createBlackTextTexture(String s, int size);
    TextureRegion createMultilineTexture(String s, int size);
    void signIn();
    void setSignInListener(MainMenuScreen.LoginCallback loginCallback);
    void setRewardListener(DoneListener rewardListener);
    void showToast(String msg);
    void shareApp(boolean korean);
    void restoreSignIn();
    void loadInterstitial();
    void hideBanner();
    void showBanner();
    void showInterstitial();
    void loadRewardAd();
    void showRewardAd();
}
