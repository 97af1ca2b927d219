import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
  implements Listener, Updatable
{
  private int state = 0;
  private int pendingState = -1;
  private int previousState = -1;
  private int currentSub = -1;
  private int nextSub = -1;
  private Screen host;
  int keyAction;
  int subState;
  private Group mainScreen;
  private Group overlay;
  private Image[] images;
  private boolean[] softKeyVisible;
  private String[] softKeyLabels;
  private boolean[] savedSoftKeyVisible;
  private String[] savedSoftKeyLabels;
  private LevelView stage;
  private static GameScreen instance;
  private boolean loading;
  private boolean overlayActive;
  private int overlayType;
  private int pendingOverlayType = -1;
  private int loadStep;
  private int loadSteps;
  private int paintFlags;
  private long stateStartTime;
  private long lastFrameTime;
  private long stateElapsed;
  public long frameDelta;
  private int bgColor;
  private boolean soundOn = false;
  private int pendingTrack = -1;
  private boolean loopTrack = false;
  private boolean debugFlag = false;
  public boolean toggleFlag = false;
  public boolean softLeftPressed;
  public boolean softRightPressed;
  private boolean hasMoreGames = false;
  private boolean hasExit = false;
  private boolean fullVersion = false;
  private String promptText;
  private String url;
  private String version;
  public byte progress;
  public short progressScale;
  private byte langIndex = 0;
  private Group langMenu;
  private String[][] levelNames = null;
  short[][] levelStars = null;
  byte[][] levelScores = null;
  int selectedLevel;

  GameScreen(Screen paramScreen) {
    this.host = paramScreen;
    instance = this;
  }

  final void release() {
    closeDialog();
    resetStage();
    this.mainScreen.dispose();
    instance = null;
  }

  final void init() {
    this.mainScreen = new Group();
    this.mainScreen.setActive(true);
    this.images = new Image[2];
    this.softKeyVisible = new boolean[2];
    this.softKeyLabels = new String[2];
    this.savedSoftKeyVisible = new boolean[2];
    this.savedSoftKeyLabels = new String[2];
    this.images[0] = Resources.getImage((short) 219);
    this.images[1] = Resources.getImage((short) 219);

    String demo;
    // The demo flag is set by the C2M-Demo property. fullVersion stays true unless the trimmed
    // value's hash matches the constant. Note that fullVersion also unlocks the menu text and the
    // level gating.
    this.fullVersion = ((demo = getAppProperty2("C2M-Demo")) == null) || (demo.length() == 0) || (demo.trim().hashCode() != -1657742682);

    this.version = getAppProperty2("MIDlet-Version");
    this.lastFrameTime = System.currentTimeMillis();
  }
  final Group getMainScreen() {
    return this.mainScreen;
  }

  /**
   * One frame: measure the time step, send any pending key to the current state, switch state if
   * one was requested, run one loading step, and then update the overlay or the state.
   */
  final void update() {
    long l1 = this.frameDelta;
    this.frameDelta = (System.currentTimeMillis() - this.lastFrameTime);
    // A frame more than ten times longer than the last one, such as after a pause, counts as zero
    // time, so timers do not jump.
    if ((l1 > 0L) && (l1 * 10L < this.frameDelta)) {
      this.frameDelta = 0L;
    }
    if ((Settings.limitFrameDelta) && (this.frameDelta > Settings.maxFrameDelta)) {
      this.frameDelta = 0L;
    }
    this.lastFrameTime = System.currentTimeMillis();

    // The overlay flag is set again every frame, so both input and painting follow whether an
    // overlay exists.
    this.overlayActive = false;
    if (this.overlay != null)
    {
      this.overlayActive = true;
    }

    if (this.keyAction != 0)
    {
      int action = this.keyAction;
      if (!this.loading) {
        if (this.overlayActive) {
          if (action == 6) {
            switch (this.overlayType) {
            case 6:
              this.pendingOverlayType = 0;
              break;
            case 9:
              this.pendingOverlayType = 0;
              break;
            }
          }
          else if (action == 5) {
            switch (this.overlayType) {
            case 9:
              closeDialog();
              this.pendingState = 5;
              break;
            }
          }
        }
        else {
          switch (this.state) {
          case 1:
            this.pendingState = 2;
            break;
          // On the sound prompt (3) the right key (6) turns sound off and the left key (5) turns
          // it on. Either one moves on to state 4, and other keys are ignored.
          case 3:
            if (action == 6)
              this.soundOn = false;
            else {
              if (action != 5) {
                break;
              }
              this.soundOn = true;
            }
            this.pendingState = 4;
            break;
          case 4:
            this.pendingState = 5;
            break;
          case 5:
            if (action == 6) {
              this.pendingState = 9;
            }
            break;
          case 6:
          case 7:
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          case 8:
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          case 9:
            if (action == 5) {
              this.pendingState = 19;
            }
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          case 12: {
            LevelView localLevelView = this.stage;
            if (action == 6) {
              boolean handled = false;
              switch (localLevelView.mode) {
              case 1:
                if (localLevelView.hintGroup.hasFlag(4)) {
                  localLevelView.setHintVisible(false);
                  handled = true;
                }
                break;
              }
              // If the back key does not just close an open hint, it opens the pause dialog.
              if (!handled) {
                localLevelView.screen.showDialog();
                break;
              }
            }
            switch (localLevelView.mode) {
            case 1:
              if (localLevelView.playArea.hasFlag(4)) {
                if (localLevelView.heldItem != null) {
                  if (action == 1)
                    localLevelView.placeItem(localLevelView.nextTarget(true, localLevelView.heldItem), localLevelView.heldItem, localLevelView.heldOrigin);
                  else if (action == 2)
                    localLevelView.placeItem(localLevelView.nextTarget(false, localLevelView.heldItem), localLevelView.heldItem, localLevelView.heldOrigin);
                }
                else {
                  switch (action) {
                  case 3:
                    localLevelView.cursor = localLevelView.moveCursor(localLevelView.panels, 1, localLevelView.cursor, -1);
                    break;
                  case 4:
                    localLevelView.cursor = localLevelView.moveCursor(localLevelView.panels, 2, localLevelView.cursor, -1);
                    break;
                  }
                }
              }
              break;
            case 2:
              if ((localLevelView.resultPanel.hasFlag(4)) && (action == 5)) {
                switch (localLevelView.resultStep) {
                case 2:
                  localLevelView.showResultStep(3); break;
                case 3:
                  localLevelView.showResultStep(4); break;
                case 4:
                  localLevelView.showResultStep(5); break;
                case 5:
                  localLevelView.showResultStep(8); break;
                case 7:
                  localLevelView.resultStep = 1;
                  localLevelView.setMode(1);
                  break;
                case 8:
                  localLevelView.showResultStep(6); break;
                }
              }
              break;
            case 4:
              if (action == 5)
                localLevelView.finishRound();
              break;
            case 5:
              if (action == 5)
                localLevelView.setMode(1);
              break;
            case 6:
            case 7:
              if (action == 1) {
                localLevelView.scroll(false);
                localLevelView.select(localLevelView.selection);
                break;
              }
              if (action == 2) {
                localLevelView.scroll(true);
                localLevelView.select(localLevelView.selection);
                break;
              }
              if (action == 5)
              {
                // The selection is saved before select(-1) clears it.
                int selected = localLevelView.selection;
                localLevelView.select(-1);
                if (localLevelView.mode == 6)
                {
                  Group model = localLevelView.stagePanel.getChildren()[selected].find((byte) 11);
                  localLevelView.resetModel(model, true);

                  // fill every clothing slot with the best scoring item from the shelf
                  for (int slot = 1; slot < 4; slot++) {
                    // The model's style is read again for every slot, in case placing an item
                    // changes it.
                    short style = localLevelView.styleValues[Tags.getInt(model, "styleId", -1)];

                    Group[] shelfItems = localLevelView.itemShelf.getChildren();
                    Group bestItem = null;
                    // The starting value is far below any expected score, so any matching item
                    // beats it. Slots with no matching item stay empty.
                    int bestScore = -9999;
                    if (shelfItems != null) {
                      for (int i = 0; i < shelfItems.length; i++) {
                        Group item;
                        StyleInfo info;
                        int itemScore;
                        if (((item = shelfItems[i].findChild((byte) 12)) != null)
                            && ((info = (StyleInfo) item.getComponent((byte) 12)) != null)
                            && (info.slot == slot)
                            && ((itemScore = localLevelView.scoreItem(item, (int) style, (StringBuffer) null)) > bestScore)) {
                          bestItem = item;
                          bestScore = itemScore;
                        }
                      }
                    }
                    if (bestItem != null)
                    {
                      localLevelView.placeItem(model, bestItem, bestItem.parent);
                      localLevelView.removeFromShelf(bestItem);
                    }
                  }
                  localLevelView.setMode(1);
                }
                else
                {
                  localLevelView.pendingStage = selected;
                  localLevelView.setMode(8);
                }
              }
              break;
            }
            break;
          }
          case 13:
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          case 14:
            if (action == 5) {
              checkLevelsComplete(true);
              break;
            }
            if (action == 6) {
              this.pendingState = 12;
            }
            break;
          case 15:
            if (action == 5) {
              this.pendingState = 12;
              break;
            }
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          case 16:
            if (action == 5) {
              this.pendingState = 17;
              break;
            }
            if (action == 6) {
              this.pendingState = 13;
            }
            break;
          case 17:
            if (action == 5) {
              Group localGroup2 = this.mainScreen.find((byte) 43);

              // The first left key swaps to the second page and slides it in. The second press
              // starts the level.
              if (localGroup2.firstChild.isActive()) {
                localGroup2.firstChild.setActive(false);
                localGroup2.firstChild.nextSibling.setActive(true);
                Animation localAnimation = (Animation) localGroup2.getComponent((byte) 44);
                localAnimation.play(2);
                localGroup2.add(new Transition(-Screen.width, 0, 6));
                break;
              }
              this.pendingState = 12;
              break;
            }
            if (action == 6) {
              this.pendingState = this.previousState;
            }
            break;
          case 18:
            if (action == 5) {
              this.pendingState = 5;
            }
            break;
          case 19:
          case 20:
          case 21:
            // A left-key press follows the link only when the matching option is present:
            // more-games on 20/21, exit on 19.
            if ((action == 5) && (((this.hasMoreGames) && ((this.state == 20) || (this.state == 21))) || ((this.hasExit) && (this.state == 19))))
            {
              this.host.app.launchUrl = this.url;
              this.host.quit();
            }
            if (action == 6) {
              if (this.state != 19) {
                this.pendingState = this.previousState;
                break;
              }
              if (this.hasExit)
                this.host.quit();
            }
            break;
          }
        }
      }
    }
    // A requested state change takes effect at a frame boundary. The old state is torn down here
    // and loading starts from step 0.
    if (this.pendingState != -1) {
      resetStage();
      this.previousState = this.state;
      this.state = this.pendingState;
      this.pendingState = -1;
      this.loadStep = 0;
      this.bgColor = 0;
      this.loading = true;
      this.paintFlags = 1;
    }
    if (this.nextSub != -1) {
      this.currentSub = this.nextSub;
      this.nextSub = -1;
    }
    // Loading runs one step per frame, up to loadSteps. A state ends loading either by setting
    // finished or by using up its steps, and then enterState runs.
    if (this.loading) {
      this.loadSteps = 10;
      boolean finished = false;
      switch (this.state) {
      case 1:
        switch (this.loadStep) {
        case 1:
          Resources.loadData("bbox.bin");
          break;
        case 2:
          Resources.preloadImages(new short[] { 244, 262 });
          break;
        case 3: {
          byte[] arrayOfByte = { 0, 1, 2 };
          for (int i4 = 0; i4 < arrayOfByte.length; i4++) {
            // The three font slots take their renderers from slots 0, 1 and 2, which are the same
            // indexes, so a slot that already holds a renderer keeps it and an empty one gets a
            // new renderer loaded from the matching size file.
            if (fonts[arrayOfByte[i4]] != null) {
              fonts[i4] = fonts[arrayOfByte[i4]];
            } else {
              fonts[i4] = new TextRenderer(sizeFiles[i4]);
              fonts[i4].setColor(-1);
            }
          }
          break;
        }
        case 4:
          loadLevels("stages.bin");
          break;
        case 5:
          loadProgress();
          break;
        case 6: {
          byte[] arrayOfByte1 = { 0, 1, 2, 3, 4, 5 };

          // With a single music player, slots 1 to 3 all map to track 0, and only tracks whose
          // slot is their own index are loaded.
          if (Settings.singleTrack) {
            arrayOfByte1[1] = 0;
            arrayOfByte1[2] = 0;
            arrayOfByte1[3] = 0;
          }

          String[] arrayOfString = new String[arrayOfByte1.length];
          boolean[] arrayOfBoolean = new boolean[arrayOfByte1.length];
          for (int i3 = 0; i3 < arrayOfByte1.length; i3++) {
            musicSlots[i3] = arrayOfByte1[i3];
            if (arrayOfByte1[i3] == i3) {
              arrayOfString[i3] = musicPaths[i3];
              arrayOfBoolean[i3] = musicLoops[i3];
            }
          }
          Settings.initSounds(arrayOfString, arrayOfBoolean);
          break;
        }
        case 7:
          finished = true;
          break;
        }
        break;
      case 5:
      case 13:
        // The menu images load one per frame until the last one is cached. When it is already
        // cached, loading ends at once.
        if (!Resources.isLoaded((short) 275)) {
          switch (this.loadStep) {
          case 0:
            Resources.getImage((short) 276);
            break;
          case 1:
            Resources.getImage((short) 274);
            break;
          case 2:
            Resources.getImage((short) 275);
            break;
          }
        }
        else
          finished = true;
        break;
      case 12:
        switch (this.loadStep) {
        case 0:
          Resources.clearCache();
          // selectedLevel packs the group in its high 16 bits and the level in its low 8.
          this.stage = new LevelView(this, this.levelNames[(this.selectedLevel >> 16)][(this.selectedLevel & 0xFF)]);
          break;
        default: {
          LevelView localLevelView = this.stage;
          boolean stepDone = true;
          // Level loading goes through the view's own steps, one per frame, after step 0 creates
          // it. Stepping stops once it is past 7, so if the outer 10 steps run out first, the
          // level may enter play before its later steps have run.
          switch (localLevelView.loadStep) {
          case 0:
            localLevelView.loadStyles("styles.bin");
            break;
          case 1:
            localLevelView.loadCombos("combo.bin");
            break;
          case 2:
            if (Screen.height < 220)
              LevelView.topOffset = 4;
            else if (Screen.width <= 176)
              LevelView.topOffset = Resources.getHeight((short) 247) >> 1;
            else
              LevelView.topOffset = Screen.height - localLevelView.getShelfY() >> 1;
            break;
          case 3:
            (StyleTable.items = new StyleTable[1][4][])[0][1] = LevelView.loadItems("ClothingItems_Female_Shirts");
            StyleTable.items[0][2] = LevelView.loadItems("ClothingItems_Female_Pants");
            StyleTable.items[0][3] = LevelView.loadItems("ClothingItems_Female_Shoes");
            break;
          case 4:
            localLevelView.setMode(localLevelView.startMode);
            break;
          case 5: {
            localLevelView.root = new Group();
            localLevelView.root.setActive(true);
            localLevelView.playArea = new Group();
            localLevelView.playArea.setActive(true);
            localLevelView.scene = new Group();
            localLevelView.scene.setActive(true);
            localLevelView.scene.setPosition(0, 0);
            localLevelView.playArea.insert(localLevelView.scene, false, null);
            if (Screen.width <= 176) {
              localLevelView.scene.insert(new Group().setPosition(0, 0).add(new RectItem(0, 20).setup(Screen.width, localLevelView.headerHeight, 0, true)), false, null);
              localLevelView.scene.add(new ImageItem((short) 238, 0, 20));
              if (localLevelView.getShelfY() > Resources.getHeight((short) 238)) {
                int i1 = Resources.getHeight((short) 238);
                localLevelView.scene.insert(new Group().setPosition(0, i1).add(new RectItem(0, 20).setup(Screen.width, localLevelView.getShelfY() - i1, 8217955, true)), false, null);
              }
              int k;
              if ((k = localLevelView.getShelfY() + Resources.getHeight((short) 247)) < Screen.height)
                localLevelView.scene.insert(new Group().setPosition(0, k).add(new RectItem(0, 20).setup(Screen.width, Screen.height - k, 5916998, true)), false, null);
            }
            else {
              localLevelView.scene.insert(new Group().add(new RectItem(0, 20).setup(Screen.width, localLevelView.headerHeight, 0, true)), false, null);
              localLevelView.scene.insert(new Group().setPosition(0, localLevelView.headerHeight).add(new RectItem(0, 20).setup(Screen.width, localLevelView.getShelfY(), 9722733, true)), false, null);
              localLevelView.scene.insert(new Group().setPosition(0, localLevelView.getShelfY()).add(new RectItem(0, 20).setup(Screen.width, Screen.height - localLevelView.getShelfY(), 9722733, true)), false, null);
            }
            localLevelView.stagePanel = new Group((byte) 22);
            localLevelView.stageButtons = new Group();
            localLevelView.stageButtons.add(new Layout((byte) 0));
            localLevelView.stageButtons.setEnabled(false);
            localLevelView.scene.insert(localLevelView.stageButtons, false, null);
            localLevelView.scene.insert(localLevelView.stagePanel, false, localLevelView.stageButtons);
            for (int i5 = 0; i5 < 3; i5++)
            {
              int k2 = Resources.getImage((short) 231).getWidth();
              // The gap is a third of the leftover width, and it offsets the three stage slots.
              int i11 = (Screen.width - k2 * 3) / 3;
              int i12 = (Screen.width - (k2 + i11)) / 2 * i5;
              int k1 = localLevelView.headerHeight;
              int i13 = i12 + (i11 >> 1);
              Group localGroup4 = new Group((byte) 23);
              localGroup4.setPosition(i13, k1);
              Group localGroup5 = new Group((byte) 24);
              localGroup5.add(new ImageItem((short) 231, 0, 20));
              localGroup4.insert(localGroup5, false, null);

              Group localGroup8 = WidgetFactory.createLabel("lala", (byte) 5, 26, 7, 3, (byte) 0, -1, -1, false);
              localGroup5.insert(localGroup8, false, null);
              localGroup4.add(new StageListener(localLevelView));
              Tags.setInt(localGroup4, "stage", i5);
              Group localGroup9 = WidgetFactory.createButton(null, (byte) 26, i13 + 52, k1 + 13, new short[] { 222, 222, 222 }, localLevelView, 24, (byte) 1);
              localGroup9.add(new ToggleItem(false));
              Tags.setInt(localGroup9, "stage", i5);
              localGroup9.setEnabled(false);
              localLevelView.stageButtons.insert(localGroup9, false, null);

              Group localGroup10 = new Group((byte) 30).setPosition(0, 13);
              localGroup4.insert(localGroup10, false, null);
              localLevelView.setStageSelected(localGroup4, false);
              localLevelView.stagePanel.insert(localGroup4, false, null);
            }
            localLevelView.itemShelf = new Group((byte) 21);
            localLevelView.itemShelf.setPosition(Screen.centerX, localLevelView.getShelfY());
            localLevelView.scene.insert(localLevelView.itemShelf, false, null);
            localLevelView.itemShelf.add(new Layout((byte) 1, Screen.width - Screen.width / 10, Screen.height, Screen.width / 5));
            if (Screen.width <= 176) {
              localLevelView.itemShelf.add(new ImageItem((short) 247, 0, 17));
            }
            else {
              localLevelView.itemShelf.add(new RectItem().setup(Screen.width, 2, 8670045, true));
            }
            // fill the shelf, always adding the item type it holds the fewest of
            while (LevelView.countItems(localLevelView.itemShelf, 1, -1) < localLevelView.shelfSize) {
              Group localGroup2 = localLevelView.itemShelf;
              int k2 = Random.nextInt(0, localLevelView.itemTypes.length);
              byte n = localLevelView.itemTypes[k2];

              int i1 = LevelView.countItems(localLevelView.itemShelf, 1, n);
              for (int i = 0; i < localLevelView.itemTypes.length; i++) {
                byte k1 = localLevelView.itemTypes[i];
                int i2;
                if ((i2 = LevelView.countItems(localLevelView.itemShelf, 1, k1)) < i1)
                {
                  i1 = i2;
                  n = k1;
                }
              }
              localLevelView.addItem(localGroup2, (int) n, (Group) null);
            }
            localLevelView.hintButton = WidgetFactory.createButton(null, (byte) 31, Screen.width - Resources.getWidth((short) 250), 0, new short[] { 250, 250, 250 }, localLevelView, 20, (byte) 1);
            Group localGroup1 = new Group();
            localGroup1.add(new ImageItem((short) 256));
            localGroup1.setPosition(8, 8);

            localLevelView.hintLabel = new Group();
            localLevelView.hintLabel.add(new TextItem(""));
            localLevelView.hintLabel.setPosition(22, 8);

            localLevelView.hintButton.insert(localGroup1, false, null);
            localLevelView.hintButton.insert(localLevelView.hintLabel, false, null);
            localLevelView.hintButton.add(new ToggleItem());
            localLevelView.scene.insert(localLevelView.hintButton, false, null);
            localLevelView.hintGroup = new Group();
            localLevelView.hintGroup.add(new Layout((byte) 2, 3));
            localLevelView.hintGroup.add(new ImageItem((short) 261, 0, 17));
            localLevelView.hintGroup.setPosition(Screen.centerX, Screen.centerY);
            localLevelView.hintGroup.setFocused(false);
            localLevelView.hintButton.setEnabled(false);

            if (localLevelView.screen.toggleFlag) {
              localLevelView.unlockItem(6);
              localLevelView.unlockItem(8);
              localLevelView.unlockItem(1);
              localLevelView.unlockItem(2);
              localLevelView.unlockItem(3);
              localLevelView.unlockItem(4);
            } else if (localLevelView.unlockedItems != null) {
              int i = 0;
              while (i < localLevelView.unlockedItems.length) {
                localLevelView.unlockItem(localLevelView.unlockedItems[i]);

                i++;
              }

            }

            Group localGroup3 = new Group();
            localGroup3.add(new ImageItem((short) 248, 0, 20));
            localLevelView.scene.insert(localGroup3, false, null);
            localLevelView.timeLeft = localLevelView.timeLimit;
            localLevelView.timeLabel = new Group();
            localLevelView.timeLabel.setPosition(47, 6);
            localLevelView.timeLabel.add(new TextItem("" + localLevelView.timeLeft / 1000));
            localGroup3.add(localLevelView.timeLabel);
            localLevelView.scoreLabel = new Group();
            localLevelView.scoreLabel.setPosition(24, 6);
            localLevelView.scoreLabel.add(new TextItem("0"));
            localGroup3.add(localLevelView.scoreLabel);
            localLevelView.infoLabel = new Group();
            localLevelView.infoLabel.setPosition(6, 17);
            localLevelView.infoLabel.add(new TextItem("", (byte) 0, 0, 6));
            localLevelView.bonusLabel = new Group();
            localLevelView.bonusLabel.setPosition(61, 17);
            localLevelView.bonusLabel.add(new TextItem("", (byte) 0, 0, 10));
            localGroup3.add(localLevelView.infoLabel);
            localGroup3.add(localLevelView.bonusLabel);
            localLevelView.bonusText = new Group();
            localLevelView.bonusText.setPosition(Screen.centerX, 21);
            localLevelView.bonusText.add(new TextItem(getString(33), (byte) 1));
            localLevelView.warningText = new Group();
            localLevelView.warningText.setPosition(Screen.centerX, 21);
            localLevelView.warningText.add(new TextItem(getString(51), (byte) 1));
            localLevelView.scene.add(localLevelView.bonusText);
            localLevelView.scene.add(localLevelView.warningText);
            localLevelView.bonusText.setVisible(false);
            localLevelView.warningText.setVisible(false);
            localLevelView.resultPanel = new Group();
            localLevelView.resultPanel.add(new RectItem(0, 20).setup(Screen.width, Screen.height, 0, true));
            localLevelView.resultPanel.add(new ImageItem((short) 264, 17, Screen.centerX, 0));
            if (Screen.width <= 176) {
              localLevelView.resultPanel.add(new ImageItem((short) 263, 20, 0, scaleY(81)));
            }
            localLevelView.resultStars = new Group();
            localLevelView.resultPanel.add(localLevelView.resultStars);
            localLevelView.resultText = new Group();
            localLevelView.resultPanel.add(localLevelView.resultText);
            localLevelView.screen.mainScreen.add(localLevelView.resultPanel);
            localLevelView.resultPanel.setEnabled(false);
            localLevelView.resultPanel.setVisible(false);
            localLevelView.refresh(false);
            localLevelView.panels = new Group[] { localLevelView.itemShelf, localLevelView.stageButtons, localLevelView.hintButton };
            localLevelView.panels[0].setActive(true);
            localLevelView.root.add(localLevelView.playArea);
            localLevelView.root.add(localLevelView.hintGroup);
            localLevelView.screen.mainScreen.add(localLevelView.root);
            break;
          }
          case 6:
            Resources.getImage((short) 271);
            Resources.getImage((short) 272);
            break;
          case 7:
            break;
          default:
            collectGarbage();
            stepDone = false;
            break;
          }
          if (stepDone) {
            collectGarbage();
            localLevelView.loadStep++;
          }
          break;
        }
        }
        break;
      default:
        finished = true;
      }
      // Once the step count runs out, loading ends even if the state never set finished.
      if ((!finished) && (this.loadStep < this.loadSteps)) {
        this.loadStep += 1;
      } else if (this.loading) {
        enterState();
        this.loading = false;
      }
    }
    if (this.overlayActive) {
      if (this.pendingOverlayType != -1) {
        setOverlayType(this.pendingOverlayType);
        this.pendingOverlayType = -1;
      }
      if (this.overlay != null) {
        this.overlay.update(this);
        return;
      }
    } else if (!this.loading) {
      this.stateElapsed = (System.currentTimeMillis() - this.stateStartTime);
      if ((this.pendingTrack >= 0) && (this.overlay == null))
      {
        // The countdown only keeps falling down to -1, and then stops, so it cannot wrap.
        if (this.countdown >= -1) {
          this.countdown = (int) (this.countdown - this.frameDelta);
        }
        // In manual looping mode a track is replayed after its length in seconds has passed.
        // Otherwise the player loops it.
        if (Settings.manualLooping) {
          if ((this.soundOn) && (Settings.musicEnabled) && (this.countdown <= 0)) {
            resetTimer();
            Settings.play(musicSlots[this.pendingTrack], 1);
            if (this.loopTrack)
              this.countdown = (musicLengths[musicSlots[this.pendingTrack]] * 1000);
            else
              this.pendingTrack = -1;
          }
        }
        else {
          if ((this.soundOn) && (Settings.musicEnabled) && (!Settings.isPlaying(musicSlots[this.pendingTrack]))) {
            Settings.play(musicSlots[this.pendingTrack], this.loopTrack ? -1 : 1);
          }
          if (!this.loopTrack) {
            this.pendingTrack = -1;
          }
        }
      }
      switch (this.state) {
      case 0:
        this.pendingState = 1;
        break;
      case 1: {
        Group[] arrayOfGroup = this.mainScreen.getChildren();
        // The splash shows the first image for 2 s, then the second on a new background, and moves
        // on after 4 s.
        if (this.stateElapsed > 4000L) {
          this.pendingState = 2;
        } else if (this.stateElapsed > 2000L)
        {
          this.bgColor = 1941204;
          arrayOfGroup[0].setVisible(false);
          arrayOfGroup[1].setVisible(true);
        }
        else {
          arrayOfGroup[0].setVisible(true);
          arrayOfGroup[1].setVisible(false);
        }
        break;
      }
      case 2: {
        // With one language no menu is built, and the state moves on at the next frame.
        if (this.langMenu == null) {
          break;
        }
        Group localGroup = this.langMenu.find((byte) 27);
        this.langIndex = (byte) Layout.of(localGroup).getSelectedIndex(localGroup);
        if (this.langIndex >= 0) {
          Settings.setAlternateLayout(this.langOrder[this.langIndex] == 1);
          setSoftKeyLabels(langNames[1][this.langOrder[this.langIndex]], null);
        }
        break;
      }
      case 8:
        // codes entered on the about screen toggle the unlock and item flags
        if (this.host.enteredCode == 338174) {
          this.host.enteredCode = 0;
          this.debugFlag = (!this.debugFlag);
        }
        else if (this.host.enteredCode == 338175) {
          this.host.enteredCode = 0;
          this.toggleFlag = (!this.toggleFlag);
        }
        break;
      case 12: {
        LevelView localLevelView = this.stage;
        if (localLevelView.displayedScore < localLevelView.score) {
          // The shown score counts up 40 per frame until it reaches the real score.
          localLevelView.displayedScore += 40;
          if (localLevelView.displayedScore > localLevelView.score) {
            localLevelView.displayedScore = localLevelView.score;
          }
        }
        switch (localLevelView.mode) {
        case 1:
          if (localLevelView.playArea.hasFlag(4)) {
            int i1 = localLevelView.timeLeft;
            localLevelView.timeLeft = (int) (localLevelView.timeLeft - localLevelView.screen.frameDelta);
            localLevelView.bonusTime = (int) (localLevelView.bonusTime - localLevelView.screen.frameDelta);
            localLevelView.warningTime = (int) (localLevelView.warningTime - localLevelView.screen.frameDelta);
            if (localLevelView.bonusTime <= 0) {
              if (ToggleItem.of(localLevelView.bonusText) != null) {
                ToggleItem.of(localLevelView.bonusText).setState(2);
              }
              localLevelView.bonusTime = 0;
              localLevelView.bonusText.setVisible(false);
              WidgetFactory.setText(localLevelView.bonusLabel, "");
            }
            else {
              localLevelView.bonusText.setVisible(true);
              if (ToggleItem.of(localLevelView.bonusText) == null) {
                localLevelView.bonusText.add(new ToggleItem(true));
              }
            }
            if (localLevelView.warningTime <= 0) {
              if (ToggleItem.of(localLevelView.warningText) != null) {
                ToggleItem.of(localLevelView.warningText).setState(2);
              }
              localLevelView.warningTime = 0;
              localLevelView.warningText.setVisible(false);
            } else if (localLevelView.warningTime <= 10000) {
              localLevelView.warningText.setVisible(true);
              if (ToggleItem.of(localLevelView.warningText) == null) {
                localLevelView.warningText.add(new ToggleItem(true));
              }
            } else {
              localLevelView.warningText.setVisible(true);
            }

            if (localLevelView.timeLeft <= 15000) {
              localLevelView.setTimeWarning(true);
            }
            if (localLevelView.timeLeft <= 0) {
              localLevelView.timeLeft = 0;
              localLevelView.setTimeWarning(false);
            }
            // The label only changes when the whole second changes.
            if (localLevelView.timeLeft / 1000 != i1 / 1000) {
              WidgetFactory.setText(localLevelView.timeLabel, "" + localLevelView.timeLeft / 1000);
            }
          }
          break;
        }
        if (localLevelView.droppedItem != null) {
          Group localGroup2;
          if ((localGroup2 = localLevelView.droppedItem.find((byte) 12)) != null)
          {
            localLevelView.placeItem(localLevelView.findTarget(localGroup2), localGroup2, localLevelView.droppedItem);
          }
          localLevelView.droppedItem = null;
        }
        break;
      }
      case 19:
        if (this.stateElapsed > 3000L)
          this.host.quit();
        break;
      }
      if (this.mainScreen != null)
        this.mainScreen.update(this);
    }
  }
  /**
   * Draws the soft keys at the bottom corners. A pressed key draws its image 1 px lower for this
   * frame only, because the pressed flags are cleared afterwards.
   */
  private void drawSoftKeys(Graphics paramGraphics) {
    int j = 0;
    int k = 0;
    if (Settings.showKeyHints) {
      k = 10;
    }
    if (this.images != null) {
      j = this.images[0].getWidth();
      this.images[0].getHeight();
    }
    paramGraphics.setClip(0, 0, Screen.width, Screen.height);
    if (this.softKeyVisible[0]) {
      if (this.images != null) {
        paramGraphics.drawImage(this.images[0], -(j - 60 - k), Screen.bottom + (this.softLeftPressed ? 1 : 0), 0);
        fonts[0].draw(paramGraphics, this.softKeyLabels[0], 1, Screen.height, 36);
      } else {
        fonts[0].draw(paramGraphics, this.softKeyLabels[0], 1, Screen.height, 36);
      }
    }
    if (this.softKeyVisible[1]) {
      if (this.images != null) {
        paramGraphics.drawImage(this.images[1], Screen.width - 60 - k, Screen.bottom + (this.softRightPressed ? 1 : 0), 0);
        fonts[0].draw(paramGraphics, this.softKeyLabels[1], Screen.width - 1, Screen.height, 40);
      } else {
        fonts[0].draw(paramGraphics, this.softKeyLabels[1], Screen.width - 1, Screen.height, 40);
      }
    }
    this.softLeftPressed = false;
    this.softRightPressed = false;
  }
  private static String[] musicPaths = { "/theme.mid", "/ingame.mid", "/win_fx.mid", "/lose_fx.mid", "/menu_sfx.mid", "/place_item_sfx.mid" };

  private static boolean[] musicLoops = { false, false, false, false, true, true };

  private static int[] musicLengths = { 32, 31, 2, 5, 3, 3 };

  private int countdown;

  private static int[] musicSlots = new int[6];
  public static final TextRenderer[] fonts;
  private static String[] sizeFiles = { "/small", "/big", "/medium" };

  private static String[] cachedStrings;

  private int[] softKeyIds = { -1, -1, -1, -1, 1, -1, 8, 9, -1, -1, 1, 7, 1, 12, -1, 12, -1, 12, 8, 9, 8, 9, -1, -1, -2, -2, 1, 12, 24, 21, 24, 7, 21, 12, 21, 12, 21, -1, -1, -1, -1, -1, -1, -1 };

  private int[] langOrder;

  private static byte[] languageData;

  private static byte localeIndex = -1;
  private static DataInputStream languageStream;
  private static String[] localeCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };

  private static String[][] langNames = { { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" }, { "Select", "S\u00e9lectionner", "Ausw\u00e4hlen", "Seleziona", "Seleccionar" }, { "Q", "A", "Q", "Q", "Q" } };

  public static void collectGarbage()
  {
    if (!Settings.skipGc)
      System.gc();
  }

  final void renderFrame(Graphics paramGraphics)
  {
    if ((this.paintFlags & 0x1) != 0) {
      paramGraphics.setColor(this.bgColor);
      paramGraphics.fillRect(0, 0, Screen.width, Screen.height);
    }

    if (this.loading)
    {
      // The loading spinner is a 45° wedge that moves on by 45° each step.
      int i = Screen.width / 8;
      paramGraphics.setColor(8401024);
      paramGraphics.fillArc(Screen.centerX - i / 2, Screen.centerY - i / 2, i, i, this.loadStep % 8 * 45 % 360, 45);

      return;
    }
    if (this.overlayActive) {
      if (this.overlay == null) return;
      Group.paint(this.overlay, paramGraphics);
    }
    else {
      if (this.mainScreen != null) {
        Group.paint(this.mainScreen, paramGraphics);
      }
      switch (this.state) {
      case 12: {
        LevelView localLevelView = this.stage;
        if ((localLevelView.mode == 1) || (localLevelView.mode == 2))
          drawScoreBadge(paramGraphics, Screen.centerX, 3, localLevelView.stars, localLevelView.displayedScore);
        break;
      }
      case 14:
      case 15:
        drawScoreBadge(paramGraphics, Screen.centerX, 3, this.progress, this.progressScale * 10);
        break;
      }
    }
    drawSoftKeys(paramGraphics);
  }

  final void setPendingState(int paramInt) {
    this.pendingState = paramInt;
  }

  /**
   * Clears the current overlay's contents and then fills it for the new type: 0 is the pause menu,
   * 6 the sound toggle, and 9 the quit prompt. Callers must already have created the overlay.
   */
  private void setOverlayType(int paramInt) {
    switch (this.overlayType) {
    case 0:
      this.overlay.clear(); break;
    case 6:
      this.overlay.clear(); break;
    case 9:
      this.overlay.clear(); break;
    }
    switch (paramInt) {
    case 0: {
      String[] arrayOfString;
      byte[] arrayOfByte;
      if (this.state == 12) {
        arrayOfString = new String[] { getString(29), getString(4), getString(30) };

        // In a level the pause menu also offers sound (6) and quit (9). Other states show only
        // resume (45).
        arrayOfByte = new byte[] { 45, 6, 9 };
        setSoftKeys(1, -1);
      } else {
        arrayOfString = new String[] { getString(29) };

        arrayOfByte = new byte[] { 45 };
        setSoftKeys(1, -1);
      }
      this.overlay.insert(buildMenu(arrayOfString, arrayOfByte, 17, true), false, null);
      break;
    }
    case 6:
      applySoftKeys(6);
      this.overlay.insert(buildSoundMenu(), false, null);
      break;
    case 9:
      this.overlay.insert(WidgetFactory.createPrompt(58, this), false, null);
      break;
    }

    this.overlayType = paramInt;
  }

  /**
   * Opens the pause overlay, only after the language chooser (state > 2). It stops music and saves
   * the soft keys so closeDialog can restore them.
   */
  final void showDialog() {
    if (this.state > 2) {
      resetTimer();
      if (this.overlay == null) {
        this.overlay = new Group();
        this.overlay.add(new RectItem(0, 20).setup(Screen.width, Screen.height, 0, true));
        this.overlay.setActive(true);
        this.savedSoftKeyVisible[0] = this.softKeyVisible[0];
        this.savedSoftKeyVisible[1] = this.softKeyVisible[1];
        this.savedSoftKeyLabels[0] = this.softKeyLabels[0];
        this.savedSoftKeyLabels[1] = this.softKeyLabels[1];
        setOverlayType(0);
      }
      // Clears the key that opened the dialog so it is not handled again by the overlay on this
      // frame.
      this.keyAction = 0;
    }
  }

  /**
   * Restores the soft keys saved by showDialog and drops the overlay. It is harmless to call when
   * no overlay is open.
   */
  private void closeDialog() {
    if (this.overlay != null) {
      this.softKeyVisible[0] = this.savedSoftKeyVisible[0];
      this.softKeyVisible[1] = this.savedSoftKeyVisible[1];
      this.softKeyLabels[0] = this.savedSoftKeyLabels[0];
      this.softKeyLabels[1] = this.savedSoftKeyLabels[1];
      this.overlay.dispose();
    }
    this.overlay = null;
    this.keyAction = 0;
  }
  public static GameScreen getInstance() {
    return instance;
  }

  private String buildMusicStatusText() {
    return getString(18) + getString(this.soundOn ? 19 : 20);
  }

  private void toggleSound(Group paramGroup) {
    this.soundOn = (!this.soundOn);
    if (!this.soundOn)
      resetTimer();
    if (paramGroup != null) {
      String str = buildMusicStatusText();
      Group localGroup = paramGroup.find((byte) 5);
      if (localGroup != null)
        WidgetFactory.setText(localGroup, str);
    }
  }

  private Group buildSoundMenu() {
    Group localGroup = buildMenu(new String[] { buildMusicStatusText() }, new byte[] { 39 }, 17, true);

    localGroup.setActive(true);

    return localGroup;
  }

  /**
   * Runs once, when loading for the new state finishes. It resets timing and keys, plays the entry
   * sound, picks the soft keys and music, and builds the state's widgets.
   */
  private void enterState() {
    this.paintFlags = 1;
    this.stateStartTime = System.currentTimeMillis();
    this.stateElapsed = 0L;
    this.bgColor = 0;
    this.keyAction = 0;

    playTrack(4);

    // The soft-key strings need the language table, so they are skipped until a language has been
    // loaded.
    if (languageData != null) {
      applySoftKeys(this.state);
    }
    // From state 4 on, music is playing: track 1 in a level (12) and track 0 everywhere else.
    if (this.state >= 4) {
      if (this.state == 12)
        playMusic(1, true);
      else
        playMusic(0, true);
    }
    switch (this.state)
    {
    case 1:
      this.bgColor = 16777215;
      this.mainScreen.insert(WidgetFactory.createImage((short) 244, Screen.centerX, Screen.centerY, 3, 0), false, null);
      this.mainScreen.insert(WidgetFactory.createImage((short) 262, Screen.centerX, Screen.centerY, 3, 0), false, null);
      break;
    case 2:
      this.langOrder = parseLanguages();

      // With only one language allowed, the chooser is skipped and that language loads straight
      // away.
      if (this.langOrder.length == 1)
      {
        loadLanguage("/language", localeCodes[this.langOrder[0]], -1);
        this.pendingState = 3;
      }
      else
      {
        String[] arrayOfString = new String[this.langOrder.length];
        byte[] arrayOfByte1 = new byte[this.langOrder.length];
        for (int i4 = 0; i4 < arrayOfByte1.length; i4++) {
          arrayOfString[i4] = langNames[0][this.langOrder[i4]];
          arrayOfByte1[i4] = ((byte) this.langOrder[i4]);
        }
        setSoftKeyLabels(langNames[1][this.langOrder[0]], null);
        this.langMenu = buildMenu(arrayOfString, arrayOfByte1, 17, true);
        this.mainScreen.add(this.langMenu);
      }
      break;
    case 3:
      this.mainScreen.add(WidgetFactory.createPrompt(11, this));
      break;
    case 9:
      this.mainScreen.add(WidgetFactory.createPrompt(13, this));
      break;
    case 17: {
      this.bgColor = 1184317;

      Group localGroup3 = new Group((byte) 43).setActive(true);
      Group localGroup1 = new Group().setActive(true);
      Group localGroup4 = new Group().setActive(false);

      // Each level has two texts at 485 + 2*index and the one after it. The first character picks
      // the portrait, and the first two characters are stripped off before display.
      String str1 = getString(485 + (levelIndex(this.selectedLevel) << 1));

      String str2 = getString(486 + (levelIndex(this.selectedLevel) << 1));

      int i = Resources.getHeight(pickIconId(str1));
      int j = Resources.getHeight(pickIconId(str2));

      String str3 = str1.substring(2, str1.length());
      String str4 = str2.substring(2, str2.length());

      int k = WidgetFactory.measureText(str3, (byte) 1, 19, Screen.width - Screen.width / 6, Screen.bottom - i);

      localGroup4.setPosition(Screen.width, 0);
      localGroup1.add(WidgetFactory.createImage(pickIconId(str1), Screen.width / 12, 0, 20, 0));

      localGroup1.add(WidgetFactory.createScrollText(str3, 21, 12, (byte) 37, this, (byte) 1, 17, Screen.width - Screen.width / 6, k, 14737632, 14737632, 3).setActive(true).setPosition(Screen.centerX, i + k / 2));

      int m = WidgetFactory.measureText(str4, (byte) 1, 19, Screen.width - Screen.width / 6, Screen.bottom - j);

      localGroup4.add(WidgetFactory.createImage(pickIconId(str2), Screen.width / 12, Screen.bottom - m, 36, 0));

      localGroup4.add(WidgetFactory.createScrollText(str4, 21, 12, (byte) 37, this, (byte) 1, 17, Screen.width - Screen.width / 6, m, 14737632, 14737632, 3).setActive(true).setPosition(Screen.centerX, Screen.bottom - m / 2));

      localGroup3.add(localGroup1);
      localGroup3.add(localGroup4);
      localGroup3.setPosition(Screen.width, 0);
      localGroup3.add(new Transition(0, 0, 6));

      this.mainScreen.add(buildBackground(2));

      this.mainScreen.add(localGroup3);

      break;
    }
    case 16:
      this.bgColor = 1184317;
      // Group intro texts are at 480+group and their headings at 525+group.
      this.mainScreen.add(buildPanel(getString(480 + (this.selectedLevel >> 16)), getString(525 + (this.selectedLevel >> 16))));

      break;
    case 4: {
      this.bgColor = 1184317;
      this.mainScreen.insert(buildBackground(0), false, null);

      Group localGroup2 = WidgetFactory.createLabel(getString(27), (byte) 0, Screen.centerX, Screen.centerY, 3, (byte) 1, Screen.width - 5, -1, false).add(new ToggleItem(true));

      this.mainScreen.insert(localGroup2, false, null);
      String str5;
      String label;
      if (((label = getAppProperty2("C2M-Label-" + localeCodes[localeIndex])) != null) && (label.length() != 0))
      {
        if (label.indexOf("\\u") >= 0) {
          // decode \\uXXXX escapes written in the descriptor
          StringBuffer localStringBuffer = new StringBuffer(label);
          int i = 0;
          char[] arrayOfChar = new char[4];
          do
          {
            // Each backslash-u followed by four hex digits becomes a single char. This assumes
            // four digits follow, otherwise it reads past the end of the text.
            if (localStringBuffer.charAt(i++) == '\\') {
              if (localStringBuffer.charAt(i) == 'u') {
                localStringBuffer.getChars(i + 1, i + 5, arrayOfChar, 0);
                localStringBuffer.setCharAt(i - 1, (char) Integer.parseInt(new String(arrayOfChar), 16));
                localStringBuffer.delete(i, i + 5);
              }
            }
          }
          while (i < localStringBuffer.length());

          String str6 = localStringBuffer.toString();

          int k1 = str6.length();

          str5 = str6.substring(0, k1 < 16 ? k1 : 16);
        }
        else
        {
          int n = label.length();

          str5 = label.substring(0, n < 16 ? n : 16);
        }
      }
      else
      {
        str5 = this.fullVersion ? getString(534) : getString(535);
      }

      this.promptText = str5;
      String urlProperty;
      // The URL is only kept when the property is non-empty, so the menu and exit links depend on
      // it.
      this.url = (((urlProperty = getAppProperty2("C2M-URL-" + localeCodes[localeIndex])) != null) && (urlProperty.length() != 0)) ? urlProperty : null;

      this.hasMoreGames = hasLinkOption(true);
      this.hasExit = hasLinkOption(false);

      break;
    }
    case 5: {
      this.bgColor = 1184317;
      this.langMenu = new Group();
      this.langMenu.setActive(true);
      this.langMenu.add(buildBackground(1));
      String[] arrayOfString3;
      byte[] arrayOfByte3;
      if (this.hasMoreGames) {
        arrayOfString3 = new String[] { getString(3), getString(4), getString(5), getString(6), this.promptText };

        arrayOfByte3 = new byte[] { 1, 6, 7, 8, 47 };
      }
      else {
        arrayOfString3 = new String[] { getString(3), getString(4), getString(5), getString(6) };

        arrayOfByte3 = new byte[] { 1, 6, 7, 8 };
      }
      this.langMenu.add(buildMenu(arrayOfString3, arrayOfByte3, 80, true));
      if (this.fullVersion) {
        this.langMenu.add(WidgetFactory.createText(getString(54), (byte) 0, Screen.width, 1, 24, (byte) 1).add(new ToggleItem(true)));
      }

      this.mainScreen.add(this.langMenu);
      break;
    }
    case 7: {
      String str2 = getString(15);
      String str4;
      if (this.hasMoreGames) {
        String str1;
        if (this.fullVersion)
          str1 = getString(530);
        else
          str1 = getString(531);
        String str3 = replaceAll("{more}", this.promptText, str1);
        str4 = new StringBuffer().append("\n").append(str3).append("\n").toString();
      }
      else {
        str4 = " ";
      }
      String str3 = replaceAll("{moregames}", str4, str2);

      str3 = str3 + "\n\n" + getString(57);

      str3 = str3 + "\n\n" + buildHelpText();

      this.mainScreen.add(WidgetFactory.createTextBox(str3, -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));
      break;
    }
    case 8: {
      String str3 = getString(17);
      String str4 = getString(16) + "\n\n";

      String str5 = replaceAll("{ver}", this.version + (this.fullVersion ? new StringBuffer().append(" ").append(getString(54)).toString() : ""), str3);

      str4 = str4 + str5;

      this.mainScreen.add(WidgetFactory.createTextBox(str4, -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      break;
    }
    case 6:
      this.mainScreen.add(buildSoundMenu());
      break;
    case 12: {
      this.paintFlags = 0;
      Resources.clearCache();
      LevelView localLevelView;
      if ((localLevelView = this.stage).resumeData != null)
        localLevelView.setMode(4);
      break;
    }
    case 13:
      buildLevelSelect();
      break;
    case 15:
      playMusic(3, false);
      this.bgColor = 1184317;
      this.mainScreen.add(buildMessage(getString(22)));
      setSoftKeys(24, 7);
      break;
    case 14:
      playMusic(2, false);
      this.bgColor = 1184317;
      this.mainScreen.add(buildMessage(getString(23)));
      setSoftKeys(21, 24);
      break;
    case 18:
      this.bgColor = 1184317;
      this.mainScreen.add(buildMessage(getString(56)));
      setSoftKeys(21, -1);
      break;
    case 19:
      this.bgColor = 16777215;
      playMusic(-1, false);

      Resources.clearCache();
      this.mainScreen.add(WidgetFactory.createImage((short) 244, Screen.centerX, Screen.centerY, 3, 0));

      // Clearing images makes drawSoftKeys draw text-only labels on the exit screen.
      this.images = null;
      if (this.hasExit)
        setSoftKeyLabels(this.promptText, getString(7));
      break;
    case 20:
      this.mainScreen.add(WidgetFactory.createTextBox(getString(this.fullVersion ? 532 : 533), this.fullVersion ? 537 : 8, this.fullVersion ? 12 : 9, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      break;
    case 21:
      this.mainScreen.add(WidgetFactory.createTextBox(getString(this.hasMoreGames ? 532 : 536), -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      if (this.hasMoreGames)
        setSoftKeys(537, 12);
      else
        setSoftKeys(-1, 12);
    }
  }

  private static Group buildBackground(int paramInt)
  {
    Group localGroup = new Group();
    if (Screen.width <= 176) {
      localGroup.insert(WidgetFactory.createImage((short) 276, Screen.width - 176, Screen.height, 36, 0), false, null);
    }

    localGroup.insert(WidgetFactory.createImage((short) 274, Screen.width, Screen.height, 40, 0), false, null);
    if (paramInt == 0) {
      Group localGroup1 = WidgetFactory.createImage((short) 240, 0, Screen.height, 36, 0);

      localGroup.insert(WidgetFactory.createImage((short) 242, 0, Screen.height, 36, 0).setX(Resources.getWidth((short) 240) / 2), false, null);
      localGroup.insert(localGroup1, false, null);
    }
    if (paramInt != 2) {
      Group localGroup2 = WidgetFactory.createImage((short) 275, Screen.centerX, 0, 17, 0);

      localGroup.insert(localGroup2, false, null);
    }
    return localGroup;
  }

  /**
   * Builds a scrolling text panel over a tiled backing image. It slides in from the left when
   * coming from state 17 and from the right otherwise. The optional second text is a two-line
   * heading above the body.
   */
  private Group buildPanel(String paramString1, String paramString2) {
    Group localGroup1 = new Group();
    localGroup1.setActive(true);
    Group localGroup2 = buildBackground(2);
    localGroup1.insert(localGroup2, false, null);
    Group localGroup3 = new Group();
    int i = 17 + Resources.getHeight((short) 246);
    // The body height is the screen minus 34 pixels of margin, the header image, one font line,
    // and two more lines when a heading is present.
    int j = Screen.height - 34 - i - fonts[1].getHeight() - (paramString2 == null ? 0 : fonts[1].getHeight() << 1);

    int k = Resources.getWidth((short) 245) - Resources.getWidth((short) 245) / 6;
    localGroup3.setActive(true);
    localGroup3.setPosition(this.previousState == 17 ? -Screen.width : Screen.width, 0);
    localGroup3.add(new Transition(0, 0, 6));
    Group localGroup4 = new Group();

    int m = Resources.getWidth((short) 245);
    int n = Resources.getHeight((short) 245);

    int i1 = 0;
    int x = Screen.centerX;
    // The backing tile is repeated for as long as another whole tile fits above the bottom margin.
    for (; (i1 + 1) * n < Screen.height - 34; i1++) {
      localGroup4.add(new ImageItem((short) 245, 17, x, i1 * n + 17));
    }

    localGroup4.add(new ImageItem((short) 246, 17, x, 17));
    localGroup4.add(new ImageItem((short) 230, 40, x + m / 2, i1 * n + 17));

    localGroup3.insert(localGroup4, false, null);
    if (paramString2 != null) {
      Group localGroup5 = new Group().add(new TextItem(paramString2, (byte) 1, 0, 3).setWidth(k).setHeight(fonts[1].getHeight() << 1)).setPosition(Screen.centerX, i + fonts[1].getHeight());

      localGroup3.insert(localGroup5, false, null);
    }
    Group localGroup6 = WidgetFactory.createScrollText(paramString1, 21, 12, (byte) 37, this, (byte) 2, 5, k, j, 14243219, 14737632, 17).setActive(true)
        .setPosition(Screen.centerX, i + j / 2 + (paramString2 == null ? 0 : fonts[1].getHeight() << 1));

    Group localGroup7 = (Group) WidgetFactory.createArrow((short) 215, 0, j / 2 + 5, 24, 0, (byte) 41).setVisible(false);
    localGroup6.insert(localGroup7, false, null);
    Group localGroup8 = (Group) WidgetFactory.createArrow((short) 212, 0, j / 2 + 5, 20, 0, (byte) 42).setVisible(false);
    localGroup6.insert(localGroup8, false, null);

    localGroup3.insert(localGroup6, false, null);
    localGroup1.insert(localGroup3, false, null);
    return localGroup1;
  }

  private Group buildMessage(String paramString) {
    return buildPanel(paramString, null);
  }

  /**
   * Chooses a portrait image from the first character of the text. Unknown letters use the same
   * image as 'R'. The text must not be empty.
   */
  private static short pickIconId(String paramString) {
    if (paramString.charAt(0) == 'R')
      return 242;
    if (paramString.charAt(0) == 'J')
      return 240;
    if (paramString.charAt(0) == 'K')
      return 241;
    if (paramString.charAt(0) == 'A') {
      return 239;
    }

    return 242;
  }

  /**
   * Converts a packed selection (group << 16 | level) into a flat running index over all groups.
   * Returns -1 if it is not found. For example, group 1 level 2 with 3 levels in group 0 gives 5.
   */
  private int levelIndex(int paramInt)
  {
    int i1 = 0;
    for (int i = 0; i < this.levelNames.length; i++) {
      for (int k = 0; k < this.levelNames[i].length; k++) {
        // Only the low 8 bits are taken as the level, so groups are limited to 256 levels.
        if ((i == paramInt >> 16) && (k == (paramInt & 0xFF))) {
          return i1;
        }
        i1++;
      }
    }
    return -1;
  }

  final void resetKeyAction()
  {
    this.keyAction = 0;
  }

  /**
   * Tears down the current state's content before leaving it. The stage and main screen are always
   * replaced afterwards, whatever the case branches did.
   */
  private void resetStage() {
    this.keyAction = 0;
    switch (this.state) {
    case 1:
      Resources.clearCache();
      break;
    case 2:
    case 5:
      this.langMenu = null;
      break;
    case 12:
      // StyleTable.items is filled during level loading step 3, so it is dropped together with the
      // stage.
      StyleTable.items = null;
      this.stage = null;
      Resources.clearCache();
      break;
    default:
      this.mainScreen = new Group();
      this.mainScreen.setActive(true);
      break;
    }

    this.stage = null;
    this.mainScreen = new Group();
    this.mainScreen.setActive(true);

    collectGarbage();
  }

  /**
   * Moves selectedLevel to the last unlocked level in scan order, then requests the level list
   * (13). With the flag set, if every level is unlocked and the previous selection was the very
   * last level, it requests state 18 instead and returns false.
   */
  private boolean checkLevelsComplete(boolean paramBoolean) {
    boolean bool = true;
    int j = this.selectedLevel;
    for (int i = 0; i < this.levelNames.length; i++) {
      for (int k = 0; k < this.levelNames[i].length; k++)
        if (isLevelUnlocked(i, k))
          this.selectedLevel = ((i << 16) + k);
        else {
          bool = false;
        }
    }
    if ((paramBoolean) && (bool) && (j >> 16 == this.levelNames.length - 1) && ((j & 0xFF) == this.levelNames[(this.levelNames.length - 1)].length - 1))
    {
      this.pendingState = 18;
      return false;
    }
    this.pendingState = 13;

    return true;
  }

  /**
   * Scales a y value designed for a 220-pixel-high screen, using 8.8 fixed point. For example,
   * height 320 and 81 give (81920/220=372)*81>>8 = 117.
   */
  static int scaleY(int paramInt) {
    return (Screen.height << 8) / 220 * paramInt >> 8;
  }

  private Group buildMenu(String[] paramArrayOfString, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
    return buildMenu(paramArrayOfString, paramArrayOfByte, paramInt, true, this);
  }

  /**
   * Builds a vertical button menu starting at paramInt and filling down to Screen.bottom, with
   * up/down arrows at each end. When the centre flag is set and the items fit, they are vertically
   * centred in that space.
   */
  static Group buildMenu(String[] paramArrayOfString, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean, Listener paramListener)
  {
    Group localGroup1 = new Group();

    Group localGroup2 = new Group((byte) 27);

    int i = Screen.bottom - paramInt;
    int k = Resources.getImage((short) 218).getHeight() + Screen.height / 30;
    Layout localLayout = new Layout((byte) 3, i, Resources.getImage((short) 218).getWidth(), k);

    localLayout.enableWrap();
    localGroup2.add(localLayout);
    localGroup2.setX(Screen.centerX);

    int j = 0;
    // The centring offset only applies when the total height of the rows is less than the space
    // available. Otherwise it stays 0.
    if ((paramBoolean) && (k * paramArrayOfByte.length < i)) {
      j = (i - k * paramArrayOfByte.length) / 2;
    }

    localGroup2.setY(paramInt + i / 2 + j);

    Group localGroup4 = (Group) WidgetFactory.createArrow((short) 215, Screen.width, paramInt, 24, 0, (byte) 41).setVisible(false);
    localGroup1.insert(localGroup4, false, null);
    Group localGroup5 = (Group) WidgetFactory.createArrow((short) 212, Screen.width, paramInt + i, 40, 0, (byte) 42).setVisible(false);
    localGroup1.insert(localGroup5, false, null);

    int m = paramArrayOfByte.length;

    for (int n = 0; n < m; n++) {
      Group localGroup6 = WidgetFactory.createButton(paramArrayOfString[n], paramArrayOfByte[n], 0, 0, new short[] { 218, 220, 219 }, paramListener, 3, (byte) 1);

      localGroup2.insert(localGroup6, false, null);
    }
    localGroup2.setActive(true);
    localGroup1.insert(localGroup2, false, null);
    localGroup1.setActive(true);

    return localGroup1;
  }

  /**
   * stages.bin holds a byte group count, then for each group a byte level count followed by that
   * many UTF names. Stars and scores start at zero. Returns false on any read error, and the
   * arrays may then be left partly built.
   */
  private boolean loadLevels(String paramString)
  {
    DataInputStream localDataInputStream = Resources.openStream(paramString);
    try {
      short j = (short) localDataInputStream.readByte();
      this.levelNames = new String[j][];
      this.levelStars = new short[j][];
      this.levelScores = new byte[j][];
      for (int i = 0; i < j; i++) {
        short k = (short) localDataInputStream.readByte();
        this.levelNames[i] = new String[k];
        this.levelStars[i] = new short[k];
        this.levelScores[i] = new byte[k];
        for (int m = 0; m < k; m++) {
          this.levelNames[i][m] = localDataInputStream.readUTF();
          this.levelStars[i][m] = 0;
          this.levelScores[i][m] = 0;
        }
      }
      localDataInputStream.close();
      return true;
    } catch (Exception localException) {
    }
    return false;
  }

  /**
   * A level unlocks when the one before it scored at least 3. The first level of a group depends
   * on the last level of the previous group. Level (0,0) is always open, and the debug flag opens
   * everything.
   */
  private boolean isLevelUnlocked(int paramInt1, int paramInt2)
  {
    if (this.debugFlag) {
      return true;
    }
    if (paramInt1 >= this.levelScores.length)
      return false;
    if (paramInt2 >= this.levelScores[paramInt1].length) {
      return false;
    }
    if (paramInt2 == 0) {
      if (paramInt1 == 0)
        return true;
      if (this.levelScores[(paramInt1 - 1)][(this.levelScores[(paramInt1 - 1)].length - 1)] >= 3) {
        return true;
      }
      return false;
    }
    if (this.levelScores[paramInt1][(paramInt2 - 1)] >= 3) {
      return true;
    }
    return false;
  }

  private static String repeatStars(int paramInt)
  {
    String str = new String();
    for (int i = 0; i < paramInt; i++) str = str + "*";
    return str;
  }

  private void buildLevelSelect()
  {
    int j = Resources.getHeight((short) 225) / 2;

    Group localGroup1 = new Group();
    localGroup1.setActive(true);
    this.mainScreen.insert(localGroup1, false, null);

    Group localGroup2 = new Group();
    localGroup2.setActive(true);
    Layout localLayout = new Layout((byte) 1, Screen.width, Screen.width, Screen.width);

    localGroup2.add(localLayout);

    Group localGroup3 = new Group();
    localGroup3.setActive(true);
    Layout localLayout2 = new Layout((byte) 1, Screen.width, Screen.width, Resources.getWidth((short) 225) - Resources.getWidth((short) 225) / 8);

    localGroup3.add(localLayout2);
    localGroup3.setPosition(Screen.centerX, j);

    int k = j + j + Screen.height / 15;

    Group localGroup4 = new Group();
    localGroup4.add(new ImageItem((short) 263));

    localGroup4.add(new TextItem(getString(26), (byte) 1));
    localGroup4.setPosition(Screen.centerX, k);

    Group localGroup5 = (Group) WidgetFactory.createArrow((short) 213, -Screen.centerX, 0, 6, 0, (byte) 41).setVisible(false);
    Group localGroup6 = (Group) WidgetFactory.createArrow((short) 214, Screen.centerX, 0, 10, 0, (byte) 42).setVisible(false);
    localGroup4.insert(localGroup5, false, null);
    localGroup4.insert(localGroup6, false, null);
    localLayout2.setArrows(localGroup5, localGroup6, true);
    localGroup1.insert(localGroup4, false, null);
    localGroup1.insert(localGroup3, false, null);

    k += Screen.height / 15;
    int m = Screen.bottom - k;
    Group localGroup7 = (Group) WidgetFactory.createArrow((short) 215, Screen.width, k, 24, 0, (byte) 41).setVisible(false);
    Group localGroup8 = (Group) WidgetFactory.createArrow((short) 212, Screen.width, k + m, 40, 0, (byte) 42).setVisible(false);
    localGroup1.insert(localGroup7, false, null);
    localGroup1.insert(localGroup8, false, null);

    k += m / 2;
    localGroup2.setPosition(Screen.centerX, k);

    int i1 = 0;
    for (int n = 0; n < this.levelNames.length; n++) {
      Group localGroup9 = new Group();
      Layout localLayout4 = new Layout((byte) 3, m, Resources.getImage((short) 218).getWidth(), Resources.getImage((short) 218).getHeight() + 5);

      localLayout4.setArrows(localGroup7, localGroup8, true);
      localLayout4.enableWrap();
      localGroup9.add(localLayout4);
      localGroup2.insert(localGroup9, false, null);
      Group localGroup10 = WidgetFactory.createImage((short) (n + 225), 0, 0, 3, 0);
      if (!isLevelUnlocked(n, 0))
        localGroup10.add(new ImageItem((short) 243));
      localGroup3.insert(localGroup10, false, null);
      if (this.selectedLevel >> 16 == n) {
        localLayout2.select(localGroup10);
        localLayout.select(localGroup9);
      }
      if (!isLevelUnlocked(n, 0)) {
        localGroup9.setEnabled(false);
        localGroup10.setEnabled(false);
      }
      for (int i2 = 0; i2 < this.levelNames[n].length; i2++) {
        String str;
        if (isLevelUnlocked(n, i2))
          str = getString(i1 + 460) + "\n" + repeatStars(this.levelScores[n][i2]) + " " + this.levelStars[n][i2] * 10;
        else
          str = "";
        Group localGroup11 = WidgetFactory.createButton(str, (byte) 40, 0, 0, new short[] { 218, 220, 219 }, this, 3, (byte) 0);
        localGroup9.add(localGroup11);
        localGroup1.update(this);
        if (!isLevelUnlocked(n, i2)) {
          WidgetFactory.setImages(localGroup11, new short[] { 217, 217, 217 });
          Group localGroup12 = new Group();
          localGroup12.add(new ImageItem((short) 243));
          localGroup11.add(localGroup12);
          localGroup11.setEnabled(false);
        }
        if ((this.selectedLevel >> 16 == n) && ((this.selectedLevel & 0xFF) == i2))
          localLayout4.select(localGroup11);
        Tags.setInt(localGroup11, "level", (n << 16) + i2);
        i1++;
      }
    }
    localGroup1.add(localGroup2);
  }

  /**
   * Draws the star badge. The foreground image is clipped to reveal 6 px per star, plus 3 px once
   * there is at least one star and 3 more at 5 or more stars. For example, 2 stars reveal 15 px.
   * The y argument is not used, and the image is always drawn at y 3. A negative score draws no
   * number.
   */
  static void drawScoreBadge(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    paramGraphics.drawImage(Resources.getImage((short) 271), paramInt1, 3, 3);

    paramGraphics.setClip(paramInt1 - (Resources.getImage((short) 271).getWidth() >> 1), 3 - (Resources.getImage((short) 271).getHeight() >> 1), (paramInt3 > 0 ? 3 : 0) + paramInt3 * 6 + (paramInt3 >= 5 ? 3 : 0), Resources.getImage((short) 271).getHeight());

    paramGraphics.drawImage(Resources.getImage((short) 272), paramInt1, 3, 3);

    paramGraphics.setClip(0, 0, Screen.width, Screen.height);
    if (paramInt4 >= 0)
      fonts[1].draw(paramGraphics, "" + paramInt4, paramInt1, 11, 3);
  }

  /**
   * Handles a widget being activated. While an overlay is open, only its buttons are handled and
   * the key is always used up.
   */
  public final void handleInput(Group paramGroup, int paramInt)
  {
    if (this.overlayActive) {
      switch (paramInt) {
      case 5:
        if (paramGroup.id == 45)
          closeDialog();
        else if (paramGroup.id == 6)
          this.pendingOverlayType = 6;
        else if (paramGroup.id == 9)
          this.pendingOverlayType = 9;
        else if (paramGroup.id == 39)
          toggleSound(paramGroup);
        break;
      }
      this.keyAction = 0;

      return;
    }

    switch (this.state) {
    case 2:
      // The button id in the language menu is a locale index.
      loadLanguage("/language", localeCodes[paramGroup.id], -1);

      Settings.setAlternateLayout(localeIndex == 1);
      this.pendingState = 3;
      return;
    case 5:
      switch (paramInt) {
      case 5:
        this.langMenu.setEnabled(false);
        if (paramGroup.id == 1) {
          checkLevelsComplete(false);
        }
        else if (paramGroup.id == 9) {
          this.host.quit();
        }
        else if (paramGroup.id == 7) {
          this.pendingState = 7;
        }
        else if (paramGroup.id == 8) {
          this.pendingState = 8;
        }
        else if (paramGroup.id == 6) {
          this.pendingState = 6;
        }
        else if (paramGroup.id == 47) {
          this.pendingState = 20;
        }
        else {
          this.pendingState = 5;
        }
        break;
      }
      return;
    case 6:
      if ((paramGroup.id == 39) && (paramInt == 5)) {
        toggleSound(paramGroup);
        this.keyAction = 0;
        return;
      }
      break;
    case 13:
      if (paramGroup.id == 40) {
        this.selectedLevel = Tags.getInt(paramGroup, "level", -1);

        // With fullVersion set, any selection above 1 goes to screen 21. For a selection in the
        // first group, only its first two levels avoid that, and any selection in a later group
        // goes to 21 because of its high group bits.
        if ((this.fullVersion) && (this.selectedLevel > 1)) {
          this.pendingState = 21;
          return;
        }
        // A group's first level shows the group intro (16), and any other level shows the level
        // briefing (17).
        if ((this.selectedLevel & 0xFF) == 0) {
          this.pendingState = 16;
          return;
        }
        this.pendingState = 17;
      }
      break;
    }
  }

  /**
   * softKeyIds holds a (left, right) string pair per state, so a state must be below 22.
   */
  private void applySoftKeys(int paramInt)
  {
    setSoftKeys(this.softKeyIds[(paramInt << 1)], this.softKeyIds[((paramInt << 1) + 1)]);
  }

  final void setSoftKeys(int paramInt1, int paramInt2)
  {
    setSoftKeyLabels(paramInt1 >= 0 ? getString(paramInt1) : null, paramInt2 >= 0 ? getString(paramInt2) : null);
  }

  /**
   * A null label hides that key. With key hints on, the key name is added in brackets on the outer
   * side.
   */
  private void setSoftKeyLabels(String paramString1, String paramString2)
  {
    if (paramString1 == null) {
      this.softKeyVisible[0] = false;
    } else {
      this.softKeyVisible[0] = true;
      if (Settings.showKeyHints)
        this.softKeyLabels[0] = ("(" + localizeSoftKey(48) + ") " + paramString1);
      else
        this.softKeyLabels[0] = paramString1;
    }
    if (paramString2 == null) {
      this.softKeyVisible[1] = false;
    } else {
      this.softKeyVisible[1] = true;
      if (Settings.showKeyHints)
        this.softKeyLabels[1] = (paramString2 + " (" + localizeSoftKey(49) + ")");
      else
        this.softKeyLabels[1] = paramString2;
    }
  }

  /**
   * While caching is on this reads the cache, which must be filled first by loadLanguage.
   */
  static String getString(int paramInt) {
    if (Settings.cacheStrings) {
      return cachedStrings[paramInt];
    }
    return readString(paramInt);
  }

  /**
   * Only changes the requested music track. Switching to a different track stops what is playing
   * and resets the countdown so the new one starts on the next frame.
   */
  private void playMusic(int paramInt, boolean paramBoolean)
  {
    if (Settings.musicEnabled) {
      if (this.pendingTrack != paramInt) {
        resetTimer();
        this.countdown = 0;
      }
      this.pendingTrack = paramInt;
      this.loopTrack = paramBoolean;
    }
  }

  public final void playTrack(int paramInt) {
    // Short sound effects only play when they are not already playing.
    if ((this.soundOn) && (Settings.soundEnabled) && (!Settings.isPlaying(musicSlots[paramInt]))) {
      Settings.play(musicSlots[paramInt], 1);
    }
  }

  private void resetTimer()
  {
    this.countdown = 0;
    Settings.stopAll();
  }

  /**
   * Record layout: the format byte 4, then the group count, then for each group its level count
   * followed by a (short stars, byte score) pair per level. loadProgress reads the same layout
   * back.
   */
  final void saveProgress()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try {
      localDataOutputStream.writeByte(4);
      localDataOutputStream.writeByte(this.levelStars.length);
      // The counter is cast to byte, so this only works for fewer than 128 groups or levels.
      // Counts are also written as single bytes.
      for (int i = 0; i < this.levelStars.length; i = (byte) (i + 1)) {
        localDataOutputStream.writeByte(this.levelStars[i].length);
        for (int j = 0; j < this.levelStars[i].length; j = (byte) (j + 1)) {
          localDataOutputStream.writeShort(this.levelStars[i][j]);
          localDataOutputStream.writeByte(this.levelScores[i][j]);
        }
      }
      Resources.saveRecord("jojorms", localByteArrayOutputStream);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * The record is ignored when its format byte is not 4 or its group count differs from the loaded
   * levels. The arrays keep their zeroed values in that case.
   */
  private void loadProgress() {
    DataInputStream localDataInputStream;
    if ((localDataInputStream = Resources.loadRecord("jojorms")) != null)
      try {
        if (localDataInputStream.readByte() != 4)
          return;

        if (localDataInputStream.readByte() == this.levelStars.length) {
          for (int i = 0; i < this.levelStars.length; i = (byte) (i + 1)) {
            // A size mismatch stops reading at this point. Groups read before it keep their loaded
            // values and later groups stay at zero.
            if (localDataInputStream.readByte() != this.levelStars[i].length)
              break;

            for (int j = 0; j < this.levelStars[i].length; j = (byte) (j + 1)) {
              this.levelStars[i][j] = localDataInputStream.readShort();
              this.levelScores[i][j] = localDataInputStream.readByte();
            }
          }
        }

        localDataInputStream.close();
      } catch (Exception localException) {
      }
  }

  /**
   * Joins the new key name after any existing text, separated by "/ ".
   */
  private static String prefixLabel(String paramString, int paramInt) {
    paramString = (paramString != null ? paramString + "/ " : "") + getString(paramInt);
    return paramString;
  }

  /**
   * Before a language is loaded (localeIndex < 0), only the left key gets a hint, taken from the
   * built-in row 2 for the highlighted language. Otherwise the name comes from the string table.
   */
  private String localizeSoftKey(int paramInt) {
    String localObject;
    if (localeIndex >= 0) {
      switch (paramInt) {
      case 48:
        localObject = getString(Settings.showKeyHints ? 2 : 48);
        break;
      default:
        localObject = getString(Settings.showKeyHints ? 50 : 49);
      }

    }
    else if ((Settings.showKeyHints) && (paramInt == 48)) {
      localObject = langNames[2][this.langOrder[this.langIndex]];
    } else {
      localObject = "";
    }
    return localObject;
  }

  /**
   * Fills the {left}/{right}/{up}/{down}/{ok} placeholders in help string 36 with key names chosen
   * from the device's Settings key flags.
   */
  final String buildHelpText()
  {
    String[] arrayOfString = { "{left}", "{right}", "{up}", "{down}", "{ok}" };
    int[] arrayOfInt = { 37, 38, 39, 40, 45 };
    String str = getString(36);

    for (int i = 0; i < arrayOfString.length; i++) {
      String localObject = null;
      if (arrayOfInt[i] == 45) {
        localObject = localizeSoftKey(48);
        if (Settings.hasCenterKey) {
          localObject = prefixLabel(localObject, 46);
        }
        if (Settings.hasSelectKey) {
          localObject = prefixLabel(localObject, 45);
        }
        if (Settings.hasNumericKeys) {
          localObject = prefixLabel(localObject, 47);
        }

      }
      else
      {
        if (Settings.hasArrowKeys) {
          localObject = prefixLabel((String) null, arrayOfInt[i]);
        }

        if (Settings.hasNumericKeys) {
          // Numeric-key names are stored 4 ids after the matching arrow names. For example, "left"
          // is id 37 for the arrow and 41 for the numeric key.
          localObject = prefixLabel(localObject, arrayOfInt[i] + (41 - 37));
        }

      }

      // A visible marker text is substituted when no key flag produced a name.
      str = replaceAll(arrayOfString[i], localObject == null ? "NULL!! SET KEYS IN BOXGEN!" : localObject, str);
    }

    return str;
  }

  /**
   * Replaces every occurrence, rescanning from the start each time. If the replacement text
   * contains the search key, this never ends.
   */
  private static String replaceAll(String paramString1, String paramString2, String paramString3) {
    int j;
    while ((j = paramString3.indexOf(paramString1)) >= 0) {
      String str2 = paramString3.substring(0, j);

      String str3 = paramString3.substring(j + paramString1.length());

      paramString3 = new StringBuffer().append(str2).append(paramString2).append(str3).toString();
    }
    return paramString3;
  }

  /**
   * Reads the comma-separated C2M-LangList descriptor property and returns matching indexes into
   * localeCodes in list order. If the property is missing, or none of its entries match, every
   * locale is returned.
   */
  private int[] parseLanguages()
  {
    String str2;
    if ((str2 = ((MIDlet) this.host.app).getAppProperty("C2M-LangList")) == null) {
      int[] arrayOfInt1 = new int[localeCodes.length];
      for (int n = 0; n < arrayOfInt1.length; n++)
        arrayOfInt1[n] = n;
      return arrayOfInt1;
    }
    String str1 = ",";
    Vector localVector = new Vector();
    for (int i = str2.indexOf(str1); i >= 0; i = (str2 = str2.substring(i + str1.length())).indexOf(str1))
    {
      localVector.addElement(str2.substring(0, i));
    }
    localVector.addElement(str2);
    String[] arrayOfString1 = new String[localVector.size()];
    if (localVector.size() > 0)
      for (int n = 0; n < localVector.size(); n++)
        arrayOfString1[n] = ((String) localVector.elementAt(n));
    for (int n = 0; n < arrayOfString1.length; n++) {
      // en-US has no table of its own, so it is served as en-GB.
      if (arrayOfString1[n].indexOf("en-US") >= 0) {
        arrayOfString1[n] = "en-GB";
      }
    }
    Vector localVector2 = new Vector();
    for (int n = 0; n < arrayOfString1.length; n++) {
      for (int i1 = 0; i1 < localeCodes.length; i1++) {
        // The match is a substring test, so one entry can add several indexes, and repeated
        // entries add duplicates.
        if (arrayOfString1[n].indexOf(localeCodes[i1]) >= 0)
          localVector2.addElement(Integer.toString(i1));
      }
    }
    if (localVector2.size() == 0) {
      int[] arrayOfInt2 = new int[localeCodes.length];
      for (int n = 0; n < arrayOfInt2.length; n++)
        arrayOfInt2[n] = n;
      return arrayOfInt2;
    }
    int[] arrayOfInt3 = new int[localVector2.size()];
    for (int n = 0; n < arrayOfInt3.length; n++)
      arrayOfInt3[n] = Integer.parseInt((String) localVector2.elementAt(n));
    return arrayOfInt3;
  }

  /**
   * Returns true only when both C2M-BuySetup and the URL for the current locale are non-empty.
   * Pass true to look for "menu" in the setup string, or false to look for "exit".
   */
  private boolean hasLinkOption(boolean paramBoolean)
  {
    String str1 = getAppProperty2("C2M-BuySetup");

    String str2 = getAppProperty2(new StringBuffer().append("C2M-URL-").append(localeCodes[localeIndex]).toString());

    if ((str1 == null) || (str1.length() == 0))
      return false;
    if ((str2 == null) || (str2.length() == 0))
      return false;
    if (paramBoolean) {
      if (str1.indexOf("menu") >= 0)
        return true;
    } else if (str1.indexOf("exit") >= 0)
      return true;
    return false;
  }

  private String getAppProperty2(String paramString) {
    return ((MIDlet) this.host.app).getAppProperty(paramString);
  }

  private static void loadLanguage(String paramString1, String paramString2, int paramInt)
  {
    int i = -1;
    try {
      // If there is no exact or language-prefix match, the first locale is used.
      if ((i < 0) && ((i = findLocaleIndex(paramString2)) == -1)) {
        i = 0;
      }
      // findLocaleIndex may return a prefix-only match flagged with 0x8000. The mask strips that
      // flag so the result is a plain index into localeCodes.
      localeIndex = (byte) (i & 0x7FFF);

      String path = paramString1 + "." + localeCodes[localeIndex];
      InputStream localInputStream = path.getClass().getResourceAsStream(path);

      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      int j;
      // The file begins with its payload length as an int. The loop repeats read until that many
      // bytes have arrived, because a single read may return fewer bytes.
      languageData = new byte[j = localDataInputStream.readInt()];
      int m = 0;
      while ((m += localDataInputStream.read(languageData, m, j - m)) < j);
      localDataInputStream.close();
    } catch (IOException localIOException) {
    }
    languageStream = new DataInputStream(new ByteArrayInputStream(languageData));
    collectGarbage();
    // When caching is on, all 538 strings are decoded once. The stream is then closed and set to
    // null, so after this point getString must only go through cachedStrings.
    if (Settings.cacheStrings) {
      cachedStrings = new String[538];
      for (int k = 0; k < cachedStrings.length; k++) {
        cachedStrings[k] = readString(k);
      }
      try {
        languageStream.close();
      } catch (Exception localException) {
      }
      languageStream = null;
    }
    Settings.setAlternateLayout(localeIndex == 1);
  }

  /**
   * Returns the exact match index, or the prefix match OR 0x8000, or -1. A null code falls back to
   * the platform's microedition.locale property.
   */
  private static int findLocaleIndex(String paramString) {
    int i = -1;
    try
    {
      if (paramString == null)
        paramString = System.getProperty("microedition.locale");
    } catch (Exception localException) {
      paramString = null;
    }
    if (paramString != null) {
      for (int j = 0; j < localeCodes.length; j++) {
        if (localeCodes[j].toLowerCase().compareTo(paramString.toLowerCase()) == 0) {
          i = j;
          break;
        }
      }
      if (i == -1) {
        // fall back to a match on the language part only, flagged with 0x8000
        for (int j = 0; j < localeCodes.length; j++) {
          // This compares only the first two characters, so a locale code shorter than two
          // characters would throw here.
          if (localeCodes[j].toLowerCase().substring(0, 2).compareTo(paramString.toLowerCase().substring(0, 2)) == 0)
            return j | 0x8000;
        }
      }
      return i;
    }
    return i;
  }

  /**
   * Index 0 to 2 return the built-in language row for the current locale, so these three strings
   * exist before any language file is loaded. Any other id is shifted down by 3 and looked up in
   * the loaded table.
   */
  private static String readString(int paramInt) {
    try {
      if (paramInt <= 2) {
        return langNames[paramInt][localeIndex];
      }
      paramInt -= 3;
      // The table starts with one 4-byte offset per string. Each offset is read relative to the
      // end of that 4-byte field, and two more bytes are skipped before readUTF. For example, id 5
      // skips 8 bytes to reach its offset entry. This relies on reset returning to the start of a
      // byte-array stream.
      languageStream.reset();
      languageStream.skip(paramInt << 2);
      languageStream.skip(languageStream.readInt());
      languageStream.skip(2L);
      return languageStream.readUTF();
    } catch (IOException localIOException) {
    }
    return null;
  }

  static
  {
    fonts = new TextRenderer[3];

    cachedStrings = null;
  }
}
