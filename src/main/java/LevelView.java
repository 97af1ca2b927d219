public class LevelView implements Listener {
  static int topOffset;
  GameScreen screen;
  int loadStep, startMode, mode, resultStep, selection, pendingStage, cursor;
  Object resumeData;
  Group heldItem, heldOrigin, droppedItem;
  short[] styleValues;
  byte[] itemTypes;
  int shelfSize, headerHeight, timeLimit, timeLeft, bonusTime, warningTime, score, displayedScore, stars;
  int[] unlockedItems;
  Group root, playArea, scene, stagePanel, stageButtons, itemShelf, hintButton, hintLabel, hintGroup;
  Group timeLabel, scoreLabel, infoLabel, bonusLabel, bonusText, warningText, resultPanel, resultStars, resultText;
  Group[] panels;

  LevelView(GameScreen screen, String key) { this.screen = screen; }
  static StyleTable[] loadItems(String name) { return null; }
  static int countItems(Group g, int a, int type) { return 0; }
  void loadStyles(String n) {}
  void loadCombos(String n) {}
  int getShelfY() { return 0; }
  void setMode(int m) { mode = m; }
  void setHintVisible(boolean b) {}
  Group nextTarget(boolean b, Group item) { return null; }
  void placeItem(Group target, Group item, Group origin) {}
  int moveCursor(Group[] p, int dir, int cursor, int x) { return cursor; }
  void showResultStep(int s) {}
  void finishRound() {}
  void scroll(boolean b) {}
  void select(int s) {}
  void resetModel(Group m, boolean b) {}
  int scoreItem(Group item, int style, StringBuffer sb) { return 0; }
  void removeFromShelf(Group g) {}
  void addItem(Group shelf, int type, Group g) {}
  void unlockItem(int i) {}
  void setStageSelected(Group slot, boolean b) {}
  void refresh(boolean b) {}
  void setTimeWarning(boolean b) {}
  Group findTarget(Group item) { return null; }
  public void handleInput(Group g, int a) {}
}
