/*
 * Makes the full-screen canvas, loads the text table and the four arrow sprites, and serves them
 * to the screens. width and height are static and written by the constructor, so they hold the
 * size of the last Display made. Sounds are MIDI players kept in static tables shared by every
 * instance and addressed by index. The saved game and the high score each live in their own record
 * store as one record, written by writeRecord and read by readRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The full-screen canvas a screen is shown on, and what the screens take from it: texts, fonts,
 * arrows, sounds, the saved game and the high score.
 */
public abstract class Display extends Canvas {
  public static int width;
  public static int height;
  /** Ticks between the toggles of a blinking actor. */
  public static int blinkRate = 6;
  private static final String SAVE_STORE = "save";
  private static final String SCORE_STORE = "highscore";
  private static final Vector sounds = new Vector();
  private static final Hashtable soundIds = new Hashtable();

  /** Up, left, down, right. */
  public final Sprite[] arrowSprites = new Sprite[4];
  private final Hashtable texts = new Hashtable();
  private Image fontImage;
  private Font defaultFont;

  protected Display() throws IOException {
    // Full-screen mode is set before measuring, so width and height cover the whole screen.
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    readTexts();
    Image arrows = GameCanvas.loadImage("arrows.png");
    // The arrow image is cut into four strips of equal width.
    int w = arrows.getWidth() / 4;
    for(int i = 0; i < 4; i++) {
      arrowSprites[i] = new Sprite(arrows, i * w, 0, w, arrows.getHeight(), 1);
    }
  }

  /**
   * Reads texts.txt: a KEY=text line each.
   */
  private void readTexts() throws IOException {
    InputStream in = getClass().getResourceAsStream("/texts.txt");
    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
    StringBuffer line = new StringBuffer();
    // The loop goes on past the end of the stream while a line is pending, so a last line with no
    // newline is still read; trim removes a trailing carriage return.
    for(int c = reader.read(); c != -1 || line.length() > 0; c = reader.read()) {
      if(c == -1 || c == '\n') {
        String entry = line.toString().trim();
        int equals = entry.indexOf('=');
        // Lines with no '=' or with '=' first are skipped; a value keeps any further '=' signs,
        // and a repeated key keeps its last value.
        if(equals > 0) {
          texts.put(entry.substring(0, equals), entry.substring(equals + 1));
        }
        line.setLength(0);
        if(c == -1) {
          break;
        }
      } else {
        line.append((char)c);
      }
    }
    reader.close();
  }

  public final String getText(String key) {
    // Returns null for a key that is not in the file.
    return (String)texts.get(key);
  }

  public final Image getFontImage() {
    // The image is loaded on first use; if loading fails it stays null, and the next call tries
    // again.
    if(fontImage == null) {
      try {
        fontImage = GameCanvas.loadImage("font.png");
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    return fontImage;
  }

  public final Font getDefaultFont() {
    if(defaultFont == null) {
      // Covers character codes 0 to 127 at Screen.unit pixels tall, so Screen.unit must be set
      // before the first call.
      defaultFont = new Font(getFontImage(), 0, 128, Screen.unit);
    }
    return defaultFont;
  }

  public final Display getDisplayContext() {
    return this;
  }

  public final Rect createRect(int x, int y, int w, int h) {
    return new Rect(x, y, w, h);
  }

  /**
   * Makes the sound's player once; every game after the first gets the same id.
   *
   * @return the id for playSound, or -1 where the sound cannot be played
   */
  public final int loadSound(String name) {
    Integer id = (Integer)soundIds.get(name);
    if(id != null) {
      return id.intValue();
    }
    try {
      Player player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
      sounds.addElement(player);
      // The id is the player's index in sounds.
      soundIds.put(name, new Integer(sounds.size() - 1));
      return sounds.size() - 1;
    } catch(Exception e) {
      // A failure caches nothing, so a later call for the same name tries again.
      return -1;
    }
  }

  /**
   * Loops 0 repeats until stopped; id -1 plays nothing.
   */
  public static void playSound(int id, int loops) {
    if(id < 0) {
      return;
    }
    Player player = (Player)sounds.elementAt(id);
    try {
      // A started player rejects setLoopCount, so the player is stopped first; media errors are
      // ignored.
      player.stop();
      player.setLoopCount(loops == 0 ? -1 : loops);
      player.start();
    } catch(MediaException e) {
    }
  }

  static void stopSounds() {
    for(int i = 0; i < sounds.size(); i++) {
      try {
        ((Player)sounds.elementAt(i)).stop();
      } catch(MediaException e) {
      }
    }
  }

  /**
   * Keeps one saved game.
   */
  public final void save(byte[] data) throws RecordStoreException {
    writeRecord(SAVE_STORE, data);
  }

  /**
   * @throws IOException when there is no saved game
   */
  public final DataInputStream openSave() throws IOException {
    return new DataInputStream(new ByteArrayInputStream(readRecord(SAVE_STORE)));
  }

  public final void deleteSave() {
    try {
      RecordStore.deleteRecordStore(SAVE_STORE);
    } catch(RecordStoreException e) {
    }
  }

  /**
   * @return true, and the score is stored, when it beats the stored best
   */
  public final boolean isHighScore(int score) {
    int best = 0;
    try {
      // A missing store or record counts as a best of 0, so the first positive score is a high
      // score.
      best = new DataInputStream(new ByteArrayInputStream(readRecord(SCORE_STORE))).readInt();
    } catch(IOException e) {
    }
    // A score that only equals the best does not count.
    if(score <= best) {
      return false;
    }
    try {
      // Written big-endian, the order that readInt expects.
      writeRecord(SCORE_STORE, new byte[]{(byte)(score >> 24), (byte)(score >> 16), (byte)(score >> 8), (byte)score});
    } catch(RecordStoreException e) {
    }
    return true;
  }

  private static byte[] readRecord(String name) throws IOException {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        // writeRecord keeps a single record, and record ids start at 1, so record 1 holds the
        // whole content.
        return store.getRecord(1);
      } finally {
        store.closeRecordStore();
      }
    } catch(RecordStoreException e) {
      // A missing store (openRecordStore with false) ends up here, so callers handle only
      // IOException.
      throw new IOException(e.toString());
    }
  }

  private static void writeRecord(String name, byte[] data) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, true);
    try {
      // The first write adds record 1; every later write overwrites it.
      if(store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }

  /** Ends the screen and shows the main menu. */
  public abstract void returnToMenu();
}
