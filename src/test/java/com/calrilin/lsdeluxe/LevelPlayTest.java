/*
 * Robolectric tests of the shipped levels, run through GameHarness from the main menu's play
 * button. They check the level list's size tabs and scroll, and play on the board through O, X and
 * memo modes, drags, hints, zoom and the left-hand layout. They also cover undo and redo with a
 * checkpoint, and saving and clear records in clear10.json. Several helpers read private state
 * instead of the visible UI. state and thumb depend on the order of actors in a cell's or row's
 * parent group, field reads private fields by reflection, and texts swaps LogicSketchGame.platform
 * for a recording proxy.
 */
package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest {

    @Test
    public void shippedLevelsLoadInEverySize() {
        GameHarness app = GameHarness.start().tap("playen");
        for (int size = 10; size <= 30; size += 5) {
            // Size 10 is the list's starting tab, so only larger sizes need a tab tap.
            if (size > 10) app.tap("top" + size);
            // The leading "" makes this string concatenation: size 15 gives "1515.json", where
            // plain int addition would give 30.
            QuestionBank en = new QuestionBank("" + size + size + ".json", size, false);
            QuestionBank ko = new QuestionBank("" + size + size + ".json", size, true);
            assertTrue(en.getCount() >= 3);
            assertEquals(en.getCount(), app.images("listbg").size());
            assertFalse(app.images("hard").isEmpty());
            for (int i = 0; i < en.getCount(); i++) {
                // Each picture string has one character per cell, e.g. 225 for size 15.
                assertEquals(size * size, en.getParse(i).length());
                assertNotEquals(ko.getTitle(i), en.getTitle(i));
                assertNotEquals(ko.getAnswer(i), en.getAnswer(i));
            }
            // Opening row 0 gives one boxblack per cell, the same size*size.
            assertEquals(size * size, open(app, 0).size());
            app.back();
        }
    }

    @Test
    public void levelListSwitchesSizesKeepsScrollAndOpensLevels() {
        GameHarness app = GameHarness.start();
        // Written before the list opens, this record marks the first level (docid 1001) as solved
        // without a hint.
        Gdx.files.local("clear10.json").writeString("[{\"docid\":1001,\"clear\":2}]", false);
        open(app.tap("playen"), 1);
        assertTrue(app.screen() instanceof PlayScreen);
        app.back();
        List<String> texts = texts();
        // Row 0 is solved, so tapping it shows the result popup; the recorded texts show that
        // popup's title and answer.
        app.tap(app.images("listbg").get(0));
        assertTrue(texts.contains("Level 1") && texts.contains("Heart"));
        app.back();
        // The back key closes the popup and leaves the list showing.
        assertTrue(app.images("popbtnnewgameen").isEmpty());
        app.tap(app.images("listbg").get(0)).tap("popbtnnewgameen");
        assertTrue(app.screen() instanceof PlayScreen);
        // The drag is followed by 60 frames so the fling settles before positions are read.
        app.back().drag(540, 700, 540, 1000).frames(60);
        float top = at(app.images("listbg").get(0)).y;
        // 1626 is the unscrolled y of the first row, as checked on the fresh tab below.
        assertTrue(top > 1626);
        // Taken before switching tabs, so the check at the end shows that switching makes no new
        // managed textures.
        int textures = Texture.getNumManagedTextures();
        app.tap("top15");
        assertEquals(3, app.images("listbg").size());
        assertEquals(1626, at(app.images("listbg").get(0)).y, 1);
        app.tap("top10");
        // Returning to size 10 restores its own scroll offset.
        assertEquals(top, at(app.images("listbg").get(0)).y, 1);
        assertEquals(textures, Texture.getNumManagedTextures());
        app.back();
        assertTrue(app.screen() instanceof MainMenuScreen);
    }

    @Test
    public void solvingALevelShowsThePopupAndRecordsTheClear() {
        GameHarness app = GameHarness.start().tap("playen");
        List<Image> c = open(app, 0);
        // Playing shows the banner and loads the interstitial; both are read by reflection.
        assertEquals(View.VISIBLE, ((View) field(app.launcher, "banner")).getVisibility());
        assertTrue((Boolean) field(field(app.launcher, "interstitial"), "loaded"));
        // Cells run row by row from 0, so cell 90 is row 9, column 0; in X mode a tap marks it
        // (state 2).
        app.tap("xbtn").tap(c.get(90));
        assertEquals(2, state(c.get(90)));
        app.tap("memobtn");
        // In memo mode the drag over cells 91 to 94 adds four memo marks and leaves the cells
        // themselves empty.
        drag(app, c.get(91), c.get(94));
        assertEquals(4, app.images("boxmemo").size());
        assertEquals(0, state(c.get(91)));
        app.tap("obtn");
        // An O-mode drag from 81 to 83 fills every cell on the way, including 82.
        drag(app, c.get(81), c.get(83));
        assertEquals(1, state(c.get(82)));
        solve(app, c, 0);
        assertEquals("Clear", ShadowToast.getTextOfLatestToast());
        assertFalse(app.images("popbtncloseen").isEmpty());
        for (int d = 0; d < 10; d++) assertTrue(app.images("bnum" + d).isEmpty());
        // A solve without a hint keeps the stored status at 2.
        assertEquals("[{\"docid\":1001,\"clear\":2}]", Gdx.files.local("clear10.json").readString());
        // The interstitial is shown on solving, so it is no longer loaded.
        assertFalse((Boolean) field(field(app.launcher, "interstitial"), "loaded"));
        app.back();
        // Leaving play hides the banner again.
        assertEquals(View.GONE, ((View) field(app.launcher, "banner")).getVisibility());
        // The solved level's row now shows the picture grid instead of an atlas thumbnail.
        assertEquals("grid", thumb(app.images("listbg").get(0)));
    }

    @Test
    public void boardZoomsMovesAndKeepsSidebarSettings() {
        GameHarness app = GameHarness.start().tap("playen").tap("top15");
        List<Image> c = open(app, 0);
        float width = c.get(0).getWidth();
        app.tap("enlargebtn");
        assertTrue(c.get(0).getWidth() > width);
        float x = at(c.get(0)).x;
        // Dragging right to left on the zoomed board moves it left.
        app.drag(700, 900, 400, 900);
        assertTrue(at(c.get(0)).x < x);
        app.tap("reducebtn");
        assertEquals(width, c.get(0).getWidth(), 0.01);
        app.tap("btnmenu").tap("lefthanden");
        // The first three "off" toggles of the menu are switched.
        for (int i = 0; i < 3; i++) app.tap(app.images("offen").get(i));
        app.back();
        assertTrue(app.images("sidebarbg").isEmpty());
        app.back();
        Preferences pref = Gdx.app.getPreferences("lspluspref");
        // Layout and toggles are stored in preferences, so they outlast the screen.
        assertEquals(1, pref.getInteger("interfacestate"));
        assertFalse(pref.getBoolean("autoox") || pref.getBoolean("completeblock") || pref.getBoolean("bautofill"));
        open(app, 0);
        // With the left-hand layout the undo button sits at x 930 the next time a level opens.
        assertEquals(930, app.image("undobtndisable").getX(), 0.01);
    }

    @Test
    public void hintFillsTheChosenLinesAndTheRewardedAdGivesItBack() {
        GameHarness app = GameHarness.start().tap("playen");
        List<Image> c = open(app, 0);
        String bits = new QuestionBank("1010.json", 10, false).getParse(0);
        // Hint mode, then a tap on cell 55 (row 5, column 5) and a confirm.
        app.tap("hintoff").tap(c.get(55)).tap("popupbtnyesen");
        for (int i = 0; i < 10; i++) {
            // Row 5 is cells 50 to 59 and column 5 is cells 5, 15, up to 95; each becomes filled
            // where the answer has '1' and marked elsewhere.
            assertEquals(bits.charAt(50 + i) == '1' ? 1 : 2, state(c.get(50 + i)));
            assertEquals(bits.charAt(i * 10 + 5) == '1' ? 1 : 2, state(c.get(i * 10 + 5)));
        }
        assertTrue(app.images("hintoff").isEmpty());
        // Two frames are needed, because the ad result is posted first to the Android main thread
        // and then back to the render thread before the hint returns.
        app.tap("hintdis").frames(2);
        assertFalse(app.images("hintoff").isEmpty());
        solve(app, c, 0);
        // A level solved after using a hint is recorded with status 3.
        assertEquals("[{\"docid\":1001,\"clear\":3}]", Gdx.files.local("clear10.json").readString());
    }

    @Test
    public void englishPlayShowsTheEnglishTitleAndAnswer() {
        GameHarness app = GameHarness.start().tap("playen");
        // Recording starts before the level opens, so the title and answer the play screen draws
        // are captured.
        List<String> texts = texts();
        open(app, 1);
        assertTrue(texts.contains("Level 2") && texts.contains("House"));
    }

    @Test
    public void clueDigitsDimAsALineMatchesItsClue() {
        GameHarness app = GameHarness.start().tap("playen");
        List<Image> c = open(app, 0);
        drag(app, c.get(90), c.get(91));
        // Row 9 has two clue digits still bold after filling cells 90 and 91.
        assertEquals(2, bold(app, c.get(90)));
        app.tap("xbtn").tap(c.get(92));
        assertEquals(1, bold(app, c.get(90)));
        app.tap("obtn");
        drag(app, c.get(93), c.get(97));
        assertEquals(2, bold(app, c.get(90)));
        // After filling cells 80 to 83 and 86 to 89, row 8 has no bold digits. Cell 85, never
        // tapped, ends up marked (state 2).
        drag(app, c.get(80), c.get(83));
        drag(app, c.get(86), c.get(89));
        assertEquals(0, bold(app, c.get(80)));
        assertEquals(2, state(c.get(85)));
    }

    @Test
    public void undoAndRedoStepByGroupAndStopAtTheCheckpoint() {
        GameHarness app = GameHarness.start().tap("playen");
        List<Image> c = open(app, 0);
        drag(app, c.get(80), c.get(83));
        // The checkpoint is placed after the drag, so holding undo later stops with 80 to 83 still
        // filled.
        app.tap("checkpointbtn");
        assertEquals("checkpoint\nTo go to the checkpoint, press and hold Undo", ShadowToast.getTextOfLatestToast());
        // Each tap is its own undo group, so one undo clears only cell 58.
        app.tap(c.get(56)).tap(c.get(57)).tap(c.get(58)).tap("undobtn");
        assertEquals(0, state(c.get(58)));
        assertEquals(1, state(c.get(57)));
        // Holding undo jumps back to the checkpoint: the taps are gone and the drag remains.
        hold(app, "undobtn");
        assertEquals(0, state(c.get(56)));
        assertEquals(1, state(c.get(83)));
        // The whole drag from 80 to 83 is a single group and is undone at once.
        app.tap("undobtn");
        assertEquals(0, state(c.get(80)));
        app.tap("redobtn");
        assertEquals(1, state(c.get(83)));
        assertEquals(0, state(c.get(56)));
        // Holding redo replays to the end, after which there is nothing left to redo and its
        // button hides.
        hold(app, "redobtn");
        assertEquals(1, state(c.get(58)));
        assertTrue(app.images("redobtn").isEmpty());
    }

    @Test
    public void movesAreSavedOnLeavingAndRestoredOnReopening() {
        GameHarness app = GameHarness.start().tap("playen");
        List<Image> c = open(app, 0);
        drag(app, c.get(80), c.get(83));
        // Leaving with moves saves them, records status 1 and gives the row the listplay
        // thumbnail.
        app.tap("xbtn").tap(c.get(84)).tap("undobtn").back();
        assertEquals("[{\"docid\":1001,\"clear\":1}]", Gdx.files.local("clear10.json").readString());
        assertEquals("listplay", thumb(app.images("listbg").get(0)));
        c = open(app, 0);
        assertEquals(1, state(c.get(83)));
        // The undone X mark can still be redone after reopening, so the redo history is saved as
        // well.
        app.tap("redobtn");
        assertEquals(2, state(c.get(84)));
        app.tap("undobtn").tap("undobtn");
        assertEquals(0, state(c.get(80)));
        solve(app, c, 0);
        assertEquals("[{\"docid\":1001,\"clear\":2}]", Gdx.files.local("clear10.json").readString());
        // Solving deletes the saved moves.
        assertFalse(Gdx.files.local("lsplusosave101001").exists());
    }

    @Test
    public void undoingEveryMoveOfAReopenedGameIsSavedToo() {
        GameHarness app = GameHarness.start();
        // Autofill is turned off so the only change in row 8 is the drag itself.
        Gdx.app.getPreferences("lspluspref").putBoolean("bautofill", false).flush();
        List<Image> c = open(app.tap("playen"), 0);
        drag(app, c.get(80), c.get(83));
        app.back();
        assertEquals(1, state(open(app, 0).get(83)));
        app.tap("undobtn").back();
        // Undoing back to an empty board is saved too, so the reopened board is empty.
        assertEquals(0, state(open(app, 0).get(83)));
    }

    @Test
    public void clearRecordsFollowTheDocId() {
        GameHarness app = GameHarness.start();
        Gdx.files.local("clear10.json").writeString("[{\"docid\":1003,\"clear\":3},{\"docid\":1001,\"clear\":1}]", false);
        List<Image> rows = app.tap("playen").images("listbg");
        // Rows follow docid order, not file order: 1001 (status 1) shows listplay, the unrecorded
        // 1002 shows listnotplay, and 1003 (status 3) shows the grid.
        assertEquals("listplay", thumb(rows.get(0)));
        assertEquals("listnotplay", thumb(rows.get(1)));
        assertEquals("grid", thumb(rows.get(2)));
        assertEquals(1, app.images("usehint").size());
        app.tap(rows.get(2)).tap("popbtnnewgameen");
        if (!app.images("checknewen").isEmpty()) app.tap("checknewen");
        app.tap(app.images("boxblack").get(0)).back();
        // Replaying a solved level and leaving after one move lowers its record to 1 and keeps the
        // entries in the same order.
        assertEquals("[{\"docid\":1003,\"clear\":1},{\"docid\":1001,\"clear\":1}]", Gdx.files.local("clear10.json").readString());
    }

    /** Opens the level in that row of the list, closes the first-time notice, and gives the cells (row 0 first). */
    private static List<Image> open(GameHarness app, int row) {
        app.tap(app.images("listbg").get(row));
        if (!app.images("checknewen").isEmpty()) app.tap("checknewen");
        return app.images("boxblack");
    }

    /** Fills every still empty cell of the level's picture. */
    private static void solve(GameHarness app, List<Image> cells, int level) {
        // Always reads the size-10 file, so this helper only suits 10x10 levels.
        String bits = new QuestionBank("1010.json", 10, false).getParse(level);
        for (int i = 0; i < bits.length(); i++) {
            // Cells that are already filled are skipped, so earlier moves are not tapped again.
            if (bits.charAt(i) == '1' && state(cells.get(i)) == 0) app.tap(cells.get(i));
        }
    }

    /** 0 empty, 1 filled, 2 marked: a cell's white and X layers lie just above it. */
    private static int state(Image cell) {
        Array<Actor> layers = cell.getParent().getChildren();
        int i = layers.indexOf(cell, true);
        // A visible white layer means empty; otherwise a visible X layer means marked, and neither
        // means filled.
        return layers.get(i + 2).isVisible() ? 0 : layers.get(i + 3).isVisible() ? 2 : 1;
    }

    /** The bold (not yet matched) clue digits of the cell's row. */
    private static int bold(GameHarness app, Image cell) {
        int n = 0;
        for (int d = 0; d < 10; d++) {
            // A digit belongs to the cell's row when its y lies within 5 of the cell's y plus 2.
            for (Image digit : app.images("bnum" + d)) if (Math.abs(at(digit).y - at(cell).y - 2) < 5) n++;
        }
        return n;
    }

    /** A list row's thumbnail: its atlas region, or "grid" for a solved picture. */
    private static String thumb(Image row) {
        Array<Actor> parts = row.getParent().getChildren();
        // The thumbnail is the fourth actor from the row in the row's group. Its private region is
        // null for a grid, which gives "grid".
        Object region = field(parts.get(parts.indexOf(row, true) + 3), "region");
        return region instanceof TextureAtlas.AtlasRegion ? ((TextureAtlas.AtlasRegion) region).name : "grid";
    }

    private static Vector2 at(Actor actor) {
        return actor.localToStageCoordinates(new Vector2());
    }

    private static void drag(GameHarness app, Image from, Image to) {
        // A point 10 units inside each cell keeps the drag's start and end within the cells.
        Vector2 a = from.localToStageCoordinates(new Vector2(10, 10)), b = to.localToStageCoordinates(new Vector2(10, 10));
        app.drag(a.x, a.y, b.x, b.y);
    }

    /** Presses the button for a second (its long press comes after half a second). */
    private static void hold(GameHarness app, String region) {
        Image button = app.image(region);
        Vector2 p = button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2));
        app.touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) app.frames(1);
        app.touch(MotionEvent.ACTION_UP, p.x, p.y).frames(1);
    }

    /** Records the texts that screens ask the platform to draw from now on. */
    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        PlatformBridge real = LogicSketchGame.platform;
        // The proxy stays installed after the test returns, forwarding every call to the real
        // platform and noting each text it is asked to draw.
        LogicSketchGame.platform = (PlatformBridge) Proxy.newProxyInstance(PlatformBridge.class.getClassLoader(),
                new Class<?>[]{PlatformBridge.class}, (proxy, method, args) -> {
                    if (method.getName().equals("createBlackTextTexture")) texts.add((String) args[0]);
                    return method.invoke(real, args);
                });
        return texts;
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so the field must be declared
            // there and not in a superclass.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
