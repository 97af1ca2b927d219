public class StyleTable {
  static StyleTable[][][] items;
}
