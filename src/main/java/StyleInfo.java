/** Marks a clothing item's group: its slot (1 shirt, 2 trousers, 3 shoes) and its entry there. */
public class StyleInfo extends Item {
  int slot;
  StyleTable entry;

  StyleInfo(int slot, StyleTable entry) {
    // Key 12 is how getComponent((byte) 12) finds this among the group's components.
    this.key = 12;
    this.slot = slot;
    this.entry = entry;
  }
}
