public class StyleInfo extends Item {
  int slot;
}
