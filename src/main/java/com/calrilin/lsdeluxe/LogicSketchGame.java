/*
 * Entry point that keeps the platform bridge, captures the back key, enables debug logging, opens
 * MainMenuScreen as screen 1 and then loads three shared sounds.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class LogicSketchGame extends Game {

    /**
     * Static so screens reach them through static imports; the sounds stay null until create has
     * run.
     */
    static PlatformBridge platform;
    static Sound clickSound;
    static Sound holdSound;
    static Sound alertSound;

    public LogicSketchGame(PlatformBridge platformBridge)
    {
        platform = platformBridge;
    }

    @Override
    public void create()
    {
        Gdx.input.setCatchBackKey(true);
        Gdx.app.setLogLevel(Application.LOG_DEBUG);

        this.setScreen(new MainMenuScreen(this, 1));

        clickSound = Gdx.audio.newSound(Gdx.files.internal("click1.mp3"));
        holdSound  = Gdx.audio.newSound(Gdx.files.internal("hold.mp3"));
        alertSound = Gdx.audio.newSound(Gdx.files.internal("alert.wav"));
    }
}
