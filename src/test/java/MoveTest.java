/*
 * Plays moves through the harness on boards built by Game.plain and Game.lineUp, then checks grid,
 * state and score after ticks. Cleared cells read -1 straight after a swap and are filled again by
 * the time settle returns. Special cells (11 bomb, 17 missile, 9 depth charge, 6, and 23 and 29
 * for added time) are written straight into the grid. emptyRow and copy are shared with the other
 * test classes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The moves a player makes on the board, through keys and ticks of the canvas.
 */
public class MoveTest {
  @Test
  public void cursorMovesAndWrapsAtTheEdges() {
    GridScreen screen = Game.newGame();
    // Five left presses land on column 7. With the start at column 4, the fifth press goes past 0
    // and wraps.
    Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
    assertEquals(7, Game.getInt(screen, "cursorX"));
    Game.press(Game.RIGHT);
    assertEquals(0, Game.getInt(screen, "cursorX"));
    // UP raises cursorY, so four presses wrap it to 0, and DOWN from 0 wraps it to 7.
    Game.press(Game.UP, Game.UP, Game.UP, Game.UP);
    assertEquals(0, Game.getInt(screen, "cursorY"));
    Game.press(Game.DOWN);
    assertEquals(7, Game.getInt(screen, "cursorY"));
  }

  @Test
  public void swapThatMakesARunScoresAndRefillsTheBoard() {
    GridScreen screen = Game.newGame();
    Game.lineUp(screen, 0, 1, 1);
    Game.swap(Game.UP);
    // Straight after the swap, the run's ends at (0, 0) and (2, 0) are cleared.
    assertEquals(-1, screen.grid[0][0]);
    assertEquals(-1, screen.grid[2][0]);
    Game.settle();
    // A run of three scores (5 × 3)² = 225.
    assertEquals(225, screen.getScore());
    assertEquals("0000225", ((Label)Game.get(screen, "scoreValueLabel")).text);
    assertFalse(Game.hasHole(screen));
    // The 5 that went down to (2, 1) falls back into the cleared (2, 0).
    assertEquals(5, screen.grid[2][0]);
  }

  @Test
  public void swapThatMakesNoRunIsUndone() {
    GridScreen screen = Game.newGame();
    Game.plain(screen);
    // These 1s give the board a move, while the swap tried at (3, 3) makes no run.
    screen.grid[0][0] = 1;
    screen.grid[1][0] = 1;
    screen.grid[2][1] = 1;
    byte[][] before = copy(screen.grid);
    Game.moveTo(3, 3);
    Game.swap(Game.RIGHT);
    // State 11 shows the swap being reversed; once settled, the grid equals the copy and the score
    // stays 0.
    assertEquals(11, screen.state);
    Game.settle();
    assertArrayEquals(before, screen.grid);
    assertEquals(0, screen.getScore());
  }

  @Test
  public void secondFireCancelsTheSelection() {
    GridScreen screen = Game.newGame();
    Game.press(Game.FIRE);
    // FIRE alone gives state 9. A second FIRE returns to state 1, and the LEFT that follows moves
    // the cursor to column 3.
    assertEquals(9, screen.state);
    Game.press(Game.FIRE, Game.LEFT);
    assertEquals(1, screen.state);
    assertEquals(3, Game.getInt(screen, "cursorX"));
  }

  @Test
  public void runOfFourLeavesABombThatClearsItsNeighbours() {
    GridScreen screen = Game.newGame();
    Game.lineUp(screen, 0, 1, 1, 1, 1);
    Game.swap(Game.UP);
    // Row 0 is 1,1,5,1 and the swap brings the 1 from (2, 1) up, making four 1s. The run leaves a
    // bomb (11) where the swapped piece landed.
    assertEquals(11, screen.grid[2][0]);
    Game.settle();

    // The bomb at (0, 3) joins the run 11,1,1. Its neighbours in columns 0 and 1 of rows 2 to 4
    // clear, along with the run cell (2, 3), while (2, 2) and (2, 4) stay.
    Game.lineUp(screen, 3, 11, 1);
    Game.swap(Game.UP);
    for(int x = 0; x < 3; x++) {
      for(int y = 2; y < 5; y++) {
        assertEquals(x + "," + y, x < 2 || y == 3, screen.grid[x][y] == -1);
      }
    }
  }

  @Test
  public void runOfFiveLeavesAMissileThatClearsItsRow() {
    GridScreen screen = Game.newGame();
    Game.lineUp(screen, 0, 1, 1, 1, 1, 1);
    Game.swap(Game.UP);
    assertEquals(17, screen.grid[2][0]);
    Game.settle();

    Game.lineUp(screen, 3, 17, 1);
    Game.swap(Game.UP);
    boolean rowEmpty = false;
    // Checks on every tick while state is 3, since the cleared row may be refilled before the
    // state ends.
    while(screen.state == 3) {
      Game.ticks(1);
      rowEmpty |= emptyRow(screen, 3);
    }
    assertTrue(rowEmpty);
    Game.settle();
    assertFalse(Game.hasHole(screen));
  }

  @Test
  public void bombAndMissileInARunOnTheTopRowGoOff() {
    GridScreen screen = Game.newGame();
    // Swapping DOWN from (2, top) brings the 1 from (2, top - 1) up into the top row, beside the
    // 11 and the 1 already there.
    int top = GridScreen.VISIBLE_ROWS - 1;
    Game.plain(screen);
    screen.grid[0][top] = 11;
    screen.grid[1][top] = 1;
    screen.grid[2][top - 1] = 1;
    Game.moveTo(2, top);
    Game.swap(Game.DOWN);
    // The cells below the bomb, in the row under the top row, are cleared.
    assertEquals(-1, screen.grid[0][top - 1]);
    assertEquals(-1, screen.grid[1][top - 1]);
    Game.settle();

    Game.plain(screen);
    screen.grid[0][top] = 17;
    screen.grid[1][top] = 1;
    screen.grid[2][top - 1] = 1;
    Game.swap(Game.DOWN);
    boolean rowEmpty = false;
    while(screen.state == 3) {
      Game.ticks(1);
      rowEmpty |= emptyRow(screen, top);
    }
    assertTrue(rowEmpty);
  }

  @Test
  public void runBetweenSixesAndADepthChargeClearTheirCells() {
    GridScreen screen = Game.newGame();
    // The run forms on row 6, with 6s written at (1, 4) and (5, 4) and a depth charge at (3, 0).
    // The score totals 225 + 175 + 1350 = 1750.
    Game.lineUp(screen, 6, 1, 1);
    screen.grid[1][4] = 6;
    screen.grid[5][4] = 6;
    screen.grid[3][0] = 9;
    Game.swap(Game.UP);
    for(int x = 1; x <= 5; x++) {
      assertEquals(-1, screen.grid[x][4]);
    }
    assertTrue(emptyRow(screen, 0));
    assertEquals(-1, screen.grid[0][3]);
    assertEquals(-1, screen.grid[7][4]);
    // the run, the six-to-six run with its three colours, the depth charge with the rest of its
    // row and its seven diagonal cells
    assertEquals(225 + (100 + 3 * 25) + (1000 + 14 * 25), screen.getScore());
  }

  @Test
  public void plusFiveAndPlusTenCellsAddTime() {
    GridScreen screen = Game.newGame();
    Game.lineUp(screen, 0, 23, 29);
    Game.set(screen, "timeLeft", 50);
    Game.press(Game.FIRE, Game.UP);
    int before = 50;
    while(screen.state == 10) {
      before = Game.getInt(screen, "timeLeft");
      Game.ticks(1);
    }
    // spent is the clock unit that may be taken on the tick that ends state 10. Integer division
    // turns 3.75 into 3 and 7.5 into 7.
    int spent = Game.canvas().everyTicks(32) ? 1 : 0;
    // 5 and 10 seconds at dropSpeed 32: 5 * 24 / 32 and 10 * 24 / 32 timer units
    assertEquals(before - spent + 3 + 7, Game.getInt(screen, "timeLeft"));
  }

  @Test
  public void hintArrowsAppearAfterTheDelay() {
    GridScreen screen = Game.newGame();
    // No hint exists after 127 ticks; the 128th tick creates the hint group and attaches it to the
    // screen.
    Game.ticks(127);
    assertNull(Game.get(screen, "hintGroup"));
    Game.ticks(1);
    Actor hint = (Actor)Game.get(screen, "hintGroup");
    assertSame(screen, hint.parent);
  }

  @Test
  public void deadlockedBoardIsBrokenUp() {
    GridScreen screen = Game.newGame();
    for(int x = 0; x < 8; x++) {
      for(int y = 0; y < GridScreen.ROWS; y++) {
        // Rows alternate between 0,1,2,0,1,2,0,1 and 3,4,5,3,4,5,3,4, which findHint reports as
        // having no move.
        screen.grid[x][y] = (byte)(x % 3 + 3 * (y % 2));
      }
    }
    assertEquals(Boolean.FALSE, Game.call(screen, "findHint", false));
    // FIRE then FIRE again, with no move possible, moves the board into state 3, where it is
    // broken up.
    Game.press(Game.FIRE, Game.FIRE);
    assertEquals(3, screen.state);
    Game.settle();
    assertFalse(Game.hasHole(screen));
    assertEquals(Boolean.TRUE, Game.call(screen, "findHint", false));
  }

  static boolean emptyRow(GridScreen screen, int y) {
    for(int x = 0; x < 8; x++) {
      // Cleared cells (-1) count as empty; any cell of 0 or more fails the row.
      if(screen.grid[x][y] >= 0) {
        return false;
      }
    }
    return true;
  }

  static byte[][] copy(byte[][] grid) {
    byte[][] copy = new byte[grid.length][];
    for(int x = 0; x < grid.length; x++) {
      // Each column is cloned, since cloning only the outer array would share the columns with the
      // live grid.
      copy[x] = (byte[])grid[x].clone();
    }
    return copy;
  }
}
