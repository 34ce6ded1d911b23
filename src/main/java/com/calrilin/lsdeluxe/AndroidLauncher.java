/*
 * Android entry Activity that builds the platform bridge, starts the libGDX game with it and lays
 * an ad banner over the bottom of the game view. Sign-in results come either from the account
 * picker's activity result or from a silent sign-in, and only successful ones reach
 * signInListener. Ad and banner calls arrive from the game's thread and are posted to the Android
 * main thread through the handler. The rewarded-ad outcome is then posted back to the game's
 * render thread before rewardListener hears it.
 */
package com.calrilin.lsdeluxe;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * The Activity that Android starts. It hosts the game, the banner, the interstitial and the
 * rewarded ad, and reports sign-in results and rewards back to the game.
 */
public class AndroidLauncher extends AndroidApplication {
    /**
     * Set from game code; it is called only for successful sign-ins, and null means results are
     * dropped.
     */
    MainMenuScreen.LoginCallback signInListener;
    /**
     * Receives the rewarded-ad outcome on the render thread; null means the outcome is dropped.
     */
    DoneListener rewardListener;

    private AndroidPlatform platform;
    private AdView banner;
    private final InterstitialAd interstitial = new InterstitialAd();
    private final RewardedAd rewardedAd = new RewardedAd();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform and its Google API client must exist before the game is built, because the
        // game receives the platform and restoreSignIn reads platform.apiClient.
        platform = new AndroidPlatform(this);
        platform.connectGoogleApi();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new LogicSketchGame(platform), config);

        // The banner is added after initialize, so it sits in the same FrameLayout above the game
        // view, full width and anchored to the bottom.
        banner = new AdView(this);
        addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 2 are read as sign-in results; other requests pass through
        // untouched.
        if (requestCode == 2) {
            reportSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        }
    }

    /** Restores an earlier sign-in without asking; nothing happens when nobody signed in. */
    public void restoreSignIn() {
        reportSignIn(Auth.GoogleSignInApi.silentSignIn(platform.apiClient));
    }

    private void reportSignIn(GoogleSignInResult result) {
        // A failed or cancelled sign-in reports nothing, so the game keeps its signed-out state.
        if (result.isSuccess() && signInListener != null) {
            GoogleSignInAccount account = result.getSignInAccount();
            signInListener.onSignedIn(account.getId(), account.getDisplayName());
        }
    }

    /** Opens the system share sheet with a Korean or an English text. */
    public void shareApp(boolean korean) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, korean
                ? "그림 로직 퍼즐을 함께 풀어요!"
                : "Solve picture logic puzzles with me!");
        // A null chooser title leaves the system's default heading.
        startActivity(Intent.createChooser(send, null));
    }

    public void loadInterstitial() {
        interstitial.load();
    }

    public void showInterstitial() {
        // The show call runs on the Android main thread, since it is queued on the Activity's
        // handler rather than run on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitial.show();
            }
        });
    }

    public void hideBanner() {
        setBannerVisibility(View.GONE);
    }

    public void showBanner() {
        setBannerVisibility(View.VISIBLE);
    }

    /**
     * visibility is final so the queued Runnable can capture it; the change happens on a later
     * main-thread pass, not during this call.
     */
    private void setBannerVisibility(final int visibility) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                banner.setVisibility(visibility);
            }
        });
    }

    public void loadRewardAd() {
        rewardedAd.load();
    }

    /** Shows the rewarded ad; whether the reward was earned goes to the game's render thread. */
    public void showRewardAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The ad is shown on the main thread, and the boolean it returns is sent back to
                // the libGDX render thread. The listener therefore runs alongside the rest of the
                // game logic.
                final boolean earned = rewardedAd.show();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (rewardListener != null) rewardListener.onDoneResult(earned);
                    }
                });
            }
        });
    }
}
