import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn at its group's position plus an offset. With more than one id (a button, a shelf
 * place) it draws the second while its group has the focus and the first otherwise.
 */
public class ImageItem extends Item {
  short[] ids;
  private int anchor;
  private int dx;
  private int dy;

  ImageItem(short id) {
    this(id, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
  }

  ImageItem(short id, int x, int anchor) {
    this(id, anchor, x, 0);
  }

  ImageItem(short id, int anchor, int x, int y) {
    this(new short[] { id }, anchor);
    this.dx = x;
    this.dy = y;
  }

  ImageItem(short[] ids, int anchor) {
    this.key = 3;
    this.ids = ids;
    // Anchor 0 becomes top-left.
    this.anchor = anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor;
  }

  void paint(Group owner, Graphics g, int x, int y) {
    // Index 1 is used only when a second id exists and the group has the focus, as with {233, 234}
    // on a shelf place.
    Image image = Resources.getImage(this.ids[this.ids.length > 1 && owner.hasFlag(FOCUSED) ? 1 : 0]);
    g.drawImage(image, x + this.dx, y + this.dy, this.anchor);
  }
}
