/*
 * Shows the saved puzzles as a scrolling list, filtered by a size read from preferences and built
 * in a scene2d stage from three recycled ten-row pages. buildUi creates every row actor once and
 * wires the gestures. Pans and flings feed scrollBy, which moves the pages, rotates their roles
 * and posts refreshPage to refill the page that moved. A tap opens either a detail popup or the
 * play screen, and a long press reveals a trash button that leads to a delete confirmation. The
 * popup's heart buttons send like votes through SyncClient, and ServerResponseHandler writes the
 * replies into gameList. update applies fling decay and redraws the like count, and the scroll
 * state is saved per size before every screen change.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * buildUi, scrollBy, refreshPage and the gesture listeners share state through these fields. Every
 * screen change (size filter, delete, play, back) builds a new screen instead of resetting this
 * one.
 */
class PuzzleListScreen extends BaseScreen
{
	/**
	 * Number of entries in the filtered gameList, read once in buildUi and not recounted while the
	 * screen lives; a delete rebuilds the whole screen instead.
	 */
	private int totalPuzzles;
	/**
	 * Per page and row, thumbnails hold either the solved grid or a status picture, and
	 * detailLabels hold the rendered title, answer, name and like count.
	 */
	private GridImage[][] thumbnails, detailLabels;
	/**
	 * Size filter from the listcrtsize preference, with 0 for the all button. It also suffixes the
	 * scrolly and pagetopnumber keys, so each filter keeps its own position.
	 */
	private int listSize;

	private final int rowsPerPage = 10;
	/**
	 * Ten rows of 192 give the 1920-unit page height that buildUi and scrollBy use as a literal to
	 * stack the pages.
	 */
	private final int rowHeight = 192;
	private final int slotWidth = 174;
	/**
	 * Height of the top bar strip; row y positions and the scroll thresholds subtract it so rows
	 * start below the bar.
	 */
	private final int topOffset = 102;
	/**
	 * Indices into scrollPages for the top, middle and bottom page respectively. scrollBy only
	 * rotates them, so together they always hold 0, 1 and 2 in some order.
	 */
	private int currentIndex = 0;
	private int nextIndex = 1;
	private int prevIndex = 2;
	/**
	 * List index shown in row 0 of the top page. scrollBy changes it by rowsPerPage at a time,
	 * lowering it only while it is above 0 and raising it only while it is below maxPageTop.
	 */
	private int pageTopNumber = 0;

	private int[][] slotIndices; // 3 pages x 10 rows; each cell holds the list index shown in that row
	private int maxPageTop;
	
	/**
	 * The three recycled page groups. Their roles come from currentIndex, nextIndex and prevIndex,
	 * not from array position.
	 */
	private Group[] scrollPages;
	private Group popupGroup;
	private GridImage popupThumbnail;
	private GridImage[] popupTextLabels;
	private TextureImage[] popupHeartButtons;
	/**
	 * Per page and row, two like icons: [0] for an entry not liked and [1] for a liked one. At
	 * most one of the two is visible.
	 */
	private TextureImage[][][] likeCounters;
	private TextureImage[][] listBackgrounds;
	private TextureImage[][] useHints;
	private TextureImage[][] trashButtons;
	
	/**
	 * Read by onBackPressed, which closes the delete popup first and the detail popup second,
	 * before leaving the screen.
	 */
	private Boolean popupShown = false;
	private Boolean deletePopupShown = false;
	/**
	 * List index of the last tapped row. The like vote, openPuzzleScreen and the like-count redraw
	 * in update all read it, so the tap sets it before anything else.
	 */
	private int selectedIndex;
	/**
	 * List index captured when a trash button is touched; deletePuzzle removes that entry.
	 */
	private int trashIndex;
	/**
	 * Per-frame scroll amount. fling sets it, update decays it, and any touchDown on a row zeroes
	 * it.
	 */
	private float scrollVelocity = 0.0F;
	private Boolean pageSwapPending = false;
	
	private TextureAtlas atlas;
	private GameList gameList;
	private Group deletePopup;
	
	/**
	 * Set by ServerResponseHandler after a like vote reply; update consumes it.
	 */
	private boolean refreshPending = false;
	/**
	 * Doc ids whose like counts are to be requested. buildUi and refreshPage fill it and
	 * syncLikeStatus drains it.
	 */
	private ArrayList<Integer> pendingLikeIds = new ArrayList<Integer>();
	
	/**
	 * The atlas must be loaded and gameList filtered by the stored size before buildUi runs,
	 * because buildUi reads both.
	 */
	PuzzleListScreen(final LogicSketchGame game, int screenNumber)
	{
		super(game, screenNumber);
	    atlas = new TextureAtlas(Gdx.files.internal("listscreen.txt"));

	    refreshPending = false;
	    
	    Preferences puzzlePref = Gdx.app.getPreferences("lspluspref");
	    listSize = puzzlePref.getInteger("listcrtsize", 0);

	    soundOn = puzzlePref.getBoolean("bsound", true);
	    gameList = new GameList();
	    gameList.filterBySize(listSize);
		buildUi();
	}
	
	/**
	 * Refills one page after scrollBy has rotated the page roles. With forward true it fills the
	 * top page with rows pageTopNumber to pageTopNumber + 9; otherwise it fills the bottom page
	 * with pageTopNumber + 20 to + 29. Example: pageTopNumber 30 with forward false fills list
	 * rows 50 to 59. It runs through postRunnable and clears pageSwapPending when done.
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
			// The hint marker is hidden first, so after the refill only a row with clear status 3
			// shows it.
			useHints[pageIdx][rowIdx].getImage().setVisible(false);
			// Slots past the end of the list keep their previous slotIndices value but have their
			// background, labels, like icons and trash button hidden, so they can no longer be
			// tapped.
			if (docIdx < totalPuzzles)
			{
				// Like counts older than an hour are queued for a refresh
				if (gameList.getTimestamp(docIdx) < System.currentTimeMillis() - 60*60*1000)
				{
					pendingLikeIds.add(gameList.getDocId(docIdx));
				}
				
				slotIndices[pageIdx][rowIdx] = docIdx;
				
				String answerText = " ";
				
				// The clear status selects how the row is drawn: 2 or more shows a thumbnail grid and
				// answer text (3 also shows the hint marker), 1 and any other value show fixed atlas
				// images.
				if (gameList.getClearStatus(docIdx) >= 2)
				{
					thumbnails[pageIdx][rowIdx].loadGrid(gameList.getSize(docIdx), gameList.getParse(docIdx));
					answerText = gameList.getAnswer(docIdx);
					if (gameList.getClearStatus(docIdx) == 3)
						useHints[pageIdx][rowIdx].getImage().setVisible(true);
				}
				else if (gameList.getClearStatus(docIdx) == 1)
				{
					thumbnails[pageIdx][rowIdx].loadTexture(atlas, "listplay");
				}
				else
				{
					thumbnails[pageIdx][rowIdx].loadTexture(atlas, "listnotplay");
				}
				
				thumbnails[pageIdx][rowIdx].setPosition(9, virtualHeight - (rowIdx + 1) * rowHeight + 9 - topOffset);
				thumbnails[pageIdx][rowIdx].setSquareSize(slotWidth);
				
				listBackgrounds[pageIdx][rowIdx].getImage().setVisible(true);
				// A trash button revealed by a long press on this slot's previous row is hidden
				// again. Otherwise it would stay on screen for the newly shown entry, and its
				// touch would pick up that entry through slotIndices.
				trashButtons[pageIdx][rowIdx].getImage().setVisible(false);
				
				// The like icon is shown only when the count is above zero; the liked flag chooses
				// between the two variants.
				if (gameList.getLikeCount(docIdx) > 0)
				{
					if (gameList.isLiked(docIdx) == true)
					{
						likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
						likeCounters[pageIdx][rowIdx][1].getImage().setVisible(true);
					}
					else
					{
						likeCounters[pageIdx][rowIdx][0].getImage().setVisible(true);
						likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
					}
				}
				else
				{
					likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
					likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
				}

				// The answer text stays a single space unless the clear status is 2 or more, so
				// unsolved rows draw no answer.
				detailLabels[pageIdx][rowIdx].setRegion(LogicSketchGame.platform.createResultTexture(gameList.getTitle(docIdx), answerText, gameList.getName(docIdx), gameList.getSize(docIdx), 40, gameList.getLikeCount(docIdx)));
				detailLabels[pageIdx][rowIdx].setPosition(190, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
			}
			else
			{
				listBackgrounds[pageIdx][rowIdx].getImage().setVisible(false);
				thumbnails[pageIdx][rowIdx].clearContent();
				detailLabels[pageIdx][rowIdx].clearContent();
				likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
				likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
				trashButtons[pageIdx][rowIdx].getImage().setVisible(false);
			}
		}
	
		// Sends one getlike request for any rows this refill queued as stale.
		syncLikeStatus();

		// This flag is cleared only here, so scrollBy can start its next page swap once this
		// refill has run.
		pageSwapPending = false;
	}
	
	// Three 10-row pages are recycled: once the middle page passes a threshold,
	// the far page is moved to the other end and refilled.
	private void scrollBy(float delta)
	{
		// With 8 or fewer puzzles the pages never move. Neither swaps nor clamps run, so the
		// stored scroll applied in buildUi has no effect.
		if (totalPuzzles > 8)
		{
			for (int s = 0; s < 3; s++)
			{
				scrollPages[s].moveBy(0, delta);
			}
		}
		else
		{
			return;
		}
		
		// Pages stack top to bottom as currentIndex, nextIndex, prevIndex, each 1920 apart. When
		// the middle page drops below half a screen under the bar, the window steps back ten rows.
		// The old bottom page is placed 1920 above the old top, which becomes the middle, and
		// refreshPage(true) refills it.
		if (pageTopNumber > 0 && scrollPages[nextIndex].getY() < -virtualHeight / 2 - topOffset)
		{
			// The pageSwapPending flag blocks further swaps until the posted refreshPage has run and
			// cleared it; without it, repeated drag events in one frame would rotate the indices
			// several times before any page is refilled.
			if (!pageSwapPending)
			{
				pageSwapPending = true;
				pageTopNumber -= rowsPerPage;
				int oldPrev = prevIndex;
				prevIndex = nextIndex;
				nextIndex = currentIndex;
				currentIndex = oldPrev;
				scrollPages[currentIndex].setY(scrollPages[nextIndex].getY() + 1920.0F);
				Gdx.app.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						refreshPage(true);
					}
				});
			}
		}
		else if (pageTopNumber < maxPageTop && scrollPages[nextIndex].getY() > 1920 - virtualHeight / 2 - topOffset)
		{
			if (!pageSwapPending)
			{
				pageSwapPending = true;
				pageTopNumber += rowsPerPage;
				int oldCurrent = currentIndex;
				currentIndex = nextIndex;
				nextIndex = prevIndex;
				prevIndex = oldCurrent;
				scrollPages[prevIndex].setY(scrollPages[nextIndex].getY() - 1920.0F);
				Gdx.app.postRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						refreshPage(false);
					}
				});
			}			
		}
		
		// At the list's start the top page cannot move below y 0, and the three pages are
		// restacked 1920 apart beneath it. Because the two clamps form an else-if pair, the end
		// clamp is skipped in a call where this one fires, even when maxPageTop is also 0.
		if (pageTopNumber == 0 && scrollPages[currentIndex].getY() < 0)
		{
			scrollPages[currentIndex].setY(0);
			scrollPages[nextIndex].setY(-1920.0F);
			scrollPages[prevIndex].setY(-3840.0F);
		}
		else if (pageTopNumber == maxPageTop)
		{
			// Each value is the number of rows from one page's start to the end of the list, times
			// rowHeight. endPositionOnBottomPage counts from the top page, endPositionOnMiddlePage
			// from the middle page and endPositionOnTopPage from the bottom page.
			int endPositionOnBottomPage = (totalPuzzles - maxPageTop) * rowHeight;
			int endPositionOnMiddlePage = (totalPuzzles - maxPageTop - rowsPerPage) * rowHeight;
			int endPositionOnTopPage = (totalPuzzles - maxPageTop - rowsPerPage * 2) * rowHeight;
			// Fewer than 10 rows from the window start means the list ends on the top page, which
			// is pinned. Only a clamped maxPageTop of 0 allows this; with the guard above that
			// means 9 puzzles, giving 1728.
			if (1920 > endPositionOnBottomPage)
			{
				if (scrollPages[currentIndex].getY() > endPositionOnBottomPage - virtualHeight + 576 - topOffset)
				{
					scrollPages[currentIndex].setY(endPositionOnBottomPage - virtualHeight + 576 - topOffset);
					scrollPages[nextIndex].setY(scrollPages[currentIndex].getY() - 1920.0F);
					scrollPages[prevIndex].setY(scrollPages[nextIndex].getY() - 1920.0F);
				}
			}
			else if (1920 <= endPositionOnMiddlePage)
			{
				if (scrollPages[prevIndex].getY() > endPositionOnTopPage - virtualHeight + 576 - topOffset)
				{
					scrollPages[prevIndex].setY(endPositionOnTopPage - virtualHeight + 576 - topOffset);
					scrollPages[nextIndex].setY(scrollPages[prevIndex].getY() + 1920.0F);
					scrollPages[currentIndex].setY(scrollPages[nextIndex].getY() + 1920.0F);
				}
			}
			else
			{
				if (scrollPages[nextIndex].getY() > endPositionOnMiddlePage - virtualHeight + 576 - topOffset)
				{
					scrollPages[nextIndex].setY(endPositionOnMiddlePage - virtualHeight + 576 - topOffset);
					scrollPages[currentIndex].setY(scrollPages[nextIndex].getY() + 1920.0F);
					scrollPages[prevIndex].setY(scrollPages[nextIndex].getY() - 1920.0F);
				}	
			}
		}
	}
	
	/**
	 * Sends a like (plus) or unlike (minus) vote for the entry at selectedIndex, with the uid from
	 * preferences. A new ServerResponseHandler handles the reply.
	 */
	private void sendLikeVote(boolean like)
	{
		Preferences puzzlePref = Gdx.app.getPreferences("lspluspref");
		JsonObject jsonMessage = new JsonObject();
		jsonMessage.addProperty("type", "like");
		jsonMessage.addProperty("uid", puzzlePref.getString("uid"));
		jsonMessage.addProperty("docid", gameList.getDocId(selectedIndex));
		jsonMessage.addProperty("like", like ? "plus" : "minus");
		new SyncClient(new ServerResponseHandler()).send(jsonMessage);
	}
	
	/**
	 * Builds the whole stage once: the background, 30 row slots over three pages filled from
	 * pageTopNumber, the top bar with its size buttons, the restored scroll, then the detail and
	 * delete popups. The popups are added last so they draw above the pages and are hit first by
	 * touches.
	 */
	private void buildUi()
	{
		// Solid background fills the full screen
		TextureImage solidBg = new TextureImage(atlas, "whitebg", 0, 0);
		solidBg.getImage().setSize(virtualWidth, virtualHeight);
		stage.addActor(solidBg.getImage());
		
		totalPuzzles = gameList.size();
		
		Preferences puzzlePref = Gdx.app.getPreferences("lspluspref");
		
		scrollPages = new Group[3];
		scrollPages[0] = new Group();
		scrollPages[1] = new Group();
		scrollPages[2] = new Group();
		
		scrollPages[1].setPosition(0, -1920.0F);
		scrollPages[2].setPosition(0, -3840.0F);
		
		pageTopNumber = puzzlePref.getInteger("pagetopnumber" + listSize, 0);
		// Example: 45 puzzles give 45 % 10 = 5, so (4 - 2) * 10 = 20 and the pages cover rows 20
		// to 49. 40 puzzles give (4 - 3) * 10 = 10, covering 10 to 39. 15 puzzles give -10, which
		// the next line raises to 0.
		maxPageTop = (totalPuzzles % rowsPerPage == 0) ? (totalPuzzles / rowsPerPage - 3) * rowsPerPage : (totalPuzzles / rowsPerPage - 2) * rowsPerPage;
		if (maxPageTop < 0) maxPageTop = 0;
		// A saved page top past the last window (the list got shorter) starts at that window.
		if (pageTopNumber > maxPageTop) pageTopNumber = maxPageTop;
		
		// The default of -102 equals -topOffset. With no stored keys pageTopNumber is also 0, so
		// the top clamp in scrollBy snaps the page back to y 0.
		float storedScrollY = puzzlePref.getFloat("scrolly" + listSize, -102.0F);
		
		detailLabels = new GridImage[3][rowsPerPage];
		thumbnails = new GridImage[3][rowsPerPage];
		slotIndices = new int[3][rowsPerPage];
		listBackgrounds = new TextureImage[3][rowsPerPage];
		likeCounters = new TextureImage[3][rowsPerPage][2];
		useHints = new TextureImage[3][rowsPerPage];
		trashButtons = new TextureImage[3][rowsPerPage];
		
		for(int pageIdx = 0; pageIdx < 3; pageIdx++)
		{
			for (int rowIdx = 0; rowIdx < rowsPerPage; rowIdx++)
			{
				// On first build, slot (page, row) maps to pageTopNumber + page*10 + row. After
				// later swaps that mapping no longer holds, so slotIndices is always the source of
				// truth for taps.
				int documentIdx = pageTopNumber + pageIdx * rowsPerPage + rowIdx;
				slotIndices[pageIdx][rowIdx] = documentIdx;
				
				final int capPageIdx = pageIdx;
				final int capRowIdx = rowIdx;
				
				listBackgrounds[pageIdx][rowIdx] = new TextureImage(atlas, "listbg", 0, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
				listBackgrounds[pageIdx][rowIdx].getImage().addListener(new ActorGestureListener()
   				{
   					@Override
   					public void pan(InputEvent event, float x,
   							float y, float deltaX, float deltaY) {
   						// Drag deltas move the pages one to one with the finger.
   						scrollBy(deltaY);
   					}
   					@Override
   					public void fling(InputEvent event, float velocityX, float velocityY,
   							int button) {
   						// On release, a fling speed is set from velocityY; update() applies it and decays it
   						// each frame.
   						scrollVelocity = velocityY * 0.07f;
   					}
   					@Override
   					public void touchDown(InputEvent event, float x, float y,
   							int pointer, int button) {
   						// Any new touch on a row stops a running fling.
   						scrollVelocity = 0;
   					}
   					@Override
   					public boolean longPress(Actor target, float x, float y) {
   						// Returning true keeps the gesture detector from also reporting a tap for
   						// this press, so the release only reveals the trash button and does not
   						// open the row.
   						super.longPress(target, x, y);
   						trashButtons[capPageIdx][capRowIdx].getImage().setVisible(true);
   						return true;
   					}
   					@Override
   					public void tap(InputEvent event, float x, float y, int pointer, int button) {
   						super.tap(event, x, y, pointer, button);
   						// Taps resolve the row through slotIndices when the tap happens, because
   						// recycled pages show different rows over time.
   						selectedIndex = slotIndices[capPageIdx][capRowIdx];
   						// Status 2 or more opens the detail popup filled from this entry. Lower
   						// statuses go straight to the play screen with the selectedIndex set
   						// above.
   						if (gameList.getClearStatus(slotIndices[capPageIdx][capRowIdx]) >= 2)
   						{
   							popupShown = true;
	    					popupThumbnail.loadGrid(gameList.getSize(slotIndices[capPageIdx][capRowIdx]), gameList.getParse(slotIndices[capPageIdx][capRowIdx]));
	    					popupThumbnail.setPosition(115, 710);
	    					popupThumbnail.setSquareSize(850);
	    					
	    					popupTextLabels[0].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getTitle(slotIndices[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[0].setPosition(220, 600);
	    					popupTextLabels[1].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getAnswer(slotIndices[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[1].setPosition(220, 530);
	    					popupTextLabels[2].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getName(slotIndices[capPageIdx][capRowIdx]), 45));
	    					popupTextLabels[2].setPosition(0, 1580);
	    					popupTextLabels[2].setCenterX(virtualWidth / 2);
	    					popupTextLabels[3].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getLikeCount(slotIndices[capPageIdx][capRowIdx]) + " ", 45));
	    					popupTextLabels[3].setPosition(200, 1580);
	    					// Of the two heart buttons, only the one matching the entry's liked
	    					// state is shown: the unlike button for a liked entry, the like button
	    					// otherwise.
	    					if (gameList.isLiked(slotIndices[capPageIdx][capRowIdx]) == true)
	    					{
	    						popupHeartButtons[0].getImage().setVisible(false);
	    						popupHeartButtons[1].getImage().setVisible(true);
	    					}
	    					else
	    					{
	    						popupHeartButtons[0].getImage().setVisible(true);
	    						popupHeartButtons[1].getImage().setVisible(false);
	    					}
	    					popupGroup.setVisible(true);
   						}
   						else
   						{
   							openPuzzleScreen();
   						}
   					}
   				});
				scrollPages[pageIdx].addActor(listBackgrounds[pageIdx][rowIdx].getImage());
				
				useHints[pageIdx][rowIdx] = new TextureImage(atlas, "usehint", 194, virtualHeight - (rowIdx + 1) * rowHeight - topOffset + 100);
				useHints[pageIdx][rowIdx].getImage().setScale(0.6f);
				useHints[pageIdx][rowIdx].getImage().setVisible(false);
				scrollPages[pageIdx].addActor(useHints[pageIdx][rowIdx].getImage());
				
				trashButtons[pageIdx][rowIdx] = new TextureImage(atlas, "trashcan");
				trashButtons[pageIdx][rowIdx].getImage().setScale(0.8f);
				trashButtons[pageIdx][rowIdx].getImage().setPosition(virtualWidth - 120, listBackgrounds[pageIdx][rowIdx].getImage().getY() + 39.0F);
				trashButtons[pageIdx][rowIdx].getImage().setVisible(false);
				trashButtons[pageIdx][rowIdx].getImage().addListener(new ActorGestureListener()
				{
					@Override
					public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
						super.touchDown(event, x, y, pointer, button);
						// Like taps, the trash button resolves its list index through slotIndices
						// at touch time.
						trashIndex = slotIndices[capPageIdx][capRowIdx];
						deletePopupShown = true;
						deletePopup.setVisible(true);
					}
				});
				scrollPages[pageIdx].addActor(trashButtons[pageIdx][rowIdx].getImage());
				
				likeCounters[pageIdx][rowIdx][0] = new TextureImage(atlas, "likecntyet");
				likeCounters[pageIdx][rowIdx][0].getImage().setPosition(192.0F, listBackgrounds[pageIdx][rowIdx].getImage().getY() + 150.0F);
				scrollPages[pageIdx].addActor(likeCounters[pageIdx][rowIdx][0].getImage());
				likeCounters[pageIdx][rowIdx][1] = new TextureImage(atlas, "likecnt");
				likeCounters[pageIdx][rowIdx][1].getImage().setPosition(192.0F, listBackgrounds[pageIdx][rowIdx].getImage().getY() + 150.0F);
				scrollPages[pageIdx].addActor(likeCounters[pageIdx][rowIdx][1].getImage());
						
				GridImage thumbnail;
				GridImage detailLabel;
				String answerText = " ";
				// A slot beyond the list still gets actors, so later refills can reuse it. Its
				// background is hidden below, and a hidden actor receives no hits in scene2d, so
				// the slot cannot be tapped.
				if (documentIdx < totalPuzzles)
				{
					if (gameList.getClearStatus(documentIdx) >= 2)
					{
						thumbnail = new GridImage(gameList.getSize(documentIdx), gameList.getParse(documentIdx));
						answerText = gameList.getAnswer(documentIdx);
						if (gameList.getClearStatus(documentIdx) == 3)
							useHints[pageIdx][rowIdx].getImage().setVisible(true);
					}
					else if (gameList.getClearStatus(documentIdx) == 1)
					{
						thumbnail = new GridImage(atlas, "listplay");
					}
					else
					{
						thumbnail = new GridImage(atlas, "listnotplay");
					}
					
					// Like counts older than an hour are queued for a refresh
					if (gameList.getTimestamp(documentIdx) < System.currentTimeMillis() - 60*60*1000)
					{
						pendingLikeIds.add(gameList.getDocId(documentIdx));
					}
				}
				else
				{
					thumbnail = new GridImage(10, null);
				}
				
				thumbnail.setPosition(9, virtualHeight - (rowIdx + 1) * rowHeight + 9 - topOffset);
				thumbnail.setSquareSize(slotWidth);
				thumbnails[pageIdx][rowIdx] = thumbnail;
				
				scrollPages[pageIdx].addActor(thumbnails[pageIdx][rowIdx]);
				
				if (documentIdx < totalPuzzles)
				{
					detailLabel = new GridImage(LogicSketchGame.platform.createResultTexture(gameList.getTitle(documentIdx), answerText, gameList.getName(documentIdx), gameList.getSize(documentIdx), 40, gameList.getLikeCount(documentIdx)));
					
					if (gameList.getLikeCount(documentIdx) > 0)
					{
						if (gameList.isLiked(documentIdx) == true)
						{
							likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
							likeCounters[pageIdx][rowIdx][1].getImage().setVisible(true);
						}
						else
						{
							likeCounters[pageIdx][rowIdx][0].getImage().setVisible(true);
							likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
						}
					}
					else
					{
						likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
						likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
					}
				}
				else
				{
					listBackgrounds[pageIdx][rowIdx].getImage().setVisible(false);
					likeCounters[pageIdx][rowIdx][0].getImage().setVisible(false);
					likeCounters[pageIdx][rowIdx][1].getImage().setVisible(false);
					detailLabel = new GridImage(LogicSketchGame.platform.createResultTexture(" ", " ", " ", 0, 40, 0));
				}
				
				detailLabel.setPosition(190, virtualHeight - (rowIdx + 1) * rowHeight - topOffset);
				detailLabels[pageIdx][rowIdx] = detailLabel;
				
				scrollPages[pageIdx].addActor(detailLabels[pageIdx][rowIdx]);
			}
		}
		// The pages are added before the top bar, so the bar draws over rows scrolled beneath it.
		stage.addActor(scrollPages[0]);
		stage.addActor(scrollPages[1]);
		stage.addActor(scrollPages[2]);
		
		TextureImage topBar = new TextureImage(atlas, "topbg", 0, virtualHeight - topOffset);
		stage.addActor(topBar.getImage());
		
		// Copied into a final local so the anonymous listeners can read it.
		final boolean capIsKorean = isKorean;
		final TextureImage[] selectButtons = new TextureImage[6];
		// Button btnIdx 0 to 4 selects size (btnIdx + 2) * 5, that is 10 to 30, which matches the
		// atlas names top10 to top30. The button equal to listSize gets the sel image and ignores
		// touches.
		for(int btnIdx = 0; btnIdx < 5; btnIdx++)
		{
			final int posInSelect = btnIdx;
			String suffix = "";
			if ((posInSelect + 2) * 5 == listSize) suffix = "sel";
			selectButtons[posInSelect] = new TextureImage(atlas, "top" + (posInSelect * 5 + 10) + suffix, posInSelect * 186 + 15, virtualHeight - topOffset + 30);
			selectButtons[posInSelect].getImage().setScale(0.75f);
			selectButtons[posInSelect].getImage().addListener(new ActorGestureListener()
			{
				@Override
				public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
					super.touchDown(event, x, y, pointer, button);
					
	    			if ((posInSelect + 2) * 5 != listSize)
	    			{
	    				if (soundOn) LogicSketchGame.clickSound.play();
	    				Preferences preferences = Gdx.app.getPreferences("lspluspref");
	    				// The current size's scroll and page are saved under its own keys before
	    				// the new size is stored. The rebuilt screen's constructor and buildUi
	    				// read them back.
	    				preferences.putFloat("scrolly" + listSize, scrollPages[currentIndex].getY());
	    				preferences.putInteger("pagetopnumber" + listSize, pageTopNumber);
	    				preferences.putInteger("listcrtsize", (posInSelect + 2) * 5);
	    				preferences.flush();
	    				
	    				game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
	    				return;
	    			}
				}
			});
			stage.addActor(selectButtons[btnIdx].getImage());
		}
		String suffix = "";
		if (listSize == 0) suffix = "sel";
		// The sixth button selects size 0, shown with the all image.
		selectButtons[5] = new TextureImage(atlas, "topall" + suffix, 947, virtualHeight - topOffset + 30);
		selectButtons[5].getImage().setScale(0.75f);
		selectButtons[5].getImage().addListener(new ActorGestureListener()
		{
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				if (listSize != 0)
				{
					if (soundOn) LogicSketchGame.clickSound.play();
					Preferences preferences = Gdx.app.getPreferences("lspluspref");
	   				preferences.putFloat("scrolly" + listSize, scrollPages[currentIndex].getY());
	   				preferences.putInteger("pagetopnumber" + listSize, pageTopNumber);
					preferences.putInteger("listcrtsize", 0);
					preferences.flush();
					
					game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
				}
			}
		});
		stage.addActor(selectButtons[5].getImage());

		// Restores the saved top-page y by moving all pages. scrollBy's clamps then correct a
		// value that no longer fits a shorter list.
		scrollBy(storedScrollY);

	    popupGroup = new Group();
	    TextureImage popupOverlay = new TextureImage(atlas, "popupextrabg", 0, 0);
	    popupOverlay.getImage().setSize(virtualWidth, virtualHeight);
	    popupGroup.addActor(popupOverlay.getImage());

	    TextureImage popupWindow = new TextureImage(atlas, "popupbg1", 64, 260);
	    popupGroup.addActor(popupWindow.getImage());
	    
	    TextureImage likeIcon = new TextureImage(atlas, "popiconheart", 120, 1580);
	    popupGroup.addActor(likeIcon.getImage());
	    
	    String textSuffix = "";
	    if (!capIsKorean)
	    	textSuffix = "en";
	    TextureImage closeButton = new TextureImage(atlas, "popbtnclose" + textSuffix, 580, 300);
	    closeButton.getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
				popupShown = false;
				popupGroup.setVisible(false);
	    	}
	    });
	    popupGroup.addActor(closeButton.getImage());
		    
	    TextureImage startButton = new TextureImage(atlas, "popbtnnewgame" + textSuffix, 110, 300);
	    startButton.getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
	    		openPuzzleScreen();
	    	}
	    });
	    popupGroup.addActor(startButton.getImage());

	    popupThumbnail = new GridImage(listSize, null);
	    popupGroup.addActor(popupThumbnail);
	    
	    deletePopup = new Group();
	    deletePopup.setVisible(false);
	    stage.addActor(deletePopup);

	    TextureImage deletePopupOverlay = new TextureImage(atlas, "popupextrabg", 0, 0);
	    deletePopupOverlay.getImage().setSize(virtualWidth, virtualHeight);
	    deletePopup.addActor(deletePopupOverlay.getImage());

	    TextureImage deletePopupWindow = new TextureImage(atlas, "popupbg", 0, 0);
	    deletePopupWindow.getImage().setPosition((virtualWidth / 2 - 291), 1000);
	    deletePopup.addActor(deletePopupWindow.getImage());
	    
	    TextureImage deleteButton = new TextureImage(atlas, "popupbtn", 0, 0);
	    deleteButton.getImage().setPosition((virtualWidth / 2 - 291 + 44), 1030);
	    deleteButton.getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
	    		deletePopup.setVisible(false);
	    		deletePopupShown = false;
	    		
	    		deletePuzzle();
	    	}
	    });
	    deletePopup.addActor(deleteButton.getImage());
	    
	    TextureImage cancelButton = new TextureImage(atlas, "popupbtn", 0, 0);
	    cancelButton.getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
	    		deletePopup.setVisible(false);
	    		deletePopupShown = false;
	    	}
	    });
	    cancelButton.getImage().setPosition((virtualWidth / 2 + 44), 1030);
	    deletePopup.addActor(cancelButton.getImage());
	    
	    // Text for the delete confirmation: [0] is the question, and [1] and [2] are the labels
	    // placed over the delete and cancel buttons.
	    GridImage[] popupTexts = new GridImage[3];
	    for(int textIdx = 0; textIdx < 3; textIdx++)
	    {
	    	popupTexts[textIdx] = new GridImage();
	    	deletePopup.addActor(popupTexts[textIdx]);
	    }
	    
	    if (capIsKorean)
	    {
		    popupTexts[0].setRegion(LogicSketchGame.platform.createBlackTextTexture("문제를 삭제하시겠습니까?", 40));
		    popupTexts[0].setPosition(virtualWidth / 2 - 200, 1250);
		    
		    popupTexts[1].setRegion(LogicSketchGame.platform.createBlackTextTexture("삭제", 40));
		    popupTexts[1].setPosition(virtualWidth / 2 - 291 + 110, 1045);

		    popupTexts[2].setRegion(LogicSketchGame.platform.createBlackTextTexture("취소", 40));
		    popupTexts[2].setPosition(virtualWidth / 2 + 110, 1045);
	    }
	    else
	    {
	    	popupTexts[0].setRegion(LogicSketchGame.platform.createBlackTextTexture("Delete this puzzle", 40));
		    popupTexts[0].setPosition(virtualWidth / 2 - 150, 1250);
		    
		    popupTexts[1].setRegion(LogicSketchGame.platform.createBlackTextTexture("Delete", 40));
		    popupTexts[1].setPosition(virtualWidth / 2 - 291 + 95, 1045);

		    popupTexts[2].setRegion(LogicSketchGame.platform.createBlackTextTexture("Cancel", 40));
		    popupTexts[2].setPosition(virtualWidth / 2 + 90, 1045);
	    }
	    
	    popupTextLabels = new GridImage[4];
	    for(int textIdx = 0; textIdx < 4; textIdx++)
	    {
	    	popupTextLabels[textIdx] = new GridImage();
	    	popupGroup.addActor(popupTextLabels[textIdx]);
	    }
	    
	    popupGroup.setVisible(false);
	    
	    // Both heart buttons share one position. [0] sends a like and [1] an unlike, and both
	    // require the loginstate preference; without it they only show a toast.
	    popupHeartButtons = new TextureImage[2];
	    popupHeartButtons[0] = new TextureImage(atlas, "popbtnheart", 110, 550);
	    popupHeartButtons[0].getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
	    		if (Gdx.app.getPreferences("lspluspref").getBoolean("loginstate", false) == true)
	    			sendLikeVote(true);
	    		else
	    			if (capIsKorean)
	    				LogicSketchGame.platform.showToast("로그인이 필요합니다.");
	    			else
	    				LogicSketchGame.platform.showToast("sign in required");
	    	}
	    });
	    popupGroup.addActor(popupHeartButtons[0].getImage());
	    
	    popupHeartButtons[1] = new TextureImage(atlas, "popbtnheartcancel", 110, 550);
	    popupHeartButtons[1].getImage().addListener(new ActorGestureListener()
	    {
	    	@Override
	    	public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
	    		super.touchDown(event, x, y, pointer, button);
	    		if (Gdx.app.getPreferences("lspluspref").getBoolean("loginstate", false) == true)
	    			sendLikeVote(false);
	    		else
	    			if (capIsKorean)
	    				LogicSketchGame.platform.showToast("로그인이 필요합니다.");
	    			else
	    				LogicSketchGame.platform.showToast("sign in required");
	    			
	    	}
	    });
	    popupGroup.addActor(popupHeartButtons[1].getImage());
	    
	    stage.addActor(popupGroup);
	    
	    syncLikeStatus();
	}
	
	/**
	 * Removes the entry at trashIndex, saves the position under the current size and rebuilds the
	 * screen. The new screen rereads the shortened list and clamps pageTopNumber to its new
	 * maxPageTop.
	 */
	private void deletePuzzle()
	{
		gameList.removeGame(trashIndex);
		Preferences preferences = Gdx.app.getPreferences("lspluspref");
			preferences.putFloat("scrolly" + listSize, scrollPages[currentIndex].getY());
			preferences.putInteger("pagetopnumber" + listSize, pageTopNumber);
			preferences.putInteger("listcrtsize", listSize);
		preferences.flush();
		
		game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
	}
	
	/**
	 * Drains pendingLikeIds into one getlike request whose doclist holds one docid object per
	 * queued id. An empty queue sends nothing.
	 */
	private void syncLikeStatus()
	{
		if (pendingLikeIds.size() > 0)
		{
			JsonArray jsonArray =  new JsonArray();
			// Taking from the front keeps the ids in the order they were queued.
			while(pendingLikeIds.size() > 0)
			{
				JsonObject jsonRecord = new JsonObject();
				jsonRecord.addProperty("docid", pendingLikeIds.get(0));
				jsonArray.add(jsonRecord);
				pendingLikeIds.remove(0);
			}
			JsonObject jsonMessage = new JsonObject();
			jsonMessage.addProperty("type", "getlike");
			jsonMessage.add("doclist", jsonArray);

			new SyncClient(new ServerResponseHandler()).send(jsonMessage);
		}
	}
	
	/**
	 * Saves the list position so a later visit to this screen restores it, then opens PlayScreen
	 * for selectedIndex.
	 */
	private void openPuzzleScreen()
	{
		Preferences preferences = Gdx.app.getPreferences("lspluspref");
		preferences.putFloat("scrolly" + listSize, scrollPages[currentIndex].getY());
		preferences.putInteger("pagetopnumber" + listSize, pageTopNumber);
		preferences.putInteger("listcrtsize", listSize);
		preferences.flush();
		
		game.setScreen(new PlayScreen(game, 1, selectedIndex, listSize, screenNumber + 1));
	}
	
	public class ServerResponseHandler implements ResponseListener
	{
		/**
		 * Integer.parseInt throws NumberFormatException for a non-numeric mode or return value, so
		 * replies must carry numbers in these fields.
		 */
		@Override
		public void onResponse(SyncClient.SyncResponse response) {
			// Mode 100 and 101 reply to like/unlike votes: they swap the heart buttons and update
			// the list entry. refreshPending then makes update() redraw the count. Mode 200 carries
			// fresh like counts for a getlike request. Other modes are ignored.
			switch(Integer.parseInt(response.mode))
			{
				case 100 :
					popupHeartButtons[0].getImage().setVisible(false);
					popupHeartButtons[1].getImage().setVisible(true);
					gameList.setLiked(true, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
					refreshPending = true;
					break;
				case 101 :
					popupHeartButtons[0].getImage().setVisible(true);
					popupHeartButtons[1].getImage().setVisible(false);
					gameList.setLiked(false, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
					refreshPending = true;
					break;
				case 200 :
					if (response.likeList != null)
					{
						for(int likeIdx = 0; likeIdx < response.likeList.length; likeIdx++)
						{
							SyncClient.LikeEntry likeRecord = response.likeList[likeIdx];
							gameList.setLikeCount(Integer.parseInt(likeRecord.docId), Integer.parseInt(likeRecord.likeCount));
						}
						// Counts are written for every returned entry first, then stored and
						// refreshed once for the whole batch.
						gameList.save();
						gameList.refreshLikeCounts();
					}
					break;
			}
		}
	}

	@Override
	public void update(float delta) {
		
		super.update(delta);
		
		// Each frame scrolls by the velocity and then keeps 90% of it, stopping once its size is
		// below 10. Example: a fling of 2000 gives 140, then 126, then 113.4. The step of 140 *
		// 0.9^25, about 10.05, is the last, because the next value, about 9.05, is zeroed. The
		// step is per frame and is not scaled by delta.
		if (scrollVelocity != 0)
		{
			scrollBy(scrollVelocity);
			scrollVelocity *= 0.9f;
			if (scrollVelocity < 10.0f && scrollVelocity > -10.0f)
			{
				scrollVelocity = 0;
			}
		}
		
		// The like count label is redrawn here, in update(), from a flag that the response handler
		// sets, rather than inside the handler itself.
		if (refreshPending == true)
		{
			refreshPending = false;
			popupTextLabels[3].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getLikeCount(selectedIndex) + " ", 45));
			popupTextLabels[3].setPosition(200, 1580);
		}
	}
	
	/**
	 * Back closes the delete popup first and then the detail popup. Only when neither is open does
	 * it save the position and return to the main menu.
	 */
	@Override
    public void onBackPressed()
	{
	    super.onBackPressed();
	    if (deletePopupShown == true)
	    {
    		deletePopup.setVisible(false);
    		deletePopupShown = false;
	    }
	    else if (popupShown == true)
	    {
	    	popupShown = false;
			popupGroup.setVisible(false);
	    }
	    else
	    {
	    	Preferences preferences = Gdx.app.getPreferences("lspluspref");
				preferences.putFloat("scrolly" + listSize, scrollPages[currentIndex].getY());
				preferences.putInteger("pagetopnumber" + listSize, pageTopNumber);
				preferences.putInteger("listcrtsize", listSize);
			preferences.flush();
	    	game.setScreen(new MainMenuScreen(game, screenNumber + 1));
	    }
    }

	/**
	 * The atlas belongs to this screen and is disposed with it; each rebuilt screen loads its own.
	 */
	@Override
	public void dispose() {
		super.dispose();
		atlas.dispose();
	}
}
