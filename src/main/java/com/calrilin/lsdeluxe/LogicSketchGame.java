package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;

/**
 * Entry point. The platform bridge is kept in a static so every screen can reach toasts, sign-in
 * and label images.
 */
public class LogicSketchGame extends Game {

    static PlatformBridge toaster;
    static com.badlogic.gdx.b.b clickSound;
    static com.badlogic.gdx.b.b holdSound;
    static com.badlogic.gdx.b.b alertSound;

    public LogicSketchGame(PlatformBridge platformBridge)
    {
        toaster = platformBridge;
    }

    @Override
    public void create()
    {
        Gdx.input.a(true);
        Gdx.app.setLogLevel(Application.LOG_DEBUG);

        // The menu is built before the sounds are loaded, so clickSound is still null while its
        // constructor runs.
        this.setScreen(new MainMenuScreen(this, 1));

        clickSound = Gdx.audio.a(Gdx.files.internal("click1.mp3"));
        holdSound  = Gdx.audio.a(Gdx.files.internal("hold.mp3"));
        alertSound = Gdx.audio.a(Gdx.files.internal("alert.wav"));
    }
}
