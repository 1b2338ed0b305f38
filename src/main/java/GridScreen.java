/*
 * Runs an 8-column swap-and-match puzzle screen: the player moves a cursor, picks a cell and a
 * neighbour, and the swap is kept only if it makes a run of three or more. grid holds each cell's
 * type, and pendingGrid marks the cells a pass will remove; resolveMatches and the explode and run
 * methods set the marks, settleCell turns them into effects, and waitForEffects parks the screen
 * until every counted effect reports back through onEvent or onTweenFinished. onEffectsDone then
 * drops columns as FallingPiece actors, tick keeps resolving cascades until the board is still,
 * and checkBoardState either hands control back or unblocks a board with no move. Pieces are
 * painted into an off-screen board image, so every grid change needs a matching clearCell or
 * drawCell. Level progress is written by saveGame and read back by loadGame and skipSavedState in
 * the same field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridScreen extends Screen {
  /**
   * Running total shown in the HUD. addScore checks it against the four reward goals, and it is
   * saved and loaded with the level.
   */
  private int score;

  // Sounds
  private static int themeId = -1;
  /**
   * Like themeId, these stay -1 until loadSounds stores the ids returned by resources.loadSound.
   */
  private static int levelClearSound = -1;
  private static int levelFailSound = -1;
  private static int gameOverSound = -1;

  // Layout constants
  public static final int ROWS;
  public static final int VISIBLE_ROWS;
  /**
   * Gutter in pixels added to each tile, so the pitch between cells is tileW + cellSize; with unit
   * 24 that is 36 + 4 = 40.
   */
  public static int cellSize;
  /**
   * Left edge of column 0, set at the end of the static block so that the 8 cell pitches are
   * centred in the display width.
   */
  private static int boardOffsetX;
  private static int margin;
  /**
   * Pixel y just below row 0 in the board image; cellToPixel counts rows upward from here.
   */
  private static int boardBottom;
  private static int hudWidth;
  private static int screenWidth;
  /**
   * Height of the board area. buildHud places the HUD's top edge here, and the fallback background
   * image is made this tall.
   */
  private static int boardHeight;
  public static int offsetX;
  public static int gapX;
  public static int tileW;
  public static int tileH;
  public static int padding;
  /**
   * Y offset on the blast.png sheet of the band below the first two tile rows, where the cursor
   * corners and the red and green overlays are cut; it is twice tileH in every branch.
   */
  public static int tileStride;
  private static int halfTileW;
  private static int halfTileH;
  /**
   * Source rectangles on blast.png for the flash frames, the missile frames and the time-bar
   * strip, chosen per unit in the static block.
   */
  private static int flashX;
  private static int flashY;
  private static int flashW;
  private static int flashH;
  private static int missileX;
  private static int missileY;
  private static int missileW;
  private static int missileH;
  private static int stripX;
  private static int stripY;
  private static int stripW;
  private static int stripH;

  // Puzzle state
  byte grid[][];
  /**
   * Per-cell removal marks for one pass, indexed like grid, with -1 meaning unmarked. Values 0 to
   * 5 mark a plain match, colour + 10 a bomb blast, colour + 34 a run or depth-charge clear,
   * colour + 40 and colour + 46 a new bomb or missile, and other values copy the grid cell. The
   * scans add to existing marks, so a fresh pass needs resetPending first.
   */
  private byte pendingGrid[][];
  /**
   * Off-screen image holding the painted board; redrawClip erases parts of it back to background,
   * and drawCell paints cells onto it.
   */
  private Image boardImage;
  private Graphics boardGraphics;
  private Image hudImage;
  private Graphics hudGraphics;
  private Sprite boardSprite;
  /**
   * Frames are indexed by the value cellColour returns, so plain cells 0 to 5 and the raw values 6
   * to 9 each draw their own frame; buildGraphics replaces frames 6 and 9 with the star and flame
   * tiles.
   */
  public Sprite bubbleSprite;
  private Sprite backgroundSprite;
  private Sprite hudSprite;
  private Sprite flashSprite;
  private Sprite burstSprite;
  private Sprite ringSprite;
  private Sprite digitSprites;
  private Sprite sparkSprite;
  /**
   * Overlays painted over the base colour: red for cell values 10 to 15, green for 16 to 21, blue
   * for 22 to 27 and yellow for 28 to 33. The blue and yellow sprites also pop up when those cells
   * add time.
   */
  public Sprite redBallSprite;
  public Sprite greenBallSprite;
  public Sprite blueBallSprite;
  public Sprite yellowBallSprite;
  private Sprite missileLeftSprite;
  private Sprite missileRightSprite;
  private Sprite cornerTLSprite;
  private Sprite cornerTRSprite;
  private Sprite cornerBLSprite;
  private Sprite cornerBRSprite;
  private Sprite hudIconSprite;
  private Sprite hudStripSprite;
  private Label scoreValueLabel;
  private Label levelValueLabel;
  private TextBox messageBox;
  /**
   * Side figures placed along the bottom edge; waitForEffects animates one of them at random, and
   * buildHud places the score and level labels against their edges.
   */
  private Resources hostLeft;
  private Resources hostRight;
  private Actor boardActor;
  private Actor backgroundActor;
  private Actor hudTopActor;
  private Actor scoreValueActor;
  private Actor scoreLabelActor;
  private Actor levelValueActor;
  private Actor levelLabelActor;
  private Actor messageActor;
  /**
   * One actor reused to stamp every cell into boardImage; drawCell swaps its sprite to an overlay
   * and back for special cells.
   */
  private Actor cellActor;
  /**
   * Four corner brackets around the cursor cell. checkBoardState starts its timer with code 3,
   * which makes onTimer show the hint after hintDelay.
   */
  private ActorGroup cursorGroup;
  /**
   * Four arrows around the chosen cell while state 9 waits for a direction; updateCursor hides the
   * ones that would point off the board.
   */
  private ActorGroup selectGroup;
  private ActorGroup hintGroup;
  private Actor upArrow;
  private Actor downArrow;
  private Actor leftArrow;
  private Actor rightArrow;
  private ActorGroup hudGroup;
  private ActorGroup rootGroup;
  private ActorGroup hudRowGroup;
  private ActorGroup hudIconGroup;
  private Actor hudIconActor;
  /**
   * Points since the last level-up. saveGame and onEvent case 7 reset it to 0.
   */
  private int levelPoints;
  /**
   * FallingPiece actors started by dropColumn; tick drops the ones that have stopped falling.
   */
  private Vector fallingPieces;
  /**
   * Scratch list that tick fills with stopped pieces before taking them out of fallingPieces.
   */
  private Vector removedPieces;
  /**
   * Number of flashes, glows, sparkles and missile halves still running.
   */
  private int pendingAnimations;
  /**
   * True only around resolveMatches(true) and the scans it calls. The match and run scans score
   * points, show popups and place power-up marks only while it is set; with it false they just
   * mark cells.
   */
  private boolean resolvingChain = false;
  /**
   * Set whenever HUD text or values change; the next tick repaints the HUD image and clears the
   * flag.
   */
  private boolean redrawPending;
  /**
   * Cell value that onEvent cases 3 and 7 count and remove as the level bonus; setupLevel sets it
   * to 0 and saveGame adds one.
   */
  private int level;
  /**
   * Zero-based level, shown as levelNumber + 1. It multiplies the level bonus and sets dropSpeed
   * when a save is loaded.
   */
  private int levelNumber;
  /**
   * Next visible row that the game-over sweep in state 6 fills with value 7.
   */
  private int fillRow;
  /**
   * Cell from which findHint found a move; onTimer code 1 moves the cursor here before swapping
   * towards hintX, hintY.
   */
  private int lastCursorX;
  private int lastCursorY;
  private int cursorX;
  private int cursorY;
  private int swapTargetX;
  private int swapTargetY;
  /**
   * Neighbour that completes the hinted swap, or -1 when findHint found none.
   */
  private int hintX;
  private int hintY;
  /**
   * Counts hand-backs to the player in checkBoardState since setupLevel.
   */
  private int frameCount;
  /**
   * Time bar value from 0 to 120. tick takes one off every dropSpeed ticks, and addTime adds
   * bonuses up to that cap.
   */
  private int timeLeft;
  /**
   * Points scored since the last hand-back to the player. It drives the praise messages and
   * bestChain.
   */
  private int moveScore;
  /**
   * Rewards waiting for a refilled cell in placePiece: extraBombs becomes a 6-piece, extraRows a
   * 9, and the plus counts become +22 or +28 cells.
   */
  private int extraBombs;
  private int extraRows;
  private int plusFiveCount;
  private int plusTenCount;
  /**
   * Score thresholds for the rewards above. Each crossing moves its goal on by the same amount
   * newGame starts it at.
   */
  private int bombGoal;
  private int rowGoal;
  private int fiveGoal;
  private int tenGoal;
  /**
   * Ticks per timeLeft step, so smaller values drain the time bar faster; saveGame lowers it each
   * level.
   */
  private int dropSpeed;
  /**
   * Delay given to the cursor timer before the hint arrows appear; saveGame adds 6 per level.
   */
  private int hintDelay;
  private int bestChain;
  /**
   * Result of the last findHint(false) in checkBoardState; onTweenFinished reads it when a swap
   * ends.
   */
  private boolean hasMoves;
  /**
   * Fixed-point 120, the full value of timeLeft, used to scale the time bar.
   */
  private static final long timeStep = Timing.toFixed(120L);
  /**
   * Shared two-int result of cellToPixel. onActorMoved also writes it, as a column and row pair.
   */
  private int cellBuffer[];
  /**
   * Time of the last key press. lastRepeatTime holds the last held-key repeat, or 0 before the
   * first; canRepeat uses both.
   */
  private long lastInputTime;
  private long lastRepeatTime;

  static  {
    Screen.titleColour = new int[]{226, 77, 19};
    Screen.textColour = new int[]{229, 133, 99};
    Screen.highlightColour = new int[]{227, 4, 25};
    Screen.shadowColour = new int[]{132, 29, 10};
    // Sheet geometry is picked by unit, the base size inherited from Screen. Every branch keeps
    // tileW equal to tileH, so formulas that use tileW for a vertical size, such as boardHeight,
    // give the same result as they would with tileH.
    switch(unit) {
      case 8: {
        hudWidth = 32;
        cellSize = 1;
        offsetX = 0;
        gapX = 0;
        tileW = 12;
        tileH = 12;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW * 3;
        flashY = tileH;
        flashW = unit;
        flashH = unit;
        missileX = tileW * 6;
        missileY = 31;
        missileW = tileW;
        missileH = 8;
        break;
      }
      case 12: {
        hudWidth = unit * 3;
        cellSize = 2;
        offsetX = 0;
        gapX = 0;
        tileW = 18;
        tileH = 18;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = tileW * 6;
        missileY = 43;
        missileW = tileW;
        missileH = 12;
        break;
      }
      case 24: {
        hudWidth = unit * 3;
        cellSize = 4;
        offsetX = 0;
        gapX = 0;
        tileW = 36;
        tileH = 36;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = tileW * 6;
        missileY = 86;
        missileW = tileW;
        missileH = 24;
        break;
      }
      case 36: {
        hudWidth = unit * 3;
        cellSize = 8;
        offsetX = 0;
        gapX = 0;
        tileW = 48;
        tileH = 48;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = tileW * 6;
        missileY = 122;
        missileW = tileW;
        missileH = 34;
        break;
      }
      case 48: {
        hudWidth = unit * 3;
        cellSize = 8;
        offsetX = 0;
        gapX = 0;
        tileW = 72;
        tileH = 72;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = tileW * 6;
        missileY = 172;
        missileW = tileW;
        missileH = 48;
        break;
      }
      case 72: {
        hudWidth = unit * 3;
        cellSize = 16;
        offsetX = 0;
        gapX = 0;
        tileW = 96;
        tileH = 96;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = tileW * 6;
        missileY = 244;
        missileW = tileW;
        missileH = 68;
        break;
      }
      // Any unit not listed uses a 24-pixel tile with a fixed missile rectangle.
      default: {
        hudWidth = unit * 3;
        cellSize = 4;
        offsetX = 0;
        gapX = 0;
        tileW = 24;
        tileH = 24;
        padding = 0;
        tileStride = tileH << 1;
        halfTileW = tileW / 2;
        halfTileH = tileH / 2;
        flashX = tileW << 1;
        flashY = tileH;
        flashW = tileW;
        flashH = tileH;
        missileX = 144;
        missileY = 61;
        missileW = tileW;
        missileH = 17;
        break;
      }
    }

    // The time strip lies five tiles down the sheet, eight tiles wide and one unit high, and
    // buildGraphics cuts the icon from the band just below it.
    stripX = 0;
    stripY = tileH * 5;
    stripW = tileW << 3;
    stripH = unit;

    // ROWS counts every stored row of a column, including the rows above the board holding pieces
    // waiting to fall. VISIBLE_ROWS of them show on the board, and the grid is 8 wide.
    ROWS = 16;
    VISIBLE_ROWS = 8;
    // The margin is half a unit, except for unit 12, which uses 4.
    switch(unit) {
      case 12: {
        margin = 4;
        break;
      }
      default: {
        margin = unit / 2;
        break;
      }
    }

    // Worked for unit 24: margin 12 and pitch 40 give boardBottom = 12 + 8 * 40 = 332 and
    // boardHeight = 8 * 40 + 24 = 344, which is boardBottom plus one margin. On a 360-wide
    // display, boardOffsetX = (360 - 320) / 2 = 20.
    boardBottom = margin + VISIBLE_ROWS * (cellSize + tileH);
    screenWidth = Display.width;
    boardHeight = VISIBLE_ROWS * (tileW + cellSize) + (margin << 1);
    boardOffsetX = (Display.width - 8 * (tileW + cellSize)) / 2;
    System.out.println("Game Height is " + boardHeight);
  }

  /**
   * Sets only counters and cellBuffer. grid, sprites and actors come from newGame or loadGame
   * through setupLevel, so the board methods need one of those to run first.
   */
  public GridScreen(Display display) {
    super(display);
    extraBombs = 0;
    extraRows = 0;
    plusFiveCount = 0;
    plusTenCount = 0;
    bombGoal = 0;
    rowGoal = 0;
    fiveGoal = 0;
    tenGoal = 0;
    dropSpeed = 24;
    hintDelay = 0;
    bestChain = 0;
    hasMoves = false;
    cellBuffer = new int[2];
  }

  /**
   * Clears every mark, hidden rows included. Code outside resolveMatches calls it before
   * explodeBomb or explodeDepth, because those read existing marks to skip cells that were already
   * handled.
   */
  private final void resetPending() {
    for(int y = 0; y < ROWS; y++)
    {
      for(int x = 0; x < 8; x++)
        pendingGrid[x][y] = -1;
    }
  }

  /**
   * Looks for a swap that produces a match, starting from a random cell.
   *
   * @param show true to display arrows pointing at the found swap
   * @return true if a move exists
   */
  private final boolean findHint(boolean show) {
    // Any hint on screen is removed first because hintX and hintY are about to change.
    if(hintGroup != null) {
      hintGroup.remove();
    }
    hintX = -1;
    hintY = -1;
    // Starting at a random cell means repeated calls can point at different moves.
    int x = GameCanvas.random(8);
    int y = GameCanvas.random(VISIBLE_ROWS);
    int startX = x;
    int startY = y;
    while(true) {
      boolean found = false;
      // Try the cell above
      if(y < VISIBLE_ROWS - 1) {
        // Each trial swaps, tests, then swaps back, so the grid is unchanged on return. hasMatch
        // still leaves marks in pendingGrid, which later passes clear with resetPending.
        swapCells(x, y, x, y + 1);
        // hasMatch(x, y) scans all of column x and row y, so testing both cells covers the shared
        // column and both rows of a vertical swap.
        if(hasMatch(x, y) || hasMatch(x, y + 1)) {
          hintX = x;
          hintY = y + 1;
          found = true;
        }
        swapCells(x, y, x, y + 1);
      }

      // Try the cell below
      if(!found && y != 0) {
        swapCells(x, y, x, y - 1);
        if(hasMatch(x, y) || hasMatch(x, y - 1)) {
          hintX = x;
          hintY = y - 1;
          found = true;
        }
        swapCells(x, y, x, y - 1);
      }

      // Try the cell to the left
      if(!found && x != 0) {
        swapCells(x, y, x - 1, y);
        if(hasMatch(x, y) || hasMatch(x - 1, y)) {
          hintX = x - 1;
          hintY = y;
          found = true;
        }
        swapCells(x, y, x - 1, y);
      }

      // Try the cell to the right
      if(!found && x < 7) {
        swapCells(x, y, x + 1, y);
        if(hasMatch(x, y) || hasMatch(x + 1, y)) {
          hintX = x + 1;
          hintY = y;
          found = true;
        }
        swapCells(x, y, x + 1, y);
      }

      if(found) {
        lastCursorX = x;
        lastCursorY = y;

        // Show the hint if the user requested it
        if(show) {
          // The group centre starts at the cell centre and is then moved onto the border shared by
          // the two cells, with one arrow on each side of it.
          hintGroup = new ActorGroup();
          int[] pixelPos = cellToPixel(x, y);
          hintGroup.pos[0] = pixelPos[0] + (tileW + cellSize) / 2;
          hintGroup.pos[1] = pixelPos[1] + (tileH + cellSize) / 2;
          if(x == hintX) {
            Actor up = new Actor(resources.arrowSprites[0]);
            up.setBottom(0 - unit / 4);
            hintGroup.add(up);
            Actor down = new Actor(resources.arrowSprites[2]);
            down.setTop(unit / 4);
            hintGroup.add(down);
            // Row y + 1 is higher on screen and has a smaller pixel y, so the border with it is
            // this cell's top edge, pixelPos[1].
            if(hintY > y) {
              hintGroup.pos[1] = pixelPos[1];
            } else {
              hintGroup.pos[1] = pixelPos[1] + tileH + cellSize;
            }
          } else {
            Actor left = new Actor(resources.arrowSprites[1]);
            left.setRight(0 - unit / 4);
            hintGroup.add(left);
            Actor right = new Actor(resources.arrowSprites[3]);
            right.setLeft(unit / 4);
            hintGroup.add(right);
            // Column x - 1 is to the left, so the shared border is this cell's left edge;
            // otherwise it is the right edge one pitch across.
            if(hintX < x) {
              hintGroup.pos[0] = pixelPos[0];
            } else {
              hintGroup.pos[0] = pixelPos[0] + tileW + cellSize;
            }
          }
          addActor(hintGroup);
          hintGroup.blink(Display.blinkRate);
          hintGroup.listener = this;
        }
        return true;
      }

      // x wraps first. y advances only after a full row from startX, and meeting startY again
      // means all 8 * VISIBLE_ROWS cells failed.
      if(++x == 8) {
        x = 0;
      }
      if(x == startX) {
        y++;
        if(y == VISIBLE_ROWS) {
          y = 0;
        }
        if(y == startY) {
          return false;
        }
      }
    }
  }

  /**
   * Runs after every settled move. With no move left, the first stage that finds anything unblocks
   * the board: all bombs, then all missiles, then all depth charges, then every plain cell of one
   * random colour. Each such stage ends in waitForEffects, and the drop that follows calls back
   * here. If the chosen colour is absent, it recurses and picks again. With a move available, it
   * closes the move and hands control back to the player with the hint timer running.
   */
  private final void checkBoardState() {
    hasMoves = findHint(false);
    if(!hasMoves) {
      showStatus(resources.getText("M_DEADLOCK"));
      boolean pendingAnim = false;
      // Deadlock: explode any bombs first
      for(int y = 0; y < VISIBLE_ROWS; y++) {
        for(int x = 0; x < 8; x++) {
          // Each bomb is handled on its own: marks are reset, the bomb explodes and chains to its
          // neighbours, and the whole grid is settled at once, so later iterations see the cleared
          // cells.
          if(grid[x][y] >= 10 && grid[x][y] <= 15) {
            resetPending();
            explodeBomb(x, y);
            pendingAnim = true;
            for(int py = 0; py < ROWS; py++) {
              for(int px = 0; px < 8; px++) {
                settleCell(px, py);
              }
            }
          }
        }
      }

      if(pendingAnim) {
        waitForEffects();
        return;
      }

      // Then fire any missiles
      for(int y = 0; y < VISIBLE_ROWS; y++) {
        for(int x = 0; x < 8; x++) {
          // fireMissiles clears the cell itself, so no settle pass is needed here; each missile
          // fired also scores 25 with a popup.
          if(grid[x][y] >= 16 && grid[x][y] <= 21) {
            resetPending();
            fireMissiles(x, y);
            pendingAnim = true;
            int[] pixelPos = cellToPixel(x, y);
            explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] + tileW / 2, 25);
            addScore(25);
          }
        }
      }

      if(pendingAnim) {
        waitForEffects();
        return;
      }

      // Then detonate any depth charges
      for(int y = 0; y < VISIBLE_ROWS; y++) {
        for(int x = 0; x < 8; x++) {
          // Depth charges follow the same reset, explode and settle steps as the bombs above.
          if(grid[x][y] == 9) {
            resetPending();
            explodeDepth(x, y);
            pendingAnim = true;
            for(int py = 0; py < ROWS; py++) {
              for(int px = 0; px < 8; px++) {
                settleCell(px, py);
              }
            }
          }
        }
      }

      if(pendingAnim) {
        waitForEffects();
        return;
      }

      // Otherwise clear every piece of a random colour
      int colour = GameCanvas.random(6);
      for(int y = 0; y < VISIBLE_ROWS; y++) {
        for(int x = 0; x < 8; x++) {
          if(grid[x][y] == colour) {
            clearCell(x, y);
            spawnFlash(x, y);
            pendingAnim = true;
            int[] pixelPos = cellToPixel(x, y);
            explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] + tileW / 2, 25);
            addScore(25);
          }
        }
      }
      if(pendingAnim) {
        waitForEffects();
        return;
      }
      // check board again
      checkBoardState();
      return;
    }
    // bestChain keeps the largest per-move total seen, read before moveScore is reset below.
    if(moveScore > bestChain) {
      bestChain = moveScore;
    }
    frameCount++;
    // Reset so we can track combos per move
    moveScore = 0;
    // The level-up runs here, between moves, so saveGame writes a grid with no removals pending.
    if(levelPoints > 7000) {
      saveGame();
    }
    // Only a value of exactly 0 ends the game here; a value below 0 reaches state 1, where tick's
    // check ends it.
    if(timeLeft == 0) {
      gameOver();
      return;
    }
    // Code 3 makes onTimer show the hint arrows after hintDelay, unless waitForEffects or gameOver
    // stops the timer first.
    cursorGroup.startTimer(hintDelay, (byte)3);
    state = 1;
    // Show the cursor
    updateCursor();
    cursorGroup.show();
  }

  /**
   * Removes the hint, enters state 10 and lifts both cells out of the board image as floating
   * actors that slide into each other's places. The grid itself is not swapped until the slide
   * ends.
   */
  private final void startSwap() {
    if(hintGroup != null) {
      hintGroup.remove();
    }
    state = 10;
    animateSwap(showCellActor(cursorX, cursorY), showCellActor(swapTargetX, swapTargetY));
  }

  /**
   * Both actors move a quarter unit per step towards the other's start position. Only actorB gets
   * the listener, the link to actorA and code 10, so a single onTweenFinished call handles the
   * pair.
   */
  private final void animateSwap(Actor actorA, Actor actorB) {
    Tween tweenA = new MoveTween(actorA);
    tweenA.set(Tween.STEP, unit / 4);
    tweenA.set(MoveTween.TARGET_X, actorB.pos[0]);
    tweenA.set(MoveTween.TARGET_Y, actorB.pos[1]);
    tweenA.set(Tween.EVENT, 9);
    Tween tweenB = new MoveTween(actorB);
    tweenB.set(Tween.STEP, unit / 4);
    tweenB.set(MoveTween.TARGET_X, actorA.pos[0]);
    tweenB.set(MoveTween.TARGET_Y, actorA.pos[1]);
    tweenB.set(Tween.EVENT, 9);
    actorB.addTween(tweenB);
    actorA.addTween(tweenA);
    actorB.listener = this;
    actorB.link = actorA;
    actorB.attrs[2] = 10;
  }

  /**
   * Swapping twice restores the grid, which findHint and the swap-back both rely on.
   */
  private final void swapCells(int x, int y, int targetX, int targetY) {
    byte tmp = grid[targetX][targetY];
    grid[targetX][targetY] = grid[x][y];
    grid[x][y] = tmp;
  }

  /**
   * The floating copy is built before the erase because createCellActor reads the grid cell;
   * erasing the board image leaves the grid itself unchanged.
   */
  private final Actor showCellActor(int x, int y) {
    Actor actor = createCellActor(x, y);
    // Erase the cell from the board image
    int[] pixelPos = cellToPixel(x, y);
    // Clamping to 0 keeps the clip on the image for cells whose pixel position is negative.
    redrawClip(
      pixelPos[0] > 0 ? pixelPos[0] : 0,
      pixelPos[1] > 0 ? pixelPos[1] : 0,
      tileW + cellSize,
      tileH + cellSize
    );
    rootGroup.add(actor);
    return actor;
  }

  /**
   * Builds a floating actor that looks like drawCell's output: a base-colour frame, wrapped in a
   * group with the overlay for special cells, and centred on the cell.
   */
  public final Actor createCellActor(int x, int y) {
    Actor actor = new Actor(new Sprite(bubbleSprite.getFrame(cellColour(x, y))));
    // Special cells get their overlay sprite on top of the colour
    byte cell;
    if((cell = grid[x][y]) >= 10 && cell <= 15) {
      ActorGroup group = new ActorGroup();
      group.add(actor);
      group.add(new Actor(redBallSprite));
      actor = group;
    } else if(cell >= 16 && cell <= 21) {
      ActorGroup group = new ActorGroup();
      group.add(actor);
      group.add(new Actor(greenBallSprite));
      actor = group;
    } else if(cell >= 22 && cell <= 27) {
      ActorGroup group = new ActorGroup();
      group.add(actor);
      group.add(new Actor(blueBallSprite));
      actor = group;
    } else if(cell >= 28 && cell <= 33) {
      ActorGroup group = new ActorGroup();
      group.add(actor);
      group.add(new Actor(yellowBallSprite));
      actor = group;
    }
    positionActor(actor, x, y);
    return actor;
  }

  /**
   * Puts an actor's origin on the cell centre, the top-left corner plus half a pitch. For unit 24
   * on a 360 display, cell (0,0) gives 20 + 20 = 40 and 292 + 20 = 312.
   */
  private void positionActor(Actor a, int x, int y) {
    int[] pixelPos = cellToPixel(x, y);
    pixelPos[0] += (cellSize + tileW) / 2;
    pixelPos[1] += (cellSize + tileH) / 2;
    a.pos[0] = pixelPos[0];
    a.pos[1] = pixelPos[1];
  }

  /**
   * Centres the text actor linked to the message horizontally on the screen.
   */
  public final Actor showMessage(String text, short event, int delay) {
    Actor actor = super.showMessage(text, event, delay);
    ((Actor)actor.link).pos[0] = screenWidth / 2;
    return actor;
  }

  /**
   * Levels up, then writes the record: thirteen ints in this order followed by 8 * ROWS cell
   * bytes, 52 + 128 = 180 bytes. loadGame and skipSavedState read the same order, so a change here
   * must be made in all three. levelPoints is zeroed before the write, so it is always stored as
   * 0.
   */
  private final void saveGame() {
    levelNumber++;
    level++;
    // dropSpeed falls by 2 per level from 32 down to 16, then by 1 per level to a floor of 4.
    if(dropSpeed > 16) {
      dropSpeed -= 2;
    } else if(dropSpeed > 4) {
      dropSpeed--;
    }
    hintDelay += 6;
    showStatus(resources.getText("M_LEVELUP"));
    levelPoints = 0;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream(baos);
      os.writeInt(levelNumber);
      os.writeInt(levelPoints);
      os.writeInt(score);
      os.writeInt(timeLeft);
      os.writeInt(hintDelay);
      os.writeInt(bombGoal);
      os.writeInt(rowGoal);
      os.writeInt(fiveGoal);
      os.writeInt(tenGoal);
      os.writeInt(extraBombs);
      os.writeInt(extraRows);
      os.writeInt(plusFiveCount);
      os.writeInt(plusTenCount);
      for(int y = 0; y < ROWS; y++) {
        for(int x = 0; x < 8; x++) {
          os.writeByte(grid[x][y]);
        }
      }
      os.close();
      resources.save(baos.toByteArray());
      System.out.println("Game Saved!");
    } catch(Exception ex) {
    }
    // The next tick repaints the HUD with the new level and status text.
    redrawPending = true;
  }

  /**
   * Places a falling piece if it has come to rest.
   *
   * @param piece The falling piece
   * @return True if piece landed
   */
  public final boolean tryLandPiece(FallingPiece piece) {
    if(piece.row == 0) {
      // the piece has reached the floor
      placePiece(piece);
      return true;
    }
    // the piece rests on another cell
    if(piece.row < ROWS && grid[piece.column][piece.row - 1] >= 0) {
      placePiece(piece);
      return true;
    }
    // A piece over an empty cell keeps falling, and so does one at or above ROWS.
    return false;
  }

  /**
   * Writes the landed piece into the grid, then refills the empty top of its column. When findHint
   * still sees a move, the refill is random, and at most one pending reward goes into the first
   * filled cell that can take it. Otherwise the rows from VISIBLE_ROWS up are rewritten from
   * neighbouring colours.
   */
  private final void placePiece(FallingPiece piece) {
    piece.remove();
    // Copy the piece's cells on to the grid
    for(int i = 0; i < piece.cells.length; i++) {
      // Piece cells that would land at or above ROWS are discarded.
      if(piece.row + i < ROWS) {
        grid[piece.column][piece.row + i] = (byte)piece.cells[i];
        // drawCell skips hidden rows, so only landed cells inside the board are painted.
        drawCell(piece.column, piece.row + i);
      }
    }
    int col = piece.column;
    int y = ROWS - 1;
    boolean plusTaken = false;
    // findHint scans visible rows only and runs before the refill, so it judges the cells the
    // player can already see.
    if(findHint(false)) {
      // Refill the empty top of the column with random pieces
      for(; grid[col][y] < 0; y--) {
        grid[col][y] = (byte)GameCanvas.random(6);
        if(!plusTaken) {
          if(plusTenCount > 0) {
            plusTenCount--;
            grid[col][y] += 28;
            plusTaken = true;
          } else if(plusFiveCount > 0) {
            plusFiveCount--;
            grid[col][y] += 22;
            plusTaken = true;
          } else if(extraRows > 0) {
            extraRows--;
            grid[col][y] = 9;
            plusTaken = true;
          } else if(extraBombs > 0) {
            // A 6-piece is placed only in a column that has none. Otherwise the reward waits, and
            // plusTaken stays false for the next cell.
            boolean hasBomb = false;
            for(int row = 0; row < ROWS; row++) {
              if(grid[col][row] == 6) {
                hasBomb = true;
                break;
              }
            }
            if(!hasBomb) {
              extraBombs--;
              grid[col][y] = 6;
              plusTaken = true;
            }
          }
        }
      }
      return;
    }
    // No moves left: rig the column so the refill creates a match
    int gaps = 0;
    int gapRun = 0;
    for(int row = 0; row < ROWS; row++) {
      if(grid[col][row] < 0) {
        gapRun++;
      } else {
        gaps += gapRun;
        gapRun = 0;
      }
    }
    int row = VISIBLE_ROWS;
    // copy the top visible cell one off the board
    grid[col][row] = grid[col][row - 1];
    row++;
    System.out.println("=== Rigging it in column " + col + " where there's " + gaps + " gaps.");
    // Each hidden cell from VISIBLE_ROWS + 1 up copies the colour found gaps rows lower in a
    // neighbouring column, the row it will reach after falling. Even rows and column 7 look left
    // first; odd rows and column 0 look right first. An empty or out-of-range neighbour gives -1,
    // which falls back to the other side and then to a random colour.
    for(; row < ROWS; row++) {
      int colour = 0;
      // keep plus cells as plus cells
      if(grid[col][row] >= 22 && grid[col][row] <= 27) {
        colour = 22;
      } else if(grid[col][row] >= 28 && grid[col][row] <= 33) {
        colour = 28;
      }
      // take the colour from a neighbouring column where it will land
      if(col > 0 && (row % 2 == 0 || col == 7)) {
        grid[col][row] = cellColour(col - 1, row - gaps);
        if(grid[col][row] == -1 && col < 7) {
          grid[col][row] = cellColour(col + 1, row - gaps);
        }
      } else {
        grid[col][row] = cellColour(col + 1, row - gaps);
        if(grid[col][row] == -1 && col > 0) {
          grid[col][row] = cellColour(col - 1, row - gaps);
        }
      }
      // if that didn't work either, just random choice instead
      if(grid[col][row] == -1) {
        grid[col][row] = (byte)GameCanvas.random(6);
      }
      if(colour > 0) {
        grid[col][row] += colour;
      } else if(!plusTaken) {
        if(plusTenCount > 0) {
          System.out.println("Added a plus 10!");
          plusTenCount--;
          grid[col][row] += 28;
          plusTaken = true;
        } else if(plusFiveCount > 0) {
          System.out.println("Added a plus 5!");
          plusFiveCount--;
          grid[col][row] += 22;
          plusTaken = true;
        }
      }
    }
  }

  /**
   * Cuts every sprite from blast.png at offsets derived from tileW and tileH, with solid-colour
   * fallbacks when the background images fail to load. The board and HUD images made here are the
   * off-screen surfaces the rest of the class paints into.
   */
  private final void buildGraphics() {
    Image sprite = null;
    Image bgImage;
    try {
      bgImage = GameCanvas.loadImage("swapper_gbg.png");
    }
    catch(Exception e) {
      bgImage = GameCanvas.createImage(Display.width, boardHeight, 0);
      Graphics g = bgImage.getGraphics();
      g.setColor(0, 255, 0);
      g.fillRect(0, 0, Display.width, boardHeight);
    }
    Image hudBg;
    try
    {
      hudBg = GameCanvas.loadImage("swapper_hudbg.png");
    }
    catch(Exception e)
    {
      hudBg = GameCanvas.createImage(Display.width, Display.height - boardHeight, 0);
      Graphics g = hudBg.getGraphics();
      g.setColor(255, 255, 0);
      g.fillRect(0, 0, Display.width, Display.height - boardHeight);
    }
    try
    {
      sprite = GameCanvas.loadImage("blast.png");
      boardImage = GameCanvas.createImage(screenWidth, Display.height, 0);
      boardGraphics = boardImage.getGraphics();
      hudImage = GameCanvas.createImage(hudWidth, Display.height, 0);
      hudGraphics = hudImage.getGraphics();
      hudSprite = new Sprite(hudBg);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    bubbleSprite = new Sprite(sprite, 0, 0, tileW, tileH, 11, 15, 8);
    Sprite star = new Sprite(sprite, tileW, tileStride, tileW, tileH, 1);
    Sprite flame = new Sprite(sprite, tileW << 1, tileStride, tileW, tileH, 1);
    // Frames 6 and 9 are replaced, so cells holding the raw values 6 and 9 draw the star and flame
    // tiles.
    bubbleSprite.setFrame(star.getFrame(0), 6);
    bubbleSprite.setFrame(flame.getFrame(0), 9);
    flashSprite = new Sprite(sprite, flashX, flashY, flashW, flashH, 4);
    flashSprite.setLoop(2);
    flashSprite.setDelay(1);
    flashSprite.setChain(null);
    Sprite flashColourSwatch = new Sprite(sprite, tileW * 3, tileH << 1, tileW, tileH, 1);
    // An extra swatch frame is appended after the four flash frames.
    flashSprite.addFrame(flashColourSwatch.getFrame(0));
    // burstSprite is rebuilt so that its first frame is the single tile four tiles across and two
    // down, followed by the four burst frames.
    Sprite burstOuter = new Sprite(sprite, tileW << 2, tileH << 1, tileW, tileH, 1);
    burstSprite = new Sprite(sprite, tileW << 1, tileStride + tileH, tileW, tileH, 4);
    for(int i = 0; i < 4; i++) {
      burstOuter.addFrame(burstSprite.getFrame(i));
    }
    burstSprite = burstOuter;
    burstSprite.setLoop(2);
    burstSprite.setDelay(1);
    burstSprite.setChain(null);
    ringSprite = new Sprite(sprite, tileW << 1, tileH << 2, tileW, tileH, 5);
    ringSprite.setLoop(2);
    ringSprite.setDelay(1);
    ringSprite.setChain(null);
    sparkSprite = new Sprite(sprite, tileW * 7, tileH << 2, tileW / 2, tileW / 2, 4, 15, 2);
    sparkSprite.setLoop(2);
    sparkSprite.setDelay(1);
    hudStripSprite = new Sprite(sprite, 0, stripY, stripW, stripH, 1);
    hudIconSprite = new Sprite(sprite, 0, stripY + stripH, stripW, stripH, 1);
    missileLeftSprite = new Sprite(sprite, missileX, missileY, missileW, missileH, 2, 16, 127);
    missileRightSprite = new Sprite(sprite, missileX + missileW, missileY, missileW, missileH, 2, 16, 127);
    missileLeftSprite.setLoop(2);
    missileRightSprite.setLoop(2);
    // Cursor corner brackets
    cornerTLSprite = new Sprite(sprite, 0, tileStride, halfTileW, halfTileH, 1);
    cornerTRSprite = new Sprite(sprite, 0 + halfTileW, tileStride, halfTileW, halfTileH, 1);
    cornerBLSprite = new Sprite(sprite, 0, tileStride + halfTileH, halfTileW, halfTileH, 1);
    cornerBRSprite = new Sprite(sprite, 0 + halfTileW, tileStride + halfTileH, halfTileW, halfTileH, 1);
    // Overlays for special cells
    redBallSprite = new Sprite(sprite, 0, tileStride + tileH, tileW, tileH, 1);
    greenBallSprite = new Sprite(sprite, 0 + tileW, tileStride + tileH, tileW, tileH, 1);
    blueBallSprite = new Sprite(sprite, 0, tileH << 2, tileW, tileH, 1);
    yellowBallSprite = new Sprite(sprite, 0 + tileW, tileH << 2, tileW, tileH, 1);
    Font labelFont = new Font(resources.getFontImage(), 0, 58, unit);
    // Labels for the digits 0 to 9, passed to each Explosion in explodeAt to show point popups.
    digitSprites = new Sprite(false);
    // Build 0-9 labels for the points popups
    for(int i = 0; i < 10; i++) {
      Label digit = new Label(resources.getDisplayContext(), labelFont, String.valueOf(i), null);
      digitSprites.addLabel(digit);
    }
    backgroundSprite = new Sprite(bgImage);
    hudSprite = new Sprite(hudBg);
    boardSprite = new Sprite(boardImage);
    new Sprite(hudImage);
  }

  /**
   * Moves both cursor groups to the cursor cell and hides any arrow that would point off the
   * board. Row VISIBLE_ROWS - 1 is the top row, so the up arrow hides there.
   */
  private final void updateCursor() {
    positionActor(cursorGroup, cursorX, cursorY);
    positionActor(selectGroup, cursorX, cursorY);
    if(cursorX == 0) {
      leftArrow.hide();
    } else {
      leftArrow.show();
    }
    if(cursorX == 7){
      rightArrow.hide();
    } else {
      rightArrow.show();
    }
    if(cursorY == 0) {
      downArrow.hide();
    } else {
      downArrow.show();
    }
    if(cursorY == VISIBLE_ROWS - 1) {
      upArrow.hide();
      return;
    }
    upArrow.show();
  }

  /**
   * Builds the HUD below the board, with hudImage sized to the HUD background. It must run after
   * setupLevel creates hostLeft and hostRight, because the labels are placed against their edges.
   */
  private final void buildHud() {
    hudGroup = new ActorGroup();
    hudGroup.listener = this;
    try
    {
      hudTopActor = new Actor(hudSprite);
      hudTopActor.setTop(0);
      hudTopActor.pos[0] = Display.width / 2;
      hudImage = GameCanvas.createImage(Display.width, hudTopActor.getBounds()[3], 0);
      hudGraphics = hudImage.getGraphics();
      Actor topOfHud = new Actor(new Sprite(hudImage));
      topOfHud.setTop(0);
      topOfHud.pos[0] = Display.width / 2;
      hudGroup.addAt(topOfHud, 0);
      hudGroup.setTop(boardHeight);
      addToLayer(hudGroup, 1);
    }
    catch(Exception exception)
    {
    }

    // Extra vertical spacing, chosen per unit and, for unit 24, per canvas height.
    int hudYOffset = cellSize;
    switch(unit) {
      case 8:
        hudYOffset = cellSize << 2;
        break;
      case 24:
        if(GameCanvas.canvasHeight > 420 && GameCanvas.canvasHeight < 450) {
          hudYOffset = cellSize << 1;
        } else if(GameCanvas.canvasHeight > 450) {
          hudYOffset = cellSize * 3;
        }
        break;
      case 48:
        hudYOffset = (cellSize << 1) + 2;
        break;
    }
    hudRowGroup = new ActorGroup();
    hudIconActor = new Actor(hudIconSprite);
    hudRowGroup.add(hudIconActor);
    hudIconGroup = new ActorGroup();
    Actor hudStrip = new Actor(hudStripSprite);
    hudIconGroup.add(hudStrip);
    hudRowGroup.add(hudIconGroup);
    hudGroup.addAt(hudRowGroup, 2);
    hudRowGroup.pos[0] = Display.width / 2;
    hudRowGroup.setTop(hudYOffset);
    Label levelLabel = new Label(resources.getDisplayContext(), resources.getDefaultFont(), resources.getText("G_LEVEL") + ":", null);
    levelLabelActor = new Actor(new Sprite(levelLabel));
    Label scoreLabel = new Label(resources.getDisplayContext(), resources.getDefaultFont(), resources.getText("G_SCORE") + ":", null);
    scoreLabelActor = new Actor(new Sprite(scoreLabel));
    levelValueLabel = new Label(resources.getDisplayContext(), resources.getDefaultFont(), "00", null);
    scoreValueLabel = new Label(resources.getDisplayContext(), resources.getDefaultFont(), "0000000", null);
    levelValueActor = new Actor(new Sprite(levelValueLabel));
    scoreValueActor = new Actor(new Sprite(scoreValueLabel));
    levelLabelActor.setLeft(hostRight.getRight() + cellSize);
    switch(unit) {
      case 48:
        levelLabelActor.setTop(hudRowGroup.getBottom() + hudYOffset + 24);
        break;
      default:
        levelLabelActor.setTop(hudRowGroup.getBottom() + hudYOffset);
        break;
    }
    levelValueActor.setLeft(levelLabelActor.getRight());
    levelValueActor.setTop(levelLabelActor.getBounds()[1]);
    scoreValueActor.setRight(hostLeft.getBounds()[0] - cellSize);
    scoreValueActor.setTop(levelLabelActor.getBounds()[1]);
    scoreLabelActor.setRight(scoreValueActor.getBounds()[0]);
    scoreLabelActor.setTop(levelLabelActor.getBounds()[1]);
    // Spread the labels apart until they don't overlap
    while(levelValueActor.getRight() > scoreLabelActor.getBounds()[0] - unit / 2)
    {
      scoreLabelActor.pos[0]++;
      scoreValueActor.pos[0]++;
      levelLabelActor.pos[0]--;
      levelValueActor.pos[0]--;
    }

    messageBox = new TextBox(resources.getDisplayContext(), resources.getDefaultFont(), "", null);
    messageActor = new Actor(new Sprite(messageBox));
    messageActor.pos[0] = Display.width / 2;
    messageActor.setTop(scoreLabelActor.getBottom() + hudYOffset);
    messageActor.hide();
    // A message that would fall below the screen is taken out of the HUD group.
    if(messageActor.getBottom() > Display.height) {
      messageActor.remove();
    }
    drawHud();
  }

  /**
   * Repaints the whole HUD into hudImage. The icon row is painted with the icon shown and the
   * strip hidden, then flipped back, so the baked image carries the icon while the live group
   * shows only the strip that tick clips as the time bar.
   */
  private final void drawHud() {
    hudTopActor.paint(0, 0, hudGraphics);
    hudIconGroup.hide();
    hudIconActor.show();
    hudRowGroup.paint(0, 0, hudGraphics);
    hudIconGroup.show();
    hudIconActor.hide();
    levelValueLabel.setText(GameCanvas.padNumber(levelNumber + 1, 2));
    scoreValueLabel.setText(GameCanvas.padNumber(score, 7));
    levelLabelActor.paint(0, 0, hudGraphics);
    levelValueActor.paint(0, 0, hudGraphics);
    scoreLabelActor.paint(0, 0, hudGraphics);
    scoreValueActor.paint(0, 0, hudGraphics);
    messageActor.paint(0, 0, hudGraphics);
  }

  /**
   * Timer code 2 makes onTimer hide the message after 72 ticks.
   */
  private final void showStatus(String status) {
    messageBox.setText(status);
    messageActor.show();
    hudGroup.startTimer(72, (byte)2);
    redrawPending = true;
  }

  /**
   * Clears the cell with a flash and sends two actors out from its centre. The left actor's X
   * tween steps down to -tileW / 2 and the right one's steps up to Display.width + tileW / 2.
   * attrs[2] = 12 routes their movement to onActorMoved, which clears the cells they cross, and
   * their tween end to onTweenFinished. Each firing adds three counted effects.
   */
  private final void fireMissiles(int x, int y) {
    System.out.println("Firing missile at " + x + "," + y);
    spawnFlash(x, y);
    clearCell(x, y);
    int[] pixelPos = cellToPixel(x, y);
    // Start from the centre of the cell
    pixelPos[0] += (cellSize + tileW) / 2;
    pixelPos[1] += (cellSize + tileH) / 2;
    // Missile heading to the left edge
    Actor left = new Actor(missileLeftSprite);
    left.pos[0] = pixelPos[0];
    left.pos[1] = pixelPos[1];
    left.attrs[2] = 12;
    left.listener = this;
    // The origin column is stored so that onActorMoved skips the cell the missile started from.
    left.setValue(0, x);
    Tween leftTween = new ScaleTween(left, ScaleTween.AXIS_X);
    leftTween.set(Tween.STEP, 0 - unit / 2);
    leftTween.set(10220222, 0);
    leftTween.set(ScaleTween.LOWER, 0 - tileW / 2);
    leftTween.set(Tween.EVENT, 10);
    left.addTween(leftTween);
    rootGroup.add(left);
    pendingAnimations++;
    // Missile heading to the right edge
    Actor right = new Actor(missileRightSprite);
    right.pos[0] = pixelPos[0];
    right.pos[1] = pixelPos[1];
    right.attrs[2] = 12;
    right.listener = this;
    right.setValue(0, x);
    Tween rightTween = new ScaleTween(right, ScaleTween.AXIS_X);
    rightTween.set(Tween.STEP, unit / 2);
    rightTween.set(10220222, 0);
    rightTween.set(ScaleTween.UPPER, Display.width + tileW / 2);
    rightTween.set(Tween.EVENT, 10);
    right.addTween(rightTween);
    rootGroup.add(right);
    pendingAnimations++;
  }

  /**
   * Stores colour + 10, so colour 2 becomes 12, and paints it with the red overlay.
   */
  private final void markBomb(int x, int y, int color) {
    grid[x][y] = (byte)(color + 10);
    drawCell(x, y);
  }

  /**
   * Stores colour + 16, so colour 2 becomes 18, and paints it with the green overlay.
   */
  private final void markMissile(int x, int y, int color) {
    grid[x][y] = (byte)(color + 16);
    drawCell(x, y);
  }

  private final void spawnFlash(int x, int y) {
    int[] pixelPos = cellToPixel(x, y);
    // Need one animation so we get a message when done
    Actor flash = new Actor(pixelPos[0] + tileW / 2, pixelPos[1] + tileH / 2, flashSprite.copy());
    flash.attrs[2] = 1;
    flash.listener = this;
    rootGroup.add(flash);
    pendingAnimations++;
  }

  private final void spawnGlow(int x, int y) {
    int[] pixelPos = cellToPixel(x, y);
    // need one animation so we get a message when done
    Actor burst = new Actor(pixelPos[0] + tileW / 2, pixelPos[1] + tileH / 2, burstSprite.copy());
    burst.attrs[2] = 1;
    burst.listener = this;
    rootGroup.add(burst);
    pendingAnimations++;
  }

  private final void spawnSparkle(int x, int y) {
    int[] pixelPos = cellToPixel(x, y);
    // need one animation so we get a message when done
    Actor sparkle = new Actor(pixelPos[0] + tileW / 2, pixelPos[1] + tileH / 2, ringSprite.copy());
    sparkle.attrs[2] = 1;
    sparkle.listener = this;
    rootGroup.add(sparkle);
    pendingAnimations++;
  }

  /**
   * Empties the cell and erases its area of the board image. It adds no counted effect, so callers
   * that wait on effects spawn one as well.
   */
  private final void clearCell(int x, int y) {
    grid[x][y] = -1;
    int[] pixelPos = cellToPixel(x, y);
    redrawClip(
      pixelPos[0] > 0 ? pixelPos[0] : 0,
      pixelPos[1] > 0 ? pixelPos[1] : 0,
      tileW + cellSize, tileH + cellSize
    );
  }

  private final void redrawAll() {
    redrawClip(0, 0, screenWidth, Display.height);
  }

  /**
   * Paints the background through a clip, erasing any pieces in that area; anything still meant to
   * show must be drawn again with drawCell. The full clip is restored afterwards so later paints
   * are not cut off.
   */
  private final void redrawClip(int x, int y, int w, int h) {
    boardGraphics.setClip(x, y, w, h);
    backgroundActor.paint(0, 0, boardGraphics);
    boardGraphics.setClip(0, 0, screenWidth, Display.height);
  }

  /**
   * Paints each occupied visible cell over the board image without erasing first, so cells that
   * are now empty must already have been erased by clearCell or redrawClip.
   */
  private final void drawGrid() {
    int[] pixelPos = cellToPixel(0, 0);
    for(int y = 0; y < VISIBLE_ROWS; y++) {
      for(int x = 0; x < 8; x++) {
        if(grid[x][y] > -1) {
          drawCell(x, y);
        }
        pixelPos[0] += tileW + cellSize;
      }
      pixelPos[1] -= tileH + cellSize;
      pixelPos[0] -= (tileW + cellSize) << 3;
    }
  }

  /**
   * Hidden rows and empty cells are skipped. The base frame is the cell's colour, placed half a
   * gutter in from the cell corner; special cells then get their overlay on the same spot.
   */
  private final void drawCell(int x, int y) {
    if(y >= VISIBLE_ROWS || grid[x][y] < 0) {
      return;
    }
    int[] pixelPos = cellToPixel(x, y);
    bubbleSprite.setFrameIndex(cellColour(x, y));
    cellActor.setLeft(pixelPos[0] + cellSize / 2);
    cellActor.setTop(pixelPos[1] + cellSize / 2);
    cellActor.paint(0, 0, boardGraphics);
    byte val;
    // overlay the sprite of special cells
    if((val = grid[x][y]) >= 10 && val <= 15) {
      cellActor.setSprite(redBallSprite);
      cellActor.paint(0, 0, boardGraphics);
      cellActor.setSprite(bubbleSprite);
    }
    else if(val >= 16 && val <= 21) {
      cellActor.setSprite(greenBallSprite);
      cellActor.paint(0, 0, boardGraphics);
      cellActor.setSprite(bubbleSprite);
    }
    else if(val >= 22 && val <= 27) {
      cellActor.setSprite(blueBallSprite);
      cellActor.paint(0, 0, boardGraphics);
      cellActor.setSprite(bubbleSprite);
    }
    else if(val >= 28 && val <= 33) {
      cellActor.setSprite(yellowBallSprite);
      cellActor.paint(0, 0, boardGraphics);
      cellActor.setSprite(bubbleSprite);
    }
  }

  /**
   * Returns the top-left pixel of a cell in the board image. Row 0 is the bottom row, so pixel y
   * shrinks as the row grows, and rows at VISIBLE_ROWS or above get negative y. The result is the
   * shared cellBuffer, which the next call (or onActorMoved) overwrites, so read both values
   * before calling again. With unit 24 (tile 36, cellSize 4, margin 12, boardBottom 332), cell
   * (0,0) is at y 292 and cell (0,7) at y 12.
   */
  final int[] cellToPixel(int x, int y) {
    cellBuffer[0] = x * (tileW + cellSize) + boardOffsetX;
    cellBuffer[1] = boardBottom - (y + 1) * (tileH + cellSize);
    return cellBuffer;
  }

/**
 * Reduces any cell to the value used for matching and for frames: -1 off the grid, the negative
 * value for an empty cell, 0 to 5 for plain and coloured special cells (bomb 12 gives 2), and the
 * raw value for 6 to 9 or anything above 51.
 */
private byte cellColour(int x, int y) {
  if(!inBounds(x, y)) return -1;
  byte cell = grid[x][y];
  if(cell < 0) return cell;
  if(cell >= 10 && cell <= 15) return (byte)(cell - 10);
  if(cell >= 16 && cell <= 21) return (byte)(cell - 16);
  if(cell >= 22 && cell <= 27) return (byte)(cell - 22);
  if(cell >= 28 && cell <= 33) return (byte)(cell - 28);
  // Pending markers should never be stored in the grid
  if(cell >= 40 && cell <= 45) {
    System.out.println("");
    System.out.println("Error? Grid position " + x + "," + y + " colour is " + cell);
    System.out.println("");
    return (byte)(cell - 40);
  }
  if(cell >= 46 && cell <= 51) {
    System.out.println("");
    System.out.println("Error? Grid position " + x + "," + y + " colour is " + cell);
    System.out.println("");
    return (byte)(cell - 46);
  }
  return cell;
}

/**
 * Dispatches on attrs[2] of the actor that raised the event. Codes 3, 9 and 7 run the level bonus:
 * 3 shows the total with code 9, 9 posts 7, and 7 removes and scores the bonus cells. Codes 4 and
 * 5 finish a game, 6 announces a completed level, and 8 resumes the state saved by waitForEffects.
 */
public final void onEvent(Actor animator)
{
  switch(animator.attrs[2])
  {
    case 1:
      // Every counted effect reports back exactly once: flashes, glows and sparkles through this
      // event, missiles through onTweenFinished. onEffectsDone runs only when the count reaches
      // zero, so adding to pendingAnimations without a matching report leaves the board waiting.
      pendingAnimations--;
      if(pendingAnimations == 0) {
        onEffectsDone();
        return;
      }
      break;

    case 3:
      {
        // Sums scoreFor over every cell equal to level. At levelNumber 1, two cells worth 25 show
        // 50 * 20 = 1000.
        int points = 0;
        for(int y = 0; y < ROWS; y++) {
          for(int x = 0; x < 8; x++) {
            if(grid[x][y] == level) {
              points += scoreFor(grid[x][y]);
            }
          }
        }
        state = 5;
        showMessage(resources.getText("M_COLUMNS_BONUS") + ":" + (points * ((levelNumber + 1) * 10)), (short)9, 48);
        return;
      }

    case 4:
      // Code 4 is the one carried by the game-over message that tick shows in state 7.
      if(resources.isHighScore(score)) {
        showMessage(resources.getText("G_NEW_HIGH_SCORE"), (short)5, 48);
        return;
      }
      resources.returnToMenu();
      return;

    case 5:
      resources.returnToMenu();
      return;

    // Code 3 on this message starts the bonus count above.
    case 6:
      Display.playSound(levelClearSound, 1);
      showMessage(resources.getText("G_LEVEL_COMPLETE"), (short)3, 48);
      return;

    // Removes and scores the bonus cells; 3 cells of 25 at levelNumber 1 give 75 * 20 = 1500.
    // State 5 is set before waitForEffects records it, so after the drop onEffectsDone restores 5
    // and tick saves the level. With nothing to remove, the level is saved at once.
    case 7:
      {
        levelPoints = 0;
        int totalScore = 0;
        state = 5;
        boolean anyColumns = false;
        for(int y = 0; y < ROWS; y++) {
          for(int x = 0; x < 8; x++) {
            if(grid[x][y] == level) {
              totalScore += scoreFor(grid[x][y]);
              clearCell(x, y);
              spawnFlash(x, y);
              anyColumns = true;
            }
          }
        }
        addScore(totalScore * ((levelNumber + 1) * 10));
        if(anyColumns) {
          waitForEffects();
          break;
        }
        saveGame();
        checkBoardState();
        return;
      }

    // Returns to the state waitForEffects saved.
    case 8:
      state = savedState;
      rootGroup.setFlag(1024, true);
      return;

    case 9:
      // Code 7 runs the bonus removal once 24 has passed.
      postEvent(7, 24);
      return;

    default:
      super.onEvent(animator);
      break;
  }
}

public final void onStop() {
}

/**
 * Reads past one saved record without applying it: the thirteen ints and 8 * ROWS bytes that
 * saveGame writes. It then closes the stream.
 */
public final void skipSavedState(DataInputStream stream)
  throws IOException
{
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  stream.readInt();
  for(int y = 0; y < ROWS; y++)
  {
    for(int x = 0; x < 8; x++)
      stream.readByte();
  }

  stream.close();
}

/**
 * A new game starts only when canPause() returns false; otherwise the current state is kept.
 */
public final void start()
{
  if(!canPause()) {
    newGame();
  }
}

/**
 * Resets the counters, builds the level, fills all ROWS rows with random plain colours and removes
 * the starting matches before the first move check.
 */
public final void newGame()
{
  levelNumber = 0;
  levelPoints = 0;
  score = 0;
  timeLeft = 120;
  hintDelay = 128;
  bombGoal = 6000;
  rowGoal = 11000;
  fiveGoal = 1100;
  tenGoal = 3500;
  extraBombs = 0;
  extraRows = 0;
  plusFiveCount = 0;
  plusTenCount = 0;
  dropSpeed = 32;
  // The grid exists before setupLevel, and setupLevel creates pendingGrid, which the match loop
  // below needs.
  grid = new byte[8][ROWS];
  setupLevel();
  // Clear the grid
  for(int y = 0; y < ROWS; y++) {
    for(int x = 0; x < 8; x++) {
      grid[x][y] = -1;
    }
  }

  // Fill the grid with random pieces
  for(int y = 0; y < ROWS; y++) {
    for(int x = 0; x < 8; x++) {
      grid[x][y] = (byte)GameCanvas.random(6);
    }
  }

  // Recolour one matched piece at a time until no matches remain
  while(resolveMatches(false)) {
    for(int y = 0; y < VISIBLE_ROWS; y++) {
      for(int x = 0; x < 8; x++) {
        if(pendingGrid[x][y] >= 0) {
          byte colour = grid[x][y];
          while(colour == grid[x][y]) {
            grid[x][y] = (byte)GameCanvas.random(6);
          }
          // Setting both indices past their bounds leaves both loops after a single recolour, so
          // resolveMatches checks again before anything else changes.
          x = 256;
          y = 256;
        }
      }
    }
  }
  drawGrid();
  playTheme();
  // checkBoardState also handles a starting board that has no move.
  checkBoardState();
}

/**
 * Restores a record in saveGame's order, then rebuilds the level around the loaded grid;
 * setupLevel sets level back to 0.
 */
public final void loadGame()
  throws IOException
{
  DataInputStream dis = resources.openSave();
  levelNumber = dis.readInt();
  levelPoints = dis.readInt();
  score = dis.readInt();
  timeLeft = dis.readInt();
  hintDelay = dis.readInt();
  bombGoal = dis.readInt();
  rowGoal = dis.readInt();
  fiveGoal = dis.readInt();
  tenGoal = dis.readInt();
  extraBombs = dis.readInt();
  extraRows = dis.readInt();
  plusFiveCount = dis.readInt();
  plusTenCount = dis.readInt();
  // The record has no dropSpeed: saveGame's steps from 32 give it back from levelNumber.
  dropSpeed = Math.max(4, levelNumber <= 8 ? 32 - 2 * levelNumber : 24 - levelNumber);
  grid = new byte[8][ROWS];
  for(int y = 0; y < ROWS; y++) {
    for(int x = 0; x < 8; x++) {
      grid[x][y] = dis.readByte();
    }
  }

  dis.close();
  setupLevel();
  drawGrid();
  drawHud();
  playTheme();
  checkBoardState();
}

/**
 * Builds the per-level objects and actors: graphics, the root group, the board image actor, the
 * cursor and selection groups, the side figures and the HUD. buildGraphics comes first because the
 * actors below take its sprites, and the side figures come before buildHud, which places labels
 * against them.
 */
private final void setupLevel()
{
  level = 0;
  frameCount = 0;
  fallingPieces = new Vector();
  removedPieces = new Vector();
  pendingGrid = new byte[8][ROWS];
  buildGraphics();
  rootGroup = new ActorGroup(0, 0, Display.width, boardHeight);
  addActor(rootGroup);
  boardActor = new Actor(boardSprite);
  boardActor.setLeft(0);
  boardActor.setTop(0);
  addToLayer(boardActor, 0);
  backgroundActor = new Actor(backgroundSprite);
  // Centres the background horizontally within the board image.
  backgroundActor.setLeft((boardActor.getBounds()[2] - backgroundActor.getBounds()[2]) / 2);
  backgroundActor.setTop(0);
  cellActor = new Actor(bubbleSprite);
  cursorGroup = new ActorGroup();
  cursorGroup.listener = this;
  // add the corner sprites around the current cell
  // Top Left
  Actor corner = new Actor(cornerTLSprite);
  // Each corner sits half a pitch from the centre, on the edges of the cursor cell.
  corner.setTop(0 - tileH / 2 - cellSize / 2);
  corner.setLeft(0 - tileW / 2 - cellSize / 2);
  cursorGroup.add(corner);
  // Top Right
  corner = new Actor(cornerTRSprite);
  corner.setTop(0 - tileH / 2 - cellSize / 2);
  corner.setRight(tileW / 2 + cellSize / 2);
  cursorGroup.add(corner);
  // Bottom Left
  corner = new Actor(cornerBLSprite);
  corner.setBottom(tileH / 2 + cellSize / 2);
  corner.setLeft(0 - tileW / 2 - cellSize / 2);
  cursorGroup.add(corner);
  // Bottom Right
  corner = new Actor(cornerBRSprite);
  corner.setBottom(tileH / 2 + cellSize / 2);
  corner.setRight(tileW / 2 + cellSize / 2);
  cursorGroup.add(corner);
  rootGroup.add(cursorGroup);
  cursorGroup.hide();
  selectGroup = new ActorGroup();
  // The arrows sit one pitch away, on the neighbouring cells; negative y is higher on screen, the
  // row above.
  upArrow = new Actor(resources.arrowSprites[0]);
  upArrow.pos[1] = 0 - (tileH + cellSize);
  selectGroup.add(upArrow);
  downArrow = new Actor(resources.arrowSprites[2]);
  downArrow.pos[1] = tileH + cellSize;
  selectGroup.add(downArrow);
  leftArrow = new Actor(resources.arrowSprites[1]);
  leftArrow.pos[0] = 0 - (tileH + cellSize);
  selectGroup.add(leftArrow);
  rightArrow = new Actor(resources.arrowSprites[3]);
  rightArrow.pos[0] = tileH + cellSize;
  selectGroup.add(rightArrow);
  rootGroup.add(selectGroup);
  selectGroup.hide();
  // The board image starts as background only; drawGrid paints the pieces once the grid is ready.
  redrawAll();
  try
  {
    Image image = GameCanvas.loadImage("host_1_left.png");
    hostLeft = new Resources(image);
    hostLeft.setBottom(Display.height);
    hostLeft.setRight(Display.width);
    addActor(hostLeft);
    Image image2 = GameCanvas.loadImage("host_2_right.png");
    hostRight = new Resources(image2);
    hostRight.setBottom(Display.height);
    hostRight.setLeft(0);
    addActor(hostRight);
  }
  catch(Exception e) {
    e.printStackTrace();
  }
  buildHud();
  showStatus(GameCanvas.introText);
  Display.playSound(levelClearSound, 1);
  // The cursor starts at column 4, row 4.
  cursorX = 4;
  cursorY = VISIBLE_ROWS / 2;
}

/**
 * Parks the screen in state 3 until the counted effects finish, keeping the previous state for
 * onEffectsDone. The cursor timer is stopped before the hint timer, so it is stopped even when
 * hintGroup is still null and the second call throws.
 */
private void waitForEffects()
{
  try
  {
    cursorGroup.startTimer(0, (byte)0);
    hintGroup.startTimer(0, (byte)0);
  }
  catch(NullPointerException exception) { }
  savedState = state;
  state = 3;
  Display.playSound(levelFailSound, 1);
  // Each wait animates one of the two side figures, chosen at random.
  if(GameCanvas.random(2) == 0) {
    hostLeft.animate();
    return;
  }
  hostRight.animate();
}

/**
 * Only state 5 survives the wait, so a level bonus still leads to the save in tick; every other
 * earlier state becomes 2. Every column then drops the pieces above its gaps.
 */
private void onEffectsDone() {
  try
  {
    cursorGroup.startTimer(0, (byte)0);
    hintGroup.startTimer(0, (byte)0);
  }
  catch(NullPointerException exception) { }
  if(savedState == 5) {
    state = 5;
  } else {
    state = 2;
  }
  for(int x = 0; x < 8; x++) {
    dropColumn(x);
  }
}

/**
 * Stops the cursor timer, hides the cursor and hint, deletes the save through resources.deleteSave
 * and starts the fill sweep in state 6.
 */
private void gameOver() {
    cursorGroup.startTimer(0, (byte)0);
    cursorGroup.hide();
    if(hintGroup != null) {
      hintGroup.remove();
    }
    resources.deleteSave();
    state = 6;
    fillRow = 0;
    Display.playSound(gameOverSound, 1);
}

/**
 * Starts one FallingPiece at the lowest piece above the column's lowest gap. The column's image is
 * erased from the top of the board down to the bottom of that cell, so those cells are no longer
 * painted on the board image while the piece falls.
 */
private void dropColumn(int x) {
  int y;
  if((y = findFreeRow(x)) < 0) {
    return;
  }

  int[] topPixel = cellToPixel(x, y);
  redrawClip(topPixel[0], 0, tileW + cellSize, topPixel[1] + tileH + cellSize);
  FallingPiece piece = new FallingPiece(this, x, y);
  piece.mode = FallingPiece.FALLING;
  fallingPieces.addElement(piece);
  rootGroup.add(piece);
}

/**
 * Finds the lowest cell above a gap in a column.
 *
 * @return the row of the first piece above the lowest gap, or -1
 */
private final int findFreeRow(int x) {
  // For a column with rows 0, 1 and 4 filled and rows 2 and 3 empty, the scan stops at row 2 and
  // returns 4. A column with no gap, or with only empty cells above its gap, gives -1.
  for(int y = 0; y < ROWS; y++) {
    if(grid[x][y] == -1) {
      for(; y < ROWS; y++) {
        if(grid[x][y] >= 0) {
          return y;
        }
      }
      return -1;
    }
  }
  return -1;
}

/**
 * Runs once per frame. It refreshes the HUD if needed, drains the time bar, then advances the
 * state machine: state 1 takes held keys, states 2 and 5 settle drops and cascades, and states 6
 * and 7 run the game-over sweep.
 */
public final boolean tick() {
  if(redrawPending) {
    drawHud();
    redrawPending = false;
  }
  // Count down the timer and shrink the time bar
  if(((GameCanvas)resources).everyTicks(dropSpeed) && hudIconGroup != null) {
    timeLeft--;
    long timeChunks;
    if((timeChunks = Timing.toFixed(timeLeft)) < 0L) {
      timeChunks = 0L;
    }
    // timeWidth is timeLeft / 120 * stripW in fixed point. For unit 24, stripW is 288, so timeLeft
    // 60 shows 144 pixels; a negative timeLeft is clamped to 0 above.
    int timeWidth = (int)Timing.toInt(
        Timing.mul(
            Timing.div(timeChunks, timeStep),
            Timing.toFixed(stripW)));
    // offset it and just show the relevant width
    hudIconGroup.setClip(0 - stripW / 2, 0 - stripH / 2, timeWidth, stripH);
  }

  switch(state) {
    case 1:
      // Every 96 ticks a decorative spark appears on a random visible cell; it is not counted, so
      // nothing waits for it.
      if(((GameCanvas)resources).everyTicks(96)) {
        int sparkX = GameCanvas.random(8);
        int sparkY = GameCanvas.random(VISIBLE_ROWS);
        int[] pixelPos = cellToPixel(sparkX, sparkY);
        Actor sparkActor = new Actor(
            pixelPos[0] + tileW / 2 + tileW / 3,
            pixelPos[1] + tileH / 2 - tileH / 4,
            sparkSprite.copy()
          );
        rootGroup.add(sparkActor);
      }

      // Check to see if the game has ended due to time
      if(timeLeft <= 0) {
        gameOver();
        return true;
      }

      // Up and down call the opposite-named methods because row numbers grow upward on screen;
      // moveCursorDown raises cursorY.
      if(((GameCanvas)resources).isKeyHeld(Canvas.LEFT) && canRepeat()) {
        moveCursorLeft();
      } else if(((GameCanvas)resources).isKeyHeld(Canvas.RIGHT) && canRepeat()) {
        moveCursorRight();
      } else if(((GameCanvas)resources).isKeyHeld(Canvas.UP) && canRepeat()) {
        moveCursorDown();
      } else if(((GameCanvas)resources).isKeyHeld(Canvas.DOWN) && canRepeat()) {
        moveCursorUp();
      }
      break;

    case 2:
    case 5:
      {
        // Has any piece come to rest?
        boolean anySettled;
        // A single stopped piece is enough to look for new gaps, and with no pieces at all the
        // board is treated as stopped.
        if(fallingPieces.size() != 0) {
          anySettled = false;
          Enumeration pieces = fallingPieces.elements();
          while(pieces.hasMoreElements()) {
            FallingPiece piece = (FallingPiece)pieces.nextElement();
            if(!piece.isFalling()) {
              anySettled = true;
              break;
            }
          }
        } else {
          anySettled = true;
        }

        boolean allStatic = anySettled;
        if(anySettled) {
          // drop columns that still have gaps
          for(int x = 0; x < 8; x++) {
            // findFreeRow never returns 0, so this test catches every column that has a piece
            // above a gap.
            if(findFreeRow(x) > 0) {
              dropColumn(x);
              allStatic = false;
            }
          }
        }

        // see if that causes stuff to match
        resolvingChain = true;
        // Cascades are checked only when nothing new started falling. Otherwise the short-circuit
        // skips resolveMatches, and resolvingChain is simply reset.
        if(allStatic && resolveMatches(true)) {
          resolvingChain = false;
          for(int y = 0; y < ROWS; y++) {
            for(int x = 0; x < 8; x++) {
              settleCell(x, y);
            }
          }
          waitForEffects();
        } else {
          resolvingChain = false;
          Enumeration pieces = fallingPieces.elements();
          boolean isFalling = false;
          while(pieces.hasMoreElements()) {
            FallingPiece piece = (FallingPiece)pieces.nextElement();
            if(piece.isFalling()) {
              isFalling = true;
              break;
            }
          }
          // Once nothing is falling and nothing matched, the move is over. State 5 first saves,
          // which also levels up, and both cases then check for moves.
          if(!isFalling) {
            switch(state) {
              case 5:
                saveGame();
                checkBoardState();
                break;

              default:
                checkBoardState();
                break;
            }
          }
        }
        // Remove pieces that have settled
        removedPieces.removeAllElements();
        // Stopped pieces are collected first and removed afterwards, because removing from a
        // Vector while enumerating it shifts the elements and skips the next one.
        Enumeration pieces = fallingPieces.elements();
        while(pieces.hasMoreElements()) {
          FallingPiece piece = (FallingPiece)pieces.nextElement();
          if(!piece.isFalling()) {
            removedPieces.addElement(piece);
          }
        }
        Enumeration settled = removedPieces.elements();
        while(settled.hasMoreElements()) {
          fallingPieces.removeElement(settled.nextElement());
        }
      }
      break;

    case 6:
      // Every 6 ticks, one more visible row, from the bottom up, is erased and set to 7. After
      // VISIBLE_ROWS rows, state 7 starts.
      if(((GameCanvas)resources).everyTicks(6)) {
        for(int x = 0; x < 8; x++) {
          clearCell(x, fillRow);
          grid[x][fillRow] = 7;
        }

        fillRow++;
        if(fillRow == VISIBLE_ROWS) {
          fillRow = 0;
          state = 7;
          fillRow = 0;
        }
        drawGrid();
      }
      break;

    case 7:
      {
        // Each tick clears one occupied cell with a glow, scanning forward from a random start
        // until a filled cell is found.
        int randX = GameCanvas.random(8);
        int randY = GameCanvas.random(VISIBLE_ROWS);
        // checked counts row wraps, so the scan gives up after 8 * VISIBLE_ROWS of them and shows
        // the game-over message.
        int checked = 0;
        while(grid[randX][randY] < 0 && checked < 8 * VISIBLE_ROWS) {
          if(++randX == 8) {
            randX = 0;
            randY = (randY + 1) % VISIBLE_ROWS;
            checked++;
          }
        }
        if(checked == 8 * VISIBLE_ROWS) {
          state = 8;
          showMessage(resources.getText("G_GAME_OVER"), (short)4, 48);
        } else {
          clearCell(randX, randY);
          spawnGlow(randX, randY);
          // Pins the counter so the glow's completion event can never bring it to zero, which
          // would start onEffectsDone's column drop while the board is being emptied for game over.
          pendingAnimations = Integer.MAX_VALUE;
        }
      }
      break;
  }
  return true;
}

/**
 * Turns one mark into its effect and clears the mark. Plus cells first add 5 or 10 to the time.
 * Bomb-blast marks glow, run and depth marks sparkle, missile marks fire, new-power-up marks flash
 * and replace the cell with a bomb or missile, and anything else flashes. Every branch spawns at
 * least one counted effect, which lets waitForEffects finish.
 */
private void settleCell(int x, int y) {
  if(pendingGrid[x][y] >= 0) {
    if(grid[x][y] >= 22 && grid[x][y] <= 27) {
      addTime(5);
      // Show the +5 sprite
      Actor sparkActor = new Actor(blueBallSprite);
      positionActor(sparkActor, x, y);
      attachShake(sparkActor);
      rootGroup.add(sparkActor);
    } else if(grid[x][y] >= 28 && grid[x][y] <= 33) {
      addTime(10);
      // Show the +10 sprite
      Actor sparkActor = new Actor(yellowBallSprite);
      positionActor(sparkActor, x, y);
      attachShake(sparkActor);
      rootGroup.add(sparkActor);
    }

    if(pendingGrid[x][y] >= 10 && pendingGrid[x][y] <= 15) {
      clearCell(x, y);
      spawnGlow(x, y);
    } else if(pendingGrid[x][y] >= 34 && pendingGrid[x][y] <= 39) {
      clearCell(x, y);
      spawnSparkle(x, y);
    } else if(pendingGrid[x][y] >= 16 && pendingGrid[x][y] <= 21 ||
        grid[x][y] >= 16 && grid[x][y] <= 21 && pendingGrid[x][y] >= 40) {
      // A missile cell also fires when it carries a new-power-up mark; the power-up then takes the
      // cell that fireMissiles just cleared.
      fireMissiles(x, y);
      // A new power-up replaces the missile cell
      if(pendingGrid[x][y] >= 46 && pendingGrid[x][y] <= 51) {
        markMissile(x, y, pendingGrid[x][y] - 46);
      } else if(pendingGrid[x][y] >= 40 && pendingGrid[x][y] <= 45) {
        markBomb(x, y, pendingGrid[x][y] - 40);
      }
    } else if(pendingGrid[x][y] >= 40 && pendingGrid[x][y] <= 45) {
      spawnFlash(x, y);
      clearCell(x, y);
      markBomb(x, y, pendingGrid[x][y] - 40);
    } else if(pendingGrid[x][y] >= 46 && pendingGrid[x][y] <= 51) {
      spawnFlash(x, y);
      clearCell(x, y);
      markMissile(x, y, pendingGrid[x][y] - 46);
    } else {
      clearCell(x, y);
      spawnFlash(x, y);
    }
    pendingGrid[x][y] = -1;
  }
}

/**
 * Converts seconds to time-bar steps. One step passes every dropSpeed ticks, so the bonus is
 * seconds * TICKS_PER_SECOND / dropSpeed, truncated, and the total is capped at 120.
 */
private void addTime(int timeComboBonus)
{
  System.out.println("Increase time " + timeComboBonus);
  timeLeft += timeComboBonus * GameCanvas.TICKS_PER_SECOND / dropSpeed;
  if(timeLeft > 120) {
    timeLeft = 120;
  }
}

/**
 * moveScore is per move (reset in checkBoardState) and drives the praise messages, at most one
 * per call. score drives the reward goals: crossing a goal grants one item and moves the goal on
 * by its step. levelPoints counts toward the 7000 that triggers the level-up.
 */
private void addScore(int add)
{
  int newMoveScore = moveScore + add;
  int newScore = score + add;
  // Only the first threshold crossed is announced; going from 400 to 1200 in one call shows the
  // first message, not the second.
  if(moveScore < 500 && newMoveScore >= 500) {
    showStatus(resources.getText("M_WELLDONE1"));
  } else if(moveScore < 1000 && newMoveScore >= 1000) {
    showStatus(resources.getText("M_WELLDONE2"));
  } else if(moveScore < 2000 && newMoveScore >= 2000) {
    showStatus(resources.getText("M_WELLDONE3"));
  } else if(moveScore < 3000 && newMoveScore >= 3000) {
    showStatus(resources.getText("M_WELLDONE4"));
  } else if(moveScore < 5000 && newMoveScore >= 5000) {
    showStatus(resources.getText("M_WELLDONE5"));
  } else if(moveScore < 7500 && newMoveScore >= 7500) {
    showStatus(resources.getText("M_WELLDONE6"));
  }

  // Each goal pays at most once per call: a single add of 13000 from 0 grants one item and moves
  // bombGoal to 12000, even though that value is also passed.
  if(score < bombGoal && newScore >= bombGoal) {
    extraBombs++;
    bombGoal += 6000;
  }

  if(score < rowGoal && newScore >= rowGoal) {
    extraRows++;
    rowGoal += 11000;
  }

  if(score < fiveGoal && newScore >= fiveGoal) {
    plusFiveCount++;
    fiveGoal += 1100;
  }

  if(score < tenGoal && newScore >= tenGoal) {
    plusTenCount++;
    tenGoal += 3500;
  }

  score = newScore;
  moveScore = newMoveScore;
  levelPoints += add;
  redrawPending = true;
}

/**
 * Marks one pass of removals and returns whether anything was marked. With reallyDelete false it
 * runs only the row and column match scans. With it true, it then explodes matched bombs, marks
 * matched missiles to fire, clears runs between 6-pieces and explodes depth charges on row 0.
 * Scoring depends on resolvingChain, which callers set beforehand and this method clears.
 */
private boolean resolveMatches(boolean reallyDelete) {
  resetPending();
  boolean foundMatches = false;
  for(int y = 0; y < VISIBLE_ROWS; y++) {
    if(checkRowMatches(y)) {
      foundMatches = true;
    }
  }

  boolean foundColumns = false;
  for(int x = 0; x < 8; x++) {
    if(checkColumnMatches(x)) {
      foundColumns = true;
    }
  }
  if(foundColumns) {
    foundMatches = true;
  }

  if(!reallyDelete) {
    resolvingChain = false;
    return foundMatches;
  }

  boolean foundBombs = false;
  for(int y = 0; y < VISIBLE_ROWS; y++) {
    for(int x = 0; x < 8; x++) {
      // A bomb explodes when a match marked it with its colour or it carries a new-power-up mark;
      // marks 6 to 39 mean it was already handled.
      if(grid[x][y] >= 10 &&
          grid[x][y] <= 15 &&
          pendingGrid[x][y] >= 0 &&
          (pendingGrid[x][y] < 6 || pendingGrid[x][y] >= 40))
      {
        foundBombs = true;
        explodeBomb(x, y);
      }
    }
  }

  if(foundBombs) {
    foundMatches = true;
  }

  boolean foundMissiles = false;
  for(int y = 0; y < VISIBLE_ROWS; y++) {
    for(int x = 0; x < 8; x++) {
      if(grid[x][y] >= 16 &&
          grid[x][y] <= 21 &&
          pendingGrid[x][y] >= 0)
      {
        foundMissiles = true;
        // A new-power-up mark on a missile is kept, so settleCell fires the missile and then
        // places the power-up.
        if(pendingGrid[x][y] < 40) {
          pendingGrid[x][y] = grid[x][y];
        }
      }
    }
  }

  if(foundMissiles) {
    foundMatches = true;
  }

  boolean foundRuns = false;
  for(int row = 0; row < VISIBLE_ROWS; row++) {
    if(clearRowRun(0, row)) {
      foundRuns = true;
    }
  }

  for(int col = 0; col < 8; col++) {
    if(clearColumnRun(col, 0)) {
      foundRuns = true;
    }
  }

  if(foundRuns) {
    foundMatches = true;
  }

  boolean foundDepth = false;
  for(int x = 0; x < 8; x++) {
    // Depth charges go off by themselves only on the bottom row.
    if(grid[x][0] == 9) {
      explodeDepth(x, 0);
      foundDepth = true;
    }
  }

  if(foundDepth) {
    foundMatches = true;
  }

  resolvingChain = false;
  return foundMatches;
}

/**
 * Scans the whole of column x and row y, marking pendingGrid as a side effect.
 */
private boolean hasMatch(int x, int y)
{
  if(checkColumnMatches(x)) {
    return true;
  }
  if(checkRowMatches(y)) {
    return true;
  }
  return false;
}

/**
 * Clears the four diagonals through the cell, and on row 0 the whole row, for 1000 points plus
 * scoreFor of each cell it marks; two plain cells on the diagonals give 1050. The cell is marked
 * and emptied first, so the diagonal loops, which all start on it, skip it and it never re-enters
 * itself. Bombs and other depth charges met on a diagonal explode in turn.
 */
private final void explodeDepth(int x, int y) {
  System.out.println("Actually Exploding depthcharge at " + x + "," + y);
  int points = 1000;
  pendingGrid[x][y] = grid[x][y];
  grid[x][y] = -1;
  // On the bottom row the whole row is cleared
  if(y == 0) {
    for(int xx = 0; xx < 8; xx++) {
      if(grid[xx][y] >= 10 && grid[xx][y] <= 15 && pendingGrid[xx][y] < 0) {
        explodeBomb(xx, y);
      } else if(pendingGrid[xx][y] < 0) {
        points += scoreFor(grid[xx][y]);
        if(grid[xx][y] < 6) {
          pendingGrid[xx][y] = (byte)(cellColour(xx, y) + 34);
        } else {
          pendingGrid[xx][y] = grid[xx][y];
        }
      }
    }
  }

  // Diagonal up and right
  int xx = x;
  int yy = y;
  while(xx < 8 && yy < VISIBLE_ROWS) {
    if(grid[xx][yy] >= 10 && grid[xx][yy] <= 15 && pendingGrid[xx][yy] < 0) {
      explodeBomb(xx, yy);
    } else if(grid[xx][yy] == 9 && pendingGrid[xx][yy] < 0) {
      explodeDepth(xx, yy);
    } else if(pendingGrid[xx][yy] < 0) {
      points += scoreFor(grid[xx][yy]);
      if(grid[xx][yy] < 6) {
        pendingGrid[xx][yy] = (byte)(cellColour(xx, yy) + 34);
      } else {
        pendingGrid[xx][yy] = grid[xx][yy];
      }
    }
    yy++;
    xx++;
  }

  // Diagonal up and left
  xx = x;
  yy = y;
  while(xx >= 0 && yy < VISIBLE_ROWS) {
    if(grid[xx][yy] >= 10 && grid[xx][yy] <= 15 && pendingGrid[xx][yy] < 0) {
      explodeBomb(xx, yy);
    } else if(grid[xx][yy] == 9 && pendingGrid[xx][yy] < 0) {
      explodeDepth(xx, yy);
    } else if(pendingGrid[xx][yy] < 0) {
      points += scoreFor(grid[xx][yy]);
      if(grid[xx][yy] < 6) {
        pendingGrid[xx][yy] = (byte)(cellColour(xx, yy) + 34);
      } else {
        pendingGrid[xx][yy] = grid[xx][yy];
      }
    }
    yy++;
    xx--;
  }

  // Diagonal down and right
  xx = x;
  yy = y;
  while(xx < 8 && yy >= 0) {
    if(grid[xx][yy] >= 10 && grid[xx][yy] <= 15 && pendingGrid[xx][yy] < 0) {
      explodeBomb(xx, yy);
    } else if(grid[xx][yy] == 9 && pendingGrid[xx][yy] < 0) {
      explodeDepth(xx, yy);
    } else if(pendingGrid[xx][yy] < 0) {
      points += scoreFor(grid[xx][yy]);
      if(grid[xx][yy] < 6) {
        pendingGrid[xx][yy] = (byte)(cellColour(xx, yy) + 34);
      } else {
        pendingGrid[xx][yy] = grid[xx][yy];
      }
    }
    yy--;
    xx++;
  }

  // Diagonal down and left
  xx = x;
  yy = y;
  while(xx >= 0 && yy >= 0) {
    if(grid[xx][yy] >= 10 && grid[xx][yy] <= 15 && pendingGrid[xx][yy] < 0) {
      explodeBomb(xx, yy);
    } else if(grid[xx][yy] == 9 && pendingGrid[xx][yy] < 0) {
      explodeDepth(xx, yy);
    } else if(pendingGrid[xx][yy] < 0) {
      points += scoreFor(grid[xx][yy]);
      if(grid[xx][yy] < 6) {
        pendingGrid[xx][yy] = (byte)(cellColour(xx, yy) + 34);
      } else {
        pendingGrid[xx][yy] = grid[xx][yy];
      }
    }
    yy--;
    xx--;
  }

  int[] pixelPos = cellToPixel(x, y);
  explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] + tileW / 2, points);
  addScore(points);
}

/**
 * Clears every cell between two 6-pieces on a row, repeating along the row.
 */
private final boolean clearRowRun(int startX, int y) {
  while(startX < 8 && grid[startX][y] != 6) {
    startX++;
  }

  if(startX == 8) {
    return false;
  }

  int runStart = startX;

  startX++;
  while(startX < 8 && grid[startX][y] >= 0 && grid[startX][y] != 6) {
    startX++;
  }

  if(startX == 8) {
    return false;
  }

  // A gap breaks the run; look further along
  if(grid[startX][y] < 0) {
    return clearRowRun(startX, y);
  }

  // For 6, 2, 3, 6 the run scores 100 + 0 + 25 + 25 + 0 = 150, since scoreFor(6) is 0. A missile
  // inside the run adds 25 and is marked to fire.
  int points = 100;
  for(int x = runStart; x <= startX; x++) {
    if(pendingGrid[x][y] < 0 && grid[x][y] >= 10 && grid[x][y] <= 15) {
      explodeBomb(x, y);
    } else if(pendingGrid[x][y] < 0 && grid[x][y] == 9) {
      explodeDepth(x, y);
    } else if(pendingGrid[x][y] < 0 && grid[x][y] >= 16 && grid[x][y] <= 21) {
      pendingGrid[x][y] = grid[x][y];
      points += 25;
    } else if(pendingGrid[x][y] < 0) {
      points += scoreFor(grid[x][y]);
      if(grid[x][y] < 6) {
        pendingGrid[x][y] = (byte)(cellColour(x, y) + 34);
      } else {
        pendingGrid[x][y] = grid[x][y];
      }
    }
  }

  if(resolvingChain) {
    int[] pixelPos = cellToPixel(runStart, y);
    // Show the points in the middle of the run
    explodeAt(pixelPos[0] + (startX - runStart) * tileW / 2 + tileW / 2, pixelPos[1] + tileH / 2, points);
    addScore(points);
  }

  // The closing 6 can open the next run: 6, 2, 6, 1, 6 gives two runs sharing the middle 6, and
  // its mark stops it from scoring twice.
  clearRowRun(startX, y);
  return true;
}

/**
 * Clears every cell between two 6-pieces in a column, repeating up the column.
 */
private final boolean clearColumnRun(int x, int startY) {
  while(startY < VISIBLE_ROWS && grid[x][startY] != 6) {
    startY++;
  }

  if(startY >= VISIBLE_ROWS) {
    return false;
  }

  int runStart = startY;

  startY++;
  while(startY < VISIBLE_ROWS && grid[x][startY] >= 0 && grid[x][startY] != 6) {
    startY++;
  }

  if(startY >= VISIBLE_ROWS) {
    return false;
  }

  // A gap breaks the run; look further up
  if(grid[x][startY] < 0) {
    return clearColumnRun(x, startY);
  }

  int points = 100;
  for(int y = runStart; y <= startY; y++) {
    if(pendingGrid[x][y] < 0 && grid[x][y] >= 10 && grid[x][y] <= 15) {
      explodeBomb(x, y);
    } else if(pendingGrid[x][y] < 0 && grid[x][y] == 9) {
      explodeDepth(x, y);
    } else if(pendingGrid[x][y] < 0 && grid[x][y] >= 16 && grid[x][y] <= 21) {
      pendingGrid[x][y] = grid[x][y];
      points += 25;
    } else if(pendingGrid[x][y] < 0) {
      points += scoreFor(grid[x][y]);
      if(grid[x][y] < 6) {
        pendingGrid[x][y] = (byte)(cellColour(x, y) + 34);
      } else {
        pendingGrid[x][y] = grid[x][y];
      }
    }
  }

  if(resolvingChain) {
    int[] pixelPos = cellToPixel(x, runStart);
    // Show the points in the middle of the run
    explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] - (startY - runStart) * tileH / 2 + tileW / 2, points);
    addScore(points);
  }

  clearColumnRun(x, startY);
  return true;
}

/**
 * Marks the bomb and up to eight visible neighbours, 25 points for each cell not already marked. A
 * plain neighbour gets colour + 10 so settleCell makes it glow, a depth charge explodes, and other
 * cells copy their grid value, so missiles fire and plus cells add time. Each bomb marks itself
 * before visiting neighbours, so a chained bomb never returns to one already exploded. A corner
 * bomb with three plain, unmarked neighbours scores 25 + 75 = 100.
 */
private final void explodeBomb(int x, int y) {
  System.out.println("Explode bomb at " + x + "," + y);
  int points = 0;
  if(pendingGrid[x][y] < 0) {
    points += 25;
  }

  if(pendingGrid[x][y] < 40) {
    pendingGrid[x][y] = grid[x][y];
  } else {
    // With a new-power-up mark the mark is kept and the grid cell is emptied instead, so
    // neighbours no longer see a bomb there and settleCell places the power-up.
    grid[x][y] = -1;
  }

  // Affect the eight neighbouring cells
  for(int dx = -1; dx < 2; dx++) {
    for(int dy = -1; dy < 2; dy++) {
      int nx = x + dx;
      int ny = y + dy;
      boolean inside = nx >= 0 && nx < 8 && ny >= 0 && ny < VISIBLE_ROWS;
      if(!inside || dx == 0 && dy == 0) {
        continue;
      }
      if((pendingGrid[nx][ny] >= 0 && pendingGrid[nx][ny] < 40) ||
          grid[nx][ny] < 10 || grid[nx][ny] > 15)
      {
        if((pendingGrid[nx][ny] >= 0 && pendingGrid[nx][ny] < 40) ||
                grid[nx][ny] < 16 || grid[nx][ny] > 21)
        {
          if(grid[nx][ny] == 9) {
            explodeDepth(nx, ny);
          } else if(grid[nx][ny] >= 0) {
            if(pendingGrid[nx][ny] < 0) {
              points += 25;
            }
            if(grid[nx][ny] < 6 && pendingGrid[nx][ny] < 40) {
              pendingGrid[nx][ny] = (byte)(cellColour(nx, ny) + 10);
            } else if(pendingGrid[nx][ny] < 40) {
              pendingGrid[nx][ny] = grid[nx][ny];
            }
          }
        }
        else if(pendingGrid[nx][ny] < 0) {
          pendingGrid[nx][ny] = grid[nx][ny];
          points += 25;
        } else if(pendingGrid[nx][ny] >= 46 && pendingGrid[nx][ny] <= 51) {
          grid[nx][ny] = 16;
        }
      } else {
        // chain into a neighbouring bomb
        explodeBomb(nx, ny);
      }
    }
  }
  int[] pixelPos = cellToPixel(x, y);
  explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] + tileW / 2, points);
  addScore(points);
}

/**
 * Gives 250 for 7 and 9, 0 for 6, 10 and empty cells, and 25 for any other value of 0 or more.
 */
private static int scoreFor(int cellType)
{
  switch(cellType)
  {
    case 6:
    case 10:
      break;

    case 7:
      return 250;

    case 8:
      return 25;

    case 9:
      return 250;

    default:
      if(cellType >= 0)
        return 25;
      break;
  }
  return 0;
}

/**
 * Marks each run of three or more same-coloured cells in row y, with 8 acting as a wildcard, and
 * reports whether any was found. Colours come from cellColour, so bombs, missiles and plus cells
 * match by base colour, while 6, 7 and 9 break runs. While resolvingChain is set, a run of n
 * scores n * n * 25 (3 gives 225, 5 gives 625), and runs of exactly 4 or 5 leave a new bomb or
 * missile mark.
 */
private final boolean checkRowMatches(int y) {
  boolean foundMatches = false;
  int startX = 0;
  while(startX < 8) {
    byte current = cellColour(startX, y);
    int matchCount = 0;
    // 8 pieces match any colour
    while(startX < 8 && grid[startX][y] == 8) {
      // A run that starts with wildcards takes its colour from the first non-8 cell. A row ending
      // in 8s reads -1 past the edge and makes no run from them.
      startX++;
      matchCount++;
      current = cellColour(startX, y);
    }

    if(isPieceColour(current)) {
      for(; startX < 8 && (cellColour(startX, y) == current || grid[startX][y] == 8); startX++) {
        matchCount++;
      }

      if(matchCount >= 3) {
        foundMatches = true;
        for(int i = 1; i <= matchCount; i++) {
          pendingGrid[startX - i][y] = current;
        }

        // Points, flash and power-ups only while resolving a chain
        if(resolvingChain) {
          int points = matchCount * matchCount * 25;
          int[] pixelPos = cellToPixel(startX, y);
          explodeAt(pixelPos[0] - matchCount * tileW / 2, pixelPos[1] + tileH / 2, points);
          addScore(points);
          // A run of 4 makes a bomb, preferably on the swapped cell
          if(matchCount == 4) {
            boolean placed = false;
            for(int i = 1; i <= matchCount; i++) {
              // The power-up goes on each run cell whose column and row match those of the swap's
              // two cells; during cascades these fields still hold the last swap. When none match,
              // it goes on the third cell of a 4-run or the middle of a 5-run.
              if((startX - i == swapTargetX || startX - i == cursorX) && (y == swapTargetY || y == cursorY)) {
                placed = true;
                pendingGrid[startX - i][y] = (byte)(current + 40);
              }
            }
            if(!placed) {
              pendingGrid[startX - 2][y] = (byte)(current + 40);
            }
          } else if(matchCount == 5) {
            // A run of 5 makes a missile
            boolean placed = false;
            for(int i = 1; i <= matchCount; i++) {
              if((startX - i == swapTargetX || startX - i == cursorX) && (y == swapTargetY || y == cursorY)) {
                placed = true;
                pendingGrid[startX - i][y] = (byte)(current + 46);
              }
            }
            if(!placed) {
              pendingGrid[startX - 3][y] = (byte)(current + 46);
            }
          }
        }
      }

      // Trailing wildcards may start the next run
      while(startX > 0 && grid[startX - 1][y] == 8) {
        // For 1, 1, 8, 2, 2 the first run ends at the 8, and the scan backs up onto it, so 8, 2, 2
        // forms a second run.
        startX--;
      }
      continue;
    }
    startX++;
  }
  return foundMatches;
}

/**
 * The same scan as checkRowMatches, run up column x over the visible rows. The popup is placed
 * from the cell just above the run, moved down by half the run plus one tile.
 */
private final boolean checkColumnMatches(int x) {
  int startY = 0;
  boolean foundMatches = false;
  while(startY < VISIBLE_ROWS) {
    byte current = cellColour(x, startY);
    int matchCount = 0;
    // 8 pieces match any colour
    while(startY < VISIBLE_ROWS && grid[x][startY] == 8) {
      startY++;
      matchCount++;
      current = cellColour(x, startY);
    }
    if(isPieceColour(current)) {
      for(; startY < VISIBLE_ROWS && (cellColour(x, startY) == current || grid[x][startY] == 8); startY++) {
        matchCount++;
      }
      if(matchCount >= 3) {
        foundMatches = true;
        for(int n = 1; n <= matchCount; n++) {
          pendingGrid[x][startY - n] = current;
        }

        // Points, flash and power-ups only while resolving a chain
        if(resolvingChain) {
          int points = matchCount * matchCount * 25;
          int[] pixelPos = cellToPixel(x, startY);
          explodeAt(pixelPos[0] + tileW / 2, pixelPos[1] + matchCount * tileH / 2 + tileH, points);
          addScore(points);
          // A run of 4 makes a bomb, preferably on the swapped cell
          if(matchCount == 4) {
            boolean placed = false;
            for(int n = 1; n <= matchCount; n++) {
              if((startY - n == swapTargetY || startY - n == cursorY) && (x == swapTargetX || x == cursorX)) {
                placed = true;
                pendingGrid[x][startY - n] = (byte)(current + 40);
              }
            }
            if(!placed) {
              pendingGrid[x][startY - 2] = (byte)(current + 40);
            }
          } else if(matchCount == 5) {
            // A run of 5 makes a missile
            boolean placed = false;
            for(int n = 1; n <= matchCount; n++) {
              if((startY - n == swapTargetY || startY - n == cursorY) && (x == swapTargetX || x == cursorX)) {
                placed = true;
                pendingGrid[x][startY - n] = (byte)(current + 46);
              }
            }
            if(!placed) {
              pendingGrid[x][startY - 3] = (byte)(current + 46);
            }
            System.out.println("Added missile");
          }
        }
      }

      // Trailing wildcards may start the next run
      while(startY > 0 && grid[x][startY - 1] == 8) {
        startY--;
      }
      continue;
    }
    startY++;
  }

  return foundMatches;
}

/**
 * Covers all ROWS rows, hidden ones included, while the match scans stop at VISIBLE_ROWS.
 */
private static boolean inBounds(int x, int y){
  if(x >= 0 && x < 8 && y >= 0 && y < ROWS) {
    return true;
  }
  return false;
}

/**
 * True for 0 to 5 and for 10 and above. cellColour turns specials into 0 to 5, so in practice this
 * rejects -1 and the raw values 6 to 9.
 */
private static boolean isPieceColour(int colour) {
  if(colour >= 0 && (colour < 6 || colour >= 10)) {
    return true;
  }
  return false;
}

/**
 * Spawns a points popup at a pixel position using the digit labels. It is not counted in
 * pendingAnimations, so effects never wait for it.
 */
private final Actor explodeAt(int x, int y, int points) {
  Explosion explosion = new Explosion(x, y, 4, digitSprites);
  explosion.setMode(1);
  explosion.setStyle(2);
  explosion.lifetime = Integer.MAX_VALUE;
  explosion.setScore(points);
  explosion.setTimeout((short)32767);
  explosion.setFlag(1024, true);
  addActor(explosion);
  attachShake(explosion);
  return explosion;
}

/**
 * Gives an actor a scale tween that ends with event 10 and sets attrs[2] to 2, which onEvent
 * passes to Screen and onTweenFinished ignores.
 */
public final void attachShake(Actor host) {
  Tween scaleUp = new ScaleTween(host, 16);
  scaleUp.set(Tween.STEP, 0 - unit / 3);
  scaleUp.set(10220222, 0);
  scaleUp.set(Tween.EVENT, 10);
  host.setTween(scaleUp);
  host.setBounds(0, 0 - unit, Display.width, 32767);
  host.setAlign((byte)19);
  host.attrs[2] = 2;
}

/**
 * Every press restarts the hold-repeat delay. In state 1 the arrows move the cursor, wrapping at
 * the edges, and fire selects the cell by entering state 9. In state 9 an arrow picks the
 * neighbour to swap with and is ignored at the board edge; fire cancels through checkBoardState,
 * which restarts the hint timer.
 */
public final void keyPressed(int keyCode) {
  lastInputTime = System.currentTimeMillis();
  lastRepeatTime = 0L;

  int action = resources.getGameAction(keyCode);

  switch(state) {
    case 1:
      switch(action) {
        case Canvas.UP:
          moveCursorDown();
          break;

        case Canvas.LEFT:
          moveCursorLeft();
          break;

        case Canvas.RIGHT:
          moveCursorRight();
          break;

        case Canvas.DOWN:
          moveCursorUp();
          break;

        case Canvas.FIRE:
          state = 9;
          if(hintGroup != null) {
            hintGroup.remove();
          }
          cursorGroup.hide();
          selectGroup.blink(Display.blinkRate);
          break;

        default:
          break;
      }
      return;

    case 9:
      switch(action) {
        case Canvas.UP:
          if(cursorY != VISIBLE_ROWS - 1) {
            swapTargetY = cursorY + 1;
            swapTargetX = cursorX;
            selectGroup.hide();
            startSwap();
          }
          return;

        case Canvas.LEFT:
          if(cursorX != 0) {
            swapTargetX = cursorX - 1;
            swapTargetY = cursorY;
            selectGroup.hide();
            startSwap();
          }
          return;

        case Canvas.RIGHT:
          if(cursorX != 7) {
            swapTargetX = cursorX + 1;
            swapTargetY = cursorY;
            selectGroup.hide();
            startSwap();
          }
          return;

        case Canvas.DOWN:
          if(cursorY != 0) {
            swapTargetY = cursorY - 1;
            swapTargetX = cursorX;
            selectGroup.hide();
            startSwap();
          }
          return;

        case Canvas.FIRE:
          selectGroup.hide();
          checkBoardState();
          break;

        default:
          break;
      }
      break;

    default:
      break;
  }
}

private final void moveCursorLeft() {
  cursorX--;
  if(cursorX < 0) {
    cursorX = 7;
  }
  updateCursor();
}

private final void moveCursorRight() {
  cursorX++;
  if(cursorX == 8) {
    cursorX = 0;
  }
  updateCursor();
}

/**
 * Raises the row, which is higher on screen, wrapping from the top row back to row 0.
 */
private final void moveCursorDown() {
  cursorY++;
  if(cursorY == VISIBLE_ROWS) {
    cursorY = 0;
  }
  updateCursor();
}

/**
 * Lowers the row, which is lower on screen, wrapping from row 0 to the top row.
 */
private final void moveCursorUp() {
  cursorY--;
  if(cursorY < 0) {
    cursorY = VISIBLE_ROWS - 1;
  }
  updateCursor();
}

/**
 * Pausing erases the pieces from the board image; resuming repaints them unless the screen is
 * closed, then restarts the theme.
 */
public final void setPaused(boolean paused) {
  super.setPaused(paused);
  if(paused) {
    redrawAll();
    return;
  }
  if(state != CLOSED) {
    drawGrid();
  }
  playTheme();
}

/**
 * Not interruptible during the swap and swap-back slides, whose ending work in onTweenFinished
 * must run.
 */
public final boolean isInterruptible() {
  switch(state)
  {
    case 10:
    case 11:
      return false;
    default:
      return true;
  }
}

public final void keyReleased(int keyCode) {
  resources.getGameAction(keyCode);
}

public final void loadSounds() {
  themeId = resources.loadSound("theme");
  levelClearSound = resources.loadSound("levelclear");
  levelFailSound = resources.loadSound("levelfail");
  gameOverSound = resources.loadSound("gameover");
}

/**
 * Reports 0 when the screen is closed or in state -1.
 */
public final int getScore() {
  if(state != CLOSED && state != -1) {
    return score;
  }
  return 0;
}

public final void playTheme() {
  if(state == CLOSED) {
    return;
  }
  Display.playSound(themeId, 0);
}

public final boolean onBack() {
  close();
  return false;
}

public final Rect getMenuRect() {
  return resources.createRect(Screen.originX, getBounds()[1] - Screen.overscan, Display.width, Display.height + Screen.overscan);
}

/**
 * Code 1 performs the hinted swap from lastCursorX, lastCursorY towards hintX, hintY; code 2 hides
 * the status message; code 3 shows the hint arrows.
 */
public final void onTimer(Actor timer, int code) {
  switch(code) {
    case 1:
      cursorX = lastCursorX;
      cursorY = lastCursorY;
      swapTargetX = hintX;
      swapTargetY = hintY;
      updateCursor();
      startSwap();
      break;

    case 2:
      messageActor.hide();
      redrawPending = true;
      return;

    case 3:
      findHint(true);
      return;

    default:
      break;
  }
}

public final boolean onActorMoved(Actor animator) {
  switch(animator.attrs[2]) {
    case 12:
      {
        // Find the cell under the missile
        int layerX = animator.pos[0] - boardOffsetX;
        int layerY = boardBottom - animator.pos[1];
        if(layerX < 0 && layerX > 0 - (tileW + cellSize)) {
          cellBuffer[0] = -1;
        } else {
          cellBuffer[0] = layerX / (tileW + cellSize);
        }

        if(layerY < 0 && layerY > 0 - (tileH + cellSize)) {
          cellBuffer[1] = -1;
        } else {
          cellBuffer[1] = layerY / (tileH + cellSize);
        }

        int x = cellBuffer[0];
        int y = cellBuffer[1];
        if(x != animator.getValue(0) && inBounds(x, y) && grid[x][y] >= 0) {
          byte cellType;
          // A bomb or depth charge hit by a missile explodes at once and is settled on the spot;
          // the missile stays counted until its tween ends.
          if((cellType = grid[x][y]) >= 10 && cellType <= 15 || cellType == 9) {
            resetPending();

            if(cellType == 9) {
              explodeDepth(x, y);
            } else {
              explodeBomb(x, y);
            }

            for(int py = 0; py < ROWS; py++) {
              for(int px = 0; px < 8; px++) {
                settleCell(px, py);
              }
            }
          } else {
            // Any other occupied cell is cleared with a sparkle for 25 points, and plus cells add
            // their time first.
            if(grid[x][y] >= 22 && grid[x][y] <= 27) {
              addTime(5);
              // Show the +5 sprite
              Actor sparkActor = new Actor(blueBallSprite);
              positionActor(sparkActor, x, y);
              attachShake(sparkActor);
              rootGroup.add(sparkActor);
            } else if(grid[x][y] >= 28 && grid[x][y] <= 33) {
              addTime(10);
              // Show the +10 sprite
              Actor sparkActor = new Actor(yellowBallSprite);
              positionActor(sparkActor, x, y);
              attachShake(sparkActor);
              rootGroup.add(sparkActor);
            }
            clearCell(x, y);
            spawnSparkle(x, y);

            int[] pixelPos = cellToPixel(x, y);
            explodeAt(pixelPos[0] + (tileW + cellSize) / 2, pixelPos[1] + (tileW + cellSize) / 2, 25);
            addScore(25);
          }
        }
        return true;
      }

    default:
      return true;
  }
}

/**
 * Case 10 ends a swap in state 10 or a swap-back in state 11; case 12 ends one half of a missile.
 */
public final boolean onTweenFinished(Actor animator, int key, int event) {
  switch(animator.attrs[2]) {
    case 10:
      switch(state) {
        // The swap animation finished: keep it if it made a match
        case 10:
        {
          // The grid is swapped only now, after the slide, and then tested with
          // resolveMatches(false).
          swapCells(cursorX, cursorY, swapTargetX, swapTargetY);

          // When the last check found no move, the swap is kept without a match test.
          if(!hasMoves) {
            animator.remove();
            ((Actor)animator.link).remove();
            drawCell(swapTargetX, swapTargetY);
            drawCell(cursorX, cursorY);
            checkBoardState();
            return true;
          }

          if(resolveMatches(false)) {
            animator.remove();
            ((Actor)animator.link).remove();
            drawCell(swapTargetX, swapTargetY);
            drawCell(cursorX, cursorY);
            // resolveMatches(true) resets the marks and marks again, this time scoring and placing
            // power-ups near the swapped cells.
            resolvingChain = true;
            resolveMatches(true);
            // Every mark is settled at once so all effects start together. waitForEffects then
            // waits for them.
            for(int y = 0; y < ROWS; y++) {
              for(int x = 0; x < 8; x++) {
                settleCell(x, y);
              }
            }
            waitForEffects();
            break;
          }

          // No match: swap back
          swapCells(cursorX, cursorY, swapTargetX, swapTargetY);
          int otherX = ((Actor)animator.link).pos[0];
          int otherY = ((Actor)animator.link).pos[1];
          int animatorX = animator.pos[0];
          int animatorY = animator.pos[1];
          Actor other = (Actor)animator.link;
          state = 11;
          animateSwap(other, animator);
          ((Actor)animator.link).pos[0] = otherX;
          ((Actor)animator.link).pos[1] = otherY;
          animator.pos[0] = animatorX;
          animator.pos[1] = animatorY;
          break;
        }

        // The swap-back finished: clean up
        case 11:
          animator.remove();
          ((Actor)animator.link).remove();
          drawCell(swapTargetX, swapTargetY);
          drawCell(cursorX, cursorY);
          checkBoardState();
          break;

        default:
          break;
      }
      return true;

    case 12:
      switch(event) {
        case 10:
          // The spent missile counts down once, and clearing its listener stops it from raising
          // further moves or finishes on this screen.
          pendingAnimations--;
          animator.setTimeout((short)1);
          animator.listener = null;
          if(pendingAnimations == 0) {
            onEffectsDone();
          }
          return true;

        default:
          return true;
      }

    default:
      break;
  }
  return true;
}

/**
 * A held key repeats first 250 ms after the press, then every 100 ms: pressed at 0, it repeats at
 * about 250, 350 and 450.
 */
private boolean canRepeat() {
  long now = System.currentTimeMillis();
  if(lastRepeatTime == 0L && now - lastInputTime >= 250L) {
    lastRepeatTime = now;
    return true;
  }
  if(lastRepeatTime > 0L && now - lastRepeatTime >= 100L) {
    lastRepeatTime = now;
    return true;
  }
  return false;
}
}
