/** A component that moves its group over several frames; state 2 means finished. */
public class Animation extends Item {
  int state;

  Animation() {
    // The group finds this component under key 44.
    this.key = 44;
  }

  void play(int state) {
    this.state = state;
  }
}
