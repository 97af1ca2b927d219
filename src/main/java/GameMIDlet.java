import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game's canvas; on quit opens launchUrl, when one is set, and ends. */
public class GameMIDlet extends MIDlet {
  String launchUrl;
  private Screen screen;

  protected void startApp() {
    // startApp runs again after a pause, so the null check keeps one screen and one thread.
    if (this.screen == null) {
      this.screen = new Screen(this);
      Display.getDisplay(this).setCurrent(this.screen);
      new Thread(this.screen).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    this.screen.quit();
  }

  final void exit() {
    if (this.launchUrl != null) {
      try {
        // A failed request is ignored so that the MIDlet still ends.
        platformRequest(this.launchUrl);
      } catch (Exception e) {
      }
    }
    notifyDestroyed();
  }
}
