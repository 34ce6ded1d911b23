/*
 * Covers sign-in, the player name, fetching new puzzles and the sync screen against the server
 * GameHarness provides. Tests also call that server directly with GameHarness.post to seed uploads
 * or read its state. Results are read from the lspluspref preferences, the local gamelist.json and
 * 1010.json files, and toasts. Replies arrive on another thread, so most checks wait with
 * app.until, and GameHarness.restart reruns the launcher to see what survives.
 */
package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, name, new puzzles and the sync screen, against the stand-in sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void signInFetchesTheUserAndIsRestoredSilentlyOnRestart() throws IOException {
        GameHarness app = GameHarness.start();
        GameHarness.post("{\"type\":\"adduser\",\"uid\":\"u1\",\"name\":\"Ann\"}");
        // Sign-in finishes when the name fetched from the server lands in the preferences.
        app.signIn("u1", "Ann").until(() -> "Ann".equals(prefs().getString("name")));
        assertTrue(prefs().getBoolean("loginstate"));
        assertEquals("u1", prefs().getString("uid"));
        assertSignedInButtons(app);

        // After a restart the menu shows the signed-in buttons again without a new signIn.
        app = GameHarness.restart();
        assertSignedInButtons(app);
    }

    @Test
    public void nameDialogSendsAddUserAndRedrawsTheLabel() {
        GameHarness app = GameHarness.start();
        Actor label = nameLabel(app);
        // The label's region object is replaced whenever the name is redrawn, so identity shows
        // when a redraw happened.
        Object first = region(label);
        app.signIn("u2", "Bo").until(() -> region(label) != first);
        Object before = region(label);

        // The typed name is sent to the server. The stored name, toast and redraw follow the
        // reply, while the label keeps its position.
        app.tap("nameen").type("Cleopatra the Great").until(() -> region(label) != before);
        assertEquals("Cleopatra the Great", prefs().getString("name"));
        assertEquals("completed registration", ShadowToast.getTextOfLatestToast());
        assertEquals(275, label.getX(), 0);
        assertEquals(1920 - 397, label.getY(), 0);
    }

    @Test
    public void menuStartAddsTheServersNewPuzzles() throws IOException {
        GameHarness app = GameHarness.start();
        // Waits for the first list reply so that the uploads below count as new on the next start.
        app.until(SyncTest::listed);
        upload("First");
        upload("Second");
        // The next start fetches puzzles after lastdocid and stores the newest docid, and the list
        // puts the newest first.
        GameHarness.restart().until(() -> prefs().getInteger("lastdocid") == 2);
        GameList games = games();
        assertEquals(2, games.getDocId(0));
        assertEquals("Second", games.getTitle(0));
        assertEquals(1, games.getDocId(1));
    }

    @Test
    public void lastDocIdIsSentAndOnlyRises() throws IOException {
        GameHarness app = GameHarness.start();
        app.until(SyncTest::listed);
        for (String title : new String[]{"A", "B", "C"}) upload(title);
        // With lastdocid at 2, the restart fetches only docid 3.
        prefs().putInteger("lastdocid", 2).flush();
        GameHarness.restart().until(() -> prefs().getInteger("lastdocid") == 3);
        assertEquals(1, games().size());
        assertEquals(3, games().getDocId(0));

        Gdx.files.local("gamelist.json").delete();
        // A lastdocid beyond the server's newest fetches nothing and is not lowered to 3.
        prefs().putInteger("lastdocid", 9).flush();
        GameHarness.restart().until(SyncTest::listed);
        assertEquals(0, games().size());
        assertEquals(9, prefs().getInteger("lastdocid"));
    }

    @Test
    public void syncUploadsTheClearsAndCompletes() throws IOException {
        GameHarness app = GameHarness.start();
        app.tap("makecustomen");
        assertEquals("sign in required", ShadowToast.getTextOfLatestToast());
        // Before sign-in the menu has no sync button.
        assertTrue(app.images("btnsyncen").isEmpty());

        sync(app.signIn("u3", "Cy"));
        assertTrue(GameHarness.post("{\"type\":\"synccheck\",\"uid\":\"u3\"}").contains("\"302\""));
        // A second sync straight after the first has nothing left to send.
        app.tap("syncen");
        assertEquals("Nothing to sync", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondSyncMergesTheServersClearsByTheRules() throws IOException {
        GameHarness app = GameHarness.start();
        app.until(SyncTest::listed);
        for (String title : new String[]{"A", "B", "C"}) upload(title);
        // Opening and leaving the sync screen returns to the menu, whose fetch brings in the three
        // uploads (lastdocid 3).
        app.signIn("u4", "Di").tap("btnsyncen").back().until(() -> prefs().getInteger("lastdocid") == 3);
        // The first sync sends these values.
        setClears(new int[]{2, 3, 3, 0}, 2, 3, 0);
        sync(app);

        setClears(new int[]{0, 2, 0, 3}, 0, 2, 2);
        upload("D");
        // Going back to the menu fetches D as docid 4.
        app.back().until(() -> prefs().getInteger("lastdocid") == 4);
        sync(app);
        QuestionBank level10 = new QuestionBank("1010.json", 10, false);
        int[] merged = new int[4];
        for (int i = 0; i < 4; i++) merged[i] = level10.getClear(i);
        // Per level the synced and local values merge as 2/0→2, 3/2→2, 3/0→3, 0/3→3: a non-zero
        // local value is kept, and a zero takes the synced one.
        assertEquals("[2, 2, 3, 3]", java.util.Arrays.toString(merged));
        GameList games = games();
        assertEquals("[0, 2, 3, 2]", "[" + games.getClearStatus(0) + ", " + games.getClearStatus(1) + ", " + games.getClearStatus(2) + ", " + games.getClearStatus(3) + "]");
    }

    /**
     * SyncScreen's clock (System.currentTimeMillis) is Robolectric's here, so the test moves it on.
     * This sandbox has its own GameHarness: it gets its own server and hands the setting back.
     */
    @Test
    @Config(instrumentedPackages = "com.calrilin.lsdeluxe.SyncScreen")
    public void failedSyncShowsRequestFailedThenTimesOutAndBackIsRefusedMeanwhile() throws IOException {
        // Saved so that finally can restore it.
        String given = System.getProperty("lsdeluxe.server");
        System.clearProperty("lsdeluxe.server");
        // An HttpServer with no contexts answers every request with 404.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.start();
        try {
            GameHarness app = GameHarness.start();
            app.signIn("u5", "Ed").tap("btnsyncen");
            // Set only once the sync screen is open, so sign-in still used the harness's server
            // and only the sync request reaches the bare one.
            System.setProperty("lsdeluxe.server", "http://127.0.0.1:" + bare.getAddress().getPort() + "/lsplus/lsplussync.php");
            app.tap("syncen").until(() -> "Request Failed 404".equals(ShadowToast.getTextOfLatestToast()));
            // After 250 ms on the Robolectric clock and one frame, load1 is replaced by load2.
            app.image("load1");
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            app.frames(1).image("load2");
            assertTrue(app.images("load1").isEmpty());
            // Back is ignored while the request is pending.
            app.back();
            assertTrue(app.screen() instanceof SyncScreen);
            // Eight seconds on, the wait gives up with a time-out toast and removes the overlay,
            // and back then works.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
            app.frames(1);
            assertEquals("connection time out", ShadowToast.getTextOfLatestToast());
            assertTrue(app.images("popupextrabg").isEmpty());
            assertTrue(app.back().screen() instanceof MainMenuScreen);
        } finally {
            bare.stop(0);
            // Stops the server this sandbox's harness started and puts the property back as it
            // was.
            if (GameHarness.server != null) GameHarness.server.stop();
            if (given == null) System.clearProperty("lsdeluxe.server");
            else System.setProperty("lsdeluxe.server", given);
        }
    }

    private static void assertSignedInButtons(GameHarness app) {
        app.image("btnsyncen");
        app.image("nameen");
        assertTrue(app.images("signingoogle").isEmpty());
    }

    /** From the main menu: sync, and wait until the overlay is gone. */
    private static void sync(GameHarness app) {
        // Renders one more frame after the overlay is gone, then checks the completion toast.
        app.tap("btnsyncen").tap("syncen").until(() -> app.images("popupextrabg").isEmpty()).frames(1);
        assertEquals("Syncing is complete.", ShadowToast.getTextOfLatestToast());
    }

    /** Clear states of the four 10x10 levels, and of the downloaded puzzles 1, 2 and 3. */
    private static void setClears(int[] level10, int doc1, int doc2, int doc3) {
        QuestionBank bank = new QuestionBank("1010.json", 10, false);
        for (int i = 0; i < level10.length; i++) bank.setClear(i, level10[i]);
        GameList games = games();
        games.setClearStatus(1, doc1);
        games.setClearStatus(2, doc2);
        games.setClearStatus(3, doc3);
    }

    private static Actor nameLabel(GameHarness app) {
        // The name label is found as the GridImage at x 275, and the test fails if there is none.
        for (Actor actor : app.screen().stage.getActors()) if (actor instanceof GridImage && actor.getX() == 275) return actor;
        throw new AssertionError("no name label");
    }

    /** The image the label shows (GridImage keeps it to itself). */
    private static Object region(Actor label) {
        try {
            Field region = GridImage.class.getDeclaredField("region");
            region.setAccessible(true);
            // Reads the private field by reflection; callers compare the result only by identity.
            return region.get(label);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main menu's puzzle list reply has been written. */
    private static boolean listed() {
        // A missing or empty file has length 0.
        return Gdx.files.local("gamelist.json").length() > 0;
    }

    private static GameList games() {
        GameList games = new GameList();
        games.filterBySize(0);
        return games;
    }

    private static Preferences prefs() {
        return Gdx.app.getPreferences("lspluspref");
    }

    /** A puzzle uploaded by another user. */
    private static void upload(String title) throws IOException {
        // Posted as user other, so the signed-in test users receive these as new puzzles; size is
        // sent as a string.
        GameHarness.post("{\"type\":\"usercreate\",\"uid\":\"other\",\"size\":\"10\",\"answer\":\"x\",\"title\":\"" + title + "\",\"parse\":\"00000000000000000000\"}");
    }
}
