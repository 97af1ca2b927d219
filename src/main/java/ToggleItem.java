/** Makes its group blink while its state is 1; state 0 is off and 2 stopped. */
public class ToggleItem extends Item {
  int state;

  ToggleItem() {
    this(false);
  }

  ToggleItem(boolean blinking) {
    this.key = 2;
    this.state = blinking ? 1 : 0;
  }

  static ToggleItem of(Group g) {
    // Key 2 is the component key set in the constructor.
    return (ToggleItem) g.getComponent((byte) 2);
  }

  void setState(int state) {
    this.state = state;
  }

  boolean isBlinkedOff() {
    // With state 1, the group is hidden during every other 400 ms period of the clock.
    return this.state == 1 && System.currentTimeMillis() / 400 % 2 == 1;
  }
}
