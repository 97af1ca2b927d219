import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level played with the keys, from the briefing to the won page, in English with sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHarness {
  static LevelView view() throws Exception {
    return (LevelView) field(game(), "stage");
  }

  static Group model(int stage) throws Exception {
    return view().stagePanel.getChildren()[stage].find((byte) 11);
  }

  @Test
  public void job1_levelStartsWithThreeStyledModelsShelfTimeAndScore() throws Exception {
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
    press(FIRE);
    assertEquals(1, view.mode);
    for (int i = 0; i < 3; i++)
      assertTrue(text(view.stagePanel.getChildren()[i].find((byte) 5)).length() > 0);
    assertEquals(5, LevelView.countItems(view.itemShelf, 1, -1));
    assertTrue(view.timeLeft <= 90000 && view.timeLeft > 80000);
    assertEquals(0, view.score);
  }

  @Test
  public void job2_takeMoveAndPutOnAnItem() throws Exception {
    LevelView view = view();
    press(FIRE);
    Group item = view.heldItem;
    assertNotNull(item);
    assertEquals(view.findTarget(item), item.parent);
    Group target = view.nextTarget(false, item);
    press(RIGHT);
    assertEquals(target == null ? null : item, view.heldItem);
    if (target == null) {
      press(FIRE);
      item = view.heldItem;
    }
    Group model = item.parent;
    int points = view.scoreItem(item, view.styleValues[Tags.getInt(model, "styleId", -1)], null);
    press(FIRE);
    assertNull(view.heldItem);
    assertSame(model, item.parent);
    assertEquals(Math.max(0, points), view.score);
    assertEquals(view.score * 5 / 2500, view.stars);
    assertEquals(5, LevelView.countItems(view.itemShelf, 1, -1));
  }

  @Test
  public void job3_hintPopupClosesWithBackAndItsAssistantDressesTheChosenModel() throws Exception {
    LevelView view = view();
    press(UP, 2);
    assertEquals(2, view.cursor);
    press(FIRE);
    assertTrue(view.hintGroup.hasFlag(Item.FOCUSED));
    press(SOFT_RIGHT);
    assertFalse(view.hintGroup.isActive());
    assertNull(field(game(), "overlay"));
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
  public void job4_sendADressedModelOnScoresItAndGivesANewOne() throws Exception {
    LevelView view = view();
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
}
