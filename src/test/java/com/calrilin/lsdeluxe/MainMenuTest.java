package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void launcherStartsTheMainMenu() {
        GameHarness app = GameHarness.start();
        assertTrue(app.screen() instanceof MainMenuScreen);
        assertEquals(1, app.images("playen").size());
        assertEquals(1, app.images("playcustomen").size());
        assertEquals(1, app.images("makecustomen").size());
        app.frames(3);
    }
}
