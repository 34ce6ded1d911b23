/*
 * Implements the game's platform bridge on Android. Text is drawn into Android bitmaps with Canvas
 * and Paint, each bitmap is uploaded into a new libGDX texture through GLES20 and GLUtils, and the
 * texture is returned wrapped in a TextureRegion. Sign-in, sharing and ad requests are forwarded
 * to the AndroidLauncher given to the constructor, which also holds the sign-in and reward
 * listeners. connectGoogleApi must run before signIn, because signIn reads the apiClient field
 * that connectGoogleApi sets. Toasts are shown through the launcher's handler and reuse one Toast
 * instance.
 */
package com.calrilin.lsdeluxe;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class AndroidPlatform implements PlatformBridge{
    /**
     * The launcher receives every delegated call and owns the listener fields and the handler used
     * for toasts.
     */
    private final AndroidLauncher launcher;
    /**
     * Created by the first showToast and reused afterwards, so a new message replaces the text on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    AndroidPlatform(AndroidLauncher launcher) {
        this.launcher = launcher;
    }
    /**
     * Draws white text on a transparent bitmap sized to the measured text bounds plus 2 pixels
     * each way. A null string is measured and drawn as two spaces. It makes GL calls, so the GL
     * context must be current on the calling thread.
     */
    public TextureRegion createTextTexture(String s, int fontSize) {
        // draw the text into a bitmap, then upload the bitmap into a new texture.
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.WHITE);
        txtPaint.setTextSize(fontSize);

        Rect bounds = new Rect();
        if(s == null) s = "  ";
        txtPaint.getTextBounds(s, 0, s.length(), bounds);
        Bitmap image = Bitmap.createBitmap(bounds.width() + 2, bounds.height() + 2, Bitmap.Config.ARGB_4444);
        Bitmap.Config config = image.getConfig();
        if(config == null) config = Bitmap.Config.ARGB_4444;
        // Canvas can only draw into a mutable bitmap, so a mutable copy replaces the created one.
        // The config falls back to ARGB_4444 when getConfig returns null.
        image = image.copy(config, true);
        Canvas canvas = new Canvas(image);


        // Text bounds are measured from the baseline and have a negative top, so drawing at minus
        // left and minus top puts the text box at the bitmap's corner. With a bounds top of -20,
        // the baseline lands at y 20.
        canvas.drawText(s, -bounds.left, -bounds.top, txtPaint);
        // The texture is created empty in RGBA4444 and then filled from the bitmap by texImage2D
        // through its GL handle. Unbinding afterwards leaves no texture bound to GL_TEXTURE_2D.
        com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(image.getWidth(), image.getHeight(), com.badlogic.gdx.graphics.Pixmap.Format.RGBA4444);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The pixels now live in the GL texture, so the bitmap's memory is released before
        // returning.
        image.recycle();
        return new TextureRegion(texture);
    }
    /**
     * Draws a fixed card 1080 pixels wide and fontSize times 5 tall, with three black lines and
     * two white numbers at fixed x positions. A null line becomes a single space.
     */
    public TextureRegion createResultTexture(String line1, String line2, String line3, int size, int fontSize, int likeCount) {
        if(line1 == null) line1 = " ";
        if(line3 == null) line3 = " ";
        if(line2 == null) line2 = " ";
        Bitmap image = Bitmap.createBitmap(1080, fontSize * 5, Bitmap.Config.ARGB_4444);
        Bitmap.Config config = image.getConfig();
        if(config == null) config = Bitmap.Config.ARGB_4444;
        image = image.copy(config, true);
        Canvas canvas = new Canvas(image);

        Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(Color.rgb(0,0,0));
        blackPaint.setTextSize(fontSize);
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setTextSize(fontSize / 1.2f);

        // With fontSize 60 the bitmap is 300 tall. line1 sits on baseline 138, line2 and line3
        // share baseline 240 at x 60 and x 600, and the white numbers use text size 50 on baseline
        // 65.
        canvas.drawText(line1, 60, 2.3f * fontSize, blackPaint);
        canvas.drawText(line2, 60, fontSize * 4, blackPaint);
        canvas.drawText(line3, 600, fontSize * 4, blackPaint);
        // A size of zero is not drawn, and likeCount is drawn only when it is greater than zero.
        if(size != 0) canvas.drawText(size + "", 830, fontSize + 5, whitePaint);
        if(likeCount > 0) canvas.drawText(likeCount + "", 42, fontSize + 5, whitePaint);
        com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(image.getWidth(), image.getHeight(), com.badlogic.gdx.graphics.Pixmap.Format.RGBA4444);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        image.recycle();
        return new TextureRegion(texture);
    }

    @Override
    public void signIn() {
        // apiClient stays null until connectGoogleApi has run.
        Intent signInIntent= com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The activity result comes back to the launcher with request code 2.
        launcher.startActivityForResult(signInIntent,2);
    }

    @Override
    public void setSignInListener(MainMenuScreen.LoginCallback loginCallback) {
        // The listener is kept in the launcher's field; this class keeps no reference to it.
        launcher.signInListener = loginCallback;
    }
    @Override
    public void setRewardListener(DoneListener rewardListener) {
        launcher.rewardListener = rewardListener;
    }
    public void showToast(final String msg)
    {
        // Posted to the launcher's handler so the Toast is created and updated on that handler's
        // thread rather than the caller's. msg is final so the Runnable can read it.
        launcher.handler.post(new Runnable() {
            @Override
            public void run() {
                if(toast == null) {
                    toast = android.widget.Toast.makeText(launcher, msg, android.widget.Toast.LENGTH_SHORT);
                }
                else {
                    toast.setText(msg);
                }
                toast.show();
            }
        });
    }

    @Override
    public void shareApp(boolean korean) {
        launcher.shareApp(korean);
    }

    /**
     * Follows the same steps as createTextTexture and differs only in the black paint color.
     */
    @Override
    public TextureRegion createBlackTextTexture(String s, int fontSize) {
        // draw the text into a bitmap, then upload the bitmap into a new texture.
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.rgb(0,0,0));
        txtPaint.setTextSize(fontSize);


        Rect bounds = new Rect();
        if(s == null) s = "  ";
        txtPaint.getTextBounds(s, 0, s.length(), bounds);
        Bitmap image = Bitmap.createBitmap(bounds.width() + 2, bounds.height() + 2, Bitmap.Config.ARGB_4444);
        Bitmap.Config config = image.getConfig();
        if(config == null) config = Bitmap.Config.ARGB_4444;
        image = image.copy(config, true);
        Canvas canvas = new Canvas(image);


        canvas.drawText(s, -bounds.left, -bounds.top, txtPaint);
        com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(image.getWidth(), image.getHeight(), com.badlogic.gdx.graphics.Pixmap.Format.RGBA4444);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        image.recycle();
        return new TextureRegion(texture);
    }

    @Override
    public void restoreSignIn() {
        launcher.restoreSignIn();
    }

    @Override
    public TextureRegion createMultilineTexture(String s, int fontSize) {
        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setColor(Color.rgb(0,0,0));
        txtPaint.setTextSize(fontSize);

        Bitmap image = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_4444);
        Bitmap.Config config = image.getConfig();
        if(config == null) config = Bitmap.Config.ARGB_4444;
        image = image.copy(config, true);
        Canvas canvas = new Canvas(image);

        // The first baseline sits one ascent below a top margin of 10, so the first line is whole.
        // Each following line moves down by descent minus ascent, truncated to an int.
        int yPos = 10 - (int) txtPaint.ascent();
        for(String line : s.split("\n")) {
            canvas.drawText(line, 10, yPos, txtPaint);
            // With ascent -27.8 and descent 7.3, yPos starts at 10 + 27 = 37. The next line is at
            // 37 + 35.1, which the int cast of the compound assignment turns into 72.
            yPos += txtPaint.descent() - txtPaint.ascent();
        }
        com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(image.getWidth(), image.getHeight(), com.badlogic.gdx.graphics.Pixmap.Format.RGBA4444);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        image.recycle();
        return new TextureRegion(texture);
    }

    /**
     * The ad, share and restore methods forward to the launcher and add no logic of their own.
     */
    @Override
    public void showInterstitial() {
        launcher.showInterstitial();
    }

    @Override
    public void loadInterstitial() {
        launcher.loadInterstitial();
    }

    @Override
    public void hideBanner() {
        launcher.hideBanner();
    }

    @Override
    public void showBanner() {
        launcher.showBanner();
    }
    public void loadRewardAd() { launcher.loadRewardAd(); }
    public void showRewardAd() { launcher.showRewardAd(); }

    com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Builds a GoogleApiClient for Google Sign-In that requests an ID token and the email address.
     * Suspension, success and failure are reported only as toasts, and the failure toast adds the
     * error code.
     */
    public void connectGoogleApi() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_SERVER_CLIENT_ID")
                .requestEmail()
                .build();
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(launcher, new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int i) {
                        showToast("suspended");
                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        showToast("connected");
                    }
                }, new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        showToast("failed:" + connectionResult.getErrorCode());
                    }
                }).addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }
}
