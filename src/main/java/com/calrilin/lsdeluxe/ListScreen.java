package com.calrilin.lsdeluxe;

import java.util.ArrayList;

class ListScreen
    extends BaseScreen
{
    private int selectedId;
    private final int pageSize;
    private GridImage titleLabels[][];
    private GridImage thumbs[][];
    private int problemIds[][];
    private Boolean transitioning;
    private int pageOffset;
    private int maxPageOffset;
    private TextureImage listBgs[][];
    private float scrollVelocity;
    private int nextPage;
    private int currentPage;
    private int prevPage;
    private com.badlogic.gdx.f.a.e scrollGroups[];
    private ProblemStore problemStore;
    private int problemCount;
    private TextureImage trashButtons[][];
    private TextureImage likeButtons[][];
    private Boolean popupShown;
    private com.badlogic.gdx.f.a.e popupGroup;
    private GridImage popupText;
    private GridImage popupImage;
    private final int rowHeight;
    private final int labelWidth;
    private com.badlogic.gdx.f.a.e deletePopupGroup;
    private Boolean deletePopupShown;
    private ArrayList<Integer> likeDocIds;

    /**
     * Applies like counts returned by the server; any mode other than 200 leaves the store
     * unchanged.
     */
    public class ListResponseHandler implements ResponseListener
    {
        @Override
        public void onResponse(SyncClient.SyncResponse response_) {
            if (Integer.parseInt(response_.mode) != 200) {
                return;
            }
            // Counts are written into memory one at a time and then saved to disk once at the end,
            // rather than once per entry.
            if (response_.likeList != null) {
                for (int i = 0; i < response_.likeList.length; i++) {
                    SyncClient.LikeEntry entry = response_.likeList[i];
                    problemStore.setLikeCountByDocId(Integer.parseInt(entry.docId), Integer.parseInt(entry.likeCount));
                }
                problemStore.save();
            }
        }
    }

    /**
     * Row height 192 and a thumbnail width of 174 (192 minus 18) fix the layout; ten rows make a
     * page, and three pages are kept in play.
     */
    ListScreen(LogicSketchGame game_, int screenNumber_)
    {
        super(game_, screenNumber_);
        rowHeight = 192;
        labelWidth = rowHeight - 18;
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
        likeDocIds = new ArrayList();
        problemStore = new ProblemStore();
        buildUi();
    }

    // Refills the rows of the page that was moved to the top (first) or to the bottom of the three scroll groups.
    private void fillPage(boolean first)
    {
        int pushDown = currentPage;
        int offset = 0;

        // The top page shows the rows starting at pageOffset. The bottom page is two pages further
        // on, so it starts at pageOffset plus 20.
        if (!first)
        {
            pushDown = prevPage;
            offset = pageSize * 2;
        }

        for (int i = 0; i < pageSize; ++i)
        {
            // Rows past the last problem get hidden instead of filled, so a short final page shows
            // no stale rows.
            if (pageOffset + i + offset >= problemCount)
            {
                listBgs[pushDown][i].getImage().a(false);
                thumbs[pushDown][i].C();
                titleLabels[pushDown][i].C();
                trashButtons[pushDown][i].getImage().a(false);
                likeButtons[pushDown][i].getImage().a(false);
                continue;
            }

            int id = pageOffset + i + offset;

            if (problemStore.isLocal(id)) {
                trashButtons[pushDown][i].getImage().a(true);
                likeButtons[pushDown][i].getImage().a(false);
            }
            else {
                if (problemStore.getLikeCount(id) > 0) {
                    likeButtons[pushDown][i].getImage().a(true);
                } else {
                    likeButtons[pushDown][i].getImage().a(false);
                }
                trashButtons[pushDown][i].getImage().a(false);
                // Remote problems whose like count was last refreshed more than an hour ago
                // (3,600,000 ms) are queued for sendLikes.
                if (problemStore.getTimestamp(id) < System.currentTimeMillis() - 1000 * 60 * 60) {
                    likeDocIds.add(problemStore.getDocId(id));
                }
            }

            thumbs[pushDown][i].loadGrid(problemStore.getSize(id), problemStore.getParse(id));
            thumbs[pushDown][i].setPosition(9, virtualHeight - ((i + 2) * rowHeight) + 9);
            thumbs[pushDown][i].setSquareSize(labelWidth);
            listBgs[pushDown][i].getImage().a(true);
            // The id has to be stored here because the row's tap handler reads problemIds rather
            // than recomputing it from pageOffset.
            problemIds[pushDown][i] = pageOffset + i + offset;
            titleLabels[pushDown][i].setTexture(LogicSketchGame.Messages.createListLabel(problemStore.getTitle(id), problemStore.getAnswer(id), " ", problemStore.getSize(id), 40, problemStore.getLikeCount(id)));
            titleLabels[pushDown][i].setPosition(190, virtualHeight - (i + 2) * rowHeight);
        }
        sendLikes();
        // This clears the flag that scroll set, so the next page swap cannot begin until this
        // refill has run.
        transitioning = false;
    }

    private void scroll(float amount)
    {
        // With eight problems or fewer, everything fits and scrolling is turned off.
        if (problemCount <= pageSize - 2 )
        {
            return;
        }

        com.badlogic.gdx.f.a.e group;


        // All three groups move together; each page group is 1920 units tall, which is ten rows of
        // 192.
        for (int i = 0; i < 3; ++i)
        {
            group = scrollGroups[i];
            group.b(0, amount);
        }

        // Scrolling back up past the threshold rotates the three indices so that the old bottom
        // page is moved above the others and refilled as the new top.
        if (pageOffset > 0 && scrollGroups[nextPage].l() < -virtualHeight / 2 - rowHeight)
        {
            if (!transitioning)
            {
                transitioning = true;
                pageOffset -= pageSize;
                int temp = prevPage;
                prevPage = nextPage;
                nextPage = currentPage;
                currentPage = temp;
                // The recycled group is placed exactly one page height (1920) above its neighbour
                // to keep the strip seamless.
                scrollGroups[currentPage].c(scrollGroups[nextPage].l() + 1920);
                // The refill is posted to run later, outside this input or update call. The
                // transitioning flag blocks any further swap until that refill has run.
                com.badlogic.gdx.g.a.a(new Runnable() {
                    public void run() {
                        fillPage(true);
                    }
                });
            }
        }
        else if (pageOffset < maxPageOffset && scrollGroups[nextPage].l() > 1920 - virtualHeight / 2 - rowHeight && !transitioning)
        {
            transitioning = true;
            pageOffset += pageSize;
            int temp = currentPage;
            currentPage = nextPage;
            nextPage = prevPage;
            prevPage = temp;
            scrollGroups[prevPage].c(scrollGroups[nextPage].l() - 1920);
            com.badlogic.gdx.g.a.a(new Runnable() {
                public void run() {
                    fillPage(false);
                }
            });
        }

        // At the first page, scrolling past the top snaps the three groups back to 0, -1920 and
        // -3840.
        if (pageOffset == 0 && scrollGroups[currentPage].l() < 0) {
                scrollGroups[currentPage].c(0);
                scrollGroups[nextPage].c(-1920);
                scrollGroups[prevPage].c(-3840);
        }
        else if (pageOffset == maxPageOffset) {
            int pushDown = currentPage;
            int nextPushDown = nextPage;
            int prevPushDown = prevPage;
            int pos0 = (problemCount- pageOffset) * rowHeight;
            int pos2 = (problemCount- pageOffset - pageSize) * rowHeight;
            int pos4 = (problemCount- pageOffset - pageSize * 2) * rowHeight;

            // Which page holds the last row decides which group is clamped; the other groups are
            // then repositioned 1920 apart from it.
            if (1920 > pos0) {
                if (scrollGroups[pushDown].l() > pos0 - virtualHeight + rowHeight * 2) {
                    scrollGroups[pushDown].c(pos0 - virtualHeight + rowHeight * 2);
                    scrollGroups[nextPushDown].c(scrollGroups[pushDown].l() - 1920);
                    scrollGroups[prevPushDown].c(scrollGroups[nextPushDown].l() - 1920);
                }
            }
            else if (1920 <= pos2) {
                if (scrollGroups[prevPushDown].l() > pos4 - virtualHeight + rowHeight * 2) {
                    scrollGroups[prevPushDown].c(pos4 - virtualHeight + rowHeight * 2);
                    scrollGroups[nextPushDown].c(scrollGroups[prevPushDown].l() + 1920);
                    scrollGroups[pushDown].c(scrollGroups[nextPushDown].l() + 1920);
                }
            }
            else if (scrollGroups[nextPushDown].l() > pos2 - virtualHeight + rowHeight * 2) {
                    scrollGroups[nextPushDown].c(pos2 - virtualHeight + rowHeight * 2);
                    scrollGroups[pushDown].c(scrollGroups[nextPushDown].l() + 1920);
                    scrollGroups[prevPushDown].c(scrollGroups[nextPushDown].l() - 1920);
                }
        }
    }

    private void buildUi()
    {
        com.badlogic.gdx.graphics.g2d.h atlas;
        atlas = new com.badlogic.gdx.graphics.g2d.h(com.badlogic.gdx.g.e.b("createlistscreen.txt"));
        TextureImage bg = new TextureImage(atlas, "whitebg", 0, 0);

        bg.getImage().c(virtualWidth, virtualHeight);
        TextureImage.addToStage(bg.getImage());

        problemCount = problemStore.size();
        scrollGroups = new com.badlogic.gdx.f.a.e[3];
        scrollGroups[0] = new com.badlogic.gdx.f.a.e();
        scrollGroups[1] = new com.badlogic.gdx.f.a.e();
        scrollGroups[2] = new com.badlogic.gdx.f.a.e();

        scrollGroups[1].a(0, -1920);
        scrollGroups[2].a(0, -3840);

        com.badlogic.gdx.n pref = com.badlogic.gdx.g.a.a("lspluspref");

        paused = pref.b("bsound", true);
        pageOffset = pref.b("pagetopnumbercreate",0);
        // maxPageOffset is the pageOffset of the last window of three pages. For 25 problems it is
        // (2 - 2) * 10 = 0, and for 40 it is (4 - 3) * 10 = 10. Values below zero are clamped to
        // zero.
        maxPageOffset = problemCount % pageSize == 0? problemCount / pageSize - 3 : problemCount / pageSize - 2;
        maxPageOffset *= pageSize;
        if (maxPageOffset < 0) {
            maxPageOffset = 0;
        }
        // This reads a preference and discards the result; it has no effect on state.
        pref.b("scrollycreate", -192.0f);

        titleLabels = new GridImage[3][pageSize];
        thumbs = new GridImage[3][pageSize];
        problemIds = new int[3][pageSize];
        listBgs = new TextureImage[3][pageSize];
        trashButtons = new TextureImage[3][pageSize];
        likeButtons = new TextureImage[3][pageSize];
        popupGroup = new com.badlogic.gdx.f.a.e();
        deletePopupGroup = new com.badlogic.gdx.f.a.e();

        for (int group = 0; group < 3; ++group) {
            for (int i = 0; i < pageSize; ++i) {
                // Each group initially shows the ten consecutive problems starting at pageOffset
                // plus group times 10.
                int id_ = pageOffset + group * pageSize + i;

                listBgs[group][i] = new TextureImage(atlas, "listbg", 0, virtualHeight - rowHeight * (i + 2));
                problemIds[group][i] = id_;
                final int bgGroup = group;
                final int bgIndex = i;

                listBgs[group][i].getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                    @Override
                    public void a(com.badlogic.gdx.f.a.f event, float x, float y, float amountX, float amountY) {
                        scroll(amountY);
                    }

                    @Override
                    public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer) {
                        scrollVelocity = y * 0.07f;
                    }

                    @Override
                    public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                        scrollVelocity = 0;
                    }

                    @Override
                    public void c(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                        super.c(event, x, y, pointer, button);
                        // The id is looked up when the row is tapped, so rows that fillPage
                        // refilled open the problem they currently show.
                        selectedId = problemIds[bgGroup][bgIndex];

                        if (problemStore.isLocal(selectedId)) {
                            openSolveGame();
                        }
                        else {
                            popupShown = true;
                            popupImage.loadGrid(problemStore.getSize(selectedId), problemStore.getParse(selectedId));
                            popupImage.setPosition(115, 710);
                            popupImage.setSquareSize(850);
                            popupGroup.a(true);
                            popupText.setTexture(LogicSketchGame.Messages.createText(problemStore.getLikeCount(selectedId) + " ", 45));
                            popupText.setPosition(200, 1580);
                            popupText.setDrawEnabled(true);
                        }
                    }
                });
                // The background row is added to the group first so that the thumbnail, label and
                // buttons are drawn on top of it.
                scrollGroups[group].c(listBgs[group][i].getImage());

                likeButtons[group][i] = new TextureImage(atlas, "likecntyet");
                likeButtons[group][i].getImage().a(192, listBgs[group][i].getImage().l() + 150);
                scrollGroups[group].c(likeButtons[group][i].getImage());

                GridImage grid;

                if (id_ < problemCount) {
                    grid = new GridImage(problemStore.getSize(id_), problemStore.getParse(id_));
                }
                else {
                    // Placeholder grid for rows that have no problem; fillPage later loads real
                    // data into it.
                    grid = new GridImage(10, null);
                }

                grid.setPosition(9, virtualHeight - rowHeight * (i + 2) + 9);
                grid.setSquareSize(labelWidth);
                thumbs[group][i] = grid;
                scrollGroups[group].c(thumbs[group][i]);
                trashButtons[group][i] = new TextureImage(atlas, "trashcan", virtualWidth - (90 + 60), virtualHeight - rowHeight * (i + 2) + 30);
                final int rowIdx = group;
                final int colIdx = i;
                trashButtons[group][i].getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                    @Override
                    public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                        super.a(event, x, y, pointer, button);
                        if (paused) {
                            LogicSketchGame.SoundPlayer.a();
                        }
                        selectedId = problemIds[rowIdx][colIdx];
                        deletePopupShown = true;
                        deletePopupGroup.a(true);

                        String msg = "delete data?";
                        if (isKorean) {
                            msg = "삭제 하시겠습니까?";
                        }
                        popupText.setTexture(LogicSketchGame.Messages.createText(msg, 40));
                        popupText.setPosition(0, 1300);
                        popupText.setCenterX(virtualWidth / 2);
                        popupText.setDrawEnabled(true);
                    }
                });

                int id = pageOffset + i + group * pageSize;
                GridImage labels;

                if (id < problemCount) {
                    labels = new GridImage(LogicSketchGame.Messages.createListLabel(problemStore.getTitle(id), problemStore.getAnswer(id), " ", problemStore.getSize(id), 40, problemStore.getLikeCount(id)));
                    if (problemStore.isLocal(id)) {
                        trashButtons[group][i].getImage().a(true);
                        likeButtons[group][i].getImage().a(false);
                    }
                    else {
                        if (problemStore.getLikeCount(id) > 0) {
                            likeButtons[group][i].getImage().a(true);
                        } else {
                            likeButtons[group][i].getImage().a(false);
                        }

                        trashButtons[group][i].getImage().a(false);
                        if (problemStore.getTimestamp(id) < System.currentTimeMillis() - 1000 * 60 * 60) {
                            likeDocIds.add(problemStore.getDocId(id));
                        }
                    }
                }
                else {
                    likeButtons[group][i].getImage().a(false);
                    trashButtons[group][i].getImage().a(false);
                    listBgs[group][i].getImage().a(false);
                    // Empty rows still get a label object; getLikeCount returns 0 when the index
                    // is out of range, so this call cannot fail.
                    labels = new GridImage(LogicSketchGame.Messages.createListLabel(" ", " ", " ", 0, 40, problemStore.getLikeCount(id)));
                }

                labels.setPosition(190, virtualHeight - rowHeight * (i + 2));
                titleLabels[group][i] = labels;

                scrollGroups[group].c(titleLabels[group][i]);
                scrollGroups[group].c(trashButtons[group][i].getImage());
            }
        }


        TextureImage.addToStage(scrollGroups[0]);
        TextureImage.addToStage(scrollGroups[1]);
        TextureImage.addToStage(scrollGroups[2]);
        TextureImage createButton;

        if (isKorean) {
            createButton = new TextureImage(atlas, "creategame", 0, virtualHeight - rowHeight);
        } else {
            createButton = new TextureImage(atlas, "creategameen", 0, virtualHeight - rowHeight);
        }
        createButton.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
            @Override
            public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                super.a(event, x, y, pointer, button);
                problemStore.addProblem();
                // addProblem inserts the new problem at index 0, so that is the index to open.
                selectedId = 0;

                openSolveGame();
            }
        });
        TextureImage.addToStage(createButton.getImage());
        // This restores the saved scroll position. The groups must already exist and be filled
        // before it runs.
        scroll(com.badlogic.gdx.g.a.a("lspluspref").b("scrollyclist", 0.0f));
        TextureImage subPopupBg = new TextureImage(atlas, "popupextrabg", 0, 0);
        subPopupBg.getImage().c(virtualWidth, virtualHeight);
        popupGroup.c(subPopupBg.getImage());
        TextureImage popupBg = new TextureImage(atlas, "popupbg1", 64, 260);
        popupGroup.c(popupBg.getImage());
        popupImage = new GridImage();
        popupGroup.c(popupImage);
        TextureImage popupCloseButton = new TextureImage(atlas, "popbtnclose", 342, 300);
        popupCloseButton.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
            @Override
            public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                super.a(event, x, y, pointer, button);
                popupShown = false;
                popupGroup.a(false);
                popupText.setDrawEnabled(false);
            }
        });
        popupGroup.c(popupCloseButton.getImage());
        TextureImage popupHeartIcon = new TextureImage(atlas, "popiconheart", 120, 1580);
        popupGroup.c(popupHeartIcon.getImage());
        popupGroup.a(false);
        TextureImage.addToStage(popupGroup);
        TextureImage popupBg2 = new TextureImage(atlas, "popupextrabg");
        TextureImage popupBg3;

        popupBg2.getImage().c(virtualWidth, virtualHeight);
        deletePopupGroup.c(popupBg2.getImage());
        popupBg3 = new TextureImage(atlas, "popupbg", 249, 1030);
        deletePopupGroup.c(popupBg3.getImage());

        if (isKorean)
        {
            TextureImage yesBtn = new TextureImage(atlas, "popupbtnyes", 307, 1100);
            yesBtn.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                @Override
                public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                    super.a(event, x, y, pointer, button);
                    // Despite its name, openCreateGame deletes the selected problem and then
                    // rebuilds the list screen.
                    openCreateGame();
                }
            });
            deletePopupGroup.c(yesBtn.getImage());
            TextureImage noBtn = new TextureImage(atlas, "popupbtnno", 569, 1100);

            noBtn.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                @Override
                public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                    super.a(event, x, y, pointer, button);
                    deletePopupGroup.a(false);
                    popupText.setDrawEnabled(false);
                    deletePopupShown = false;
                }
            });

            deletePopupGroup.c(noBtn.getImage());

        }
        else {
            TextureImage yesBtn = new TextureImage(atlas, "popupbtnyesen", 307, 1100);
            yesBtn.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                @Override
                public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                    super.a(event, x, y, pointer, button);
                    openCreateGame();
                }
            });
            deletePopupGroup.c(yesBtn.getImage());
            TextureImage noBtn = new TextureImage(atlas, "popupbtnnoen", 569, 1100);
            noBtn.getImage().a(new com.badlogic.gdx.f.a.c.a_2() {
                @Override
                public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
                    super.a(event, x, y, pointer, button);
                    deletePopupGroup.a(false);
                    popupText.setDrawEnabled(false);
                    deletePopupShown = false;
                }
            });
            deletePopupGroup.c(noBtn.getImage());
        }

        deletePopupGroup.a(false);
        TextureImage.addToStage(deletePopupGroup);
        // popupText is created last, but the tap handlers that use it only run after buildUi has
        // returned.
        popupText = new GridImage();
        popupText.setDrawEnabled(false);
        TextureImage.addToStage(popupText);
        sendLikes();
    }

    private void openCreateGame() {
        // Removing the problem shifts every later index. A new ListScreen is built afterwards so
        // that all rows are remapped.
        problemStore.removeProblem(selectedId);
        scroll(0);

        if (scrollGroups != null) {
            com.badlogic.gdx.n pref = com.badlogic.gdx.g.a.a("lspluspref");

            // The scroll position and page offset are saved so that the next ListScreen reopens at
            // the same spot.
            pref.a("scrollyclist", scrollGroups[currentPage].l());
            pref.a("pagetopnumbercreate", pageOffset);
            pref.a();
        }
        game.a(new ListScreen(game, screenNumber + 1));
    }

    private void openSolveGame() {
        if (scrollGroups != null) {
            com.badlogic.gdx.n pref = com.badlogic.gdx.g.a.a("lspluspref");

            pref.a("scrollyclist", scrollGroups[currentPage].l());
            pref.a("pagetopnumbercreate", pageOffset);
            pref.a();
        }

        game.a(new PuzzleEditScreen(game, selectedId, screenNumber + 1));
    }

    // Requests fresh like counts for the queued documents.
    private void sendLikes() {
        if (likeDocIds.size() > 0) {
            com.google.gson.h docIds = new com.google.gson.h();

            // Every queued id goes into a single getlike request, and the queue is emptied so the
            // same ids are not sent twice.
            while (likeDocIds.size() > 0) {
                com.google.gson.n e = new com.google.gson.n();

                e.a("docid", likeDocIds.get(0));
                docIds.a(e);
                likeDocIds.remove(0);

            }
            com.google.gson.n request = new com.google.gson.n();

            request.a("type", "getlike");
            request.a("doclist", docIds);
            SyncClient client = new SyncClient(new ListResponseHandler());
            client.send(request);
        }

    }

    @Override
    public void update(float delta)
    {
        super.update(delta);

        if (scrollVelocity != 0)
        {
            scroll(scrollVelocity);
            // Velocity decays by 10% per frame and is zeroed once its magnitude drops below 10.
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

        // Back closes an open popup first and only leaves the screen when no popup is showing.
        if (popupShown) {
            popupShown = false;
            popupGroup.a(false);
        }
        else if (deletePopupShown) {
            deletePopupShown = false;
            deletePopupGroup.a(false);
        }
        else {
            if (scrollGroups != null) {
                com.badlogic.gdx.n pref = com.badlogic.gdx.g.a.a("lspluspref");

                pref.a("scrollyclist", scrollGroups[currentPage].l());
                pref.a("pagetopnumbercreate", pageOffset);
                pref.a();
            }
            game.a(new MainMenuScreen(game, screenNumber + 1));
            return;
        }
        // Only reached after a popup has been closed; it hides the shared popup text.
        popupText.setDrawEnabled(false);
    }
}
