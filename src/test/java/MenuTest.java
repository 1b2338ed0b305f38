/*
 * Checks the flows that start at or return to the main menu, through the shared harness. They
 * cover a fresh game's board, status labels and painted pixels, and a level up that saves the game
 * before Continue reloads it. They also cover the clock running out, which closes the game and
 * records the high score, and pause, which hides the board and freezes the clock. Pixel checks
 * read colours back from an offscreen Image painted by the canvas, or from the board image.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The jobs that start at the main menu or lead back to it.
 */
public class MenuTest {
  @Test
  public void newGameFromTheMenuShowsABoardWithNoRunAndAMove() {
    GridScreen screen = Game.newGame();
    assertEquals(1, screen.state);
    assertFalse(Game.hasHole(screen));
    // resolveMatches(false) finds no run on the new board, and findHint(false) finds at least one
    // move.
    assertEquals(Boolean.FALSE, Game.call(screen, "resolveMatches", false));
    assertEquals(Boolean.TRUE, Game.call(screen, "findHint", false));
    assertEquals(0, screen.getScore());

    // The whole canvas is painted into an image the size of the display. The centre of cell (3, 3)
    // and the middle of the bottom row are then sampled.
    Image shot = Image.createImage(Display.width, Display.height);
    Game.canvas().paint(shot.getGraphics());
    int[] cell = cellCentre(screen);
    assertEquals(0x96bee6, rgb(shot, cell) & 0xffffff);
    assertEquals(0xffff00, rgb(shot, new int[]{Display.width / 2, Display.height - 1}) & 0xffffff);
  }

  @Test
  public void introStatusShowsInTheHudAndHidesAfter72Ticks() {
    GridScreen screen = Game.newGame();
    Actor message = (Actor)Game.get(screen, "messageActor");
    assertEquals(GameCanvas.introText, ((TextBox)Game.get(screen, "messageBox")).text);
    assertTrue(message.visible);
    assertEquals("01", ((Label)Game.get(screen, "levelValueLabel")).text);
    assertEquals("0000000", ((Label)Game.get(screen, "scoreValueLabel")).text);
    // After 71 ticks the message must still show; it hides on the 72nd tick.
    Game.ticks(71);
    assertTrue(message.visible);
    Game.ticks(1);
    assertFalse(message.visible);
  }

  @Test
  public void levelUpSavesTheGameAndContinueRestoresIt() throws IOException {
    GridScreen screen = Game.newGame();
    Game.lineUp(screen, 0, 1, 1);
    // Starting from 6900, the 225 for the run of three crosses into the next level. The reloaded
    // score of 7125 is 6900 plus 225.
    Game.set(screen, "score", 6900);
    Game.set(screen, "levelPoints", 6900);
    Game.swap(Game.UP);
    Game.settle();
    assertEquals(1, Game.getInt(screen, "levelNumber"));
    // The board is copied before the game is left so it can be compared with the reloaded one.
    byte[][] board = MoveTest.copy(screen.grid);

    // The right soft key leaves the game: the canvas drops its screen and the old screen is
    // closed.
    Game.press(Game.RIGHT_SOFT);
    assertNull(Game.canvas().screen);
    assertEquals(Screen.CLOSED, screen.state);
    Game.choose("M_CONTINUE");
    GridScreen loaded = Game.screen();
    assertNotSame(screen, loaded);
    assertEquals(1, loaded.state);
    assertEquals(1, Game.getInt(loaded, "levelNumber"));
    assertEquals(30, Game.getInt(loaded, "dropSpeed"));
    assertEquals(7125, loaded.getScore());
    assertArrayEquals(board, loaded.grid);
  }

  @Test
  public void timeRunningOutEndsTheGameInTheMenuWithTheHighScoreStored() throws IOException {
    GridScreen screen = Game.newGame();
    // Saves first, so the test can prove that the save is deleted when the game ends.
    Game.call(screen, "saveGame");
    Game.set(screen, "score", 5000000);
    // With one unit left the clock runs out within a few ticks. The loop stops as soon as the
    // screen goes, or after 2000 ticks.
    Game.set(screen, "timeLeft", 1);
    for(int i = 0; i < 2000 && Game.canvas().screen != null; i++) {
      Game.ticks(1);
    }
    assertNull(Game.canvas().screen);
    assertEquals(Screen.CLOSED, screen.state);
    // isHighScore answers false for the same score afterwards, which shows the score was stored.
    // openSave must then throw, since the save is gone.
    assertFalse(Game.canvas().isHighScore(5000000));
    assertEquals(2, Game.midlet().menu.size());
    try {
      Game.canvas().openSave();
      fail("the save outlived the game");
    } catch(IOException expected) {
    }
  }

  @Test
  public void pauseHidesThePiecesAndStopsTheClock() {
    GridScreen screen = Game.newGame();
    int[] cell = cellCentre(screen);
    // The pixel is sampled from the board image, not the canvas. The left soft key toggles pause,
    // so a second press restores the piece.
    int piece = pixel(screen, cell);
    Game.press(Game.LEFT_SOFT);
    assertNotEquals(piece, pixel(screen, cell));
    int timeLeft = Game.getInt(screen, "timeLeft");
    Game.ticks(200);
    assertEquals(timeLeft, Game.getInt(screen, "timeLeft"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(piece, pixel(screen, cell));
    Game.ticks(200);
    assertTrue(Game.getInt(screen, "timeLeft") < timeLeft);
  }

  private static int[] cellCentre(GridScreen screen) {
    // cellToPixel gives the cell's top left corner; adding half a tile reaches its centre.
    int[] corner = (int[])Game.call(screen, "cellToPixel", 3, 3);
    return new int[]{corner[0] + GridScreen.tileW / 2, corner[1] + GridScreen.tileH / 2};
  }

  private static int pixel(GridScreen screen, int[] at) {
    return rgb((Image)Game.get(screen, "boardImage"), at);
  }

  private static int rgb(Image image, int[] at) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, at[0], at[1], 1, 1);
    return rgb[0];
  }
}
