/*
 * Runs one picture-logic puzzle. The constructor loads a solution, derives each row and column
 * clue from it, builds every scene2d actor and then restores saved moves. Touches on cells record
 * a drag in dragState, and highlightSelection previews it. onBoardTouchUp applies the drag to
 * cellState, pushes MoveRecords onto undoStack and rechecks the touched lines through
 * updateRowHints and updateColumnHints. Those two dim satisfied clues, grey finished cells and may
 * mark the rest of a solved line. undoStep and redoStep move whole groups between the two stacks,
 * and saveGame stores the stacks with the layout preferences.
 */
package com.calrilin.lsdeluxe;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/* Main gameplay screen:
   renders the grid, run counts, toolbar, sidebar menu, and top panels. */
class PlayScreen extends BaseScreen {
    /**
     * Text images for the solved popup. [0] is the title and [1] the answer for every kind; kind 1
     * adds [2], the name, and [3], the like count, which update redraws after a like reply.
     */
    private GridImage[] infoLabels;

    /**
     * Drag handles in the adjust popup; releasing one sets leftNumWidth or rightEdgeWidth and
     * relays the board.
     */
    private TextureImage leftEdgeControl;
    private TextureImage rightEdgeControl;
    /**
     * Pan layer added last to boardGroup. While it is visible it lies over every cell and takes
     * their touches, so a drag pans the board instead of editing cells. layoutBoard sizes it to
     * the whole board.
     */
    private TextureImage moveBar;

    /**
     * Zoom-in button; enlargeBoard shows five fewer cells per side.
     */
    private TextureImage enlargeBtn;

    /**
     * Zoom-out button; reduceBoard shows five more cells per side.
     */
    private TextureImage reduceBtn;

    /**
     * Four highlight bars, one per sidebar option group: layout, auto O/X, grey completion and
     * auto-fill. refreshSidebar places each under the chosen item.
     */
    private TextureImage[] sidebarSelects;

    /**
     * Three-pixel divider at the right edge of the row-clue band; layoutBoard moves it with
     * leftNumWidth and gives it the board height.
     */
    private TextureImage leftLine;
    /**
     * Corner cover left of the column clues and above the row clues, so clue images scrolled into
     * that corner are hidden.
     */
    private TextureImage topLeftBg;
    /**
     * Cover above the column-clue band, placed by layoutBoard columnNumberHeight above the band's
     * base.
     */
    private TextureImage topBg;

    /**
     * One preview box per board line. highlightSelection puts box r on row r for a vertical drag
     * or on column r for a horizontal one, so boardSize boxes cover any straight drag; memoBoxes
     * do the same in memo mode.
     */
    private TextureImage[] selectBoxes;
    private TextureImage[] memoBoxes;
    /**
     * Count-badge digits 0 to 9 drawn at twice their size; the badge shows at most one of these
     * with one of tensDigits.
     */
    private TextureImage[] onesDigits;
    /**
     * Tens digits 0 to 3 only, so the badge can show counts up to 39.
     */
    private TextureImage[] tensDigits;
    /**
     * 80 by 80 badge background that highlightSelection places above the current cell.
     */
    private TextureImage countBg;
    /**
     * [0] is a bar one cell high and [1] a bar one cell wide; layoutBoard makes both longer than
     * the board so they cross the whole screen at the current drag cell.
     */
    private TextureImage[] guides;
    /**
     * Edge shadows rotated by i * 90 degrees. snapBoard shows [0] unless the first row is in view,
     * [2] unless the last row is, [3] unless the first column is and [1] unless the last column
     * is.
     */
    private TextureImage[] shadows;

    /**
     * Touch targets for each cell, indexed [row][col]. They carry all cell listeners, while the
     * three image layers drawn over them ignore touches.
     */
    private TextureImage[][] cellBgs;
    /**
     * Grey overlay per cell, shown only by refreshGreys from completeRows and completeColumns
     * while completeBlock is on.
     */
    private TextureImage[][] cellGrays;
    /**
     * White cover shown while a cell is empty (state 0). updateRowHints and updateColumnHints read
     * its visibility together with cellMarks to tell filled cells apart.
     */
    private TextureImage[][] cellWhites;
    /**
     * X mark shown for state 2. Its x and y are also used as the cell's position inside boardGroup
     * when placing previews.
     */
    private TextureImage[][] cellMarks;
    /**
     * Clue strips behind each row's and each column's numbers; entering one mid-drag keeps the
     * board scrolling toward that side.
     */
    private TextureImage[] rowBgs;
    private TextureImage[] columnBgs;
    /**
     * Plain clue digits for all rows in build order: each row's clues from last to first, a
     * two-digit clue as ones then tens. rowBoldStart gives each row's first index.
     */
    private ArrayList<TextureImage> rowNums;
    /**
     * Plain clue digits for all columns, each column's clues from first to last, a two-digit clue
     * as ones then tens.
     */
    private ArrayList<TextureImage> colNums;
    /**
     * Bold copies drawn over rowNums at the same indices. A visible bold image marks a clue not
     * yet satisfied, and hiding it lets the plain image show.
     */
    private ArrayList<TextureImage> rowBoldNums;
    /**
     * Bold copies over colNums at the same indices, hidden as column clues are satisfied.
     */
    private ArrayList<TextureImage> colBoldNums;

    /**
     * The disabled image lies beneath undoBtn at the same spot, so hiding undoBtn both shows undo
     * as unavailable and stops it taking touches.
     */
    private TextureImage undoBtnDisabled;
    private TextureImage undoBtn;

    /**
     * Same pairing for redo: hiding redoBtn reveals the disabled image beneath.
     */
    private TextureImage redoBtnDisabled;
    private TextureImage redoBtn;

    /**
     * Three images stacked at one spot: the disabled one beneath, checkpointBtn over it, and
     * checkpointBtnOn on top, lit while a checkpoint record is on top of the undo or redo stack.
     */
    private TextureImage checkpointBtnDisabled;
    private TextureImage checkpointBtn;
    private TextureImage checkpointBtnOn;

    /**
     * memoBtnOn is added over memoBtn and is shown while editMode is 3.
     */
    private TextureImage memoBtn;
    private TextureImage memoBtnOn;
    /**
     * obtnOn and xBtnOn lie beneath oBtn and xBtn. Hiding oBtn shows fill mode (1) as active,
     * hiding xBtn shows mark mode (2) as active, and showing both means neither is active.
     */
    private TextureImage oBtn;
    private TextureImage xBtn;
    private TextureImage obtnOn;
    private TextureImage xBtnOn;

    /**
     * hintOff lies over the disabled hint image and switches to hint mode (4) when tapped; hintOn
     * marks that mode as active.
     */
    private TextureImage hintOff;
    private TextureImage hintOn;

    /**
     * moveBtn lies over moveBtnOn, and moveDisabled is added after both so it covers them while
     * the whole board fits on screen.
     */
    private TextureImage moveBtn;
    private TextureImage moveBtnOn;
    private TextureImage moveDisabled;

    /**
     * Right-margin cover, 200 wide, placed at virtualWidth - rightEdgeWidth; entering it mid-drag
     * keeps scrolling toward higher columns.
     */
    private TextureImage rightBg;

    /**
     * Built only for kind 1. [0] sends a like and [1], at the same spot, withdraws it; the like
     * reply swaps which one is visible.
     */
    private TextureImage[] heartButtons;

    /**
     * Overlay shown while a reward ad runs; onRewardResult hides it again.
     */
    private Group resultPopup;

    /**
     * One undo or redo entry. For a move, row and col name the cell and from and to are cell
     * states 0 to 2. When from is groupMark or checkpointMark the record is a marker, and undo and
     * redo read nothing else from it.
     */
    public static class MoveRecord {
        @SerializedName("row")
        int row;
        @SerializedName("col")
        int col;
        @SerializedName("from")
        int from;
        @SerializedName("to")
        int to;

        MoveRecord(int row, int col, int from, int to) {
            this.row = row;
            this.col = col;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Puzzle source. 0 reads ProblemStore and keeps no move history, 1 reads GameList and has
     * likes, and any other value reads a QuestionBank file and is also the board size.
     */
    private int kind;
    /**
     * Cells per side; every array and loop treats the board as square.
     */
    private int boardSize;
    /**
     * Set when the board is solved; saveGame then records the clear and deletes the progress file.
     */
    private boolean solved = false;
    /**
     * Solution read row by row, boardSize characters per row, where '1' is a filled cell.
     */
    private String puzzleData;
    /**
     * Position of the puzzle in its source list; titles, clear status and like counts are looked
     * up by it.
     */
    private int index;
    /**
     * Key appended to the save file name and the hint preference keys; stays 0 for kind 0.
     */
    private int docId;
    /**
     * haveHint is a granted hint not yet spent; useHint records that a hint was spent on this
     * puzzle; hintCount counts spent hints. All three are stored per docId by saveGame.
     */
    private boolean haveHint;
    private boolean useHint;
    private int hintCount;

    /**
     * Button layout 0, 1 or 2 chosen in the sidebar; placeButtons turns it into positions.
     */
    private int interfaceState;
    /**
     * When on, a long press on a cell swaps between fill and mark mode.
     */
    private boolean autoOx;
    /**
     * When on, cells of clue runs already proven are greyed.
     */
    private boolean completeBlock;
    /**
     * When on, a solved line has its remaining empty cells marked automatically.
     */
    private boolean autoFill;
    /**
     * Width of the right margin beside the board; the adjust handle gives values from 0 to 104.
     */
    private int rightEdgeWidth;
    /**
     * Width of the row-clue band left of the board; the adjust handle gives 149 to 299, and the
     * default is 180.
     */
    private int leftNumWidth;
    private boolean liked;
    /**
     * True until the first-run notice has been built; saveGame writes it back to preferences.
     */
    private boolean firstTime;
    /**
     * Track whether the sidebar and the adjust popup are open, so onBackPressed can close them in
     * turn.
     */
    private boolean sidebarOpen;
    private boolean adjustOpen;

    private Group firstTimeGroup;
    private Group boardGroup;
    private Group rowNumGroup;
    private Group colNumGroup;
    private Group adjustPopupGroup;
    private Group sidebarGroup;
    private Group solvePopupGroup;
    private Group oxPopupGroup;
    private Group completePopupGroup;
    private Group autoFillPopupGroup;
    private Group hintPopupGroup;

    /**
     * Size filter handed to GameList.filterBySize each time, so index names the same puzzle on
     * load, save and like updates.
     */
    private int sizeFilter;
    /**
     * Set by the like reply; update redraws the like label and clears it.
     */
    private boolean refreshLikeCount = false;

    /**
     * Cells shown per side. The zoom buttons change it in steps of 5, never below 10 after zooming
     * in and never above boardSize.
     */
    private int visibleSize;
    /**
     * After snapBoard: [0] first and [1] last visible row index, [2] first and [3] last visible
     * column index.
     */
    private int visibleRange[];
    /**
     * [0] is 1 while a drag is active, [1] and [2] are the start row and column, and [3] and [4]
     * are the current row and column.
     */
    private int dragState[];
    /**
     * Side of one cell in pixels, set by layoutBoard; scrolling and snapping step by it.
     */
    private float cellSize;
    /**
     * Cell waiting for hint confirmation; applyHint reveals its whole row and column.
     */
    private int pendingRow, pendingCol;
    /**
     * 1 fill, 2 mark, 3 memo, which only previews, and 4 hint target selection.
     */
    private int editMode = 1;

    /**
     * Player's board, [row][col]: 0 empty, 1 filled, 2 marked. It holds the solution only until
     * computeRunLengths has derived the clues and cleared it.
     */
    private int cellState[][];
    /**
     * Solution as cell states, 1 for filled and 2 for every other cell, so applyHint can copy it
     * straight into cellState.
     */
    private int cellTarget[][];
    // per-line flags of rows [0] and columns [1] that need their hints refreshed
    private boolean staleHints[][];
    /**
     * Per-cell flags set when a row or column run is proven; refreshGreys greys a cell when either
     * flag is set.
     */
    private boolean completeRows[][];
    private boolean completeColumns[][];

    /**
     * Single-step scroll requests, set when a drag touches an edge cell; update clears each after
     * one step.
     */
    private boolean holdScrollRight = false;
    private boolean holdScrollLeft = false;
    private boolean holdScrollUp = false;
    private boolean holdScrollDown = false;
    /**
     * Continuous scroll requests, set while a drag is over a margin and cleared when it leaves.
     */
    private boolean keepScrollRight = false;
    private boolean keepScrollLeft = false;
    private boolean keepScrollDown = false;
    private boolean keepScrollUp = false;
    /**
     * Time of the last horizontal scroll step; lastColTick is the time of the last vertical one.
     */
    private long lastRowTick;
    private long lastColTick;
    /**
     * Minimum time between two scroll steps on the same axis.
     */
    private long pressIntervalMs = 60L;

    /**
     * Layout code offsets cell j by j % 5 * cellGap + j / 5 * 7. Cell 4 gets 4 and cell 5 gets 7,
     * so a block boundary adds 3 (blockGap) where other neighbours add cellGap, 1; 7 equals 4 *
     * cellGap + blockGap.
     */
    private final int blockGap = 3;
    private final int cellGap = 1;
    /**
     * Height of the column-clue band above the board.
     */
    private final int columnNumberHeight = 330;
    /**
     * Screen y of the board's lower edge; the control panel fills everything below it.
     */
    private final int boardBottom = 500;
    /**
     * Marker values stored in MoveRecord.from. Cell states are 0 to 2, so any from of groupMark or
     * more is a marker, and a checkpoint counts as one in those tests.
     */
    private final int checkpointMark = 900;
    private final int groupMark = 100;

    /**
     * True once saveGame has written; any change clears it, so repeated saves without changes are
     * skipped.
     */
    private boolean saved = false;
    /**
     * Index 0 is the top. A group's moves are pushed first and a groupMark record last, so each
     * marker sits above the moves it closes, and a checkpoint can sit above a marker.
     */
    private ArrayList<MoveRecord> undoStack;
    /**
     * Filled by undoStep with inverse moves under a groupMark; every new move clears it.
     */
    private ArrayList<MoveRecord> redoStack;
    private TextureAtlas textureAtlas;

    /**
     * Clue count per line; an empty line has one clue, 0.
     */
    private int[] rowRunCounts;
    private int[] columnRunCounts;
    /**
     * Clue lengths per row from column 0 upward and per column from row 0 upward, with room for 15
     * clues per line.
     */
    private int[][] rowRuns;
    private int[][] columnRuns;
    /**
     * Start index of each line in rowBoldNums and rowNums (or the column lists): line r uses
     * indices rowBoldStart[r] to rowBoldStart[r + 1] - 1, hence boardSize + 1 entries.
     */
    private int rowBoldStart[];
    private int colBoldStart[];
    /**
     * Per line, whether its filled runs match its clues; isSolved needs every entry true.
     */
    private boolean rowSolved[];
    private boolean colSolved[];

    /**
     * Scrolls the board by one cell when a drag is held at an edge cell. The codes are 10 for
     * left, 20 for right, 30 for up and 40 for down, as used in update. Each move is refused at
     * the board edge, and snapBoard then recomputes visibleRange.
     */
    private void scrollOneCell(int direction) {
        // Nothing scrolls while the whole board is visible.
        if (boardSize > visibleSize) {
            switch (direction) {
                case 10:
                    if (visibleRange[3] < boardSize - 1) {
                        boardGroup.moveBy(-cellSize, 0.0f);
                        break;
                    } else {
                        // At the board edge the method returns before snapBoard, so visibleRange
                        // keeps its value.
                        return;
                    }
                case 20:
                    if (visibleRange[2] > 0) {
                        boardGroup.moveBy(cellSize, 0.0f);
                        break;
                    } else {
                        return;
                    }
                case 30:
                    if (visibleRange[0] > 0) {
                        boardGroup.moveBy(0.0f, cellSize);
                        break;
                    } else {
                        return;
                    }
                case 40:
                    if (visibleRange[1] < boardSize - 1) {
                        boardGroup.moveBy(0.0f, -cellSize);
                        break;
                    } else {
                        return;
                    }
                default:
                    return;
            }
            // Only boardGroup moved; snapBoard aligns it to a cell and sets rowNumGroup and
            // colNumGroup from the new position so the clue bands follow.
            snapBoard();
        }
    }

    /**
     * Undoes the group on top of undoStack and moves it to redoStack. Each move puts its cell back
     * to from, goes onto redo as an inverse record with from and to swapped, and flags its row and
     * column in staleHints, so the caller must refresh those lines afterwards. A checkpoint on top
     * moves to redo, and the group below it is undone as well.
     */
    private void undoStep() {
        if (!undoStack.isEmpty()) {
            saved = false;
            MoveRecord moveRecord = this.undoStack.get(0);
            this.undoStack.remove(0);
            // A group marker on top: pop moves until the next marker or checkpoint, or until the
            // stack is empty.
            if (moveRecord.from == groupMark) {
                while (true) {
                    if (undoStack.isEmpty()) {
                        undoBtn.getImage().setVisible(false);
                        checkpointBtn.getImage().setVisible(false);
                        // Undo ran out of records, so the undo and checkpoint buttons hide; a
                        // marker is still made for redo.
                        moveRecord = new MoveRecord(0, 0, groupMark, 0);
                        break;
                    }
                    MoveRecord next = this.undoStack.get(0);
                    // The next marker closes an older group and stays on undo.
                    if (next.from >= groupMark) {
                        moveRecord = new MoveRecord(0, 0, groupMark, 0);
                        break;
                    }
                    setCellState(next.from, next.row, next.col);
                    moveRecord = new MoveRecord(next.row, next.col, next.to, next.from);
                    staleHints[0][next.row] = true;
                    staleHints[1][next.col] = true;
                    // Each inverse record goes on top of redo, so the group lands there in reverse
                    // order, ready for redoStep to replay it from the bottom up.
                    redoStack.add(0, moveRecord);
                    undoStack.remove(0);
                }
                // Closes the group on redo. Example: undo [gm, m2, m1, gm0] reverts m2 then m1 and
                // leaves redo [gm, inv1, inv2]; redoStep later applies inv1 and inv2 and pushes m1
                // and m2 back, restoring undo to [gm, m2, m1, gm0].
                redoStack.add(0, moveRecord);
                redoBtn.getImage().setVisible(true);
            } else if (moveRecord.from == checkpointMark) {
                if (undoStack.isEmpty()) {
                    undoBtn.getImage().setVisible(false);
                    checkpointBtn.getImage().setVisible(false);
                }
                moveRecord = new MoveRecord(0, 0, checkpointMark, 0);
                redoStack.add(0, moveRecord);
                redoBtn.getImage().setVisible(true);
                undoStep();
            }
            // checkpointBtnOn follows whether the new top of undo is a checkpoint.
            if (!undoStack.isEmpty() && undoStack.get(0).from == checkpointMark) {
                checkpointBtnOn.getImage().setVisible(true);
            } else {
                checkpointBtnOn.getImage().setVisible(false);
            }
        }
    }

    /**
     * Sends the platform's reward callbacks here: onDone saves, and onDoneResult hands the grant
     * flag to onRewardResult. onBackPressed clears this listener when leaving the screen.
     */
    private void listenForReward() {
        LogicSketchGame.platform.setRewardListener(new DoneListener() {
            @Override
            public void onDone() {
                saveGame();
            }

            @Override
            public void onDoneResult(boolean result) {
                onRewardResult(result);
            }
        });
    }

    /**
     * Recomputes one row's clue display, solved flag and completeRows from cellState. It turns the
     * row into tokens, then either marks the row solved when its runs equal the clues or, while
     * empty cells remain, dims clues whose runs are already pinned from either end. It may call
     * autoFillRow, which goes on to update columns.
     */
    private void updateRowHints(int row) {
        // Tokens: a run length when a filled run closes; 0 after a run or an empty stretch that a
        // mark closes; -1 for a stretch of empty cells. Each token uses at least one cell, so
        // numIdx never exceeds boardSize.
        int[] numList = new int[boardSize];
        int tailMarked = 0;
        int currentRun = 0;
        int cellsFilled = 0;
        int numIdx = 0;
        int numCompleteBlocks = 0;
        boolean allComplete = true;
        // Example with F filled, X marked and . empty: F F X . . . X F F F gives tokens 2, 0, -1,
        // 0, 3, two complete blocks and allComplete false.
        for (int col = 0; col < boardSize; col++) {
            // completeRows for this row is rebuilt from scratch on every call.
            completeRows[row][col] = false;
            if (cellState[row][col] == 1) {
                currentRun++;
                cellsFilled++;
            } else if (cellState[row][col] == 2) {
                if (currentRun != 0) {
                    numList[numIdx] = currentRun;
                    numIdx++;
                    numList[numIdx] = 0;
                    numIdx++;
                    numCompleteBlocks++;
                    currentRun = 0;
                } else if (numIdx > 0 && numList[numIdx - 1] == -1) {
                    numList[numIdx] = 0;
                    numIdx++;
                }
            } else {
                if (currentRun != 0) {
                    numList[numIdx] = currentRun;
                    numIdx++;
                    numList[numIdx] = -1;
                    numIdx++;
                    numCompleteBlocks++;
                    currentRun = 0;
                } else if (numIdx == 0 || numList[numIdx - 1] != -1) {
                    numList[numIdx] = -1;
                    numIdx++;
                }
                // Any empty cell keeps the row from counting as fully decided.
                allComplete = false;
            }
            // A run reaching the last cell is closed here, since no later cell will close it.
            if (col >= boardSize - 1 && currentRun != 0) {
                numList[numIdx] = currentRun;
                numIdx++;
                numCompleteBlocks++;
                currentRun = 0;
            }
        }
        // Start with every clue of the row bold, then hide the ones this pass proves.
        for (int i = rowBoldStart[row]; i < rowBoldStart[row + 1]; i++) {
            rowBoldNums.get(i).getImage().setVisible(true);
        }

        // A row whose only clue is 0 is solved only while none of its cells is filled.
        if (rowRunCounts[row] == 1 && rowRuns[row][0] == 0) {
            if (numCompleteBlocks > 0) {
                rowBoldNums.get(rowBoldStart[row]).getImage().setVisible(true);
                rowSolved[row] = false;
                return;
            }
            rowBoldNums.get(rowBoldStart[row]).getImage().setVisible(false);
            rowSolved[row] = true;
            // With autoFill on, the row's remaining empty cells become marks.
            if (autoFill) {
                autoFillRow(row);
                return;
            }
        } else {
            // The row is unsolved until the match below proves it solved.
            rowSolved[row] = false;
            boolean allMatch;
            // Solved means the filled runs equal the clues in count and order; empty cells may
            // remain. Example: clues 2, 3 with tokens 2, 0, -1, 0, 3 match, so the row is solved
            // while three cells are still empty.
            if (numCompleteBlocks == rowRunCounts[row]) {
                int j = 0;
                int clueIdx = 0;
                while (true) {
                    if (j >= numIdx) {
                        allMatch = true;
                        break;
                    }
                    if (numList[j] != -1 && numList[j] != 0) {
                        if (numList[j] != rowRuns[row][clueIdx]) {
                            allMatch = false;
                            break;
                        }
                        clueIdx++;
                    }
                    j++;
                }
                // All clues dim and every cell of the row is flagged for greying.
                if (allMatch) {
                    for (int i = rowBoldStart[row]; i < rowBoldStart[row + 1]; i++) {
                        rowBoldNums.get(i).getImage().setVisible(false);
                    }
                    for (int col = 0; col < boardSize; col++) {
                        completeRows[row][col] = true;
                    }
                    rowSolved[row] = true;
                    if (autoFill) {
                        autoFillRow(row);
                    }
                }
            } else {
                allMatch = false;
            }
            // When the runs do not all match and empty cells remain, clues are proven from the
            // ends. From the left, a run counts only if nothing before it is empty and a mark
            // closes it. From the right, it counts only if nothing after it is empty and it does
            // not follow an empty cell.
            if (!allMatch && !allComplete) {
                int total = 0;
                for (int i = 0; i < rowRunCounts[row]; i++) {
                    total += rowRuns[row][i];
                }
                int headCells;
                int tailCells;
                // With more filled cells than the clues add up to, no clue is proven from the
                // ends.
                if (cellsFilled <= total) {
                    int pos = 0;
                    int matched = 0;
                    headCells = 0;
                    int extra = 0;
                    while (true) {
                        // The head scan stops at the first -1, and one exists because allComplete
                        // is false, so numList[pos + 1] stays inside the array.
                        if (pos < numIdx && numList[pos] != -1) {
                            if (numList[pos] == 0) {
                                pos++;
                                continue;
                            }
                            // Row bold images are stored from the last clue back, so clue matched,
                            // counted from the left, sits at the end of the row's slice; extra
                            // skips the second image of earlier two-digit clues. Example: clues 2,
                            // 12, 3 store 3, 12's ones, 12's tens, 2, so clue 0 is at
                            // rowBoldStart[row + 1] - 1.
                            if (matched < rowRunCounts[row] && numList[pos] == rowRuns[row][matched] && numList[pos + 1] != -1) {
                                headCells += numList[pos];
                                rowBoldNums.get(rowBoldStart[row + 1] - matched - 1 - extra).getImage().setVisible(false);
                                if (numList[pos] >= 10) {
                                    // For a two-digit clue the tens image is nearer the slice end
                                    // and the ones image just before it, so both are hidden.
                                    rowBoldNums.get(rowBoldStart[row + 1] - matched - 2 - extra).getImage().setVisible(false);
                                    extra++;
                                }
                                matched++;
                                pos++;
                                continue;
                            }
                        }
                        // The head scan stopped, so try again from the line end.
                        if (pos < numIdx) {
                            int tailMatched = 0;
                            tailCells = 0;
                            int tailExtra = 0;
                            // Example: clues 2, 1, 3 with tokens 2, 0, -1, 0, 3. The head matches
                            // 2 and stops at -1, and the tail matches 3 and stops at -1, so clues
                            // 2 and 3 lose their bold image, clue 1 keeps it, headCells is 2 and
                            // tailCells is 3.
                            for (int tailPos = numIdx - 1; tailPos >= 0 && numList[tailPos] != -1; tailPos--) {
                                if (numList[tailPos] != 0) {
                                    if (tailMatched >= rowRunCounts[row] || numList[tailPos] != rowRuns[row][rowRunCounts[row] - tailMatched - 1]
                                            || tailPos != 0 && numList[tailPos - 1] == -1) {
                                        break;
                                    }
                                    tailCells += numList[tailPos];
                                    // Counting from the right, the last clue is stored first, so
                                    // the index counts up from rowBoldStart[row].
                                    rowBoldNums.get(rowBoldStart[row] + tailMatched + tailExtra).getImage().setVisible(false);
                                    if (numList[tailPos] >= 10) {
                                        rowBoldNums.get(rowBoldStart[row] + tailMatched + 1 + tailExtra).getImage().setVisible(false);
                                        tailExtra++;
                                    }
                                    tailMatched++;
                                }
                            }
                            break;
                        }
                        tailCells = 0;
                        break;
                    }
                } else {
                    tailCells = 0;
                    headCells = 0;
                }
                // Grey the first headCells filled cells from the left and the last tailCells
                // filled cells from the right; a cell counts as filled when neither its white nor
                // its mark image is visible.
                if (completeBlock) {
                    int marked = 0;
                    for (int col = 0; col < boardSize && marked != headCells; col++) {
                        if (!cellWhites[row][col].getImage().isVisible() && !cellMarks[row][col].getImage().isVisible()) {
                            completeRows[row][col] = true;
                            marked++;
                        }
                    }
                    for (int col = boardSize - 1; col >= 0; col--) {
                        // Stop once tailCells cells are flagged; with tailCells 0 this returns at
                        // once.
                        if (tailMarked == tailCells) {
                            return;
                        }
                        if (!cellWhites[row][col].getImage().isVisible() && !cellMarks[row][col].getImage().isVisible()) {
                            completeRows[row][col] = true;
                            tailMarked++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a state and shows the matching images: 0 shows the white cover, 1 hides both covers
     * so only cellBgs shows, and 2 shows the mark. Other values are stored but change no image.
     */
    private void setCellState(int state, int row, int col) {
        cellState[row][col] = state;
        switch (state) {
            case 0:
                cellWhites[row][col].getImage().setVisible(true);
                cellMarks[row][col].getImage().setVisible(false);
                return;
            case 1:
                cellWhites[row][col].getImage().setVisible(false);
                cellMarks[row][col].getImage().setVisible(false);
                return;
            case 2:
                cellWhites[row][col].getImage().setVisible(false);
                cellMarks[row][col].getImage().setVisible(true);
                return;
            default:
                return;
        }
    }

    /**
     * Creates the board, clue and overlay actors. Stage order is both draw and hit order:
     * boardGroup first, then the top cover, the clue groups, shadows, guides, corner and right
     * covers, the count badge and the divider. The covers and clue bands are added after the board
     * so they hide cells scrolled beneath them. layoutBoard sets every size and position later.
     */
    private void buildBoardActors(TextureAtlas textureAtlas) {
        // Backdrop over the board area; a release on it ends a drag like any other board release.
        TextureImage blackBg = new TextureImage(textureAtlas, "blackbg", -10.0f, boardBottom);
        blackBg.getImage().setSize(virtualWidth + 20, virtualHeight - boardBottom);
        blackBg.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                onBoardTouchUp();
            }
        });
        stage.addActor(blackBg.getImage());

        moveBar = new TextureImage(textureAtlas, "trans", leftNumWidth, boardBottom);
        moveBar.getImage().addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent inputEvent, float x, float y, float deltaX, float deltaY) {
                super.pan(inputEvent, x, y, deltaX, deltaY);
                // Pans the board freely and each clue band only along its own axis, then clamps;
                // snapping to a cell waits for the release.
                if (boardSize > visibleSize) {
                    boardGroup.moveBy(deltaX, deltaY);
                    rowNumGroup.moveBy(0.0f, deltaY);
                    colNumGroup.moveBy(deltaX, 0.0f);
                    clampBoardPosition();
                }
            }

            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                snapBoard();
            }
        });
        // Hidden at start; enlargeBoard or the move button shows it.
        moveBar.getImage().setVisible(false);
        memoBoxes = new TextureImage[boardSize];
        cellBgs = new TextureImage[boardSize][boardSize];
        cellGrays = new TextureImage[boardSize][boardSize];
        cellWhites = new TextureImage[boardSize][boardSize];
        cellMarks = new TextureImage[boardSize][boardSize];
        selectBoxes = new TextureImage[boardSize];
        rowBgs = new TextureImage[boardSize];
        columnBgs = new TextureImage[boardSize];
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                cellBgs[row][col] = new TextureImage(textureAtlas, "boxblack");
                // The libGDX arguments are halfTapSquareSize, tapCountInterval, longPressDuration
                // and maxFlingDelay, so a long press on a cell needs 0.6 s.
                cellBgs[row][col].getImage().addListener(new ActorGestureListener(20.0f, 0.4f, 0.6f, 0.15f) {
                    @Override
                    public boolean longPress(Actor actor, float x, float y) {
                        super.longPress(actor, x, y);
                        // With autoOx on, a long press from fill mode goes to mark mode, and from
                        // any other mode, memo and hint included, back to fill mode.
                        if (autoOx) {
                            if (soundOn) {
                                LogicSketchGame.clickSound.play();
                            }
                            if (editMode == 1) {
                                editMode = 2;
                                oBtn.getImage().setVisible(true);
                                xBtn.getImage().setVisible(false);
                                memoBtnOn.getImage().setVisible(false);
                            } else {
                                editMode = 1;
                                oBtn.getImage().setVisible(false);
                                xBtn.getImage().setVisible(true);
                                memoBtnOn.getImage().setVisible(false);
                                hintOn.getImage().setVisible(false);
                            }
                            return true;
                        }
                        return true;
                    }
                });
                // Final copies so each anonymous listener knows its own cell.
                final int cellRow = row;
                final int cellCol = col;
                cellBgs[row][col].getImage().addListener(new InputListener() {
                    @Override
                    public void enter(InputEvent inputEvent, float x, float y, int pointer, Actor fromActor) {
                        super.enter(inputEvent, x, y, pointer, fromActor);
                        // A drag that enters the board from elsewhere starts at the first cell it
                        // enters.
                        if (dragState[0] == 0) {
                            dragState[0] = 1;
                            dragState[1] = cellRow;
                            dragState[2] = cellCol;
                        }
                        // Moves the preview end to this cell; reaching an edge of the visible
                        // range also queues a scroll.
                        highlightSelection(cellRow, cellCol);
                        // Reaching an edge of the visible range while dragging requests a one-cell
                        // scroll, which update throttles.
                        if (visibleRange[0] == cellRow) {
                            holdScrollUp = true;
                        }
                        if (visibleRange[1] == cellRow) {
                            holdScrollDown = true;
                        }
                        if (visibleRange[2] == cellCol) {
                            holdScrollRight = true;
                        }
                        if (visibleRange[3] == cellCol) {
                            holdScrollLeft = true;
                        }
                    }

                    @Override
                    public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                        super.touchDown(inputEvent, x, y, pointer, button);
                        // A press always restarts the drag at this cell; returning true makes this
                        // listener receive the matching touchUp.
                        dragState[0] = 1;
                        dragState[1] = cellRow;
                        dragState[2] = cellCol;
                        highlightSelection(cellRow, cellCol);
                        // Pressing an edge cell queues a scroll just as entering one does.
                        if (visibleRange[0] == cellRow) {
                            holdScrollUp = true;
                        }
                        if (visibleRange[1] == cellRow) {
                            holdScrollDown = true;
                        }
                        if (visibleRange[2] == cellCol) {
                            holdScrollRight = true;
                        }
                        if (visibleRange[3] == cellCol) {
                            holdScrollLeft = true;
                        }
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                        super.touchUp(inputEvent, x, y, pointer, button);
                        // libGDX delivers touchUp to the cell where the press began, wherever the
                        // finger lifts; onBoardTouchUp reads the end cell from dragState instead.
                        onBoardTouchUp();
                    }
                });
                // The three layers over cellBgs ignore touches, so every touch reaches cellBgs.
                cellGrays[row][col] = new TextureImage(textureAtlas, "boxgray");
                cellGrays[row][col].getImage().setVisible(false);
                cellGrays[row][col].getImage().setTouchable(Touchable.disabled);
                cellWhites[row][col] = new TextureImage(textureAtlas, "boxwhite");
                cellWhites[row][col].getImage().setTouchable(Touchable.disabled);
                cellMarks[row][col] = new TextureImage(textureAtlas, "boxx2px");
                cellMarks[row][col].getImage().setVisible(false);
                cellMarks[row][col].getImage().setTouchable(Touchable.disabled);
                // Add order inside boardGroup: background, grey, white cover, then mark on top.
                boardGroup.addActor(cellBgs[row][col].getImage());
                boardGroup.addActor(cellGrays[row][col].getImage());
                boardGroup.addActor(cellWhites[row][col].getImage());
                boardGroup.addActor(cellMarks[row][col].getImage());
            }
            rowBgs[row] = new TextureImage(textureAtlas, "whitebg");
            final int stripRow = row;
            rowBgs[row].getImage().addListener(new InputListener() {
                @Override
                public void enter(InputEvent inputEvent, float x, float y, int pointer, Actor fromActor) {
                    super.enter(inputEvent, x, y, pointer, fromActor);
                    // Entering a row's clue strip mid-drag moves the drag end to that row's first
                    // visible column and keeps scrolling toward lower columns until the finger
                    // leaves.
                    if (dragState[0] != 0) {
                        highlightSelection(stripRow, visibleRange[2]);
                        keepScrollRight = true;
                    }
                }

                @Override
                public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchDown(inputEvent, x, y, pointer, button);
                    return true;
                }

                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    onBoardTouchUp();
                }

                @Override
                public void exit(InputEvent inputEvent, float x, float y, int pointer, Actor toActor) {
                    super.exit(inputEvent, x, y, pointer, toActor);
                    keepScrollRight = false;
                }
            });
            rowNumGroup.addActor(rowBgs[row].getImage());
            // Row clues are built from the last clue to the first, a two-digit clue as ones then
            // tens; updateRowHints and layoutBoard rely on this order.
            for (int clueIdx = rowRunCounts[row] - 1; clueIdx >= 0; clueIdx--) {
                TextureImage boldDigit;
                if (rowRuns[row][clueIdx] < 10) {
                    TextureImage plainDigit = new TextureImage(textureAtlas, "cnum" + rowRuns[row][clueIdx]);
                    plainDigit.getImage().setTouchable(Touchable.disabled);
                    rowNums.add(plainDigit);
                    rowNumGroup.addActor(plainDigit.getImage());
                    boldDigit = new TextureImage(textureAtlas, "bnum" + rowRuns[row][clueIdx]);
                    boldDigit.getImage().setTouchable(Touchable.disabled);
                    rowBoldNums.add(boldDigit);
                    // The 0 clue of an empty line starts with its bold image hidden.
                    if (rowRuns[row][clueIdx] == 0) {
                        boldDigit.getImage().setVisible(false);
                    }
                } else {
                    TextureImage plainOnes = new TextureImage(textureAtlas, "cnum" + (rowRuns[row][clueIdx] % 10));
                    plainOnes.getImage().setTouchable(Touchable.disabled);
                    rowNums.add(plainOnes);
                    rowNumGroup.addActor(plainOnes.getImage());
                    TextureImage plainTens = new TextureImage(textureAtlas, "cnum" + (rowRuns[row][clueIdx] / 10));
                    plainTens.getImage().setTouchable(Touchable.disabled);
                    rowNums.add(plainTens);
                    rowNumGroup.addActor(plainTens.getImage());
                    TextureImage boldOnes = new TextureImage(textureAtlas, "rnum" + (rowRuns[row][clueIdx] % 10));
                    boldOnes.getImage().setTouchable(Touchable.disabled);
                    rowBoldNums.add(boldOnes);
                    rowNumGroup.addActor(boldOnes.getImage());
                    boldDigit = new TextureImage(textureAtlas, "rnum" + (rowRuns[row][clueIdx] / 10));
                    boldDigit.getImage().setTouchable(Touchable.disabled);
                    rowBoldNums.add(boldDigit);
                }
                // Bold images are added after the plain ones, so they draw on top of them.
                rowNumGroup.addActor(boldDigit.getImage());
            }
            // The same loop index serves as the column number, which holds because the board is
            // square.
            columnBgs[row] = new TextureImage(textureAtlas, "whitebg");
            final int stripCol = row;
            columnBgs[row].getImage().addListener(new InputListener() {
                @Override
                public void enter(InputEvent inputEvent, float x, float y, int pointer, Actor fromActor) {
                    super.enter(inputEvent, x, y, pointer, fromActor);
                    if (dragState[0] != 0) {
                        // Entering a column's clue strip mid-drag moves the drag end to that
                        // column's last visible row and keeps scrolling toward higher rows until
                        // the finger leaves.
                        highlightSelection(visibleRange[1], stripCol);
                        keepScrollDown = true;
                    }
                }

                @Override
                public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchDown(inputEvent, x, y, pointer, button);
                    return true;
                }

                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    onBoardTouchUp();
                }

                @Override
                public void exit(InputEvent inputEvent, float x, float y, int pointer, Actor toActor) {
                    super.exit(inputEvent, x, y, pointer, toActor);
                    keepScrollDown = false;
                }
            });
            colNumGroup.addActor(columnBgs[row].getImage());
            // Column clues are built from first to last, the reverse of the row order.
            for (int clueIdx = 0; clueIdx < columnRunCounts[row]; clueIdx++) {
                TextureImage boldDigit;
                if (columnRuns[row][clueIdx] < 10) {
                    TextureImage plainDigit = new TextureImage(textureAtlas, "cnum" + columnRuns[row][clueIdx]);
                    plainDigit.getImage().setTouchable(Touchable.disabled);
                    colNums.add(plainDigit);
                    colNumGroup.addActor(plainDigit.getImage());
                    boldDigit = new TextureImage(textureAtlas, "bnum" + columnRuns[row][clueIdx]);
                    boldDigit.getImage().setTouchable(Touchable.disabled);
                    colBoldNums.add(boldDigit);
                    if (columnRuns[row][clueIdx] == 0) {
                        boldDigit.getImage().setVisible(false);
                    }
                } else {
                    TextureImage plainOnes = new TextureImage(textureAtlas, "cnum" + (columnRuns[row][clueIdx] % 10));
                    plainOnes.getImage().setTouchable(Touchable.disabled);
                    colNums.add(plainOnes);
                    colNumGroup.addActor(plainOnes.getImage());
                    TextureImage plainTens = new TextureImage(textureAtlas, "cnum" + (columnRuns[row][clueIdx] / 10));
                    plainTens.getImage().setTouchable(Touchable.disabled);
                    colNums.add(plainTens);
                    colNumGroup.addActor(plainTens.getImage());
                    TextureImage boldOnes = new TextureImage(textureAtlas, "rnum" + (columnRuns[row][clueIdx] % 10));
                    boldOnes.getImage().setTouchable(Touchable.disabled);
                    colBoldNums.add(boldOnes);
                    colNumGroup.addActor(boldOnes.getImage());
                    boldDigit = new TextureImage(textureAtlas, "rnum" + (columnRuns[row][clueIdx] / 10));
                    boldDigit.getImage().setTouchable(Touchable.disabled);
                    colBoldNums.add(boldDigit);
                }
                colNumGroup.addActor(boldDigit.getImage());
            }
        }
        // One select box and one memo box per line is enough, because a preview covers a single
        // row or column.
        for (int i = 0; i < boardSize; i++) {
            selectBoxes[i] = new TextureImage(textureAtlas, "boxselect");
            selectBoxes[i].getImage().setVisible(false);
            selectBoxes[i].getImage().setTouchable(Touchable.disabled);
            boardGroup.addActor(selectBoxes[i].getImage());
            memoBoxes[i] = new TextureImage(textureAtlas, "boxmemo");
            memoBoxes[i].getImage().setVisible(false);
            memoBoxes[i].getImage().setTouchable(Touchable.disabled);
            boardGroup.addActor(memoBoxes[i].getImage());
        }
        // The pan layer is added after every cell, so while visible it takes their touches.
        boardGroup.addActor(moveBar.getImage());
        stage.addActor(boardGroup);
        // Cover above the column-clue band; a release on it ends a drag.
        topBg = new TextureImage(textureAtlas, "blackbg");
        topBg.getImage().setSize(virtualWidth + 10, 500.0f);
        topBg.getImage().addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                return true;
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                onBoardTouchUp();
            }
        });
        stage.addActor(topBg.getImage());
        // The clue groups are added after boardGroup, so their strips hide cells panned beneath
        // them.
        stage.addActor(rowNumGroup);
        stage.addActor(colNumGroup);
        // Shadow i is rotated by i * 90 degrees; layoutBoard sizes and places all four.
        shadows = new TextureImage[4];
        for (int i = 0; i < 4; i++) {
            shadows[i] = new TextureImage(textureAtlas, "shadow3");
            shadows[i].getImage().setRotation(i * 90);
            shadows[i].getImage().setVisible(false);
            shadows[i].getImage().setTouchable(Touchable.disabled);
            stage.addActor(shadows[i].getImage());
        }
        guides = new TextureImage[2];
        for (int i = 0; i < 2; i++) {
            guides[i] = new TextureImage(textureAtlas, "boxguide");
            guides[i].getImage().setVisible(false);
            guides[i].getImage().setTouchable(Touchable.disabled);
            stage.addActor(guides[i].getImage());
        }
        // Starting offsets only; highlightSelection moves guides[0] up and down and guides[1] left
        // and right.
        guides[1].getImage().setY(400.0f);
        guides[0].getImage().setX(-100.0f);
        topLeftBg = new TextureImage(textureAtlas, "blackbg");
        topLeftBg.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                onBoardTouchUp();
            }
        });
        stage.addActor(topLeftBg.getImage());
        rightBg = new TextureImage(textureAtlas, "blackbg");
        rightBg.getImage().setSize(200.0f, virtualHeight);
        rightBg.getImage().addListener(new InputListener() {
            @Override
            public void enter(InputEvent inputEvent, float x, float y, int pointer, Actor fromActor) {
                super.enter(inputEvent, x, y, pointer, fromActor);
                // Entering the right margin mid-drag keeps scrolling toward higher columns each
                // interval until the finger leaves.
                if (dragState[0] != 0) {
                    keepScrollLeft = true;
                }
            }

            @Override
            public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                return true;
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                onBoardTouchUp();
            }

            @Override
            public void exit(InputEvent inputEvent, float x, float y, int pointer, Actor toActor) {
                super.exit(inputEvent, x, y, pointer, toActor);
                keepScrollLeft = false;
            }
        });
        // layoutBoard places the margin again whenever rightEdgeWidth changes.
        rightBg.getImage().setPosition(virtualWidth - rightEdgeWidth, boardBottom);
        stage.addActor(rightBg.getImage());
        countBg = new TextureImage(textureAtlas, "countbg");
        countBg.getImage().setTouchable(Touchable.disabled);
        countBg.getImage().setVisible(false);
        countBg.getImage().setSize(80.0f, 80.0f);
        stage.addActor(countBg.getImage());
        // setAlign(1) is libGDX's centre alignment, used for the badge digits.
        onesDigits = new TextureImage[10];
        for (int i = 0; i < 10; i++) {
            onesDigits[i] = new TextureImage(textureAtlas, "rnum" + i);
            onesDigits[i].getImage().setTouchable(Touchable.disabled);
            onesDigits[i].getImage().setVisible(false);
            onesDigits[i].getImage().setScale(2.0f);
            onesDigits[i].getImage().setAlign(1);
            stage.addActor(onesDigits[i].getImage());
        }
        tensDigits = new TextureImage[4];
        for (int i = 0; i < 4; i++) {
            tensDigits[i] = new TextureImage(textureAtlas, "rnum" + i);
            tensDigits[i].getImage().setTouchable(Touchable.disabled);
            tensDigits[i].getImage().setVisible(false);
            tensDigits[i].getImage().setScale(2.0f);
            tensDigits[i].getImage().setAlign(1);
            stage.addActor(tensDigits[i].getImage());
        }
        // Divider placed three pixels left of leftNumWidth, ending at the board's left edge.
        leftLine = new TextureImage(textureAtlas, "leftline", leftNumWidth - 3, boardBottom);
        leftLine.getImage().setWidth(3.0f);
        leftLine.getImage().setTouchable(Touchable.disabled);
        stage.addActor(leftLine.getImage());
    }

    /**
     * A granted reward arms one hint, shows hintOff and clears saved so the save that follows is
     * written; in every case the ad overlay closes.
     */
    private void onRewardResult(boolean granted) {
        if (granted) {
            haveHint = true;
            hintOff.getImage().setVisible(true);
            saved = false;
            saveGame();
        }
        resultPopup.setVisible(false);
    }

    /**
     * Posts a like or unlike for docId with the stored uid; the reply arrives at
     * LikeResponseListener. The heart buttons check the login flag before calling this.
     */
    private void sendLike(boolean like) {
        Preferences pref = Gdx.app.getPreferences("lspluspref");
        JsonObject request = new JsonObject();
        request.addProperty("type", "like");
        request.addProperty("uid", pref.getString("uid"));
        request.addProperty("docid", docId);
        request.addProperty("like", like ? "plus" : "minus");
        new SyncClient(new LikeResponseListener()).send(request);
    }

    /**
     * Column version of updateRowHints, scanning from row 0 upward with the same tokens and rules.
     * Only the bold-image indexing differs: column clues are stored first to last, so head matches
     * count up from colBoldStart[col] and tail matches count down from colBoldStart[col + 1], the
     * reverse of the row case.
     */
    private void updateColumnHints(int col) {
        int[] numList = new int[boardSize];
        int tailMarked = 0;
        int currentRun = 0;
        int cellsFilled = 0;
        int numIdx = 0;
        int numCompleteBlocks = 0;
        boolean allComplete = true;
        for (int row = 0; row < boardSize; row++) {
            completeColumns[row][col] = false;
            if (cellState[row][col] == 1) {
                currentRun++;
                cellsFilled++;
            } else if (cellState[row][col] == 2) {
                if (currentRun != 0) {
                    numList[numIdx] = currentRun;
                    numIdx++;
                    numList[numIdx] = 0;
                    numIdx++;
                    numCompleteBlocks++;
                    currentRun = 0;
                } else if (numIdx > 0 && numList[numIdx - 1] == -1) {
                    numList[numIdx] = 0;
                    numIdx++;
                }
            } else {
                if (currentRun != 0) {
                    numList[numIdx] = currentRun;
                    numIdx++;
                    numList[numIdx] = -1;
                    numIdx++;
                    numCompleteBlocks++;
                    currentRun = 0;
                } else if (numIdx == 0 || numList[numIdx - 1] != -1) {
                    numList[numIdx] = -1;
                    numIdx++;
                }
                allComplete = false;
            }
            if (row >= boardSize - 1 && currentRun != 0) {
                numList[numIdx] = currentRun;
                numIdx++;
                numCompleteBlocks++;
                currentRun = 0;
            }
        }
        // Start with every clue of the column bold, then hide the ones this pass proves.
        for (int i = colBoldStart[col]; i < colBoldStart[col + 1]; i++) {
            colBoldNums.get(i).getImage().setVisible(true);
        }

        // A column whose only clue is 0 is solved only while none of its cells is filled.
        if (columnRunCounts[col] == 1 && columnRuns[col][0] == 0) {
            if (numCompleteBlocks > 0) {
                colBoldNums.get(colBoldStart[col]).getImage().setVisible(true);
                colSolved[col] = false;
                return;
            }
            colBoldNums.get(colBoldStart[col]).getImage().setVisible(false);
            colSolved[col] = true;
            if (autoFill) {
                autoFillColumn(col);
                return;
            }
        } else {
            colSolved[col] = false;
            boolean allMatch;
            // Solved means the filled runs equal the clues in count and order; empty cells may
            // remain, and autoFill then marks them.
            if (numCompleteBlocks == columnRunCounts[col]) {
                int j = 0;
                int clueIdx = 0;
                while (true) {
                    if (j >= numIdx) {
                        allMatch = true;
                        break;
                    }
                    if (numList[j] != -1 && numList[j] != 0) {
                        if (numList[j] != columnRuns[col][clueIdx]) {
                            allMatch = false;
                            break;
                        }
                        clueIdx++;
                    }
                    j++;
                }
                if (allMatch) {
                    for (int i = colBoldStart[col]; i < colBoldStart[col + 1]; i++) {
                        colBoldNums.get(i).getImage().setVisible(false);
                    }
                    for (int row = 0; row < boardSize; row++) {
                        completeColumns[row][col] = true;
                    }
                    colSolved[col] = true;
                    if (autoFill) {
                        autoFillColumn(col);
                    }
                }
            } else {
                allMatch = false;
            }
            // As for rows, clues are proven from the ends only while empty cells remain and the
            // filled cells do not exceed the clue total.
            if (!allMatch && !allComplete) {
                int total = 0;
                for (int i = 0; i < columnRunCounts[col]; i++) {
                    total += columnRuns[col][i];
                }
                int headCells;
                int tailCells;
                if (cellsFilled <= total) {
                    int pos = 0;
                    int matched = 0;
                    headCells = 0;
                    int extra = 0;
                    while (true) {
                        // The scan stops at the first -1, which exists because allComplete is
                        // false, so numList[pos + 1] stays inside the array.
                        if (pos < numIdx && numList[pos] != -1) {
                            if (numList[pos] == 0) {
                                pos++;
                                continue;
                            }
                            if (matched < columnRunCounts[col] && numList[pos] == columnRuns[col][matched] && numList[pos + 1] != -1) {
                                headCells += numList[pos];
                                // Example: clues 12, 3 store 12's ones, 12's tens, 3. Matching
                                // clue 0 hides colBoldStart[col] and the next index, and extra
                                // then moves clue 1 to colBoldStart[col] + 2.
                                colBoldNums.get(colBoldStart[col] + matched + extra).getImage().setVisible(false);
                                if (numList[pos] >= 10) {
                                    colBoldNums.get(colBoldStart[col] + matched + 1 + extra).getImage().setVisible(false);
                                    extra++;
                                }
                                matched++;
                                pos++;
                                continue;
                            }
                        }
                        if (pos < numIdx) {
                            int tailMatched = 0;
                            tailCells = 0;
                            int tailExtra = 0;
                            for (int tailPos = numIdx - 1; tailPos >= 0 && numList[tailPos] != -1; tailPos--) {
                                if (numList[tailPos] != 0) {
                                    if (tailMatched >= columnRunCounts[col] || numList[tailPos] != columnRuns[col][columnRunCounts[col] - 1 - tailMatched]
                                            || tailPos != 0 && numList[tailPos - 1] == -1) {
                                        break;
                                    }
                                    tailCells += numList[tailPos];
                                    // The last clue sits at the end of the column's slice; for a
                                    // two-digit one the tens image is at end - 1 and the ones at
                                    // end - 2.
                                    colBoldNums.get(colBoldStart[col + 1] - tailMatched - tailExtra - 1).getImage().setVisible(false);
                                    if (numList[tailPos] >= 10) {
                                        colBoldNums.get(colBoldStart[col + 1] - tailMatched - tailExtra - 2).getImage().setVisible(false);
                                        tailExtra++;
                                    }
                                    tailMatched++;
                                }
                            }
                            break;
                        }
                        tailCells = 0;
                        break;
                    }
                } else {
                    tailCells = 0;
                    headCells = 0;
                }
                // Grey the first headCells filled cells from row 0 and the last tailCells filled
                // cells from the top row down.
                if (completeBlock) {
                    int marked = 0;
                    for (int row = 0; row < boardSize && marked != headCells; row++) {
                        if (!cellWhites[row][col].getImage().isVisible() && !cellMarks[row][col].getImage().isVisible()) {
                            completeColumns[row][col] = true;
                            marked++;
                        }
                    }
                    for (int row = boardSize - 1; row >= 0; row--) {
                        if (tailMarked == tailCells) {
                            return;
                        }
                        if (!cellWhites[row][col].getImage().isVisible() && !cellMarks[row][col].getImage().isVisible()) {
                            completeColumns[row][col] = true;
                            tailMarked++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the drag preview from the start cell in dragState[1..2] to (row, col). It shows select
     * boxes (or memo boxes in memo mode) along the dominant axis, guide lines through the current
     * cell, and a count badge. dragState[3..4] records the current end so onBoardTouchUp can apply
     * the drag.
     */
    private void highlightSelection(int row, int col) {
        // Every call rebuilds the preview from scratch, so earlier digits and boxes are hidden
        // first.
        for (int i = 0; i < 10; i++) {
            onesDigits[i].getImage().setVisible(false);
        }
        for (int i = 0; i < 4; i++) {
            tensDigits[i].getImage().setVisible(false);
        }
        // The current end is recorded for onBoardTouchUp.
        dragState[3] = row;
        dragState[4] = col;
        for (int i = 0; i < boardSize; i++) {
            memoBoxes[i].getImage().setVisible(false);
            selectBoxes[i].getImage().setVisible(false);
        }
        countBg.getImage().setVisible(false);
        int rowSpan = Math.abs(dragState[1] - row);
        int colSpan = Math.abs(dragState[2] - col);
        // A drag still on its start cell shows only the guides, plus one memo box in memo mode.
        if (dragState[1] == dragState[3] && dragState[2] == dragState[4]) {
            guides[0].getImage().setVisible(true);
            // cellMarks positions are relative to boardGroup, so the group offset is added for
            // actors on the stage itself.
            guides[0].getImage().setY(cellMarks[row][dragState[2]].getImage().getY() + boardGroup.getY());
            guides[1].getImage().setVisible(true);
            guides[1].getImage().setX(cellMarks[row][dragState[2]].getImage().getX() + boardGroup.getX());
            if (editMode == 3) {
                memoBoxes[row].getImage().setPosition(cellMarks[row][dragState[2]].getImage().getX(), cellMarks[row][dragState[2]].getImage().getY());
                memoBoxes[row].getImage().setVisible(true);
            }
        }
        // No preview boxes or badge for a single cell.
        if (rowSpan == 0 && colSpan == 0) {
            return;
        }
        // Same as rowSpan > colSpan; a tie draws along the start row, matching the choice in
        // onBoardTouchUp.
        if (rowSpan + 1 > colSpan + 1) {
            // Boxes stay in the start column, so a slightly diagonal drag is projected onto the
            // longer axis.
            for (int r = dragState[1] < row ? dragState[1] : row; r <= (dragState[1] < row ? row : dragState[1]); r++) {
                if (editMode == 3) {
                    memoBoxes[r].getImage().setPosition(cellMarks[r][dragState[2]].getImage().getX(), cellMarks[r][dragState[2]].getImage().getY());
                    memoBoxes[r].getImage().setVisible(true);
                } else {
                    selectBoxes[r].getImage().setPosition(cellMarks[r][dragState[2]].getImage().getX(), cellMarks[r][dragState[2]].getImage().getY());
                    selectBoxes[r].getImage().setVisible(true);
                }
            }
            guides[0].getImage().setVisible(true);
            guides[0].getImage().setY(cellMarks[row][dragState[2]].getImage().getY() + boardGroup.getY());
            guides[1].getImage().setVisible(true);
            guides[1].getImage().setX(cellMarks[row][dragState[2]].getImage().getX() + boardGroup.getX());

            // The badge is 80 wide, so subtracting 40 from the cell centre centres it, one cell
            // above the current cell.
            countBg.getImage().setPosition((cellMarks[row][dragState[2]].getImage().getX() + (cellSize / 2.0f)) - 40.0f + boardGroup.getX(), cellMarks[row][dragState[2]].getImage().getY() + cellSize + boardGroup.getY());
            countBg.getImage().setVisible(true);

            // The badge shows the number of cells including both ends. For example, dragging from
            // row 2 to row 14 shows 13, drawn as tensDigits[1] and onesDigits[3]. tensDigits
            // has only the images 0 to 3.
            if (rowSpan + 1 < 10) {
                onesDigits[rowSpan + 1].getImage().setPosition(countBg.getImage().getX() + 30.0f, countBg.getImage().getY() + 25.0f);
                onesDigits[rowSpan + 1].getImage().setVisible(true);
            } else {
                tensDigits[(rowSpan + 1) / 10].getImage().setPosition(countBg.getImage().getX() + 20.0f, countBg.getImage().getY() + 25.0f);
                tensDigits[(rowSpan + 1) / 10].getImage().setVisible(true);
                onesDigits[(rowSpan + 1) % 10].getImage().setPosition(countBg.getImage().getX() + 40.0f, countBg.getImage().getY() + 25.0f);
                onesDigits[(rowSpan + 1) % 10].getImage().setVisible(true);
            }

        } else {
            // Horizontal preview along the start row, from the lower column index to the higher.
            for (int c = dragState[2] < col ? dragState[2] : col; c <= (dragState[2] < col ? col : dragState[2]); c++) {
                if (editMode == 3) {
                    memoBoxes[c].getImage().setPosition(cellMarks[dragState[1]][c].getImage().getX(), cellMarks[dragState[1]][c].getImage().getY());
                    memoBoxes[c].getImage().setVisible(true);
                } else {
                    selectBoxes[c].getImage().setPosition(cellMarks[dragState[1]][c].getImage().getX(), cellMarks[dragState[1]][c].getImage().getY());
                    selectBoxes[c].getImage().setVisible(true);
                }
            }

            // The guides cross at the current column of the start row.
            guides[0].getImage().setVisible(true);
            guides[0].getImage().setY(cellMarks[dragState[1]][col].getImage().getY() + boardGroup.getY());
            guides[1].getImage().setVisible(true);
            guides[1].getImage().setX(cellMarks[dragState[1]][col].getImage().getX() + boardGroup.getX());
            countBg.getImage().setPosition((cellMarks[dragState[1]][col].getImage().getX() + (cellSize / 2.0f)) - 40.0f + boardGroup.getX(), cellMarks[dragState[1]][col].getImage().getY() + cellSize + boardGroup.getY());
            countBg.getImage().setVisible(true);

            if (colSpan + 1 < 10) {
                onesDigits[colSpan + 1].getImage().setPosition(countBg.getImage().getX() + 30.0f, countBg.getImage().getY() + 25.0f);
                onesDigits[colSpan + 1].getImage().setPosition(countBg.getImage().getX() + 30.0f, countBg.getImage().getY() + 25.0f);
                onesDigits[colSpan + 1].getImage().setVisible(true);
            } else {
                tensDigits[(colSpan + 1) / 10].getImage().setPosition(countBg.getImage().getX() + 20.0f, countBg.getImage().getY() + 25.0f);
                tensDigits[(colSpan + 1) / 10].getImage().setVisible(true);
                onesDigits[(colSpan + 1) % 10].getImage().setPosition(countBg.getImage().getX() + 40.0f, countBg.getImage().getY() + 25.0f);
                onesDigits[(colSpan + 1) % 10].getImage().setVisible(true);
            }

        }
    }

    /**
     * Builds the lower control panel and the adjust handles. Most buttons are stacked image pairs
     * whose visibility shows their state, and placeButtons positions them afterwards. The hint
     * images are stacked too: disabled, off, then on.
     */
    private void buildControlButtons(TextureAtlas textureAtlas) {
        // Lower panel covering the screen below boardBottom; entering it mid-drag keeps scrolling
        // toward lower rows until the finger leaves.
        TextureImage whiteBg = new TextureImage(textureAtlas, "whitebg", -10.0f, 0.0f);
        whiteBg.getImage().addListener(new InputListener() {
            @Override
            public void enter(InputEvent inputEvent, float x, float y, int pointer, Actor fromActor) {
                super.enter(inputEvent, x, y, pointer, fromActor);
                if (dragState[0] != 0) {
                    keepScrollUp = true;
                }
            }

            @Override
            public boolean touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                return true;
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                onBoardTouchUp();
            }

            @Override
            public void exit(InputEvent inputEvent, float x, float y, int pointer, Actor toActor) {
                super.exit(inputEvent, x, y, pointer, toActor);
                keepScrollUp = false;
            }
        });
        whiteBg.getImage().setSize(virtualWidth + 20, boardBottom);
        stage.addActor(whiteBg.getImage());
        undoBtnDisabled = new TextureImage(textureAtlas, "undobtndisable");
        stage.addActor(undoBtnDisabled.getImage());
        undoBtn = new TextureImage(textureAtlas, "undobtn");
        undoBtn.getImage().setOrigin(1);
        // The press undoes one group at once; holding for 0.5 s then also runs undoToCheckpoint.
        undoBtn.getImage().addListener(new ActorGestureListener(20.0f, 0.4f, 0.5f, 0.15f) {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.holdSound.play();
                }
                undoBtn.getImage().setScale(1.2f);
                undoStep();
                // undoStep only flags the changed lines, so they are rechecked here before the
                // greys are redrawn.
                for (int i = 0; i < boardSize; i++) {
                    if (staleHints[0][i]) {
                        updateRowHints(i);
                        staleHints[0][i] = false;
                    }
                    if (staleHints[1][i]) {
                        updateColumnHints(i);
                        staleHints[1][i] = false;
                    }
                }
                refreshGreys();
            }

            @Override
            public boolean longPress(Actor actor, float x, float y) {
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                undoToCheckpoint();
                return true;
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                undoBtn.getImage().setScale(1.0f);
            }
        });
        stage.addActor(undoBtn.getImage());

        redoBtnDisabled = new TextureImage(textureAtlas, "redobtndisable");
        stage.addActor(redoBtnDisabled.getImage());
        redoBtn = new TextureImage(textureAtlas, "redobtn");
        redoBtn.getImage().setOrigin(1);
        // Redo works like undo: one group on press, and a long press continues to the next
        // checkpoint.
        redoBtn.getImage().addListener(new ActorGestureListener(20.0f, 0.4f, 0.5f, 0.15f) {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.holdSound.play();
                }
                redoBtn.getImage().setScale(1.2f);
                redoStep();
                for (int i = 0; i < boardSize; i++) {
                    if (staleHints[0][i]) {
                        updateRowHints(i);
                        staleHints[0][i] = false;
                    }
                    if (staleHints[1][i]) {
                        updateColumnHints(i);
                        staleHints[1][i] = false;
                    }
                }
                refreshGreys();
            }

            @Override
            public boolean longPress(Actor actor, float x, float y) {
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                redoToCheckpoint();
                return true;
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                redoBtn.getImage().setScale(1.0f);
            }
        });
        stage.addActor(redoBtn.getImage());

        checkpointBtnDisabled = new TextureImage(textureAtlas, "checkpointbtndisable");
        stage.addActor(checkpointBtnDisabled.getImage());
        checkpointBtn = new TextureImage(textureAtlas, "checkpointbtn");
        // checkpointBtn and checkpointBtnOn both toggle the same way.
        checkpointBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                toggleCheckpoint();
            }
        });
        stage.addActor(checkpointBtn.getImage());

        checkpointBtnOn = new TextureImage(textureAtlas, "checkpointbtnon");
        checkpointBtnOn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                toggleCheckpoint();
            }
        });
        checkpointBtnOn.getImage().setVisible(false);
        stage.addActor(checkpointBtnOn.getImage());
        memoBtn = new TextureImage(textureAtlas, "memobtn");
        memoBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                // Memo mode shows neither O nor X as active, so both top buttons are visible.
                editMode = 3;
                oBtn.getImage().setVisible(true);
                xBtn.getImage().setVisible(true);
                memoBtnOn.getImage().setVisible(true);
                hintOn.getImage().setVisible(false);
            }
        });
        stage.addActor(memoBtn.getImage());
        memoBtnOn = new TextureImage(textureAtlas, "memobtnon");
        memoBtnOn.getImage().setVisible(false);
        stage.addActor(memoBtnOn.getImage());
        obtnOn = new TextureImage(textureAtlas, "obtnon");
        stage.addActor(obtnOn.getImage());
        oBtn = new TextureImage(textureAtlas, "obtn");
        oBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                // Fill mode: hiding oBtn reveals obtnOn beneath it as the active image.
                editMode = 1;
                oBtn.getImage().setVisible(false);
                xBtn.getImage().setVisible(true);
                memoBtnOn.getImage().setVisible(false);
                hintOn.getImage().setVisible(false);
            }
        });
        oBtn.getImage().setVisible(false);
        stage.addActor(oBtn.getImage());
        xBtnOn = new TextureImage(textureAtlas, "xbtnon");
        stage.addActor(xBtnOn.getImage());
        xBtn = new TextureImage(textureAtlas, "xbtn");
        xBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                // Mark mode: hiding xBtn reveals xBtnOn beneath it.
                editMode = 2;
                oBtn.getImage().setVisible(true);
                xBtn.getImage().setVisible(false);
                memoBtnOn.getImage().setVisible(false);
                hintOn.getImage().setVisible(false);
            }
        });
        stage.addActor(xBtn.getImage());
        enlargeBtn = new TextureImage(textureAtlas, "enlargebtn");
        enlargeBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                enlargeBoard();
            }
        });
        stage.addActor(enlargeBtn.getImage());
        reduceBtn = new TextureImage(textureAtlas, "reducebtn");
        reduceBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                reduceBoard();
            }
        });
        stage.addActor(reduceBtn.getImage());
        moveBtnOn = new TextureImage(textureAtlas, "movebtnon");
        moveBtnOn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                // Turns panning off: the pan layer hides so the cells take touches again.
                moveBtn.getImage().setVisible(true);
                moveBar.getImage().setVisible(false);
            }
        });
        stage.addActor(moveBtnOn.getImage());
        moveBtn = new TextureImage(textureAtlas, "movebtn");
        moveBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (soundOn) {
                    LogicSketchGame.clickSound.play();
                }
                // Turns panning on: the pan layer covers the cells and moveBtnOn shows beneath the
                // hidden moveBtn.
                moveBar.getImage().setVisible(true);
                moveBtn.getImage().setVisible(false);
            }
        });
        stage.addActor(moveBtn.getImage());
        // Added last at the move position so it covers both move images while the board is fully
        // shown.
        moveDisabled = new TextureImage(textureAtlas, "movedis");
        stage.addActor(moveDisabled.getImage());

        // Lower backdrop of the adjust popup; the edge handles sit on top of it.
        TextureImage extraBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        extraBg.getImage().setSize(virtualWidth, boardBottom);
        adjustPopupGroup.addActor(extraBg.getImage());
        rightEdgeControl = new TextureImage(textureAtlas, "edgecontrolright", virtualWidth - 96 - rightEdgeWidth, 390.0f);
        rightEdgeControl.getImage().addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent inputEvent, float x, float y, float deltaX, float deltaY) {
                super.pan(inputEvent, x, y, deltaX, deltaY);
                rightEdgeControl.getImage().moveBy(deltaX, 0.0f);
                // The handle's x stays between virtualWidth - 200 and virtualWidth - 96.
                if (rightEdgeControl.getImage().getX() > virtualWidth - 96) {
                    rightEdgeControl.getImage().setX(virtualWidth - 96);
                } else if (rightEdgeControl.getImage().getX() < virtualWidth - 200) {
                    rightEdgeControl.getImage().setX(virtualWidth - 200);
                }
            }

            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                // Example: a handle at virtualWidth - 150 gives rightEdgeWidth 54; the clamp keeps
                // the result between 0 and 104.
                rightEdgeWidth = virtualWidth - (((int) rightEdgeControl.getImage().getX()) + 96);
                layoutBoard();
                clampBoardPosition();
            }
        });
        adjustPopupGroup.addActor(rightEdgeControl.getImage());
        leftEdgeControl = new TextureImage(textureAtlas, "edgecontrol", leftNumWidth - 49, 390.0f);
        leftEdgeControl.getImage().addListener(new ActorGestureListener() {
            @Override
            public void pan(InputEvent inputEvent, float x, float y, float deltaX, float deltaY) {
                super.pan(inputEvent, x, y, deltaX, deltaY);
                leftEdgeControl.getImage().moveBy(deltaX, 0.0f);
                // The handle's x stays between 100 and 250.
                if (leftEdgeControl.getImage().getX() > 250.0f) {
                    leftEdgeControl.getImage().setX(250.0f);
                } else if (leftEdgeControl.getImage().getX() < 100.0f) {
                    leftEdgeControl.getImage().setX(100.0f);
                }
            }

            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                // A handle x from 100 to 250 gives leftNumWidth from 149 to 299.
                leftNumWidth = ((int) leftEdgeControl.getImage().getX()) + 49;
                layoutBoard();
                clampBoardPosition();
            }
        });
        adjustPopupGroup.addActor(leftEdgeControl.getImage());
        TextureImage menuBtn = new TextureImage(textureAtlas, "btnmenu", 20.0f, virtualHeight - 340);
        menuBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                sidebarOpen = true;
                sidebarGroup.setVisible(true);
            }
        });
        stage.addActor(menuBtn.getImage());
        // Lies beneath hintOff; while hintOff is hidden, a tap here starts a reward ad.
        TextureImage hintDisabled = new TextureImage(textureAtlas, "hintdis", virtualWidth / 2 - 102, 50.0f);
        hintDisabled.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                requestHint();
            }
        });
        stage.addActor(hintDisabled.getImage());
        hintOff = new TextureImage(textureAtlas, "hintoff", virtualWidth / 2 - 102, 50.0f);
        hintOff.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                hintOn.getImage().setVisible(true);
                oBtn.getImage().setVisible(true);
                xBtn.getImage().setVisible(true);
                memoBtnOn.getImage().setVisible(false);
                // Hint mode: the next tap or drag picks a cell, and the confirmation popup then
                // calls applyHint.
                editMode = 4;
            }
        });
        // A hint was spent and none is held, so an ad is preloaded and hintOff hidden so the
        // disabled image takes taps. On a puzzle with no spent hint hintOff stays visible, so the
        // first hint needs no ad.
        if (useHint && !haveHint) {
            LogicSketchGame.platform.loadRewardAd();
            hintOff.getImage().setVisible(false);
        }
        stage.addActor(hintOff.getImage());
        hintOn = new TextureImage(textureAtlas, "hinton", virtualWidth / 2 - 102, 50.0f);
        hintOn.getImage().setVisible(false);
        stage.addActor(hintOn.getImage());
    }

    /**
     * Marks every empty cell of a solved column and records the marks as moves. A group marker on
     * top is lifted first and pushed back afterwards, so the marks join the group of the move that
     * solved the column and one undo removes both. The recursion through updateRowHints ends
     * because only cells still empty are changed.
     */
    private void autoFillColumn(int col) {
        boolean markerLifted;
        if (!undoStack.isEmpty() && undoStack.get(0).from == groupMark) {
            undoStack.remove(0);
            markerLifted = true;
        } else {
            markerLifted = false;
        }
        for (int row = 0; row < boardSize; row++) {
            if (cellState[row][col] == 0) {
                cellWhites[row][col].getImage().setVisible(false);
                cellMarks[row][col].getImage().setVisible(true);
                cellState[row][col] = 2;
                undoStack.add(0, new MoveRecord(row, col, 0, 2));
                // This may solve the row and call autoFillRow, which finds a move record on top
                // rather than a marker and so does not lift again.
                updateRowHints(row);
            }
        }
        if (markerLifted) {
            undoStack.add(0, new MoveRecord(0, 0, groupMark, 0));
        }
    }

    /**
     * Row version of autoFillColumn: marks the row's empty cells inside the same undo group and
     * rechecks each touched column.
     */
    private void autoFillRow(int row) {
        boolean markerLifted;
        if (!undoStack.isEmpty() && undoStack.get(0).from == groupMark) {
            undoStack.remove(0);
            markerLifted = true;
        } else {
            markerLifted = false;
        }
        for (int col = 0; col < boardSize; col++) {
            if (cellState[row][col] == 0) {
                cellWhites[row][col].getImage().setVisible(false);
                cellMarks[row][col].getImage().setVisible(true);
                cellState[row][col] = 2;
                undoStack.add(0, new MoveRecord(row, col, 0, 2));
                updateColumnHints(col);
            }
        }
        if (markerLifted) {
            undoStack.add(0, new MoveRecord(0, 0, groupMark, 0));
        }
    }

    /**
     * Spends a hint: every cell in the chosen row and column is set to the solution and recorded
     * as one undo group. The hint flags switch to spent, a new reward ad is preloaded, all lines
     * are rechecked and a solve is detected.
     */
    private void applyHint(int row, int col) {
        saved = false;
        hintCount++;
        useHint = true;
        haveHint = false;
        LogicSketchGame.platform.loadRewardAd();
        hintPopupGroup.setVisible(false);
        hintOff.getImage().setVisible(false);
        hintOn.getImage().setVisible(false);
        oBtn.getImage().setVisible(false);
        editMode = 1;
        // The crossing cell is recorded twice; its second record has from equal to to, so it
        // changes nothing.
        for (int k = 0; k < boardSize; k++) {
            undoStack.add(0, new MoveRecord(row, k, cellState[row][k], cellTarget[row][k]));
            setCellState(cellTarget[row][k], row, k);
            undoStack.add(0, new MoveRecord(k, col, cellState[k][col], cellTarget[k][col]));
            setCellState(cellTarget[k][col], k, col);
        }
        // Closes the hint's group on undo; undo reads nothing from this marker but its from value.
        undoStack.add(0, new MoveRecord(0, dragState[2], groupMark, 0));
        redoStack.clear();
        undoBtn.getImage().setVisible(true);
        checkpointBtn.getImage().setVisible(true);
        redoBtn.getImage().setVisible(false);
        // All rows and columns are rechecked rather than only those touched.
        for (int k = 0; k < boardSize; k++) {
            updateColumnHints(k);
            updateRowHints(k);
        }
        refreshGreys();
        if (isSolved()) {
            solvePopupGroup.setVisible(true);
            LogicSketchGame.platform.showToast("Clear");
            solved = true;
            saveGame();
            if (kind > 0) {
                LogicSketchGame.platform.showInterstitial();
            }
        }
    }

    /**
     * Full-screen overlay with the reward image scaled 4x, shown while a reward ad plays.
     */
    private void buildResultPopup(TextureAtlas textureAtlas) {
        resultPopup = new Group();
        stage.addActor(resultPopup);
        TextureImage extraBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        extraBg.getImage().setSize(virtualWidth, virtualHeight);
        resultPopup.addActor(extraBg.getImage());
        TextureImage reward = new TextureImage(textureAtlas, "reward", virtualWidth / 2 - 100, virtualHeight / 2 - 100);
        reward.getImage().setScale(4.0f);
        resultPopup.addActor(reward.getImage());
        resultPopup.setVisible(false);
    }

    /**
     * Confirmation popup for hint mode. Yes applies the hint to pendingRow and pendingCol; no acts
     * as the back key, which hides this popup before anything else it handles. The two branches
     * differ only in textures.
     */
    private void buildHintPopup(TextureAtlas textureAtlas) {
        TextureImage extraBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        extraBg.getImage().setSize(virtualWidth, virtualHeight);
        hintPopupGroup.addActor(extraBg.getImage());
        TextureImage noBtn;
        if (isKorean) {
            TextureImage popup = new TextureImage(textureAtlas, "hintpop", 249.0f, 1030.0f);
            hintPopupGroup.addActor(popup.getImage());
            TextureImage yesBtn = new TextureImage(textureAtlas, "popupbtnyes", 307.0f, 1110.0f);
            yesBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    applyHint(pendingRow, pendingCol);
                }
            });
            hintPopupGroup.addActor(yesBtn.getImage());
            noBtn = new TextureImage(textureAtlas, "popupbtnno", 569.0f, 1110.0f);
            noBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    onBackPressed();
                }
            });
        } else {
            TextureImage popup = new TextureImage(textureAtlas, "hintpopupen", 249.0f, 1030.0f);
            hintPopupGroup.addActor(popup.getImage());
            TextureImage yesBtn = new TextureImage(textureAtlas, "popupbtnyesen", 307.0f, 1110.0f);
            yesBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    applyHint(pendingRow, pendingCol);
                }
            });
            hintPopupGroup.addActor(yesBtn.getImage());
            noBtn = new TextureImage(textureAtlas, "popupbtnnoen", 569.0f, 1110.0f);
            noBtn.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    onBackPressed();
                }
            });
        }
        hintPopupGroup.addActor(noBtn.getImage());
        hintPopupGroup.setVisible(false);
        stage.addActor(hintPopupGroup);
    }

    /**
     * Solved popup with title and answer labels, a preview of the solution and a close button that
     * acts as back. Kind 1 adds the name, the like count and the two heart buttons.
     */
    private void buildCompletePopup(TextureAtlas textureAtlas) {
        TextureImage extraBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        extraBg.getImage().setSize(virtualWidth, virtualHeight);
        solvePopupGroup.addActor(extraBg.getImage());
        TextureImage popupBg = new TextureImage(textureAtlas, "popupbg1", 64.0f, 260.0f);
        solvePopupGroup.addActor(popupBg.getImage());
        if (kind == 1) {
            TextureImage heartIcon = new TextureImage(textureAtlas, "popiconheart", 120.0f, 1580.0f);
            solvePopupGroup.addActor(heartIcon.getImage());
            solvePopupGroup.addActor(infoLabels[2]);
            solvePopupGroup.addActor(infoLabels[3]);
            heartButtons = new TextureImage[2];
            heartButtons[0] = new TextureImage(textureAtlas, "popbtnheart", 110.0f, 550.0f);
            heartButtons[0].getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchDown(inputEvent, x, y, pointer, button);
                    // A like needs the stored login flag; without it a toast is shown instead.
                    if (Gdx.app.getPreferences("lspluspref").getBoolean("loginstate", false)) {
                        sendLike(true);
                        return;
                    }
                    if (isKorean) {
                        LogicSketchGame.platform.showToast("\ub85c\uadf8\uc778\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.");
                    } else {
                        LogicSketchGame.platform.showToast("sign in required");
                    }
                }
            });
            solvePopupGroup.addActor(heartButtons[0].getImage());
            heartButtons[1] = new TextureImage(textureAtlas, "popbtnheartcancel", 110.0f, 550.0f);
            heartButtons[1].getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchDown(inputEvent, x, y, pointer, button);
                    if (Gdx.app.getPreferences("lspluspref").getBoolean("loginstate", false)) {
                        sendLike(false);
                        return;
                    }
                    if (isKorean) {
                        LogicSketchGame.platform.showToast("\ub85c\uadf8\uc778\uc774 \ud544\uc694\ud569\ub2c8\ub2e4.");
                    } else {
                        LogicSketchGame.platform.showToast("sign in required");
                    }
                }
            });
            // The withdraw heart covers the like heart only when the puzzle is already liked.
            if (!liked) {
                heartButtons[1].getImage().setVisible(false);
            }
            solvePopupGroup.addActor(heartButtons[1].getImage());
        }
        solvePopupGroup.addActor(infoLabels[0]);
        solvePopupGroup.addActor(infoLabels[1]);
        String closeName = isKorean ? "popbtnclose" : "popbtncloseen";
        TextureImage closeBtn = new TextureImage(textureAtlas, closeName, 580.0f, 300.0f);
        closeBtn.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                onBackPressed();
            }
        });
        solvePopupGroup.addActor(closeBtn.getImage());
        // The preview is drawn from puzzleData, the solution, not from the player's cells.
        GridImage preview = new GridImage(boardSize, puzzleData);
        preview.setPosition(115.0f, 710.0f);
        preview.setSquareSize(850);
        solvePopupGroup.addActor(preview);
        solvePopupGroup.setVisible(false);
        stage.addActor(solvePopupGroup);
    }

    /**
     * Builds the sidebar and its three explanation popups. Item 0 opens the adjust popup, items 2
     * to 4 pick interfaceState 2, 1 and 0, items 5, 8 and 11 open the explanations for auto O/X,
     * grey completion and auto-fill, and each option has an on and an off item. Item 1 has no
     * listener.
     */
    private void buildSidebar(TextureAtlas textureAtlas) {
        TextureImage extraBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        // A release on the dimmed area outside the sidebar closes it.
        extraBg.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                sidebarOpen = false;
                sidebarGroup.setVisible(false);
            }
        });
        extraBg.getImage().setSize(virtualWidth, virtualHeight);
        sidebarGroup.addActor(extraBg.getImage());
        TextureImage sidebarBg = new TextureImage(textureAtlas, "sidebarbg", 0.0f, 0.0f);
        sidebarBg.getImage().setHeight(virtualHeight);
        sidebarGroup.addActor(sidebarBg.getImage());
        sidebarSelects = new TextureImage[4];
        sidebarSelects[0] = new TextureImage(textureAtlas, "sidebarselect", 0.0f, 0.0f);
        sidebarGroup.addActor(sidebarSelects[0].getImage());
        sidebarSelects[1] = new TextureImage(textureAtlas, "sidebarselect", 0.0f, 0.0f);
        sidebarGroup.addActor(sidebarSelects[1].getImage());
        sidebarSelects[2] = new TextureImage(textureAtlas, "sidebarselect", 0.0f, 0.0f);
        sidebarGroup.addActor(sidebarSelects[2].getImage());
        sidebarSelects[3] = new TextureImage(textureAtlas, "sidebarselect", 0.0f, 0.0f);
        sidebarGroup.addActor(sidebarSelects[3].getImage());
        TextureImage[] items = new TextureImage[14];
        if (isKorean) {
            items[0] = new TextureImage(textureAtlas, "adjust", 44.0f, 1600.0f);
            items[1] = new TextureImage(textureAtlas, "interface", 100.0f, 1450.0f);
            items[2] = new TextureImage(textureAtlas, "righthand", 78.0f, 1360.0f);
            items[3] = new TextureImage(textureAtlas, "lefthand", 127.0f, 1270.0f);
            items[4] = new TextureImage(textureAtlas, "center", 174.0f, 1180.0f);
            items[5] = new TextureImage(textureAtlas, "oxauto", 10.0f, 1030.0f);
            items[6] = new TextureImage(textureAtlas, "on", 225.0f, 940.0f);
            items[7] = new TextureImage(textureAtlas, "off", 224.0f, 850.0f);
            items[8] = new TextureImage(textureAtlas, "complete", 26.0f, 700.0f);
            items[9] = new TextureImage(textureAtlas, "on", 225.0f, 610.0f);
            items[10] = new TextureImage(textureAtlas, "off", 224.0f, 520.0f);
            items[11] = new TextureImage(textureAtlas, "autofillx", 50.0f, 370.0f);
            items[12] = new TextureImage(textureAtlas, "on", 225.0f, 280.0f);
            items[13] = new TextureImage(textureAtlas, "off", 224.0f, 190.0f);
        } else {
            items[0] = new TextureImage(textureAtlas, "adjusten", 90.0f, 1600.0f);
            items[1] = new TextureImage(textureAtlas, "interfaceen", 69.0f, 1450.0f);
            items[2] = new TextureImage(textureAtlas, "righthanden", 25.0f, 1360.0f);
            items[3] = new TextureImage(textureAtlas, "lefthanden", 54.0f, 1270.0f);
            items[4] = new TextureImage(textureAtlas, "centeren", 171.0f, 1180.0f);
            items[5] = new TextureImage(textureAtlas, "oxautoen", 10.0f, 1030.0f);
            items[6] = new TextureImage(textureAtlas, "onen", 259.0f, 940.0f);
            items[7] = new TextureImage(textureAtlas, "offen", 252.0f, 850.0f);
            items[8] = new TextureImage(textureAtlas, "completeen", 29.0f, 700.0f);
            items[9] = new TextureImage(textureAtlas, "onen", 259.0f, 610.0f);
            items[10] = new TextureImage(textureAtlas, "offen", 252.0f, 520.0f);
            items[11] = new TextureImage(textureAtlas, "autofillxen", 98.0f, 370.0f);
            items[12] = new TextureImage(textureAtlas, "onen", 259.0f, 280.0f);
            items[13] = new TextureImage(textureAtlas, "offen", 252.0f, 190.0f);
        }
        // Opening the adjust popup closes the sidebar first.
        items[0].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                sidebarOpen = false;
                sidebarGroup.setVisible(false);
                adjustOpen = true;
                adjustPopupGroup.setVisible(true);
            }
        });
        items[2].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                interfaceState = 2;
                refreshSidebar();
                placeButtons();
            }
        });
        items[3].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                interfaceState = 1;
                refreshSidebar();
                placeButtons();
            }
        });
        items[4].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                interfaceState = 0;
                refreshSidebar();
                placeButtons();
            }
        });
        items[5].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                oxPopupGroup.setVisible(true);
            }
        });
        items[6].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (!autoOx) {
                    autoOx = true;
                    refreshSidebar();
                }
            }
        });
        items[7].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (autoOx) {
                    autoOx = false;
                    refreshSidebar();
                }
            }
        });
        items[8].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                completePopupGroup.setVisible(true);
            }
        });
        items[9].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (!completeBlock) {
                    completeBlock = true;
                    // Switching greys on draws the cells already proven at once.
                    refreshGreys();
                    refreshSidebar();
                }
            }
        });
        items[10].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                // Switching block completion off clears the greys immediately, since refreshGreys
                // does nothing while the option is off.
                super.touchDown(inputEvent, x, y, pointer, button);
                if (completeBlock) {
                    completeBlock = false;
                    for (int row = 0; row < boardSize; row++) {
                        for (int col = 0; col < boardSize; col++) {
                            cellGrays[row][col].getImage().setVisible(false);
                        }
                    }
                    refreshSidebar();
                }
            }
        });
        items[11].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                autoFillPopupGroup.setVisible(true);
            }
        });
        items[12].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (!autoFill) {
                    autoFill = true;
                    refreshSidebar();
                }
            }
        });
        items[13].getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
                if (autoFill) {
                    autoFill = false;
                    refreshSidebar();
                }
            }
        });
        // All 14 items are added after the highlight bars, so they draw on top of them.
        for (int i = 0; i < 14; i++) {
            sidebarGroup.addActor(items[i].getImage());
        }
        sidebarGroup.setVisible(false);
        stage.addActor(sidebarGroup);
        // Upper backdrop of the adjust popup, starting at boardBottom; a release on it closes the
        // popup, while the handles on the lower backdrop stay usable.
        TextureImage adjustBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, boardBottom);
        adjustBg.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                adjustOpen = false;
                adjustPopupGroup.setVisible(false);
            }
        });
        adjustBg.getImage().setSize(virtualWidth, virtualHeight);
        adjustPopupGroup.addActor(adjustBg.getImage());
        adjustPopupGroup.setVisible(false);
        stage.addActor(adjustPopupGroup);
        // The three explanation popups close on a release over their image or through the back
        // key.
        TextureImage oxBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        oxBg.getImage().setSize(virtualWidth, virtualHeight);
        oxPopupGroup.addActor(oxBg.getImage());
        TextureImage oxPopup;
        if (isKorean) {
            oxPopup = new TextureImage(textureAtlas, "oxpopup", 249.0f, virtualHeight / 2);
        } else {
            oxPopup = new TextureImage(textureAtlas, "oxpopupen", 249.0f, virtualHeight / 2);
        }
        oxPopup.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                oxPopupGroup.setVisible(false);
            }
        });
        oxPopupGroup.addActor(oxPopup.getImage());
        oxPopupGroup.setVisible(false);
        stage.addActor(oxPopupGroup);
        TextureImage completeBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        completeBg.getImage().setSize(virtualWidth, virtualHeight);
        completePopupGroup.addActor(completeBg.getImage());
        TextureImage completePopup;
        if (isKorean) {
            completePopup = new TextureImage(textureAtlas, "completepopup", 249.0f, virtualHeight / 2);
        } else {
            completePopup = new TextureImage(textureAtlas, "completepopupen", 249.0f, virtualHeight / 2);
        }
        completePopup.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                completePopupGroup.setVisible(false);
            }
        });
        completePopupGroup.addActor(completePopup.getImage());
        completePopupGroup.setVisible(false);
        stage.addActor(completePopupGroup);
        TextureImage autoFillBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
        autoFillBg.getImage().setSize(virtualWidth, virtualHeight);
        autoFillPopupGroup.addActor(autoFillBg.getImage());
        TextureImage autoFillPopup;
        if (isKorean) {
            autoFillPopup = new TextureImage(textureAtlas, "autofillpopup", 249.0f, virtualHeight / 2);
        } else {
            autoFillPopup = new TextureImage(textureAtlas, "autofillpopupen", 249.0f, virtualHeight / 2);
        }
        autoFillPopup.getImage().addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchDown(inputEvent, x, y, pointer, button);
            }

            @Override
            public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                super.touchUp(inputEvent, x, y, pointer, button);
                autoFillPopupGroup.setVisible(false);
            }
        });
        autoFillPopupGroup.addActor(autoFillPopup.getImage());
        autoFillPopupGroup.setVisible(false);
        stage.addActor(autoFillPopupGroup);
    }

    /**
     * Restores progress for kind above 0. It reads both stacks, replays the move records from the
     * bottom of undoStack, the oldest, to the top onto the cleared cellState, then redraws the
     * cells, all clues and the greys. It needs the actors from buildUi and the clues from
     * computeRunLengths.
     */
    private void loadGame() {
        // Example: kind 1 with docId 42 reads lsplussave142; kind 10 reads lsplusosave10 followed
        // by the docId.
        String saveName = kind == 1 ? "lsplussave1" : "lsplusosave" + kind;
        SaveDb saveDb = new SaveDb(saveName + docId);
        // Either list may come back null and is replaced by an empty one.
        undoStack = saveDb.takeSection();
        redoStack = saveDb.takeAll();
        if (undoStack == null) {
            undoStack = new ArrayList<>();
        }
        if (redoStack == null) {
            redoStack = new ArrayList<>();
        }
        // Markers are skipped; a move's to state is the cell's state after that move.
        for (int i = undoStack.size() - 1; i >= 0; i--) {
            if (undoStack.get(i).from < groupMark) {
                cellState[undoStack.get(i).row][undoStack.get(i).col] = undoStack.get(i).to;
            }
        }
        // With no history the undo and checkpoint buttons start hidden.
        if (undoStack.size() == 0) {
            undoBtn.getImage().setVisible(false);
            checkpointBtn.getImage().setVisible(false);
        } else {
            checkpointBtn.getImage().setVisible(true);
        }
        if (redoStack.size() == 0) {
            redoBtn.getImage().setVisible(false);
        }
        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < boardSize; j++) {
                if (cellState[i][j] == 0) {
                    cellWhites[i][j].getImage().setVisible(true);
                    cellMarks[i][j].getImage().setVisible(false);
                } else if (cellState[i][j] == 1) {
                    cellWhites[i][j].getImage().setVisible(false);
                    cellMarks[i][j].getImage().setVisible(false);
                } else if (cellState[i][j] == 2) {
                    cellWhites[i][j].getImage().setVisible(false);
                    cellMarks[i][j].getImage().setVisible(true);
                }
            }
        }
        // Every line is rechecked once the cells are restored.
        for (int i = 0; i < boardSize; i++) {
            updateColumnHints(i);
            updateRowHints(i);
        }
        refreshGreys();
    }

    /**
     * Writes the layout preferences and progress at most once per change. "saved" is cleared again
     * by the next board touch-up, undo, redo, checkpoint or hint. Kind 0 only marks the problem
     * cleared.
     */
    private void saveGame() {
        if (!saved) {
            Gdx.app.log("vvv", "SaveGame()");
            if (kind <= 0) {
                new ProblemStore().setClear(index, true);
            } else {
                // Layout and option preferences are written on every save for kind above 0.
                Preferences pref = Gdx.app.getPreferences("lspluspref");
                pref.putInteger("rightedgewidth", rightEdgeWidth);
                pref.putInteger("leftnumwidth", leftNumWidth);
                pref.putInteger("interfacestate", interfaceState);
                pref.putBoolean("autoox", autoOx);
                pref.putBoolean("completeblock", completeBlock);
                pref.putBoolean("firsttime", firstTime);
                pref.putBoolean("bautofill", autoFill);
                pref.flush();
                String saveName;
                if (kind == 1) {
                    saveName = "lsplussave1";
                } else {
                    saveName = "lsplusosave" + kind;
                }
                // A solved puzzle records clear status 3 when a hint was spent and 2 otherwise,
                // resets its stored hint flag and deletes the progress file, so the next start is
                // fresh.
                if (solved) {
                    pref.flush();
                    if (kind == 1) {
                        GameList gameList = new GameList();
                        gameList.filterBySize(sizeFilter);
                        if (useHint) {
                            gameList.setFilteredClearStatus(index, 3);
                        } else {
                            gameList.setFilteredClearStatus(index, 2);
                        }
                        Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
                        hintPref.putBoolean("usehint" + docId, false);
                        hintPref.flush();
                    } else {
                        // The file name repeats kind twice; kind 10 uses 1010.json.
                        QuestionBank questionBank = new QuestionBank("" + kind + kind + ".json", kind, true);
                        if (useHint) {
                            questionBank.setClear(index, 3);
                        } else {
                            questionBank.setClear(index, 2);
                        }
                        Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
                        hintPref.putBoolean("usehinto" + docId, false);
                        hintPref.flush();
                    }
                    Gdx.app.log("vvv", "--- clear save ---");
                    FileHandle save = Gdx.files.local(saveName + docId);
                    if (save.exists()) {
                        save.delete();
                    }
                } else if (undoStack.size() > 0 || redoStack.size() > 0) {
                    if (kind == 1) {
                        GameList gameList = new GameList();
                        gameList.filterBySize(sizeFilter);
                        gameList.setFilteredClearStatus(index, 1);
                        Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
                        hintPref.putBoolean("usehint" + docId, useHint);
                        hintPref.putInteger("hintcount" + docId, hintCount);
                        hintPref.putBoolean("bhavehint" + docId, haveHint);
                        hintPref.flush();
                    } else {
                        new QuestionBank("" + kind + kind + ".json", kind, true).setClear(index, 1);
                        Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
                        hintPref.putBoolean("usehinto" + docId, useHint);
                        hintPref.putInteger("hintcounto" + docId, hintCount);
                        hintPref.putBoolean("bhavehinto" + docId, haveHint);
                        hintPref.flush();
                    }
                    // loadGame reads this file back, takeSection into undoStack and takeAll into
                    // redoStack.
                    SaveDb saveDb = new SaveDb(saveName + docId);
                    saveDb.replace(redoStack);
                    saveDb.appendAndSave(undoStack);
                }
            }
            Gdx.app.log("vvv", "- SaveGame() end");
            saved = true;
        }
    }

    private void showHintPopup() {
        hintPopupGroup.setVisible(true);
    }

    /**
     * Derives the clues from cellState while it still holds the solution, then clears cellState to
     * all empty, so it runs once and before loadGame. It also fills rowBoldStart and colBoldStart:
     * each clue takes one image slot and a two-digit clue a second.
     */
    private void computeRunLengths() {
        int twoDigitRuns;
        rowBoldStart[0] = 0;
        colBoldStart[0] = 0;
        // Rows are scanned from column 0, columns from row 0.
        for (int row = 0; row < boardSize; row++) {
            rowRunCounts[row] = 0;
            int currentRun = 0;
            twoDigitRuns = 0;
            for (int col = 0; col < boardSize; col++) {
                if (cellState[row][col] == 1) {
                    currentRun++;
                    // A run reaching the last cell is closed here.
                    if (col >= boardSize - 1) {
                        rowRuns[row][rowRunCounts[row]] = currentRun;
                        rowRunCounts[row]++;
                        if (currentRun >= 10) {
                            twoDigitRuns++;
                        }
                    }
                } else if (currentRun != 0) {
                    // twoDigitRuns counts two-digit runs, since each one needs a second digit image.
                    if (currentRun >= 10) {
                        twoDigitRuns++;
                    }
                    rowRuns[row][rowRunCounts[row]] = currentRun;
                    rowRunCounts[row]++;
                    currentRun = 0;
                }
            }
            // An empty line gets the single clue 0 and starts solved.
            if (rowRunCounts[row] == 0) {
                rowSolved[row] = true;
                rowRunCounts[row] = 1;
                rowRuns[row][0] = 0;
            } else {
                rowSolved[row] = false;
            }
            // Example: row clues 2, 12, 3 take 3 + 1 = 4 slots, so the next row starts 4 indices
            // later.
            rowBoldStart[row + 1] = rowBoldStart[row] + rowRunCounts[row] + twoDigitRuns;
        }
        for (int col = 0; col < boardSize; col++) {
            columnRunCounts[col] = 0;
            int currentRun = 0;
            twoDigitRuns = 0;
            for (int row = 0; row < boardSize; row++) {
                if (cellState[row][col] == 1) {
                    currentRun++;
                    if (row >= boardSize - 1) {
                        columnRuns[col][columnRunCounts[col]] = currentRun;
                        columnRunCounts[col]++;
                        if (currentRun >= 10) {
                            twoDigitRuns++;
                        }
                    }
                } else if (currentRun != 0) {
                    if (currentRun >= 10) {
                        twoDigitRuns++;
                    }
                    columnRuns[col][columnRunCounts[col]] = currentRun;
                    columnRunCounts[col]++;
                    currentRun = 0;
                }
            }
            if (columnRunCounts[col] == 0) {
                colSolved[col] = true;
                columnRunCounts[col] = 1;
                columnRuns[col][0] = 0;
            } else {
                colSolved[col] = false;
            }
            colBoldStart[col + 1] = colBoldStart[col] + columnRunCounts[col] + twoDigitRuns;
        }
        // The solution is no longer needed in cellState; cellTarget keeps it.
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                cellState[row][col] = 0;
            }
        }
    }

    /**
     * True when every row and every column has runs matching its clues; the board is checked
     * against the clues, not against cellTarget.
     */
    private boolean isSolved() {
        for (int line = 0; line < boardSize; line++) {
            if (!rowSolved[line]) {
                return false;
            }
            if (!colSolved[line]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends a touch: hides the preview, applies the drag unless in memo mode, records it as one
     * undo group, rechecks the touched lines and tests for a solve. Every release wired to it runs
     * this, drag or not; with no drag active it only clears the preview and redraws the greys.
     */
    private void onBoardTouchUp() {
        saved = false;
        for (int i = 0; i < boardSize; i++) {
            selectBoxes[i].getImage().setVisible(false);
        }

        for (int i = 0; i < 10; i++) {
            onesDigits[i].getImage().setVisible(false);
        }

        for (int i = 0; i < 4; i++) {
            tensDigits[i].getImage().setVisible(false);
        }
        guides[0].getImage().setVisible(false);
        guides[1].getImage().setVisible(false);
        countBg.getImage().setVisible(false);
        // Memo mode only previews, so no cell changes.
        if (editMode != 3) {
            if (dragState[0] != 0) {
                // A new move means the checkpoint is no longer on top.
                checkpointBtnOn.getImage().setVisible(false);
                int rowDiff = dragState[1] - dragState[3];
                int colDiff = dragState[2] - dragState[4];
                int targetState;
                int origState = cellState[dragState[1]][dragState[2]];
                // The start cell decides the action: if empty, cells take the mode's state;
                // otherwise they clear to 0.
                if (origState == 0) {
                    targetState = editMode;
                } else {
                    targetState = 0;
                }
                // A single cell was tapped.
                if (rowDiff == 0 && colDiff == 0)
                    if (editMode != 4) {
                        undoStack.add(0, new MoveRecord(dragState[1], dragState[2], cellState[dragState[1]][dragState[2]], targetState));
                        setCellState(targetState, dragState[1], dragState[2]);
                        // The marker is pushed after the move so it sits on top of it; if the hint
                        // updates below trigger autoFill, it lifts the marker and puts it back
                        // over its own marks.
                        undoStack.add(0, new MoveRecord(dragState[1], dragState[2], groupMark, 0));
                        // A new move cuts off the redo history.
                        redoStack.clear();
                        undoBtn.getImage().setVisible(true);
                        checkpointBtn.getImage().setVisible(true);
                        redoBtn.getImage().setVisible(false);
                        updateRowHints(dragState[1]);
                        updateColumnHints(dragState[2]);
                    } else {
                        // Hint mode: the tapped cell waits for confirmation in the popup.
                        pendingRow = dragState[1];
                        pendingCol = dragState[2];
                        showHintPopup();
                    }
                else {
                    if (editMode != 4) {
                        int first;
                        int last;
                        // The larger difference picks the axis; a tie goes along the start row, as
                        // in highlightSelection.
                        if (Math.abs(rowDiff) > Math.abs(colDiff)) {
                            first = dragState[1] > dragState[3] ? dragState[3] : dragState[1];
                            last = dragState[1] > dragState[3] ? dragState[1] : dragState[3];
                        } else {
                            first = dragState[2] > dragState[4] ? dragState[4] : dragState[2];
                            last = dragState[2] > dragState[4] ? dragState[2] : dragState[4];
                        }
                        if (Math.abs(rowDiff) > Math.abs(colDiff)) {
                            for (int row = first; row <= last; row++) {
                                // Only cells still in the start cell's original state change.
                                // Example: filling from an empty start across empty, filled, empty
                                // fills the two empty cells and leaves the filled one as it is.
                                if (cellState[row][dragState[2]] == origState) {
                                    undoStack.add(0, new MoveRecord(row, dragState[2], cellState[row][dragState[2]], targetState));
                                    setCellState(targetState, row, dragState[2]);
                                    // Rows are rechecked inside the loop, so autoFill can add
                                    // records between the moves; the one column is rechecked after
                                    // the loop.
                                    updateRowHints(row);
                                }
                            }
                            // A marker is added unless one is already on top; an empty stack gets
                            // one as well.
                            if (undoStack.isEmpty() || undoStack.get(0).from == groupMark) {
                                if (undoStack.isEmpty()) {
                                    undoStack.add(0, new MoveRecord(0, dragState[2], groupMark, 0));
                                }
                            } else {
                                undoStack.add(0, new MoveRecord(0, dragState[2], groupMark, 0));
                            }
                            redoStack.clear();
                            undoBtn.getImage().setVisible(true);
                            checkpointBtn.getImage().setVisible(true);
                            redoBtn.getImage().setVisible(false);
                            updateColumnHints(dragState[2]);
                        } else {
                            // Horizontal drag along the start row, mirroring the vertical case.
                            for (int col = first; col <= last; col++) {
                                if (cellState[dragState[1]][col] == origState) {
                                    undoStack.add(0, new MoveRecord(dragState[1], col, cellState[dragState[1]][col], targetState));
                                    setCellState(targetState, dragState[1], col);
                                    updateColumnHints(col);
                                }
                            }
                            if (undoStack.isEmpty() || undoStack.get(0).from == groupMark) {
                                if (undoStack.isEmpty()) {
                                    undoStack.add(0, new MoveRecord(dragState[1], 0, groupMark, 0));
                                }
                            } else {
                                undoStack.add(0, new MoveRecord(dragState[1], 0, groupMark, 0));
                            }
                            redoStack.clear();
                            undoBtn.getImage().setVisible(true);
                            checkpointBtn.getImage().setVisible(true);
                            redoBtn.getImage().setVisible(false);
                            updateRowHints(dragState[1]);
                        }
                    } else {
                        // A hint drag targets its end cell, while a hint tap targets the start
                        // cell.
                        pendingRow = dragState[3];
                        pendingCol = dragState[4];
                        showHintPopup();
                    }
                }
            }

            // Greys are redrawn after every release outside memo mode.
            refreshGreys();
            // The board is checked for a solution only in fill and mark modes. Hint confirmation
            // runs its own check in applyHint.
            if (editMode < 3 && isSolved()) {
                solvePopupGroup.setVisible(true);
                LogicSketchGame.platform.showToast("Clear");
                solved = true;
                saveGame();
                if (kind > 0) {
                    LogicSketchGame.platform.showInterstitial();
                }
            }
        }
        // The drag ends on every release, memo mode included.
        dragState[0] = 0;
    }

    /**
     * Zooms in by five cells per side, not below 10, and turns the pan layer on so the next drag
     * moves the board. Layout, clamp and snap run in that order: the cell size changes first, then
     * the position is brought back in range, then aligned to a cell.
     */
    private void enlargeBoard() {
        if (visibleSize > 10) {
            visibleSize -= 5;
            moveDisabled.getImage().setVisible(false);
            moveBar.getImage().setVisible(true);
            moveBtn.getImage().setVisible(false);
            layoutBoard();
            clampBoardPosition();
            snapBoard();
        }
    }

    /**
     * Zooms out by five cells per side up to boardSize. Once the whole board fits, the shadows
     * hide and moving is disabled with its layer hidden.
     */
    private void reduceBoard() {
        if (visibleSize < boardSize) {
            visibleSize += 5;
            layoutBoard();
            clampBoardPosition();
            snapBoard();
        }
        if (visibleSize == boardSize) {
            for (int i = 0; i < 4; i++) {
                shadows[i].getImage().setVisible(false);
            }
            moveDisabled.getImage().setVisible(true);
            moveBar.getImage().setVisible(false);
            moveBtn.getImage().setVisible(true);
        }
    }

    /**
     * Keeps the board inside its window after a pan or resize, snapping it to an edge when it lies
     * within a quarter cell of that edge or beyond it. All shadows are shown first and those at an
     * edge the board now touches are hidden; snapBoard refines them later.
     */
    private void clampBoardPosition() {
        if (boardSize > visibleSize) {
            for (int i = 0; i < 4; i++) {
                shadows[i].getImage().setVisible(true);
            }
        }
        // Left edge: within a quarter cell of 0 or past it, the board and column clues return to x
        // 0.
        if (boardGroup.getX() > -cellSize / 4.0f) {
            boardGroup.setX(0.0f);
            colNumGroup.setX(0.0f);
            shadows[3].getImage().setVisible(false);
        } else if (boardGroup.getX() + moveBar.getImage().getWidth() + leftNumWidth < virtualWidth - rightEdgeWidth + cellSize / 4.0f) {
            boardGroup.setX(virtualWidth - rightEdgeWidth - moveBar.getImage().getWidth() - leftNumWidth);
            colNumGroup.setX(virtualWidth - rightEdgeWidth - moveBar.getImage().getWidth() - leftNumWidth);
            shadows[1].getImage().setVisible(false);
        }
        // Height of the visible window in pixels: visibleSize cells plus their gaps.
        int groups = visibleSize / 5 - 1;
        float maximum = (float) (virtualWidth - leftNumWidth - rightEdgeWidth - (groups * blockGap + (groups + 1) * cellGap * 4)) / visibleSize * visibleSize
                + visibleSize % 5 * cellGap + visibleSize / 5 * 7;
        // Lower edge: the board goes back to y 0 when it is nearly there or above it.
        if (boardGroup.getY() > -cellSize / 4.0f) {
            boardGroup.setY(0.0f);
            rowNumGroup.setY(0.0f);
            shadows[0].getImage().setVisible(false);
        } else if (boardGroup.getY() + moveBar.getImage().getHeight() < cellSize / 4.0f + maximum) {
            boardGroup.setY(maximum - moveBar.getImage().getHeight());
            rowNumGroup.setY(maximum - moveBar.getImage().getHeight());
            shadows[2].getImage().setVisible(false);
        }
    }

    private void snapBoard() {
        //snap the board position to the nearest cell boundary
        float colRatio = boardGroup.getX() / cellSize;
        // Offsets in whole cells; the gaps between cells are ignored in this ratio.
        float rowRatio = boardGroup.getY() / cellSize;
        // (int) truncates toward zero, and a fraction of -0.5 or less steps one further, giving
        // the nearest whole cell: -2.6 snaps to -3, and -2.4 to -2.
        int colWhole = (int) colRatio;
        float snappedCol = colWhole;
        int rowWhole = (int) rowRatio;
        float snappedRow = rowWhole;
        float rowFraction = rowRatio - snappedRow;
        if (colRatio - snappedCol <= -0.5f) {
            snappedCol = colWhole - 1;
        }
        if (rowFraction <= -0.5f) {
            snappedRow = rowWhole - 1;
        }
        // Turns the cell count back into pixels with gaps. For -6 this is -6 * cellSize - 1 - 7,
        // the negative of column 6's offset 6 * cellSize + 1 + 7, so column 6 lands on the
        // window's left edge. Java's % and / keep the sign, which makes this hold for negative
        // counts.
        float snappedColPx = cellSize * snappedCol + snappedCol % 5.0f * cellGap + (int) snappedCol / 5 * 7.0f;
        float snappedRowPx = cellSize * snappedRow + snappedRow % 5.0f * cellGap + (int) snappedRow / 5 * 7.0f;
        // The clue bands take the board's new offset on their own axis.
        boardGroup.setPosition(snappedColPx, snappedRowPx);
        rowNumGroup.setY(snappedRowPx);
        colNumGroup.setX(snappedColPx);
        // Scrolled by n cells, the first visible line is n and the last is n + visibleSize - 1.
        visibleRange[0] = (int) (-snappedRow);
        visibleRange[1] = (visibleRange[0] + visibleSize) - 1;
        visibleRange[2] = (int) (-snappedCol);
        visibleRange[3] = (visibleRange[2] + visibleSize) - 1;
        // Each shadow shows only while more cells lie beyond its edge.
        if (visibleRange[0] == 0) {
            shadows[0].getImage().setVisible(false);
        } else {
            shadows[0].getImage().setVisible(true);
        }
        if (visibleRange[1] == boardSize - 1) {
            shadows[2].getImage().setVisible(false);
        } else {
            shadows[2].getImage().setVisible(true);
        }
        if (visibleRange[2] == 0) {
            shadows[3].getImage().setVisible(false);
        } else {
            shadows[3].getImage().setVisible(true);
        }
        if (visibleRange[3] == boardSize - 1) {
            shadows[1].getImage().setVisible(false);
        } else {
            shadows[1].getImage().setVisible(true);
        }
    }

    /**
     * Sizes and places every board actor from visibleSize, leftNumWidth and rightEdgeWidth. The
     * cell size fills the width between the clue band and the right margin, and the clue digits
     * are scaled up when fewer cells are visible.
     */
    private void layoutBoard() {
        float multiplier;
        switch (visibleSize) {
            case 10:
                multiplier = 1.55f;
                break;
            case 15:
                multiplier = 1.45f;
                break;
            case 20:
                multiplier = 1.25f;
                break;
            case 25:
                multiplier = 1.1f;
                break;
            default:
                multiplier = 1.0f;
                break;
        }
        int groups = visibleSize / 5 - 1;
        // Example for visibleSize 15: groups is 2, so the gaps take 2 * 3 + 3 * 4 * 1 = 18 pixels,
        // twelve one-pixel gaps plus two three-pixel block gaps, and each cell is (available width
        // - 18) / 15.
        float cellSz = (float) (virtualWidth - leftNumWidth - rightEdgeWidth - (groups * blockGap + (groups + 1) * cellGap * 4)) / visibleSize;
        // The pan layer's size is the window width scaled by boardSize / visibleSize, which
        // approximates the whole board.
        float bdSize = (float) boardSize / visibleSize * (virtualWidth - leftNumWidth - rightEdgeWidth);
        cellSize = cellSz;
        moveBar.getImage().setSize(bdSize, bdSize);
        moveBar.getImage().setPosition(leftNumWidth, boardBottom);
        leftLine.getImage().setX(leftNumWidth - 3);
        leftLine.getImage().setHeight(bdSize);

        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < boardSize; j++) {
                cellBgs[i][j].getImage().setSize(cellSz, cellSz);
                float xOffset = j * cellSz;
                float xGap = j % 5 * cellGap;
                float xBlock = j / 5 * 7;
                // Row 0 is at the bottom; y grows with the row index.
                float yPos = i * cellSz + boardBottom + i % 5 * cellGap + i / 5 * 7;
                cellBgs[i][j].getImage().setPosition(leftNumWidth + xOffset + xGap + xBlock, yPos);
                cellGrays[i][j].getImage().setSize(cellSz, cellSz);
                cellGrays[i][j].getImage().setPosition(leftNumWidth + xOffset + xGap + xBlock, yPos);
                cellWhites[i][j].getImage().setSize(cellSz, cellSz);
                cellWhites[i][j].getImage().setPosition(leftNumWidth + xOffset + xGap + xBlock, yPos);
                cellMarks[i][j].getImage().setSize(cellSz, cellSz);
                cellMarks[i][j].getImage().setPosition(xOffset + leftNumWidth + xGap + xBlock, yPos);
            }
            selectBoxes[i].getImage().setSize(cellSz, cellSz);
            memoBoxes[i].getImage().setSize(cellSz, cellSz);
            memoBoxes[i].getImage().setVisible(false);
        }
        for (int k = 0; k < boardSize; k++) {
            float line = k;
            float lineOffset = cellSz * line;
            float gap = k % 5 * cellGap;
            float block = k / 5 * 7;
            rowBgs[k].getImage().setPosition(0.0f, lineOffset + boardBottom + gap + block);
            // Row strips span the clue band and are one pixel shorter than a cell.
            rowBgs[k].getImage().setSize(leftNumWidth, cellSz - 1.0f);
            float halfCell = 0.5f * cellSz;
            float offset = halfCell + 1.0f;
            // Row clues are laid out right to left, starting at the clue nearest the grid. This
            // matches the reversed order they were created in. A two-digit clue advances rowImage
            // an extra step for its tens image.
            int rowClue = rowRunCounts[k] - 1;
            // Row clues are placed from the grid leftward, starting with the last clue, which
            // matches their build order. rowImage steps once more for the tens image of a
            // two-digit clue.
            int rowImage = rowBoldStart[k];
            while (rowClue >= 0) {
                float step;
                float numY = lineOffset + 502.0f + gap + block;
                if (rowRuns[k][rowClue] < 10) {
                    rowNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowNums.get(rowImage).getImage().setScale(multiplier);
                    rowBoldNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowBoldNums.get(rowImage).getImage().setScale(multiplier);
                    step = 0.6f * cellSz / multiplier;
                } else {
                    rowNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowNums.get(rowImage).getImage().setScale(multiplier);
                    rowBoldNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowBoldNums.get(rowImage).getImage().setScale(multiplier);
                    rowImage++;
                    // The tens image sits 0.3 cell, divided by the scale, left of its ones image.
                    offset += 0.3f * cellSz / multiplier;
                    rowNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowNums.get(rowImage).getImage().setScale(multiplier);
                    rowBoldNums.get(rowImage).getImage().setPosition(leftNumWidth - offset, numY);
                    rowBoldNums.get(rowImage).getImage().setScale(multiplier);
                    step = halfCell / multiplier;
                }
                offset += step;
                rowClue--;
                rowImage++;
            }
            // Column clues start at the top of the visible window and stack upward by 0.7 cell per
            // clue.
            float yPos = visibleSize * cellSz + 502.0f + visibleSize % 5 * cellGap + visibleSize / 5 * 7;
            columnBgs[k].getImage().setPosition(lineOffset + leftNumWidth + gap + block, yPos - 2.0f);
            columnBgs[k].getImage().setSize(cellSz, columnNumberHeight);
            int colImage = colBoldStart[k];
            for (int colClue = 0; colClue < columnRunCounts[k]; colClue++) {
                Image numImage;
                float factor;
                if (columnRuns[k][colClue] < 10) {
                    numImage = colNums.get(colImage).getImage();
                    factor = line + 0.3f;
                } else {
                    // A two-digit clue puts its ones image 0.46 cell and its tens image 0.14 cell
                    // into the column; a single digit sits at 0.3 cell.
                    float tensX = (0.46f + line) * cellSz;
                    colNums.get(colImage).getImage().setPosition(leftNumWidth + tensX + gap + block, yPos);
                    colNums.get(colImage).getImage().setScale(multiplier);
                    colBoldNums.get(colImage).getImage().setPosition(tensX + leftNumWidth + gap + block, yPos);
                    colBoldNums.get(colImage).getImage().setScale(multiplier);
                    colImage++;
                    numImage = colNums.get(colImage).getImage();
                    factor = 0.14f + line;
                }
                float numX = factor * cellSz;
                numImage.setPosition(leftNumWidth + numX + gap + block, yPos);
                colNums.get(colImage).getImage().setScale(multiplier);
                colBoldNums.get(colImage).getImage().setPosition(numX + leftNumWidth + gap + block, yPos);
                colBoldNums.get(colImage).getImage().setScale(multiplier);
                yPos += 0.7f * cellSz;
                colImage++;
            }
        }
        // The guides span the board plus the screen so they reach across at any scroll position.
        guides[0].getImage().setSize(cellSize * boardSize + virtualWidth, cellSize);
        guides[1].getImage().setSize(cellSize, cellSize * boardSize + virtualHeight);
        // The corner cover starts just below the column-clue band, and the top cover starts at the
        // band's upper edge.
        topLeftBg.getImage().setPosition(0.0f, columnBgs[0].getImage().getY() - 3.0f);
        topLeftBg.getImage().setSize(leftNumWidth, virtualHeight);
        topBg.getImage().setPosition(-5.0f, columnBgs[0].getImage().getY() + columnNumberHeight);
        rightBg.getImage().setPosition(virtualWidth - rightEdgeWidth, boardBottom);
        // Each shadow is half a cell deep and as long as the board window is wide.
        shadows[0].getImage().setSize(virtualWidth - leftNumWidth - rightEdgeWidth, cellSize / 2.0f);
        shadows[1].getImage().setSize(virtualWidth - leftNumWidth - rightEdgeWidth, cellSize / 2.0f);
        shadows[2].getImage().setSize(virtualWidth - leftNumWidth - rightEdgeWidth, cellSize / 2.0f);
        shadows[3].getImage().setSize(virtualWidth - leftNumWidth - rightEdgeWidth, cellSize / 2.0f);
        shadows[0].getImage().setPosition(leftNumWidth, boardBottom);
        shadows[1].getImage().setPosition(virtualWidth - rightEdgeWidth, boardBottom);
        shadows[2].getImage().setPosition(virtualWidth - rightEdgeWidth, topLeftBg.getImage().getY());
        shadows[3].getImage().setPosition(leftNumWidth, topLeftBg.getImage().getY());
    }

    /**
     * Opens the ad overlay and asks the platform for a reward ad; the outcome arrives through the
     * listener from listenForReward.
     */
    private void requestHint() {
        resultPopup.setVisible(true);
        LogicSketchGame.platform.showRewardAd();
    }

    /**
     * Loads the atlas and builds actors in stage order, then lays them out. The builders must run
     * before layoutBoard, refreshSidebar and placeButtons, which position what they created. The
     * first-run notice is built only while firstTime is set; otherwise its group stays hidden and
     * is never added to the stage.
     */
    private void buildUi() {
        // Every TextureImage of this screen takes its region from this atlas, which dispose
        // releases.
        textureAtlas = new TextureAtlas(Gdx.files.internal("playscreen.txt"));
        buildBoardActors(textureAtlas);
        buildControlButtons(textureAtlas);
        buildSidebar(textureAtlas);
        buildCompletePopup(textureAtlas);
        buildHintPopup(textureAtlas);
        buildResultPopup(textureAtlas);
        layoutBoard();
        refreshSidebar();
        placeButtons();
        // The flag is cleared at once and written to preferences by the next save.
        if (firstTime) {
            TextureImage notice;
            firstTime = false;
            TextureImage noticeBg = new TextureImage(textureAtlas, "popupextrabg", 0.0f, 0.0f);
            noticeBg.getImage().setSize(virtualWidth, virtualHeight);
            firstTimeGroup.addActor(noticeBg.getImage());
            if (isKorean) {
                notice = new TextureImage(textureAtlas, "checknew", 114.0f, virtualHeight - 600);
            } else {
                notice = new TextureImage(textureAtlas, "checknewen", 114.0f, virtualHeight - 600);
            }
            notice.getImage().addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchDown(inputEvent, x, y, pointer, button);
                }

                @Override
                public void touchUp(InputEvent inputEvent, float x, float y, int pointer, int button) {
                    super.touchUp(inputEvent, x, y, pointer, button);
                    firstTimeGroup.setVisible(false);
                }
            });
            firstTimeGroup.addActor(notice.getImage());
            stage.addActor(firstTimeGroup);
            return;
        }
        firstTimeGroup.setVisible(false);
    }

    /**
     * Places each highlight 22 pixels below its chosen item. Example: interfaceState 1 gives 1 *
     * 90 + 1158 = 1248, under the item at 1270.
     */
    private void refreshSidebar() {
        sidebarSelects[0].getImage().setY((interfaceState * 90) + 1158);
        if (autoOx) {
            sidebarSelects[1].getImage().setY(918);
        } else {
            sidebarSelects[1].getImage().setY(828);
        }
        if (completeBlock) {
            sidebarSelects[2].getImage().setY(588);
        } else {
            sidebarSelects[2].getImage().setY(498);
        }
        if (autoFill) {
            sidebarSelects[3].getImage().setY(258);
        } else {
            sidebarSelects[3].getImage().setY(168);
        }
    }

    /**
     * Position rows: 0 O, 1 X, 2 memo, 3 undo, 4 redo, 5 checkpoint, 6 zoom in, 7 zoom out, 8
     * move. Layout 1 mirrors layout 2 horizontally for rows 0 to 5, and layout 0 sets the buttons
     * in two lines at y 310 and 160.
     */
    private void placeButtons() {
        int[][] positions = new int[9][2]; //temporary button position storage
        if (interfaceState == 2) {
            positions[0][0] = 20;
            positions[0][1] = 330;
            positions[1][0] = 20;
            positions[1][1] = 180;
            positions[2][0] = 170;
            positions[2][1] = 255;
            positions[3][0] = 20;
            positions[3][1] = 30;
            positions[4][0] = virtualWidth - 150;
            positions[4][1] = 180;
            positions[5][0] = virtualWidth - 150;
            positions[5][1] = 330;
            positions[6][0] = 400;
            positions[6][1] = 325;
            positions[7][0] = 560;
            positions[7][1] = 325;
            positions[8][0] = 700;
            positions[8][1] = 315;
        } else if (interfaceState == 1) {
            positions[0][0] = virtualWidth - 150;
            positions[0][1] = 330;
            positions[1][0] = virtualWidth - 150;
            positions[1][1] = 180;
            positions[2][0] = virtualWidth - 300;
            positions[2][1] = 255;
            positions[3][0] = virtualWidth - 150;
            positions[3][1] = 30;
            positions[4][0] = 20;
            positions[4][1] = 180;
            positions[5][0] = 20;
            positions[5][1] = 330;
            positions[6][0] = 430;
            positions[6][1] = 325;
            positions[7][0] = 590;
            positions[7][1] = 325;
            positions[8][0] = 250;
            positions[8][1] = 315;
        } else {
            positions[0][0] = 300;
            positions[0][1] = 310;
            positions[1][0] = 480;
            positions[1][1] = 310;
            positions[2][0] = 660;
            positions[2][1] = 310;
            positions[3][0] = 120;
            positions[3][1] = 310;
            positions[4][0] = 840;
            positions[4][1] = 310;
            positions[5][0] = 750;
            positions[5][1] = 160;
            positions[6][0] = 410;
            positions[6][1] = 160;
            positions[7][0] = 580;
            positions[7][1] = 160;
            positions[8][0] = 210;
            positions[8][1] = 160;
        }
        // Stacked images share one position so their visibility alone shows each state.
        obtnOn.getImage().setPosition(positions[0][0], positions[0][1]);
        oBtn.getImage().setPosition(positions[0][0], positions[0][1]);
        xBtnOn.getImage().setPosition(positions[1][0], positions[1][1]);
        xBtn.getImage().setPosition(positions[1][0], positions[1][1]);
        memoBtnOn.getImage().setPosition(positions[2][0], positions[2][1]);
        memoBtn.getImage().setPosition(positions[2][0], positions[2][1]);
        undoBtn.getImage().setPosition(positions[3][0], positions[3][1]);
        undoBtnDisabled.getImage().setPosition(positions[3][0], positions[3][1]);
        redoBtn.getImage().setPosition(positions[4][0], positions[4][1]);
        redoBtnDisabled.getImage().setPosition(positions[4][0], positions[4][1]);
        checkpointBtnOn.getImage().setPosition(positions[5][0], positions[5][1]);
        checkpointBtnDisabled.getImage().setPosition(positions[5][0], positions[5][1]);
        checkpointBtn.getImage().setPosition(positions[5][0], positions[5][1]);
        enlargeBtn.getImage().setPosition(positions[6][0], positions[6][1]);
        reduceBtn.getImage().setPosition(positions[7][0], positions[7][1]);
        moveBtnOn.getImage().setPosition(positions[8][0], positions[8][1]);
        moveBtn.getImage().setPosition(positions[8][0], positions[8][1]);
        moveDisabled.getImage().setPosition(positions[8][0], positions[8][1]);
    }

    /**
     * Redraws the greys from completeRows and completeColumns; does nothing while completeBlock is
     * off.
     */
    private void refreshGreys() {
        if (completeBlock) {
            for (int i = 0; i < boardSize; i++) {
                for (int j = 0; j < boardSize; j++) {
                    cellGrays[i][j].getImage().setVisible(false);
                }
            }
            for (int i = 0; i < boardSize; i++) {
                for (int j = 0; j < boardSize; j++) {
                    if (completeRows[i][j] || completeColumns[i][j]) {
                        cellGrays[i][j].getImage().setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Redo up to the next checkpoint. This mirrors undoToCheckpoint, including stepping over a
     * checkpoint that is already on top.
     */
    private void redoToCheckpoint() {
        if (redoStack.size() > 0 && (redoStack.get(0)).from == checkpointMark) {
            redoStep();
        }
        while (redoStack.size() > 0 && (redoStack.get(0)).from != checkpointMark) {
            redoStep();
        }

        // redoStep already rechecks rows as it goes; the remaining flagged lines are refreshed
        // here.
        for (int i = 0; i < boardSize; i++) {
            if (staleHints[0][i]) {
                updateRowHints(i);
                staleHints[0][i] = false;
            }
            if (staleHints[1][i]) {
                updateColumnHints(i);
                staleHints[1][i] = false;
            }
        }
        refreshGreys();
        if (redoStack.size() == 0) {
            redoBtn.getImage().setVisible(false);
        }
    }

    /**
     * Undoes down to the next checkpoint, first stepping over one that is already on top, then
     * refreshes the flagged lines and the greys.
     */
    private void undoToCheckpoint() {
        if (undoStack.size() > 0 && (undoStack.get(0)).from == checkpointMark) {
            undoStep();
        }
        // Stops with a checkpoint on top, or with undo empty.
        while (undoStack.size() > 0 && (undoStack.get(0)).from != checkpointMark) {
            undoStep();
        }
        for (int i = 0; i < boardSize; i++) {
            if (staleHints[0][i]) {
                updateRowHints(i);
                staleHints[0][i] = false;
            }
            if (staleHints[1][i]) {
                updateColumnHints(i);
                staleHints[1][i] = false;
            }
        }
        refreshGreys();
        if (undoStack.size() == 0) {
            undoBtn.getImage().setVisible(false);
            checkpointBtn.getImage().setVisible(false);
            return;
        }
        checkpointBtn.getImage().setVisible(true);
    }

    /**
     * Adds or removes a checkpoint, and only while undo has records. One on top of undo is
     * removed; otherwise one on top of redo is removed; otherwise a checkpoint is pushed on top of
     * undo.
     */
    private void toggleCheckpoint() {
        String message;
        if (undoStack.size() > 0) {
            saved = false;
            if (undoStack.get(0).from == checkpointMark) {
                undoStack.remove(0);
                if (undoStack.size() == 0) {
                    undoBtn.getImage().setVisible(false);
                    checkpointBtn.getImage().setVisible(false);
                }
                if (!isKorean) {
                    message = "checkpoint canceled";
                } else {
                    message = "체크포인트가 취소되었습니다";
                }
            } else if (redoStack.size() <= 0 || redoStack.get(0).from != checkpointMark) {
                // The checkpoint sits on top of the last group marker. It becomes the stop point
                // for undoToCheckpoint and redoToCheckpoint.
                undoStack.add(0, new MoveRecord(0, 0, checkpointMark, 0));
                undoBtn.getImage().setVisible(true);
                checkpointBtnOn.getImage().setVisible(true);
                if (!isKorean) {
                    message = "checkpoint\nTo go to the checkpoint, press and hold Undo";
                } else {
                    message = "체크포인트가 설정되었습니다\n실행취소를 길게 누르면 체크포인트까지 이동합니다";
                }
                LogicSketchGame.platform.showToast(message);
                // Returns early to keep checkpointBtnOn lit; both cancel paths fall through and
                // turn it off.
                return;
            } else {
                // A checkpoint left on redo by an undo is cancelled there.
                redoStack.remove(0);
                if (redoStack.size() == 0) {
                    redoBtn.getImage().setVisible(false);
                }
                if (!isKorean) {
                    message = "checkpoint canceled";
                } else {
                    message = "체크포인트가 취소되었습니다";
                }
            }

            LogicSketchGame.platform.showToast(message);
            checkpointBtnOn.getImage().setVisible(false);
        }
    }

    /**
     * Mirror of undoStep: pops a group from redoStack, sets each cell to the record's from state,
     * pushes the original record back onto undo and closes the group with a marker. A checkpoint
     * on top moves back to undo, and the group after it is redone too.
     */
    private void redoStep() {
        if (!redoStack.isEmpty()) {
            saved = false;
            MoveRecord moveRecord = redoStack.get(0);
            redoStack.remove(0);
            if (moveRecord.from == groupMark) {
                while (true) {
                    if (redoStack.isEmpty()) {
                        redoBtn.getImage().setVisible(false);
                        moveRecord = new MoveRecord(0, 0, groupMark, 0);
                        break;
                    }
                    MoveRecord next = redoStack.get(0);
                    if (next.from >= groupMark) {
                        moveRecord = new MoveRecord(0, 0, groupMark, 0);
                        break;
                    }
                    // A redo record's from is the state the original move produced.
                    setCellState(next.from, next.row, next.col);
                    moveRecord = new MoveRecord(next.row, next.col, next.to, next.from);
                    staleHints[0][next.row] = true;
                    staleHints[1][next.col] = true;
                    undoStack.add(0, moveRecord);
                    updateRowHints(next.row);
                    redoStack.remove(0);
                }
                undoStack.add(0, moveRecord);
                undoBtn.getImage().setVisible(true);
                checkpointBtn.getImage().setVisible(true);
            } else if (moveRecord.from == checkpointMark) {
                // The checkpoint was the last redo record, so the redo button hides.
                if (redoStack.isEmpty()) {
                    redoBtn.getImage().setVisible(false);
                }
                moveRecord = new MoveRecord(0, 0, checkpointMark, 0);
                undoStack.add(0, moveRecord);
                redoStep();
            }
            // checkpointBtnOn is lit while the next redo record is a checkpoint.
            if (!redoStack.isEmpty() && redoStack.get(0).from == checkpointMark) {
                checkpointBtnOn.getImage().setVisible(true);
            } else {
                checkpointBtnOn.getImage().setVisible(false);
            }
        }
    }

    /**
     * Besides the deferred like-count refresh, this repeats edge scrolling while a drag is held.
     * The single-shot flags are consumed per tick, and the "keep" flags persist until exit. Each
     * axis moves at most once per pressIntervalMs (60 ms).
     */
    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);
        if (refreshLikeCount) {
            refreshLikeCount = false;
            if (kind == 1) {
                GameList gameList = new GameList();
                gameList.filterBySize(sizeFilter);
                // Only kind 1 shows a like count.
                infoLabels[3].setRegion(LogicSketchGame.platform.createBlackTextTexture(gameList.getLikeCount(index) + " ", 45));
                infoLabels[3].setPosition(200.0f, 1580.0f);
            }
        }

        // Left is checked before right and wins when both are requested in one tick, since the
        // shared timestamp then blocks right.
        if ((holdScrollLeft || keepScrollLeft) && System.currentTimeMillis() - lastRowTick > pressIntervalMs) {
            holdScrollLeft = false;
            lastRowTick = System.currentTimeMillis();
            scrollOneCell(10);
        }
        if ((holdScrollRight || keepScrollRight) && System.currentTimeMillis() - lastRowTick > pressIntervalMs) {
            holdScrollRight = false;
            lastRowTick = System.currentTimeMillis();
            scrollOneCell(20);
        }
        if ((holdScrollUp || keepScrollUp) && System.currentTimeMillis() - lastColTick > pressIntervalMs) {
            holdScrollUp = false;
            lastColTick = System.currentTimeMillis();
            scrollOneCell(30);
        }
        if ((holdScrollDown || keepScrollDown) && System.currentTimeMillis() - lastColTick > pressIntervalMs) {
            holdScrollDown = false;
            lastColTick = System.currentTimeMillis();
            scrollOneCell(40);
        }
    }

    /**
     * Handles the reply to sendLike. Mode 100 means liked and mode 101 means unliked. Each one
     * swaps the heart buttons and updates the cached like count, which update then redraws.
     */
    public class LikeResponseListener implements ResponseListener {
        @Override
        public void onResponse(SyncClient.SyncResponse response) {
            // The reply's mode string decides the branch; other modes are ignored.
            int mode = Integer.parseInt(response.mode);
            switch (mode) {
                case 100:
                    // A fail result shows a toast, but the hearts are still swapped.
                    if (response.result.compareTo("fail") == 0) {
                        LogicSketchGame.platform.showToast("동기화 되었습니다");
                    }
                    heartButtons[0].getImage().setVisible(false);
                    heartButtons[1].getImage().setVisible(true);
                    if (kind == 1) {
                        GameList gameList = new GameList();
                        gameList.filterBySize(sizeFilter);
                        // GameList is filtered again so index names the same puzzle before the
                        // like state and counts are stored.
                        gameList.setLiked(true, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
                        refreshLikeCount = true;
                        return;
                    }
                    return;
                case 101:
                    if (response.result.compareTo("fail") == 0) {
                        LogicSketchGame.platform.showToast("동기화 되었습니다");
                    }
                    heartButtons[0].getImage().setVisible(true);
                    heartButtons[1].getImage().setVisible(false);
                    if (kind == 1) {
                        GameList gameList = new GameList();
                        gameList.filterBySize(sizeFilter);
                        gameList.setLiked(false, Integer.parseInt(response.retVal2), Integer.parseInt(response.retVal));
                        refreshLikeCount = true;
                        return;
                    }
                    return;
                default:
            }
        }
    }

    /**
     * Closes the topmost open layer in this fixed order and leaves the screen only when none is
     * open. Kind 0 returns to the editor without saving; the other kinds hide the banner, save and
     * return to their list.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (resultPopup.isVisible()) {
            resultPopup.setVisible(false);
        } else if (autoFillPopupGroup.isVisible()) {
            autoFillPopupGroup.setVisible(false);
        } else if (hintPopupGroup.isVisible()) {
            hintPopupGroup.setVisible(false);
        } else if (firstTimeGroup.isVisible()) {
            // Dismissing the notice also clears the flag so it is stored as seen.
            firstTime = false;
            firstTimeGroup.setVisible(false);
        } else if (oxPopupGroup.isVisible()) {
            oxPopupGroup.setVisible(false);
        } else if (completePopupGroup.isVisible()) {
            completePopupGroup.setVisible(false);
        } else if (sidebarOpen) {
            sidebarOpen = false;
            sidebarGroup.setVisible(false);
        } else if (adjustOpen) {
            adjustOpen = false;
            adjustPopupGroup.setVisible(false);
        } else {
            // The reward listener is cleared so later ad callbacks no longer reach this screen.
            LogicSketchGame.platform.setRewardListener(null);
            if (kind == 0) {
                game.setScreen(new PuzzleEditScreen(game, index, screenNumber + 1));
            } else if (kind == 1) {
                LogicSketchGame.platform.hideBanner();
                saveGame();
                game.setScreen(new PuzzleListScreen(game, screenNumber + 1));
            } else {
                LogicSketchGame.platform.hideBanner();
                saveGame();
                game.setScreen(new LevelListScreen(game, screenNumber + 1));
            }
        }
    }

    /**
     * Reads preferences with defaults, loads the puzzle and hint state for its kind, then builds
     * in a fixed order: the solution into cellState, the clues through computeRunLengths, which
     * clears cellState, the actors through buildUi, the reward listener and finally the saved
     * moves.
     */
    PlayScreen(LogicSketchGame game, int kind, int index, int size, final int screenNumber) {
        super(game, screenNumber);
        Preferences pref = Gdx.app.getPreferences("lspluspref");
        this.soundOn = pref.getBoolean("bsound", true);
        rightEdgeWidth = pref.getInteger("rightedgewidth", 0);
        leftNumWidth = pref.getInteger("leftnumwidth", 180);
        autoOx = pref.getBoolean("autoox", true);
        completeBlock = pref.getBoolean("completeblock", true);
        interfaceState = pref.getInteger("interfacestate", 2);
        autoFill = pref.getBoolean("bautofill", true);
        firstTime = pref.getBoolean("firsttime", true);
        this.kind = kind;
        this.index = index;
        sizeFilter = size;
        int boardSize;
        // Kind 0 never records hint use.
        if (this.kind == 0) {
            useHint = false;
            ProblemStore store = new ProblemStore();
            boardSize = store.getSize(index);
            puzzleData = store.getParse(index);
            String title = store.getTitle(index);
            String answer = store.getAnswer(index);
            infoLabels = new GridImage[2];
            infoLabels[0] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(title, 45));
            infoLabels[1] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(answer, 45));
        } else if (this.kind == 1) {
            LogicSketchGame.platform.loadInterstitial();
            GameList gameList = new GameList();
            gameList.filterBySize(size);
            boardSize = gameList.getSize(index);
            puzzleData = gameList.getParse(index);
            docId = gameList.getDocId(index);
            Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
            useHint = hintPref.getBoolean("usehint" + docId, false);
            hintCount = hintPref.getInteger("hintcount" + docId, 0);
            // A hint flagged as spent counts as at least one.
            if (useHint && hintCount == 0) {
                hintCount = 1;
            }
            haveHint = hintPref.getBoolean("bhavehint" + docId, false);
            liked = gameList.isLiked(index);
            String title = gameList.getTitle(index);
            String answer = gameList.getAnswer(index);
            String name = gameList.getName(index);
            int likeCount = gameList.getLikeCount(index);
            infoLabels = new GridImage[4];
            infoLabels[0] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(title, 45));
            infoLabels[1] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(answer, 45));
            infoLabels[2] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(name, 45));
            infoLabels[3] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(likeCount + " ", 45));
            infoLabels[2].setPosition(0.0f, 1580.0f);
            infoLabels[2].setCenterX(virtualWidth / 2);
            infoLabels[3].setPosition(200.0f, 1580.0f);
        } else {
            LogicSketchGame.platform.loadInterstitial();
            QuestionBank questionBank = new QuestionBank("" + kind + kind + ".json", kind, isKorean);
            // For these puzzles kind is the board size.
            boardSize = kind;
            puzzleData = questionBank.getParse(index);
            docId = questionBank.getDocId(index);
            Preferences hintPref = Gdx.app.getPreferences("lsplushintpref");
            useHint = hintPref.getBoolean("usehinto" + docId, false);
            hintCount = hintPref.getInteger("hintcounto" + docId, 0);
            if (useHint && hintCount == 0) {
                hintCount = 1;
            }
            haveHint = hintPref.getBoolean("bhavehinto" + docId, false);
            String title = questionBank.getTitle(index);
            String answer = questionBank.getAnswer(index);
            infoLabels = new GridImage[2];
            infoLabels[0] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(title, 45));
            infoLabels[1] = new GridImage(LogicSketchGame.platform.createBlackTextTexture(answer, 45));
        }
        // Title and answer sit in the solved popup for every kind.
        infoLabels[0].setPosition(220.0f, 600.0f);
        infoLabels[1].setPosition(220.0f, 530.0f);
        this.boardSize = boardSize;
        // Starts fully zoomed out, with the whole board visible.
        visibleSize = boardSize;
        boardGroup = new Group();
        rowNumGroup = new Group();
        colNumGroup = new Group();
        adjustPopupGroup = new Group();
        sidebarGroup = new Group();
        solvePopupGroup = new Group();
        oxPopupGroup = new Group();
        completePopupGroup = new Group();
        firstTimeGroup = new Group();
        hintPopupGroup = new Group();
        autoFillPopupGroup = new Group();
        // dragState starts at 0, so no drag is active.
        dragState = new int[5];
        visibleRange = new int[4];
        visibleRange[0] = 0;
        visibleRange[1] = boardSize - 1;
        visibleRange[2] = 0;
        visibleRange[3] = boardSize - 1;
        staleHints = new boolean[2][boardSize];
        completeColumns = new boolean[boardSize][boardSize];
        completeRows = new boolean[boardSize][boardSize];
        cellState = new int[boardSize][boardSize];
        cellTarget = new int[boardSize][boardSize];
        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < boardSize; j++) {
                // A null puzzleData gives an all-empty solution. Otherwise character boardSize * i
                // + j decides cell (i, j); with boardSize 5, cell (1, 2) reads character 7.
                if (puzzleData == null || puzzleData.charAt((boardSize * i) + j) != '1') {
                    cellState[i][j] = 0;
                    cellTarget[i][j] = 2;
                } else {
                    cellState[i][j] = 1;
                    cellTarget[i][j] = 1;
                }
            }
        }
        rowBoldNums = new ArrayList<>();
        rowNums = new ArrayList<>();
        colBoldNums = new ArrayList<>();
        colNums = new ArrayList<>();
        // Fifteen slots per line hold the clues of alternating cells on lines up to 30 long.
        rowRuns = new int[boardSize][15];
        rowRunCounts = new int[boardSize];
        columnRuns = new int[boardSize][15];
        columnRunCounts = new int[boardSize];
        rowBoldStart = new int[boardSize + 1];
        colBoldStart = new int[boardSize + 1];
        rowSolved = new boolean[boardSize];
        colSolved = new boolean[boardSize];
        // Must come before buildUi, which creates one image per clue slot, and before loadGame,
        // which replays onto the cleared board.
        computeRunLengths();
        buildUi();
        listenForReward();
        // Kind 0 keeps no saved moves and starts with empty stacks.
        if (this.kind > 0) {
            loadGame();
        } else {
            undoStack = new ArrayList<>();
            redoStack = new ArrayList<>();
        }
        if (this.kind > 0) {
            LogicSketchGame.platform.showBanner();
        }
    }

    /**
     * Releasing the atlas frees the textures behind every image on this screen.
     */
    @Override
    public void dispose() {
        super.dispose();
        textureAtlas.dispose();
    }
}
