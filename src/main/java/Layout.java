/**
 * Arranges its group's children and selects one of them. Type 1 is a horizontal row (left and
 * right move the selection), type 3 a vertical list (up and down); both show step-sized slots in
 * a window of extent pixels, scrolled to keep the selection in it, with arrows while more lies
 * that way (a vertical list without arrows of its own takes those beside it, ids 41 and 42).
 * Type 0 only selects, with left and right; type 2 only selects, with no keys. Only the selected
 * child can have the focus.
 */
public class Layout extends Item {
  private int type;
  private int extent;
  private int step;
  private boolean wrap;
  private int selected;
  private int scroll;
  private Group prev;
  private Group next;

  Layout(byte type) {
    this(type, 0, 0, 0);
  }

  Layout(byte type, int extent) {
    this(type, extent, 0, 0);
  }

  Layout(byte type, int extent, int cross, int step) {
    this.key = 1;
    this.type = type;
    this.extent = extent;
    this.step = step;
  }

  static Layout of(Group g) {
    return (Layout) g.getComponent((byte) 1);
  }

  void enableWrap() {
    this.wrap = true;
  }

  void setArrows(Group prev, Group next, boolean unused) {
    this.prev = prev;
    this.next = next;
  }

  void select(Group child) {
    this.selected = indexOf(child.parent.getChildren(), child);
  }

  int getSelectedIndex(Group g) {
    Group[] c = g.getChildren();
    // The stored index may outlast removed children, so it is capped at the last one. With no
    // children this gives -1.
    return c == null ? -1 : Math.min(this.selected, c.length - 1);
  }

  /** Walks the parent's list, without building its array, as this runs for every child each frame. */
  boolean isSelected(Group child) {
    Group g = child.parent.firstChild;
    // Stops at the last child when selected runs past the end, which matches the cap in update.
    for (int i = this.selected; i > 0 && g.nextSibling != null; i--)
      g = g.nextSibling;
    return g == child;
  }

  private static int indexOf(Group[] children, Group child) {
    for (int i = 0; children != null && i < children.length; i++) {
      if (children[i] == child)
        return i;
    }
    return -1;
  }

  void update(Group owner, Updatable updatable) {
    Group[] c = owner.getChildren();
    if (c == null)
      return;
    int n = c.length;
    // Children may have been removed since the last frame.
    this.selected = Math.min(this.selected, n - 1);
    if (owner.hasFlag(FOCUSED) && this.type != 2) {
      GameScreen game = GameScreen.getInstance();
      // Keys back and back+1 step the selection: 1 and 2 for rows and type 0, 3 and 4 for a
      // vertical list.
      int back = this.type == 3 ? 3 : 1;
      if (game.keyAction == back || game.keyAction == back + 1) {
        int s = this.selected + (game.keyAction == back ? -1 : 1);
        // With wrap, a step below 0 goes to the end. For n 4, (-1 + 4) % 4 = 3.
        if (this.wrap)
          s = (s + n) % n;
        // Without wrap, a step past either end does nothing and plays no sound.
        if (s >= 0 && s < n && s != this.selected) {
          this.selected = s;
          updatable.playTrack(4);
        }
      }
    }
    if (this.type != 1 && this.type != 3)
      return;
    // The window is at least one slot, so the selected child always fits.
    int window = Math.max(this.extent, this.step);
    int pos = this.selected * this.step;
    if (pos < this.scroll)
      this.scroll = pos;
    // Scrolls just far enough. For step 40, window 120 and selected 4, pos is 160 and scroll
    // becomes 80.
    if (pos + this.step > this.scroll + window)
      this.scroll = pos + this.step - window;
    for (int i = 0; i < n; i++) {
      int at = i * this.step - this.scroll;
      c[i].set(CLIPPED, at < 0 || at + this.step > window);
      // Centres the slots on the window's middle. For step 40 and window 120, a slot at 0 moves to
      // -40.
      at += (this.step - window) / 2;
      if (this.type == 1)
        c[i].x = at;
      else
        c[i].y = at;
    }
    // This lookup repeats each frame while no arrow 41 is found.
    if (this.prev == null && this.type == 3 && owner.parent != null) {
      this.prev = owner.parent.findChild((byte) 41);
      this.next = owner.parent.findChild((byte) 42);
    }
    if (owner.hasFlag(FOCUSED)) {
      TextItem.showArrow(this.prev, this.scroll > 0);
      // There is more ahead when the total length of all slots passes the end of the scrolled
      // window.
      TextItem.showArrow(this.next, n * this.step - this.scroll > window);
    }
  }
}
