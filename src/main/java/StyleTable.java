/** One clothing item of an item table: its id, image and style bits, and whether it is unlocked. */
public class StyleTable {
  static StyleTable[][][] items;
  byte id;
  boolean unlocked;
  short image;
  /**
   * Bit set; scoring compares these bits with the bits of a model's style.
   */
  short style;
}
