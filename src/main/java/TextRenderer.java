import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font read from a font file: the MIDP face, style and size it draws with. */
public final class TextRenderer {
  private Font font;
  private int color;

  TextRenderer(String path) {
    try {
      DataInputStream in = Resources.openStream(path);
      // The file holds three bytes: face, style and size, in that order.
      this.font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
      in.close();
    } catch (Exception e) {
      // A missing or short file falls back to the default font.
      this.font = Font.getDefaultFont();
    }
  }

  void setColor(int rgb) {
    // Only the RGB bits are kept.
    this.color = rgb & 0xFFFFFF;
  }

  int getColor() {
    return this.color;
  }

  int getHeight() {
    return this.font.getHeight();
  }

  /** Anchors may hold VCENTER: the text is then centred on y. */
  void draw(Graphics g, String text, int x, int y, int anchor) {
    if ((anchor & Graphics.VCENTER) != 0) {
      // MIDP drawString rejects VCENTER, so the text is moved up half a line and anchored at its
      // top.
      y -= this.font.getHeight() / 2;
      anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
    }
    // A nonzero anchor must hold one horizontal and one vertical part for drawString, so missing
    // parts default to LEFT and TOP.
    if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
      anchor |= Graphics.LEFT;
    if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
      anchor |= Graphics.TOP;
    g.setFont(this.font);
    g.setColor(this.color);
    g.drawString(text, x, y, anchor);
  }

  /** The lines of the text: broken at newlines and, with a width above 0, between words. */
  Vector wrap(String text, int width) {
    Vector lines = new Vector();
    int start = 0;
    // Using <= means an empty text, or one ending in a newline, still ends with an empty line. For
    // example, "a\n" gives "a" and "".
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length();
      String line = text.substring(start, end);
      while (width > 0 && this.font.stringWidth(line) > width) {
        int cut = line.length();
        // Finds the longest prefix that fits, but keeps at least one character, so a word wider
        // than width still moves on.
        while (cut > 1 && this.font.substringWidth(line, 0, cut) > width)
          cut--;
        // Breaks at the last space at or before the cut when there is one; otherwise the word is
        // split.
        int space = line.lastIndexOf(' ', cut);
        if (space > 0)
          cut = space;
        lines.addElement(line.substring(0, cut));
        // trim drops the space at the break.
        line = line.substring(cut).trim();
      }
      lines.addElement(line);
      start = end + 1;
    }
    return lines;
  }
}
