public final class Random {
  private static java.util.Random random = new java.util.Random();

  /** A number from lo up to, but not including, hi. */
  static int nextInt(int lo, int hi) {
    // hi must be above lo. For example, (0, 3) gives 0, 1 or 2.
    return lo + random.nextInt(hi - lo);
  }
}
