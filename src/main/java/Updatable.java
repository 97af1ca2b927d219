/** Passed down a tree on each update; widgets play their effect sounds through it. */
public interface Updatable {
  void playTrack(int track);
}
