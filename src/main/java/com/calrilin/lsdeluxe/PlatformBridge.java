package com.calrilin.lsdeluxe;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * These calls reach platform code. Some method names do not match what AndroidPlatform actually
 * does with them, so check the implementation before relying on a name.
 */
public interface PlatformBridge {
    TextureRegion createTextTexture(String s, int size);
    TextureRegion createResultTexture(String line1, String line2, String line3, int count, int font_size, int clear);
    TextureRegion createBlackTextTexture(String s, int size);
    TextureRegion createMultilineTexture(String s, int size);
    void signIn();
    void setScreenListener(MainMenuScreen.LoginCallback loginCallback);
    void setPayListener(DoneListener loginCallback);
    void showToast(String msg);
    void setSoundEnabled(boolean en);
    void showAd();
    void hideAd();
    void showBanner();
    void hideInterstitial();
    void showInterstitial();
    void showRewardAd();
    void hideRewardAd();
}
