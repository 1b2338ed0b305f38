/*
 * Breaks text into lines at spaces, so that each line fits the display width read at construction.
 * The lines are rebuilt on every setText. Width is the widest line and height is lines times font
 * height. paint centres each line within that width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped at spaces to the width of the display it is shown on, each line centred.
 */
public final class TextBox extends Label {
  private final int wrapWidth;
  private final Vector lines = new Vector();

  public TextBox(Display context, Font font, String text, Object style) {
    super(context, font, text, style);
    // Must be set before setText below, because the wrapping compares widths against it.
    wrapWidth = context.getWidth();
    setText(text);
  }

  public void setText(String text) {
    super.setText(text);
    lines.removeAllElements();
    String line = "";
    int start = 0;
    // The bound runs one step past the last space to pick up the final word. Empty text still
    // yields one empty line.
    while(start <= text.length()) {
      int space = text.indexOf(' ', start);
      String word = text.substring(start, space < 0 ? text.length() : space);
      String longer = line.length() == 0 ? word : line + " " + word;
      // Only breaks once the line already has a word, so a single word wider than wrapWidth stays
      // whole on its own line. Example: if "a b" is too wide, the lines become "a" and "b".
      if(line.length() > 0 && font.stringWidth(longer) > wrapWidth) {
        lines.addElement(line);
        longer = word;
      }
      line = longer;
      start = space < 0 ? text.length() + 1 : space + 1;
    }
    lines.addElement(line);
  }

  public int getWidth() {
    int width = 0;
    for(int i = 0; i < lines.size(); i++) {
      width = Math.max(width, font.stringWidth((String)lines.elementAt(i)));
    }
    return width;
  }

  public int getHeight() {
    return lines.size() * font.height;
  }

  public void paint(Graphics g, int x, int y) {
    int width = getWidth();
    for(int i = 0; i < lines.size(); i++) {
      String line = (String)lines.elementAt(i);
      font.drawString(g, line, x + (width - font.stringWidth(line)) / 2, y + i * font.height);
    }
  }
}
