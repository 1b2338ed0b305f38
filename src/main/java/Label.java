/*
 * Keeps a text and a Font and draws one line from its top-left corner; the width and height come
 * straight from the font.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One line of text in a bitmap font.
 */
public class Label {
  protected final Font font;
  protected String text;

  /**
   * @param context the display the text is shown on
   * @param style unused by this game: every caller passes null
   */
  public Label(Display context, Font font, String text, Object style) {
    this.font = font;
    this.text = text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public int getWidth() {
    // The character count times the glyph width, whatever the characters are.
    return font.stringWidth(text);
  }

  public int getHeight() {
    return font.height;
  }

  /**
   * Draws the text with its top left corner at (x, y).
   */
  public void paint(Graphics g, int x, int y) {
    font.drawString(g, text, x, y);
  }
}
