/*
 * Draws a number as a row of digit frames and lives for lifetime ticks while it is in a group,
 * then ends through Actor.end.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The points popup: draws its score with the frames of a digit sprite, frame i for digit i, gap
 * pixels apart.
 */
public final class Explosion extends Actor {
  /** Ticks the popup lives. */
  public int lifetime;
  private final int gap;
  private final Sprite digits;
  private String score = "";
  private int mode;
  private int style;

  public Explosion(int x, int y, int gap, Sprite digits) {
    super(x, y, null);
    this.gap = gap;
    this.digits = digits;
  }

  public void setScore(int score) {
    this.score = String.valueOf(score);
  }

  /**
   * 1 shows the score; any other mode draws nothing.
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * 2 centres the digits on the position; any other style starts them there.
   */
  public void setStyle(int style) {
    this.style = style;
  }

  protected int getWidth() {
    int width = 0;
    for(int i = 0; i < score.length(); i++) {
      // Each digit adds its frame width plus the gap, and the last gap is taken off: "12" with
      // frames 6 and 7 wide and a gap of 1 is 14 wide, and an empty score is 0.
      width += digits.getFrameWidth(score.charAt(i) - '0') + gap;
    }
    return Math.max(0, width - gap);
  }

  protected int getHeight() {
    return digits.getFrameHeight(0);
  }

  protected void draw(int x, int y, Graphics g) {
    if(mode != 1) {
      return;
    }
    if(style == 2) {
      x -= getWidth() / 2;
    }
    // Always centred vertically; only the horizontal start depends on style.
    y -= getHeight() / 2;
    for(int i = 0; i < score.length(); i++) {
      int digit = score.charAt(i) - '0';
      digits.paintFrame(g, digit, x, y);
      x += digits.getFrameWidth(digit) + gap;
    }
  }

  public void update() {
    super.update();
    // The count runs only while the actor is in a group, and a lifetime of 0 or less ends it on
    // the first update; the parent check also stops a second end after super.update has already
    // ended it.
    if(parent != null && --lifetime <= 0) {
      end();
    }
  }
}
