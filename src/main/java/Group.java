import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of the scene tree: children in a linked list, components, a position relative to its
 * parent and flags. A group has the input focus (flag 4) when its parent has it and it is shown,
 * enabled and active, or, in a parent with a Layout, the layout's selected child.
 */
public class Group extends Item {
  byte id;
  Group parent;
  Group firstChild;
  Group nextSibling;
  int x;
  int y;
  Listener listener;
  Hashtable tags;
  private Vector items = new Vector();

  Group() {
  }

  Group(byte id) {
    this.id = id;
  }

  Group setActive(boolean active) {
    set(ACTIVE, active);
    return this;
  }

  boolean isActive() {
    return hasFlag(ACTIVE);
  }

  boolean hasFlag(int mask) {
    return (this.flags & mask) != 0;
  }

  void setEnabled(boolean enabled) {
    set(DISABLED, !enabled);
  }

  void setFocused(boolean focused) {
    set(FOCUSED, focused);
  }

  Group setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    return this;
  }

  Group setX(int x) {
    this.x = x;
    return this;
  }

  void setY(int y) {
    this.y = y;
  }

  Group add(Group child) {
    insert(child, false, null);
    return this;
  }

  Group add(Item component) {
    this.items.addElement(component);
    return this;
  }

  void remove(Item component) {
    this.items.removeElement(component);
  }

  /** Puts the child before ref, or at the end when ref is null. */
  void insert(Group child, boolean unused, Group ref) {
    // A child is in one list only, so it leaves its old parent first.
    if (child.parent != null)
      child.parent.remove(child);
    child.parent = this;
    // An empty list, or ref equal to the first child, puts the child at the front.
    if (this.firstChild == null || this.firstChild == ref) {
      child.nextSibling = this.firstChild;
      this.firstChild = child;
      return;
    }
    Group g = this.firstChild;
    // A ref not in this list puts the child at the end.
    while (g.nextSibling != null && g.nextSibling != ref)
      g = g.nextSibling;
    child.nextSibling = g.nextSibling;
    g.nextSibling = child;
  }

  void remove(Group child) {
    // A group not in this list leaves the list unchanged but still loses its parent and sibling
    // links.
    if (this.firstChild == child) {
      this.firstChild = child.nextSibling;
    } else {
      for (Group g = this.firstChild; g != null; g = g.nextSibling) {
        if (g.nextSibling == child) {
          g.nextSibling = child.nextSibling;
          break;
        }
      }
    }
    child.parent = null;
    child.nextSibling = null;
  }

  /** This group or its first descendant with the id, or null. */
  Group find(byte id) {
    if (this.id == id)
      return this;
    for (Group g = this.firstChild; g != null; g = g.nextSibling) {
      Group found = g.find(id);
      if (found != null)
        return found;
    }
    return null;
  }

  Group findChild(byte id) {
    for (Group g = this.firstChild; g != null; g = g.nextSibling) {
      if (g.id == id)
        return g;
    }
    return null;
  }

  /** The children in order, or null when there are none. */
  Group[] getChildren() {
    int n = 0;
    for (Group g = this.firstChild; g != null; g = g.nextSibling)
      n++;
    if (n == 0)
      return null;
    Group[] children = new Group[n];
    n = 0;
    for (Group g = this.firstChild; g != null; g = g.nextSibling)
      children[n++] = g;
    return children;
  }

  Item getComponent(byte key) {
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item) this.items.elementAt(i);
      if (item.key == key)
        return item;
    }
    return null;
  }

  void clear() {
    // remove always takes the first child, so this ends once the list is empty.
    while (this.firstChild != null)
      remove(this.firstChild);
  }

  void dispose() {
    if (this.parent != null)
      this.parent.remove(this);
    clear();
    this.items.removeAllElements();
  }

  /**
   * Works out the focus, hands fire to the listener of a focused group, then runs the components
   * and the children.
   */
  void update(Updatable updatable) {
    // A hidden or disabled group never has the focus. At the root, being active is enough.
    boolean focus = (this.flags & (HIDDEN | DISABLED)) == 0;
    if (this.parent == null) {
      focus &= isActive();
    } else {
      Layout layout = Layout.of(this.parent);
      focus &= this.parent.hasFlag(FOCUSED) && (layout == null ? isActive() : layout.isSelected(this));
    }
    setFocused(focus);
    GameScreen game = GameScreen.getInstance();
    // Fire (5) is used up here, so only the first focused group with a listener, in update order,
    // gets it.
    if (focus && this.listener != null && game.keyAction == 5) {
      game.keyAction = 0;
      this.listener.handleInput(this, 5);
    }
    // This loop runs over a copy, so components added or removed during this frame do not disturb
    // it.
    Item[] components = new Item[this.items.size()];
    this.items.copyInto(components);
    for (int i = 0; i < components.length; i++)
      components[i].update(this, updatable);
    Group g = this.firstChild;
    while (g != null) {
      // The next sibling is read first, because an update may remove or dispose g.
      Group next = g.nextSibling;
      g.update(updatable);
      g = next;
    }
  }

  static void paint(Group group, Graphics g) {
    group.paint(g, 0, 0);
  }

  private void paint(Graphics g, int px, int py) {
    // A hidden or clipped group skips its components and its whole subtree.
    if ((this.flags & (HIDDEN | CLIPPED)) != 0)
      return;
    ToggleItem toggle = ToggleItem.of(this);
    if (toggle != null && toggle.isBlinkedOff())
      return;
    // Positions add up down the tree: px and py are the parent's screen position.
    px += this.x;
    py += this.y;
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item) this.items.elementAt(i);
      if ((item.flags & HIDDEN) == 0)
        item.paint(this, g, px, py);
    }
    for (Group c = this.firstChild; c != null; c = c.nextSibling)
      c.paint(g, px, py);
  }
}
