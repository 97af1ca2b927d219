import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** A descriptor that allows one language skips the language menu and loads that language; strings cached. */
public class OneLanguageTest extends GameHarness {
  @Test
  public void onlyLanguageLoadsWithoutMenu() throws Exception {
    Path jad = Paths.get("target/one-language.jad");
    // Keeps only fr-FR; if the built descriptor lacks the exact text en-GB,fr-FR, both languages
    // stay and the menu still appears.
    Files.write(jad, new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8").replace("en-GB,fr-FR", "fr-FR").getBytes("UTF-8"));
    Settings.cacheStrings = true;
    start(jad.toString());
    waitState(3);
    assertEquals("Oui", GameScreen.getString(8));
    press(SOFT_RIGHT);
    waitState(4);
    assertEquals("Jeu complet", field(game(), "buyLabel"));
  }
}
