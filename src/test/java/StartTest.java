/*
 * Takes the start of the game in French with sound on, through the splashes, language menu, sound
 * prompt and title to the main menu. The steps run in name order against one running game, and
 * each begins on the state the previous one ended on. From step05 on, every step returns to the
 * main menu, state 5. The last steps check the string table, which French has filled by then, and
 * the saved progress record.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The way from the start to the main menu, as a player takes it, in French with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {
  @Test
  public void step01_splashesThenLanguageMenu() throws Exception {
    start();
    waitState(1);
    Group[] splashes = game().getMainScreen().getChildren();
    assertFalse(splashes[0].hasFlag(Item.HIDDEN));
    assertTrue(splashes[1].hasFlag(Item.HIDDEN));
    // The first splash hides only after the second one shows, and the test waits for both to
    // happen in the same frame check.
    waitUntil("second splash", () -> splashes[0].hasFlag(Item.HIDDEN) && !splashes[1].hasFlag(Item.HIDDEN));
    waitState(2);
  }

  @Test
  public void step02_languageMenuFollowsSelectionAndLoadsIt() throws Exception {
    Group list = game().getMainScreen().find((byte) 27);
    Group[] items = list.getChildren();
    assertEquals("ENGLISH", text(items[0]));
    assertEquals("FRAN\u00c7AIS", text(items[1]));
    assertEquals("Select", softKey(0));
    press(DOWN);
    // The soft key label follows the focused entry and is already in French before the language is
    // chosen.
    assertTrue(items[1].hasFlag(Item.FOCUSED));
    assertEquals("S\u00e9lectionner", softKey(0));
    press(SOFT_LEFT);
    waitState(3);
    assertEquals("Oui", GameScreen.getString(8));
  }

  @Test
  public void step03_soundPromptLeftKeyTurnsSoundOn() throws Exception {
    assertEquals("Voulez-vous le son ?", text(game().getMainScreen().find((byte) 37)));
    assertEquals("Non", softKey(1));
    // The left soft key answers yes here; soundOn is true afterwards, and step06 relies on that.
    press(SOFT_LEFT);
    waitState(4);
    assertEquals(Boolean.TRUE, field(game(), "soundOn"));
  }

  @Test
  public void step04_titleBlinksItsPromptAndAnyKeyGoesOn() throws Exception {
    Group[] parts = game().getMainScreen().getChildren();
    assertEquals("Appuyez sur une touche", text(parts[1]));
    // State 1 of the toggle is the shown half of the prompt's blink.
    assertEquals(1, ToggleItem.of(parts[1]).state);
    press(LEFT);
    waitState(5);
  }

  @Test
  public void step05_mainMenuListsEntriesAndRightKeyAsksToQuit() throws Exception {
    Group[] items = game().getMainScreen().find((byte) 27).getChildren();
    String[] expected = { "Jouer", "Son", "Aide", "\u00c0 propos", "Jeu complet" };
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], text(items[i]));
    assertEquals(47, items[4].id);
    // The first right soft key opens the quit prompt, state 9, and the second declines it and goes
    // back to the menu.
    press(SOFT_RIGHT);
    waitState(9);
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step06_menuMusicPlaysWithSoundOn() throws Exception {
    assertEquals(0, intField(game(), "pendingTrack"));
    assertTrue(Settings.isPlaying(0));
    press(DOWN);
    assertTrue(game().getMainScreen().find((byte) 27).getChildren()[1].hasFlag(Item.FOCUSED));
  }

  @Test
  public void step07_keysMapToActionsAndDigitsToTheCode() throws Exception {
    Group[] items = game().getMainScreen().find((byte) 27).getChildren();
    int code = screen.enteredCode;
    // '8' moves focus down and '2' moves it up. Each digit is also appended to enteredCode, which
    // keeps only the last six digits.
    press('8');
    assertTrue(items[2].hasFlag(Item.FOCUSED));
    press('2');
    assertTrue(items[1].hasFlag(Item.FOCUSED));
    // Worked example: a code of 12345 followed by 8 and 2 becomes 1234582, and % 1000000 makes it
    // 234582.
    assertEquals((code * 100 + 82) % 1000000, screen.enteredCode);
    // Focus is on the second entry at this point, so a letter key also activates that entry and
    // opens state 6.
    press('a');
    waitState(6);
    press(SOFT_RIGHT);
    waitState(5);
  }

  @Test
  public void step08_menuWrapsAtBothEnds() throws Exception {
    Group[] items = game().getMainScreen().find((byte) 27).getChildren();
    // Focus is back on the first entry after returning to the menu, so UP wraps to the fifth entry
    // and DOWN wraps back.
    press(UP);
    assertTrue(items[4].hasFlag(Item.FOCUSED));
    press(DOWN);
    assertTrue(items[0].hasFlag(Item.FOCUSED));
  }

  @Test
  public void step09_languageTableGivesFirstLastAndBuiltInStrings() throws Exception {
    assertEquals("Jouer", GameScreen.getString(3));
    assertEquals("Aller", GameScreen.getString(537));
    // An entry can be empty and still comes back as "".
    assertEquals("", GameScreen.getString(10));
    assertEquals("FRAN\u00c7AIS", GameScreen.getString(0));
    assertEquals("A", GameScreen.getString(2));
  }

  @Test
  public void step10_progressRecordRoundTripsAndWrongFormatIsIgnored() throws Exception {
    GameScreen game = game();
    game.levelStars[1][1] = 123;
    game.levelScores[1][1] = 3;
    game.saveProgress();
    game.levelStars[1][1] = 0;
    game.levelScores[1][1] = 0;
    // A save followed by a load must bring back the values that were zeroed in between.
    loadProgress();
    assertEquals(123, game.levelStars[1][1]);
    assertEquals(3, game.levelScores[1][1]);
    java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
    // The loader does not accept this record, so the score set just below survives the next load
    // unchanged.
    record.write(new byte[] { 3, 2, 3, 0, 9, 5 });
    Resources.saveRecord("jojorms", record);
    game.levelScores[0][0] = 2;
    loadProgress();
    assertEquals(2, game.levelScores[0][0]);
  }

  /**
   * Calls the private loader through reflection on the running game.
   */
  static void loadProgress() throws Exception {
    java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("loadProgress");
    m.setAccessible(true);
    m.invoke(game());
  }
}
