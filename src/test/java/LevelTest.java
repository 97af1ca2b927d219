/*
 * Drives one shared running game through a level in name order, each step starting where the
 * previous one left off. Keys go through the harness. Level fields are changed under the loop's
 * lock so that no frame sees a half-made change. Steps 09 and 10 build their own LevelView and
 * items to check scoring and target choice without the loop.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level played with the keys, from the briefing to the won page, in English with sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHarness {
  /**
   * The level view is read from GameScreen's private field level.
   */
  static LevelView view() throws Exception {
    return (LevelView) field(game(), "level");
  }

  static Group model(int stage) throws Exception {
    return model(view(), stage);
  }

  /** Lets the time run out with the given score and waits for the results. */
  static void endLevel(int score) throws Exception {
    // Setting the score and 100 left, under the lock, lets the next frames run out the time.
    LevelView view = view();
    synchronized (lock()) {
      view.score = score;
      view.timeLeft = 100;
    }
    waitUntil("results", () -> view.mode == 4);
  }

  @Test
  public void step01_levelStartsWithThreeStyledModelsShelfTimeAndScore() throws Exception {
    // From the main menu, fires pass through states 13, 16 and 17, and two more enter state 12,
    // where the level opens in mode 5.
    toMainMenu();
    press(FIRE);
    waitState(13);
    press(FIRE);
    waitState(16);
    press(FIRE);
    waitState(17);
    press(FIRE, 2);
    waitState(12);
    LevelView view = view();
    assertEquals(5, view.mode);
    assertTrue(text(view.resultText).startsWith("Street Style\nGoal: 2500"));
    // Fire leaves the briefing for play, mode 1.
    press(FIRE);
    assertEquals(1, view.mode);
    for (int i = 0; i < 3; i++)
      assertTrue(text(view.stagePanel.getChildren()[i].find((byte) 5)).length() > 0);
    assertEquals(5, LevelView.countItems(view.itemShelf, 1, -1));
    assertTrue(view.timeLeft <= 90000 && view.timeLeft > 80000);
    assertEquals(0, view.score);
  }

  @Test
  public void step02_takeMoveAndPutOnAnItem() throws Exception {
    LevelView view = view();
    // The first fire takes an item, which starts on the model findTarget picks for it.
    press(FIRE);
    Group item = view.heldItem;
    assertNotNull(item);
    assertEquals(view.findTarget(item), item.parent);
    // The next target is taken before RIGHT. If there is one, RIGHT carries the held item there.
    // If there is none, nothing is held afterwards, and fire takes another item.
    Group target = view.nextTarget(false, item);
    press(RIGHT);
    assertEquals(target == null ? null : item, view.heldItem);
    if (target == null) {
      press(FIRE);
      item = view.heldItem;
    }
    Group model = item.parent;
    // The expected points come from the model's style value before the item is put on. The score
    // never goes below 0, and stars are score * 5 / 2500, so 1000 gives 2.
    int points = view.scoreItem(item, view.styleValues[Tags.getInt(model, "styleId", -1)], null);
    press(FIRE);
    assertNull(view.heldItem);
    assertSame(model, item.parent);
    assertEquals(Math.max(0, points), view.score);
    assertEquals(view.score * 5 / 2500, view.stars);
    assertEquals(5, LevelView.countItems(view.itemShelf, 1, -1));
  }

  @Test
  public void step03_completingACombinationEarnsBonusTime() throws Exception {
    LevelView view = view();
    synchronized (lock()) {
      // Under the lock, model 0 gets a style-17 item in slots 1 and 2. Style-17 shoes, with id 11,
      // are placed from the shoe holder so the next fire puts them on.
      Group model = model(0);
      model.clear();
      model.add(item(1, 1, 17));
      model.add(item(2, 5, 17));
      Group holder = view.itemShelf.firstChild;
      // Walks the shelf holders until the first item in one has slot 3.
      while (((StyleInfo) holder.firstChild.getComponent((byte) 12)).slot != 3)
        holder = holder.nextSibling;
      holder.clear();
      Group shoes = item(3, 11, 17);
      holder.add(shoes);
      view.placeItem(model, shoes, holder);
    }
    int left = view.timeLeft;
    press(FIRE);
    // Even with the frames of this press counting down, the bonus still adds over 4000.
    assertTrue(view.timeLeft > left + 4000);
    assertEquals("+5s", text(view.bonusLabel));
    assertFalse(view.bonusText.hasFlag(Item.HIDDEN));
    waitUntil("bonus cleared", () -> text(view.bonusLabel).equals("") && view.bonusText.hasFlag(Item.HIDDEN));
  }

  @Test
  public void step04_hintPopupClosesWithBackAndItsAssistantDressesTheChosenModel() throws Exception {
    LevelView view = view();
    // Two ups move the cursor to 2, fire focuses the hint, and the right soft key closes it
    // without leaving an overlay.
    press(UP, 2);
    assertEquals(2, view.cursor);
    press(FIRE);
    assertTrue(view.hintGroup.hasFlag(Item.FOCUSED));
    press(SOFT_RIGHT);
    assertFalse(view.hintGroup.isActive());
    assertNull(field(game(), "overlay"));
    // Two fires open mode 6. RIGHT picks selection 1, and fire returns to play with three items on
    // model 1 and the hint label at 1.
    press(FIRE);
    press(FIRE);
    assertEquals(6, view.mode);
    press(RIGHT);
    assertEquals(1, view.selection);
    press(FIRE);
    assertEquals(1, view.mode);
    assertEquals(3, LevelView.countItems(model(1), 0, -1));
    assertEquals(1, Integer.parseInt(text(view.hintLabel)));
  }

  @Test
  public void step05_sendADressedModelOnScoresItAndGivesANewOne() throws Exception {
    LevelView view = view();
    // DOWN sets cursor 1 and RIGHT follows. Fire asks in mode 7, and the next fire sends the model
    // to results step 7, scored and emptied.
    press(DOWN);
    assertEquals(1, view.cursor);
    press(RIGHT);
    int before = view.score;
    press(FIRE);
    assertEquals(7, view.mode);
    press(FIRE);
    assertEquals(2, view.mode);
    assertEquals(7, view.resultStep);
    assertTrue(view.score > before);
    assertEquals(0, LevelView.countItems(model(1), 0, -1));
    press(FIRE);
    assertEquals(1, view.mode);
    assertEquals("1", text(view.scoreLabel));
  }

  @Test
  public void step06_timeRunsOutIntoResultsThenWonUnlocksAndIsStored() throws Exception {
    LevelView view = view();
    synchronized (lock()) {
      // 15500 left is enough to show the warning before endLevel runs the time out.
      view.timeLeft = 15500;
    }
    waitUntil("warning", () -> !view.warningText.hasFlag(Item.HIDDEN));
    endLevel(1500);
    assertTrue(text(view.resultText).startsWith("Time is up!"));
    // With 1500, the stars are 1500 * 5 / 2500 = 3, shown as "***".
    int[] steps = { 2, 3, 4, 5, 8 };
    for (int i = 0; i < steps.length; i++) {
      press(FIRE);
      assertEquals(steps[i], view.resultStep);
    }
    assertEquals("***", text(view.resultStars));
    press(FIRE);
    waitState(14);
    assertEquals(3, game().progress);
    assertEquals(150, game().progressScale);
    // Clearing the score and reloading it proves the 3 and 150 were stored.
    game().levelScores[0][0] = 0;
    StartTest.loadProgress();
    assertEquals(3, game().levelScores[0][0]);
    assertEquals(150, game().levelStars[0][0]);
  }

  @Test
  public void step07_lostLevelOffersRetryAndKeepsTheBestResult() throws Exception {
    // The right soft key goes from the won page back to the level. 1499 gives 2 stars, so six
    // fires reach state 15 with progress 2 and the stored 3 kept.
    press(SOFT_RIGHT);
    waitState(12);
    press(FIRE);
    endLevel(1499);
    press(FIRE, 6);
    waitState(15);
    assertEquals(2, game().progress);
    assertEquals(3, game().levelScores[0][0]);
    press(FIRE);
    waitState(12);
    assertEquals(5, view().mode);
  }

  @Test
  public void step08_pauseResumesTogglesSoundAndQuitsToMenu() throws Exception {
    // Fire starts play, and the right soft key opens a three-entry pause overlay while timeLeft
    // stands still.
    press(FIRE);
    press(SOFT_RIGHT);
    Group overlay = (Group) field(game(), "overlay");
    assertEquals(3, overlay.find((byte) 27).getChildren().length);
    int left = view().timeLeft;
    Thread.sleep(300);
    assertEquals(left, view().timeLeft);
    press(FIRE);
    assertNull(field(game(), "overlay"));
    // Down and fire open the options, where music reads off from the start path; fire turns it on.
    press(SOFT_RIGHT);
    press(DOWN);
    press(FIRE);
    overlay = (Group) field(game(), "overlay");
    assertEquals("Music: off", text(overlay.find((byte) 39)));
    press(FIRE);
    assertEquals("Music: on", text(overlay.find((byte) 39)));
    press(SOFT_RIGHT);
    // Two downs reach the entry that opens overlay 9, whose fire returns to the main menu.
    press(DOWN, 2);
    press(FIRE);
    assertEquals(9, intField(game(), "overlayType"));
    press(FIRE);
    waitState(5);
  }

  @Test
  public void step09_scoringRewardsSharedStyleBitsAndPunishesOthers() throws Exception {
    // 17 & 17 share bits and give 200. 8 and 3 share none and give -50. 3 and 5 share bit 1 and
    // give 50.
    LevelView view = new LevelView(game(), "street");
    assertEquals(200, view.scoreItem(item(1, 17), 17, null));
    StringBuffer text = new StringBuffer();
    assertEquals(-50, view.scoreItem(item(1, 8), 3, text));
    assertEquals("-50", text.toString());
    assertEquals(50, view.scoreItem(item(1, 3), 5, null));
  }

  @Test
  public void step10_anItemGoesOnlyToModelsItSuits() throws Exception {
    LevelView view = new LevelView(game(), "street");
    // Three models with styleIds 0, 1 and 2 are built, one per stage.
    view.loadStyles("styles.bin");
    view.stagePanel = new Group();
    for (int i = 0; i < 3; i++) {
      Group model = new Group((byte) 11);
      Tags.setInt(model, "styleId", i);
      view.stagePanel.add(new Group().add(model));
    }
    Group[] models = { model(view, 0), model(view, 1), model(view, 2) };
    // Style 8 suits no model and style 2 suits model 1. Items 16 and 4 on model 0 test the next
    // target with and without true.
    assertNull(view.findTarget(item(1, 8)));
    Group sporty = item(1, 2);
    assertSame(models[1], view.findTarget(sporty));
    Group bright = item(1, 16);
    models[0].add(bright);
    assertNull(view.nextTarget(false, bright));
    Group elegant = item(1, 4);
    models[0].add(elegant);
    assertSame(models[2], view.nextTarget(false, elegant));
    models[2].add(elegant);
    assertNull(view.nextTarget(true, elegant));
  }

  private static Group model(LevelView view, int stage) {
    return view.stagePanel.getChildren()[stage].find((byte) 11);
  }

  private static Group item(int slot, int style) {
    return item(slot, 0, style);
  }

  /**
   * Each test item is a group with id 12 whose StyleInfo holds an entry with image 300.
   */
  private static Group item(int slot, int id, int style) {
    StyleTable entry = new StyleTable();
    entry.id = (byte) id;
    entry.image = 300;
    entry.style = (short) style;
    return new Group((byte) 12).add(new StyleInfo(slot, entry));
  }
}
