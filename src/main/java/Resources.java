import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Images by id (the file "/<id>.png"), their sizes from bbox.bin, data files and the record store. */
public final class Resources {
  private static Hashtable cache = new Hashtable();
  private static Hashtable sizes = new Hashtable();

  /** A missing image is a blank one of the size bbox.bin gives. */
  static Image getImage(short id) {
    Integer key = new Integer(id);
    Image image = (Image) cache.get(key);
    if (image == null) {
      try {
        // Ids go into the file name in decimal, so 232 is "/232.png".
        image = Image.createImage("/" + id + ".png");
      } catch (Exception e) {
        // An id missing from bbox.bin has sizes of 0. These become 1, because createImage needs
        // positive sizes.
        image = Image.createImage(Math.max(1, getWidth(id)), Math.max(1, getHeight(id)));
      }
      // Blank images are cached too, so a failed load is not retried.
      cache.put(key, image);
    }
    return image;
  }

  static void preloadImages(short[] ids) {
    for (int i = 0; i < ids.length; i++)
      getImage(ids[i]);
  }

  static boolean isLoaded(short id) {
    return cache.containsKey(new Integer(id));
  }

  static void clearCache() {
    cache.clear();
  }

  /** bbox.bin: a short count, then per image its short id, width and height. */
  static void loadData(String name) {
    DataInputStream in = openStream(name);
    try {
      for (int n = in.readShort(); n > 0; n--)
        sizes.put(new Integer(in.readShort()), new int[] { in.readShort(), in.readShort() });
      in.close();
    } catch (Exception e) {
    }
  }

  static int getWidth(short id) {
    int[] size = (int[]) sizes.get(new Integer(id));
    return size == null ? 0 : size[0];
  }

  static int getHeight(short id) {
    int[] size = (int[]) sizes.get(new Integer(id));
    return size == null ? 0 : size[1];
  }

  static DataInputStream openStream(String name) {
    // Names are made absolute, so "stages.bin" is read from the root of the archive.
    return new DataInputStream(Resources.class.getResourceAsStream(name.charAt(0) == '/' ? name : "/" + name));
  }

  /** Keeps the data as the store's first record. */
  static void saveRecord(String store, ByteArrayOutputStream data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    byte[] bytes = data.toByteArray();
    // Record ids start at 1, so the first record added is 1 and later saves overwrite it.
    if (rs.getNumRecords() == 0)
      rs.addRecord(bytes, 0, bytes.length);
    else
      rs.setRecord(1, bytes, 0, bytes.length);
    rs.closeRecordStore();
  }

  /** The store's first record, or null when nothing has been saved. */
  static DataInputStream loadRecord(String store) {
    try {
      // With false, a store that does not exist yet throws and gives null instead of being
      // created.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] bytes = rs.getRecord(1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(bytes));
    } catch (Exception e) {
      return null;
    }
  }
}
