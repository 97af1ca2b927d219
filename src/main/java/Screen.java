/*
 * Runs the game on its own thread at a fixed frame time. Key presses arrive on the event thread
 * and are mapped to actions 1 to 6, then queued, at most eight at a time. Each frame takes the
 * oldest queued action, hands it to GameScreen.update and paints. The update, the painting, the
 * hide handler and the queue all share one lock. After quit, the loop finishes its frame, releases
 * the game and ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: runs the game loop, paints the game and turns keys into actions. */
public class Screen extends Canvas implements Runnable {
  static int width;
  static int height;
  static int centerX;
  static int centerY;
  static int bottom;
  GameMIDlet app;
  int enteredCode;
  private GameScreen game;
  private boolean running = true;
  private int[] pendingKeys = new int[8];
  private int pendingCount;
  private final Object lock = new Object();

  Screen(GameMIDlet app) {
    this.app = app;
    setFullScreenMode(true);
    width = getWidth();
    height = getHeight();
    centerX = width / 2;
    centerY = height / 2;
    // With the default settings this is 220 - 20 = 200, the last row above the soft-key bar.
    bottom = height - Settings.softKeyHeight;
    this.game = new GameScreen(this);
    this.game.init();
  }

  public void run() {
    while (this.running) {
      long start = System.currentTimeMillis();
      synchronized (this.lock) {
        // Takes one action per frame, or 0 if none is queued, and shifts the rest down. For
        // example, the queue [3, 5] gives keyAction 3 and leaves [5] with a count of 1.
        this.game.keyAction = this.pendingCount == 0 ? 0 : this.pendingKeys[0];
        if (this.pendingCount > 0)
          System.arraycopy(this.pendingKeys, 1, this.pendingKeys, 0, --this.pendingCount);
        this.game.update();
      }
      repaint();
      serviceRepaints();
      synchronized (this.lock) {
        // This runs only after serviceRepaints, so the frame's paint still sees this frame's
        // action.
        this.game.resetKeyAction();
      }
      // The sleep is what remains of the frame budget. With frameTime 40, a 32 ms frame sleeps 8
      // ms; a 38 ms frame gives 2, which is raised to 5 so the loop always yields.
      long wait = Settings.frameTime - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 5 ? wait : 5);
      } catch (InterruptedException e) {
      }
    }
    synchronized (this.lock) {
      this.game.release();
    }
    this.app.exit();
  }

  /** Ends the loop after the current frame; the loop then releases the game and ends the MIDlet. */
  void quit() {
    this.running = false;
  }

  protected void paint(Graphics g) {
    synchronized (this.lock) {
      this.game.renderFrame(g);
    }
  }

  protected void hideNotify() {
    synchronized (this.lock) {
      this.game.showDialog();
    }
  }

  protected void keyPressed(int code) {
    int action = 0;
    // The left soft key, or the letter q (a in the alternate layout), gives action 5, the same
    // action that fire gives.
    if (code == Settings.leftSoftKey || code == (Settings.alternateLayout ? 'a' : 'q')) {
      action = 5;
      this.game.softLeftPressed = true;
    } else if (code == Settings.rightSoftKey) {
      action = 6;
      this.game.softRightPressed = true;
    } else if (code >= KEY_NUM0 && code <= KEY_NUM9) {
      // Every digit is recorded, even without numeric keys, and only the last six are kept. For
      // example, 123456 followed by 7 gives 1234567 % 1000000 = 234567.
      this.enteredCode = (this.enteredCode * 10 + code - KEY_NUM0) % 1000000;
      if (Settings.hasNumericKeys)
        action = NUMERIC_ACTIONS[code - KEY_NUM0];
    } else {
      try {
        // getGameAction throws for codes it cannot map; the action then stays 0 and nothing is
        // queued.
        switch (getGameAction(code)) {
        case LEFT: action = 1; break;
        case RIGHT: action = 2; break;
        case UP: action = 3; break;
        case DOWN: action = 4; break;
        case FIRE: action = 5; break;
        }
      } catch (IllegalArgumentException e) {
      }
    }
    synchronized (this.lock) {
      // An action of 0 is never queued, and any press beyond eight pending actions is dropped.
      if (action != 0 && this.pendingCount < this.pendingKeys.length)
        this.pendingKeys[this.pendingCount++] = action;
    }
  }

  /** Digits 4, 6, 2, 8 and 5 act as left, right, up, down and fire. */
  private static final int[] NUMERIC_ACTIONS = { 0, 0, 3, 0, 1, 5, 2, 0, 4, 0 };
}
