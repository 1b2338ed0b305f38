/*
 * Keeps a list of frames, each an Image or a Label, and plays them over time. update moves the
 * current index forward once every delay ticks, wraps to frame 0 after the last frame, and after
 * loop full passes stays on the last frame. Size and paint calls check each element's type, then
 * use Image or Label methods on the current frame. Copies share one frame list, so setFrame or
 * addFrame on one copy changes every copy that shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames (images, or labels drawn with a bitmap font) and the state of playing them: the current
 * frame, how many ticks each frame shows, how many times the frames play (0: forever) and what
 * plays after them.
 */
public final class Sprite {
  /**
   * Axis code for cutting a sheet along x; any other value cuts along y.
   */
  private static final int ALONG_X = 15;

  /**
   * Holds Image and Label objects mixed together, so getFrame only works on an index that holds an
   * Image.
   */
  private final Vector frames;
  private final boolean animate;
  private int index;
  private int loop;
  /**
   * Ticks per frame; it starts at one, so a sprite with no delay set changes frame on every tick.
   */
  private int delay = 1;
  /**
   * Ticks counted toward delay; update resets it to 0 each time the frame changes.
   */
  private int wait;
  /**
   * Completed passes through all the frames, compared against loop.
   */
  private int plays;
  /**
   * Only stored and copied here.
   */
  Sprite chain;

  private Sprite(Vector frames, boolean animate) {
    this.frames = frames;
    this.animate = animate;
  }

  public Sprite(Image image) {
    this(new Vector(), true);
    frames.addElement(image);
  }

  public Sprite(Image sheet, int x, int y, int w, int h, int count) {
    this(sheet, x, y, w, h, count, ALONG_X, count);
  }

  /**
   * Cuts count frames of w x h from the sheet, from (x, y) along the axis (15 x, 16 y), perLine
   * frames before the next line.
   */
  public Sprite(Image sheet, int x, int y, int w, int h, int count, int axis, int perLine) {
    this(new Vector(), true);
    for(int i = 0; i < count; i++) {
      int along = i % perLine;
      int line = i / perLine;
      int fx = axis == ALONG_X ? x + along * w : x + line * w;
      int fy = axis == ALONG_X ? y + line * h : y + along * h;
      frames.addElement(Image.createImage(sheet, fx, fy, w, h, 0));
    }
  }

  /**
   * Draws the label; its size follows the label's text.
   */
  public Sprite(Label label) {
    this(new Vector(), true);
    frames.addElement(label);
  }

  /**
   * An empty sprite filled by addLabel; animate false keeps it on the frame it is set to.
   */
  public Sprite(boolean animate) {
    this(new Vector(), animate);
  }

  /**
   * Same frames, its own play state.
   */
  public Sprite copy() {
    // Passes the same Vector, not a copy, and leaves index, wait and plays at 0, so the copy
    // starts from frame 0.
    Sprite copy = new Sprite(frames, animate);
    copy.loop = loop;
    copy.delay = delay;
    copy.chain = chain;
    return copy;
  }

  public Image getFrame(int i) {
    return (Image)frames.elementAt(i);
  }

  public void setFrame(Image image, int i) {
    frames.setElementAt(image, i);
  }

  public void addFrame(Image image) {
    frames.addElement(image);
  }

  public void addLabel(Label label) {
    frames.addElement(label);
  }

  public void setFrameIndex(int i) {
    index = i;
  }

  public void setLoop(int loop) {
    this.loop = loop;
  }

  public void setDelay(int ticks) {
    delay = ticks;
  }

  public void setChain(Sprite chain) {
    this.chain = chain;
  }

  /**
   * Advances one tick.
   *
   * @return true once the frames have played loop times
   */
  boolean update() {
    // Because of the short-circuit, a sprite that is not animated or has played out never counts
    // ticks. With delay 3, the index moves on every third call.
    if(animate && !playedOut() && ++wait >= delay) {
      wait = 0;
      if(++index == frames.size()) {
        plays++;
        // On the last pass the index steps back instead of wrapping. A 4-frame sprite with loop 2
        // ends on frame 3; with loop 0 it wraps to 0 forever.
        index = playedOut() ? index - 1 : 0;
      }
    }
    return playedOut();
  }

  private boolean playedOut() {
    return loop > 0 && plays >= loop;
  }

  int getWidth() {
    return getFrameWidth(index);
  }

  int getHeight() {
    return getFrameHeight(index);
  }

  int getFrameWidth(int i) {
    Object frame = frames.elementAt(i);
    return frame instanceof Image ? ((Image)frame).getWidth() : ((Label)frame).getWidth();
  }

  int getFrameHeight(int i) {
    Object frame = frames.elementAt(i);
    return frame instanceof Image ? ((Image)frame).getHeight() : ((Label)frame).getHeight();
  }

  /**
   * Draws the current frame centred on (x, y).
   */
  void paint(Graphics g, int x, int y) {
    // Works out the top left corner from the current frame's size: a frame 20 wide at x 100 is
    // drawn from x 90.
    paintFrame(g, index, x - getWidth() / 2, y - getHeight() / 2);
  }

  /**
   * Draws frame i with its top left corner at (x, y).
   */
  void paintFrame(Graphics g, int i, int x, int y) {
    Object frame = frames.elementAt(i);
    if(frame instanceof Image) {
      g.drawImage((Image)frame, x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      ((Label)frame).paint(g, x, y);
    }
  }
}
