/*
 * Drives the game. run() on its own thread calls tick and repaint about 24 times a second, while
 * keys, commands and paint come from the UI thread. These methods and setScreen are synchronized
 * on the canvas, so a screen is never ticked while it is being painted or swapped. Pausing and
 * resuming swap the Pause and Resume commands. The soft keys are mapped onto those commands,
 * because in full-screen mode they arrive as key codes. Held keys are kept as a bitmask of game
 * actions.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.*;

/**
 * The canvas the MIDlet shows: it runs the tick loop of the current screen, forwards keys and
 * commands to it and paints it.
 */
public final class GameCanvas extends Display implements Runnable, CommandListener {
  public static final int TICKS_PER_SECOND = 24;
  private static final int LEFT_SOFT_KEY = -6;
  private static final int RIGHT_SOFT_KEY = -7;
  /** The layout units GridScreen knows, largest first, and the width of a cell at each. */
  private static final int[] UNITS = {72, 48, 36, 24, 16, 12, 8};
  private static final int[] CELL_WIDTHS = {112, 80, 56, 40, 28, 20, 13};
  private static final Random random = new Random();
  public static String introText;
  public static int canvasHeight;

  private final GameMIDlet midlet;
  private final Command backCommand;
  private final Command pauseCommand;
  private final Command resumeCommand;
  Screen screen;
  private int ticks;
  private int heldActions;
  private volatile boolean running;

  public GameCanvas(GameMIDlet midlet) throws IOException {
    this.midlet = midlet;
    // height was already set by the Display constructor, which ran first.
    canvasHeight = height;
    int i = 0;
    // Picks the largest unit whose cell width times 8 fits the display, or the smallest unit: on a
    // 240-pixel display, 320 is too wide but 28 * 8 = 224 fits, so the unit is 16.
    while(i < UNITS.length - 1 && CELL_WIDTHS[i] * 8 > width) {
      i++;
    }
    Screen.unit = UNITS[i];
    introText = getText("G_INTRO");
    backCommand = new Command(getText("C_BACK"), Command.BACK, 1);
    pauseCommand = new Command(getText("C_PAUSE"), Command.SCREEN, 1);
    resumeCommand = new Command(getText("C_RESUME"), Command.SCREEN, 1);
    addCommand(backCommand);
    addCommand(pauseCommand);
    setCommandListener(this);
  }

  /** 0 to n - 1. */
  public static int random(int n) {
    return random.nextInt(n);
  }

  /**
   * @throws IOException when the jar has no such image
   */
  public static Image loadImage(String name) throws IOException {
    return Image.createImage("/" + name);
  }

  public static Image createImage(int w, int h, int colour) {
    Image image = Image.createImage(w, h);
    Graphics g = image.getGraphics();
    g.setColor(colour);
    g.fillRect(0, 0, w, h);
    return image;
  }

  public static String padNumber(int value, int digits) {
    StringBuffer text = new StringBuffer(String.valueOf(value));
    while(text.length() < digits) {
      // padNumber(7, 3) gives "007"; a longer number is not cut.
      text.insert(0, '0');
    }
    return text.toString();
  }

  public synchronized void setScreen(Screen screen) {
    this.screen = screen;
    // Clears held keys so that keys pressed on the previous screen do not count.
    heldActions = 0;
  }

  /** True on every n-th tick. */
  public boolean everyTicks(int n) {
    // ticks advances only on unpaused ticks, so everyTicks(12) is true twice per second of play.
    return ticks % n == 0;
  }

  /** True while the key of that game action is down. */
  public boolean isKeyHeld(int gameAction) {
    // A key with no game action maps to 0 and sets bit 0.
    return (heldActions & (1 << gameAction)) != 0;
  }

  /**
   * One tick of the current screen: its tick, then the update of every actor.
   */
  public synchronized void tick() {
    if(screen == null || screen.paused) {
      return;
    }
    ticks++;
    // The screen's own tick runs before its actors update.
    screen.tick();
    screen.update();
  }

  void startLoop() {
    if(!running) {
      running = true;
      new Thread(this).start();
    }
  }

  void stopLoop() {
    running = false;
  }

  public void run() {
    while(running) {
      long start = System.currentTimeMillis();
      tick();
      repaint();
      // Sleeps for the rest of a 41 ms tick (1000 / 24 rounded down); a tick that ran over still
      // sleeps 1 ms.
      long rest = 1000 / TICKS_PER_SECOND - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch(InterruptedException e) {
        return;
      }
    }
  }

  protected synchronized void paint(Graphics g) {
    g.setColor(0);
    // The canvas is cleared to black every frame, before the screen paints.
    g.fillRect(0, 0, width, height);
    if(screen == null) {
      return;
    }
    screen.paint(0, 0, g);
    if(screen.paused) {
      Rect menu = screen.getMenuRect();
      g.setColor(Screen.titleColour[0], Screen.titleColour[1], Screen.titleColour[2]);
      // The pause label is centred in the menu rectangle, using the height of the system font.
      g.drawString(getText("G_PAUSED"), menu.x + menu.width / 2,
          menu.y + (menu.height - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * In full-screen mode the soft keys reach the canvas as keys: the left one pauses or resumes,
   * the right one goes back.
   */
  protected synchronized void keyPressed(int keyCode) {
    if(keyCode == LEFT_SOFT_KEY) {
      commandAction(screen != null && screen.paused ? resumeCommand : pauseCommand, this);
      return;
    }
    if(keyCode == RIGHT_SOFT_KEY) {
      commandAction(backCommand, this);
      return;
    }
    // Held keys are recorded even while the game is paused, so isKeyHeld is correct when it
    // resumes.
    heldActions |= 1 << getGameAction(keyCode);
    if(screen != null && !screen.paused) {
      screen.keyPressed(keyCode);
    }
  }

  protected synchronized void keyReleased(int keyCode) {
    heldActions &= ~(1 << getGameAction(keyCode));
    if(screen != null && !screen.paused) {
      screen.keyReleased(keyCode);
    }
  }

  protected void hideNotify() {
    // The platform calls hideNotify when the canvas leaves the screen, so the game pauses then.
    pause();
  }

  public synchronized void commandAction(Command command, Displayable displayable) {
    if(screen == null) {
      return;
    }
    if(command == backCommand) {
      screen.onBack();
    } else if(command == pauseCommand) {
      pause();
    } else if(command == resumeCommand) {
      removeCommand(resumeCommand);
      addCommand(pauseCommand);
      screen.setPaused(false);
    }
  }

  private synchronized void pause() {
    // Does nothing when there is no running game, when the game is already paused, or when the
    // screen refuses; sounds stop before the screen is flagged as paused.
    if(screen == null || screen.paused || !screen.canPause() || !screen.isInterruptible()) {
      return;
    }
    stopSounds();
    screen.setPaused(true);
    removeCommand(pauseCommand);
    addCommand(resumeCommand);
  }

  public synchronized void returnToMenu() {
    if(screen != null) {
      // Marking the screen CLOSED before onStop makes canPause false from then on.
      screen.state = Screen.CLOSED;
      screen.onStop();
      screen = null;
    }
    stopSounds();
    // Resets the commands, so the next game starts with Pause offered.
    removeCommand(resumeCommand);
    addCommand(pauseCommand);
    midlet.showMenu();
  }
}
