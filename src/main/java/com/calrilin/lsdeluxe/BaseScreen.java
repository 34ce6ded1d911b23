/*
 * Screen base that gives each screen a Stage on a 1080x1920 FitViewport, which also receives input
 * once the screen is shown. Each frame clears to black, runs the subclass's update hook, then acts
 * and draws the stage, in that order. The stage catches the Android back key and routes it to
 * onBackPressed. Hiding a screen disposes its stage, so a screen object is not meant to be shown
 * again.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Locale;

/**
 * Superclass of every screen: a 1080x1920 stage that takes the input, a per-frame update hook and
 * the Android back key. `soundOn` holds the sound preference "bsound".
 */
abstract class BaseScreen implements Screen {
    LogicSketchGame game;
    int screenNumber;
    Stage stage;
    /**
     * Every layout coordinate in subclasses is in this virtual space; FitViewport scales it to the
     * device and letterboxes the difference.
     */
    int virtualWidth = 1080;
    int virtualHeight = 1920;
    boolean isKorean;
    boolean soundOn;

    BaseScreen(LogicSketchGame game, int screenNumber) {
        this.game = game;
        this.screenNumber = screenNumber;
        // Only the language code is compared, so any Korean locale such as ko_KR counts.
        isKorean = Locale.getDefault().getLanguage().equals("ko");
        // Read once at construction and defaulting to true, so a preference change shows only on
        // screens built afterwards.
        soundOn = Gdx.app.getPreferences("lspluspref").getBoolean("bsound", true);
        stage = new Stage(new FitViewport(virtualWidth, virtualHeight)) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK) {
                    onBackPressed();
                    // Returning true consumes the key, so the system does not also handle back.
                    return true;
                }
                return super.keyDown(keyCode);
            }
        };
    }

    /** Per-frame hook, called before the stage acts. */
    public void update(float delta) {
    }

    public void onBackPressed() {
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // update runs before act, so state changed in update is used by this same frame's actions
        // and drawing.
        update(delta);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void resize(int width, int height) {
        // The true argument re-centres the camera on the virtual area after every size change.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
        // Hiding frees the stage, so switching screens releases this screen's actors and they
        // cannot be shown again.
        dispose();
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
