/*
 * Builds the main menu stage from one texture atlas and drives it from touch listeners, platform
 * sign-in callbacks and server replies. Navigation buttons replace this screen with one numbered
 * screenNumber+1 and persist the sound setting first; making and syncing puzzles also require the
 * stored "loginstate" flag. Sign-in results and server replies only write preferences, the
 * GameList or volatile flags, and render applies the matching widget changes on the next frame. On
 * construction the screen sends a "userlist" request carrying the stored "lastdocid", and mode 20
 * replies are appended to the GameList and saved. A scrollable how-to image with fling inertia and
 * a notice popup lie on top, and the back key closes them before it exits the app.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.google.gson.JsonObject;

import static com.calrilin.lsdeluxe.LogicSketchGame.clickSound;
import static com.calrilin.lsdeluxe.LogicSketchGame.platform;

public class MainMenuScreen extends BaseScreen {

    /**
     * Sign-in and sync share one position, as do the two sound buttons; in each pair only one is
     * visible at a time, swapped by the listeners or by render.
     */
    private TextureImage syncButton;
    private TextureImage signInButton;
    private TextureImage soundOnButton;
    private TextureImage soundOffButton;
    private TextureImage nameButton;

    /**
     * Shows the stored name as a texture built by the platform; render rebuilds it when
     * nameChanged is set.
     */
    private GridImage nameLabel;

    private Preferences prefs;
    private GameList docList;

    /**
     * Set by callbacks and cleared by render, which makes the matching widget changes; volatile so
     * a write from another thread is seen by the render loop.
     */
    private volatile boolean loginPending  = false;
    private volatile boolean logoutPending = false;
    private volatile boolean nameChanged   = false;

    private boolean sceneReady   = true;
    private boolean syncing      = false;
    private int     retryCount   = 0;
    /**
     * Sent with the "userlist" request; a stored 0, which is also the default, means no id is
     * stored yet and the constructor seeds it from the GameList.
     */
    private int     lastDocId;

    private String userName;

    private NameInputListener nameInput;

    private Group popupGroup;
    /**
     * Mirrors the popup's visibility so onBackPressed can close the popup before it exits.
     */
    private boolean popupShown = false;

    private Image howToPlayImage;
    private Texture howToPlayTexture;
    private TextureAtlas atlas;
    /**
     * Per-frame vertical step of the how-to image, set by fling and decayed in render; 0 means no
     * inertia.
     */
    private float scrollVelocity;

    MainMenuScreen(LogicSketchGame game, int screenNumber)
    {
        super(game, screenNumber);

        // Suffix added to atlas region and image names: empty for Korean, "en" otherwise, so for
        // example "play" becomes "playen".
        String subLang = "";
        if(!isKorean) subLang = "en";

        prefs  = Gdx.app.getPreferences("lspluspref");
        // "bsound" is stored as the value of soundOn, and soundOn == true means sound on: clicks
        // only play when it is set. Missing key defaults to sound on.
        soundOn = prefs.getBoolean("bsound", true);

        docList = new GameList();
        lastDocId  = prefs.getInteger("lastdocid", 0);

        // Only when no id is stored: the GameList supplies a starting id, which is written back at
        // once so later launches read it from prefs.
        if(lastDocId == 0)
        {
            lastDocId = docList.firstDocId();
            prefs.putInteger("lastdocid", lastDocId);
            prefs.flush();
        }

        atlas = new TextureAtlas(Gdx.files.internal("mainscreen.txt"));

        // Added first, so scene2d draws it under every actor added later.
        TextureImage mainBg = new TextureImage(atlas, "mainbg", 0, 0);
        stage.addActor(mainBg.getImage());

        TextureImage mainTitle;
        if(isKorean)
        {
            mainTitle = new TextureImage(atlas, "maintitle", 0, 1200);
        }
        else
        {
            mainTitle = new TextureImage(atlas, "maintitleen", 0, 1100);
        }

        stage.addActor(mainTitle.getImage());

        final TextureImage playButton = new TextureImage(atlas, "play" + subLang);
        playButton.centerOrigin();
        playButton.getImage().setPosition(248, 900);

        playButton.getImage().addListener(new ActorGestureListener()
        {
            // Press feedback: the button is drawn at 1.2 scale while held and reset on release;
            // the same pattern repeats on the other menu buttons.
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchDown(event, x, y, pointer, button);
                playButton.getImage().setScale(1.2f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                playButton.getImage().setScale(1.0f);
            }

            // Navigation runs in tap rather than touchDown, so a press that turns into a drag does
            // not leave the menu.
            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                super.tap(event, x, y, count, button);

                platform.hideBanner();

                if(soundOn) clickSound.play();

                // Sound toggles live only in the soundOn field until here; each path that leaves
                // the menu writes "bsound" first, so the stored value matches the current choice.
                Preferences prefs = Gdx.app.getPreferences("lspluspref");
                prefs.putBoolean("bsound", soundOn);
                prefs.flush();

                // The next screen gets screenNumber+1, and setScreen makes it the Game's current
                // screen in place of this one.
                game.setScreen(new LevelListScreen(game, screenNumber+1));
            }
        });
        stage.addActor(playButton.getImage());

        final TextureImage playCustomButton = new TextureImage(atlas, "playcustom" + subLang, 248, 740);
        playCustomButton.centerOrigin();
        playCustomButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchDown(event, x, y, pointer, button);
                playCustomButton.getImage().setScale(1.2f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                playCustomButton.getImage().setScale(1.0f);
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                super.tap(event, x, y, count, button);

                platform.hideBanner();

                if(soundOn) clickSound.play();

                Preferences prefs = Gdx.app.getPreferences("lspluspref");
                prefs.putBoolean("bsound", soundOn);
                prefs.flush();

                game.setScreen(new PuzzleListScreen(game, screenNumber+1));
            }
        });
        stage.addActor(playCustomButton.getImage());

        final TextureImage makeCustomButton = new TextureImage(atlas, "makecustom" + subLang, 248, 580);
        makeCustomButton.centerOrigin();
        makeCustomButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchDown(event, x, y, pointer, button);
                makeCustomButton.getImage().setScale(1.2f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                makeCustomButton.getImage().setScale(1.0f);
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                super.tap(event, x, y, count, button);

                // The click plays even when the action is refused, so each tap gets audible
                // feedback while sound is on.
                if(soundOn) clickSound.play();

                // This reads the field prefs, because the local of the same name is declared only
                // inside the block below; the gate is the stored "loginstate" flag that
                // LoginCallback writes, not which buttons are visible.
                if(prefs.getBoolean("loginstate", false))
                {
                    platform.hideBanner();

                    // This local shadows the field for the rest of the block; both come from the
                    // same "lspluspref" store.
                    Preferences prefs = Gdx.app.getPreferences("lspluspref");
                    prefs.putBoolean("bsound", soundOn);
                    prefs.flush();

                    game.setScreen(new ListScreen(game, screenNumber+1));
                }
                else
                {
                    if(isKorean) platform.showToast("로그인이 필요합니다.");
                    else        platform.showToast("sign in required");
                }
            }
        });
        stage.addActor(makeCustomButton.getImage());

        final TextureImage howToButton = new TextureImage(atlas, "btnhowto" + subLang, 248, 420);
        howToButton.centerOrigin();
        howToButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchDown(event, x, y, pointer, button);
                howToButton.getImage().setScale(1.2f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                howToButton.getImage().setScale(1.0f);
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                super.tap(event, x, y, count, button);
                platform.hideBanner();

                if(soundOn) clickSound.play();

                // Only shows the guide; the back key hides it again, and applyScroll moves it only
                // while it is visible.
                howToPlayImage.setVisible(true);
            }
        });
        stage.addActor(howToButton.getImage());

        syncButton = new TextureImage(atlas, "btnsync" + subLang, 248, 260);
        syncButton.centerOrigin();
        syncButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchDown(event, x, y, pointer, button);
                syncButton.getImage().setScale(1.2f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button)
            {
                super.touchUp(event, x, y, pointer, button);
                syncButton.getImage().setScale(1.0f);
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button)
            {
                super.tap(event, x, y, count, button);
                if(soundOn) clickSound.play();

                if(prefs.getBoolean("loginstate", false))
                {
                    platform.hideBanner();

                    Preferences prefs = Gdx.app.getPreferences("lspluspref");
                    prefs.putBoolean("bsound", soundOn);
                    prefs.flush();

                    game.setScreen(new SyncScreen(game, screenNumber+1));
                }
                else
                {
                    if(isKorean) platform.showToast("로그인이 필요합니다.");
                    else         platform.showToast("sign in required");
                }
            }
        });
        // Hidden until render handles loginPending, when it takes the place of signInButton.
        syncButton.getImage().setVisible(false);
        stage.addActor(syncButton.getImage());

        signInButton = new TextureImage(atlas,"signingoogle", 248, 260);
        // Sign-in starts on touchDown with no press scaling; the result comes back later through
        // LoginCallback.
        signInButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                platform.signIn();
            }
        });
        stage.addActor(signInButton.getImage());

        // The callback is registered before restoreSignIn so a sign-in result reported at once is
        // not lost.
        platform.setSignInListener(new LoginCallback());
        platform.restoreSignIn();

        // The on and off buttons sit at the same spot, and touching the visible one swaps them.
        soundOnButton = new TextureImage(atlas,"soundon", virtualWidth-200, virtualHeight-400);
        soundOnButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                // Turning sound off plays no click; only the in-memory flag changes, and it
                // reaches prefs when the menu is left.
                soundOnButton.getImage().setVisible(false);
                soundOffButton.getImage().setVisible(true);
                soundOn = false;
            }
        });
        stage.addActor(soundOnButton.getImage());

        soundOffButton = new TextureImage(atlas,"soundoff", virtualWidth-200, virtualHeight-400);
        soundOffButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                soundOnButton.getImage().setVisible(true);
                soundOffButton.getImage().setVisible(false);
                soundOn = true;

                // Played after soundOn is set to true, so the click confirms that sound is now on.
                clickSound.play();
            }
        });
        stage.addActor(soundOffButton.getImage());

        // Initial visibility follows the loaded setting, so only the button for the current state
        // is shown.
        if(soundOn)
        {
            soundOffButton.getImage().setVisible(false);
        }
        else
        {
            soundOnButton.getImage().setVisible(false);
        }

        final TextureImage shareButton = new TextureImage(atlas,"share", virtualWidth - 300, 100);
        shareButton.centerOrigin();
        shareButton.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                shareButton.getImage().setScale(1.1f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                shareButton.getImage().setScale(1.0f);
                // share() passes isKorean to shareApp, which opens the share sheet.
                share();
            }
        });
        stage.addActor(shareButton.getImage());

        final TextureImage commentButton = new TextureImage(atlas,"comment", virtualWidth - 160, 100);
        commentButton.centerOrigin();
        commentButton.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                commentButton.getImage().setScale(1.1f);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                commentButton.getImage().setScale(1.0f);

                // Opens the notice popup; popupShown lets the back key close it first.
                popupShown = true;
                popupGroup.setVisible(true);
            }
        });
        stage.addActor(commentButton.getImage());

        // One listener instance serves every name prompt; its input sends an "adduser" request.
        nameInput = new NameInputListener();

        nameButton= new TextureImage(atlas,"name" + subLang, 110, virtualHeight-400);
        nameButton.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                // The prompt is prefilled with the stored name, or a single space when none is
                // stored.
                if(isKorean) Gdx.input.getTextInput(nameInput, "이름", prefs.getString("name", " "), "");
                else         Gdx.input.getTextInput(nameInput, "Name", prefs.getString("name", " "), "");
            }
        });
        // Hidden until sign-in; render shows it together with the sync button when it handles
        // loginPending.
        nameButton.getImage().setVisible(false);
        stage.addActor(nameButton.getImage());

        nameLabel = new GridImage();

        userName = prefs.getString("name", " ");

        // The name is drawn into a texture at size 40, so a later change needs a new texture,
        // which render builds when nameChanged is set.
        nameLabel.setRegion(platform.createTextTexture(userName, 40));
        nameLabel.setPosition(275, virtualHeight-397);

        stage.addActor(nameLabel);

        // Built as one group so a single setVisible shows or hides the dim layer, the box and the
        // text together.
        popupGroup = new Group();

        TextureImage popupExtraBg = new TextureImage(atlas,"popupextrabg", 0, 0);
        // Stretched over the whole screen so any touch outside the box closes the popup and no
        // button under it receives the touch.
        popupExtraBg.getImage().setSize(virtualWidth, virtualHeight);
        popupExtraBg.getImage().addListener(new ActorGestureListener()
        {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                popupShown = false;
                popupGroup.setVisible(false);
            }
        });

        popupGroup.addActor(popupExtraBg.getImage());

        TextureImage popupBg = new TextureImage(atlas,"popupbg", virtualWidth/2-400, 460);
        popupBg.getImage().setSize(800, 1000);
        // The box does not take touches, so they reach the full-screen layer behind it and also
        // close the popup.
        popupBg.getImage().setTouchable(Touchable.disabled);

        popupGroup.addActor(popupBg.getImage());

        GridImage popupLabel = new GridImage();

        String noticeText = "";
        if(isKorean)
        {
            noticeText = "\n\n"
                + "공지사항\n"
                + "---------------------------------------------------------\n"
                + "커스텀게임에서 문제를 삭제할수 있습니다.\n"
                + "해당 퍼즐을 길게 누르면 삭제버튼이\n"
                + "나타납니다.\n"
                + "새로 설치하면 다시 만날수 있습니다.\n\n\n"
                + "이제 커스텀게임은 제작자가\n"
                + "클리어한 문제만 업로드가 가능합니다.\n"
                + "풀수 없는 문제들이 너무 많아지는\n"
                + "것을 방지하기 위함입니다.\n\n\n"
                + "항상 로직스케치를 즐겨주셔서\n"
                + "정말 감사합니다.사랑합니다♡\n"
                + "별점과 하고싶은말 남겨주시면\n"
                + "최대한 반영하도록 노력하겠습니다.";
        }
        else
        {
            noticeText = "\n\n"
                + "Notice\n"
                + "---------------------------------------------------------\n"
                + "You can remove puzzles from\n"
                + "custom games.Hold down the puzzle and\n"
                + "the delete button will appear.\n\n"
                + "Custom games can now only upload\n"
                + "puzzles that the creator has cleared.\n"
                + "It is to prevent too many puzzles\n"
                + "that can not be solved.\n\n"
                + "Thank you for always enjoying\n"
                + "the logic sketch plus. And We love you.\n"
                + "Please tell me what you want\n"
                + "to say in the Play Store.";
        }

        // The multi-line notice becomes one texture at size 40, placed 20 units inside the box's
        // left edge: the box starts at virtualWidth/2-400 and the text at virtualWidth/2-380.
        popupLabel.setRegion(platform.createMultilineTexture(noticeText,40));
        popupLabel.setPosition(virtualWidth/2-380, 460);

        popupGroup.addActor(popupLabel);

        popupGroup.setVisible(false);

        // Added after all the buttons, so while visible it is drawn above them and hit first.
        stage.addActor(popupGroup);

        // Runs on each construction; the reply is handled by a ServerResponseHandler.
        requestUserList();

        howToPlayTexture = new Texture(Gdx.files.internal("howtoplay" + subLang + ".png"));
        howToPlayImage = new Image(howToPlayTexture);
        howToPlayImage.setScale(2.0f);
        // At scale 2 the drawn height is twice getHeight, so this y puts the image's top edge at
        // the top of the screen.
        howToPlayImage.setPosition(0, virtualHeight - howToPlayImage.getHeight()*2);

        howToPlayImage.addListener(new ActorGestureListener()
        {
            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                super.pan(event, x, y, deltaX, deltaY);

                // A drag cancels any fling inertia so the image follows the finger.
                scrollVelocity = 0;

                howToPlayImage.moveBy(0, deltaY);

                // keep the scaled image inside the screen vertically
                if(howToPlayImage.getY() < virtualHeight - howToPlayImage.getHeight()*2)
                {
                    // For example, a 1000-unit image drawn 2000 tall on a 1280-unit screen keeps y
                    // within -720 to 0, so its top never drops below the screen top and its bottom
                    // never rises above the screen bottom.
                    howToPlayImage.setY(virtualHeight - howToPlayImage.getHeight()*2);
                }
                if(howToPlayImage.getY() > 0)
                {
                    howToPlayImage.setY(0);
                }
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                super.fling(event, velocityX, velocityY, button);

                // Turns fling speed into a per-frame step: a fling of 2000 gives a step of 140,
                // which render then decays.
                scrollVelocity = velocityY * 0.07f;
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);

                // Touching the guide stops a running fling.
                scrollVelocity = 0;
            }
        });

        howToPlayImage.setVisible(false);

        stage.addActor(howToPlayImage);
    }

    /**
     * Called only from LoginCallback on the first sign-in; it asks the server for this uid's user
     * record, and the toast asks for a name before the reply arrives.
     */
    private void fetchUser(String userId)
    {
        if(isKorean) platform.showToast("로그인 되었습니다\n이름을 설정해주세요");
        else         platform.showToast("setting your name please");

        JsonObject jsonMessage = new JsonObject();
        jsonMessage.addProperty("type", "getuser");
        jsonMessage.addProperty("uid", userId);

        // Each request uses a new SyncClient with a fresh handler; replies are told apart by their
        // mode, not by which request sent them.
        new SyncClient(new ServerResponseHandler()).send(jsonMessage);
    }

    private void share()
    {
        platform.shareApp(isKorean);
    }

    private void requestUserList()
    {
        JsonObject jsonMessage = new JsonObject();
        jsonMessage.addProperty("type", "userlist");
        jsonMessage.addProperty("lastdocid", lastDocId);

        new SyncClient(new ServerResponseHandler()).send(jsonMessage);
    }

    /**
     * Moves the guide by the current step only while it is visible but clamps every time, keeping
     * y between virtualHeight minus twice the height and 0.
     */
    private void applyScroll()
    {
        if(howToPlayImage.isVisible())
        {
            howToPlayImage.moveBy(0, scrollVelocity);
        }

        if(howToPlayImage.getY() < virtualHeight - howToPlayImage.getHeight()*2)
        {
            howToPlayImage.setY(virtualHeight - howToPlayImage.getHeight()*2);
        }

        if(howToPlayImage.getY() > 0)
        {
            howToPlayImage.setY(0);
        }
    }

    @Override
    public void render(float delta)
    {
        super.render(delta);

        // fling inertia, slowed down each frame
        if(scrollVelocity != 0)
        {
            applyScroll();
            // Worked example: a step of 140 becomes 126, 113.4 and so on; after the 26th frame it
            // is about 9.05, under 10, so it is set to 0 and the inertia stops.
            scrollVelocity *= 0.9f;
            if(scrollVelocity < 10 && scrollVelocity > -10)
            {
                scrollVelocity = 0;
            }
        }

        // Applies a sign-in reported by LoginCallback: the name controls and sync appear and
        // sign-in goes; the flag is cleared first so each report is handled once.
        if(loginPending)
        {
            loginPending = false;

            nameButton.getImage().setVisible(true);
            signInButton.getImage().setVisible(false);
            syncButton.getImage().setVisible(true);
            nameLabel.setVisible(true);
        }

        if(logoutPending)
        {
            logoutPending = false;

            nameButton.getImage().setVisible(false);
            nameLabel.setVisible(false);
            signInButton.getImage().setVisible(true);
            syncButton.getImage().setVisible(false);

            prefs.putBoolean("loginstate", false);
            prefs.flush();
        }

        if(nameChanged)
        {
            nameChanged = false;

            // Rebuilds the label texture from the name that ServerResponseHandler has just saved.
            nameLabel.setRegion(platform.createTextTexture(prefs.getString("name", ""), 40));
            // The same y as the one set in the constructor.
            nameLabel.setPosition(275, virtualHeight-397);
        }

    }

    /**
     * Handles each SyncClient reply from this screen by its numeric mode; it only writes prefs and
     * the GameList and sets nameChanged, leaving widget changes to render, and modes other than 1,
     * 2 and 20 are ignored.
     */
    public class ServerResponseHandler implements ResponseListener
    {
        @Override
        public void onResponse(SyncClient.SyncResponse response)
        {
            // A mode that is not a number throws NumberFormatException out of onResponse.
            int mode = Integer.parseInt(response.mode);

            switch(mode)
            {
                case 1:
                    // Only an exact "success" result is acted on; any other result leaves prefs
                    // unchanged and shows no toast.
                    if(response.result.compareTo("success") == 0)
                    {
                        // A retVal of "0" shows the new-registration toast and any other value the
                        // name-changed toast; either way retVal2 becomes the stored name.
                        if(response.retVal.compareTo("0") == 0)
                        {
                            if(isKorean) platform.showToast("새로운 사용자로 등록");
                            else         platform.showToast("completed registration");
                        }
                        else
                        {
                            if(isKorean) platform.showToast("이름 변경 완료");
                            else         platform.showToast("name changed");
                        }

                        prefs.putString("name", response.retVal2);
                        prefs.flush();

                        nameChanged = true;
                    }
                    break;

                case 2:
                    if(response.result.compareTo("success") == 0)
                    {
                        // A null name is stored as "noname", so the label always has text to
                        // render.
                        if(response.retVal == null) response.retVal = "noname";

                        prefs.putString("name", response.retVal);
                        prefs.flush();

                        nameChanged = true;
                    }
                    break;

                case 20:
                {
                    int size;
                    int docId;

                    // A null list leaves the GameList and "lastdocid" untouched.
                    if(response.list != null)
                    {
                        for(int i=0; i<response.list.length; i++)
                        {
                            SyncClient.QuizRecord quizRecord = response.list[i];

                            // Both arrive as strings; a non-numeric one throws and ends the loop
                            // before the final save.
                            size   = Integer.parseInt(quizRecord.size);
                            docId  = Integer.parseInt(quizRecord.docId);

                            docList.addGame(quizRecord.userId, docId, size, quizRecord.parse, quizRecord.answer, quizRecord.title, quizRecord.name);
                            // commit the stored records in batches of 50
                            if((i % 50) == 0) docList.save();
                        }

                        // The final save covers records after the last multiple of 50; with 120
                        // records the loop saves at i = 0, 50 and 100, and this call covers
                        // indices 101 to 119.
                        docList.save();

                        // The stored "lastdocid" only moves upward: it is written only when
                        // firstDocId now exceeds the id that was sent with the request.
                        int newLastId = docList.firstDocId();
                        if(newLastId > lastDocId)
                        {
                            prefs.putInteger("lastdocid", newLastId);
                            prefs.flush();
                        }
                    }

                }
                    break;
            }
        }

    }

    /**
     * Receives sign-in results from the platform bridge it is registered with in the constructor.
     */
    public class LoginCallback
    {
        public void onSignedIn(String uid, String userName)
        {
            // Only the first sign-in, while "loginstate" is still false, requests the user record
            // and sets the flag; later ones only refresh the stored uid.
            if(prefs.getBoolean("loginstate", false) == false)
            {
                fetchUser(uid);
                // Written before the flush below, which commits it together with the uid.
                prefs.putBoolean("loginstate", true);
            }

            prefs.putString("uid", uid);
            prefs.flush();

            // The widget change waits for render, which reads this flag.
            loginPending = true;
        }
    }

    /**
     * Back closes the topmost layer first, the guide and then the popup; only with neither shown
     * does it save the sound setting and exit the app.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        if(howToPlayImage.isVisible())
        {
            // Clears the step so render stops decaying a fling for a hidden image.
            scrollVelocity = 0;
            howToPlayImage.setVisible(false);
        }
        else if(popupShown)
        {
            popupShown = false;
            popupGroup.setVisible(false);
        }
        else
        {
            Preferences prefs = Gdx.app.getPreferences("lspluspref");
            prefs.putBoolean("bsound", soundOn);
            prefs.flush();

            Gdx.app.exit();
        }
    }

    /**
     * Takes the text from the name prompt and sends it with the stored uid as an "adduser"
     * request; the reply updates the stored name through ServerResponseHandler.
     */
    public class NameInputListener implements Input.TextInputListener {

        @Override
        public void input(String name)
        {
            JsonObject jsonMessage = new JsonObject();
            jsonMessage.addProperty("type", "adduser");
            jsonMessage.addProperty("uid", prefs.getString("uid"));
            jsonMessage.addProperty("name", name);

            new SyncClient(new ServerResponseHandler()).send(jsonMessage);
        }

        @Override
        public void canceled()
        {
            Gdx.app.log("vvv", "Canceled.");
        }
    }

    /**
     * The atlas holds the regions behind every TextureImage built here, and the guide texture was
     * loaded on its own, so each needs its own dispose.
     */
    @Override
    public void dispose() {
        super.dispose();
        atlas.dispose();
        howToPlayTexture.dispose();
    }
}
