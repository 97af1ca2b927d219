import javax.microedition.lcdui.Graphics;

/** Builds the widgets the screens are made of, each a Group. */
public final class WidgetFactory {
  private static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;

  static Group createImage(short id, int x, int y, int anchor, int offset) {
    // A plain image is an arrow with id 0.
    return createArrow(id, x, y, anchor, offset, (byte) 0);
  }

  static Group createArrow(short id, int x, int y, int anchor, int offset, byte arrowId) {
    // The id is what TextItem looks up: 41 for up and 42 for down.
    return new Group(arrowId).setPosition(x, y).add(new ImageItem(id, offset, anchor));
  }

  /** A text; a width above 0 wraps it, a height above 0 makes it a box of that height. */
  static Group createLabel(String text, byte id, int x, int y, int anchor, byte font, int w, int h, boolean unused) {
    // A width or height of -1 leaves the text unwrapped and its box as tall as the text.
    return new Group(id).setPosition(x, y).add(new TextItem(text, font, 0, anchor).setWidth(w).setHeight(h));
  }

  static Group createText(String text, byte id, int x, int y, int anchor, byte font) {
    return createLabel(text, id, x, y, anchor, font, -1, -1, false);
  }

  /**
   * A button: its images (normal, focused, pressed) at the anchor, the label (id 5) centred on
   * them; the listener gets it when fire is pressed on it in a Layout.
   */
  static Group createButton(String label, byte id, int x, int y, short[] images, Listener listener, int anchor, byte font) {
    Group button = new Group(id).setPosition(x, y).setActive(true);
    button.listener = listener;
    button.add(new ImageItem(images, anchor));
    // The first image's size is used to centre the label and to wrap it to the button's width.
    int w = Resources.getWidth(images[0]);
    int h = Resources.getHeight(images[0]);
    if (label != null)
      button.add(createLabel(label, (byte) 5, Item.anchorX(anchor, w) + w / 2, Item.anchorY(anchor, h) + h / 2, CENTER, font, w, -1, false));
    return button;
  }

  static void setImages(Group button, short[] images) {
    ((ImageItem) button.getComponent((byte) 3)).ids = images;
  }

  static void setText(Group g, String text) {
    ((TextItem) g.getComponent((byte) 4)).setText(text);
  }

  /** A yes/no question; the screen that shows it handles its keys. */
  static Group createPrompt(int textId, Listener listener) {
    // String ids 8 and 9 label the soft keys.
    return createTextBox(GameScreen.getString(textId), 8, 9, (byte) 37, listener, (byte) 0, CENTER, 0xD95593, 0xE0E0E0, CENTER);
  }

  /** A framed text filling the screen above the soft keys, with its own scroll arrows. */
  static Group createTextBox(String text, int leftKey, int rightKey, byte id, Listener listener, byte font, int anchor, int frameRgb, int textRgb, int align) {
    // On a 176x220 screen with a 20 px soft key bar, the box is 160 x 176, centred at (88, 100).
    int w = Screen.width - 16;
    int h = Screen.bottom - 24;
    Group box = createScrollText(text, leftKey, rightKey, id, listener, font, anchor, w, h, frameRgb, textRgb, align).setPosition(Screen.centerX, Screen.bottom / 2);
    // The arrows sit at the frame's top right and bottom right corners, 6 px beyond the text's
    // half-width. Their ids, 41 and 42, match what TextItem shows and hides.
    box.insert(createArrow((short) 215, w / 2 + 6, -h / 2 - 4, Graphics.TOP | Graphics.RIGHT, 0, (byte) 41), false, null);
    box.insert(createArrow((short) 212, w / 2 + 6, h / 2 + 4, Graphics.BOTTOM | Graphics.RIGHT, 0, (byte) 42), false, null);
    return box;
  }

  /**
   * A w x h frame holding the text, centred on the group's position; the text scrolls with up and
   * down. Shows the soft keys with the given string ids (below 0 hides one).
   */
  static Group createScrollText(String text, int leftKey, int rightKey, byte id, Listener listener, byte font, int anchor, int w, int h, int frameRgb, int textRgb, int align) {
    GameScreen.getInstance().setSoftKeys(leftKey, rightKey);
    // The text is 8 px narrower and 4 px shorter than w x h. The frame drawn is w+4 x h+4.
    TextItem item = new TextItem(text, font, 0, CENTER).setWidth(w - 8).setHeight(h - 4);
    item.color = textRgb;
    return new Group(id).add(new RectItem(0, CENTER).setup(w + 4, h + 4, frameRgb, false)).add(item);
  }

  /** The height the text takes wrapped to w, at most maxH. */
  static int measureText(String text, byte font, int anchor, int w, int maxH) {
    // Uses the same w-8 wrap as createScrollText, plus 4, so the result can be passed back as h.
    // The anchor is not used.
    return Math.min(maxH, new TextItem(text, font).setWidth(w - 8).textHeight() + 4);
  }
}
