/** Sits on a stage slot: fire on the slot, while it holds the item being moved, puts the item on. */
public class StageListener extends Item {
  private LevelView view;

  StageListener(LevelView view) {
    this.view = view;
  }

  void update(Group slot, Updatable updatable) {
    GameScreen game = GameScreen.getInstance();
    if (slot.hasFlag(FOCUSED) && game.keyAction == 5 && this.view.heldItem != null) {
      // Clearing the action keeps any later item in this frame from acting on the same fire press.
      game.keyAction = 0;
      this.view.removeFromShelf(this.view.heldItem);
    }
  }
}
