/*
 * Shows the problems held in a ProblemStore as a vertically scrolling list built from three
 * recycled groups of ten rows each, with a create button, a read-only preview popup and a delete
 * confirmation popup. The constructor loads the store, then buildUi fills the three groups
 * starting at the page offset saved in preferences. scroll moves all three groups; when one drifts
 * far enough it swaps the roles held in currentPage, nextPage and prevPage and posts fillPage to
 * redraw the recycled group. Remote problems with stale like counts are queued in likeDocIds, sent
 * by requestLikeCounts, and ListResponseHandler writes the replies back to the store. Leaving the
 * screen saves the scroll position and offset first.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

class ListScreen
    extends BaseScreen
{
    /**
     * Store index of the row last tapped or trashed; set to 0 after create because addProblem
     * inserts the new problem at index 0.
     */
    private int selectedId;
    private final int pageSize;
    private GridImage titleLabels[][];
    private GridImage thumbs[][];
    /**
     * Store index shown by each [group][row] slot; fillPage rewrites it, so the tap and trash
     * listeners always act on whatever problem the slot currently shows.
     */
    private int problemIds[][];
    /**
     * True from the moment a page rotation is decided until its posted fillPage has run, so a drag
     * within the same frames cannot rotate twice.
     */
    private Boolean transitioning;
    /**
     * Store index of the first row in the currentPage group; scroll changes it in steps of
     * pageSize.
     */
    private int pageOffset;
    /**
     * Largest pageOffset at which the three groups still reach the last problem. With 45 problems
     * it is (45 / 10 - 2) * 10 = 20, covering 20..49 with five blank rows; with 40 it is (40 / 10
     * - 3) * 10 = 10, covering 10..39 exactly.
     */
    private int maxPageOffset;
    private TextureImage listBgs[][];
    /**
     * Per-frame scroll amount left by a fling; update applies it and decays it.
     */
    private float scrollVelocity;
    /**
     * Indices into scrollGroups: currentPage holds rows pageOffset..+9, nextPage the following ten
     * and prevPage the ten after those, matching the groups 0, 1 and 2 that buildUi fills.
     */
    private int nextPage;
    private int currentPage;
    private int prevPage;
    private Group scrollGroups[];
    private ProblemStore problemStore;
    private TextureAtlas atlas;
    private int problemCount;
    private TextureImage trashButtons[][];
    private TextureImage likeIcons[][];
    private Boolean popupShown;
    private Group popupGroup;
    private GridImage popupText;
    private GridImage popupImage;
    private final int rowHeight;
    private final int thumbSize;
    private Group deletePopupGroup;
    private Boolean deletePopupShown;
    /**
     * Doc ids waiting for a like-count request; buildUi and fillPage add to it and
     * requestLikeCounts empties it.
     */
    private ArrayList<Integer> likeDocIds;

    /**
     * Applies the like counts from a "getlike" reply; any mode other than 200 is ignored. Each
     * entry updates the count and timestamp of the matching doc, then the store is saved once.
     * Rows already drawn are not redrawn here; the new counts show when a row is next filled.
     */
    public class ListResponseHandler implements ResponseListener
    {
        @Override
        public void onResponse(SyncClient.SyncResponse response) {
            if (Integer.parseInt(response.mode) != 200) {
                return;
            }
            if (response.likeList != null) {
                for (int i = 0; i < response.likeList.length; i++) {
                    SyncClient.LikeEntry entry = response.likeList[i];
                    problemStore.setLikeCountByDocId(Integer.parseInt(entry.docId), Integer.parseInt(entry.likeCount));
                }
                problemStore.save();
            }
        }
    }

    ListScreen(LogicSketchGame game, int screenNumber)
    {
        super(game, screenNumber);
        rowHeight = 192;
        // 192 - 18 = 174, leaving a 9-pixel margin on each side of the thumbnail inside a row.
        thumbSize = rowHeight - 18;
        pageSize = 10;
        scrollVelocity = 0;
        problemCount = 0;
        currentPage = 0;
        nextPage = 1;
        prevPage = 2;
        pageOffset = 0;
        transitioning = false;
        popupShown = false;
        deletePopupShown = false;
        // All fields that buildUi reads (sizes, page roles, the queue and the store) must be set
        // before it is called.
        likeDocIds = new ArrayList();
        problemStore = new ProblemStore();
        buildUi();
    }

    // Refills the rows of the page that was moved to the top (first) or to the bottom of the three scroll groups.
    private void fillPage(boolean first)
    {
        int page = currentPage;
        int offset = 0;

        if (!first)
        {
            page = prevPage;
            // The prevPage group shows the third page of the window, so its rows start two pages
            // after pageOffset.
            offset = pageSize * 2;
        }

        for (int i = 0; i < pageSize; ++i)
        {
            // Slots past the end of the list are hidden and their images cleared, so no problem
            // from an earlier fill stays visible.
            if (pageOffset + i + offset >= problemCount)
            {
                listBgs[page][i].getImage().setVisible(false);
                thumbs[page][i].clearContent();
                titleLabels[page][i].clearContent();
                trashButtons[page][i].getImage().setVisible(false);
                likeIcons[page][i].getImage().setVisible(false);
                continue;
            }

            int id = pageOffset + i + offset;

            if (problemStore.isLocal(id)) {
                trashButtons[page][i].getImage().setVisible(true);
                likeIcons[page][i].getImage().setVisible(false);
            }
            else {
                if (problemStore.getLikeCount(id) > 0) {
                    likeIcons[page][i].getImage().setVisible(true);
                } else {
                    likeIcons[page][i].getImage().setVisible(false);
                }
                trashButtons[page][i].getImage().setVisible(false);
                // Remote problems whose like count was last refreshed more than an hour ago
                // (3,600,000 ms) are queued for requestLikeCounts.
                if (problemStore.getTimestamp(id) < System.currentTimeMillis() - 1000 * 60 * 60) {
                    likeDocIds.add(problemStore.getDocId(id));
                }
            }

            thumbs[page][i].loadGrid(problemStore.getSize(id), problemStore.getParse(id));
            // Positions are relative to the group; row i sits at virtualHeight - (i + 2) *
            // rowHeight, leaving the top row of the screen to the create button.
            thumbs[page][i].setPosition(9, virtualHeight - ((i + 2) * rowHeight) + 9);
            thumbs[page][i].setSquareSize(thumbSize);
            listBgs[page][i].getImage().setVisible(true);
            problemIds[page][i] = pageOffset + i + offset;
            titleLabels[page][i].setRegion(LogicSketchGame.platform.createResultTexture(problemStore.getTitle(id), problemStore.getAnswer(id), " ", problemStore.getSize(id), 40, problemStore.getLikeCount(id)));
            titleLabels[page][i].setPosition(190, virtualHeight - (i + 2) * rowHeight);
        }
        // Sends any stale like counts queued by this fill in one request.
        requestLikeCounts();
        // Lets scroll start the next rotation.
        transitioning = false;
    }

    /**
     * Moves the three groups by amount (positive moves them up), rotates a group from one end of
     * the window to the other when the view nears it, then clamps at both ends of the list.
     */
    private void scroll(float amount)
    {
        // With eight or fewer problems the list does not move at all.
        if (problemCount <= pageSize - 2 )
        {
            return;
        }

        for (int i = 0; i < 3; ++i)
        {
            scrollGroups[i].moveBy(0, amount);
        }

        // Moving back one page: the bottom group (prevPage) becomes currentPage, is placed one
        // page above the old current group, and fillPage(true) loads pageOffset..+9 into it on the
        // next frame.
        if (pageOffset > 0 && scrollGroups[nextPage].getY() < -virtualHeight / 2 - rowHeight)
        {
            if (!transitioning)
            {
                transitioning = true;
                pageOffset -= pageSize;
                int temp = prevPage;
                prevPage = nextPage;
                nextPage = currentPage;
                currentPage = temp;
                scrollGroups[currentPage].setY(scrollGroups[nextPage].getY() + pageSize * rowHeight);
                Gdx.app.postRunnable(new Runnable() {
                    public void run() {
                        fillPage(true);
                    }
                });
            }
        }
        else if (pageOffset < maxPageOffset && scrollGroups[nextPage].getY() > pageSize * rowHeight - virtualHeight / 2 - rowHeight && !transitioning)
        {
            transitioning = true;
            pageOffset += pageSize;
            int temp = currentPage;
            currentPage = nextPage;
            nextPage = prevPage;
            prevPage = temp;
            scrollGroups[prevPage].setY(scrollGroups[nextPage].getY() - pageSize * rowHeight);
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    fillPage(false);
                }
            });
        }

        // At the first page, pulling past the first row snaps all three groups back to their
        // starting positions 0, -1920 and -3840.
        if (pageOffset == 0 && scrollGroups[currentPage].getY() < 0) {
                scrollGroups[currentPage].setY(0);
                scrollGroups[nextPage].setY(-pageSize * rowHeight);
                scrollGroups[prevPage].setY(-pageSize * rowHeight * 2);
        }
        else if (pageOffset == maxPageOffset) {
            // Pixel height from each group's first row to the end of the list. With 45 problems at
            // offset 20: current 25 * 192 = 4800, next 15 * 192 = 2880, prev 5 * 192 = 960, so the
            // middle branch clamps the prevPage group.
            int currentPageMaxBoundary = (problemCount- pageOffset) * rowHeight;
            int nextPageMaxBoundary = (problemCount- pageOffset - pageSize) * rowHeight;
            int prevPageMaxBoundary = (problemCount- pageOffset - pageSize * 2) * rowHeight;

            // The branch is picked by which group holds the last row. A group's Y is capped at
            // rows * rowHeight - virtualHeight + 2 * rowHeight, which stops the last row's bottom
            // edge one rowHeight above the bottom of the screen; the other two groups are
            // re-stacked around it.
            if (pageSize * rowHeight > currentPageMaxBoundary) {
                if (scrollGroups[currentPage].getY() > currentPageMaxBoundary - virtualHeight + rowHeight * 2) {
                    scrollGroups[currentPage].setY(currentPageMaxBoundary - virtualHeight + rowHeight * 2);
                    scrollGroups[nextPage].setY(scrollGroups[currentPage].getY() - pageSize * rowHeight);
                    scrollGroups[prevPage].setY(scrollGroups[nextPage].getY() - pageSize * rowHeight);
                }
            }
            else if (pageSize * rowHeight <= nextPageMaxBoundary) {
                if (scrollGroups[prevPage].getY() > prevPageMaxBoundary - virtualHeight + rowHeight * 2) {
                    scrollGroups[prevPage].setY(prevPageMaxBoundary - virtualHeight + rowHeight * 2);
                    scrollGroups[nextPage].setY(scrollGroups[prevPage].getY() + pageSize * rowHeight);
                    scrollGroups[currentPage].setY(scrollGroups[nextPage].getY() + pageSize * rowHeight);
                }
            }
            else if (scrollGroups[nextPage].getY() > nextPageMaxBoundary - virtualHeight + rowHeight * 2) {
                    scrollGroups[nextPage].setY(nextPageMaxBoundary - virtualHeight + rowHeight * 2);
                    scrollGroups[currentPage].setY(scrollGroups[nextPage].getY() + pageSize * rowHeight);
                    scrollGroups[prevPage].setY(scrollGroups[nextPage].getY() - pageSize * rowHeight);
                }
        }
    }

    private void buildUi()
    {
        // The atlas is kept in a field because dispose must release it.
        atlas = new TextureAtlas(Gdx.files.internal("createlistscreen.txt"));
        TextureImage bg = new TextureImage(atlas, "whitebg", 0, 0);

        bg.getImage().setSize(virtualWidth, virtualHeight);
        stage.addActor(bg.getImage());

        // Read once; creating or deleting a problem opens a new ListScreen instead of updating
        // this count.
        problemCount = problemStore.size();
        scrollGroups = new Group[3];
        scrollGroups[0] = new Group();
        scrollGroups[1] = new Group();
        scrollGroups[2] = new Group();

        scrollGroups[1].setPosition(0, -pageSize * rowHeight);
        scrollGroups[2].setPosition(0, -pageSize * rowHeight * 2);

        Preferences pref = Gdx.app.getPreferences("lspluspref");

        soundOn = pref.getBoolean("bsound", true);
        pageOffset = pref.getInteger("pagetopnumbercreate",0);
        // Subtracting three pages (or two when a partial page exists) makes the window of three
        // groups end at the last problem; lists shorter than three pages give a negative result,
        // clamped to 0 below.
        maxPageOffset = problemCount % pageSize == 0? problemCount / pageSize - 3 : problemCount / pageSize - 2;
        maxPageOffset *= pageSize;
        if (maxPageOffset < 0) {
            maxPageOffset = 0;
        }
        // A saved offset past the last window (the list got shorter) starts at that window.
        if (pageOffset > maxPageOffset) {
            pageOffset = maxPageOffset;
        }
        pref.getFloat("scrollycreate", -192.0f);

        titleLabels = new GridImage[3][pageSize];
        thumbs = new GridImage[3][pageSize];
        problemIds = new int[3][pageSize];
        listBgs = new TextureImage[3][pageSize];
        trashButtons = new TextureImage[3][pageSize];
        likeIcons = new TextureImage[3][pageSize];
        popupGroup = new Group();
        deletePopupGroup = new Group();

        for (int group = 0; group < 3; ++group) {
            for (int i = 0; i < pageSize; ++i) {
                // Same index as id below: group g of the window starts g pages after pageOffset.
                int problemId = pageOffset + group * pageSize + i;

                listBgs[group][i] = new TextureImage(atlas, "listbg", 0, virtualHeight - rowHeight * (i + 2));
                problemIds[group][i] = problemId;
                // Copied into finals so each listener reads problemIds for its own slot rather
                // than a fixed problem.
                final int bgGroup = group;
                final int bgIndex = i;

                listBgs[group][i].getImage().addListener(new ActorGestureListener() {
                    @Override
                    public void pan(InputEvent event, float x, float y, float amountX, float amountY) {
                        scroll(amountY);
                    }

                    @Override
                    public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                        // The fling speed is scaled down to a per-frame amount that update applies
                        // and decays.
                        scrollVelocity = velocityY * 0.07f;
                    }

                    @Override
                    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        // Any new touch on a row stops a running fling.
                        scrollVelocity = 0;
                    }

                    @Override
                    public void tap(InputEvent event, float x, float y, int count, int button) {
                        super.tap(event, x, y, count, button);
                        selectedId = problemIds[bgGroup][bgIndex];

                        // Local problems (doc id 0) open in the editor; remote ones show a preview
                        // popup with their like count. popupImage and popupText are created later
                        // in buildUi, which is finished before any tap can arrive.
                        if (problemStore.isLocal(selectedId)) {
                            openEditScreen();
                        }
                        else {
                            popupShown = true;
                            popupImage.loadGrid(problemStore.getSize(selectedId), problemStore.getParse(selectedId));
                            popupImage.setPosition(115, 710);
                            popupImage.setSquareSize(850);
                            popupGroup.setVisible(true);
                            popupText.setRegion(LogicSketchGame.platform.createBlackTextTexture(problemStore.getLikeCount(selectedId) + " ", 45));
                            popupText.setPosition(200, 1580);
                            popupText.setVisible(true);
                        }
                    }
                });
                scrollGroups[group].addActor(listBgs[group][i].getImage());

                likeIcons[group][i] = new TextureImage(atlas, "likecntyet");
                // Sits 150 pixels above the bottom of its row.
                likeIcons[group][i].getImage().setPosition(192, listBgs[group][i].getImage().getY() + 150);
                scrollGroups[group].addActor(likeIcons[group][i].getImage());

                GridImage grid;

                if (problemId < problemCount) {
                    grid = new GridImage(problemStore.getSize(problemId), problemStore.getParse(problemId));
                }
                else {
                    // Slots past the end of the list get an empty size-10 grid so every slot holds
                    // a thumbnail that fillPage can reload.
                    grid = new GridImage(10, null);
                }

                grid.setPosition(9, virtualHeight - rowHeight * (i + 2) + 9);
                grid.setSquareSize(thumbSize);
                thumbs[group][i] = grid;
                scrollGroups[group].addActor(thumbs[group][i]);
                trashButtons[group][i] = new TextureImage(atlas, "trashcan", virtualWidth - (90 + 60), virtualHeight - rowHeight * (i + 2) + 30);
                final int trashGroup = group;
                final int trashIndex = i;
                trashButtons[group][i].getImage().addListener(new ActorGestureListener() {
                    @Override
                    public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        super.touchDown(event, x, y, pointer, button);
                        if (soundOn) {
                            LogicSketchGame.clickSound.play();
                        }
                        // Only selects the problem and opens the confirmation; deletion happens on
                        // the yes button.
                        selectedId = problemIds[trashGroup][trashIndex];
                        deletePopupShown = true;
                        deletePopupGroup.setVisible(true);

                        String msg = "delete data?";
                        if (isKorean) {
                            msg = "삭제 하시겠습니까?";
                        }
                        popupText.setRegion(LogicSketchGame.platform.createBlackTextTexture(msg, 40));
                        popupText.setPosition(0, 1300);
                        popupText.setCenterX(virtualWidth / 2);
                        popupText.setVisible(true);
                    }
                });

                int id = pageOffset + i + group * pageSize;
                GridImage label;

                if (id < problemCount) {
                    label = new GridImage(LogicSketchGame.platform.createResultTexture(problemStore.getTitle(id), problemStore.getAnswer(id), " ", problemStore.getSize(id), 40, problemStore.getLikeCount(id)));
                    if (problemStore.isLocal(id)) {
                        trashButtons[group][i].getImage().setVisible(true);
                        likeIcons[group][i].getImage().setVisible(false);
                    }
                    else {
                        if (problemStore.getLikeCount(id) > 0) {
                            likeIcons[group][i].getImage().setVisible(true);
                        } else {
                            likeIcons[group][i].getImage().setVisible(false);
                        }

                        trashButtons[group][i].getImage().setVisible(false);
                        // Remote problems whose like count was last refreshed over an hour ago are
                        // queued, as in fillPage.
                        if (problemStore.getTimestamp(id) < System.currentTimeMillis() - 1000 * 60 * 60) {
                            likeDocIds.add(problemStore.getDocId(id));
                        }
                    }
                }
                else {
                    likeIcons[group][i].getImage().setVisible(false);
                    trashButtons[group][i].getImage().setVisible(false);
                    listBgs[group][i].getImage().setVisible(false);
                    // getLikeCount returns 0 for an index past the end, so this blank label is
                    // safe to build.
                    label = new GridImage(LogicSketchGame.platform.createResultTexture(" ", " ", " ", 0, 40, problemStore.getLikeCount(id)));
                }

                label.setPosition(190, virtualHeight - rowHeight * (i + 2));
                titleLabels[group][i] = label;

                scrollGroups[group].addActor(titleLabels[group][i]);
                scrollGroups[group].addActor(trashButtons[group][i].getImage());
            }
        }


        // Actor order sets draw order: groups over the background, the create button over the
        // groups, then the popups and popupText over everything.
        stage.addActor(scrollGroups[0]);
        stage.addActor(scrollGroups[1]);
        stage.addActor(scrollGroups[2]);
        TextureImage createButton;

        if (isKorean) {
            createButton = new TextureImage(atlas, "creategame", 0, virtualHeight - rowHeight);
        } else {
            createButton = new TextureImage(atlas, "creategameen", 0, virtualHeight - rowHeight);
        }
        createButton.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                // addProblem saves immediately, so the editor and any new list screen see the new
                // entry at index 0.
                problemStore.addProblem();
                selectedId = 0;

                openEditScreen();
            }
        });
        stage.addActor(createButton.getImage());
        // Restores the saved Y of the current group by scrolling from the start positions, which
        // also applies the same rotation and clamping as a drag.
        scroll(Gdx.app.getPreferences("lspluspref").getFloat("scrollyclist", 0.0f));
        TextureImage subPopupBg = new TextureImage(atlas, "popupextrabg", 0, 0);
        subPopupBg.getImage().setSize(virtualWidth, virtualHeight);
        popupGroup.addActor(subPopupBg.getImage());
        TextureImage popupBg = new TextureImage(atlas, "popupbg1", 64, 260);
        popupGroup.addActor(popupBg.getImage());
        popupImage = new GridImage();
        popupGroup.addActor(popupImage);
        TextureImage popupCloseButton = new TextureImage(atlas, "popbtnclose", 342, 300);
        popupCloseButton.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                popupShown = false;
                popupGroup.setVisible(false);
                popupText.setVisible(false);
            }
        });
        popupGroup.addActor(popupCloseButton.getImage());
        TextureImage popupHeartIcon = new TextureImage(atlas, "popiconheart", 120, 1580);
        popupGroup.addActor(popupHeartIcon.getImage());
        popupGroup.setVisible(false);
        stage.addActor(popupGroup);
        TextureImage deletePopupOverlay = new TextureImage(atlas, "popupextrabg");
        TextureImage deletePopupBg;

        deletePopupOverlay.getImage().setSize(virtualWidth, virtualHeight);
        deletePopupGroup.addActor(deletePopupOverlay.getImage());
        deletePopupBg = new TextureImage(atlas, "popupbg", 249, 1030);
        deletePopupGroup.addActor(deletePopupBg.getImage());

        // The two branches differ only in the atlas regions used for the yes and no buttons.
        if (isKorean)
        {
            TextureImage yesBtn = new TextureImage(atlas, "popupbtnyes", 307, 1100);
            yesBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    // This deletes the selected problem and then rebuilds the list screen.
                    deleteSelectedProblem();
                }
            });
            deletePopupGroup.addActor(yesBtn.getImage());
            TextureImage noBtn = new TextureImage(atlas, "popupbtnno", 569, 1100);

            noBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    // Closing without deleting also hides the prompt text.
                    deletePopupGroup.setVisible(false);
                    popupText.setVisible(false);
                    deletePopupShown = false;
                }
            });

            deletePopupGroup.addActor(noBtn.getImage());

        }
        else {
            TextureImage yesBtn = new TextureImage(atlas, "popupbtnyesen", 307, 1100);
            yesBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    deleteSelectedProblem();
                }
            });
            deletePopupGroup.addActor(yesBtn.getImage());
            TextureImage noBtn = new TextureImage(atlas, "popupbtnnoen", 569, 1100);
            noBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchDown(event, x, y, pointer, button);
                    deletePopupGroup.setVisible(false);
                    popupText.setVisible(false);
                    deletePopupShown = false;
                }
            });
            deletePopupGroup.addActor(noBtn.getImage());
        }

        deletePopupGroup.setVisible(false);
        stage.addActor(deletePopupGroup);
        // Created last so the text draws above both popups.
        popupText = new GridImage();
        popupText.setVisible(false);
        stage.addActor(popupText);
        // Sends the like-count requests queued while building the rows.
        requestLikeCounts();
    }

    private void deleteSelectedProblem() {
        // Removal is saved to the file by the store; scroll(0) then reapplies the clamps before
        // the position is saved.
        problemStore.removeProblem(selectedId);
        scroll(0);

        if (scrollGroups != null) {
            Preferences pref = Gdx.app.getPreferences("lspluspref");

            pref.putFloat("scrollyclist", scrollGroups[currentPage].getY());
            pref.putInteger("pagetopnumbercreate", pageOffset);
            pref.flush();
        }
        // The new ListScreen reloads the store from the file and restores the saved scroll
        // position.
        game.setScreen(new ListScreen(game, screenNumber + 1));
    }

    /**
     * Saves the list position so returning to the list restores it, then opens the editor for
     * selectedId.
     */
    private void openEditScreen() {
        if (scrollGroups != null) {
            Preferences pref = Gdx.app.getPreferences("lspluspref");

            pref.putFloat("scrollyclist", scrollGroups[currentPage].getY());
            pref.putInteger("pagetopnumbercreate", pageOffset);
            pref.flush();
        }

        game.setScreen(new PuzzleEditScreen(game, selectedId, screenNumber + 1));
    }

    // Requests fresh like counts for the queued documents.
    private void requestLikeCounts() {
        // Builds one request shaped {"type":"getlike","doclist":[{"docid":n},...]}, emptying the
        // queue; nothing is sent when it is empty.
        if (likeDocIds.size() > 0) {
            JsonArray docIds = new JsonArray();

            while (likeDocIds.size() > 0) {
                JsonObject doc = new JsonObject();

                doc.addProperty("docid", likeDocIds.get(0));
                docIds.add(doc);
                likeDocIds.remove(0);

            }
            JsonObject request = new JsonObject();

            request.addProperty("type", "getlike");
            request.add("doclist", docIds);
            new SyncClient(new ListResponseHandler()).send(request);
        }

    }

    @Override
    public void update(float delta)
    {
        super.update(delta);

        // A fling decays per frame, not per second, since delta is not used. Starting at 140, 140
        // * 0.9^n drops below 10 after 26 frames, when the velocity is zeroed.
        if (scrollVelocity != 0)
        {
            scroll(scrollVelocity);
            scrollVelocity *= 0.9f;

            if (scrollVelocity < 10 && scrollVelocity > -10)
            {
                scrollVelocity = 0;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // An open popup is closed first; only with no popup open does back save the position and
        // return to the main menu.
        if (popupShown) {
            popupShown = false;
            popupGroup.setVisible(false);
        }
        else if (deletePopupShown) {
            deletePopupShown = false;
            deletePopupGroup.setVisible(false);
        }
        else {
            if (scrollGroups != null) {
                Preferences pref = Gdx.app.getPreferences("lspluspref");

                pref.putFloat("scrollyclist", scrollGroups[currentPage].getY());
                pref.putInteger("pagetopnumbercreate", pageOffset);
                pref.flush();
            }
            game.setScreen(new MainMenuScreen(game, screenNumber + 1));
            return;
        }
        // Reached only after a popup was closed, and hides its text.
        popupText.setVisible(false);
    }

    @Override
    public void dispose() {
        super.dispose();
        atlas.dispose();
    }
}
