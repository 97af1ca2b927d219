import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real game in MicroEmulator in this JVM and presses its keys. */
public class GameHarness {
  static Screen screen;

  static GameScreen start() throws Exception {
    return start("target/game.jad");
  }

  static GameScreen start(String jad) throws Exception {
    // The emulator starts once per JVM, and later calls reuse its screen.
    if (screen == null) {
      // The system class loader makes the game's classes the test's own, so statics such as
      // GameScreen.getInstance are shared with the test.
      Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "GameMIDlet" });
      long end = System.currentTimeMillis() + 20000;
      // Polls for up to 20 s until the MIDlet has made its Screen current.
      while (screen == null && System.currentTimeMillis() < end) {
        Thread.sleep(50);
        if (MIDletBridge.getCurrentMIDlet() != null)
          screen = (Screen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      }
    }
    return game();
  }

  static GameScreen game() {
    return GameScreen.getInstance();
  }

  static int state() throws Exception {
    return intField(game(), "state");
  }

  static int intField(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return ((Number) f.get(o)).intValue();
  }

  /** Waits until the game is in the state with loading done, and for the next frame. */
  static void waitState(int state) throws Exception {
    // Loading is checked as well, because the state changes before loading is done.
    waitUntil("state " + state, () -> state() == state && !((Boolean) field(game(), "loading")).booleanValue());
    nextFrame();
  }

  /** Waits until the condition holds between two frame updates; fails after 10 s. */
  static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Checking under the loop's lock means the condition sees whole frames, never one that is
      // mid-update.
      synchronized (lock()) {
        if (condition.call().booleanValue())
          return;
      }
      if (System.currentTimeMillis() > end)
        throw new AssertionError(what + " not reached in state " + state());
      Thread.sleep(10);
    }
  }

  /** The lock that the game loop holds while a frame updates the game. */
  static Object lock() throws Exception {
    return field(screen, "lock");
  }

  /** Waits until the game loop has updated one more frame than when called, or has ended; fails after 10 s. */
  static void nextFrame() throws Exception {
    long end = System.currentTimeMillis() + 10000, last = lastFrame();
    while (lastFrame() == last) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("no frame");
      Thread.sleep(5);
    }
  }

  /** When the last frame began, taken once that frame's update is done; 0 once the loop has ended. */
  static long lastFrame() throws Exception {
    synchronized (lock()) {
      return game() == null ? 0 : ((Long) field(game(), "lastFrameTime")).longValue();
    }
  }

  static Object field(Object o, String name) throws Exception {
    // With a Class, the named field is read as a static one.
    Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Presses a key, waits until the frame that took it has updated the game, and for the next frame. */
  static void press(int code) throws Exception {
    screen.keyPressed(code);
    long end = System.currentTimeMillis() + 10000;
    // pendingCount drops as the loop takes each action. After 10 s this stops waiting without
    // failing, and nextFrame still waits.
    while (intField(screen, "pendingCount") > 0 && System.currentTimeMillis() < end)
      Thread.sleep(5);
    nextFrame();
  }

  static void press(int code, int times) throws Exception {
    for (int i = 0; i < times; i++)
      press(code);
  }

  /** The text of a button or label: the TextItem of the group or of its label (id 5). */
  static String text(Group g) {
    TextItem t = (TextItem) g.getComponent((byte) 4);
    return t != null ? t.text : text(g.findChild((byte) 5));
  }

  static String softKey(int i) throws Exception {
    return ((String[]) field(game(), "softKeyLabels"))[i];
  }

  /**
   * Key codes of the emulated phone. The soft keys match Settings.
   */
  static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** From the start through language (English), sound off and title to the main menu. */
  static GameScreen toMainMenu() throws Exception {
    start();
    waitState(2);
    // Fire picks English, and right soft key turns the sound off.
    press(FIRE);
    waitState(3);
    press(SOFT_RIGHT);
    waitState(4);
    press(FIRE);
    waitState(5);
    return game();
  }
}
