/*
 * Shows the levels of one set size as a vertically scrolling list made of three recycled groups of
 * ten rows, stacked top to bottom in the slot order currentPage, nextPage, prevPage. buildUi
 * creates every actor once. Pan and fling gestures, and the per-frame glide in update, all go
 * through scrollPages, which moves the groups, rotates the slot indices when a page leaves view,
 * and posts fillPage to rewrite the recycled page's rows. scrollOffset is the level index on the
 * first row of currentPage, so the three groups cover scrollOffset to scrollOffset + 29. Tapping a
 * row either opens a preview popup or starts the level, and each exit saves the scroll position
 * under keys suffixed with the set size, so the next instance restores it.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

public class LevelListScreen extends BaseScreen {

	/**
	 * Level index from the last row tap; openLevel reads it, so the popup's start button plays the
	 * level that was previewed.
	 */
	private int selectedLevel;
	
	/**
	 * Level index shown in each [slot][row], written by buildUi and fillPage and read by the tap
	 * listeners, whose slot and row are fixed when they are created.
	 */
	private int[][] levelIds; 
	private TextureImage[][] rowBackgrounds;
	private TextureImage[][] hardIcons;
	private TextureImage[][] hintIcons;

	/**
	 * Indexed by the slot numbers below; each group holds one page's row backgrounds, icons,
	 * thumbnails and titles.
	 */
	private Group[] pageGroups;
	private Group popup;
	
	private GridImage[][] levelImages;
	private GridImage[][] levelTitles;
	private GridImage popupGrid;
	private GridImage[] popupLabels;
	
	/**
	 * maxScrollOffset is the largest scrollOffset, the one whose three pages reach the last level.
	 */
	private int levelCount, maxScrollOffset;
	
	private final int pageSize = 10;
	/**
	 * Rows are rowHeight apart and the thumbnail cell is cellHeight square, centered in its row
	 * with (192 - 174) / 2 = 9 pixels above and below; rows start topOffset below the top band
	 * that holds the size bar.
	 */
	private final int rowHeight = 192; 
	private final int cellHeight = 174; 
	private final int topOffset = 102;
	/**
	 * Slot indices into the per-page arrays; they remain a permutation of 0, 1 and 2 because
	 * scrollPages only rotates them.
	 */
	private int currentPage = 0;
	private int nextPage = 1;	
	private int prevPage = 2;	
	private int scrollOffset = 0;
	/**
	 * Per-frame scroll step set by a fling and decayed in update; zero means no glide.
	 */
	private float dragVelocity = 0;
	/**
	 * Set when scrollPages rotates slots and cleared by the posted fillPage.
	 */
	private Boolean swapPending = false;
	/**
	 * Tracks the popup so that back closes it instead of leaving the screen.
	 */
	private Boolean isPopupShown = false;
	
	private TextureAtlas atlas;
	
	/**
	 * Grid side length of the current set; the top bar stores 10, 15, 20, 25 or 30. It also
	 * suffixes the saved scroll keys.
	 */
	private int levelSetSize;
	private QuestionBank levelData;

	LevelListScreen(LogicSketchGame game, int screenNumber) {
		
		super(game, screenNumber);
		
		atlas = new TextureAtlas(Gdx.files.internal("listscreen.txt"));
	
		Preferences prefs = Gdx.app.getPreferences("lspluspref");
		soundOn = prefs.getBoolean("bsound", true);
		
		// Last chosen size, written by the top bar, openLevel and onBackPressed.
		levelSetSize = prefs.getInteger("listorigincrtsize", 10);
		
		// fall back to the smallest set size
		if (levelSetSize < 10)
		{
			levelSetSize = 10;
		}
		
		// The leading empty string makes + concatenate instead of add: size 15 gives "1515.json",
		// whereas 15 + 15 would give 30.
		levelData = new QuestionBank("" + levelSetSize + levelSetSize + ".json", levelSetSize, isKorean);
		
		// buildUi needs levelData and levelSetSize, so it runs last.
		buildUi();
	}
	
	/**
	 * Rewrites one recycled page after a slot rotation. With refillTop the new currentPage gets
	 * levels scrollOffset to scrollOffset + 9; otherwise the new prevPage, the bottom page, gets
	 * scrollOffset + 20 to + 29. Example: after scrolling from offset 10 to 20, prevPage shows
	 * levels 40 to 49.
	 */
	private void fillPage(boolean refillTop) {

		int startLevelIndex = 0;
		int pageNumber = currentPage; 
		
		if (!refillTop)
		{
			pageNumber = prevPage;
			startLevelIndex = pageSize * 2;
		}
		
		for (int i = 0; i < pageSize; i++) {
			
			int level = startLevelIndex + scrollOffset + i;
			
			// The hint icon is hidden on every row first, so a recycled row never keeps the
			// previous level's icon; the hard icon is set on both branches for the same reason.
			hintIcons[pageNumber][i].getImage().setVisible(false);
			
			if (level < levelCount)
			{
				String answerOfLevel = " ";
				// A clear state of 2 or more shows the solved picture and the answer, 3 also shows
				// the hint icon, 1 shows the "listplay" texture and any other value "listnotplay".
				if (levelData.getClear(level) >= 2)
				{
					levelImages[pageNumber][i].loadGrid(levelSetSize, levelData.getParse(level));
					answerOfLevel = levelData.getAnswer(level);
					
					if (levelData.getClear(level) == 3)
					{
						hintIcons[pageNumber][i].getImage().setVisible(true);
					}
				}
				else if (levelData.getClear(level) == 1)
				{
					levelImages[pageNumber][i].loadTexture(atlas, "listplay");
				}
				else
				{
					levelImages[pageNumber][i].loadTexture(atlas, "listnotplay");
				}
				
				if (levelData.isHard(level))
				{
					hardIcons[pageNumber][i].getImage().setVisible(true);
				}
				else
				{
					hardIcons[pageNumber][i].getImage().setVisible(false);
				}
				
				// Same layout as buildUi: x is 9, and row i's cell sits i row heights below the
				// first, offset 9 inside its row.
				levelImages[pageNumber][i].setPosition((rowHeight - cellHeight) / 2, virtualHeight - (i + 1) * rowHeight + (rowHeight - cellHeight) / 2 - topOffset);
				levelImages[pageNumber][i].setSquareSize(cellHeight);
				rowBackgrounds[pageNumber][i].getImage().setVisible(true);
				// Only rows that have a level get a new id; rows past the end keep their old id
				// and are hidden below.
				levelIds[pageNumber][i] = level;
				
				// title and answer
				levelTitles[pageNumber][i].setRegion(LogicSketchGame.platform.createResultTexture(levelData.getTitle(level), answerOfLevel, " ", 0, 40, 0));
				levelTitles[pageNumber][i].setPosition(190, virtualHeight - (i + 1) * rowHeight - topOffset);
			}
			else
			{
				// no level for this row: hide it
				rowBackgrounds[pageNumber][i].getImage().setVisible(false);
				levelImages[pageNumber][i].clearContent();
				levelTitles[pageNumber][i].clearContent();
				hardIcons[pageNumber][i].getImage().setVisible(false);
			}
		}
		
		// Clears the guard set in scrollPages, allowing the next rotation.
		swapPending = false;
	}
	
	/**
	 * Moves all three groups by y (positive moves them up, bringing later levels into view),
	 * rotates the slots when the middle page passes about half a screen, then clamps at both ends
	 * of the list.
	 */
	private void scrollPages(float y) {
		
		// nothing to scroll with only a few levels
		if (levelCount <= pageSize - 2)
		{
			return;
		}
			
		// move pages
		for (int i = 0; i < 3; i++) {
			pageGroups[i].moveBy(0, y);
		}
			
		// The swapPending guard allows only one swap per refill. Because fillPage is posted to run
		// later, pan events that arrive in between would otherwise rotate the slots again on pages
		// that have not been refilled yet.
		if (scrollOffset > 0 && pageGroups[nextPage].getY() < -virtualHeight / 2 - topOffset) {
			if (!swapPending)
			{
				swapPending = true;
				// Content moved down: the bottom page is reused as the new top page, placed one
				// page height above the old top and refilled with the ten levels before it.
				// Example: offset 20 becomes 10, and the new currentPage shows levels 10 to 19.
				scrollOffset -= pageSize;
			
				int temp = prevPage;
				prevPage = nextPage;
				nextPage = currentPage;
				currentPage = temp;
				pageGroups[currentPage].setY(pageGroups[nextPage].getY() + pageSize * rowHeight);
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						LevelListScreen.this.fillPage(true);	
					}
				});
			}
		}
		else if (scrollOffset < maxScrollOffset && pageGroups[nextPage].getY() > pageSize * rowHeight - virtualHeight / 2 - topOffset)
		{
			if (!swapPending)
			{
				swapPending = true;
				// Content moved up: the top page is reused as the new bottom page, one page height
				// below, and offset 10 becomes 20, so it is refilled with levels 40 to 49.
				scrollOffset += pageSize;
				
				int temp = currentPage;
				currentPage = nextPage;
				nextPage = prevPage;
				prevPage = temp;
				pageGroups[prevPage].setY(pageGroups[nextPage].getY() - pageSize * rowHeight);
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						LevelListScreen.this.fillPage(false);	
					}
				});
			}
		}
			
		// At the first page the top group may not go below 0, so all three groups are reset to
		// their starting stack.
		if (scrollOffset == 0 && pageGroups[currentPage].getY() < 0)
		{
			pageGroups[currentPage].setY(0);
			pageGroups[nextPage].setY(-pageSize * rowHeight);
			pageGroups[prevPage].setY(-pageSize * rowHeight * 2);
		}
		
		else if (scrollOffset == maxScrollOffset)
		{
			// clamp the pages at the end of the list
			int currentPageMaxBoundary = (levelCount - maxScrollOffset) * rowHeight;
			// Each boundary is the height in pixels of the rows from that page's first row to the
			// last level. Example: 45 levels give maxScrollOffset 20 and boundaries 4800, 2880 and
			// 960, so the last branch clamps on prevPage.
			int nextPageMaxBoundary = (levelCount - maxScrollOffset - pageSize) * rowHeight;
			int prevPageMaxBoundary = (levelCount - maxScrollOffset - pageSize * 2) * rowHeight; 
			
			// The page holding the last level is the first whose boundary is less than one full
			// page height; only that page is compared with its limit, and the other two are
			// restacked around it.
			if (pageSize * rowHeight > currentPageMaxBoundary)
			{
				if (pageGroups[currentPage].getY() > currentPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset)
				{
					pageGroups[currentPage].setY(currentPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset);
					pageGroups[nextPage].setY(pageGroups[currentPage].getY() - pageSize * rowHeight);
					pageGroups[prevPage].setY(pageGroups[nextPage].getY() - pageSize * rowHeight);
				}
				else
				{
					return;
				}
			}
			else if (pageSize * rowHeight > nextPageMaxBoundary)
			{
				if (pageGroups[nextPage].getY() > nextPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset)
				{
					pageGroups[nextPage].setY(nextPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset);
					pageGroups[currentPage].setY(pageGroups[nextPage].getY() + pageSize * rowHeight);
					pageGroups[prevPage].setY(pageGroups[nextPage].getY() - pageSize * rowHeight);
				}
				else
				{
					return;
				}
			}
			else
			{
				if (pageGroups[prevPage].getY() > prevPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset)
				{
					pageGroups[prevPage].setY(prevPageMaxBoundary - virtualHeight + rowHeight * 3 - topOffset);
					pageGroups[nextPage].setY(pageGroups[prevPage].getY() + pageSize * rowHeight);
					pageGroups[currentPage].setY(pageGroups[nextPage].getY() + pageSize * rowHeight);
				}
				else
				{
					return;
				}
			}
		}
	}
	
	/**
	 * Creates all screen actors in drawing order: background, the three page groups, the top bar,
	 * then the popup, so later actors cover earlier ones. scrollOffset is restored before the rows
	 * are made because each row's level index depends on it.
	 */
	private void buildUi()
	{
		
		TextureImage bg = new TextureImage(atlas, "whitebg", 0, 0);
		bg.getImage().setSize(virtualWidth, virtualHeight);
		stage.addActor(bg.getImage());
		
		levelCount = levelData.getCount();
		
		Preferences prefs = Gdx.app.getPreferences("lspluspref");
		pageGroups = new Group[3];
		pageGroups[currentPage] = new Group();
		pageGroups[nextPage] = new Group();
		pageGroups[prevPage] = new Group();
		pageGroups[nextPage].setPosition(0, -pageSize * rowHeight);
		pageGroups[prevPage].setPosition(0, -pageSize * rowHeight * 2);
		
		// restore the index of the first level on the top page
		scrollOffset = prefs.getInteger("pagetopnumberorigin" + levelSetSize, 0);
		// Example: for 45 levels, 45 % 10 = 5, so (4 - 2) * 10 = 20 and the pages cover 20 to 49;
		// 40 levels give (4 - 3) * 10 = 10, covering 10 to 39 exactly. Sets under 30 levels give
		// zero or less, and a negative result is clamped to 0.
		maxScrollOffset = levelCount % pageSize == 0 ? (levelCount / pageSize - 3) * pageSize :  (levelCount / pageSize - 2) * pageSize;
		if (maxScrollOffset < 0)
		{
			maxScrollOffset = 0;
		}
		// Saved Y of the top group, applied later by scrollPages once the groups exist; with the
		// default offset of 0, the default -topOffset is pulled back to 0 by the top clamp.
		float scrollY = prefs.getFloat("scrollyorigin" + levelSetSize, -topOffset);

		levelTitles = new GridImage[3][pageSize];
		levelImages = new GridImage[3][pageSize];
		levelIds = new int[3][pageSize];
		rowBackgrounds = new TextureImage[3][pageSize];
		hardIcons = new TextureImage[3][pageSize];
		hintIcons = new TextureImage[3][pageSize];
		
		for(int pageNumber = 0; pageNumber < 3; pageNumber++) {
			for (int i = 0; i < pageSize; i++) {
				
				// Slot index equals page order here because currentPage, nextPage and prevPage
				// start as 0, 1 and 2.
				final int level = scrollOffset + pageNumber * pageSize + i;
				
				rowBackgrounds[pageNumber][i] = new TextureImage(atlas, "listbg", 0, virtualHeight - (i + 1) * rowHeight - topOffset);
				levelIds[pageNumber][i] = level;

				// Copies for the listener, which reads levelIds at tap time, so a row follows its
				// slot's current contents after recycling.
				final int pageNum = pageNumber;
				final int rowNum = i;
				rowBackgrounds[pageNumber][i].getImage().addListener(new ActorGestureListener() {
					@Override
					public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
						LevelListScreen.this.scrollPages(deltaY);
					}
					
					@Override
					public void fling(InputEvent event, float velocityX, float velocityY, int button) {
						// Scaled to a per-frame step for update's glide.
						dragVelocity = velocityY * 0.07f;
				    }
					
					@Override
					public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
						// Touching any row stops a running glide.
						dragVelocity = 0;
				    }
					
					@Override
					public void tap(InputEvent event, float x, float y, int count, int button) {
						super.tap(event, x, y, count, button);
						
						selectedLevel = levelIds[pageNum][rowNum];
						// Solved levels (clear state 2 or more) open a preview popup first; the
						// rest start directly.
						if (levelData.getClear(selectedLevel) >= 2)
						{
							isPopupShown = true;
							popupGrid.loadGrid(levelSetSize, levelData.getParse(selectedLevel));
							popupGrid.setPosition(115, 710);
							popupGrid.setSquareSize(850);
							
							popupLabels[0].setRegion(LogicSketchGame.platform.createBlackTextTexture(levelData.getTitle(selectedLevel), 45));
							popupLabels[0].setPosition(150, 600);
							
							popupLabels[1].setRegion(LogicSketchGame.platform.createBlackTextTexture(levelData.getAnswer(selectedLevel), 45));
							popupLabels[1].setPosition(150, 530);
							
							popup.setVisible(true);
						}
						else
						{
							openLevel();
						}
					}
				});
				pageGroups[pageNumber].addActor(rowBackgrounds[pageNumber][i].getImage());
				
				hardIcons[pageNumber][i] = new TextureImage(atlas, "hard", virtualWidth - 150, virtualHeight - (i + 1) * rowHeight - topOffset + 15); 
				hardIcons[pageNumber][i].getImage().setScale(0.7f);
				hardIcons[pageNumber][i].getImage().setVisible(false);
				
				// Row content follows the same rules as fillPage, but new GridImages are created
				// here instead of being reloaded.
				if (level < levelCount && levelData.isHard(level))
				{
					hardIcons[pageNumber][i].getImage().setVisible(true);
				}
				pageGroups[pageNumber].addActor(hardIcons[pageNumber][i].getImage());
				
				hintIcons[pageNumber][i] = new TextureImage(atlas, "usehint", 194, virtualHeight - (i + 1) * rowHeight - topOffset + 100);
				hintIcons[pageNumber][i].getImage().setScale(0.6f);
				hintIcons[pageNumber][i].getImage().setVisible(false);
				
				pageGroups[pageNumber].addActor(hintIcons[pageNumber][i].getImage());
				
				String secondLine = " ";
				GridImage img;
				
				if (level < levelCount)
				{
					if ( levelData.getClear(level) >= 2)
					{
						img = new GridImage(levelSetSize, levelData.getParse(level));
						secondLine = levelData.getAnswer(level);
						
						if (levelData.getClear(level) == 3)
						{
							hintIcons[pageNumber][i].getImage().setVisible(true);
						}
					}
					else
					{
						if (levelData.getClear(level) == 1)
						{
							img = new GridImage(atlas, "listplay");
						}
						else
						{
							img = new GridImage(atlas, "listnotplay");
						}
					}
				}
				else
				{
					// Rows past the end get an empty 10-grid and a blank title, and their
					// background is hidden below.
					img = new GridImage(10, null);
				}
				
				img.setPosition((rowHeight - cellHeight) / 2, virtualHeight - (i + 1) * rowHeight + (rowHeight - cellHeight) / 2 - topOffset);
				img.setSquareSize(cellHeight);
				levelImages[pageNumber][i] = img;
				pageGroups[pageNumber].addActor(levelImages[pageNumber][i]);
				
				GridImage contents;
				
				if (level < levelCount)
				{
					contents = new GridImage(LogicSketchGame.platform.createResultTexture(levelData.getTitle(level), secondLine, " ", 0, 40, 0));
				}
				else
				{
					rowBackgrounds[pageNumber][i].getImage().setVisible(false);
					contents = new GridImage(LogicSketchGame.platform.createResultTexture(" ", " ", " ", 0, 40, 0));
				}
				contents.setPosition(190, virtualHeight - (i + 1) * rowHeight - topOffset);
				
				levelTitles[pageNumber][i] = contents;
				pageGroups[pageNumber].addActor(levelTitles[pageNumber][i]);
			}
		}
		
		// Added after the background and before the top band, so rows scroll underneath it.
		stage.addActor(pageGroups[0]);
		stage.addActor(pageGroups[1]);
		stage.addActor(pageGroups[2]);
		
		// top background image
		TextureImage topBg = new TextureImage(atlas, "topbg", 0, virtualHeight - topOffset);
		stage.addActor(topBg.getImage());
		
		final int barCount = 5;
		TextureImage[] topBars = new TextureImage[barCount];
		
		for (int i = 0; i < barCount; i++)
		{
			String selString = "";
			// Bar i stands for size (i + 2) * 5, that is 10, 15, 20, 25 or 30; its texture name
			// uses i * 5 + 10, the same value, and the selected size gets the "sel" variant.
			if ((i + 2) * 5 == levelSetSize)
			{
				selString = "sel";
			}
			
			topBars[i] = new TextureImage(atlas, "top" + (i * 5 + 10) + selString, i * 216 + 23, virtualHeight - topOffset + 30);
			topBars[i].getImage().setScale(0.9f);
			
			final int barIdx = i;
			topBars[i].getImage().addListener(new ActorGestureListener() {
				@Override
				public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
					super.touchDown(event, x, y, pointer, button);
					
					// old and new levelSetSize are not same
					if ((barIdx + 2) * 5 != levelSetSize)
					{
						if (soundOn)
						{
							LogicSketchGame.clickSound.play();
						}
									
						// Saves the position under the old size's keys, then switches the stored
						// size, so the new screen's constructor loads that set and its own saved
						// position.
						Preferences prefs = Gdx.app.getPreferences("lspluspref");
						prefs.putFloat("scrollyorigin" + levelSetSize, pageGroups[currentPage].getY());
						prefs.putInteger("pagetopnumberorigin" + levelSetSize, scrollOffset);
					    prefs.putInteger("listorigincrtsize", (barIdx + 2) * 5);
					    prefs.flush();
					    
					    game.setScreen(new LevelListScreen(game, screenNumber + 1));
					}
				}
			});
			
			stage.addActor(topBars[i].getImage());
		}
		
		// Restores the saved scroll once all rows and bars exist; the restore goes through the
		// same rotation and clamps as a pan.
		scrollPages(scrollY);
		
		// pop up menu

		popup = new Group();

		// The full-screen backdrop covers the list, and the popup group is added last, so it draws
		// on top and receives touches first.
		TextureImage extraBg = new TextureImage(atlas, "popupextrabg", 0, 0);
		extraBg.getImage().setSize(virtualWidth, virtualHeight);
		popup.addActor(extraBg.getImage());
		
		
		TextureImage popupBg = new TextureImage(atlas, "popupbg1", 64, 260);
		popup.addActor(popupBg.getImage());
		
		String langSuffix = "";
		if (!isKorean)
		{
			langSuffix = "en";
		}
		
		TextureImage btnClose = new TextureImage(atlas, "popbtnclose" + langSuffix, 580, 300);
		btnClose.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				isPopupShown = false;
				LevelListScreen.this.popup.setVisible(false);
			}
		});
		popup.addActor(btnClose.getImage());
		
		TextureImage btnStart = new TextureImage(atlas, "popbtnnewgame" + langSuffix, 110, 300);
		btnStart.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				LevelListScreen.this.openLevel();
			}
		});
		popup.addActor(btnStart.getImage());
		
		// popupGrid and popupLabels are filled by the row tap listener each time the popup opens.
		popupGrid = new GridImage(levelSetSize, null);
		popup.addActor(popupGrid);
		
		popupLabels = new GridImage[2];
		for (int i = 0; i < 2; i++)
		{
			popupLabels[i] = new GridImage();
			popup.addActor(popupLabels[i]);
		}
		
		popup.setVisible(false);
		
		stage.addActor(popup);
	}
	
	/**
	 * Saves the list position and set size before leaving, so returning restores them, then starts
	 * the level held in selectedLevel.
	 */
	private void openLevel()
	{
		Preferences prefs = Gdx.app.getPreferences("lspluspref");
		
		prefs.putFloat("scrollyorigin" + levelSetSize, pageGroups[currentPage].getY());
		prefs.putInteger("pagetopnumberorigin" + levelSetSize, scrollOffset);
		prefs.putInteger("listorigincrtsize", levelSetSize);
		prefs.flush();
		
		game.setScreen(new PlayScreen(game, levelSetSize, selectedLevel, 0, screenNumber + 1));
	}

	@Override
	public void update(float timeElapsed) {

		super.update(timeElapsed);
		
		// The glide decays by 10% per frame, not by elapsed time. Example: a fling of 2000 gives a
		// step of 140, which drops below 10 after 26 frames and stops.
		if (dragVelocity != 0)
		{
			scrollPages(dragVelocity);
			dragVelocity *= 0.90f;
			if (dragVelocity < 10 && dragVelocity > -10) 
			{
				dragVelocity = 0;
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// With the popup open, back only closes it.
		if (isPopupShown)
		{
			isPopupShown = false;
			popup.setVisible(false);
			return;
		}
		
		// save list position to preferences
		Preferences prefs = Gdx.app.getPreferences("lspluspref");
		
		prefs.putFloat("scrollyorigin" + levelSetSize, pageGroups[currentPage].getY());
		prefs.putInteger("pagetopnumberorigin" + levelSetSize, scrollOffset);
	    prefs.putInteger("listorigincrtsize", levelSetSize);
	    prefs.flush();
		
		game.setScreen(new MainMenuScreen(game, screenNumber + 1));
	}

	@Override
	public void dispose() {
		// Each screen loads its own atlas in the constructor, including the new one created on a
		// size switch, and releases it here.
		super.dispose();
		atlas.dispose();
	}
}
