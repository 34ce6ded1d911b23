package com.calrilin.lsdeluxe;

/**
 * These calls reach platform code. Some method names do not match what AndroidPlatform actually
 * does with them, so check the implementation before relying on a name.
 */
public interface PlatformBridge {
    com.badlogic.gdx.graphics.g2d.f createTextTexture(String s, int size);
    com.badlogic.gdx.graphics.g2d.f createResultTexture(String line1, String line2, String line3, int count, int font_size, int clear);
    com.badlogic.gdx.graphics.g2d.f createBlackTextTexture(String s, int size);
    com.badlogic.gdx.graphics.g2d.f createMultilineTexture(String s, int size);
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
