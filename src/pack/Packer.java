import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool, run by Maven before the jar is made: writes the game's data files (images, their
 * sizes, fonts, levels and their definitions, styles, clothing items, combinations, music,
 * language tables) and its descriptor from the text sources.
 * Usage: java Packer.java <sources> <classes dir> <target dir>
 */
public class Packer {
  public static void main(String[] args) throws Exception {
    Path src = Paths.get(args[0]);
    Path out = Paths.get(args[1]);
    Files.createDirectories(out);
    // Rows of images.txt hold an id, a width, a height and a hex RGB value. Each row becomes a PNG
    // filled with that colour and named by the id.
    List<String[]> images = rows(src.resolve("images.txt"), 0);
    DataOutputStream bbox = data(out.resolve("bbox.bin"));
    // bbox.bin holds a count, then the id, width and height of each image, all as shorts.
    bbox.writeShort(images.size());
    for (String[] r : images) {
      int w = Integer.parseInt(r[1]);
      int h = Integer.parseInt(r[2]);
      int rgb = Integer.parseInt(r[3], 16);
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          image.setRGB(x, y, rgb);
      ImageIO.write(image, "png", out.resolve(r[0] + ".png").toFile());
      bbox.writeShort(Integer.parseInt(r[0]));
      bbox.writeShort(w);
      bbox.writeShort(h);
    }
    bbox.close();
    for (String[] r : rows(src.resolve("fonts.txt"), 0)) {
      // Rows of fonts.txt hold a file name and the face, style and size bytes, which TextRenderer
      // reads back in the same order.
      DataOutputStream font = data(out.resolve(r[0]));
      for (int i = 1; i < 4; i++)
        font.writeByte(Integer.parseInt(r[i]));
      font.close();
    }
    DataOutputStream stages = data(out.resolve("stages.bin"));
    List<String[]> groups = rows(src.resolve("stages.txt"), 0);
    // Each stage is written as a level count followed by the level names. The level records follow
    // with no count of their own. writeByte keeps only the low 8 bits, so every count here must
    // stay below 256.
    stages.writeByte(groups.size());
    for (String[] g : groups) {
      stages.writeByte(g.length);
      for (String level : g)
        stages.writeUTF(level);
    }
    // Columns: name, short, byte, list, list, byte, short, byte, byte, list. The reader must take
    // them in this order.
    for (String[] r : rows(src.resolve("levels.txt"), 0)) {
      stages.writeUTF(r[0]);
      stages.writeShort(Integer.parseInt(r[1]));
      stages.writeByte(Integer.parseInt(r[2]));
      list(stages, r[3]);
      list(stages, r[4]);
      stages.writeByte(Integer.parseInt(r[5]));
      stages.writeShort(Integer.parseInt(r[6]));
      stages.writeByte(Integer.parseInt(r[7]));
      stages.writeByte(Integer.parseInt(r[8]));
      list(stages, r[9]);
    }
    stages.close();
    List<String[]> styles = rows(src.resolve("styles.txt"), 0);
    DataOutputStream d = data(out.resolve("styles.bin"));
    d.writeByte(styles.size());
    for (String[] r : styles) {
      d.writeShort(Integer.parseInt(r[0]));
      d.writeShort(Integer.parseInt(r[1]));
    }
    d.close();
    for (String[] r : rows(src.resolve("items.txt"), 0)) {
      d = data(out.resolve(r[0]));
      // The first column is the file name, followed by groups of four. For example, 9 columns give
      // 2 items. A partial group throws.
      d.writeByte(r.length / 4);
      for (int i = 1; i < r.length; i += 4) {
        d.writeByte(Integer.parseInt(r[i]));
        d.writeByte(Integer.parseInt(r[i + 1]));
        d.writeShort(Integer.parseInt(r[i + 2]));
        d.writeShort(Integer.parseInt(r[i + 3]));
      }
      d.close();
    }
    List<String[]> combos = rows(src.resolve("combo.txt"), 0);
    d = data(out.resolve("combo.bin"));
    d.writeByte(combos.size());
    for (String[] r : combos) {
      // Rows are written with no length of their own, so every row of combo.txt must have the same
      // number of columns.
      for (String v : r)
        d.writeByte(Integer.parseInt(v));
    }
    d.close();
    for (String[] r : rows(src.resolve("music.txt"), 0))
      midi(out.resolve(r[0]), r);
    for (String locale : new String[] { "en-GB", "fr-FR" })
      language(rows(src.resolve(locale + ".txt"), 2), out.resolve("language." + locale));
    StringBuilder manifest = new StringBuilder("Manifest-Version: 1.0\n");
    for (String line : Files.readAllLines(src.resolve("game.jad"), StandardCharsets.UTF_8))
      manifest.append(line).append('\n');
    Path target = Paths.get(args[2]);
    Files.write(target.resolve("MANIFEST.MF"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    // The descriptor is the manifest without its version line, plus the jar's URL.
    Files.write(target.resolve("game.jad"), (manifest.substring(manifest.indexOf("\n") + 1) + "MIDlet-Jar-URL: game.jar\n").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The lines that are neither empty nor comments, split at spaces; with a limit of 2, only at
   * the first space, keeping the rest as it is.
   */
  static List<String[]> rows(Path file, int limit) throws Exception {
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      // The # is checked on the line as written, so an indented # is not a comment.
      if (!line.trim().isEmpty() && !line.startsWith("#"))
        rows.add(limit == 2 ? line.split(" ", 2) : line.trim().split(" +"));
    }
    return rows;
  }

  /** A comma-separated list of numbers ("-" for none) as a byte count and bytes. */
  static void list(DataOutputStream d, String list) throws Exception {
    // "-" stands for an empty list, which a space-separated row could not otherwise hold.
    String[] values = list.equals("-") ? new String[0] : list.split(",");
    d.writeByte(values.length);
    for (String v : values)
      d.writeByte(Integer.parseInt(v));
  }

  static DataOutputStream data(Path file) throws Exception {
    return new DataOutputStream(new FileOutputStream(file.toFile()));
  }

  /** A one-track MIDI file playing the notes of r[1..] for a beat each. */
  static void midi(Path file, String[] r) throws Exception {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    for (int i = 1; i < r.length; i++) {
      int note = Integer.parseInt(r[i]);
      // A note-on at delta 0 with velocity 100, then a note-off 0x60 ticks later, which is one
      // beat at 96 ticks per beat.
      track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0 });
    }
    // The end-of-track meta event that every MIDI track must end with.
    track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
    DataOutputStream d = data(file);
    d.writeBytes("MThd");
    d.writeInt(6);
    // Format 0, one track, 96 ticks per quarter note.
    d.writeShort(0);
    d.writeShort(1);
    d.writeShort(96);
    d.writeBytes("MTrk");
    d.writeInt(track.size());
    track.writeTo(d);
    d.close();
  }

  /**
   * The language table: an int payload length, then one int per string id 3..537 locating its
   * record (4 * k + 4 + offset[k] from the payload's start), then the records: the short id and
   * the text in modified UTF-8. "\n" in a text stands for a new line.
   */
  static void language(List<String[]> rows, Path file) throws Exception {
    // Ids above 537 throw.
    String[] texts = new String[538];
    for (String[] r : rows)
      texts[Integer.parseInt(r[0])] = r.length > 1 ? r[1].replace("\\n", "\n") : "";
    // 535 ids, from 3 to 537.
    int count = texts.length - 3;
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    DataOutputStream rec = new DataOutputStream(records);
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    DataOutputStream p = new DataOutputStream(payload);
    for (int k = 0; k < count; k++) {
      // Taken before the record is written, so records.size() is where record k starts. For k 0
      // this gives 2136, and 4 + 2136 = 2140, which is just past the offset table.
      p.writeInt(count * 4 + records.size() - 4 * k - 4);
      rec.writeShort(k + 3);
      rec.writeUTF(texts[k + 3] == null ? "" : texts[k + 3]);
    }
    records.writeTo(p);
    DataOutputStream d = data(file);
    d.writeInt(payload.size());
    payload.writeTo(d);
    d.close();
  }
}
