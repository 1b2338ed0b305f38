/*
 * Creates the single GameCanvas lazily in showMenu and starts or stops its tick thread with the
 * application life cycle. The menu is an implicit List rebuilt each time it is shown, and the
 * selected index decides the action, so a missing Continue entry moves Exit from index 2 to index
 * 1. Playing builds a GridScreen, loads the saved game if asked, starts the screen and makes the
 * canvas current.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas and the main menu, New game, Continue while a whole saved game is
 * there, and Exit.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
  GameCanvas canvas;
  List menu;
  private boolean canContinue;

  /**
   * The first start shows the menu; a start after pauseApp goes on with what was shown.
   */
  protected void startApp() {
    if(canvas == null) {
      showMenu();
    }
    // On the first start, showMenu has just created the canvas, so canvas is not null here.
    canvas.startLoop();
  }

  protected void pauseApp() {
    canvas.stopLoop();
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stopLoop();
  }

  void showMenu() {
    if(canvas == null) {
      try {
        canvas = new GameCanvas(this);
      } catch(IOException e) {
        throw new RuntimeException(e.toString());
      }
    }
    // Continue is offered only when the saved game can be read through skipSavedState without an
    // IOException.
    canContinue = hasSave();
    menu = new List(canvas.getText("M_TITLE"), List.IMPLICIT);
    menu.append(canvas.getText("M_NEW_GAME"), null);
    if(canContinue) {
      menu.append(canvas.getText("M_CONTINUE"), null);
    }
    menu.append(canvas.getText("M_EXIT"), null);
    menu.setCommandListener(this);
    javax.microedition.lcdui.Display.getDisplay(this).setCurrent(menu);
  }

  private boolean hasSave() {
    try {
      new GridScreen(canvas).skipSavedState(canvas.openSave());
      return true;
    } catch(IOException e) {
      return false;
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    int item = menu.getSelectedIndex();
    if(item == 0) {
      play(false);
    } else if(item == 1 && canContinue) {
      play(true);
    } else {
      destroyApp(true);
      notifyDestroyed();
    }
  }

  private void play(boolean saved) {
    GridScreen screen = new GridScreen(canvas);
    screen.loadSounds();
    try {
      if(saved) {
        screen.loadGame();
      }
    } catch(IOException e) {
      // A save that fails to load sends the player back to the menu, which checks the save again.
      showMenu();
      return;
    }
    screen.start();
    canvas.setScreen(screen);
    javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
  }
}
