import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level being played: three models on stage, each wanting a style, a shelf of clothing items
 * and the clock. Modes: 1 play, 2 a results page, 4 the round is over, 5 the opening message, 6
 * choose a model for the hint to dress, 7 choose a model to send on, 8 send it on.
 */
public class LevelView implements Listener {
  static int topOffset;
  private static final int TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
  /**
   * The Y offset on a model for each slot type, indexed by StyleInfo slot.
   */
  private static final int[] WEAR_Y = { 0, 16, 34, 68 };
  /** The level key and {score, time bonus} of a round that ended before its results were seen. */
  private static Object[] unfinished;
  GameScreen screen;
  int loadStep;
  int startMode;
  Object resumeData;
  int mode;
  int resultStep;
  int selection;
  int pendingStage;
  int cursor;
  Group heldItem;
  Group heldOrigin;
  Group droppedItem;
  short[] styleValues;
  private short[] styleNames;
  private byte[][] combos;
  byte[] itemTypes;
  byte[] unlockedItems;
  private byte[] levelStyles;
  int shelfSize;
  int headerHeight = 30;
  int timeLimit;
  int timeLeft;
  int bonusTime;
  int warningTime;
  int score;
  int displayedScore;
  int stars;
  private String key;
  private int levelIndex;
  private int goal;
  private int models;
  private int sent;
  private int hints;
  private int timeBonus;
  private String sentResult;
  private boolean warned;
  Group root;
  Group playArea;
  Group scene;
  Group stagePanel;
  Group stageButtons;
  Group itemShelf;
  Group hintButton;
  Group hintLabel;
  Group hintGroup;
  Group timeLabel;
  Group scoreLabel;
  Group infoLabel;
  Group bonusLabel;
  Group bonusText;
  Group warningText;
  Group resultPanel;
  Group resultStars;
  Group resultText;
  Group[] panels;

  /**
   * Reads the level's definition from stages.bin, after the level names: per level its key, time
   * limit (s), shelf size, item types, unlocked items, start mode, goal points, models to send,
   * hints and the styles its models take (each list a byte count and bytes).
   */
  LevelView(GameScreen screen, String key) {
    this.screen = screen;
    this.key = key;
    try {
      DataInputStream in = Resources.openStream("stages.bin");
      int n = 0;
      // The level index counts names across all groups. A key that appears twice ends on its last
      // place.
      for (int g = in.readByte(); g > 0; g--) {
        for (int l = in.readByte(); l > 0; l--, n++) {
          if (in.readUTF().equals(key))
            this.levelIndex = n;
        }
      }
      String k;
      // Whole records are read until the key's own, so the fields hold that level's values. A key
      // never found ends in an IOException, caught below.
      do {
        k = in.readUTF();
        // Stored in seconds and kept in milliseconds: 90 becomes 90000.
        this.timeLimit = in.readShort() * 1000;
        this.shelfSize = in.readByte();
        this.itemTypes = bytes(in);
        this.unlockedItems = bytes(in);
        this.startMode = in.readByte();
        this.goal = in.readShort();
        this.models = in.readByte();
        this.hints = in.readByte();
        this.levelStyles = bytes(in);
      } while (!k.equals(key));
      in.close();
    } catch (IOException e) {
    }
    // Opening the level of an unfinished round again restores its score and time bonus.
    if (unfinished != null && key.equals(unfinished[0])) {
      int[] round = (int[]) (this.resumeData = unfinished[1]);
      this.score = round[0];
      this.timeBonus = round[1];
    }
  }

  private static byte[] bytes(DataInputStream in) throws IOException {
    // The count is a signed byte, so a list holds at most 127 entries.
    byte[] b = new byte[in.readByte()];
    in.readFully(b);
    return b;
  }

  /** An item table: a byte count, then per item its byte id and unlocked flag, short image and style bits. */
  static StyleTable[] loadItems(String name) {
    try {
      DataInputStream in = Resources.openStream(name);
      StyleTable[] table = new StyleTable[in.readByte()];
      for (int i = 0; i < table.length; i++) {
        StyleTable item = table[i] = new StyleTable();
        item.id = in.readByte();
        item.unlocked = in.readByte() != 0;
        item.image = in.readShort();
        item.style = in.readShort();
      }
      in.close();
      return table;
    } catch (IOException e) {
      // A short or unreadable file gives an empty table, so callers can loop over it without a
      // null check.
      return new StyleTable[0];
    }
  }

  /** styles.bin: a byte count, then per style its short style bits and the string id of its name. */
  void loadStyles(String name) {
    try {
      DataInputStream in = Resources.openStream(name);
      this.styleValues = new short[in.readByte()];
      this.styleNames = new short[this.styleValues.length];
      for (int i = 0; i < this.styleValues.length; i++) {
        this.styleValues[i] = in.readShort();
        this.styleNames[i] = in.readShort();
      }
      in.close();
    } catch (IOException e) {
    }
  }

  /** combo.bin: a byte count, then per combination the ids of its shirt, trousers and shoes (0 any) and its bonus seconds. */
  void loadCombos(String name) {
    try {
      DataInputStream in = Resources.openStream(name);
      this.combos = new byte[in.readByte()][4];
      for (int i = 0; i < this.combos.length; i++)
        in.readFully(this.combos[i]);
      in.close();
    } catch (IOException e) {
    }
  }

  int getShelfY() {
    // The shelf sits at the screen's bottom, one image 247 high.
    return Screen.bottom - Resources.getHeight((short) 247);
  }

  /** The items among g's children, and down depth more levels, of one slot type (below 0: all). */
  static int countItems(Group g, int depth, int type) {
    int n = 0;
    for (Group c = g.firstChild; c != null; c = c.nextSibling) {
      StyleInfo info = (StyleInfo) c.getComponent((byte) 12);
      // A group with a StyleInfo counts as one item and is not searched further.
      if (info != null)
        n += type < 0 || info.slot == type ? 1 : 0;
      else if (depth > 0)
        n += countItems(c, depth - 1, type);
    }
    return n;
  }

  /** Puts a random unlocked item of the type on the shelf, in a new place before ref (null: at the end). */
  void addItem(Group shelf, int type, Group ref) {
    StyleTable[] table = StyleTable.items[0][type];
    int n = 0;
    for (int i = 0; i < table.length; i++)
      n += table[i].unlocked ? 1 : 0;
    if (n == 0)
      return;
    // Picks the n-th unlocked entry. With entries 1, 3 and 4 unlocked and n 1, this gives i 3.
    n = Random.nextInt(0, n);
    int i = 0;
    // n is decremented only at unlocked entries, because || stops at a locked one.
    while (!table[i].unlocked || n-- > 0)
      i++;
    // The holder is the shelf place, drawn with its second image while focused. The item hangs
    // centred on it.
    Group holder = new Group().setPosition(0, topOffset).add(new ImageItem(new short[] { 233, 234 }, Graphics.VCENTER | Graphics.HCENTER));
    // Fire on the holder reaches handleInput, which records it as droppedItem.
    holder.listener = this;
    Group item = new Group((byte) 12).add(new ImageItem(table[i].image, 0, TOP_CENTER)).add(new StyleInfo(type, table[i]));
    holder.add(item.setPosition(0, -Resources.getHeight(table[i].image) / 2));
    shelf.insert(holder, false, ref);
  }

  void unlockItem(int id) {
    // Only slot types 1 to 3 are searched. An id found in several types unlocks each of them.
    for (int t = 1; t < 4; t++) {
      for (int i = 0; i < StyleTable.items[0][t].length; i++) {
        if (StyleTable.items[0][t][i].id == id)
          StyleTable.items[0][t][i].unlocked = true;
      }
    }
  }

  private short styleOf(Group model) {
    // A model without a styleId gives index -1 and throws, so resetModel must run before this.
    return this.styleValues[Tags.getInt(model, "styleId", -1)];
  }

  /** Points for the item on a model of the style: 100 a style bit they share, -50 an item bit the style lacks. */
  int scoreItem(Group item, int style, StringBuffer text) {
    int s = ((StyleInfo) item.getComponent((byte) 12)).entry.style;
    // For item bits 0111 and style 0101: two shared bits give 200, one extra bit gives -50, so the
    // result is 150.
    int points = 100 * bits(s & style) - 50 * bits(s & ~style);
    if (text != null)
      text.append(points > 0 ? "+" : "").append(points);
    return points;
  }

  private static int bits(int v) {
    int n = 0;
    // Each step clears the lowest set bit, so the loop runs once per set bit.
    for (; v != 0; v &= v - 1)
      n++;
    return n;
  }

  private Group model(int stage) {
    return this.stagePanel.getChildren()[stage].find((byte) 11);
  }

  /** The next model (back: the previous one) that the item suits, or null past the last. */
  Group nextTarget(boolean back, Group item) {
    int i = 0;
    // i stays 3 when the item is on no model. Forward then finds nothing, and back starts at the
    // last model.
    while (i < 3 && model(i) != item.parent)
      i++;
    return target(item, i + (back ? -1 : 1), back ? -1 : 1);
  }

  /** The first model that the item suits, or null. */
  Group findTarget(Group item) {
    return target(item, 0, 1);
  }

  private Group target(Group item, int i, int step) {
    for (; i >= 0 && i < 3; i += step) {
      // Only a model the item would earn positive points on counts as a target.
      if (scoreItem(item, styleOf(model(i)), null) > 0)
        return model(i);
    }
    return null;
  }

  /**
   * Shows the item on a model, held until it is put on, with the points it would earn; a null
   * target, or the origin, puts it back on the shelf.
   */
  void placeItem(Group target, Group item, Group origin) {
    // Putting the item back also clears the held state.
    boolean back = target == null || target == origin;
    StyleInfo info = (StyleInfo) item.getComponent((byte) 12);
    (back ? origin : target).add(item);
    // On the shelf the item is centred on its place. On a model it sits at its slot's WEAR_Y.
    item.setPosition(0, back ? -Resources.getHeight(info.entry.image) / 2 : WEAR_Y[info.slot]);
    this.heldItem = back ? null : item;
    this.heldOrigin = back ? null : origin;
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 3; i++) {
      boolean on = !back && model(i) == target;
      setStageSelected(this.stagePanel.getChildren()[i], on);
      if (on)
        scoreItem(item, styleOf(target), text);
    }
    WidgetFactory.setText(this.infoLabel, text.toString());
    activatePanels();
    this.screen.playTrack(5);
  }

  /**
   * Puts the held item on its model for good: it replaces the model's item of the same slot, earns
   * its points and any combination's bonus time, and a new item takes its place on the shelf.
   */
  void removeFromShelf(Group item) {
    Group model = item.parent;
    StyleInfo info = (StyleInfo) item.getComponent((byte) 12);
    // The new shelf place goes in before the old one's next sibling, where the old place stood.
    Group ref = this.heldOrigin.nextSibling;
    this.heldOrigin.dispose();
    this.heldItem = null;
    this.heldOrigin = null;
    byte[] worn = new byte[4];
    // next is read first, because remove clears c's sibling link.
    for (Group c = model.firstChild; c != null;) {
      Group next = c.nextSibling;
      StyleInfo other = (StyleInfo) c.getComponent((byte) 12);
      // Every child of a model must carry a StyleInfo. Only slots 1 to 3 of worn are checked
      // against the combinations.
      if (c != item && other.slot == info.slot)
        model.remove(c);
      else
        worn[other.slot] = other.entry.id;
      c = next;
    }
    addScore(scoreItem(item, styleOf(model), null));
    for (int i = 0; i < this.combos.length; i++) {
      boolean match = true;
      for (int s = 1; s < 4; s++)
        match &= this.combos[i][s - 1] == 0 || this.combos[i][s - 1] == worn[s];
      // Every matching combination adds its seconds, but the label shows only the last one's.
      if (match) {
        this.timeLeft += this.combos[i][3] * 1000;
        this.bonusTime = 2000;
        WidgetFactory.setText(this.bonusLabel, "+" + this.combos[i][3] + "s");
      }
    }
    WidgetFactory.setText(this.infoLabel, "");
    addItem(this.itemShelf, info.slot, ref);
    refresh(true);
  }

  private void addScore(int points) {
    // The score never drops below 0. Stars scale with goal, which must not be 0: score 1200 of
    // goal 2000 gives 3, capped at 5.
    this.score = Math.max(0, this.score + points);
    this.stars = Math.min(5, this.score * 5 / this.goal);
  }

  /** Takes off the model's items and, unless the style is kept, gives it a new style. */
  void resetModel(Group model, boolean keepStyle) {
    model.clear();
    if (!keepStyle) {
      int s = this.levelStyles[Random.nextInt(0, this.levelStyles.length)];
      Tags.setInt(model, "styleId", s);
      // The style label (id 5) is found from the model's grandparent, its stage slot.
      WidgetFactory.setText(model.parent.parent.find((byte) 5), GameScreen.getString(this.styleNames[s]));
    }
  }

  /** Moves the cursor to the next enabled panel up (dir 1) or down (dir 2), passing over skip. */
  int moveCursor(Group[] panels, int dir, int cursor, int skip) {
    int c = cursor;
    // The search starts at the next index, so the current panel never counts. When no panel fits,
    // the cursor stays where it is.
    do {
      c += dir == 1 ? 1 : -1;
    } while (c >= 0 && c < panels.length && (panels[c].hasFlag(Item.DISABLED) || c == skip));
    if (c >= 0 && c < panels.length)
      this.cursor = c;
    activatePanels();
    return this.cursor;
  }

  private void activatePanels() {
    if (this.panels == null)
      return;
    // A disabled panel cannot keep the cursor, so the cursor falls back to panel 0.
    if (this.panels[this.cursor].hasFlag(Item.DISABLED))
      this.cursor = 0;
    for (int i = 0; i < this.panels.length; i++)
      this.panels[i].setActive(this.heldItem == null && i == this.cursor);
    this.stagePanel.setActive(this.heldItem != null);
    // The hint button shows state 1 only while the cursor is on panel 2.
    ToggleItem.of(this.hintButton).setState(this.cursor == 2 ? 1 : 0);
  }

  void setStageSelected(Group slot, boolean selected) {
    slot.setActive(selected);
    Group back = slot.findChild((byte) 24);
    // The toggle is created on first use.
    if (ToggleItem.of(back) == null)
      back.add(new ToggleItem());
    ToggleItem.of(back).setState(selected ? 1 : 0);
  }

  void scroll(boolean forward) {
    // Adding 2 modulo 3 steps back one, so 0 becomes 2.
    this.selection = (this.selection + (forward ? 1 : 2)) % 3;
  }

  /** Marks the model of the stage (below 0: none). */
  void select(int stage) {
    for (int i = 0; i < 3; i++)
      setStageSelected(this.stagePanel.getChildren()[i], i == stage);
  }

  void setHintVisible(boolean visible) {
    // The message and its button are built only on the first show.
    if (this.hintGroup.firstChild == null) {
      this.hintGroup.add(WidgetFactory.createLabel(GameScreen.getString(70), (byte) 0, 0, 30, Graphics.VCENTER | Graphics.HCENTER, (byte) 0, Resources.getWidth((short) 261) - 10, -1, false));
      Group ok = WidgetFactory.createButton(GameScreen.getString(71), (byte) 31, 0, 72, new short[] { 218, 220, 219 }, this, Graphics.VCENTER | Graphics.HCENTER, (byte) 1);
      this.hintGroup.add(ok);
      Layout.of(this.hintGroup).select(ok);
    }
    this.hintGroup.setActive(visible);
    refresh(false);
  }

  public void handleInput(Group widget, int action) {
    // A stage button's "stage" tag picks the model to send on.
    if (widget.id == 26) {
      this.selection = Tags.getInt(widget, "stage", 0);
      setMode(7);
    } else if (widget.id == 31) {
      // Fire while the hint shows uses up one hint and starts choosing a model. Otherwise fire
      // opens the hint.
      if (this.hintGroup.isActive()) {
        this.hints--;
        setHintVisible(false);
        setMode(6);
      } else {
        setHintVisible(true);
      }
    } else {
      this.droppedItem = widget;
    }
  }

  /** Also uses up the key that changed the mode, so that the new mode's widgets do not take it. */
  void setMode(int mode) {
    this.mode = mode;
    // This stops Group.update and Layout.update from acting on the same key later in this frame.
    this.screen.keyAction = 0;
    if (mode == 8)
      sendModel();
    else if (mode == 1 && this.sent >= this.models)
      endRound();
    else if (this.root != null)
      refresh(false);
  }

  /** Scores the chosen model's outfit (100 more when it is complete) and gives it a new style. */
  private void sendModel() {
    Group model = model(this.pendingStage);
    // Complete means at least as many items as the level has item types.
    int points = countItems(model, 0, -1) >= this.itemTypes.length ? 100 : 0;
    for (Group c = model.firstChild; c != null; c = c.nextSibling)
      points += scoreItem(c, styleOf(model), null);
    addScore(points);
    this.sentResult = GameScreen.getString(this.styleNames[Tags.getInt(model, "styleId", 0)]) + ": " + (points > 0 ? "+" : "") + points;
    this.sent++;
    // The new style is set after the text above, so the text names the old style.
    resetModel(model, false);
    showResultStep(7);
  }

  void setTimeWarning(boolean on) {
    // The warning starts once per round, for 3000 ms.
    if (on && !this.warned) {
      this.warned = true;
      this.warningTime = 3000;
    } else if (!on && this.mode == 1) {
      endRound();
    }
  }

  private void endRound() {
    // Ten points per whole second left: 12500 ms gives 120.
    this.timeBonus = this.timeLeft / 1000 * 10;
    // Saved before any results show, so reopening the level restores this round.
    unfinished = new Object[] { this.key, new int[] { this.score, this.timeBonus } };
    // A held item goes back to the shelf before the round ends.
    if (this.heldItem != null)
      placeItem(null, this.heldItem, this.heldOrigin);
    setMode(4);
  }

  void finishRound() {
    addScore(this.timeBonus);
    showResultStep(2);
  }

  /**
   * Shows a results page: 2 models sent, 3 style points, 4 time bonus, 5 total, 8 stars, 7 the
   * model just sent on. Step 6 stores the level's best result and leaves for the won (3 stars or
   * more) or lost page.
   */
  void showResultStep(int step) {
    this.resultStep = step;
    if (step == 6) {
      // selectedLevel holds the group in its high 16 bits and the level in its low 8.
      int g = this.screen.selectedLevel >> 16;
      int l = this.screen.selectedLevel & 0xFF;
      // Each table keeps the larger of its stored value and the new one.
      this.screen.levelStars[g][l] = (short) Math.max(this.screen.levelStars[g][l], this.score / 10);
      this.screen.levelScores[g][l] = (byte) Math.max(this.screen.levelScores[g][l], this.stars);
      this.screen.progress = (byte) this.stars;
      this.screen.progressScale = (short) (this.score / 10);
      this.screen.saveProgress();
      // The round is finished, so it can no longer be resumed.
      unfinished = null;
      this.screen.setPendingState(this.stars >= 3 ? 14 : 15);
      return;
    }
    // A step's text is string 58 + step, so step 3 uses string 61.
    String text = step == 7 ? this.sentResult : GameScreen.getString(58 + step);
    if (step == 2)
      text += this.sent;
    else if (step == 3)
      text += this.score - this.timeBonus;
    else if (step == 4)
      text += this.timeBonus;
    else if (step == 5)
      text += this.score;
    // In mode 2 refresh leaves the texts set below alone, as it rewrites resultText only in modes
    // 4 and 5.
    setMode(2);
    WidgetFactory.setText(this.resultText, text + "\n\n" + GameScreen.getString(77));
    // stars runs from 0 to 5, so the substring stays in range.
    WidgetFactory.setText(this.resultStars, step == 8 ? "*****".substring(0, this.stars) : "");
  }

  /** Brings the scene in line with the mode: models, enabled buttons, panels, messages. */
  void refresh(boolean sound) {
    // The result texts are built on the first refresh.
    if (this.resultText.getComponent((byte) 4) == null) {
      this.resultText.setPosition(Screen.centerX, Screen.centerY).add(new TextItem("", (byte) 1).setWidth(Screen.width - 20));
      this.resultStars.setPosition(Screen.centerX, Screen.centerY - 30).add(new TextItem("", (byte) 1));
    }
    boolean ready = false;
    for (int i = 0; i < 3; i++) {
      Group holder = this.stagePanel.getChildren()[i].findChild((byte) 30);
      // An empty stage holder gets its model, with a random style, on the first refresh.
      if (holder.firstChild == null) {
        holder.add(new Group((byte) 11).setPosition(Resources.getWidth((short) 231) / 2, 0).add(new ImageItem((short) 232, 0, TOP_CENTER)));
        resetModel(holder.firstChild, false);
      }
      Group button = this.stageButtons.getChildren()[i];
      // A model can be sent on once it wears one item per item type of the level.
      boolean dressed = countItems(holder.firstChild, 0, -1) >= this.itemTypes.length;
      button.setEnabled(dressed);
      ToggleItem.of(button).setState(dressed ? 1 : 0);
      ready |= dressed;
    }
    // The row of stage buttons takes input only while at least one model is ready.
    this.stageButtons.setEnabled(ready);
    this.hintButton.setEnabled(this.hints > 0);
    WidgetFactory.setText(this.hintLabel, "" + this.hints);
    WidgetFactory.setText(this.scoreLabel, "" + this.sent);
    activatePanels();
    boolean message = this.mode == 2 || this.mode == 4 || this.mode == 5;
    this.root.setVisible(!message);
    // The play area takes input only in mode 1 with no hint showing.
    this.playArea.setActive(this.mode == 1 && !this.hintGroup.isActive());
    this.hintGroup.setVisible(this.hintGroup.isActive());
    this.resultPanel.setVisible(message);
    this.resultPanel.setEnabled(message);
    this.resultPanel.setActive(message);
    if (this.mode == 5)
      WidgetFactory.setText(this.resultText, GameScreen.getString(460 + this.levelIndex) + "\n" + GameScreen.getString(65) + this.goal + "\n\n" + GameScreen.getString(77));
    else if (this.mode == 4)
      WidgetFactory.setText(this.resultText, GameScreen.getString(this.sent >= this.models ? 67 : 64) + "\n\n" + GameScreen.getString(77));
    if (this.mode != 2)
      WidgetFactory.setText(this.resultStars, "");
    // Modes 6 and 7 show strings 68 and 69 as the prompt.
    WidgetFactory.setText(this.infoLabel, this.mode == 6 || this.mode == 7 ? GameScreen.getString(62 + this.mode) : "");
    select(this.mode == 6 || this.mode == 7 ? this.selection : -1);
    if (sound)
      this.screen.playTrack(5);
  }
}
