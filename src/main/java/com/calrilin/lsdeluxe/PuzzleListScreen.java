package com.calrilin.lsdeluxe;

import com.badlogic.gdx.f.a.b_2;

import java.lang.reflect.Array;
import java.util.ArrayList;

class PuzzleListScreen extends BaseScreen
{
	private int totalPuzzles;
	private GridImage[][] titleLabels, detailLabels;
	private int listSize;

	private final int rowsPerPage = 10;
	private final int rowHeight = 192;
	private final int slotWidth = 174;
	private final int topOffset = 102;
	private int currentIndex = 0;
	private int nextIndex = 1;
	private int prevIndex = 2;
	private int pageTopNumber = 0;

	private int[][] slotDocIds; // 3 pages x 10 rows; each cell holds the list index shown in that row
	private int maxPageTop;
	
	private com.badlogic.gdx.f.a.e[] scrollPages;
	private com.badlogic.gdx.f.a.e popupGroup;
	private GridImage popupTitle;
	private GridImage[] popupTextLabels;
	private TextureImage[] popupHeartButtons;
	private TextureImage[][][] likeCounters;
	private TextureImage[][] listBackgrounds;
	private TextureImage[][] useHints;
	private TextureImage[][] trashButtons;
	
	private Boolean popupShown = false;
	private Boolean deletePopupShown = false;
	private int selectedDocId;
	private int trashDocId;
	private float scrollVelocity = 0.0F;
	private Boolean scrolling = false;
	
	private com.badlogic.gdx.graphics.g2d.h atlas;
	private GameList gameList;
	private com.badlogic.gdx.f.a.e deletePopup;
	
	private boolean refreshPending = false;
	private ArrayList<Integer> pendingLikeIds = new ArrayList<Integer>();
	
	PuzzleListScreen(final LogicSketchGame game, int screenNumber)
	{
		super(game, screenNumber);
	    atlas = new com.badlogic.gdx.graphics.g2d.h(com.badlogic.gdx.g.e.b("listscreen.txt"));

	    refreshPending = false;
	    
	    com.badlogic.gdx.n puzzlePref = com.badlogic.gdx.g.a.a("lspluspref");
	    listSize = puzzlePref.b("listcrtsize", 0);

	    paused = puzzlePref.b("bsound", true);
	    gameList = new GameList();
	    gameList.b(listSize);
		buildUi();
	}
	
	/**
	 * Refills one page after a swap. forward == true refills currentIndex with the first ten rows
	 * from pageTopNumber; otherwise it refills prevIndex with the ten rows starting 20 past
	 * pageTopNumber.
	 */
	private void refreshPage(boolean forward)
	{
		int pageIdx = currentIndex;
		int rowOffset;
		if (forward)
		{
			rowOffset = 0;
		}
		else
		{
			rowOffset = rowsPerPage * 2;
			pageIdx = prevIndex;
		}
		for(int rowIdx = 0; rowIdx < rowsPerPage; rowIdx++)
		{
			int docIdx = pageTopNumber + rowIdx + rowOffset;
			useHints[pageIdx][rowIdx].b().a(false);
			// Slots past the end of the list keep their previous slotDocIds value but have their
			// background, labels, like icons and trash button hidden, so they can no longer be
			// tapped.
			if (docIdx < totalPuzzles)
			{
				// Like counts older than an hour are queued for a refresh
				if (gameList.l(docIdx) < System.currentTimeMillis() - 60*60*1000)
				{
					pendingLikeIds.add(gameList.k(docIdx));
				}
				
				slotDocIds[pageIdx][rowIdx] = docIdx;
				
				String sizeText = " ";
				
				// The value of g selects how the row is drawn: 2 or more shows a title grid and
				// size text (3 also shows the hint marker), 1 and any other value show fixed atlas
				// images.
				if (gameList.g(docIdx) >= 2)
				{
					titleLabels[pageIdx][rowIdx].a(gameList.h(docIdx), gameList.i(docIdx));
					sizeText = gameList.f(docIdx);
					if (gameList.g(docIdx) == 3)
						useHints[pageIdx][rowIdx].b().a(true);
				}
				else if (gameList.g(docIdx) == 1)
				{
					titleLabels[pageIdx][rowIdx].a(atlas, "listplay");
				}
				else
				{
					titleLabels[pageIdx][rowIdx].a(atlas, "listnotplay");
				}
				
				titleLabels[pageIdx][rowIdx].a(9, virtualHeight - (rowIdx + 1) * rowHeight + 9 - topOffset);
				titleLabels[pageIdx][rowIdx].e(slotWidth);
				
				listBackgrounds[pageIdx][rowIdx].b().a(true);
				
				// The like icon is shown only when the count is above zero; the e flag chooses
				// between the two variants.
				if (gameList.j(docIdx) > 0)
				{
					if (gameList.e(docIdx) == true)
					{
						likeCounters[pageIdx][rowIdx][0].b().a(false);
						likeCounters[pageIdx][rowIdx][1].b().a(true);
					}
					else
					{
						likeCounters[pageIdx][rowIdx][0].b().a(true);
						likeCounters[pageIdx][rowIdx][1].b().a(false);
					}
				}
				else
				{
					likeCounters[pageIdx][rowIdx][0].b().a(false);
					likeCounters[pageIdx][rowIdx][1].b().a(false);
				}

				detailLabels[pageIdx][rowIdx].a(LogicSketchGame.toaster.createResultTexture(gameList.d(docIdx), sizeText, gameList.c(docIdx), gameList.h(docIdx), 40, gameList.j(docIdx)));
				detailLabels[pageIdx][rowIdx].a(190, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
			}
			else
			{
				listBackgrounds[pageIdx][rowIdx].b().a(false);
				titleLabels[pageIdx][rowIdx].C();
				detailLabels[pageIdx][rowIdx].C();
				likeCounters[pageIdx][rowIdx][0].b().a(false);
				likeCounters[pageIdx][rowIdx][1].b().a(false);
				trashButtons[pageIdx][rowIdx].b().a(false);
			}
		}
	
		// Like ids queued while filling the page are sent as one request and the queue is emptied.
		syncLikeStatus();

		scrolling = false;
	}
	
	// Three 10-row pages are recycled: once the middle page passes a threshold,
	// the far page is moved to the other end and refilled.
	private void scrollBy(float delta)
	{
		// Recycling needs more rows than fit on screen; with 8 or fewer puzzles the drag is
		// ignored entirely, so the pages never move and no page swap or clamping below can run.
		if (totalPuzzles > 8)
		{
			for (int s = 0; s < 3; s++)
			{
				scrollPages[s].b(0, delta);
			}
		}
		else
		{
			return;
		}
		
		// Each page is 10 rows x 192 px = 1920 px tall, which is why 1920 appears throughout as
		// the page stride. Thresholds are measured on the middle (next) page, so a swap fires only
		// after it has scrolled half a screen past its resting band.
		if (pageTopNumber > 0 && scrollPages[nextIndex].l() < -virtualHeight / 2 - topOffset)
		{
			// The scrolling flag blocks further swaps until the posted refreshPage has run and
			// cleared it; without it, repeated drag events in one frame would rotate the indices
			// several times before any page is refilled.
			if (!scrolling)
			{
				scrolling = true;
				// Scrolling back: the three indices rotate so the old prev page becomes current
				// and is moved 1920 px above the next page, then refilled with rows
				// pageTopNumber..pageTopNumber+9.
				pageTopNumber -= rowsPerPage;
				int oldPrev = prevIndex;
				prevIndex = nextIndex;
				nextIndex = currentIndex;
				currentIndex = oldPrev;
				scrollPages[currentIndex].c(scrollPages[nextIndex].l() + 1920.0F);
				// The refill is posted to run on the render thread after this event finishes, so
				// the rotated indices are already in place when refreshPage reads them.
				com.badlogic.gdx.g.a.a(new Runnable()
				{
					@Override
					public void run()
					{
						refreshPage(true);
					}
				});
			}
		}
		else if (pageTopNumber < maxPageTop && scrollPages[nextIndex].l() > 1920 - virtualHeight / 2 - topOffset)
		{
			if (!scrolling)
			{
				scrolling = true;
				// Scrolling forward: the old current page becomes prev, is moved 1920 px below the
				// next page and refilled with the rows two pages ahead (pageTopNumber + 20 ..
				// +29).
				pageTopNumber += rowsPerPage;
				int oldCurrent = currentIndex;
				currentIndex = nextIndex;
				nextIndex = prevIndex;
				prevIndex = oldCurrent;
				scrollPages[prevIndex].c(scrollPages[nextIndex].l() - 1920.0F);
				com.badlogic.gdx.g.a.a(new Runnable()
				{
					@Override
					public void run()
					{
						refreshPage(false);
					}
				});
			}			
		}
		
		// Clamp at the top of the list: with pageTopNumber at 0, the current page may not drop
		// below 0, and the other two pages are reset to their fixed offsets of -1920 and -3840.
		if (pageTopNumber == 0 && scrollPages[currentIndex].l() < 0)
		{
			scrollPages[currentIndex].c(0);
			scrollPages[nextIndex].c(-1920.0F);
			scrollPages[prevIndex].c(-3840.0F);
		}
		else if (pageTopNumber == maxPageTop)
		{
			// At the last page set, each value is the pixel height of the rows still present on
			// that page. For example, 45 puzzles give maxPageTop 20: 25 rows x 192 = 4800, then
			// 2880, then 960.
			int endPositionOnBottomPage = (totalPuzzles - maxPageTop) * rowHeight;
			int endPositionOnMiddlePage = (totalPuzzles - maxPageTop - rowsPerPage) * rowHeight;
			int endPositionOnTopPage = (totalPuzzles - maxPageTop - rowsPerPage * 2) * rowHeight;
			// The branches pick the page that holds the final row and clamp that page so the last
			// row stops at the bottom of the screen; the other two pages are then repositioned
			// 1920 px apart from it.
			if (1920 > endPositionOnBottomPage)
			{
				if (scrollPages[currentIndex].l() > endPositionOnBottomPage - virtualHeight + 576 - topOffset)
				{
					scrollPages[currentIndex].c(endPositionOnBottomPage - virtualHeight + 576 - topOffset);
					scrollPages[nextIndex].c(scrollPages[currentIndex].l() - 1920.0F);
					scrollPages[prevIndex].c(scrollPages[nextIndex].l() - 1920.0F);
				}
			}
			else if (1920 <= endPositionOnMiddlePage)
			{
				if (scrollPages[prevIndex].l() > endPositionOnTopPage - virtualHeight + 576 - topOffset)
				{
					scrollPages[prevIndex].c(endPositionOnTopPage - virtualHeight + 576 - topOffset);
					scrollPages[nextIndex].c(scrollPages[prevIndex].l() + 1920.0F);
					scrollPages[currentIndex].c(scrollPages[nextIndex].l() + 1920.0F);
				}
			}
			else
			{
				if (scrollPages[nextIndex].l() > endPositionOnMiddlePage - virtualHeight + 576 - topOffset)
				{
					scrollPages[nextIndex].c(endPositionOnMiddlePage - virtualHeight + 576 - topOffset);
					scrollPages[currentIndex].c(scrollPages[nextIndex].l() + 1920.0F);
					scrollPages[prevIndex].c(scrollPages[nextIndex].l() - 1920.0F);
				}	
			}
		}
	}
	
	private void sendLikeVote(boolean like)
	{
		com.badlogic.gdx.n puzzlePref = com.badlogic.gdx.g.a.a("lspluspref");
		com.google.gson.n jsonMessage = new com.google.gson.n();
		jsonMessage.a("type", "like");
		jsonMessage.a("uid", puzzlePref.a("uid"));
		jsonMessage.a("docid", Integer.valueOf(gameList.k(selectedDocId)));
		jsonMessage.a("like", like ? "plus" : "minus");
		new SyncClient(new ServerResponseHandler()).send(jsonMessage);
	}
	
	private void buildUi()
	{
		// Solid background fills the full screen
		TextureImage solidBg = new TextureImage(atlas, "whitebg", 0, 0);
		solidBg.b().c(virtualWidth, virtualHeight);
		TextureImage.addToStage(solidBg.b());
		
		totalPuzzles = gameList.a();
		
		com.badlogic.gdx.n puzzlePref = com.badlogic.gdx.g.a.a("lspluspref");
		
		scrollPages = new com.badlogic.gdx.f.a.e[3];
		scrollPages[0] = new com.badlogic.gdx.f.a.e();
		scrollPages[1] = new com.badlogic.gdx.f.a.e();
		scrollPages[2] = new com.badlogic.gdx.f.a.e();
		
		scrollPages[1].a(0, -1920.0F);
		scrollPages[2].a(0, -3840.0F);
		
		pageTopNumber = puzzlePref.b("pagetopnumber" + listSize, 0);
		// maxPageTop is the highest pageTopNumber for which the three pages still reach the end of
		// the list. For example, 45 puzzles give (4 - 2) * 10 = 20 and 40 puzzles give (4 - 3) *
		// 10 = 10. Small lists go negative and are clamped to 0.
		maxPageTop = (totalPuzzles % rowsPerPage == 0) ? (totalPuzzles / rowsPerPage - 3) * rowsPerPage : (totalPuzzles / rowsPerPage - 2) * rowsPerPage;
		if (maxPageTop < 0) maxPageTop = 0;
		
		// The saved scroll position for this list size is replayed through scrollBy once every
		// page has been built, so the same clamping rules are applied to it.
		float storedScrollY = puzzlePref.b("scrolly" + listSize, -102.0F);
		
		detailLabels = (GridImage[][]) Array.newInstance(GridImage.class, 3, 10);
		titleLabels = (GridImage[][]) Array.newInstance(GridImage.class, 3, 10);
		slotDocIds = (int[][]) Array.newInstance(int.class, 3, 10);
		listBackgrounds = (TextureImage[][]) Array.newInstance(TextureImage.class, 3, 10);
		likeCounters = (TextureImage[][][]) Array.newInstance(TextureImage.class, 3, 10, 2);
		useHints = (TextureImage[][]) Array.newInstance(TextureImage.class, 3, 10);
		trashButtons = (TextureImage[][]) Array.newInstance(TextureImage.class, 3, 10);
		
		for(int pageIdx = 0; pageIdx < 3; pageIdx++)
		{
			for (int rowIdx = 0; rowIdx < rowsPerPage; rowIdx++)
			{
				// On first build, slot (page, row) maps to pageTopNumber + page*10 + row. After
				// later swaps that mapping no longer holds, so slotDocIds is always the source of
				// truth for taps.
				int documentIdx = pageTopNumber + pageIdx * rowsPerPage + rowIdx;
				slotDocIds[pageIdx][rowIdx] = documentIdx;
				
				final int capPageIdx = pageIdx;
				final int capRowIdx = rowIdx;
				
				listBackgrounds[pageIdx][rowIdx] = new TextureImage(atlas, "listbg", 0, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
				listBackgrounds[pageIdx][rowIdx].b().a(new com.badlogic.gdx.f.a.c.a_2()
   				{
   					@Override
   					public void a(com.badlogic.gdx.f.a.f event, float x,
   							float y, float deltaX, float deltaY) {
   						scrollBy(deltaY);
   					}
   					@Override
   					public void a(com.badlogic.gdx.f.a.f event, float x, float y,
   							int pointer) {
   						// On release, a fling speed is set from y; act() applies it and decays it
   						// each frame.
   						scrollVelocity = y * 0.07f;
   					}
   					@Override
   					public void a(com.badlogic.gdx.f.a.f event, float x, float y,
   							int pointer, int button) {
   						scrollVelocity = 0;
   					}
   					@Override
   					public boolean a(b_2 target, float x, float y) {
   						super.a(target, x, y);
   						trashButtons[capPageIdx][capRowIdx].b().a(true);
   						return true;
   					}
   					@Override
   					public void c(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
   						super.c(event, x, y, pointer, button);
   						// Taps resolve the row through slotDocIds when the tap happens, because
   						// recycled pages show different rows over time.
   						selectedDocId = slotDocIds[capPageIdx][capRowIdx];
   						if (gameList.g(slotDocIds[capPageIdx][capRowIdx]) >= 2)
   						{
   							popupShown = true;
	    					popupTitle.a(gameList.h(slotDocIds[capPageIdx][capRowIdx]), gameList.i(slotDocIds[capPageIdx][capRowIdx]));
	    					popupTitle.a(115, 710);
	    					popupTitle.e(850);
	    					
	    					popupTextLabels[0].a(LogicSketchGame.toaster.createBlackTextTexture(gameList.d(slotDocIds[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[0].a(220, 600);
	    					popupTextLabels[1].a(LogicSketchGame.toaster.createBlackTextTexture(gameList.f(slotDocIds[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[1].a(220, 530);
	    					popupTextLabels[2].a(LogicSketchGame.toaster.createBlackTextTexture(gameList.c(slotDocIds[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[2].a(0, 1580);
	    					popupTextLabels[2].f(virtualWidth / 2);
	    					popupTextLabels[3].a(LogicSketchGame.toaster.createBlackTextTexture(gameList.j(slotDocIds[capPageIdx][capRowIdx]) + " ", 45));
	    					popupTextLabels[3].a(200, 1580);
	    					if (gameList.e(slotDocIds[capPageIdx][capRowIdx]) == true)
	    					{
	    						popupHeartButtons[0].b().a(false);
	    						popupHeartButtons[1].b().a(true);
	    					}
	    					else
	    					{
	    						popupHeartButtons[0].b().a(true);
	    						popupHeartButtons[1].b().a(false);
	    					}
	    					popupGroup.a(true);
   						}
   						else
   						{
   							openPuzzleScreen();
   						}
   					}
   				});
				scrollPages[pageIdx].c(listBackgrounds[pageIdx][rowIdx].b());
				
				useHints[pageIdx][rowIdx] = new TextureImage(atlas, "usehint", 194, virtualHeight - (rowIdx + 1) * rowHeight - topOffset + 100);
				useHints[pageIdx][rowIdx].b().f(0.6f);
				useHints[pageIdx][rowIdx].b().a(false);
				scrollPages[pageIdx].c(useHints[pageIdx][rowIdx].b());
				
				trashButtons[pageIdx][rowIdx] = new TextureImage(atlas, "trashcan");
				trashButtons[pageIdx][rowIdx].b().f(0.8f);
				trashButtons[pageIdx][rowIdx].b().a(virtualWidth - 120, listBackgrounds[pageIdx][rowIdx].b().l() + 39.0F);
				trashButtons[pageIdx][rowIdx].b().a(false);
				trashButtons[pageIdx][rowIdx].b().a(new com.badlogic.gdx.f.a.c.a_2()
				{
					@Override
					public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
						super.a(event, x, y, pointer, button);
						trashDocId = slotDocIds[capPageIdx][capRowIdx];
						deletePopupShown = true;
						deletePopup.a(true);
					}
				});
				scrollPages[pageIdx].c(trashButtons[pageIdx][rowIdx].b());
				
				likeCounters[pageIdx][rowIdx][0] = new TextureImage(atlas, "likecntyet");
				likeCounters[pageIdx][rowIdx][0].b().a(192.0F, listBackgrounds[pageIdx][rowIdx].b().l() + 150.0F);
				scrollPages[pageIdx].c(likeCounters[pageIdx][rowIdx][0].b());
				likeCounters[pageIdx][rowIdx][1] = new TextureImage(atlas, "likecnt");
				likeCounters[pageIdx][rowIdx][1].b().a(192.0F, listBackgrounds[pageIdx][rowIdx].b().l() + 150.0F);
				scrollPages[pageIdx].c(likeCounters[pageIdx][rowIdx][1].b());
						
				GridImage titleLabel;
				GridImage detailLabel;
				String sizeText = " ";
				if (documentIdx < totalPuzzles)
				{
					if (gameList.g(documentIdx) >= 2)
					{
						titleLabel = new GridImage(gameList.h(documentIdx), gameList.i(documentIdx));
						sizeText = gameList.f(documentIdx);
						if (gameList.g(documentIdx) == 3)
							useHints[pageIdx][rowIdx].b().a(true);
					}
					else if (gameList.g(documentIdx) == 1)
					{
						titleLabel = new GridImage(atlas, "listplay");
					}
					else
					{
						titleLabel = new GridImage(atlas, "listnotplay");
					}
					
					// Like counts older than an hour are queued for a refresh
					if (gameList.l(documentIdx) < System.currentTimeMillis() - 60*60*1000)
					{
						pendingLikeIds.add(gameList.k(documentIdx));
					}
				}
				else
				{
					titleLabel = new GridImage(10, null);
				}
				
				titleLabel.a(9, virtualHeight - (rowIdx + 1) * rowHeight + 9 - topOffset);
				titleLabel.e(slotWidth);
				titleLabels[pageIdx][rowIdx] = titleLabel;
				
				scrollPages[pageIdx].c(titleLabels[pageIdx][rowIdx]);
				
				if (documentIdx < totalPuzzles)
				{
					detailLabel = new GridImage(LogicSketchGame.toaster.createResultTexture(gameList.d(documentIdx), sizeText, gameList.c(documentIdx), gameList.h(documentIdx), 40, gameList.j(documentIdx)));
					
					if (gameList.j(documentIdx) > 0)
					{
						if (gameList.e(documentIdx) == true)
						{
							likeCounters[pageIdx][rowIdx][0].b().a(false);
							likeCounters[pageIdx][rowIdx][1].b().a(true);
						}
						else
						{
							likeCounters[pageIdx][rowIdx][0].b().a(true);
							likeCounters[pageIdx][rowIdx][1].b().a(false);
						}
					}
					else
					{
						likeCounters[pageIdx][rowIdx][0].b().a(false);
						likeCounters[pageIdx][rowIdx][1].b().a(false);
					}
				}
				else
				{
					listBackgrounds[pageIdx][rowIdx].b().a(false);
					likeCounters[pageIdx][rowIdx][0].b().a(false);
					likeCounters[pageIdx][rowIdx][1].b().a(false);
					detailLabel = new GridImage(LogicSketchGame.toaster.createResultTexture(" ", " ", " ", 0, 40, 0));
				}
				
				detailLabel.a(190, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
				detailLabels[pageIdx][rowIdx] = detailLabel;
				
				scrollPages[pageIdx].c(detailLabels[pageIdx][rowIdx]);
			}
		}
		TextureImage.addToStage(scrollPages[0]);
		TextureImage.addToStage(scrollPages[1]);
		TextureImage.addToStage(scrollPages[2]);
		
		TextureImage topBar = new TextureImage(atlas, "topbg", 0, virtualHeight - topOffset);
		TextureImage.addToStage(topBar.b());
		
		final boolean capIsKorean = isKorean;
		final TextureImage[] selectButtons = new TextureImage[6];
		for(int btnIdx = 0; btnIdx < 5; btnIdx++)
		{
			final int posInSelect = btnIdx;
			String suffix = "";
			// Button positions 0..4 map to list sizes 10, 15, 20, 25 and 30 ((pos + 2) * 5). The
			// button for the active size uses the "sel" image and ignores taps.
			if ((posInSelect + 2) * 5 == listSize) suffix = "sel";
			selectButtons[posInSelect] = new TextureImage(atlas, "top" + (posInSelect * 5 + 10) + suffix, posInSelect * 186 + 15, virtualHeight - topOffset + 30);
			selectButtons[posInSelect].b().f(0.75f);
			selectButtons[posInSelect].b().a(new com.badlogic.gdx.f.a.c.a_2()
			{
				@Override
				public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
					super.a(event, x, y, pointer, button);
					
	    			if ((posInSelect + 2) * 5 != listSize)
	    			{
	    				if (paused) LogicSketchGame.clickSound.play();
	    				com.badlogic.gdx.n preferences = com.badlogic.gdx.g.a.a("lspluspref");
	    				// Before switching, the scroll offset and page top are saved under keys
	    				// ending in the current list size, so each size restores its own position.
	    				// A new screen instance is then built for the chosen size.
	    				preferences.a("scrolly" + listSize, scrollPages[currentIndex].l());
	    				preferences.a("pagetopnumber" + listSize, pageTopNumber);
	    				preferences.a("listcrtsize", (posInSelect + 2) * 5);
	    				preferences.a();
	    				
	    				game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
	    				return;
	    			}
				}
			});
			TextureImage.addToStage(selectButtons[btnIdx].b());
		}
		String suffix = "";
		if (listSize == 0) suffix = "sel";
		selectButtons[5] = new TextureImage(atlas, "topall" + suffix, 947, virtualHeight - topOffset + 30);
		selectButtons[5].b().f(0.75f);
		selectButtons[5].b().a(new com.badlogic.gdx.f.a.c.a_2()
		{
			@Override
			public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
				super.a(event, x, y, pointer, button);
				if (listSize != 0)
				{
					if (paused) LogicSketchGame.clickSound.play();
					com.badlogic.gdx.n preferences = com.badlogic.gdx.g.a.a("lspluspref");
	   				preferences.a("scrolly" + listSize, scrollPages[currentIndex].l());
	   				preferences.a("pagetopnumber" + listSize, pageTopNumber);
					preferences.a("listcrtsize", 0);
					preferences.a();
					
					game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
				}
			}
		});
		TextureImage.addToStage(selectButtons[5].b());

		// This runs before popupGroup and deletePopup exist; the scroll path does not touch them.
		scrollBy(storedScrollY);

	    popupGroup = new com.badlogic.gdx.f.a.e();
	    TextureImage popupOverlay = new TextureImage(atlas, "popupextrabg", 0, 0);
	    popupOverlay.b().c(virtualWidth, virtualHeight);
	    popupGroup.c(popupOverlay.b());

	    TextureImage popupWindow = new TextureImage(atlas, "popupbg1", 64, 260);
	    popupGroup.c(popupWindow.b());
	    
	    TextureImage likeIcon = new TextureImage(atlas, "popiconheart", 120, 1580);
	    popupGroup.c(likeIcon.b());
	    
	    String textSuffix = "";
	    if (!capIsKorean)
	    	textSuffix = "en";
	    TextureImage closeButton = new TextureImage(atlas, "popbtnclose" + textSuffix, 580, 300);
	    closeButton.b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
				popupShown = false;
				popupGroup.a(false);
	    	}
	    });
	    popupGroup.c(closeButton.b());
		    
	    TextureImage startButton = new TextureImage(atlas, "popbtnnewgame" + textSuffix, 110, 300);
	    startButton.b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
	    		openPuzzleScreen();
	    	}
	    });
	    popupGroup.c(startButton.b());

	    popupTitle = new GridImage(listSize, null);
	    popupGroup.c(popupTitle);
	    
	    deletePopup = new com.badlogic.gdx.f.a.e();
	    deletePopup.a(false);
	    TextureImage.addToStage(deletePopup);

	    TextureImage deletePopupOverlay = new TextureImage(atlas, "popupextrabg", 0, 0);
	    deletePopupOverlay.b().c(virtualWidth, virtualHeight);
	    deletePopup.c(deletePopupOverlay.b());

	    TextureImage deletePopupWindow = new TextureImage(atlas, "popupbg", 0, 0);
	    deletePopupWindow.b().a((virtualWidth / 2 - 291), 1000);
	    deletePopup.c(deletePopupWindow.b());
	    
	    TextureImage deleteButton = new TextureImage(atlas, "popupbtn", 0, 0);
	    deleteButton.b().a((virtualWidth / 2 - 291 + 44), 1030);
	    deleteButton.b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
	    		deletePopup.a(false);
	    		deletePopupShown = false;
	    		
	    		deletePuzzle();
	    	}
	    });
	    deletePopup.c(deleteButton.b());
	    
	    TextureImage cancelButton = new TextureImage(atlas, "popupbtn", 0, 0);
	    cancelButton.b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
	    		deletePopup.a(false);
	    		deletePopupShown = false;
	    	}
	    });
	    cancelButton.b().a((virtualWidth / 2 + 44), 1030);
	    deletePopup.c(cancelButton.b());
	    
	    GridImage[] popupTexts = new GridImage[3];
	    for(int textIdx = 0; textIdx < 3; textIdx++)
	    {
	    	popupTexts[textIdx] = new GridImage();
	    	deletePopup.c(popupTexts[textIdx]);
	    }
	    
	    if (capIsKorean)
	    {
		    popupTexts[0].a(LogicSketchGame.toaster.createBlackTextTexture("문제를 삭제하시겠습니까?", 40));
		    popupTexts[0].a(virtualWidth / 2 - 200, 1250);
		    
		    popupTexts[1].a(LogicSketchGame.toaster.createBlackTextTexture("삭제", 40));
		    popupTexts[1].a(virtualWidth / 2 - 291 + 110, 1045);

		    popupTexts[2].a(LogicSketchGame.toaster.createBlackTextTexture("취소", 40));
		    popupTexts[2].a(virtualWidth / 2 + 110, 1045);
	    }
	    else
	    {
	    	popupTexts[0].a(LogicSketchGame.toaster.createBlackTextTexture("Delete this puzzle", 40));
		    popupTexts[0].a(virtualWidth / 2 - 150, 1250);
		    
		    popupTexts[1].a(LogicSketchGame.toaster.createBlackTextTexture("Delete", 40));
		    popupTexts[1].a(virtualWidth / 2 - 291 + 95, 1045);

		    popupTexts[2].a(LogicSketchGame.toaster.createBlackTextTexture("Cancel", 40));
		    popupTexts[2].a(virtualWidth / 2 + 90, 1045);
	    }
	    
	    popupTextLabels = new GridImage[4];
	    for(int textIdx = 0; textIdx < 4; textIdx++)
	    {
	    	popupTextLabels[textIdx] = new GridImage();
	    	popupGroup.c(popupTextLabels[textIdx]);
	    }
	    
	    popupGroup.a(false);
	    
	    popupHeartButtons = new TextureImage[2];
	    popupHeartButtons[0] = new TextureImage(atlas, "popbtnheart", 110, 550);
	    popupHeartButtons[0].b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
	    		if (com.badlogic.gdx.g.a.a("lspluspref").b("loginstate", false) == true)
	    			sendLikeVote(true);
	    		else
	    			if (capIsKorean)
	    				LogicSketchGame.toaster.showToast("로그인이 필요합니다.");
	    			else
	    				LogicSketchGame.toaster.showToast("sign in required");
	    	}
	    });
	    popupGroup.c(popupHeartButtons[0].b());
	    
	    popupHeartButtons[1] = new TextureImage(atlas, "popbtnheartcancel", 110, 550);
	    popupHeartButtons[1].b().a(new com.badlogic.gdx.f.a.c.a_2()
	    {
	    	@Override
	    	public void a(com.badlogic.gdx.f.a.f event, float x, float y, int pointer, int button) {
	    		super.a(event, x, y, pointer, button);
	    		if (com.badlogic.gdx.g.a.a("lspluspref").b("loginstate", false) == true)
	    			sendLikeVote(false);
	    		else
	    			if (capIsKorean)
	    				LogicSketchGame.toaster.showToast("로그인이 필요합니다.");
	    			else
	    				LogicSketchGame.toaster.showToast("sign in required");
	    			
	    	}
	    });
	    popupGroup.c(popupHeartButtons[1].b());
	    
	    TextureImage.addToStage(popupGroup);
	    
	    syncLikeStatus();
	}
	
	/**
	 * Removes the puzzle and rebuilds the whole screen from saved preferences instead of updating
	 * rows in place, so totalPuzzles, maxPageTop and the slots are all recomputed.
	 */
	private void deletePuzzle()
	{
		gameList.a(trashDocId);
		com.badlogic.gdx.n preferences = com.badlogic.gdx.g.a.a("lspluspref");
			preferences.a("scrolly" + listSize, scrollPages[currentIndex].l());
			preferences.a("pagetopnumber" + listSize, pageTopNumber);
			preferences.a("listcrtsize", listSize);
		preferences.a();
		
		game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
	}
	
	/**
	 * The pending list is emptied from the front into one "getlike" message. Duplicate ids are
	 * sent as they were queued.
	 */
	private void syncLikeStatus()
	{
		if (pendingLikeIds.size() > 0)
		{
			com.google.gson.h jsonArray =  new com.google.gson.h();
			while(pendingLikeIds.size() > 0)
			{
				com.google.gson.n jsonRecord = new com.google.gson.n();
				jsonRecord.a("docid", pendingLikeIds.get(0));
				jsonArray.a(jsonRecord);
				pendingLikeIds.remove(0);
			}
			com.google.gson.n jsonMessage = new com.google.gson.n();
			jsonMessage.a("type", "getlike");
			jsonMessage.a("doclist", jsonArray);

			new SyncClient(new ServerResponseHandler()).send(jsonMessage);
		}
	}
	
	private void openPuzzleScreen()
	{
		com.badlogic.gdx.n preferences = com.badlogic.gdx.g.a.a("lspluspref");
		preferences.a("scrolly" + listSize, scrollPages[currentIndex].l());
		preferences.a("pagetopnumber" + listSize, pageTopNumber);
		preferences.a("listcrtsize", listSize);
		preferences.a();
		
		game.setScreen(new PlayScreen(game, 1, selectedDocId, listSize, screenNumber + 1));
	}
	
	public class ServerResponseHandler implements ResponseListener
	{
		@Override
		public void onResponse(SyncClient.SyncResponse response) {
			// Mode 100 and 101 reply to like/unlike votes: they swap the heart buttons and update
			// the list entry. refreshPending then makes act() redraw the count. Mode 200 carries
			// fresh like counts for a getlike request. Other modes are ignored.
			switch(Integer.parseInt(response.mode))
			{
				case 100 :
					popupHeartButtons[0].b().a(false);
					popupHeartButtons[1].b().a(true);
					gameList.a(true, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
					refreshPending = true;
					break;
				case 101 :
					popupHeartButtons[0].b().a(true);
					popupHeartButtons[1].b().a(false);
					gameList.a(false, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
					refreshPending = true;
					break;
				case 200 :
					if (response.likeList != null)
					{
						for(int likeIdx = 0; likeIdx < response.likeList.length; likeIdx++)
						{
							SyncClient.LikeEntry likeRecord = response.likeList[likeIdx];
							gameList.c(Integer.parseInt(likeRecord.docId), Integer.parseInt(likeRecord.likeCount));
						}
						gameList.d();
						gameList.b();
					}
					break;
			}
		}
	}

	@Override
	public void act(float delta) {
		
		super.act(delta);
		
		// The fling decays by 10% per frame and stops once its size falls below 10, so a fling of
		// 70 runs for about 19 frames.
		if (scrollVelocity != 0)
		{
			scrollBy(scrollVelocity);
			scrollVelocity *= 0.9f;
			if (scrollVelocity < 10.0f && scrollVelocity > -10.0f)
			{
				scrollVelocity = 0;
			}
		}
		
		// The like count label is redrawn here, in act(), from a flag that the response handler
		// sets, rather than inside the handler itself.
		if (refreshPending == true)
		{
			refreshPending = false;
			popupTextLabels[3].a(LogicSketchGame.toaster.createBlackTextTexture(gameList.j(selectedDocId) + " ", 45));
			popupTextLabels[3].a(200, 1580);
		}
	}
	
	@Override
    public void onBackPressed()
	{
	    super.onBackPressed();
	    // Back closes the delete popup first, then the detail popup. Only when neither is open
	    // does it save the scroll state and leave for the main menu.
	    if (deletePopupShown == true)
	    {
    		deletePopup.a(false);
    		deletePopupShown = false;
	    }
	    else if (popupShown == true)
	    {
	    	popupShown = false;
			popupGroup.a(false);
	    }
	    else
	    {
	    	com.badlogic.gdx.n preferences = com.badlogic.gdx.g.a.a("lspluspref");
				preferences.a("scrolly" + listSize, scrollPages[currentIndex].l());
				preferences.a("pagetopnumber" + listSize, pageTopNumber);
				preferences.a("listcrtsize", listSize);
			preferences.a();
	    	game.setScreen(new MainMenuScreen(game, screenNumber + 1));
	    }
    }
}
