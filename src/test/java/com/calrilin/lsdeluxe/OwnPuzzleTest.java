/*
 * Exercises the user's own puzzles end to end: sign-in, the list read from the local create.json,
 * the editor, test play and upload to the harness's sync server. Most tests write create.json
 * directly through list() and open the list from the main menu. They then act by tapping texture
 * names or stage points and check image counts, toasts and the rewritten file. Board checks count
 * boxwhite cells, so a 10x10 board with n painted cells shows 100 - n. Server replies rewrite
 * create.json on another thread, so those checks poll with app.until.
 */
package com.calrilin.lsdeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Own problems: the list (ListScreen), the editor (PuzzleEditScreen), test play and upload. */
@RunWith(RobolectricTestRunner.class)
public class OwnPuzzleTest {
    /**
     * Twenty characters for 100 cells, five cells each. By the packing test below, "OO" is one
     * full row of ten, so this is a 10x10 board with its first two rows painted.
     */
    private static final String TWO_ROWS = "OOOO0000000000000000";

    @Test
    public void makeCustomNeedsSignInAndCreateGameOpensTheEditor() {
        GameHarness app = GameHarness.start().tap("makecustomen");
        // Before sign-in the button only shows a toast and stays on the menu.
        assertEquals("sign in required", toast());
        app.signIn("u1", "Ann").tap("makecustomen").tap("creategameen");
        assertTrue(app.screen() instanceof PuzzleEditScreen);
        // creategameen adds a 30x30 problem with docid 0 and opens it, giving 900 white cells.
        assertEquals(900, app.images("boxwhite").size());
        assertTrue(file().matches("\\[\\{\"size\":30,.*\"docid\":0}]"));
        app.back();
        // Back from the editor lands on the list, whose one row, the new local problem, has a
        // trash can.
        assertEquals(1, app.images("trashcan").size());
        app.back();
        assertTrue(app.screen() instanceof MainMenuScreen);
    }

    @Test
    public void drawTestPlayAndUpload() throws Exception {
        GameHarness app = GameHarness.start().signIn("u1", "Ann").tap("makecustomen").tap("creategameen");
        type(app, "titleen", "Cat");
        type(app, "answeren", "Meow");
        // side10 makes the board 10x10, and the tap at (700, 520) closes the sidebar as in send().
        app.tap("btnmenu").tap("side10").tapAt(700, 520);
        // The two strokes run along y 604 and 712, 108 px apart, one per row, and paint the two
        // rows that TWO_ROWS records.
        stroke(app, 604, 54, 1026);
        stroke(app, 712, 54, 1026);
        app.tap("saveen");
        assertEquals("Game Saved!", toast());
        assertTrue(file(), file().contains("\"size\":10,\"parse\":\"" + TWO_ROWS + "\",\"answer\":\"Meow\",\"title\":\"Cat\""));

        app.tap("btnmenu").tap("testen");
        assertTrue(app.screen() instanceof PlayScreen);
        // In test play, each drag across a row at y 545 and 635 fills that row. Finishing both
        // rows gives the Clear toast and stores clear true.
        app.tap("checknewen");
        for (int r = 0; r < 2; r++) app.drag(224, 545 + r * 90, 1035, 545 + r * 90);
        assertEquals("Clear", toast());
        assertTrue(file().contains("\"clear\":true"));
        app.tap("popbtncloseen");

        assertTrue(app.screen() instanceof PuzzleEditScreen);
        // The first popup button confirms the upload, after which the app returns to the list.
        app.tap("btnmenu").tap("senden").tap(app.images("popupbtn").get(0));
        app.until(() -> app.screen() instanceof ListScreen);
        assertEquals("upload complete", toast());
        // docid 1 is stored; the list then asks for its like count and rewrites create.json on the net thread
        app.until(() -> file().matches(".*\"clear\":true,\"timestamp\":1\\d+,\"docid\":1}]"));
        // The server's user list quotes its numbers, so docid and size are matched as strings.
        String list = GameHarness.post("{\"type\":\"userlist\",\"lastdocid\":0}");
        assertTrue(list, list.contains("\"uid\":\"u1\",\"docid\":\"1\",\"title\":\"Cat\",\"answer\":\"Meow\",\"size\":\"10\",\"parse\":\"" + TWO_ROWS));
    }

    @Test
    public void listScrollsByPagesKeepsItsPlaceAndOpensRows() {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < 35; i++) {
            // Row 1 is an uploaded problem (docid 7, like count stamped now) and row 34 the only
            // 15x15 one; the rest are local 10x10 problems.
            json.append(i > 0 ? "," : "").append("{\"size\":").append(i == 34 ? 15 : 10)
                    .append(i == 1 ? ",\"docid\":7,\"likecnt\":3,\"timestamp\":" + System.currentTimeMillis() : "").append("}");
        }
        GameHarness app = list(json + "]");
        // At most 30 rows are shown, and the uploaded row has no trash can, leaving 29.
        assertEquals(30, app.images("listbg").size());
        assertEquals(29, app.images("trashcan").size());
        assertEquals(1, app.images("likecntyet").size());
        // Five downward drags page towards the end of the list, which then shows 25 rows.
        for (int i = 0; i < 5; i++) app.drag(540, 300, 540, 1600).frames(20);
        assertEquals(25, app.images("listbg").size());
        List<Float> rows = rowYs(app);
        // The lowest row is the size-15 problem, since tapping it opens a 15x15 editor (225
        // cells). Back must then restore every row to the same y.
        app.tapAt(540, rows.get(0) + 96);
        assertEquals(225, app.images("boxwhite").size());
        app.back();
        assertEquals(rows, rowYs(app));

        for (int i = 0; i < 5; i++) app.drag(540, 1600, 540, 300).frames(20);
        assertEquals(30, app.images("listbg").size());
        // Rows are 192 px apart from the first at 1632, so 1440 is row 1, the uploaded problem. It
        // opens a popup instead of the editor.
        app.tapAt(540, 1440);
        assertTrue(app.screen() instanceof ListScreen);
        assertEquals(1, app.images("popupbg1").size());
        app.back();
        assertEquals(0, app.images("popupbg1").size());
    }

    @Test
    public void trashAsksBeforeDeletingALocalProblem() {
        GameHarness app = list("[{\"title\":\"a\",\"size\":10},{\"title\":\"b\",\"size\":10,\"docid\":3,\"timestamp\":"
                + System.currentTimeMillis() + "},{\"title\":\"c\",\"size\":10}]");
        // Only the two local problems, a and c, get trash cans, and the first belongs to a.
        assertEquals(2, app.images("trashcan").size());
        // Answering no keeps the entry; yes then removes it from both the file and the list.
        app.tap(app.images("trashcan").get(0)).tap("popupbtnnoen");
        assertTrue(file().contains("\"a\""));
        app.tap(app.images("trashcan").get(0)).tap("popupbtnyesen");
        assertFalse(file().contains("\"a\""));
        assertTrue(file().contains("\"b\"") && file().contains("\"c\""));
        assertEquals(2, app.images("listbg").size());
    }

    @Test
    public void deletingOnTheLastPagesKeepsTheListInsideItsEnd() {
        // Thirty-one local 10x10 problems.
        GameHarness app = list("[" + "{\"size\":10},".repeat(30) + "{\"size\":10}]");
        for (int i = 0; i < 5; i++) app.drag(540, 300, 540, 1600).frames(20);
        // After paging to the end, 21 rows are shown.
        assertEquals(21, app.images("listbg").size());
        for (Image trash : app.images("trashcan")) {
            float y = trash.localToStageCoordinates(new Vector2()).y;
            // Deletes the first row whose trash can lies well inside the screen, between stage y
            // 300 and 1500.
            if (y > 300 && y < 1500) {
                app.tap(trash).tap("popupbtnyesen");
                break;
            }
        }
        // With 30 problems left, the list shows all 30 rows rather than keeping only the 21 of the
        // last page.
        assertEquals(30, app.images("listbg").size());
    }

    @Test
    public void likeCountsOlderThanAnHourAreRefreshed() throws Exception {
        GameHarness app = GameHarness.start().signIn("u1", "Ann");
        // On the server this becomes docid 1 and then gets one like from another user.
        GameHarness.post("{\"type\":\"usercreate\",\"uid\":\"u1\",\"size\":10,\"title\":\"x\",\"answer\":\"y\",\"parse\":\"" + TWO_ROWS + "\"}");
        GameHarness.post("{\"type\":\"like\",\"uid\":\"u2\",\"docid\":1,\"like\":\"plus\"}");
        // docid 1 is stamped 61 minutes ago and docid 2 one minute ago.
        long fresh = System.currentTimeMillis() - 60 * 1000;
        Gdx.files.local("create.json").writeString("[{\"size\":10,\"docid\":1,\"likecnt\":0,\"timestamp\":" + (fresh - 3600 * 1000)
                + "},{\"size\":10,\"docid\":2,\"likecnt\":5,\"timestamp\":" + fresh + "}]", false);
        // Opening the list refreshes only the count older than an hour. docid 1 takes the server's
        // 1, while docid 2 keeps its 5 and its timestamp, gaining only the clear field in the
        // rewrite.
        app.tap("makecustomen");
        // both in one wait: the reply rewrites create.json on the net thread
        app.until(() -> file().contains("\"likecnt\":1") && file().contains("\"likecnt\":5,\"clear\":false,\"timestamp\":" + fresh));
    }

    @Test
    public void editorPaintsClearsAndResizesAfterAsking() {
        // (540, 1632) is the first row; tapping it opens the editor on a blank 10x10 board.
        GameHarness app = list("[{\"size\":10}]").tapAt(540, 1632);
        stroke(app, 604, 54, 1026);
        // Painting one full row leaves 90 of 100 cells white.
        assertEquals(90, app.images("boxwhite").size());
        // The tap at the row's first cell and the stroke from x 162 to 500 along the painted row
        // clear five cells, so 90 + 5 = 95.
        app.tapAt(54, 604);
        stroke(app, 604, 162, 500);
        assertEquals(95, app.images("boxwhite").size());
        app.tap("btnmenu").tap("side15");
        // Changing size asks first, and the second button cancels, keeping the board as it was.
        app.tap(app.images("popupbtn").get(1));
        assertEquals(95, app.images("boxwhite").size());
        // The first button confirms, so the board becomes a blank 15x15 and size 15 is saved.
        app.tap("side15").tap(app.images("popupbtn").get(0));
        assertEquals(225, app.images("boxwhite").size());
        assertTrue(file().contains("\"size\":15"));
    }

    @Test
    public void editorKeepsItsMarginsAndAsksToSaveOnBack() {
        GameHarness app = list("[{\"size\":10}]").tapAt(540, 1632);
        // In adjust mode, a 60 px drag left from near the right edge pulls the board's right side
        // in to 1029.
        app.tap("btnmenu").tap("adjusten").drag(1055, 495, 995, 495).tapAt(540, 1660);
        assertEquals(1029, boardRight(app), 0);
        stroke(app, 604, 54, 1026);
        stroke(app, 712, 54, 1026);
        // Back with unsaved strokes offers two buttons; the second saves and returns to the list.
        app.back();
        assertEquals(2, app.images("popupbtn").size());
        app.tap(app.images("popupbtn").get(1));
        assertTrue(app.screen() instanceof ListScreen);
        assertTrue(file().contains(TWO_ROWS));
        app.tapAt(540, 1632);
        // Reopened, the board keeps both the narrowed right edge and its 20 painted cells.
        assertEquals(1029, boardRight(app), 0);
        assertEquals(80, app.images("boxwhite").size());
    }

    @Test
    public void uploadIsRefusedWithoutTitleAnswerWorkOrAClearedTest() {
        // The stored parse paints 19 cells (81 white) and claims a clear, but the title and answer
        // are empty.
        GameHarness app = list("[{\"size\":10,\"title\":\"\",\"answer\":\"\",\"clear\":true,\"parse\":\"OOO?0000000000000000\"}]").tapAt(540, 1632);
        assertEquals(81, app.images("boxwhite").size());
        // Checks run in order: title and answer both present, then enough work, then a cleared
        // test.
        send(app);
        assertEquals("title, answer field required", toast());
        type(app, "titleen", "Cat");
        send(app);
        assertEquals("title, answer field required", toast());
        type(app, "answeren", "Meow");
        send(app);
        assertEquals("more work is needed", toast());
        // Tapping a cell edits the board, which passes the work check and resets clear to false.
        // Upload then demands a test play and offers no confirm popup.
        app.tapAt(1026, 712);
        send(app);
        assertEquals("Test to see if you can solve the puzzle.", toast());
        assertEquals(0, app.images("popupbtn").size());
        assertTrue(file().contains("\"clear\":false"));
    }

    @Test
    public void problemStorePacksFiveCellsACharacterBothWays() {
        GameHarness.start();
        ProblemStore store = new ProblemStore();
        store.addProblem();
        store.setSize(0, 10);
        String bits = "1000001000" + "1111111111" + "0".repeat(75) + "00001";
        store.setParse(0, bits);
        // The 100 cells become 20 characters, so the first ten cells give "12", the full second
        // row "OO" and the last five "@". A new store reads the same cells back.
        assertEquals("12OO000000000000000@", store.getEncodedParse(0));
        assertEquals(bits, new ProblemStore().getParse(0));
    }

    /** Signs in, stores these problems and opens the list. */
    private static GameHarness list(String problems) {
        // create.json is written after sign-in and before the list opens, so the list reads these
        // problems.
        GameHarness app = GameHarness.start().signIn("u1", "Ann");
        Gdx.files.local("create.json").writeString(problems, false);
        return app.tap("makecustomen");
    }

    private static String file() {
        return Gdx.files.local("create.json").readString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the editor's text dialog through its button, types the text and presses OK. */
    private static void type(GameHarness app, String button, String text) {
        app.tap(button).type(text).frames(1);
    }

    /** Presses send in the editor's sidebar, then closes the sidebar. */
    private static void send(GameHarness app) {
        app.tap("btnmenu").tap("senden").tapAt(700, 520);
    }

    /** A horizontal drag that passes over every cell between x0 and x1. */
    private static void stroke(GameHarness app, float y, float x0, float x1) {
        app.touch(MotionEvent.ACTION_DOWN, x0, y).frames(1);
        // Twenty moves, each followed by a frame, so every cell along the line receives a move
        // event.
        for (int i = 1; i <= 20; i++) app.touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y).frames(1);
        app.touch(MotionEvent.ACTION_UP, x1, y).frames(1);
    }

    private static float boardRight(GameHarness app) {
        float right = 0;
        // Rightmost edge of any boxblack image, or 0 when there are none.
        for (Image cell : app.images("boxblack")) right = Math.max(right, cell.getX() + cell.getWidth());
        return right;
    }

    private static List<Float> rowYs(GameHarness app) {
        List<Float> ys = new ArrayList<>();
        // Stage y of each row, sorted so that two lists compare equal whatever the children's
        // order.
        for (Image row : app.images("listbg")) ys.add(row.localToStageCoordinates(new Vector2()).y);
        Collections.sort(ys);
        return ys;
    }
}
