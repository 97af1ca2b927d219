import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text in one of the fonts. With a width it is wrapped to it; with a height it is a box of that
 * height, and text taller than the box scrolls with up and down while its group has the focus,
 * showing the group's arrows (ids 41 and 42) while more lies that way.
 */
public class TextItem extends Item {
  String text;
  private byte font;
  private int anchor;
  private int width = -1;
  private int height = -1;
  int color = -1;
  int scroll;
  private Vector lines;

  TextItem(String text) {
    this(text, (byte) 0);
  }

  TextItem(String text, byte font) {
    this(text, font, 0, Graphics.HCENTER | Graphics.VCENTER);
  }

  TextItem(String text, byte font, int unused, int anchor) {
    this.key = 4;
    this.text = text;
    this.font = font;
    this.anchor = anchor;
  }

  TextItem setWidth(int width) {
    this.width = width;
    // Wrapped lines depend on the width, so they are dropped here. Height does not affect
    // wrapping.
    this.lines = null;
    return this;
  }

  TextItem setHeight(int height) {
    this.height = height;
    return this;
  }

  /** An unchanged text keeps its wrapped lines, so a label set on every frame is not wrapped again. */
  void setText(String text) {
    // text must not be null.
    if (text.equals(this.text))
      return;
    this.text = text;
    this.lines = null;
  }

  private Vector lines() {
    if (this.lines == null)
      this.lines = GameScreen.fonts[this.font].wrap(this.text, this.width);
    return this.lines;
  }

  int textHeight() {
    return lines().size() * GameScreen.fonts[this.font].getHeight();
  }

  private int boxHeight() {
    return this.height > 0 ? this.height : textHeight();
  }

  void update(Group owner, Updatable updatable) {
    // How far the text can scroll; 0 or below when it fits. For example, 10 lines of 12 px in a
    // 100 px box give 20.
    int max = textHeight() - boxHeight();
    if (max > 0 && owner.hasFlag(FOCUSED)) {
      int action = GameScreen.getInstance().keyAction;
      int line = GameScreen.fonts[this.font].getHeight();
      if (action == 3)
        this.scroll = Math.max(0, this.scroll - line);
      else if (action == 4)
        this.scroll = Math.min(max, this.scroll + line);
    }
    // Each arrow is shown only while more text lies that way; a group without arrows is skipped.
    showArrow(owner.findChild((byte) 41), this.scroll > 0);
    showArrow(owner.findChild((byte) 42), this.scroll < max);
  }

  static void showArrow(Group arrow, boolean visible) {
    if (arrow != null)
      arrow.setVisible(visible);
  }

  void paint(Group owner, Graphics g, int x, int y) {
    TextRenderer f = GameScreen.fonts[this.font];
    int lh = f.getHeight();
    int box = boxHeight();
    int top = y + anchorY(this.anchor, box);
    int align = this.anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
    Vector v = lines();
    // Text shorter than the box is centred in it. Otherwise the scroll shifts it up. A 60 px text
    // in a 100 px box starts 20 px down.
    int textTop = textHeight() < box ? top + (box - textHeight()) / 2 : top - this.scroll;
    // Only a text with a fixed box height is clipped, to the box's rows across the full screen
    // width.
    if (this.height > 0)
      g.setClip(0, top, Screen.width, box);
    int old = f.getColor();
    if (this.color != -1)
      f.setColor(this.color);
    for (int i = 0; i < v.size(); i++) {
      int ly = textTop + i * lh;
      // Lines wholly outside the box are not drawn.
      if (ly + lh > top && ly < top + box)
        f.draw(g, (String) v.elementAt(i), x, ly, align | Graphics.TOP);
    }
    // Fonts are shared between items, so the colour is restored for the next user.
    f.setColor(old);
    // The clip always returns to the whole screen.
    g.setClip(0, 0, Screen.width, Screen.height);
  }
}
