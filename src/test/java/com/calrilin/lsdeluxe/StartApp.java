/*
 * Starts the app through GameHarness, renders as many frames as the frames system property asks
 * and prints the current screen with an indented tree of the visible actors on its stage.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp). Starts AndroidLauncher in
 * its host, renders -Dframes frames (default 120) and prints the screen and what is on it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        GameHarness app = GameHarness.start();
        // Integer.getInteger reads the system property and falls back to 120 when it is absent or
        // not a number.
        app.frames(Integer.getInteger("frames", 120));
        System.out.println("Screen: " + app.screen().getClass().getSimpleName() + ", frames rendered: " + app.graphics.getFrameId());
        print(app.screen().stage.getRoot(), "  ");
    }

    private static void print(Group group, String indent) {
        for (Actor actor : group.getChildren()) {
            // A hidden actor is skipped together with all its children.
            if (!actor.isVisible()) continue;
            String what = actor.getClass().getSimpleName();
            // Images drawn from an atlas region print that region's name; every other actor prints
            // its class name.
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
                    && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion() instanceof TextureAtlas.AtlasRegion) {
                what = "image " + ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion()).name;
            }
            System.out.printf("%s%s at (%.0f, %.0f) size %.0fx%.0f%n", indent, what, actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());
            // Each level of groups recurses with two more spaces of indent.
            if (actor instanceof Group) print((Group) actor, indent + "  ");
        }
    }
}
