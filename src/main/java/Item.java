import javax.microedition.lcdui.Graphics;

/** A part of the scene: a Group, or a component that a Group holds under its key. */
public class Item {
  static final int ACTIVE = 1;
  static final int HIDDEN = 2;
  static final int FOCUSED = 4;
  static final int DISABLED = 8;
  static final int CLIPPED = 16;
  byte key;
  int flags;

  Item setVisible(boolean visible) {
    set(HIDDEN, !visible);
    return this;
  }

  final void set(int mask, boolean on) {
    // Sets or clears only the bits of mask and keeps the other flags.
    this.flags = on ? this.flags | mask : this.flags & ~mask;
  }

  /** Runs once a frame for a component, before its group's children. */
  void update(Group owner, Updatable updatable) {
  }

  /** Draws a component at its group's screen position. */
  void paint(Group owner, Graphics g, int x, int y) {
  }

  /** Offset from an anchor point to the top-left corner of a w x h box. */
  static int anchorX(int anchor, int w) {
    // HCENTER wins over RIGHT. For w 40, centred gives -20, right gives -40, and anything else
    // gives 0.
    return (anchor & Graphics.HCENTER) != 0 ? -w / 2 : (anchor & Graphics.RIGHT) != 0 ? -w : 0;
  }

  static int anchorY(int anchor, int h) {
    // VCENTER wins over BOTTOM, in the same way.
    return (anchor & Graphics.VCENTER) != 0 ? -h / 2 : (anchor & Graphics.BOTTOM) != 0 ? -h : 0;
  }
}
