import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
  @Test
  public void startsThroughSplashAndLanguageToMainMenu() throws Exception {
    start();
    assertEquals(1, state());
    waitState(2);
    toMainMenu();
    assertEquals(5, state());
  }
}
