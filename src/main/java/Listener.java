/** Receives a widget's activation: action 5 is fire on the given widget. */
public interface Listener {
  /**
   * Called from Group.update when a focused group with this listener sees fire.
   */
  void handleInput(Group widget, int action);
}
