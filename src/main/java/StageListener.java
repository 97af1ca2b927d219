public class StageListener extends Item {
  StageListener(LevelView view) {
  }
}
