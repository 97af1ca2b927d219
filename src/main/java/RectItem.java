/*
 * Draws a box of set size and colour at its group's screen position, shifted by the anchor; setup
 * supplies the size, colour and fill choice.
 */
import javax.microedition.lcdui.Graphics;

/** A filled or outlined rectangle. */
public class RectItem extends Item {
  private int anchor;
  private int w;
  private int h;
  private int rgb;
  private boolean filled;

  RectItem() {
    this(0, Graphics.TOP | Graphics.HCENTER);
  }

  RectItem(int unused, int anchor) {
    this.key = 6;
    this.anchor = anchor;
  }

  RectItem setup(int w, int h, int rgb, boolean filled) {
    this.w = w;
    this.h = h;
    this.rgb = rgb;
    this.filled = filled;
    return this;
  }

  void paint(Group owner, Graphics g, int x, int y) {
    g.setColor(this.rgb);
    // With the default top-centre anchor and w 40, x moves left by 20.
    x += anchorX(this.anchor, this.w);
    y += anchorY(this.anchor, this.h);
    // The outline uses w-1 and h-1 so that it covers the same w by h pixels as the fill.
    if (this.filled)
      g.fillRect(x, y, this.w, this.h);
    else
      g.drawRect(x, y, this.w - 1, this.h - 1);
  }
}
