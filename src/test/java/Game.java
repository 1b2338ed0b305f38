/*
 * Boots the game MIDlet once on MicroEmulator with a headless 360 x 640 display, then drives it
 * directly. Keys go to the canvas as press and release pairs, time moves forward by calling tick,
 * and menu choices go through the MIDlet's command handler. Every test shares the single MIDlet,
 * so each test first returns to the menu and starts a new game. Reflection on GridScreen reads and
 * writes private fields and calls private methods. Helpers paint known boards so a test can set up
 * exact runs.
 */
import org.microemu.device.impl.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game on MicroEmulator without a window: the MIDlet, its canvas and menu, keys and
 * ticks, and a look at GridScreen's private state.
 */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  private static GameMIDlet midlet;

  /**
   * Synchronized so concurrent first calls boot only once. The IOException becomes an
   * AssertionError, so callers declare no throws.
   */
  static synchronized GameMIDlet midlet() {
    try {
      return boot();
    } catch(java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  private static GameMIDlet boot() throws java.io.IOException {
    // Only the first call builds the emulator; every later call returns the same MIDlet and its
    // current state.
    if(midlet == null) {
      // Supplies the emulator with a no-UI display component, J2SE input, display and fonts.
      // Resources load from the test classpath, and platform requests are refused.
      EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent component = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
      };
      Common emulator = new Common(context);
      // Record stores live in memory, so saved games last only while the JVM runs and are shared
      // by all tests.
      emulator.setRecordStoreManager(new MemoryRecordStoreManager());
      DeviceImpl device = DeviceImpl.create(context, Game.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
      emulator.setDevice(device);
      J2SEDeviceDisplay display = (J2SEDeviceDisplay)device.getDeviceDisplay();
      // Both the display area and the paintable area are fixed to 360 x 640, so the canvas size is
      // the same in every test.
      display.setDisplayRectangle(new Rectangle(0, 0, 360, 640));
      display.setDisplayPaintable(new Rectangle(0, 0, 360, 640));
      midlet = new GameMIDlet();
      // The MIDlet is registered as current before showMenu runs.
      MIDletBridge.setCurrentMIDlet(midlet);
      midlet.showMenu();
    }
    return midlet;
  }

  static GameCanvas canvas() {
    return midlet().canvas;
  }

  static GridScreen screen() {
    return (GridScreen)canvas().screen;
  }

  /** Picks the menu item with that text. */
  static void choose(String key) {
    GameMIDlet m = midlet();
    // Menu items hold text looked up through the canvas, so the key is translated first. If no
    // item matches, the method throws.
    String text = m.canvas.getText(key);
    for(int i = 0; i < m.menu.size(); i++) {
      if(m.menu.getString(i).equals(text)) {
        m.menu.setSelectedIndex(i, true);
        m.commandAction(List.SELECT_COMMAND, m.menu);
        return;
      }
    }
    throw new AssertionError("no menu item " + text);
  }

  static GridScreen newGame() {
    // Leaving any running game first lets every test start a fresh board on the shared MIDlet.
    midlet().canvas.returnToMenu();
    choose("M_NEW_GAME");
    settle();
    return screen();
  }

  /**
   * Each key is released straight after it is pressed, so no key stays held between calls.
   */
  static void press(int... keys) {
    for(int i = 0; i < keys.length; i++) {
      canvas().keyPressed(keys[i]);
      canvas().keyReleased(keys[i]);
    }
  }

  static void ticks(int n) {
    for(int i = 0; i < n; i++) {
      canvas().tick();
    }
  }

  /** Ticks until the player has control again. */
  static void settle() {
    for(int i = 0; i < 5000; i++) {
      // Stops on state 1, or when the game has closed and no screen is left. The cap of 5000 ticks
      // turns an endless animation into a failure.
      if(screen() == null || screen().state == 1) {
        return;
      }
      canvas().tick();
    }
    throw new AssertionError("the board never settled, state " + screen().state);
  }

  /** Fills every row with colour (x + 2y) % 6, which holds no run, and repaints the board. */
  static void plain(GridScreen screen) {
    // Horizontal neighbours differ by 1 and vertical ones by 2 modulo 6. Row 0 reads
    // 0,1,2,3,4,5,0,1 and row 1 reads 2,3,4,5,0,1,2,3, so no three in a line match.
    for(int x = 0; x < 8; x++) {
      for(int y = 0; y < GridScreen.ROWS; y++) {
        screen.grid[x][y] = (byte)((x + 2 * y) % 6);
      }
    }
    // Redraws the board image so that what is painted matches the grid just written.
    call(screen, "drawGrid");
  }

  /** Moves the cursor to the cell with the arrow keys. */
  static void moveTo(int x, int y) {
    while(getInt(screen(), "cursorX") < x) press(RIGHT);
    while(getInt(screen(), "cursorX") > x) press(LEFT);
    while(getInt(screen(), "cursorY") < y) press(UP);
    while(getInt(screen(), "cursorY") > y) press(DOWN);
  }

  /**
   * On a plain board, puts the cells on row y from the left, then 5 at (2, y) under a 1, and
   * moves the cursor to (2, y): swapping up brings the 1 into the row.
   */
  static void lineUp(GridScreen screen, int y, int... cells) {
    plain(screen);
    for(int x = 0; x < cells.length; x++) {
      // Cells past index 2 are written too, but (2, y) is overwritten with 5 next. Example:
      // lineUp(screen, 0, 1, 1) gives row 0 as 1,1,5 with a 1 at (2, 1).
      screen.grid[x][y] = (byte)cells[x];
    }
    screen.grid[2][y] = 5;
    screen.grid[2][y + 1] = 1;
    moveTo(2, y);
  }

  /** Selects the cell under the cursor and swaps it with a neighbour; ticks until it resolves. */
  static void swap(int key) {
    // FIRE selects the cell and key picks the neighbour. Ticking continues only while state stays
    // 10.
    press(FIRE, key);
    while(screen().state == 10) {
      canvas().tick();
    }
  }

  static boolean hasHole(GridScreen screen) {
    for(int x = 0; x < 8; x++) {
      for(int y = 0; y < GridScreen.ROWS; y++) {
        // Any negative cell counts as a hole.
        if(screen.grid[x][y] < 0) {
          return true;
        }
      }
    }
    return false;
  }

  static Object get(Object target, String name) {
    try {
      // The field is looked up on GridScreen only, so target must be a GridScreen. Private access
      // is opened on every call.
      Field field = GridScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
    } catch(Exception e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(Object target, String name) {
    return ((Integer)get(target, name)).intValue();
  }

  static void set(Object target, String name, Object value) {
    try {
      Field field = GridScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch(Exception e) {
      throw new AssertionError(e);
    }
  }

  static Object call(Object target, String name, Object... args) {
    for(Method method : GridScreen.class.getDeclaredMethods()) {
      // Invokes the first method with a matching name and argument count, so overloads with the
      // same count are not told apart. Primitive arguments arrive boxed and invoke unboxes them.
      if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        try {
          method.setAccessible(true);
          return method.invoke(target, args);
        } catch(Exception e) {
          throw new AssertionError(e);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }
}
