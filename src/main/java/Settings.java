import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The settings of the phone the game runs on (a 176x220 screen with soft keys, arrows, fire and
 * numeric keys), and the sound players, through MMAPI.
 */
public final class Settings {
  static int softKeyHeight = 20;
  static int frameTime = 40;
  static int leftSoftKey = -6;
  static int rightSoftKey = -7;
  static boolean limitFrameDelta = true;
  static long maxFrameDelta = 1000L;
  static boolean singleTrack = false;
  static boolean manualLooping = false;
  static boolean musicEnabled = true;
  static boolean soundEnabled = true;
  static boolean showKeyHints = false;
  static boolean skipGc = true;
  static boolean cacheStrings = false;
  static boolean hasArrowKeys = true;
  static boolean hasNumericKeys = true;
  static boolean hasSelectKey = true;
  static boolean hasCenterKey = false;
  static boolean alternateLayout;
  private static Player[] players = new Player[0];

  /** The key letters follow an AZERTY keyboard when set. */
  static void setAlternateLayout(boolean alternate) {
    alternateLayout = alternate;
  }

  private static String[] paths;

  /**
   * Makes one MIDI player per path; a null path, or a player that this phone cannot make, leaves
   * the slot silent. Players whose flag is set are prefetched now, so they start without delay.
   */
  static void initSounds(String[] paths, boolean[] prefetch) {
    Settings.paths = paths;
    // One slot per path, so prefetch must be at least as long as paths.
    players = new Player[paths.length];
    for (int i = 0; i < paths.length; i++)
      players[i] = create(i, prefetch[i]);
  }

  private static Player create(int slot, boolean prefetch) {
    if (paths[slot] == null)
      return null;
    try {
      Player p = Manager.createPlayer(Settings.class.getResourceAsStream(paths[slot]), "audio/midi");
      p.realize();
      if (prefetch)
        p.prefetch();
      return p;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Starts a slot from the beginning; loops is the MMAPI loop count (-1 repeats until stopped). A
   * player that closed itself at the end of its media is made again.
   */
  static void play(int slot, int loops) {
    Player p = players[slot];
    // The new player is prefetched, because it is about to start.
    if (p != null && p.getState() == Player.CLOSED)
      p = players[slot] = create(slot, true);
    if (p == null)
      return;
    try {
      // Stopping and rewinding first makes a slot that is already playing start again from the
      // beginning.
      p.stop();
      p.setMediaTime(0L);
      p.setLoopCount(loops);
      p.start();
    } catch (Throwable e) {
      // The slot stays silent from now on, because play returns at once for null and only
      // initSounds fills it again.
      players[slot] = null;
    }
  }

  static boolean isPlaying(int slot) {
    return players[slot] != null && players[slot].getState() == Player.STARTED;
  }

  static void stopAll() {
    for (int i = 0; i < players.length; i++) {
      try {
        // Each player is stopped on its own, so one failure does not keep the others playing.
        if (players[i] != null)
          players[i].stop();
      } catch (Throwable e) {
      }
    }
  }
}
