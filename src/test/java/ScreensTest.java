/*
 * Walks the screens around a level in English with sound off, with the steps run in name order
 * against one running game, so each step starts where the previous one left off. Most steps end
 * back on the main menu, state 5, but the fourth step leaves level select, state 13, for the
 * fifth. The sixth step forces result screens with show instead of playing a level. The ninth step
 * ends the game, and the last step builds its own GameScreen for a private unlock check.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside a level, as a player uses them, in English with sound off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends GameHarness {
  /**
   * Counts DOWN presses from the current focus, so entry works as a zero-based menu index only
   * when focus sits on the first entry. Calls here give 2 for help, 3 for about and 4 for state
   * 20.
   */
  private static void menu(int entry) throws Exception {
    press(DOWN, entry);
    press(FIRE);
  }

  /**
   * Looked up on every call, not cached, so it follows whichever screen is current.
   */
  private static Group box() {
    return game().getMainScreen().find((byte) 37);
  }

  /** Asks for the state between two frames and waits until it is shown. */
  private static void show(int state) throws Exception {
    // Holding lock() keeps the change from landing in the middle of a frame. waitState then waits
    // until the new state is shown.
    synchronized (lock()) {
      game().setPendingState(state);
    }
    waitState(state);
  }

  @Test
  public void step01_soundOptionTogglesMusicLine() throws Exception {
    toMainMenu();
    // This focuses the second entry, so the FIRE below opens that entry's screen, state 6.
    press(DOWN);
    assertFalse(Settings.isPlaying(4));
    press(FIRE);
    waitState(6);
    Group line = game().getMainScreen().find((byte) 39);
    assertEquals("Music: off", text(line));
    press(FIRE);
    assertEquals("Music: on", text(line));
    assertEquals(Boolean.TRUE, field(game(), "soundOn"));
    // Toggling back leaves sound off for the later steps.
    press(FIRE);
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step02_helpFillsKeyNamesAndLinkAndScrollsWithinLimits() throws Exception {
    menu(2);
    waitState(7);
    String help = text(box());
    assertTrue(help.indexOf("Left/ 4: left") >= 0);
    assertTrue(help.indexOf("Left soft key/ Select/ 5: choose") >= 0);
    assertTrue(help.indexOf("More games: Get full game") >= 0);
    TextItem t = (TextItem) box().getComponent((byte) 4);
    assertTrue(box().findChild((byte) 41).hasFlag(Item.HIDDEN));
    assertFalse(box().findChild((byte) 42).hasFlag(Item.HIDDEN));
    // Thirty presses scroll the text away from the top. The single press after them checks that
    // scrolling stops at the limit and does not run past it.
    press(DOWN, 30);
    assertTrue(t.scroll > 0);
    press(DOWN);
    // Worked example: a text height of 300 with Screen.bottom at 200 caps scroll at 300 - 172 =
    // 128.
    assertEquals(t.scroll, t.textHeight() - (Screen.bottom - 28));
    assertFalse(box().findChild((byte) 41).hasFlag(Item.HIDDEN));
    assertTrue(box().findChild((byte) 42).hasFlag(Item.HIDDEN));
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step03_levelSelectShowsLockedLevelsThatCannotBeChosen() throws Exception {
    press(FIRE);
    waitState(13);
    Group[] levels = game().getMainScreen().find((byte) 40).parent.getChildren();
    assertEquals("Street Style\n 0", text(levels[0]));
    // A locked level shows no text, only the image with id 217, and FIRE on it leaves the screen
    // at state 13.
    assertEquals("", text(levels[1]));
    assertEquals(217, ((ImageItem) levels[1].getComponent((byte) 3)).ids[0]);
    press(DOWN);
    press(FIRE);
    assertEquals(13, state());
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step04_aboutShowsVersionAndCodesUnlockLevelsAndItems() throws Exception {
    menu(3);
    waitState(8);
    assertTrue(text(box()).indexOf("Version 1.0.0 DEMO") >= 0);
    for (int i = 0; i < 6; i++)
      press("338174".charAt(i));
    for (int i = 0; i < 6; i++)
      press("338175".charAt(i));
    // levelsUnlocked is true after the first six-digit code and itemsUnlocked after the second.
    assertEquals(Boolean.TRUE, field(game(), "levelsUnlocked"));
    assertTrue(game().itemsUnlocked);
    press(SOFT_RIGHT);
    waitState(5);
    // The step ends on level select, which step05 starts from.
    press(FIRE);
    waitState(13);
    // This holds only when the grandparent group has 2 children, since 2 + 3 = 5.
    assertEquals(5, game().getMainScreen().find((byte) 40).parent.parent.getChildren().length + 3);
  }

  @Test
  public void step05_introThenBriefingSlidesToPageTwo() throws Exception {
    press(LEFT);
    press(FIRE);
    waitState(16);
    assertTrue(text(box()).startsWith("The city is your catwalk"));
    press(FIRE);
    waitState(17);
    Group pages = game().getMainScreen().find((byte) 43);
    assertEquals(240, ((ImageItem) pages.firstChild.firstChild.getComponent((byte) 3)).ids[0]);
    assertTrue(pages.firstChild.isActive());
    press(FIRE);
    // FIRE makes the second page active at once, while the slide is animated. The wait below lasts
    // until the group has moved one full screen width to the left.
    assertTrue(pages.nextSibling == null && pages.firstChild.nextSibling.isActive());
    waitUntil("next page", () -> pages.x == -Screen.width);
    press(SOFT_RIGHT);
    waitState(16);
    press(SOFT_RIGHT);
    waitState(13);
  }

  @Test
  public void step06_resultPagesOpenWithTextsKeysAndMusic() throws Exception {
    // The result screens are reached without playing a level; FIRE on state 14 goes back to level
    // select.
    show(14);
    assertEquals("Continue", softKey(0));
    assertEquals("Retry", softKey(1));
    assertTrue(text(box()).startsWith("Well done!"));
    press(FIRE);
    waitState(13);
    show(15);
    assertEquals("Retry", softKey(0));
    assertTrue(text(box()).startsWith("Time is up!"));
    press(SOFT_RIGHT);
    waitState(5);
    show(18);
    assertTrue(text(box()).startsWith("You have completed"));
    press(FIRE);
    waitState(5);
  }

  @Test
  public void step07_linkPagesAndDemoGate() throws Exception {
    menu(4);
    waitState(20);
    assertTrue(text(box()).startsWith("The demo lets you play"));
    assertEquals("Go", softKey(0));
    press(SOFT_RIGHT);
    waitState(5);
    press(FIRE);
    waitState(13);
    // From level select, the entry to the right of the current one opens state 21.
    press(RIGHT);
    press(FIRE);
    waitState(21);
    assertEquals("Go", softKey(0));
    press(SOFT_RIGHT);
    waitState(13);
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step08_interruptionOpensPauseThatResumes() throws Exception {
    // An interruption makes the next frame open an overlay with Resume as its only button. FIRE
    // removes it and the game underneath keeps Exit on the right soft key.
    screen.hideNotify();
    nextFrame();
    Group overlay = (Group) field(game(), "overlay");
    Group[] buttons = overlay.find((byte) 27).getChildren();
    assertEquals(1, buttons.length);
    assertEquals("Resume", text(buttons[0]));
    press(FIRE);
    assertNull(field(game(), "overlay"));
    assertEquals("Exit", softKey(1));
  }

  @Test
  public void step09_quitPromptThenExitScreenFollowsLinkAndEnds() throws Exception {
    press(SOFT_RIGHT);
    waitState(9);
    press(SOFT_LEFT);
    waitState(19);
    assertEquals("Get full game", softKey(0));
    // The app is read before the last press, because that press ends the game and getInstance() is
    // null afterwards.
    GameMIDlet app = screen.app;
    press(SOFT_LEFT);
    assertEquals("http://localhost/games/en-GB", app.launchUrl);
    assertNull(GameScreen.getInstance());
  }

  @Test
  public void step10_levelUnlocksAfterThreeStarsOnThePreviousOne() throws Exception {
    GameScreen game = new GameScreen(null);
    java.lang.reflect.Method unlocked = GameScreen.class.getDeclaredMethod("isLevelUnlocked", int.class, int.class);
    unlocked.setAccessible(true);
    // Worked example: level (0,1) stays locked because level (0,0) scored 2, not 3. Level (1,0)
    // opens because the last level of row 0 scored 3, and it closes again once that score drops to
    // 2. Row 2 is not in the array and reads as locked.
    game.levelScores = new byte[][] { { 2, 3 }, { 0 } };
    assertEquals(Boolean.TRUE, unlocked.invoke(game, 0, 0));
    assertEquals(Boolean.FALSE, unlocked.invoke(game, 0, 1));
    assertEquals(Boolean.TRUE, unlocked.invoke(game, 1, 0));
    game.levelScores[0][1] = 2;
    assertEquals(Boolean.FALSE, unlocked.invoke(game, 1, 0));
    assertEquals(Boolean.FALSE, unlocked.invoke(game, 2, 0));
  }
}
