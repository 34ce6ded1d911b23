/*
 * Drives the main menu through GameHarness under Robolectric. Each test starts the app, taps
 * images by their texture names, sends touches and back presses, and renders frames. It then
 * checks the current screen, the images on stage, the "lspluspref" preferences or the activities
 * the launcher started. Clicks are counted from the Robolectric shadow of the click SoundPool, so
 * a test can tell whether a sound played. It can also tell whether the sound setting survived a
 * screen change, an exit or a restart.
 */
package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void launcherStartsTheMainMenu() {
        GameHarness app = GameHarness.start();
        assertTrue(app.screen() instanceof MainMenuScreen);
        // The menu shows exactly one image for each of its three play buttons.
        assertEquals(1, app.images("playen").size());
        assertEquals(1, app.images("playcustomen").size());
        assertEquals(1, app.images("makecustomen").size());
        // Three more frames are rendered after the checks, so the menu must also keep drawing
        // without throwing.
        app.frames(3);
    }

    @Test
    public void soundButtonTogglesClicksAndIsStoredOnScreenChange() {
        GameHarness app = GameHarness.start();
        // Opening and closing the how-to image with sound on plays one click. The soundon tap
        // below turns sound off, so the later taps add none and the count stays at 1.
        app.tap("btnhowtoen").back();
        assertEquals(1, clicks());
        app.tap("soundon");
        assertTrue(app.images("soundon").isEmpty());
        assertEquals(1, app.images("soundoff").size());
        // Leaving for the level list is the screen change that writes bsound false to the
        // preferences.
        app.tap("btnhowtoen").back().tap("playen");
        assertEquals(1, clicks());
        assertTrue(app.screen() instanceof LevelListScreen);
        assertFalse(Gdx.app.getPreferences("lspluspref").getBoolean("bsound", true));

        // After a restart the stored setting is read back, so the menu opens showing soundoff.
        // Once sound is on again, the how-to tap adds a click.
        app = GameHarness.restart();
        assertTrue(app.images("soundon").isEmpty());
        app.tap("soundoff");
        assertEquals(1, clicks());
        app.tap("btnhowtoen");
        assertEquals(2, clicks());
    }

    @Test
    public void howToImageOpensPansWithinBoundsAndClosesOnBack() {
        GameHarness app = GameHarness.start();
        app.tap("btnhowtoen");
        Image howTo = howTo(app);
        assertTrue(howTo.isVisible());
        assertEquals("howtoplayen.png", file(howTo));
        // The image starts at its lowest position, 1920 minus twice its height. The long drag
        // below clamps back to this same value.
        float bottom = 1920 - howTo.getHeight() * 2;
        assertEquals(bottom, howTo.getY(), 0);
        // a slow upward drag (sleeps bound the fling speed): the image follows, then glides on
        app.touch(MotionEvent.ACTION_DOWN, 540, 600).frames(1);
        // Four moves of 75 px each, 50 ms apart, carry the touch from y 600 to 900. After the lift
        // the image has moved more than 100 and keeps moving over the next 60 frames.
        for (int i = 1; i <= 4; i++) {
            sleep(50);
            app.touch(MotionEvent.ACTION_MOVE, 540, 600 + 75 * i).frames(1);
        }
        app.touch(MotionEvent.ACTION_UP, 540, 900).frames(1);
        float panned = howTo.getY();
        assertTrue(panned > bottom + 100);
        app.frames(60);
        assertTrue(howTo.getY() > panned);
        // A long drag each way, followed by 60 frames to settle, pins the image exactly to its two
        // limits: bottom, and 0.
        app.drag(540, 1800, 540, 100).frames(60);
        assertEquals(bottom, howTo.getY(), 0);
        app.drag(540, 100, 540, 1800).frames(60);
        assertEquals(0, howTo.getY(), 0);
        // Back only hides the image; the menu stays and the activity is not finishing.
        app.back();
        assertFalse(howTo.isVisible());
        assertTrue(app.screen() instanceof MainMenuScreen);
        assertFalse(app.launcher.isFinishing());
    }

    @Test
    public void noticeOpensAndClosesOnOutsideTouchOrBack() {
        GameHarness app = GameHarness.start();
        app.tap("comment");
        assertEquals(1, app.images("popupbg").size());
        // The popup's text is the last child of the group holding popupbg, a GridImage 1000 high.
        GridImage text = (GridImage) app.image("popupbg").getParent().getChildren().peek();
        assertTrue(text.isVisible());
        assertEquals(1000, text.getHeight(), 0);
        // A tap near the bottom of the screen, outside the popup, removes it.
        app.tapAt(540, 1800);
        assertTrue(app.images("popupbg").isEmpty());
        // Back removes the reopened popup instead of finishing the activity.
        app.tap("comment").back();
        assertTrue(app.images("popupbg").isEmpty());
        assertFalse(app.launcher.isFinishing());
    }

    @Test
    public void shareOpensTheShareSheet() {
        GameHarness app = GameHarness.start();
        // The share button starts a chooser, which sharedText unwraps to read the offered text.
        app.tap("share");
        assertEquals("Solve picture logic puzzles with me!", sharedText(app));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleShowsKoreanHowToAndShareText() {
        GameHarness app = GameHarness.start();
        // Under the ko qualifier the button textures drop the "en" suffix and the how-to image is
        // howtoplay.png.
        app.tap("btnhowto");
        assertEquals("howtoplay.png", file(howTo(app)));
        app.back().tap("share");
        assertEquals("그림 로직 퍼즐을 함께 풀어요!", sharedText(app));
    }

    @Test
    public void backWithNothingOpenStoresSoundAndExits() {
        GameHarness app = GameHarness.start();
        // With no overlay open, back finishes the activity and also stores the sound setting that
        // was just turned off.
        app.tap("soundon").back();
        assertTrue(app.launcher.isFinishing());
        assertFalse(Gdx.app.getPreferences("lspluspref").getBoolean("bsound", true));
    }

    private static int clicks() {
        // Robolectric's SoundPool shadow records each play in playedSounds, so its size is the
        // number of clicks played through clickSound's pool.
        SoundPool pool = ReflectionHelpers.getField(LogicSketchGame.clickSound, "soundPool");
        return ReflectionHelpers.<List<?>>getField(shadowOf(pool), "playedSounds").size();
    }

    private static Image howTo(GameHarness app) {
        // The how-to image is added last to the stage root, so it is the top child.
        return (Image) app.screen().stage.getRoot().getChildren().peek();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than cutting short the pause that keeps the drag
            // slow.
            throw new AssertionError(e);
        }
    }

    private static String file(Image image) {
        // Works only for an image drawn from a TextureRegionDrawable whose texture data is
        // file-backed; anything else makes a cast throw.
        TextureRegionDrawable d = (TextureRegionDrawable) image.getDrawable();
        return ((FileTextureData) d.getRegion().getTexture().getTextureData()).getFileHandle().name();
    }

    private static String sharedText(GameHarness app) {
        // Takes the next activity the launcher started and checks that it is a chooser wrapping a
        // plain-text ACTION_SEND.
        Intent chooser = shadowOf(app.launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
