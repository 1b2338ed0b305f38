/*
 * Draws text one glyph at a time from a single image row, each glyph image width / 128 pixels
 * wide. Every glyph has the same width, so stringWidth is the length times the glyph width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width bitmap font. The image holds one row of 128 glyphs, character code 0 first; this
 * font draws the characters from first up to (not including) end, each height pixels tall, and
 * leaves the others blank.
 */
public final class Font {
  private final Image image;
  private final int first;
  private final int end;
  final int height;
  private final int glyphWidth;

  public Font(Image image, int first, int end, int height) {
    this.image = image;
    this.first = first;
    this.end = end;
    this.height = height;
    glyphWidth = image.getWidth() / 128;
  }

  int stringWidth(String text) {
    return text.length() * glyphWidth;
  }

  void drawString(Graphics g, String text, int x, int y) {
    for(int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A character outside first to end leaves a blank space one glyph wide.
      if(c >= first && c < end) {
        // The source x is c times the glyph width whatever first is, because the image always
        // starts at code 0.
        g.drawRegion(image, c * glyphWidth, 0, glyphWidth, height, 0, x + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
