/** Slides its group to (x, y), a 1/speed part of the way each frame. */
public class Transition extends Animation {
  private int tx;
  private int ty;
  private int speed;

  Transition(int x, int y, int speed) {
    this.tx = x;
    this.ty = y;
    this.speed = speed;
  }

  void update(Group g, Updatable updatable) {
    // State 2 means the group has arrived.
    if (this.state == 2)
      return;
    g.x = step(g.x, this.tx);
    g.y = step(g.y, this.ty);
    if (g.x == this.tx && g.y == this.ty)
      this.state = 2;
  }

  private int step(int from, int to) {
    int d = (to - from) / this.speed;
    // Steps shorter than 4 px become 4, or the remaining distance, so a slide ends instead of
    // creeping. With speed 4 and 10 px left, the step is 4.
    if (d == 0 || d > -4 && d < 4)
      d = to - from > 4 ? 4 : to - from < -4 ? -4 : to - from;
    return from + d;
  }
}
