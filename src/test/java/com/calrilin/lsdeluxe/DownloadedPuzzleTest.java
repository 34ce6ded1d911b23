package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Downloaded puzzles: the list by size, playing one (PlayScreen kind 1), likes and deleting. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPuzzleTest {

    /**
     * Uploads puzzles of these sizes (docids 1, 2, ...), each with only the two bottom-left cells
     * filled, then restarts the app so the main menu's "userlist" fills gamelist.json.
     */
    private static GameHarness withPuzzles(int... sizes) throws Exception {
        // start replaces the server, so every call begins with no puzzles and docids counting from
        // 1.
        GameHarness.start();
        for (int size : sizes) {
            // The parse string's length follows size*size/5: "3" plus 19 zeros (20 characters) for
            // size 10, 45 characters for size 15.
            GameHarness.post("{\"type\":\"usercreate\",\"uid\":\"maker\",\"size\":" + size + ",\"title\":\"t\",\"answer\":\"a\",\"parse\":\"3"
                    + "0".repeat(size * size / 5 - 1) + "\"}");
        }
        GameHarness app = GameHarness.restart();
        // Waits until every posted puzzle is in the file, since the list reply is written on the
        // net thread after startup.
        return app.until(() -> listed(l -> l.size() == sizes.length));
    }

    /** gamelist.json as the program reads it, unfiltered, newest first. */
    private static GameList list() {
        GameList list = new GameList();
        // Size 0 keeps every size; the tests rely on the result being newest first, so index 0 is
        // the highest docid.
        list.filterBySize(0);
        return list;
    }

    /** Whether gamelist.json holds; false while a server reply is still writing it on the net thread. */
    private static boolean listed(Predicate<GameList> holds) {
        try {
            return holds.test(list());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Opens the list from the main menu and waits for the "getlike" reply (like counts were never fetched). */
    private static GameHarness openList(GameHarness app) {
        return app.tap("playcustomen").until(() -> listed(l -> l.getTimestamp(0) > 0));
    }

    /** Opens the list row (0 = newest shown) and closes PlayScreen's first-time notice if it shows. */
    private static GameHarness open(GameHarness app, int row) {
        app.tap(app.images("listbg").get(row));
        // The notice appears only on the first play, so tapping it unconditionally would fail on
        // later opens.
        return app.images("checknewen").isEmpty() ? app : app.tap("checknewen");
    }

    /** Fills the two cells of the solution. */
    private static GameHarness solve(GameHarness app) {
        // The first two boxblack images are the bottom-left cells, which are exactly the filled
        // cells of every puzzle posted by withPuzzles.
        return app.tap(app.images("boxblack").get(0)).tap(app.images("boxblack").get(1));
    }

    /** Holds a touch on the row until its trash button shows, then lets go. */
    private static GameHarness longPress(GameHarness app, Image row) {
        Vector2 p = row.localToStageCoordinates(new Vector2(row.getWidth() / 2, row.getHeight() / 2));
        // The finger stays down over several rendered frames until the long press shows the trash
        // button; the up comes only afterwards.
        app.touch(MotionEvent.ACTION_DOWN, p.x, p.y).until(() -> !app.images("trashcan").isEmpty());
        return app.touch(MotionEvent.ACTION_UP, p.x, p.y).frames(1);
    }

    private static float scrollY(GameHarness app) {
        // Rows sit in one scrolled group, so that group's y is the scroll offset.
        return app.images("listbg").get(0).getParent().getY();
    }

    @Test
    public void sizeBarsFilterTheListAndEachKeepsItsScroll() throws Exception {
        // Nine size-10 puzzles and one size-15 puzzle, so each size bar shows a different count.
        GameHarness app = withPuzzles(10, 10, 10, 10, 10, 10, 10, 10, 10, 15);
        openList(app);
        assertEquals(10, app.images("listbg").size());
        // A 400-unit drag followed by 40 frames lets the scroll settle before its position is
        // read.
        app.drag(500, 600, 500, 1000).frames(40);
        float all = scrollY(app);
        assertNotEquals(0f, all, 1f);

        app.tap("top15");
        assertEquals(1, app.images("listbg").size());
        assertEquals(1, app.images("top15sel").size());
        app.tap("top10");
        assertEquals(9, app.images("listbg").size());
        // The size-10 filter was never scrolled, so it starts at the top even though "all" was
        // scrolled.
        assertEquals(0f, scrollY(app), 0f);
        app.tap("topall");
        assertEquals(10, app.images("listbg").size());
        // Returning to "all" restores the offset it had, exactly.
        assertEquals(all, scrollY(app), 0f);

        app.back();
        assertTrue(app.screen() instanceof MainMenuScreen);
    }

    @Test
    public void rowsOpenPlayOrTheSolvedPopupAndLongPressDeletes() throws Exception {
        GameHarness app = withPuzzles(10, 10);
        // Another user likes docid 1 before the list opens, so the count must come from the
        // server.
        GameHarness.post("{\"type\":\"like\",\"uid\":\"fan\",\"docid\":1,\"like\":\"plus\"}");
        openList(app);
        // Index 1 is docid 1, because docid 2 is newer and comes first.
        assertEquals(1, list().getLikeCount(1));
        assertTrue(app.images("likecntyet").isEmpty());
        open(app, 0);
        assertTrue(app.screen() instanceof PlayScreen);
        solve(app).back();
        // Status 2 is recorded when solved without a hint; status 3 appears below when a hint is
        // used.
        assertEquals(2, list().getClearStatus(0));
        assertEquals(1, app.images("likecntyet").size());

        // A solved row opens the result popup on the list screen instead of starting play.
        app.tap(app.images("listbg").get(0));
        assertTrue(app.screen() instanceof PuzzleListScreen);
        assertEquals(1, app.images("popupbg1").size());
        app.tap("popbtnnewgameen");
        assertTrue(app.screen() instanceof PlayScreen);
        app.back();

        // Row 1 is docid 1; the first popupbtn confirms the delete, leaving only docid 2.
        longPress(app, app.images("listbg").get(1)).tap("trashcan");
        app.tap(app.images("popupbtn").get(0));
        assertEquals(1, app.images("listbg").size());
        assertEquals(1, list().size());
        assertEquals(2, list().getDocId(0));
    }

    @Test
    public void aShownTrashButtonDoesNotStayOnARecycledRow() throws Exception {
        // 31 puzzles are more than the list keeps row actors for, so scrolling reuses rows.
        int[] sizes = new int[31];
        java.util.Arrays.fill(sizes, 10);
        GameHarness app = openList(withPuzzles(sizes));
        longPress(app, app.images("listbg").get(0));
        for (int i = 0; i < 5; i++) app.drag(540, 300, 540, 1600).frames(20);
        // Only 21 row images exist for 31 puzzles, so rows are recycled while scrolling.
        assertEquals(21, app.images("listbg").size());
        // The trash button shown on the first row must not follow that row once it is reused for
        // another puzzle.
        assertTrue(app.images("trashcan").isEmpty());
    }

    @Test
    public void likesNeedSignInAndFollowTheServerReply() throws Exception {
        GameHarness app = openList(withPuzzles(10));
        solve(open(app, 0)).tap("popbtnheart");
        // Liking while signed out only shows a toast and sends nothing.
        assertEquals("sign in required", ShadowToast.getTextOfLatestToast());
        // Two backs return to the main menu, where the sign-in button is.
        app.back().back().signIn("g1", "Me");

        openList(app).tap(app.images("listbg").get(0)).tap("popbtnheart");
        // The like is applied once the server reply is written to gamelist.json, so the test waits
        // for both the flag and the count.
        app.until(() -> listed(l -> l.isLiked(0) && l.getLikeCount(0) == 1));
        assertTrue(app.images("popbtnheart").isEmpty());
        assertEquals(1, app.images("popbtnheartcancel").size());

        // The heart can also be cancelled from the popup after a replay.
        solve(app.tap("popbtnnewgameen")).tap("popbtnheartcancel");
        app.until(() -> listed(l -> !l.isLiked(0) && l.getLikeCount(0) == 0));
        assertEquals(1, app.images("popbtnheart").size());
        assertTrue(app.images("popbtnheartcancel").isEmpty());
    }

    @Test
    public void playKeepsProgressAndClearStateInGameList() throws Exception {
        GameHarness app = openList(withPuzzles(10));
        open(app, 0);
        assertEquals(2, app.images("boxwhite").size());
        app.tap(app.images("boxblack").get(0)).back();
        // Leaving with partial progress records status 1 and keeps a save file.
        assertEquals(1, list().getClearStatus(0));
        assertTrue(Gdx.files.local("lsplussave11").exists());

        open(app, 0);
        // One fewer white cell than at first shows the saved move came back.
        assertEquals(1, app.images("boxwhite").size());
        // The hint is confirmed with popupbtnyesen before the last cell is filled.
        app.tap("hintoff").tap(app.images("boxblack").get(1)).tap("popupbtnyesen");
        assertEquals(1, app.images("popupbg1").size());
        assertEquals(3, list().getClearStatus(0));
        // Solving removes the save file, so a replay starts empty.
        assertFalse(Gdx.files.local("lsplussave11").exists());
        app.back();
        // A row solved with a hint carries the usehint mark.
        assertEquals(1, app.images("usehint").size());
    }

    @Test
    public void gameListIndexesTheFilteredListAndKeepsLikesInBothLists() throws Exception {
        // Docids 1 and 3 have size 10 and docid 2 has size 15.
        withPuzzles(10, 15, 10);
        // An own-puzzle entry with docid 1 lets the test check that like counts are mirrored into
        // ProblemStore.
        ProblemStore own = new ProblemStore();
        own.addProblem();
        own.setDocId(0, 1);
        GameList ten = new GameList();
        ten.filterBySize(10);
        assertEquals(2, ten.size());
        assertEquals(3, ten.getDocId(0));
        assertEquals(1, ten.getDocId(1));

        // setFilteredClearStatus takes a filtered index: index 1 of the size-10 list is docid 1,
        // which is index 2 of the full list.
        ten.setFilteredClearStatus(1, 2);
        // setLiked takes a docid, not an index. Docid 1 is index 1 here but index 2 in the full
        // list, as the checks on both lists show.
        ten.setLiked(true, 1, 4);
        assertTrue(ten.isLiked(1));
        assertEquals(4, ten.getLikeCount(1));
        assertEquals(4, new ProblemStore().getLikeCount(0));
        GameList all = list();
        assertEquals(2, all.getClearStatus(2));
        assertTrue(all.isLiked(2));
        assertEquals(4, all.getLikeCount(2));
        all.setLiked(false, 1, 3);
        assertFalse(all.isLiked(2));
        assertEquals(3, new ProblemStore().getLikeCount(0));

        // setLikeCount also takes a docid and works for docid 2 even though the size-10 list hides
        // it.
        ten.setLikeCount(1, 7);
        ten.setLikeCount(2, 5);
        ten.save();
        ten.refreshLikeCounts();
        assertEquals(7, list().getLikeCount(2));
        assertEquals(5, list().getLikeCount(1));
        assertEquals(7, new ProblemStore().getLikeCount(0));

        // removeGame takes a filtered index: index 0 of the size-10 list is docid 3, leaving
        // docids 2 and 1.
        ten.removeGame(0);
        assertEquals(2, list().size());
        assertEquals(2, list().getDocId(0));
    }
}
