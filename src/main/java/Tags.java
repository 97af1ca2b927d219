/*
 * Stores and reads named int values on a Group, creating its table on the first set.
 */
import java.util.Hashtable;

/** Named int values kept on a Group. */
public final class Tags {
  static void setInt(Group g, String key, int value) {
    if (g.tags == null)
      g.tags = new Hashtable();
    g.tags.put(key, new Integer(value));
  }

  /**
   * Gives def when the group has no table or no value under key.
   */
  static int getInt(Group g, String key, int def) {
    Object v = g.tags == null ? null : g.tags.get(key);
    return v == null ? def : ((Integer) v).intValue();
  }
}
