package com.calrilin.lsdeluxe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.calrilin.lsdeluxe.server.SyncServerStub;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts a fresh stand-in sync server, points the app at it (unless -Dlsdeluxe.server names
 * another), then starts the app as Android does (AndroidLauncher under Robolectric), drives the GL surface
 * callbacks by hand, renders frames and taps actors through the view's touch events.
 */
class GameHarness {
    /**
     * A GL10 that does nothing. Calls that return boolean or int get false or 0; every other call
     * gets null.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> {
                // Only GL_VERSION gets a real answer, so the backend can parse a GLES 2.0 version.
                // Every other string query returns "".
                if (method.getName().equals("glGetString")) return (Integer) args[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "";
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
            });

    static SyncServerStub server;
    private static String ownUrl;

    final ActivityController<AndroidLauncher> controller;
    final AndroidLauncher launcher;
    final AndroidGraphics graphics;
    final LogicSketchGame game;

    private GameHarness(ActivityController<AndroidLauncher> controller) {
        this.controller = controller;
        launcher = controller.get();
        graphics = (AndroidGraphics) Gdx.graphics;
        // Robolectric has no GL thread, so the surface callbacks are driven by hand. The surface
        // size equals the stage size, so the FitViewport fills it with no letterbox.
        graphics.onSurfaceCreated(GL, null);
        graphics.onSurfaceChanged(GL, 1080, 1920);
        game = (LogicSketchGame) launcher.getApplicationListener();
        // Two frames let the first screen come up before a test touches it.
        frames(2);
    }

    static GameHarness start() {
        // Each start gets a fresh server, so no server data carries over from an earlier test.
        if (server != null) server.stop();
        try {
            // Port 0 lets the system choose a free port.
            server = SyncServerStub.start(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        String given = System.getProperty("lsdeluxe.server");
        // The property is overwritten only when unset or still holding this harness's earlier URL.
        // A URL given from outside is kept.
        if (given == null || given.equals(ownUrl)) {
            ownUrl = server.url();
            System.setProperty("lsdeluxe.server", ownUrl);
        }
        return restart();
    }

    /** Starts the app again on the same server and the same stored data. */
    static GameHarness restart() {
        // setup() takes the Activity through create, start and resume, as Android does.
        return new GameHarness(Robolectric.buildActivity(AndroidLauncher.class).setup());
    }

    /** Signs in through the sign-in button; the account picker answers with this account. */
    GameHarness signIn(String id, String name) {
        tap("signingoogle");
        // Answers the sign-in intent that the tap started, through onActivityResult.
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_NAME, name);
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, result);
        return frames(1);
    }

    /** Sends a request straight to the stand-in server, as another user's app would; returns the reply. */
    static String post(String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the reply also sends the request and waits until the server has answered.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the text dialog that is open and presses OK. */
    GameHarness type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return frames(1);
    }

    BaseScreen screen() {
        return (BaseScreen) game.getScreen();
    }

    /** Renders n frames, letting the Android main thread and the net thread catch up between them. */
    GameHarness frames(int n) {
        for (int i = 0; i < n; i++) {
            // Running the main looper first lets handler posts (banner, ads) finish before the
            // frame renders.
            shadowOf(Looper.getMainLooper()).idle();
            graphics.onDrawFrame(GL);
        }
        // Runs the looper once more, so main-thread work posted during the last frame has finished
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Renders frames until the condition holds (the server's replies come on the net thread). */
    GameHarness until(java.util.function.BooleanSupplier condition) {
        // Ten seconds at most. The 20 ms sleep gives the net thread time between frames.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            frames(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    /** Presses the back key. */
    GameHarness back() {
        // Goes straight to the stage's keyDown, not through Android key events.
        screen().stage.keyDown(com.badlogic.gdx.Input.Keys.BACK);
        return frames(1);
    }

    /** The visible actors showing the named atlas region on the current screen. */
    List<Image> images(String region) {
        List<Image> found = new ArrayList<>();
        collect(screen().stage.getRoot(), region, found);
        return found;
    }

    Image image(String region) {
        List<Image> found = images(region);
        if (found.isEmpty()) throw new AssertionError("no visible image " + region);
        return found.get(0);
    }

    private static void collect(Group group, String region, List<Image> found) {
        for (Actor actor : group.getChildren()) {
            // A hidden actor and all its children are skipped.
            if (!actor.isVisible()) continue;
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable) {
                Object r = ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion();
                // Only atlas regions match by name. Text textures and GridImage thumbnails never
                // do.
                if (r instanceof TextureAtlas.AtlasRegion && ((TextureAtlas.AtlasRegion) r).name.equals(region)) found.add((Image) actor);
            }
            if (actor instanceof Group) collect((Group) actor, region, found);
        }
    }

    /** Taps the middle of the visible image of that region. */
    GameHarness tap(String region) {
        return tap(image(region));
    }

    GameHarness tap(Actor actor) {
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        return tapAt(p.x, p.y);
    }

    /** Touches down and up at a point of the 1080x1920 stage. */
    GameHarness tapAt(float x, float y) {
        // A frame between down and up lets the stage handle each in its own frame.
        return touch(MotionEvent.ACTION_DOWN, x, y).frames(1).touch(MotionEvent.ACTION_UP, x, y).frames(1);
    }

    /** Drags from one stage point to another in a few moves. */
    GameHarness drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY).frames(1);
        for (int i = 1; i <= 4; i++) {
            // For example, going from y 600 to 1000 moves through 700, 800, 900 and 1000.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4).frames(1);
        }
        return touch(MotionEvent.ACTION_UP, toX, toY).frames(1);
    }

    GameHarness touch(int action, float x, float y) {
        // The view takes screen pixels with y downward, so stage points are converted first.
        Vector2 p = screen().stage.stageToScreenCoordinates(new Vector2(x, y));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
        View view = graphics.getView();
        view.dispatchTouchEvent(event);
        // The event came from the pool through obtain, so it goes back after dispatch.
        event.recycle();
        return this;
    }
}
