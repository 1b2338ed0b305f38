/**
 * A rectangle on the canvas, as Display.createRect makes it.
 */
public final class Rect {
  /**
   * The fields are final, so a Rect never changes after it is made.
   */
  public final int x;
  public final int y;
  public final int width;
  public final int height;

  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
