/*
 * Checks GridScreen's rules by calling its private methods directly, without keys, on boards set
 * up through the harness. The tests cover run scores and wildcards, rewards earned by crossing
 * score goals, and the cap on time. They also cover how a column with holes falls and refills, and
 * the byte layout of the saved game record.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules the moves rest on: scoring, wildcards, rewards, time, drops and the saved record.
 */
public class RulesTest {
  /** Puts colour 1 at x on row 0 of a plain board for each 1 in the pattern, 8 for each 8. */
  private static int scoreOf(String row) {
    GridScreen screen = Game.newGame();
    Game.plain(screen);
    for(int x = 0; x < row.length(); x++) {
      // A '.' keeps the plain board's colour; any other digit is written as that colour at x on
      // row 0.
      if(row.charAt(x) != '.') {
        screen.grid[x][0] = (byte)(row.charAt(x) - '0');
      }
    }
    Game.set(screen, "resolvingChain", Boolean.TRUE);
    Game.call(screen, "resolveMatches", true);
    return screen.getScore();
  }

  @Test
  public void runsScoreTheSquareOfTheirLength() {
    // A run scores (5 × length)²: 3 gives 225, 4 gives 400 and 5 gives 625.
    assertEquals(225, scoreOf("111"));
    assertEquals(400, scoreOf("1111"));
    assertEquals(625, scoreOf("11111"));
  }

  @Test
  public void wildcardsJoinRunsOnBothSides() {
    assertEquals(225, scoreOf("181"));
    // A gap breaks the run. In "11833" the 8 counts in both 1,1,8 and 8,3,3, so the row scores two
    // runs.
    assertEquals(0, scoreOf("18.1"));
    assertEquals(2 * 225, scoreOf("11833"));
  }

  @Test
  public void crossingAGoalGrantsOneRewardAndMovesTheGoal() {
    GridScreen screen = Game.newGame();
    // One call of 6000 crosses several goals at once, and each goal grants a single reward and
    // then moves. The extra 100 below adds no second +5.
    Game.call(screen, "addScore", 6000);
    assertEquals(1, Game.getInt(screen, "extraBombs"));
    assertEquals(12000, Game.getInt(screen, "bombGoal"));
    assertEquals(1, Game.getInt(screen, "plusFiveCount"));
    assertEquals(2200, Game.getInt(screen, "fiveGoal"));
    assertEquals(1, Game.getInt(screen, "plusTenCount"));
    assertEquals(0, Game.getInt(screen, "extraRows"));
    Game.call(screen, "addScore", 100);
    assertEquals(1, Game.getInt(screen, "plusFiveCount"));
  }

  @Test
  public void addedTimeIsCappedAtTheFullBar() {
    GridScreen screen = Game.newGame();
    Game.set(screen, "timeLeft", 118);
    Game.call(screen, "addTime", 10);
    // 118 + 10 stops at 120.
    assertEquals(120, Game.getInt(screen, "timeLeft"));
  }

  @Test
  public void holedColumnFallsInOrderAndIsRefilled() {
    GridScreen screen = Game.newGame();
    Game.plain(screen);
    assertEquals(-1, Game.call(screen, "findFreeRow", 0));
    screen.grid[0][1] = -1;
    screen.grid[0][2] = -1;
    assertEquals(3, Game.call(screen, "findFreeRow", 0));
    screen.grid[0][GridScreen.ROWS - 1] = -1;
    assertEquals(3, Game.call(screen, "findFreeRow", 0));
    // a move far from the column, so the board is not broken up as deadlocked
    screen.grid[7][5] = 1;
    screen.grid[6][7] = 1;
    // Setting state 2 by hand starts the fall without a swap.
    screen.state = 2;
    Game.settle();
    assertFalse(Game.hasHole(screen));
    // Column 0 on a plain board reads 0,2,4,0,2,4 upward. Once rows 1 and 2 are removed, rows 3 to
    // 5 drop to 1 to 3, giving 0,0,2,4,0,2.
    assertArrayEquals(new byte[]{0, 0, 2, 4, 0, 2}, new byte[]{screen.grid[0][0], screen.grid[0][1],
        screen.grid[0][2], screen.grid[0][3], screen.grid[0][4], screen.grid[0][5]});
  }

  @Test
  public void savedRecordHoldsTheCountersThenTheGridRowByRow() throws IOException {
    GridScreen screen = Game.newGame();
    Game.plain(screen);
    Game.set(screen, "score", 4321);
    Game.call(screen, "saveGame");
    DataInputStream in = Game.canvas().openSave();
    assertEquals(1, in.readInt());
    assertEquals(0, in.readInt());
    assertEquals(4321, in.readInt());
    assertEquals(Game.getInt(screen, "timeLeft"), in.readInt());
    assertEquals(128 + 6, in.readInt());
    // Eight more ints are skipped before the grid.
    for(int i = 0; i < 8; i++) {
      in.readInt();
    }
    // The grid follows as one byte per cell, y outer and x inner. read returning -1 afterwards
    // shows that nothing else follows.
    for(int y = 0; y < GridScreen.ROWS; y++) {
      for(int x = 0; x < 8; x++) {
        assertEquals(x + "," + y, (x + 2 * y) % 6, in.readByte());
      }
    }
    assertEquals(-1, in.read());
  }
}
