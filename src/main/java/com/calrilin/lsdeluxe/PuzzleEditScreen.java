/*
 * Lets the user draw a puzzle on a square grid of 10 to 30 cells per side, give it a title and
 * answer, shift or resize the drawing, widen the side margins, try it out and upload it. The
 * constructor reads the margin preferences and builds every actor in buildUi. loadPuzzle then
 * sizes the grid from the store and restores painted cells from the stored parse string. The
 * drawing exists only as the visibility of the white boxes, which saving, testing, emptiness
 * checks and upload all read back. Flags such as sizeDialogOpen, exitPending and uploadPending
 * tell the shared dialog's buttons and onBackPressed which action is pending.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.google.gson.JsonObject;

class PuzzleEditScreen extends BaseScreen {
	/**
	 * Receives the text typed into the platform text dialog opened by the title or answer button.
	 * titleOrAnswerMode is set just before that dialog opens and decides which label and store
	 * field get the text; with mode 0 the text is dropped.
	 */
	public class TitleAnswerInput implements Input.TextInputListener {
		@Override
		public void canceled() {
			Gdx.app.log("vvv","canceled");
		}

		@Override
		public void input(String in) {
			if(titleOrAnswerMode==1){
				// The label texture is rebuilt from the new text at size 40 and put back where
				// buildUi placed it, so an edit never moves the label.
				titleLabel.setRegion(LogicSketchGame.platform.createTextTexture(in, 40));
				titleLabel.setPosition(300, virtualHeight-100);
				store.setTitle(puzzleId, in);
			}else if(titleOrAnswerMode==2){
				answerLabel.setRegion(LogicSketchGame.platform.createTextTexture(in, 40));
				answerLabel.setPosition(300, virtualHeight-200);
				store.setAnswer(puzzleId, in);
			}
		}
	}
	
	/**
	 * Handles the server reply to the message sent by uploadPuzzle.
	 */
	public class UploadCallback implements ResponseListener{
		/**
		 * Encodes the board the same way saveBoard does, stores it together with the document id
		 * the server returned, closes the dialog and sidebar, and raises exitRequested so that
		 * update leaves for the list screen.
		 */
		private void finishUpload(int id){
			String uploadComplete = isKorean ? "업로드 완료" : "upload complete";
			LogicSketchGame.platform.showToast(uploadComplete);
			
			String parse = "";
			// One character per cell, row by row: a 10 by 10 board gives 100 characters, and a
			// hidden white box, meaning a painted cell, writes '1'.
			for(int i = 0; i<boardSize; i++){
				for(int j = 0; j<boardSize; j++){
					if(whiteBoxes[i][j].getImage().isVisible())
						parse += "0";
					else
						parse +="1";
				}
			}
			
			store.setParse(puzzleId, parse);
			store.setDocId(puzzleId, id);
			
			uploadPending = false;
			sidebarOpen = false;
			dialogGroup.setVisible(false);
			sidebarGroup.setVisible(false);
			// The screen change itself is left to update, which checks this flag every frame.
			exitRequested = true ;
		}

		@Override
		public void onResponse(SyncClient.SyncResponse response) {
			// Replies whose mode is not 10 are ignored; a mode that is not numeric makes parseInt
			// throw NumberFormatException.
			if(Integer.parseInt(response.mode) != 10){
				return;
			}
			// On "success", retVal carries the new document id. On failure, only code 100 shows a
			// wait message, built from retVal2 seconds; every other failure code gives no
			// feedback.
			if(response.result.compareTo("success")==0){
				finishUpload(Integer.parseInt(response.retVal));
			}else{
				if(Integer.parseInt(response.retVal) == 100){
					LogicSketchGame.platform.showToast("Try After "+response.retVal2+"secs");
				}
			}
		}
	}
	
	/**
	 * Height of the lower control panel in virtual pixels. Grid row 0 starts just above it, at y =
	 * 0*boxSize+1+550 = 551.
	 */
	private final int panelHeight = 548+2;

	/**
	 * Both arrays always hold 30 by 30 boxes; only the block of the first boardSize rows and
	 * columns is shown and read.
	 */
	private TextureImage[][] whiteBoxes, blackBoxes;
	private TextureImage sidebarSelect;
	private TextureImage rightEdgeControl, leftEdgeControl ;
	private Group dialogGroup, edgeGroup ;
	private GridImage titleLabel, answerLabel ;
	private GridImage[] popupLabels ;

	/**
	 * Size index picked in the sidebar while the confirm dialog is open; the dialog's accept
	 * button applies it.
	 */
	private int pendingSizeIndex;
	private int titleOrAnswerMode = 0 ; // title : 1, answer : 2
	private boolean sidebarOpen = false ;
	private boolean sizeDialogOpen = false ;
	/**
	 * Cleared by every cell touch and every shift, and set by saveBoard. Back with this false asks
	 * before leaving, and testPuzzle uses it to drop the cleared mark.
	 */
	private boolean saved = true ;
	private boolean exitPending = false ;
	private boolean uploadPending = false ;
	private boolean edgePanelOpen = false ;
	private boolean exitRequested = false ;
	private int rightEdge, leftEdge ; // margins beside the board
	private int boardSize ;
	private int touchMode ; // 0 : no mode, 1 : whiteMode, 2 : black mode
	private int puzzleId ;

	private ProblemStore store ;
	private TextureAtlas atlas ;
	private Group sidebarGroup ;
	private TitleAnswerInput inputListener;
	
	/**
	 * The margins must be read before buildUi, because the box layout and the edge controls are
	 * placed using rightEdge and leftEdge. boardSize starts at 30 and loadPuzzle replaces it with
	 * the stored size. inputListener is created last; the title and answer listeners only use it
	 * once touched.
	 */
	PuzzleEditScreen(LogicSketchGame game, int pId, int number) {
		super(game, number);
		
		Preferences pref = Gdx.app.getPreferences("lspluspref");
		soundOn = pref.getBoolean("bsound", true);
		rightEdge = pref.getInteger("rightedgecs", 0);
		leftEdge = pref.getInteger("leftedgecs", 0);
		
		boardSize = 30 ;
		touchMode = 0 ;
		puzzleId = pId ;
		store = new ProblemStore();

		sidebarGroup = new Group();
		
		buildUi();

		loadPuzzle();
		
		inputListener = new TitleAnswerInput();
	}

	/**
	 * Hides all 900 box pairs, then lays out and shows only the new block. Index to size: 0→10,
	 * 1→15, 2→20, 3→25, 4→30. Every white box is made visible again, so this erases the drawing;
	 * that is why a non-empty board needs confirmation. Example: with 1000 pixels between the
	 * margins and index 2, boxSize is 50, each box is 48 wide, and column 3 sits at x =
	 * 151+leftEdge.
	 */
	private void resizeBoard(int sizeIndex){
		for(int i = 0; i<30; i++){
			for(int j = 0; j<30; j++){
				blackBoxes[i][j].getImage().setVisible(false);
				whiteBoxes[i][j].getImage().setVisible(false);
			}
		}
		
		boardSize = sizeIndex * 5 + 10 ;
		
		float boxSize = (virtualWidth - rightEdge - leftEdge) / boardSize ;

		for(int i = 0; i < boardSize; i++){
			for(int j = 0; j <boardSize; j++){
				blackBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				blackBoxes[i][j].getImage().setPosition(j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);
				whiteBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				whiteBoxes[i][j].getImage().setPosition(j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);

				
				blackBoxes[i][j].getImage().setVisible(true);
				whiteBoxes[i][j].getImage().setVisible(true);
			}
		}
	}
	/**
	 * The stored size maps back to an index, for example 25 → (25-10)/5 = 3. The pattern has one
	 * character per cell, row by row, and k walks it in that order, so it must hold at least
	 * boardSize² characters. A null pattern leaves every cell blank.
	 */
	private void loadPuzzle(){
		boardSize = store.getSize(puzzleId);
		
		resizeBoard((boardSize-10)/5);
		
		String pattern = store.getParse(puzzleId);
		if(pattern!=null){
			int i,j;
			int k=0;
			for(i = 0; i<boardSize; i++){
				for(j=0;j<boardSize; j++){
					if(pattern.charAt(k)=='1'){
						whiteBoxes[i][j].getImage().setVisible(false);
					}
					k++;
				}
			}
		
		}
	}
	/**
	 * Actors are added in stacking order: backgrounds, buttons, labels, the grid, then the
	 * sidebar, dialog and edge groups. The groups come last so that their full-screen backdrops
	 * sit on top and catch the touches that close them.
	 */
	private void buildUi() {
		int i, j;
		TextureImage item ;

		atlas = new TextureAtlas(
				Gdx.files.internal("createscreen.txt"));
		item = new TextureImage(atlas, "whitebg", 0, 0);
		// Lifting a finger over the background ends any drag stroke by resetting touchMode to 0.
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchUp(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				touchMode = 0 ;
			}
		});
		item.getImage().setSize(virtualWidth, virtualHeight);
		this.stage.addActor(item.getImage());
		
		item = new TextureImage(atlas, "blackbg", 0, panelHeight);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchUp(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				touchMode = 0 ;
			}
		});
		// The black backdrop fills the area above the panel, where the grid is drawn.
		item.getImage().setSize(virtualWidth, virtualHeight-panelHeight);
		this.stage.addActor(item.getImage());
		
		if(isKorean)
			item = new TextureImage(atlas, "save", virtualWidth-300, 450);
		else
			item = new TextureImage(atlas, "saveen", virtualWidth-220, 450);

		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				saveBoard();
			}
		});
		stage.addActor(item.getImage());
		 
		
		TextureImage answerItem ;
		if(isKorean){
			item = new TextureImage(atlas, "title", 130, virtualHeight-120);
			answerItem = new TextureImage(atlas, "answer", 130, virtualHeight-220);
		}else{
			item = new TextureImage(atlas, "titleen", 130, virtualHeight-120);
			answerItem = new TextureImage(atlas, "answeren", 130, virtualHeight-220);
		}
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				titleOrAnswerMode = 1 ;
				String titleString = isKorean? "제목" : "Title" ;
				// Opens the platform text dialog prefilled with the current title; the result
				// arrives in TitleAnswerInput.input.
				Gdx.input.getTextInput(inputListener,  titleString, store.getTitle(puzzleId),  "");
			}
		});
		stage.addActor(item.getImage());
		 
		answerItem.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				titleOrAnswerMode = 2 ;
				String answerString = isKorean? "정답" : "Answer" ;
				Gdx.input.getTextInput(inputListener,  answerString, store.getAnswer(puzzleId),  "");
			}
		});
		stage.addActor(answerItem.getImage());
		
		item = new TextureImage(atlas, "btnmenu", 20 , virtualHeight-150);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				sidebarOpen = true ;
				sidebarGroup.setVisible(true);
				// Highlight y = index*90+628, which is 22 below the matching size button at
				// 650+index*90. For a board of 20 the index is 2, so y is 808.
				int sizeIndex = (boardSize - 10)/5;
				sidebarSelect.getImage().setY(sizeIndex * 90 + 628);
			}
		});
		stage.addActor(item.getImage());
		
		String title = store.getTitle(puzzleId);
		titleLabel = new GridImage();
		answerLabel = new GridImage();
		
		titleLabel.setRegion(LogicSketchGame.platform.createTextTexture(title, 40));
		titleLabel.setPosition(300, virtualHeight-100);

		String answer = store.getAnswer(puzzleId);
		answerLabel.setRegion(LogicSketchGame.platform.createTextTexture(answer, 40));
		answerLabel.setPosition(300, virtualHeight-200);
		
		stage.addActor(titleLabel);
		stage.addActor(answerLabel);
		
		
		item = new TextureImage(atlas, "arrowdown", 460 , 40);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				shiftDown();
			}
		});
		stage.addActor(item.getImage());

		item = new TextureImage(atlas, "arrowup", 460 , 320);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				shiftUp();
			}
		});
		stage.addActor(item.getImage());

		item = new TextureImage(atlas, "arrowleft", 280 , 200);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				shiftLeft();
			}
		});
		stage.addActor(item.getImage());

		item = new TextureImage(atlas, "arrowright", 600 , 200);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				shiftRight();
			}
		});
		stage.addActor(item.getImage());
		
		
		
		// each cell is a black box under a white one; a hidden white box is a painted cell
		blackBoxes = new  TextureImage[30][30] ;
		whiteBoxes = new TextureImage[30][30];
		
		// The first layout uses 30 columns; resizeBoard, called from loadPuzzle, lays the boxes
		// out again at the stored size.
		float boxSize = (virtualWidth - rightEdge - leftEdge) / 30.0f ;

		for(i = 0; i<30; i++){
			for(j = 0; j<30; j++){ 
				blackBoxes[i][j] = new TextureImage(atlas, "boxblack", j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);
				// Final copies give each listener its own cell.
				final int row = i ;
				final int col = j ;
				// A black box is only reachable where the white box above it is hidden, so
				// touching it un-paints that cell. It sets touchMode to 1, which makes dragging
				// across other cells erase them as well. A drag already in paint mode (2) passes
				// over these cells without change.
				blackBoxes[i][j].getImage().addListener(new InputListener() {
					@Override
					public void enter(
							InputEvent event, float x,
							float y, int pointer, Actor actor) {
						super.enter(event, x, y, pointer, actor);
						saved = false ;
					
						// A drag that enters with no mode starts an erase stroke at this cell.
						if(touchMode == 0)
						{
							whiteBoxes[row][col].getImage().setVisible(true);
							touchMode = 1 ;
						}
						if(touchMode ==1)
							whiteBoxes[row][col].getImage().setVisible(true);

					}
					@Override
					public void touchUp(InputEvent event,
							float x, float y, int pointer, int button) {
						super.touchUp(event, x, y, pointer, button);
						saved = false ;
						touchMode = 0 ;
					}
					@Override 
				     public boolean touchDown(InputEvent event,
							float x, float y, int pointer, int button) {
					     super.touchDown(event, x, y, pointer, button);
						touchMode = 1 ;
						saved = false ;
						whiteBoxes[row][col].getImage().setVisible(true);
					      return true ;
					}
				});
				whiteBoxes[i][j] = new TextureImage(atlas, "boxwhite", j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);

				// Touching a white box hides it, which paints the cell, and sets touchMode to 2.
				// Entering with mode 0 or 2 paints too, so one drag paints every cell it crosses.
				whiteBoxes[i][j].getImage().addListener(new InputListener() {
					@Override
					public void enter(InputEvent event, float x,
							float y, int pointer, Actor actor) {
						super.enter(event, x, y, pointer, actor);
						saved = false ;
						
						if(touchMode == 0)
						{
							whiteBoxes[row][col].getImage().setVisible(false);
							touchMode = 2 ;
						}
						if(touchMode ==2)
							whiteBoxes[row][col].getImage().setVisible(false);
					}
					@Override
					public void touchUp(InputEvent event,
							float x, float y, int pointer, int button) {
						super.touchUp(event, x, y, pointer, button);
						saved = false ;
						touchMode = 0 ;
					}
					@Override 
				     public boolean touchDown(InputEvent event,
							float x, float y, int pointer, int button) {
					     super.touchDown(event, x, y, pointer, button);
						touchMode = 2 ;
						saved = false ;
						whiteBoxes[row][col].getImage().setVisible(false);
					      return true ;
					}
				});
				
				
				
				blackBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				whiteBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				
				
				
				
				
				
				// The black box is added first so that the white one draws over it and is hit
				// first by touches.
				stage.addActor(blackBoxes[i][j].getImage());
				stage.addActor(whiteBoxes[i][j].getImage());
				
			}
			
		}
		
		// Full-screen backdrop behind the sidebar: a touch outside the sidebar items closes it.
		item = new TextureImage(atlas, "popupextrabg", 0, 0);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				sidebarOpen = false ;
				sidebarGroup.setVisible(false);
			}
		});
		item.getImage().setSize(virtualWidth, virtualHeight);
		sidebarGroup.addActor(item.getImage());
		
		// sidebar
		TextureImage bg = new TextureImage(atlas, "sidebarbg", 0, 0);
		bg.getImage().setHeight(virtualHeight);
		sidebarGroup.addActor(bg.getImage());
		
		sidebarSelect = new TextureImage(atlas, "sidebarselect", 0, 0);
		sidebarGroup.addActor(sidebarSelect.getImage());
		
		TextureImage sidebarItems[] = new TextureImage[4];
		if(isKorean){
			// Positions are written as halves, for example 2800/2 = 1400.
			sidebarItems[0] = new TextureImage(atlas, "adjust", 88/2, 2800/2);
			sidebarItems[1] =  new TextureImage(atlas, "test", 182/2, 2500/2);
			sidebarItems[2] = new TextureImage(atlas, "boardsize",194/2,2200/2);
			sidebarItems[3] = new TextureImage(atlas, "send", 34/2, 1000/2);

		}
		else
		{
			sidebarItems[0] = new TextureImage(atlas, "adjusten", 180/2, 2800/2);
			sidebarItems[1] =  new TextureImage(atlas, "testen", 284/2, 2500/2);
			sidebarItems[2] = new TextureImage(atlas, "boardsizeen",80/2,2200/2);
			sidebarItems[3] = new TextureImage(atlas, "senden", 184/2, 1000/2);

		}
		// Swaps the sidebar for the edge panel, where the margin handles are dragged.
		sidebarItems[0].getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				sidebarOpen = false ;
				sidebarGroup.setVisible(false);
				
				edgePanelOpen = true ;
				edgeGroup.setVisible(true);
			}
		});
		
		// An empty board only gets a toast. Otherwise the board is saved, the play screen is
		// opened, and the margins are written to the preferences.
		sidebarItems[1].getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				
				if(isBoardEmpty())
				{
					String message;
					
					if(isKorean)
						message = "테스트할 내용이 없습니다";
					else
						message = "it's empty";
					
					
					LogicSketchGame.platform.showToast(message);
				}
				else
				{
					saveBoard() ;
					// saveBoard runs first, so the store holds the current drawing before the play
					// screen is built.
					game.setScreen(new PlayScreen(game, 0, puzzleId, 0, screenNumber+1));
					
					Preferences pref = Gdx.app.getPreferences("lspluspref");
					pref.putInteger("rightedgecs",rightEdge);
					pref.putInteger("leftedgecs",leftEdge);
					pref.flush();
				}
					
			}
		});

		// sidebarItems[3] is the send button; it runs testPuzzle, which checks the puzzle and may open
		// the upload dialog. sidebarItems[2] is only a label and has no listener.
		sidebarItems[3].getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				testPuzzle() ;
			}
		});
		for(i=0; i<4; i++){
			sidebarGroup.addActor(sidebarItems[i].getImage());
		}
		
		TextureImage sizeButtons[] = new TextureImage[5];
		for(i = 0; i<5; i++){
			// Atlas regions are named side10 to side30, one button for each size at y = 650+i*90.
			sizeButtons[i] = new TextureImage(atlas, "side"+ (10+5*i), 242/2, 650+i*90);
			final int sizeIndex = i ;
			sizeButtons[i].getImage().addListener(new ActorGestureListener() {
				@Override
				public void touchDown(InputEvent event,
						float x, float y, int pointer, int button) {
					super.touchDown(event, x, y, pointer, button);

					// Picking the current size does nothing.
					if(boardSize == sizeIndex*5 + 10)
						return ;
					
					// An empty board is resized at once. Otherwise the size waits in
					// pendingSizeIndex until the confirm dialog's accept button applies it.
					if(isBoardEmpty())
					{
						resizeBoard(sizeIndex);
						int size = sizeIndex * 5  + 10 ;
						store.setSize(puzzleId, size);
						
						sidebarSelect.getImage().setY(sizeIndex * 90 + 628);

					}
					else
					{
						sizeDialogOpen = true ;
						pendingSizeIndex = sizeIndex ;
						showDialog();
					}
				}
			});
			sidebarGroup.addActor(sizeButtons[i].getImage());
		}
	
		sidebarGroup.setVisible(false);
		this.stage.addActor(sidebarGroup);
		
		
		// Dialog group 
		dialogGroup = new Group();
		// Touching the dialog backdrop cancels whichever action is pending.
		item = new TextureImage(atlas, "popupextrabg", 0, 0);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				sizeDialogOpen = false;
				exitPending = false ;
				uploadPending = false ;
				dialogGroup.setVisible(false);
			}
		});
		item.getImage().setSize(virtualWidth, virtualHeight);
		dialogGroup.addActor(item.getImage());
		
		item = new TextureImage(atlas, "popupbg", 249, 1000);
		dialogGroup.addActor(item.getImage());
		
		
		// Left button: accept. Its text comes from popupLabels[1], and it performs the pending
		// resize, exit without saving, or upload.
		item = new TextureImage(atlas, "popupbtn", 307, 1070);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				if(sizeDialogOpen)
				{
					sizeDialogOpen = false;
					dialogGroup.setVisible(false);
					resizeBoard(pendingSizeIndex);
					int size = pendingSizeIndex * 5  + 10 ;
					store.setSize(puzzleId, size);
					
					sidebarSelect.getImage().setY(pendingSizeIndex * 90 + 628);
				}
				else if(exitPending){
					exitPending = false ;
					dialogGroup.setVisible(false);
					
					Preferences pref = Gdx.app.getPreferences("lspluspref");
					pref.putInteger("rightedgecs",rightEdge);
					pref.putInteger("leftedgecs",leftEdge);
					pref.flush();
					
					// Leaves without saving; only the margins are kept.
					game.setScreen(new ListScreen(game, screenNumber+1));

				}else if(uploadPending){
					uploadPending = false ;
					dialogGroup.setVisible(false);
					uploadPuzzle();
				}
			}
		});
		dialogGroup.addActor(item.getImage());
		
		// Right button: cancel for a resize or an upload, and save-then-exit for the exit dialog.
		// With no flag set it returns and the dialog stays open.
		item = new TextureImage(atlas, "popupbtn", 569, 1070);
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				if(sizeDialogOpen)
					sizeDialogOpen = false;
				else if(exitPending){
					exitPending = false ;
					dialogGroup.setVisible(false);
					saveBoard();
					Preferences pref = Gdx.app.getPreferences("lspluspref");
					pref.putInteger("rightedgecs",rightEdge);
					pref.putInteger("leftedgecs",leftEdge);
					pref.flush();
					game.setScreen(new ListScreen(game, screenNumber+1));
					return ;

				}
				else if(uploadPending){
					uploadPending = false ;
				}else{
					return ;
				}

				dialogGroup.setVisible(false);
			}
		});
		dialogGroup.addActor(item.getImage());
		
		// showDialog fills these as follows: 0 is the first line, 3 the second line, 1 the accept
		// text and 2 the cancel text.
		popupLabels = new GridImage[4];

		for(i=0; i<4; i++){
			popupLabels[i] = new GridImage();
			dialogGroup.addActor(popupLabels[i]);
		}
		
		dialogGroup.setVisible(false);
		stage.addActor(dialogGroup);
		
		// edge group
		
		edgeGroup = new Group();
		// This backdrop starts at y 550, so it covers the grid but not the panel below, where the
		// edge handles sit at y 440.
		item = new TextureImage(atlas, "popupextrabg", 0, 550);
		item.getImage().setSize(virtualWidth, virtualHeight);
		
		item.getImage().addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchDown(event, x, y, pointer, button);
				edgePanelOpen = false ;
				edgeGroup.setVisible(false);
			}
		});
		
		edgeGroup.addActor(item.getImage());
		
		// Pan clamps x between virtualWidth-150 and virtualWidth-49, so rightEdge ranges from 0 to
		// 101. A handle left at virtualWidth-99 gives rightEdge = 50.
		rightEdgeControl = new TextureImage(atlas, "edgecontrol", virtualWidth-49-rightEdge,440);
		rightEdgeControl.getImage().addListener(new ActorGestureListener() {
		
			@Override
			public void pan(InputEvent event,
					float x, float y, float deltaX,
					float deltaY) {
				super.pan(event, x, y, deltaX, deltaY);

				rightEdgeControl.getImage().moveBy(deltaX, 0.0f);
				if(rightEdgeControl.getImage().getX() > (virtualWidth-49)	){
					rightEdgeControl.getImage().setX(virtualWidth-49);
				}
				else if(rightEdgeControl.getImage().getX() < (virtualWidth-150)){
					rightEdgeControl.getImage().setX(virtualWidth-150);
				}
			}
			
			@Override
		    public void touchUp(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				rightEdge = virtualWidth - (((int)rightEdgeControl.getImage().getX())+49);
				layoutBoxes();
			
			}
		
		});
		edgeGroup.addActor(rightEdgeControl.getImage());


	

		
		leftEdgeControl = new TextureImage(atlas, "edgecontrol");
		// The handle is mirrored by a -1 x scale. Pan moves it by -deltaX and clamps x to 49..250,
		// so leftEdge = x-49 ranges from 0 to 201.
		leftEdgeControl.getImage().addAction(Actions.scaleTo(-1,1));

		leftEdgeControl.getImage().setPosition(49+leftEdge,440);
		leftEdgeControl.getImage().addListener(new ActorGestureListener() {
			
			@Override
			public void pan(InputEvent event,
					float x, float y, float deltaX,
					float deltaY) {
				super.pan(event, x, y, deltaX, deltaY);
				
				leftEdgeControl.getImage().moveBy(-deltaX , 0.0f);
				if(leftEdgeControl.getImage().getX() > 250){
					leftEdgeControl.getImage().setX(250);
				}
				else if(leftEdgeControl.getImage().getX() < 49){
					leftEdgeControl.getImage().setX(49);
				}
			}
			@Override
		    public void touchUp(InputEvent event,
					float x, float y, int pointer, int button) {
				super.touchUp(event, x, y, pointer, button);
				leftEdge = (int)leftEdgeControl.getImage().getX() - 49 ;
				layoutBoxes();
			
			}
		
		});
		edgeGroup.addActor(leftEdgeControl.getImage());
		edgeGroup.setVisible(false);
		stage.addActor(edgeGroup);
	}

	/**
	 * Runs the checks that must pass before the upload dialog opens: the puzzle is local, has a
	 * title and answer, has at least a fifth of its cells painted, and is marked cleared. The
	 * threshold uses integer division: 20×20/5 = 80 cells, and 15×15/5 = 45. A puzzle that is not
	 * local only gets a toast.
	 */
	private void testPuzzle() {
		int i,j;
		int paintedCount = 0 ;
		
		for(i =0; i<boardSize; i++){
			for(j=0; j<boardSize; j++){
				if(!whiteBoxes[i][j].getImage().isVisible()){
					paintedCount++;
				}
			}
		}
		
		// Unsaved edits mean any earlier clear no longer applies to this drawing.
		if(saved==false)
			store.setClear(puzzleId, false);
		
		if(store.isLocal(puzzleId)){
			String message ;
			if(store.getAnswer(puzzleId)==null || 
					store.getTitle(puzzleId)==null	||
					store.getTitle(puzzleId).length() == 0	||
					store.getAnswer(puzzleId).length() == 0 ){
				message = isKorean ? "제목, 정답을 모두 입력해야 합니다" : "title, answer field required" ;
				LogicSketchGame.platform
				.showToast(message);
				return ;
			}
			
			if(paintedCount < boardSize*boardSize/5 ){
				message = isKorean ? "작품을 조금 더 완성해야 합니다" : "more work is needed" ;
				LogicSketchGame.platform
				.showToast(message);
				return ;
			}
			if(store.isClear(puzzleId)){
				uploadPending = true ;
				showDialog();
			}else{
				message = isKorean ? "클리어가 가능한지 테스트 해보세요." : "Test to see if you can solve the puzzle." ;
				LogicSketchGame.platform
				.showToast(message);
				return ;
			}
		}else{
			LogicSketchGame.platform
			.showToast("???");
		}
			
	}
	
	/**
	 * Saves first so that getEncodedParse reflects the current board, then sends a JSON message
	 * built from the stored fields and the uid preference. The reply goes to a new UploadCallback.
	 */
	private void uploadPuzzle(){
		saveBoard() ;
		
		JsonObject msg = new JsonObject() ;
	    Preferences pref = Gdx.app.getPreferences("lspluspref");
	    msg.addProperty("type", "usercreate");
	    msg.addProperty("uid",pref.getString("uid"));
	    msg.addProperty("size",boardSize);
	    
	    msg.addProperty("answer", store.getAnswer(puzzleId));
	    msg.addProperty("title", store.getTitle(puzzleId));
	    msg.addProperty("parse", store.getEncodedParse(puzzleId));
	    
	    new SyncClient( new UploadCallback() ).send( msg );

	}
	/**
	 * Recomputes sizes and positions after a margin change but leaves visibility alone, so the
	 * drawing survives. Wider margins give smaller boxes.
	 */
	private void layoutBoxes(){
		float boxSize = (virtualWidth - rightEdge - leftEdge) / boardSize ;
	
		for(int i = 0; i < boardSize; i++){
			for(int j = 0; j <boardSize; j++){
				blackBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				blackBoxes[i][j].getImage().setPosition(j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);
				whiteBoxes[i][j].getImage().setSize(boxSize-2,boxSize-2);
				whiteBoxes[i][j].getImage().setPosition(j*boxSize+1+leftEdge,i*boxSize+1+panelHeight);

			}
		}

	}
	/**
	 * True only when no white box in the active block is hidden.
	 */
	private boolean isBoardEmpty(){
		boolean ret = false ;
		int i, j ;
		int paintedCount = 0;
		for(i = 0; i<boardSize; i++){
			for(j = 0; j<boardSize; j++){
				if(whiteBoxes[i][j].getImage().isVisible()==false)
					paintedCount++;
			}
		}
		
		if(paintedCount ==0)
			ret = true ;
		return ret ;
	}
	// moves the drawing one row up and clears the bottom row
	private void shiftUp()
	{
		int i, j ;
		saved=false ;
		// Row i copies row i-1, walking from the top down so each source row is read before it is
		// overwritten. The top row's cells are lost and row 0 is blanked.
		for(i = boardSize-1; i > 0; i--){
			for(j = 0; j<boardSize ; j++){
				whiteBoxes[i][j].getImage().setVisible(whiteBoxes[i-1][j].getImage().isVisible());
			}
		}
		for(i=0; i<boardSize; i++){
			whiteBoxes[0][i].getImage().setVisible(true);
		}
		
	}
	/**
	 * Moves the drawing one row down: row i copies row i+1, walking upward. Row 0's cells are lost
	 * and the top row is blanked.
	 */
	private void shiftDown()
	{
		int i, j ;
		saved=false ;
		for(i = 0; i < boardSize-1 ; i++){
			for(j = 0; j<boardSize ; j++){
				whiteBoxes[i][j].getImage().setVisible(whiteBoxes[i+1][j].getImage().isVisible());
			}
		}
		for(i=0; i<boardSize; i++){
			whiteBoxes[boardSize-1][i].getImage().setVisible(true);
		}

	}
	/**
	 * Moves the drawing one column right; here j is the row and i the column. Walking from the
	 * right keeps each source column unread until it is used, and column 0 is blanked.
	 */
	private void shiftRight()
	{
		int i, j ;
		saved=false ;
		for(i = boardSize-1; i > 0; i--){
			for(j = 0; j<boardSize ; j++){
				whiteBoxes[j][i].getImage().setVisible(whiteBoxes[j][i-1].getImage().isVisible());
			}
		}
		for(i=0; i<boardSize; i++){
			whiteBoxes[i][0].getImage().setVisible(true);
		}

	}
	/**
	 * Moves the drawing one column left, walking from column 0 upward. The rightmost column is
	 * blanked.
	 */
	private void shiftLeft()
	{
		int i, j ;
		saved=false ;
		for(i = 0; i<boardSize-1; i++){
			for(j = 0; j<boardSize ; j++){
				whiteBoxes[j][i].getImage().setVisible(whiteBoxes[j][i+1].getImage().isVisible());
			}
		}
		for(i=0; i<boardSize; i++){
			whiteBoxes[i][boardSize-1].getImage().setVisible(true);
		}

		
	}
	/**
	 * Fills the four labels from the first flag set, checked in the order resize, exit, upload.
	 * With none set, every label is a single space. The lines are centred on the screen; the
	 * accept text is centred at x 409 and the cancel text at 671.
	 */
	private void showDialog()
	{
		String firstLine, secondLine, acceptText, cancelText ;
		firstLine = " ";
		secondLine = " ";
		acceptText = " ";
		cancelText = " ";
		
		if(sizeDialogOpen)
		{
			// The alert sound plays only when sound is on; the soundOn field holds the "bsound"
			// preference, which defaults to on.
			if(soundOn)
				LogicSketchGame.alertSound.play();
			if(isKorean){
				firstLine = "현재 작업이 모두 지워집니다.";
				acceptText ="변경";
				cancelText="취소";
			}else{
				firstLine = "work will be erased";
				acceptText ="change";
				cancelText="cancel";
			}
		}
		else if(exitPending){
			if(soundOn)
				LogicSketchGame.alertSound.play();
			if(isKorean){
				firstLine = "저장하지 않은 작업이 있습니다";
				acceptText ="그냥나가기";
				cancelText="저장후종료";
			}else{
				firstLine = "not yet saved";
				acceptText ="exit";
				cancelText="save&exit";
			}
		}else if(uploadPending){
			// Unlike the other two dialogs, the upload dialog plays no alert sound.
			if(isKorean){
				firstLine = "업로드한 문제는";
				secondLine = "수정,삭제가 불가능 합니다";
				acceptText ="업로드하기";
				cancelText="취소";
			}else{
				firstLine = "Once uploaded, you";
				secondLine = "cannot edit or delete";
				acceptText ="upload";
				cancelText="cancel";
			}
		}
		popupLabels[0].setRegion(LogicSketchGame.platform.createTextTexture(firstLine, 40));
		popupLabels[0].setPosition(0,1270);
		popupLabels[0].setCenterX(virtualWidth/2);

		popupLabels[3].setRegion(LogicSketchGame.platform.createTextTexture(secondLine, 40));
		popupLabels[3].setPosition(0,1210);
		popupLabels[3].setCenterX(virtualWidth/2);

		popupLabels[1].setRegion(LogicSketchGame.platform.createTextTexture(acceptText, 40));
		popupLabels[1].setPosition(0,1080);
		popupLabels[1].setCenterX(409);

		popupLabels[2].setRegion(LogicSketchGame.platform.createTextTexture(cancelText, 40));
		popupLabels[2].setPosition(0,1080);
		popupLabels[2].setCenterX(592+79);	

		dialogGroup.setVisible(true);
	}
	
	// stores the board row by row, '1' for a painted cell
	 private void saveBoard(){
		int i,j ;
		String parse = "";
		for(i = 0; i<boardSize; i++){
			for(j = 0; j<boardSize; j++){
				if(whiteBoxes[i][j].getImage().isVisible())
					parse += "0";
				else
					parse +="1";
			}
		}
		
		// Shows the toast on every call, including the saves made before testing, exiting and
		// uploading.
		store.setParse(puzzleId, parse);
	 	LogicSketchGame.platform.showToast("Game Saved!");
	 	saved = true ;
	}
	@Override
	 public void update(float deltaTime){
		 super.update(deltaTime);
		 if(exitRequested){
			 Preferences pref = Gdx.app.getPreferences("lspluspref");
			pref.putInteger("rightedgecs",rightEdge);
			pref.putInteger("leftedgecs",leftEdge);
			pref.flush();
			game.setScreen(new ListScreen(game, screenNumber+1));
	 	}
	 }
	 
	 @Override
		public void onBackPressed() {
			super.onBackPressed();
			Group targetGroup = null ;
			if(edgePanelOpen){
				edgePanelOpen = false ;
				targetGroup = edgeGroup ;
			}
			else if(uploadPending){
				uploadPending = false ;
				targetGroup = dialogGroup ;
			}
			else if(exitPending)
			{
				exitPending = false ;
				targetGroup = dialogGroup ;
				}
			else if(sizeDialogOpen)
			{
				sizeDialogOpen = false ;
				targetGroup = dialogGroup ;
			}
			else if(sidebarOpen){
				sidebarOpen = false ;
				targetGroup = sidebarGroup  ;
			}
			else{
				if(saved==false){
					exitPending = true ;
					showDialog();
				}
				else{
					Preferences pref = Gdx.app.getPreferences("lspluspref");
					pref.putInteger("rightedgecs",rightEdge);
					pref.putInteger("leftedgecs",leftEdge);
					pref.flush();
					game.setScreen(new ListScreen(game, screenNumber+1));
				}
				return  ;
			}
			
		
			targetGroup.setVisible(false);
		}

	@Override
	public void dispose() {
		super.dispose();
		// The atlas owns the textures behind every TextureImage made from it, so all of them are
		// released here.
		atlas.dispose();
	}
}
