/*
 * Runs a J2ME game's screen flow as a numbered state machine that advances one frame per update()
 * call. The host writes keyAction, update turns it into pendingState, and a state change then
 * calls leaveState, spreads the new state's loading over several frames through loadStep, and
 * finally lets enterState build that state's widgets into mainScreen. renderFrame draws one of
 * three things: a loading wedge, the modal overlay, or the main tree with score badges. Unless
 * loading, it then draws the two soft-key labels. While an overlay dialog exists it takes all
 * input and updates, so the state logic and timers beneath it stand still. Fonts, language strings
 * and music slot tables are static and shared, and init() must run before the first update or
 * render.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the Listener that widget buttons report to through handleInput and as the per-frame
 * Updatable. The constructor publishes the newest instance statically, so other code can reach it
 * through getInstance until release clears it.
 */
public final class GameScreen
  implements Listener, Updatable
{
  /**
   * Current state number. Value 0 exists only for the first frame, where update at once requests
   * state 1; every other value is entered through the pendingState path in update.
   */
  private int state = 0;
  /**
   * State to switch to at the next update, or -1 for none. Several requests in one frame overwrite
   * each other, and only the last is applied.
   */
  private int pendingState = -1;
  /**
   * State that was active before the last switch. Back actions in states 17, 20 and 21 return to
   * it, and buildPanel uses it to choose the side the panel slides in from.
   */
  private int previousState = -1;
  private int currentSub = -1;
  /**
   * Copied into currentSub and reset to -1 at each update, so a value set here takes effect one
   * frame later.
   */
  private int nextSub = -1;
  private Screen host;
  /**
   * Key code for this frame, written from outside; codes 1 to 6 are handled and 0 means none.
   * enterState, leaveState, showDialog and closeDialog reset it, so a press is not carried into a
   * new screen, and keys pressed while loading are dropped when enterState clears it.
   */
  int keyAction;
  int subState;
  private Group mainScreen;
  /**
   * Modal dialog tree. While it is non-null it takes input, updates and painting in place of
   * mainScreen; showDialog creates it and closeDialog disposes of it.
   */
  private Group overlay;
  /**
   * In every soft-key array, index 0 is the left key and index 1 the right. The saved pair keeps
   * the main screen's keys while a dialog changes them. softKeyImages becomes null on the exit
   * screen, and drawSoftKeys then draws text only.
   */
  private Image[] softKeyImages;
  private boolean[] softKeyVisible;
  private String[] softKeyLabels;
  private boolean[] savedSoftKeyVisible;
  private String[] savedSoftKeyLabels;
  private LevelView level;
  private static GameScreen instance;
  private boolean loading;
  private boolean overlayActive;
  /**
   * Kind of content in the overlay: 0 is the dialog's first menu, 6 the sound menu and 9 the
   * prompt built from string 58. A new kind is requested through pendingOverlayType and is built
   * at the next update while the overlay exists.
   */
  private int overlayType;
  private int pendingOverlayType = -1;
  /**
   * Per-state loading counter, advanced once per frame. loadSteps caps it at 10, and after that
   * enterState runs even if the state never flagged completion.
   */
  private int loadStep;
  private int loadSteps;
  /**
   * Bit 0 makes renderFrame fill the whole screen with bgColor before painting. Entering state 12
   * clears it.
   */
  private int paintFlags;
  private long stateStartTime;
  /**
   * Time of the previous update, used to compute frameDelta. init seeds it, so the first delta
   * covers only the time since setup.
   */
  private long lastFrameTime;
  private long stateElapsed;
  /**
   * Milliseconds since the previous update. It is zeroed after a sudden stall, as worked out in
   * update, so timers count only normal frames; the level reads it to run its clock.
   */
  public long frameDelta;
  private int bgColor;
  /**
   * Set on the sound question in state 3 and toggled from the sound menus. playMusic queues tracks
   * either way, but update and playTrack start playback only while this is true.
   */
  private boolean soundOn = false;
  /**
   * Track index queued by playMusic for update to start, or -1. It indexes musicSlots, which maps
   * it to the slot that is actually played.
   */
  private int pendingTrack = -1;
  private boolean loopTrack = false;
  /**
   * Both flags start false and are flipped by fixed codes the host records while the about screen
   * (state 8) is showing. levelsUnlocked opens every level in isLevelUnlocked, and itemsUnlocked
   * gives each newly built level a fixed set of items.
   */
  private boolean levelsUnlocked = false;
  public boolean itemsUnlocked = false;
  /**
   * Set from outside while a soft key is held. The key image is then drawn one pixel lower, and
   * the flag is cleared after every drawSoftKeys, so it must be set again each frame.
   */
  public boolean softLeftPressed;
  public boolean softRightPressed;
  /**
   * Derived from descriptor properties when state 4 is entered. hasMoreGames adds a main-menu
   * entry and enables the link in states 20 and 21; hasExit offers the link on the exit screen.
   */
  private boolean hasMoreGames = false;
  private boolean hasExit = false;
  /**
   * Set in init from the demo property. Besides choosing texts, it sends level choices past the
   * first two levels of group 0 to state 21.
   */
  private boolean fullVersion = false;
  /**
   * Label for the link in the menu and on the exit screen. It comes from a per-locale property cut
   * to at most 16 characters, or from a built-in string.
   */
  private String buyLabel;
  private String url;
  private String version;
  /**
   * Shown by the score badge in states 14 and 15: progress fills the stars, and progressScale
   * times 10 is the printed number.
   */
  public byte progress;
  public short progressScale;
  /**
   * Highlighted row of the language menu, read each frame in state 2. It indexes langOrder, not
   * localeCodes directly.
   */
  private byte langIndex = 0;
  /**
   * Holds the language list in state 2 or the main menu in state 5; leaveState drops it when
   * leaving either.
   */
  private Group menu;
  /**
   * Per-group tables sized by loadLevels: names come from the level file, while stars and scores
   * come from the saved record. All three share the [group][level] shape, which loadProgress and
   * saveProgress rely on.
   */
  private String[][] levelNames = null;
  short[][] levelStars = null;
  byte[][] levelScores = null;
  /**
   * Packs the group into the high 16 bits and the level into the low bits, which are read back
   * with & 0xFF. Group 1, level 2 is (1 << 16) + 2 = 65538.
   */
  int selectedLevel;

  /**
   * Only stores the host and the static instance; init must still be called before use.
   */
  GameScreen(Screen host) {
    this.host = host;
    instance = this;
  }

  /**
   * Closes any dialog and tears down the current state before clearing the static instance, so
   * getInstance returns null afterwards.
   */
  final void release() {
    closeDialog();
    leaveState();
    this.mainScreen.dispose();
    instance = null;
  }

  /**
   * Builds the root tree and the soft-key arrays that update, renderFrame and the dialog code all
   * expect to be present, so it has to run before any of them.
   */
  final void init() {
    this.mainScreen = new Group();
    this.mainScreen.setActive(true);
    this.softKeyImages = new Image[2];
    this.softKeyVisible = new boolean[2];
    this.softKeyLabels = new String[2];
    this.savedSoftKeyVisible = new boolean[2];
    this.savedSoftKeyLabels = new String[2];
    // Both soft keys share image 219. drawSoftKeys places it so that only a strip near each screen
    // edge shows.
    this.softKeyImages[0] = Resources.getImage((short) 219);
    this.softKeyImages[1] = Resources.getImage((short) 219);

    String demo;
    // fullVersion is true when the demo property is missing or empty, or when its trimmed text
    // hashes to anything but one fixed value. Only that exact value makes it false.
    this.fullVersion = ((demo = getAppProperty2("C2M-Demo")) == null) || (demo.length() == 0) || (demo.trim().hashCode() != -1657742682);

    this.version = getAppProperty2("MIDlet-Version");
    this.lastFrameTime = System.currentTimeMillis();
  }
  final Group getMainScreen() {
    return this.mainScreen;
  }

  /**
   * Runs one frame in a fixed order: timing, key handling, any pending state switch, one loading
   * step, then either the overlay or the active state's logic followed by the main tree update.
   * Changes requested during a frame go into pendingState and take effect at the next call.
   */
  final void update() {
    long lastDelta = this.frameDelta;
    this.frameDelta = (System.currentTimeMillis() - this.lastFrameTime);
    // A delta more than ten times the previous one counts as a stall and is dropped. After a 40 ms
    // frame, a 500 ms gap gives 0 instead of 500, so the level clocks skip the pause.
    if ((lastDelta > 0L) && (lastDelta * 10L < this.frameDelta)) {
      this.frameDelta = 0L;
    }
    // An optional ceiling from Settings also zeroes any delta above maxFrameDelta.
    if ((Settings.limitFrameDelta) && (this.frameDelta > Settings.maxFrameDelta)) {
      this.frameDelta = 0L;
    }
    this.lastFrameTime = System.currentTimeMillis();

    // Recomputed each frame from whether an overlay exists, so closeDialog takes effect on the
    // next frame.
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
          // In the sound menu or the prompt, action 6 goes back to the dialog's first menu. Action
          // 5 in the prompt closes the dialog and goes to the main menu, state 5.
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
          // Any key skips the splash.
          case 1:
            this.pendingState = 2;
            break;
          // Action 6 turns sound off and action 5 turns it on. Any other key breaks out before
          // pendingState is set, so the question stays on screen.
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
          // From state 9, action 5 goes to the exit screen 19 and action 6 back to the main menu.
          case 9:
            if (action == 5) {
              this.pendingState = 19;
            }
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          // During level play, action 6 first closes a focused hint. Only if no hint had focus
          // does it open the dialog and leave the state switch; showDialog also clears keyAction.
          // After a hint closes, the mode switch below still runs, but none of its branches reacts
          // to action 6.
          case 12: {
            LevelView level = this.level;
            if (action == 6) {
              boolean handled = false;
              switch (level.mode) {
              case 1:
                if (level.hintGroup.hasFlag(Item.FOCUSED)) {
                  level.setHintVisible(false);
                  handled = true;
                }
                break;
              }
              if (!handled) {
                level.screen.showDialog();
                break;
              }
            }
            switch (level.mode) {
            case 1:
              // This runs only while the play area has focus. With an item held, actions 1 and 2
              // move it to the next or the previous target. With nothing held, actions 3 and 4
              // move the cursor through the panels array built during loading.
              if (level.playArea.hasFlag(Item.FOCUSED)) {
                if (level.heldItem != null) {
                  if (action == 1)
                    level.placeItem(level.nextTarget(true, level.heldItem), level.heldItem, level.heldOrigin);
                  else if (action == 2)
                    level.placeItem(level.nextTarget(false, level.heldItem), level.heldItem, level.heldOrigin);
                }
                else {
                  switch (action) {
                  case 3:
                    level.cursor = level.moveCursor(level.panels, 1, level.cursor, -1);
                    break;
                  case 4:
                    level.cursor = level.moveCursor(level.panels, 2, level.cursor, -1);
                    break;
                  }
                }
              }
              break;
            case 2:
              if ((level.resultPanel.hasFlag(Item.FOCUSED)) && (action == 5)) {
                // Action 5 walks the result sequence 2, 3, 4, 5, 8, 6. Step 7 instead resets to
                // step 1 and resumes play in mode 1, and other steps ignore the key.
                switch (level.resultStep) {
                case 2:
                  level.showResultStep(3); break;
                case 3:
                  level.showResultStep(4); break;
                case 4:
                  level.showResultStep(5); break;
                case 5:
                  level.showResultStep(8); break;
                case 7:
                  level.resultStep = 1;
                  level.setMode(1);
                  break;
                case 8:
                  level.showResultStep(6); break;
                }
              }
              break;
            case 4:
              if (action == 5)
                level.finishRound();
              break;
            case 5:
              if (action == 5)
                level.setMode(1);
              break;
            case 6:
            case 7:
              // Modes 6 and 7 share a scroll list: actions 1 and 2 scroll and reselect the current
              // selection index, and action 5 confirms it.
              if (action == 1) {
                level.scroll(false);
                level.select(level.selection);
                break;
              }
              if (action == 2) {
                level.scroll(true);
                level.select(level.selection);
                break;
              }
              if (action == 5)
              {
                int selected = level.selection;
                // The selection is cleared before acting, using the index saved just above.
                level.select(-1);
                if (level.mode == 6)
                {
                  // Mode 6 dresses the chosen stage's model automatically and returns to play.
                  // Mode 7 stores the stage in pendingStage and moves to mode 8.
                  Group model = level.stagePanel.getChildren()[selected].find((byte) 11);
                  level.resetModel(model, true);

                  // fill every clothing slot with the best scoring item from the shelf
                  for (int slot = 1; slot < 4; slot++) {
                    // The style is read on each pass from the model's current styleId tag. Slot
                    // numbers 1 to 3 are the same indices that level loading stage 3 fills in
                    // StyleTable.items.
                    short style = level.styleValues[Tags.getInt(model, "styleId", -1)];

                    Group[] shelfItems = level.itemShelf.getChildren();
                    Group bestItem = null;
                    // A start of -9999 lets any real score win. Because the test is strictly
                    // greater, a tie keeps the earlier shelf item. Shelf entries without child 12
                    // or without a StyleInfo component are skipped.
                    int bestScore = -9999;
                    if (shelfItems != null) {
                      for (int i = 0; i < shelfItems.length; i++) {
                        Group item;
                        StyleInfo info;
                        int itemScore;
                        if (((item = shelfItems[i].findChild((byte) 12)) != null)
                            && ((info = (StyleInfo) item.getComponent((byte) 12)) != null)
                            && (info.slot == slot)
                            && ((itemScore = level.scoreItem(item, style, null)) > bestScore)) {
                          bestItem = item;
                          bestScore = itemScore;
                        }
                      }
                    }
                    if (bestItem != null)
                    {
                      // The best item moves onto the model and off the shelf, so a later slot
                      // cannot pick it. A slot with no matching item stays as resetModel left it.
                      level.placeItem(model, bestItem, bestItem.parent);
                      level.removeFromShelf(bestItem);
                    }
                  }
                  level.setMode(1);
                }
                else
                {
                  level.pendingStage = selected;
                  level.setMode(8);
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
            // Action 5 goes on to level select, or to the end message 18 when the finished level
            // was the last and every level is open. Action 6 reloads the same selected level in
            // state 12.
            if (action == 5) {
              checkLevelsComplete(true);
              break;
            }
            if (action == 6) {
              this.pendingState = 12;
            }
            break;
          // Action 5 retries the same level, and action 6 returns to the main menu.
          case 15:
            if (action == 5) {
              this.pendingState = 12;
              break;
            }
            if (action == 6) {
              this.pendingState = 5;
            }
            break;
          // From the group intro, action 5 moves to the briefing 17 and action 6 back to level
          // select 13.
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
            // The briefing has two pages. The first action 5 hides page one, shows page two, plays
            // animation 2 and adds a transition toward -Screen.width; the second starts the level.
            // Action 6 returns to whichever state came before.
            if (action == 5) {
              Group briefing = this.mainScreen.find((byte) 43);

              if (briefing.firstChild.isActive()) {
                briefing.firstChild.setActive(false);
                briefing.firstChild.nextSibling.setActive(true);
                Animation animation = (Animation) briefing.getComponent((byte) 44);
                animation.play(2);
                briefing.add(new Transition(-Screen.width, 0, 6));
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
            // Action 5 opens the link and quits only where a link is offered: states 20 and 21
            // need hasMoreGames, and state 19 needs hasExit. Otherwise action 5 does nothing here.
            if ((action == 5) && (((this.hasMoreGames) && ((this.state == 20) || (this.state == 21))) || ((this.hasExit) && (this.state == 19))))
            {
              this.host.app.launchUrl = this.url;
              this.host.quit();
            }
            // Action 6 goes back from states 20 and 21. On the exit screen it quits only when
            // hasExit is set; otherwise that screen closes itself after three seconds.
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
    // A pending switch tears down the old state and starts loading the new one from step 0 on a
    // black, cleared background. previousState keeps the old value for back navigation.
    if (this.pendingState != -1) {
      leaveState();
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
    if (this.loading) {
      // Reset on every loading frame, so each state gets the same 10-step budget.
      this.loadSteps = 10;
      boolean finished = false;
      switch (this.state) {
      // Start-up loading spreads data, images, fonts, the level list, saved progress and sound
      // setup over steps 1 to 6. Step 0 does nothing, and step 7 ends loading.
      case 1:
        switch (this.loadStep) {
        case 1:
          Resources.loadData("bbox.bin");
          break;
        case 2:
          Resources.preloadImages(new short[] { 244, 262 });
          break;
        case 3: {
          // The mapping is the identity, so each font reuses an existing renderer when one is
          // present and re-entering state 1 does not reload it. New renderers get colour -1.
          byte[] sources = { 0, 1, 2 };
          for (int i = 0; i < sources.length; i++) {
            if (fonts[sources[i]] != null) {
              fonts[i] = fonts[sources[i]];
            } else {
              fonts[i] = new TextRenderer(fontFiles[i]);
              fonts[i].setColor(-1);
            }
          }
          break;
        }
        case 4:
          loadLevels("stages.bin");
          break;
        // Saved progress must come after loadLevels at step 4, because loadProgress checks the
        // record against the table sizes built there.
        case 5:
          loadProgress();
          break;
        case 6: {
          byte[] slots = { 0, 1, 2, 3, 4, 5 };

          // With singleTrack, tracks 1 to 3 map to slot 0, so only slots 0, 4 and 5 receive paths,
          // and playMusic(2) then plays slot 0. Slots that map elsewhere are left null in paths.
          if (Settings.singleTrack) {
            slots[1] = 0;
            slots[2] = 0;
            slots[3] = 0;
          }

          String[] paths = new String[slots.length];
          boolean[] loops = new boolean[slots.length];
          for (int i = 0; i < slots.length; i++) {
            musicSlots[i] = slots[i];
            if (slots[i] == i) {
              paths[i] = musicPaths[i];
              loops[i] = musicLoops[i];
            }
          }
          Settings.initSounds(paths, loops);
          break;
        }
        case 7:
          finished = true;
          break;
        }
        break;
      case 5:
      case 13:
        // The three menu background images load one per frame. Image 275 comes last, so once it is
        // cached, later visits finish loading at once.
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
        // Step 0 frees cached resources and creates the LevelView for the packed selectedLevel.
        // Each later step runs one of the level's own loading stages.
        case 0:
          Resources.clearCache();
          this.level = new LevelView(this, this.levelNames[(this.selectedLevel >> 16)][(this.selectedLevel & 0xFF)]);
          break;
        default: {
          LevelView level = this.level;
          // Each outer step from 1 to 10 runs at most one level stage, so stages 0 to 7 use eight
          // of those ten frames. Later frames reach the default branch, which leaves
          // level.loadStep unchanged. A new stage has to fit inside that budget.
          boolean stepDone = true;
          switch (level.loadStep) {
          case 0:
            level.loadStyles("styles.bin");
            break;
          case 1:
            level.loadCombos("combo.bin");
            break;
          case 2:
            // Short screens get a fixed offset of 4, and narrow ones half the shelf image height.
            // Otherwise the offset is half the gap below the shelf: >> binds looser than -, so it
            // is (height - shelfY) >> 1.
            if (Screen.height < 220)
              LevelView.topOffset = 4;
            else if (Screen.width <= 176)
              LevelView.topOffset = Resources.getHeight((short) 247) >> 1;
            else
              LevelView.topOffset = Screen.height - level.getShelfY() >> 1;
            break;
          case 3:
            // Only row 0 at indices 1 to 3 is filled; index 0 stays null.
            StyleTable.items = new StyleTable[1][4][];
            StyleTable.items[0][1] = LevelView.loadItems("ClothingItems_Female_Shirts");
            StyleTable.items[0][2] = LevelView.loadItems("ClothingItems_Female_Pants");
            StyleTable.items[0][3] = LevelView.loadItems("ClothingItems_Female_Shoes");
            break;
          case 4:
            level.setMode(level.startMode);
            break;
          case 5: {
            level.root = new Group();
            level.root.setActive(true);
            level.playArea = new Group();
            level.playArea.setActive(true);
            level.scene = new Group();
            level.scene.setActive(true);
            level.scene.setPosition(0, 0);
            level.playArea.insert(level.scene, false, null);
            // Narrow screens (176 pixels wide or less) layer a black header, image 238, and fill
            // colours above and below the shelf. Wider screens use three plain rectangles.
            if (Screen.width <= 176) {
              level.scene.insert(new Group().setPosition(0, 0).add(new RectItem(0, 20).setup(Screen.width, level.headerHeight, 0, true)), false, null);
              level.scene.add(new ImageItem((short) 238, 0, 20));
              if (level.getShelfY() > Resources.getHeight((short) 238)) {
                int backdropHeight = Resources.getHeight((short) 238);
                level.scene.insert(new Group().setPosition(0, backdropHeight).add(new RectItem(0, 20).setup(Screen.width, level.getShelfY() - backdropHeight, 8217955, true)), false, null);
              }
              int floorY;
              if ((floorY = level.getShelfY() + Resources.getHeight((short) 247)) < Screen.height)
                level.scene.insert(new Group().setPosition(0, floorY).add(new RectItem(0, 20).setup(Screen.width, Screen.height - floorY, 5916998, true)), false, null);
            }
            else {
              level.scene.insert(new Group().add(new RectItem(0, 20).setup(Screen.width, level.headerHeight, 0, true)), false, null);
              level.scene.insert(new Group().setPosition(0, level.headerHeight).add(new RectItem(0, 20).setup(Screen.width, level.getShelfY(), 9722733, true)), false, null);
              level.scene.insert(new Group().setPosition(0, level.getShelfY()).add(new RectItem(0, 20).setup(Screen.width, Screen.height - level.getShelfY(), 9722733, true)), false, null);
            }
            level.stagePanel = new Group((byte) 22);
            level.stageButtons = new Group();
            level.stageButtons.add(new Layout((byte) 0));
            level.stageButtons.setEnabled(false);
            level.scene.insert(level.stageButtons, false, null);
            level.scene.insert(level.stagePanel, false, level.stageButtons);
            for (int i = 0; i < 3; i++)
            {
              // Spaces three stage slots evenly. With width 240 and a 60-pixel slot image: gap =
              // (240 - 180) / 3 = 20, slotX = (240 - 80) / 2 * i = 80i, and x = 80i + 10, giving
              // 10, 90 and 170. The division happens before the multiplication by i.
              int slotWidth = Resources.getImage((short) 231).getWidth();
              int gap = (Screen.width - slotWidth * 3) / 3;
              int slotX = (Screen.width - (slotWidth + gap)) / 2 * i;
              int y = level.headerHeight;
              int x = slotX + (gap >> 1);
              Group slot = new Group((byte) 23);
              slot.setPosition(x, y);
              Group back = new Group((byte) 24);
              back.add(new ImageItem((short) 231, 0, 20));
              slot.insert(back, false, null);

              Group styleLabel = WidgetFactory.createLabel("lala", (byte) 5, 26, 7, 3, (byte) 0, -1, -1, false);
              back.insert(styleLabel, false, null);
              slot.add(new StageListener(level));
              Tags.setInt(slot, "stage", i);
              // Each slot gets a disabled toggle button in stageButtons, tagged with the same
              // stage index, so either one maps back to its slot.
              Group sendButton = WidgetFactory.createButton(null, (byte) 26, x + 52, y + 13, new short[] { 222, 222, 222 }, level, 24, (byte) 1);
              sendButton.add(new ToggleItem(false));
              Tags.setInt(sendButton, "stage", i);
              sendButton.setEnabled(false);
              level.stageButtons.insert(sendButton, false, null);

              Group holder = new Group((byte) 30).setPosition(0, 13);
              slot.insert(holder, false, null);
              level.setStageSelected(slot, false);
              level.stagePanel.insert(slot, false, null);
            }
            level.itemShelf = new Group((byte) 21);
            level.itemShelf.setPosition(Screen.centerX, level.getShelfY());
            level.scene.insert(level.itemShelf, false, null);
            level.itemShelf.add(new Layout((byte) 1, Screen.width - Screen.width / 10, Screen.height, Screen.width / 5));
            if (Screen.width <= 176) {
              level.itemShelf.add(new ImageItem((short) 247, 0, 17));
            }
            else {
              level.itemShelf.add(new RectItem().setup(Screen.width, 2, 8670045, true));
            }
            // fill the shelf, always adding the item type it holds the fewest of
            while (LevelView.countItems(level.itemShelf, 1, -1) < level.shelfSize) {
              // The loop starts from a random type and switches only to a type with strictly fewer
              // items, so ties go to the random pick. With counts A 2, B 1, C 1 and a start at A,
              // B is added.
              int start = Random.nextInt(0, level.itemTypes.length);
              byte type = level.itemTypes[start];

              int fewest = LevelView.countItems(level.itemShelf, 1, type);
              for (int i = 0; i < level.itemTypes.length; i++) {
                byte other = level.itemTypes[i];
                int count;
                if ((count = LevelView.countItems(level.itemShelf, 1, other)) < fewest)
                {
                  fewest = count;
                  type = other;
                }
              }
              level.addItem(level.itemShelf, type, null);
            }
            level.hintButton = WidgetFactory.createButton(null, (byte) 31, Screen.width - Resources.getWidth((short) 250), 0, new short[] { 250, 250, 250 }, level, 20, (byte) 1);
            Group hintIcon = new Group();
            hintIcon.add(new ImageItem((short) 256));
            hintIcon.setPosition(8, 8);

            level.hintLabel = new Group();
            level.hintLabel.add(new TextItem(""));
            level.hintLabel.setPosition(22, 8);

            level.hintButton.insert(hintIcon, false, null);
            level.hintButton.insert(level.hintLabel, false, null);
            level.hintButton.add(new ToggleItem());
            level.scene.insert(level.hintButton, false, null);
            level.hintGroup = new Group();
            level.hintGroup.add(new Layout((byte) 2, 3));
            level.hintGroup.add(new ImageItem((short) 261, 0, 17));
            level.hintGroup.setPosition(Screen.centerX, Screen.centerY);
            level.hintGroup.setFocused(false);
            level.hintButton.setEnabled(false);

            // itemsUnlocked replaces the level's own unlock list with a fixed set of six item ids.
            if (level.screen.itemsUnlocked) {
              level.unlockItem(6);
              level.unlockItem(8);
              level.unlockItem(1);
              level.unlockItem(2);
              level.unlockItem(3);
              level.unlockItem(4);
            } else if (level.unlockedItems != null) {
              int i = 0;
              while (i < level.unlockedItems.length) {
                level.unlockItem(level.unlockedItems[i]);

                i++;
              }

            }

            Group header = new Group();
            header.add(new ImageItem((short) 248, 0, 20));
            level.scene.insert(header, false, null);
            // The clock starts at the full limit, and the label shows whole seconds, timeLeft /
            // 1000.
            level.timeLeft = level.timeLimit;
            level.timeLabel = new Group();
            level.timeLabel.setPosition(47, 6);
            level.timeLabel.add(new TextItem("" + level.timeLeft / 1000));
            header.add(level.timeLabel);
            level.scoreLabel = new Group();
            level.scoreLabel.setPosition(24, 6);
            level.scoreLabel.add(new TextItem("0"));
            header.add(level.scoreLabel);
            level.infoLabel = new Group();
            level.infoLabel.setPosition(6, 17);
            level.infoLabel.add(new TextItem("", (byte) 0, 0, 6));
            level.bonusLabel = new Group();
            level.bonusLabel.setPosition(61, 17);
            level.bonusLabel.add(new TextItem("", (byte) 0, 0, 10));
            header.add(level.infoLabel);
            header.add(level.bonusLabel);
            level.bonusText = new Group();
            level.bonusText.setPosition(Screen.centerX, 21);
            level.bonusText.add(new TextItem(getString(33), (byte) 1));
            level.warningText = new Group();
            level.warningText.setPosition(Screen.centerX, 21);
            level.warningText.add(new TextItem(getString(51), (byte) 1));
            level.scene.add(level.bonusText);
            level.scene.add(level.warningText);
            level.bonusText.setVisible(false);
            level.warningText.setVisible(false);
            // The result panel is added to mainScreen, not under root, and starts hidden and
            // disabled until a result step shows it.
            level.resultPanel = new Group();
            level.resultPanel.add(new RectItem(0, 20).setup(Screen.width, Screen.height, 0, true));
            level.resultPanel.add(new ImageItem((short) 264, 17, Screen.centerX, 0));
            if (Screen.width <= 176) {
              level.resultPanel.add(new ImageItem((short) 263, 20, 0, scaleY(81)));
            }
            level.resultStars = new Group();
            level.resultPanel.add(level.resultStars);
            level.resultText = new Group();
            level.resultPanel.add(level.resultText);
            level.screen.mainScreen.add(level.resultPanel);
            level.resultPanel.setEnabled(false);
            level.resultPanel.setVisible(false);
            level.refresh(false);
            // moveCursor navigates this array by index, so its order (shelf, stage buttons, hint
            // button) defines cursor movement. The shelf starts active.
            level.panels = new Group[] { level.itemShelf, level.stageButtons, level.hintButton };
            level.panels[0].setActive(true);
            level.root.add(level.playArea);
            level.root.add(level.hintGroup);
            level.screen.mainScreen.add(level.root);
            break;
          }
          case 6:
            // Caches the badge images that drawScoreBadge uses, before play starts.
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
          // A finished stage advances the level's counter, and collectGarbage runs after each one.
          if (stepDone) {
            collectGarbage();
            level.loadStep++;
          }
          break;
        }
        }
        break;
      default:
        finished = true;
      }
      // Loading ends when a step sets finished or the counter reaches loadSteps. The check runs
      // after the step, so the step at loadStep 10 still executes once.
      if ((!finished) && (this.loadStep < this.loadSteps)) {
        this.loadStep += 1;
      } else if (this.loading) {
        enterState();
        this.loading = false;
      }
    }
    if (this.overlayActive) {
      // A requested overlay kind is built here. Then only the overlay updates and the method
      // returns, so state logic, level clocks and music queueing all wait while a dialog is open.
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
      // Queued music starts only here, outside loading and dialogs.
      if ((this.pendingTrack >= 0) && (this.overlay == null))
      {
        // countdown keeps falling only while it is at least -1, so it stops a little below zero.
        if (this.countdown >= -1) {
          this.countdown = (int) (this.countdown - this.frameDelta);
        }
        // Manual looping replays a track once each time countdown expires and reloads the
        // countdown from musicLengths in seconds: slot 0, length 32, gives 32000 ms. A non-looping
        // track is dequeued once it starts.
        if (Settings.manualLooping) {
          if ((this.soundOn) && (Settings.musicEnabled) && (this.countdown <= 0)) {
            stopSound();
            Settings.play(musicSlots[this.pendingTrack], 1);
            if (this.loopTrack)
              this.countdown = (musicLengths[musicSlots[this.pendingTrack]] * 1000);
            else
              this.pendingTrack = -1;
          }
        }
        else {
          // Without manual looping, the player loops the track itself with count -1. A non-looping
          // request is dropped after this frame, whether or not it could play.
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
      // During the splash, the two images inserted by enterState alternate. After 2 s the second
      // one shows on a coloured background, and after 4 s the state moves on.
      case 1: {
        Group[] splashes = this.mainScreen.getChildren();
        if (this.stateElapsed > 4000L) {
          this.pendingState = 2;
        } else if (this.stateElapsed > 2000L)
        {
          this.bgColor = 1941204;
          splashes[0].setVisible(false);
          splashes[1].setVisible(true);
        }
        else {
          splashes[0].setVisible(true);
          splashes[1].setVisible(false);
        }
        break;
      }
      case 2: {
        // With one language no menu is built, and the state moves on at the next frame.
        if (this.menu == null) {
          break;
        }
        Group list = this.menu.find((byte) 27);
        // Follows the highlighted language live: the layout choice and the soft-key word switch to
        // that language before any language file is loaded.
        this.langIndex = (byte) Layout.of(list).getSelectedIndex(list);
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
          this.levelsUnlocked = (!this.levelsUnlocked);
        }
        else if (this.host.enteredCode == 338175) {
          this.host.enteredCode = 0;
          this.itemsUnlocked = (!this.itemsUnlocked);
        }
        break;
      case 12: {
        LevelView level = this.level;
        // The displayed score climbs 40 per frame toward the real one: going from 0 to 100 shows
        // 40, then 80, then 100 after clamping.
        if (level.displayedScore < level.score) {
          level.displayedScore += 40;
          if (level.displayedScore > level.score) {
            level.displayedScore = level.score;
          }
        }
        switch (level.mode) {
        case 1:
          // The clocks run only while the play area has focus, so focusing the hint or result
          // panels pauses them.
          if (level.playArea.hasFlag(Item.FOCUSED)) {
            int previousTime = level.timeLeft;
            level.timeLeft = (int) (level.timeLeft - level.screen.frameDelta);
            level.bonusTime = (int) (level.bonusTime - level.screen.frameDelta);
            level.warningTime = (int) (level.warningTime - level.screen.frameDelta);
            // The bonus and warning texts each get a blinking ToggleItem while active. On expiry
            // its state is set to 2, the text is hidden, and the bonus label is cleared.
            if (level.bonusTime <= 0) {
              if (ToggleItem.of(level.bonusText) != null) {
                ToggleItem.of(level.bonusText).setState(2);
              }
              level.bonusTime = 0;
              level.bonusText.setVisible(false);
              WidgetFactory.setText(level.bonusLabel, "");
            }
            else {
              level.bonusText.setVisible(true);
              if (ToggleItem.of(level.bonusText) == null) {
                level.bonusText.add(new ToggleItem(true));
              }
            }
            if (level.warningTime <= 0) {
              if (ToggleItem.of(level.warningText) != null) {
                ToggleItem.of(level.warningText).setState(2);
              }
              level.warningTime = 0;
              level.warningText.setVisible(false);
            } else if (level.warningTime <= 10000) {
              level.warningText.setVisible(true);
              if (ToggleItem.of(level.warningText) == null) {
                level.warningText.add(new ToggleItem(true));
              }
            } else {
              level.warningText.setVisible(true);
            }

            // At 15 s left the time warning turns on. At zero the time is clamped, and the warning
            // is turned off in the same frame.
            if (level.timeLeft <= 15000) {
              level.setTimeWarning(true);
            }
            if (level.timeLeft <= 0) {
              level.timeLeft = 0;
              level.setTimeWarning(false);
            }
            // The label is rewritten only when the whole-second value changes; going from 15001 to
            // 14980 ms changes it from 15 to 14.
            if (level.timeLeft / 1000 != previousTime / 1000) {
              WidgetFactory.setText(level.timeLabel, "" + level.timeLeft / 1000);
            }
          }
          break;
        }
        // An item released this frame is resolved once: its child 12 is placed on the target
        // findTarget picks. droppedItem is cleared even if no child was found.
        if (level.droppedItem != null) {
          Group item;
          if ((item = level.droppedItem.find((byte) 12)) != null)
          {
            level.placeItem(level.findTarget(item), item, level.droppedItem);
          }
          level.droppedItem = null;
        }
        break;
      }
      case 19:
        // The exit screen quits by itself after 3 s.
        if (this.stateElapsed > 3000L)
          this.host.quit();
        break;
      }
      // The main tree updates after the state logic, so the changes above show in the same frame.
      if (this.mainScreen != null)
        this.mainScreen.update(this);
    }
  }
  /**
   * Draws the soft-key strips and labels in the bottom corners on a full-screen clip. The left
   * image is shifted left so only its rightmost 60 pixels plus the hint margin show; the right
   * image starts that far from the right edge. Anchors 36 and 40 are the MIDP BOTTOM|LEFT and
   * BOTTOM|RIGHT values.
   */
  private void drawSoftKeys(Graphics g) {
    int imageWidth = 0;
    int hintMargin = 0;
    if (Settings.showKeyHints) {
      hintMargin = 10;
    }
    if (this.softKeyImages != null) {
      imageWidth = this.softKeyImages[0].getWidth();
    }
    g.setClip(0, 0, Screen.width, Screen.height);
    if (this.softKeyVisible[0]) {
      if (this.softKeyImages != null) {
        g.drawImage(this.softKeyImages[0], -(imageWidth - 60 - hintMargin), Screen.bottom + (this.softLeftPressed ? 1 : 0), 0);
        fonts[0].draw(g, this.softKeyLabels[0], 1, Screen.height, 36);
      } else {
        fonts[0].draw(g, this.softKeyLabels[0], 1, Screen.height, 36);
      }
    }
    if (this.softKeyVisible[1]) {
      if (this.softKeyImages != null) {
        g.drawImage(this.softKeyImages[1], Screen.width - 60 - hintMargin, Screen.bottom + (this.softRightPressed ? 1 : 0), 0);
        fonts[0].draw(g, this.softKeyLabels[1], Screen.width - 1, Screen.height, 40);
      } else {
        fonts[0].draw(g, this.softKeyLabels[1], Screen.width - 1, Screen.height, 40);
      }
    }
    this.softLeftPressed = false;
    this.softRightPressed = false;
  }
  /**
   * These arrays are indexed by slot, not by track; musicSlots does the translation. musicLengths
   * is in seconds and is used only for manual-looping countdowns.
   */
  private static String[] musicPaths = { "/theme.mid", "/ingame.mid", "/win_fx.mid", "/lose_fx.mid", "/menu_sfx.mid", "/place_item_sfx.mid" };

  private static boolean[] musicLoops = { false, false, false, false, true, true };

  private static int[] musicLengths = { 32, 31, 2, 5, 3, 3 };

  /**
   * Milliseconds until a manually looped track is replayed. stopSound and playMusic set it to 0,
   * so the next update starts playback at once.
   */
  private int countdown;

  /**
   * Maps a track index to the sound slot that plays it; filled at start-up loading step 6.
   */
  private static int[] musicSlots = new int[6];
  /**
   * Shared renderers, each loaded from fontFiles at the same index during state 1 loading. Index 0
   * draws the soft keys, and index 1 draws the badge score and the panel heading sizes.
   */
  public static final TextRenderer[] fonts = new TextRenderer[3];
  private static String[] fontFiles = { "/small", "/big", "/medium" };

  /**
   * Holds every string of the current language when Settings.cacheStrings is on; otherwise each
   * request reads from languageStream.
   */
  private static String[] cachedStrings;

  /**
   * Two entries per state, left then right string id. State 5 uses indices 10 and 11, which give 1
   * and 7. Any negative id hides that key. The 44 entries cover states 0 to 21.
   */
  private int[] softKeyIds = { -1, -1, -1, -1, 1, -1, 8, 9, -1, -1, 1, 7, 1, 12, -1, 12, -1, 12, 8, 9, 8, 9, -1, -1, -2, -2, 1, 12, 24, 21, 24, 7, 21, 12, 21, 12, 21, -1, -1, -1, -1, -1, -1, -1 };

  /**
   * Indices into localeCodes that the player is offered, produced by parseLanguages.
   */
  private int[] langOrder;

  /**
   * Raw bytes of the loaded language file. It is non-null once a language is loaded, which
   * enterState checks before looking up soft-key strings.
   */
  private static byte[] languageData;

  /**
   * Index of the active locale in localeCodes, or -1 until loadLanguage runs. readString uses it
   * for string ids 0 to 2.
   */
  private static byte localeIndex = -1;
  private static DataInputStream languageStream;
  private static String[] localeCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };

  /**
   * Row 0 holds the language names, row 1 each language's word for the left soft key, and row 2 a
   * one-letter key hint. Columns follow localeCodes, and readString serves string ids 0 to 2 from
   * these rows.
   */
  private static String[][] langNames = { { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" }, { "Select", "S\u00e9lectionner", "Ausw\u00e4hlen", "Seleziona", "Seleccionar" }, { "Q", "A", "Q", "Q", "Q" } };

  /**
   * Forces a collection unless Settings.skipGc turns it off. It is called between loading steps
   * and after teardown.
   */
  public static void collectGarbage()
  {
    if (!Settings.skipGc)
      System.gc();
  }

  /**
   * Paints one frame from the current state. While loading, only the spinner is drawn, and the
   * method returns before the soft keys.
   */
  final void renderFrame(Graphics g)
  {
    if ((this.paintFlags & 0x1) != 0) {
      g.setColor(this.bgColor);
      g.fillRect(0, 0, Screen.width, Screen.height);
    }

    if (this.loading)
    {
      int size = Screen.width / 8;
      g.setColor(8401024);
      // Draws a 45-degree wedge W/8 across that turns 45 degrees per load step: step 3 starts at
      // 135 degrees, and step 8 wraps back to 0.
      g.fillArc(Screen.centerX - size / 2, Screen.centerY - size / 2, size, size, this.loadStep % 8 * 45 % 360, 45);

      return;
    }
    // With a dialog open, only the overlay is painted; the main tree is not drawn.
    if (this.overlayActive) {
      if (this.overlay == null) return;
      Group.paint(this.overlay, g);
    }
    else {
      if (this.mainScreen != null) {
        Group.paint(this.mainScreen, g);
      }
      switch (this.state) {
      case 12: {
        LevelView level = this.level;
        // The level badge appears only in modes 1 and 2, using the climbing displayedScore.
        if ((level.mode == 1) || (level.mode == 2))
          drawScoreBadge(g, Screen.centerX, 3, level.stars, level.displayedScore);
        break;
      }
      case 14:
      case 15:
        drawScoreBadge(g, Screen.centerX, 3, this.progress, this.progressScale * 10);
        break;
      }
    }
    drawSoftKeys(g);
  }

  /**
   * Lets other classes request a state change, which is applied at the next update.
   */
  final void setPendingState(int state) {
    this.pendingState = state;
  }

  /**
   * Empties the overlay's current content, builds the content for the requested kind, then records
   * that kind.
   */
  private void setOverlayType(int type) {
    switch (this.overlayType) {
    case 0:
      this.overlay.clear(); break;
    case 6:
      this.overlay.clear(); break;
    case 9:
      this.overlay.clear(); break;
    }
    switch (type) {
    case 0: {
      String[] labels;
      byte[] ids;
      // Inside a level the menu has three entries, ids 45, 6 and 9, which handleInput maps to
      // closing the dialog, the sound menu and the prompt. Elsewhere it has only 45.
      if (this.state == 12) {
        labels = new String[] { getString(29), getString(4), getString(30) };

        ids = new byte[] { 45, 6, 9 };
        setSoftKeys(1, -1);
      } else {
        labels = new String[] { getString(29) };

        ids = new byte[] { 45 };
        setSoftKeys(1, -1);
      }
      this.overlay.insert(buildMenu(labels, ids, 17, true), false, null);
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

    this.overlayType = type;
  }

  /**
   * Opens the dialog only past the language screens, in states above 2. It stops sound, builds the
   * overlay once with a black backdrop, and saves the soft keys for closeDialog. It clears
   * keyAction so the opening key is not handled again; a second call while the dialog is open only
   * clears keyAction.
   */
  final void showDialog() {
    if (this.state > 2) {
      stopSound();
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
      this.keyAction = 0;
    }
  }

  /**
   * Restores the soft keys saved by showDialog before disposing of the overlay. With no overlay,
   * it only clears keyAction.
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

  /**
   * Label for the sound toggle: string 18 followed by string 19 when sound is on, or 20 when it is
   * off.
   */
  private String buildMusicStatusText() {
    return getString(18) + getString(this.soundOn ? 19 : 20);
  }

  /**
   * Flips sound, stopping playback when it turns off, and rewrites the button's child 5 text, if
   * present, so the label matches.
   */
  private void toggleSound(Group button) {
    this.soundOn = (!this.soundOn);
    if (!this.soundOn)
      stopSound();
    if (button != null) {
      String text = buildMusicStatusText();
      Group label = button.find((byte) 5);
      if (label != null)
        WidgetFactory.setText(label, text);
    }
  }

  /**
   * Builds a one-button menu whose id 39 toggles sound both in state 6 and in the dialog.
   */
  private Group buildSoundMenu() {
    Group menu = buildMenu(new String[] { buildMusicStatusText() }, new byte[] { 39 }, 17, true);

    menu.setActive(true);

    return menu;
  }

  /**
   * Builds the new state's screen once loading ends. It first applies common resets, the click
   * sound, soft keys from the table, and background music: looping track 1 in state 12, looping
   * track 0 in every other state from 4 up. The cases below may override the soft keys and the
   * music.
   */
  private void enterState() {
    this.paintFlags = 1;
    this.stateStartTime = System.currentTimeMillis();
    this.stateElapsed = 0L;
    this.bgColor = 0;
    this.keyAction = 0;

    playTrack(4);

    // Strings can only be looked up after a language is loaded, so the table is applied only once
    // languageData exists.
    if (languageData != null) {
      applySoftKeys(this.state);
    }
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
      // A single offered language is loaded directly and state 3 follows. Otherwise a menu lists
      // the languages, and each button id is the localeCodes index that handleInput loads.
      this.langOrder = parseLanguages();

      if (this.langOrder.length == 1)
      {
        loadLanguage("/language", localeCodes[this.langOrder[0]], -1);
        this.pendingState = 3;
      }
      else
      {
        String[] names = new String[this.langOrder.length];
        byte[] ids = new byte[this.langOrder.length];
        for (int i = 0; i < ids.length; i++) {
          names[i] = langNames[0][this.langOrder[i]];
          ids[i] = ((byte) this.langOrder[i]);
        }
        setSoftKeyLabels(langNames[1][this.langOrder[0]], null);
        this.menu = buildMenu(names, ids, 17, true);
        this.mainScreen.add(this.menu);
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

      Group briefing = new Group((byte) 43).setActive(true);
      Group firstPage = new Group().setActive(true);
      Group secondPage = new Group().setActive(false);

      // Each level has two briefing strings: 485 + 2 × its flat index, and the next id. Flat index
      // 3 uses 491 and 492. The first character picks the portrait image, and the text starts
      // after two prefix characters.
      String firstText = getString(485 + (levelIndex(this.selectedLevel) << 1));

      String secondText = getString(486 + (levelIndex(this.selectedLevel) << 1));

      int firstIconHeight = Resources.getHeight(pickIconId(firstText));
      int secondIconHeight = Resources.getHeight(pickIconId(secondText));

      String firstBody = firstText.substring(2, firstText.length());
      String secondBody = secondText.substring(2, secondText.length());

      int firstHeight = WidgetFactory.measureText(firstBody, (byte) 1, 19, Screen.width - Screen.width / 6, Screen.bottom - firstIconHeight);

      // Page two waits one screen width to the right. The briefing itself also starts at x =
      // Screen.width, and its Transition slides it to 0; update later slides it by -Screen.width
      // to show page two.
      secondPage.setPosition(Screen.width, 0);
      firstPage.add(WidgetFactory.createImage(pickIconId(firstText), Screen.width / 12, 0, 20, 0));

      firstPage.add(WidgetFactory.createScrollText(firstBody, 21, 12, (byte) 37, this, (byte) 1, 17, Screen.width - Screen.width / 6, firstHeight, 14737632, 14737632, 3).setActive(true).setPosition(Screen.centerX, firstIconHeight + firstHeight / 2));

      int secondHeight = WidgetFactory.measureText(secondBody, (byte) 1, 19, Screen.width - Screen.width / 6, Screen.bottom - secondIconHeight);

      // Page two is aligned to Screen.bottom, with its image above the measured text.
      secondPage.add(WidgetFactory.createImage(pickIconId(secondText), Screen.width / 12, Screen.bottom - secondHeight, 36, 0));

      secondPage.add(WidgetFactory.createScrollText(secondBody, 21, 12, (byte) 37, this, (byte) 1, 17, Screen.width - Screen.width / 6, secondHeight, 14737632, 14737632, 3).setActive(true).setPosition(Screen.centerX, Screen.bottom - secondHeight / 2));

      briefing.add(firstPage);
      briefing.add(secondPage);
      briefing.setPosition(Screen.width, 0);
      briefing.add(new Transition(0, 0, 6));

      this.mainScreen.add(buildBackground(2));

      this.mainScreen.add(briefing);

      break;
    }
    case 16:
      this.bgColor = 1184317;
      // The group intro panel uses string 480 + group for the body and 525 + group for the
      // heading.
      this.mainScreen.add(buildPanel(getString(480 + (this.selectedLevel >> 16)), getString(525 + (this.selectedLevel >> 16))));

      break;
    case 4: {
      this.bgColor = 1184317;
      this.mainScreen.insert(buildBackground(0), false, null);

      Group prompt = WidgetFactory.createLabel(getString(27), (byte) 0, Screen.centerX, Screen.centerY, 3, (byte) 1, Screen.width - 5, -1, false).add(new ToggleItem(true));

      this.mainScreen.insert(prompt, false, null);
      String text;
      String label;
      // The per-locale label property may hold escapes made of a backslash, the letter u and four
      // hex digits. Each escape collapses to one character, so A, backslash, u00e9, B becomes AéB.
      // The result is then cut to 16 characters.
      if (((label = getAppProperty2("C2M-Label-" + localeCodes[localeIndex])) != null) && (label.length() != 0))
      {
        if (label.indexOf("\\u") >= 0) {
          // decode \\uXXXX escapes written in the descriptor
          StringBuffer buffer = new StringBuffer(label);
          int i = 0;
          char[] digits = new char[4];
          do
          {
            // After a match, i points at the u. The backslash at i - 1 is overwritten with the
            // decoded character and the five characters from the u on are deleted, so scanning
            // resumes right after it.
            if (buffer.charAt(i++) == '\\') {
              if (buffer.charAt(i) == 'u') {
                buffer.getChars(i + 1, i + 5, digits, 0);
                buffer.setCharAt(i - 1, (char) Integer.parseInt(new String(digits), 16));
                buffer.delete(i, i + 5);
              }
            }
          }
          while (i < buffer.length());

          String decoded = buffer.toString();

          int length = decoded.length();

          text = decoded.substring(0, length < 16 ? length : 16);
        }
        else
        {
          int length = label.length();

          text = label.substring(0, length < 16 ? length : 16);
        }
      }
      else
      {
        // Without the property, a built-in string is used: 534 or 535, depending on fullVersion.
        text = this.fullVersion ? getString(534) : getString(535);
      }

      this.buyLabel = text;
      String urlProperty;
      // The link exists only when the per-locale URL property is non-empty; hasLinkOption requires
      // it as well.
      this.url = (((urlProperty = getAppProperty2("C2M-URL-" + localeCodes[localeIndex])) != null) && (urlProperty.length() != 0)) ? urlProperty : null;

      this.hasMoreGames = hasLinkOption(true);
      this.hasExit = hasLinkOption(false);

      break;
    }
    case 5: {
      this.bgColor = 1184317;
      this.menu = new Group();
      this.menu.setActive(true);
      this.menu.add(buildBackground(1));
      String[] labels;
      byte[] ids;
      // With hasMoreGames, the menu gets a fifth entry, id 47, labelled with buyLabel. handleInput
      // maps each id to a state.
      if (this.hasMoreGames) {
        labels = new String[] { getString(3), getString(4), getString(5), getString(6), this.buyLabel };

        ids = new byte[] { 1, 6, 7, 8, 47 };
      }
      else {
        labels = new String[] { getString(3), getString(4), getString(5), getString(6) };

        ids = new byte[] { 1, 6, 7, 8 };
      }
      this.menu.add(buildMenu(labels, ids, 80, true));
      // In fullVersion, a blinking string 54 is anchored at the top right; anchor 24 is TOP|RIGHT.
      if (this.fullVersion) {
        this.menu.add(WidgetFactory.createText(getString(54), (byte) 0, Screen.width, 1, 24, (byte) 1).add(new ToggleItem(true)));
      }

      this.mainScreen.add(this.menu);
      break;
    }
    case 7: {
      String template = getString(15);
      String moreGames;
      if (this.hasMoreGames) {
        String moreText;
        if (this.fullVersion)
          moreText = getString(530);
        else
          moreText = getString(531);
        // {moregames} becomes a sentence padded with newlines, with buyLabel put in for {more}, or
        // a single space when there is no link.
        String more = replaceAll("{more}", this.buyLabel, moreText);
        moreGames = "\n" + more + "\n";
      }
      else {
        moreGames = " ";
      }
      String text = replaceAll("{moregames}", moreGames, template);

      text = text + "\n\n" + getString(57);

      text = text + "\n\n" + buildHelpText();

      this.mainScreen.add(WidgetFactory.createTextBox(text, -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));
      break;
    }
    case 8: {
      String template = getString(17);
      String text = getString(16) + "\n\n";

      // {ver} receives the descriptor version, followed by string 54 in fullVersion.
      String versionText = replaceAll("{ver}", this.version + (this.fullVersion ? " " + getString(54) : ""), template);

      text = text + versionText;

      this.mainScreen.add(WidgetFactory.createTextBox(text, -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      break;
    }
    case 6:
      this.mainScreen.add(buildSoundMenu());
      break;
    case 12: {
      // paintFlags 0 stops renderFrame from clearing the screen during the level. A level with
      // resumeData starts in mode 4, which action 5 ends through finishRound.
      this.paintFlags = 0;
      Resources.clearCache();
      if (this.level.resumeData != null)
        this.level.setMode(4);
      break;
    }
    case 13:
      buildLevelSelect();
      break;
    case 15:
      // The failure and success messages set their own soft keys, overriding the table, and play
      // track 3 or track 2 once.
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
      // Track -1 replaces the track 0 queued above, which stops sound when music is enabled, and
      // leaves nothing for update to start.
      playMusic(-1, false);

      Resources.clearCache();
      this.mainScreen.add(WidgetFactory.createImage((short) 244, Screen.centerX, Screen.centerY, 3, 0));

      // Clearing softKeyImages makes drawSoftKeys draw text-only labels on the exit screen.
      this.softKeyImages = null;
      if (this.hasExit)
        setSoftKeyLabels(this.buyLabel, getString(7));
      break;
    case 20:
      // fullVersion chooses text 532 with soft-key strings 537 and 12; otherwise text 533 with 8
      // and 9. Action 5 here opens the link only with hasMoreGames.
      this.mainScreen.add(WidgetFactory.createTextBox(getString(this.fullVersion ? 532 : 533), this.fullVersion ? 537 : 8, this.fullVersion ? 12 : 9, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      break;
    case 21:
      // Shows text 532 with soft keys 537 and 12 when a link exists, or text 536 with only key 12.
      this.mainScreen.add(WidgetFactory.createTextBox(getString(this.hasMoreGames ? 532 : 536), -1, 12, (byte) 37, this, (byte) 0, 3, 14243219, 14737632, 3).setActive(true));

      if (this.hasMoreGames)
        setSoftKeys(537, 12);
      else
        setSoftKeys(-1, 12);
    }
  }

  /**
   * Layers the menu backdrop against the screen's bottom corners, with anchors 36 for BOTTOM|LEFT
   * and 40 for BOTTOM|RIGHT. Type 0 adds two portraits, and type 2 leaves out the title image 275.
   * Narrow screens add image 276 on the left. Images 274 to 276 are the ones preloaded for states
   * 5 and 13.
   */
  private static Group buildBackground(int type)
  {
    Group background = new Group();
    if (Screen.width <= 176) {
      background.insert(WidgetFactory.createImage((short) 276, Screen.width - 176, Screen.height, 36, 0), false, null);
    }

    background.insert(WidgetFactory.createImage((short) 274, Screen.width, Screen.height, 40, 0), false, null);
    if (type == 0) {
      Group portrait = WidgetFactory.createImage((short) 240, 0, Screen.height, 36, 0);

      background.insert(WidgetFactory.createImage((short) 242, 0, Screen.height, 36, 0).setX(Resources.getWidth((short) 240) / 2), false, null);
      background.insert(portrait, false, null);
    }
    if (type != 2) {
      Group title = WidgetFactory.createImage((short) 275, Screen.centerX, 0, 17, 0);

      background.insert(title, false, null);
    }
    return background;
  }

  /**
   * Builds a sliding text panel: tiled backing, an optional two-line heading, and a scrollable
   * body sized to fit below image 246 and above a 34-pixel bottom margin. It slides in from the
   * left after the briefing (previousState 17) and from the right otherwise.
   */
  private Group buildPanel(String text, String heading) {
    Group panel = new Group();
    panel.setActive(true);
    Group background = buildBackground(2);
    panel.insert(background, false, null);
    Group content = new Group();
    int top = 17 + Resources.getHeight((short) 246);
    // bodyHeight subtracts the top, the 34-pixel margin, one big-font line, and two more lines
    // when a heading is shown.
    int bodyHeight = Screen.height - 34 - top - fonts[1].getHeight() - (heading == null ? 0 : fonts[1].getHeight() << 1);

    int bodyWidth = Resources.getWidth((short) 245) - Resources.getWidth((short) 245) / 6;
    content.setActive(true);
    content.setPosition(this.previousState == 17 ? -Screen.width : Screen.width, 0);
    content.add(new Transition(0, 0, 6));
    Group backing = new Group();

    int tileWidth = Resources.getWidth((short) 245);
    int tileHeight = Resources.getHeight((short) 245);

    int rows = 0;
    int x = Screen.centerX;
    // Tiles image 245 while the next tile would still end above height - 34. For a 220-pixel
    // screen and 40-pixel tiles, that gives four tiles at y 17, 57, 97 and 137, and the footer
    // image at 177.
    for (; (rows + 1) * tileHeight < Screen.height - 34; rows++) {
      backing.add(new ImageItem((short) 245, 17, x, rows * tileHeight + 17));
    }

    backing.add(new ImageItem((short) 246, 17, x, 17));
    backing.add(new ImageItem((short) 230, 40, x + tileWidth / 2, rows * tileHeight + 17));

    content.insert(backing, false, null);
    if (heading != null) {
      Group headingGroup = new Group().add(new TextItem(heading, (byte) 1, 0, 3).setWidth(bodyWidth).setHeight(fonts[1].getHeight() << 1)).setPosition(Screen.centerX, top + fonts[1].getHeight());

      content.insert(headingGroup, false, null);
    }
    Group body = WidgetFactory.createScrollText(text, 21, 12, (byte) 37, this, (byte) 2, 5, bodyWidth, bodyHeight, 14243219, 14737632, 17).setActive(true)
        .setPosition(Screen.centerX, top + bodyHeight / 2 + (heading == null ? 0 : fonts[1].getHeight() << 1));

    Group upArrow = (Group) WidgetFactory.createArrow((short) 215, 0, bodyHeight / 2 + 5, 24, 0, (byte) 41).setVisible(false);
    body.insert(upArrow, false, null);
    Group downArrow = (Group) WidgetFactory.createArrow((short) 212, 0, bodyHeight / 2 + 5, 20, 0, (byte) 42).setVisible(false);
    body.insert(downArrow, false, null);

    content.insert(body, false, null);
    panel.insert(content, false, null);
    return panel;
  }

  private Group buildMessage(String text) {
    return buildPanel(text, null);
  }

  /**
   * Maps the first letter of a briefing string to an image id. Any other letter falls back to 242,
   * the same as R.
   */
  private static short pickIconId(String text) {
    if (text.charAt(0) == 'R')
      return 242;
    if (text.charAt(0) == 'J')
      return 240;
    if (text.charAt(0) == 'K')
      return 241;
    if (text.charAt(0) == 'A') {
      return 239;
    }

    return 242;
  }

  /**
   * Turns a packed selection into a running index across groups. With group sizes 3 and 4, group 1
   * level 2 gives 3 + 2 = 5. It returns -1 when the pair does not exist.
   */
  private int levelIndex(int selection)
  {
    int index = 0;
    for (int group = 0; group < this.levelNames.length; group++) {
      for (int level = 0; level < this.levelNames[group].length; level++) {
        if ((group == selection >> 16) && (level == (selection & 0xFF))) {
          return index;
        }
        index++;
      }
    }
    return -1;
  }

  final void resetKeyAction()
  {
    this.keyAction = 0;
  }

  /**
   * Tears down the current state's content before leaving it. The level and main screen are always
   * replaced afterwards, whatever the case branches did.
   */
  private void leaveState() {
    // Clears keyAction first, so no key carries over into the next state.
    this.keyAction = 0;
    switch (this.state) {
    // Frees the splash images and any other cached resources when leaving the start-up state.
    case 1:
      Resources.clearCache();
      break;
    case 2:
    case 5:
      this.menu = null;
      break;
    case 12:
      // StyleTable.items is filled during level loading step 3, so it is dropped together with the
      // level.
      StyleTable.items = null;
      this.level = null;
      Resources.clearCache();
      break;
    default:
      this.mainScreen = new Group();
      this.mainScreen.setActive(true);
      break;
    }

    this.level = null;
    this.mainScreen = new Group();
    this.mainScreen.setActive(true);

    collectGarbage();
  }

  /**
   * Moves selectedLevel to the last unlocked level in group-then-level order. If asked, and every
   * level is open and the level just played was the very last one, it requests the end message 18
   * and returns false. Otherwise it requests level select 13 and returns true.
   */
  private boolean checkLevelsComplete(boolean endAtLast) {
    boolean allUnlocked = true;
    int previous = this.selectedLevel;
    for (int group = 0; group < this.levelNames.length; group++) {
      for (int level = 0; level < this.levelNames[group].length; level++)
        if (isLevelUnlocked(group, level))
          this.selectedLevel = ((group << 16) + level);
        else {
          allUnlocked = false;
        }
    }
    // With two groups of 3 levels all open, a previous selection of (1 << 16) + 2 matches the last
    // group and its last level, so state 18 follows.
    if ((endAtLast) && (allUnlocked) && (previous >> 16 == this.levelNames.length - 1) && ((previous & 0xFF) == this.levelNames[(this.levelNames.length - 1)].length - 1))
    {
      this.pendingState = 18;
      return false;
    }
    this.pendingState = 13;

    return true;
  }

  /**
   * Scales a y measured on a 220-pixel-high layout to this screen in 8-bit fixed point. Height 320
   * and y 81 give 81920 / 220 = 372, then 372 × 81 >> 8 = 117.
   */
  static int scaleY(int y) {
    return (Screen.height << 8) / 220 * y >> 8;
  }

  /**
   * Instance shortcut whose buttons report their presses to this screen.
   */
  private Group buildMenu(String[] labels, byte[] ids, int top, boolean centre) {
    return buildMenu(labels, ids, top, true, this);
  }

  /**
   * Builds a vertical button menu starting at top and filling down to Screen.bottom, with
   * up/down arrows at each end. When the centre flag is set and the items fit, they are vertically
   * centred in that space.
   */
  static Group buildMenu(String[] labels, byte[] ids, int top, boolean centre, Listener listener)
  {
    Group menu = new Group();

    Group list = new Group((byte) 27);

    // Each row is button image 218's height plus a thirtieth of the screen height. The list centre
    // is top + height / 2 + offset. With top 80, bottom 200 and two 30-pixel rows: height 120,
    // offset (120 - 60) / 2 = 30, centre y 170.
    int height = Screen.bottom - top;
    int rowHeight = Resources.getImage((short) 218).getHeight() + Screen.height / 30;
    Layout layout = new Layout((byte) 3, height, Resources.getImage((short) 218).getWidth(), rowHeight);

    layout.enableWrap();
    list.add(layout);
    list.setX(Screen.centerX);

    int offset = 0;
    if ((centre) && (rowHeight * ids.length < height)) {
      offset = (height - rowHeight * ids.length) / 2;
    }

    list.setY(top + height / 2 + offset);

    // The up and down arrows start hidden at the right edge, with anchors 24 (TOP|RIGHT) and 40
    // (BOTTOM|RIGHT).
    Group upArrow = (Group) WidgetFactory.createArrow((short) 215, Screen.width, top, 24, 0, (byte) 41).setVisible(false);
    menu.insert(upArrow, false, null);
    Group downArrow = (Group) WidgetFactory.createArrow((short) 212, Screen.width, top + height, 40, 0, (byte) 42).setVisible(false);
    menu.insert(downArrow, false, null);

    int count = ids.length;

    for (int i = 0; i < count; i++) {
      // Buttons use images 218, 220 and 219 for their looks and carry the id from ids, which
      // handleInput switches on.
      Group button = WidgetFactory.createButton(labels[i], ids[i], 0, 0, new short[] { 218, 220, 219 }, listener, 3, (byte) 1);

      list.insert(button, false, null);
    }
    list.setActive(true);
    menu.insert(list, false, null);
    menu.setActive(true);

    return menu;
  }

  /**
   * Reads the level list: a byte group count, then for each group a byte level count followed by
   * that many UTF names. Stars and scores start at zero. Any exception returns false and can leave
   * the tables partly built.
   */
  private boolean loadLevels(String name)
  {
    DataInputStream in = Resources.openStream(name);
    try {
      short groups = in.readByte();
      this.levelNames = new String[groups][];
      this.levelStars = new short[groups][];
      this.levelScores = new byte[groups][];
      for (int i = 0; i < groups; i++) {
        short levels = in.readByte();
        this.levelNames[i] = new String[levels];
        this.levelStars[i] = new short[levels];
        this.levelScores[i] = new byte[levels];
        for (int m = 0; m < levels; m++) {
          this.levelNames[i][m] = in.readUTF();
          this.levelStars[i][m] = 0;
          this.levelScores[i][m] = 0;
        }
      }
      in.close();
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * A level unlocks when the one before it scored at least 3. The first level of a group depends
   * on the last level of the previous group. Level (0,0) is always open, and levelsUnlocked opens
   * everything.
   */
  private boolean isLevelUnlocked(int group, int level)
  {
    if (this.levelsUnlocked) {
      return true;
    }
    if (group >= this.levelScores.length)
      return false;
    if (level >= this.levelScores[group].length) {
      return false;
    }
    if (level == 0) {
      if (group == 0)
        return true;
      // For example, a score of 3 on group 0's last level opens group 1 level 0, while a score of
      // 2 keeps it shut.
      if (this.levelScores[(group - 1)][(this.levelScores[(group - 1)].length - 1)] >= 3) {
        return true;
      }
      return false;
    }
    if (this.levelScores[group][(level - 1)] >= 3) {
      return true;
    }
    return false;
  }

  /**
   * Builds a string of count asterisks, so 3 gives three asterisks; zero or a negative count gives
   * an empty string.
   */
  private static String repeatStars(int count)
  {
    String stars = "";
    for (int i = 0; i < count; i++) stars = stars + "*";
    return stars;
  }

  /**
   * Builds level select: a row of group icons with left and right arrows, and a paged layout
   * holding one vertical button list per group. Both layouts start at the group of selectedLevel,
   * and the list starts at its level. Locked groups and levels get a lock image and are disabled.
   */
  private void buildLevelSelect()
  {
    int iconCenterY = Resources.getHeight((short) 225) / 2;

    Group root = new Group();
    root.setActive(true);
    this.mainScreen.insert(root, false, null);

    Group pages = new Group();
    pages.setActive(true);
    Layout pageLayout = new Layout((byte) 1, Screen.width, Screen.width, Screen.width);

    pages.add(pageLayout);

    Group icons = new Group();
    icons.setActive(true);
    Layout iconLayout = new Layout((byte) 1, Screen.width, Screen.width, Resources.getWidth((short) 225) - Resources.getWidth((short) 225) / 8);

    icons.add(iconLayout);
    icons.setPosition(Screen.centerX, iconCenterY);

    // The title sits below the icons, at twice half the icon height plus a fifteenth of the screen
    // height.
    int y = iconCenterY + iconCenterY + Screen.height / 15;

    Group title = new Group();
    title.add(new ImageItem((short) 263));

    title.add(new TextItem(getString(26), (byte) 1));
    title.setPosition(Screen.centerX, y);

    Group leftArrow = (Group) WidgetFactory.createArrow((short) 213, -Screen.centerX, 0, 6, 0, (byte) 41).setVisible(false);
    Group rightArrow = (Group) WidgetFactory.createArrow((short) 214, Screen.centerX, 0, 10, 0, (byte) 42).setVisible(false);
    title.insert(leftArrow, false, null);
    title.insert(rightArrow, false, null);
    iconLayout.setArrows(leftArrow, rightArrow, true);
    root.insert(title, false, null);
    root.insert(icons, false, null);

    y += Screen.height / 15;
    int listHeight = Screen.bottom - y;
    Group upArrow = (Group) WidgetFactory.createArrow((short) 215, Screen.width, y, 24, 0, (byte) 41).setVisible(false);
    Group downArrow = (Group) WidgetFactory.createArrow((short) 212, Screen.width, y + listHeight, 40, 0, (byte) 42).setVisible(false);
    root.insert(upArrow, false, null);
    root.insert(downArrow, false, null);

    y += listHeight / 2;
    pages.setPosition(Screen.centerX, y);

    // index counts every level, locked or not, so name string 460 + index stays tied to the
    // level's flat position, the same numbering levelIndex uses.
    int index = 0;
    for (int group = 0; group < this.levelNames.length; group++) {
      Group list = new Group();
      Layout listLayout = new Layout((byte) 3, listHeight, Resources.getImage((short) 218).getWidth(), Resources.getImage((short) 218).getHeight() + 5);

      listLayout.setArrows(upArrow, downArrow, true);
      listLayout.enableWrap();
      list.add(listLayout);
      pages.insert(list, false, null);
      Group icon = WidgetFactory.createImage((short) (group + 225), 0, 0, 3, 0);
      if (!isLevelUnlocked(group, 0))
        icon.add(new ImageItem((short) 243));
      icons.insert(icon, false, null);
      if (this.selectedLevel >> 16 == group) {
        iconLayout.select(icon);
        pageLayout.select(list);
      }
      if (!isLevelUnlocked(group, 0)) {
        list.setEnabled(false);
        icon.setEnabled(false);
      }
      for (int level = 0; level < this.levelNames[group].length; level++) {
        String label;
        // An unlocked label holds the name, a newline, one asterisk per levelScores point, then
        // levelStars × 10.
        if (isLevelUnlocked(group, level))
          label = getString(index + 460) + "\n" + repeatStars(this.levelScores[group][level]) + " " + this.levelStars[group][level] * 10;
        else
          label = "";
        Group button = WidgetFactory.createButton(label, (byte) 40, 0, 0, new short[] { 218, 220, 219 }, this, 3, (byte) 0);
        list.add(button);
        root.update(this);
        if (!isLevelUnlocked(group, level)) {
          WidgetFactory.setImages(button, new short[] { 217, 217, 217 });
          Group lock = new Group();
          lock.add(new ImageItem((short) 243));
          button.add(lock);
          button.setEnabled(false);
        }
        if ((this.selectedLevel >> 16 == group) && ((this.selectedLevel & 0xFF) == level))
          listLayout.select(button);
        // handleInput reads this packed group-and-level tag back into selectedLevel.
        Tags.setInt(button, "level", (group << 16) + level);
        index++;
      }
    }
    root.add(pages);
  }

  /**
   * Draws the empty badge, then clips to the filled version to reveal stars. The revealed width is
   * 3 plus 6 per star, plus 3 more at five stars or above: three stars reveal 21 pixels, five
   * reveal 36 and zero reveal none. The score is drawn below when it is not negative.
   */
  static void drawScoreBadge(Graphics g, int x, int y, int stars, int score)
  {
    g.drawImage(Resources.getImage((short) 271), x, 3, 3);

    g.setClip(x - (Resources.getImage((short) 271).getWidth() >> 1), 3 - (Resources.getImage((short) 271).getHeight() >> 1), (stars > 0 ? 3 : 0) + stars * 6 + (stars >= 5 ? 3 : 0), Resources.getImage((short) 271).getHeight());

    g.drawImage(Resources.getImage((short) 272), x, 3, 3);

    g.setClip(0, 0, Screen.width, Screen.height);
    if (score >= 0)
      fonts[1].draw(g, "" + score, x, 11, 3);
  }

  /**
   * Receives button activations from widgets built with this screen as listener. An open dialog
   * handles its own ids and always clears keyAction; otherwise the current state decides.
   */
  public final void handleInput(Group button, int action)
  {
    if (this.overlayActive) {
      switch (action) {
      case 5:
        // Id 45 closes the dialog, ids 6 and 9 request the sound menu or the prompt overlay, and
        // id 39 toggles sound in place.
        if (button.id == 45)
          closeDialog();
        else if (button.id == 6)
          this.pendingOverlayType = 6;
        else if (button.id == 9)
          this.pendingOverlayType = 9;
        else if (button.id == 39)
          toggleSound(button);
        break;
      }
      this.keyAction = 0;

      return;
    }

    switch (this.state) {
    case 2:
      // The button id is a localeCodes index, set when the language menu was built.
      loadLanguage("/language", localeCodes[button.id], -1);

      Settings.setAlternateLayout(localeIndex == 1);
      this.pendingState = 3;
      return;
    case 5:
      switch (action) {
      case 5:
        // Disabling the menu blocks further presses until the state change applies.
        this.menu.setEnabled(false);
        if (button.id == 1) {
          // With false, checkLevelsComplete always leads to level select 13, with the last
          // unlocked level preselected.
          checkLevelsComplete(false);
        }
        else if (button.id == 9) {
          this.host.quit();
        }
        else if (button.id == 7) {
          this.pendingState = 7;
        }
        else if (button.id == 8) {
          this.pendingState = 8;
        }
        else if (button.id == 6) {
          this.pendingState = 6;
        }
        else if (button.id == 47) {
          this.pendingState = 20;
        }
        else {
          this.pendingState = 5;
        }
        break;
      }
      return;
    case 6:
      if ((button.id == 39) && (action == 5)) {
        toggleSound(button);
        this.keyAction = 0;
        return;
      }
      break;
    case 13:
      if (button.id == 40) {
        // Read back from the packed tag set in buildLevelSelect.
        this.selectedLevel = Tags.getInt(button, "level", -1);

        // In fullVersion, any selection above 1 goes to state 21. That covers group 0 from level 2
        // on, and every later group, whose packed values are at least 65536.
        if ((this.fullVersion) && (this.selectedLevel > 1)) {
          this.pendingState = 21;
          return;
        }
        // A group's first level shows the group intro 16 first; other levels go straight to the
        // briefing 17.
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
   * Looks up the state's pair in softKeyIds. The dialog's sound menu reuses state 6's pair.
   */
  private void applySoftKeys(int state)
  {
    setSoftKeys(this.softKeyIds[(state << 1)], this.softKeyIds[((state << 1) + 1)]);
  }

  final void setSoftKeys(int left, int right)
  {
    // A negative id hides that key, so -1 and -2 both hide it.
    setSoftKeyLabels(left >= 0 ? getString(left) : null, right >= 0 ? getString(right) : null);
  }

  /**
   * With key hints on, the left label reads as the hint in brackets followed by the text, and the
   * right label as the text followed by the hint in brackets. The hint names come from
   * localizeSoftKey.
   */
  private void setSoftKeyLabels(String left, String right)
  {
    if (left == null) {
      this.softKeyVisible[0] = false;
    } else {
      this.softKeyVisible[0] = true;
      if (Settings.showKeyHints)
        this.softKeyLabels[0] = ("(" + localizeSoftKey(48) + ") " + left);
      else
        this.softKeyLabels[0] = left;
    }
    if (right == null) {
      this.softKeyVisible[1] = false;
    } else {
      this.softKeyVisible[1] = true;
      if (Settings.showKeyHints)
        this.softKeyLabels[1] = (right + " (" + localizeSoftKey(49) + ")");
      else
        this.softKeyLabels[1] = right;
    }
  }

  /**
   * Returns the cached string when caching is on, and otherwise reads it from the language stream.
   * Either way, loadLanguage must have run first.
   */
  static String getString(int id) {
    if (Settings.cacheStrings) {
      return cachedStrings[id];
    }
    return readString(id);
  }

  /**
   * Queues a track for update to start. Changing the track stops all sound and zeroes countdown,
   * so the new track starts next frame; asking again for the queued track only updates the loop
   * flag. Nothing happens while Settings.musicEnabled is off.
   */
  private void playMusic(int track, boolean loop)
  {
    if (Settings.musicEnabled) {
      if (this.pendingTrack != track) {
        stopSound();
        this.countdown = 0;
      }
      this.pendingTrack = track;
      this.loopTrack = loop;
    }
  }

  /**
   * Plays a one-shot sound: the slot plays once if sound is on, effects are enabled and that slot
   * is not already playing.
   */
  public final void playTrack(int track) {
    if ((this.soundOn) && (Settings.soundEnabled) && (!Settings.isPlaying(musicSlots[track]))) {
      Settings.play(musicSlots[track], 1);
    }
  }

  /**
   * Zeroing countdown makes a manually looped track restart at the next update if it is still
   * queued.
   */
  private void stopSound()
  {
    this.countdown = 0;
    Settings.stopAll();
  }

  /**
   * Writes version byte 4 and the group count. Then, per group, it writes the level count and each
   * level's stars as a short and score as a byte. Failures are printed, not thrown.
   */
  final void saveProgress()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(4);
      out.writeByte(this.levelStars.length);
      for (int i = 0; i < this.levelStars.length; i = (byte) (i + 1)) {
        out.writeByte(this.levelStars[i].length);
        for (int j = 0; j < this.levelStars[i].length; j = (byte) (j + 1)) {
          out.writeShort(this.levelStars[i][j]);
          out.writeByte(this.levelScores[i][j]);
        }
      }
      Resources.saveRecord("jojorms", bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the record written by saveProgress, but only for version 4 with a matching group count.
   * A group whose level count differs stops the reading, so it and the later groups keep their
   * values. Must run after loadLevels.
   */
  private void loadProgress() {
    DataInputStream in;
    if ((in = Resources.loadRecord("jojorms")) != null)
      try {
        if (in.readByte() != 4)
          return;

        if (in.readByte() == this.levelStars.length) {
          for (int i = 0; i < this.levelStars.length; i = (byte) (i + 1)) {
            if (in.readByte() != this.levelStars[i].length)
              break;

            for (int j = 0; j < this.levelStars[i].length; j = (byte) (j + 1)) {
              this.levelStars[i][j] = in.readShort();
              this.levelScores[i][j] = in.readByte();
            }
          }
        }

        in.close();
      } catch (Exception e) {
      }
  }

  /**
   * Appends a string to an existing label with a slash and space between them; a null label gives
   * just the string.
   */
  private static String prefixLabel(String label, int id) {
    return (label != null ? label + "/ " : "") + getString(id);
  }

  /**
   * Returns the key name for the left key (48) or the right key. After a language loads, it reads
   * string 2 or 50 with hints on, and 48 or 49 otherwise. Before that, only the left key gets a
   * hint letter, from langNames row 2 for the highlighted language.
   */
  private String localizeSoftKey(int key) {
    String name;
    if (localeIndex >= 0) {
      switch (key) {
      case 48:
        name = getString(Settings.showKeyHints ? 2 : 48);
        break;
      default:
        name = getString(Settings.showKeyHints ? 50 : 49);
      }

    }
    else if ((Settings.showKeyHints) && (key == 48)) {
      name = langNames[2][this.langOrder[this.langIndex]];
    } else {
      name = "";
    }
    return name;
  }

  /**
   * Fills help string 36 by replacing each placeholder with the names of the available keys.
   * Direction keys list arrow strings 37 to 40 and numeric strings 41 to 44. The OK key lists the
   * soft key, then the centre key 46, select key 45 and numeric key 47 as present. When no key
   * type applies, a fixed warning text goes in.
   */
  final String buildHelpText()
  {
    String[] placeholders = { "{left}", "{right}", "{up}", "{down}", "{ok}" };
    int[] keys = { 37, 38, 39, 40, 45 };
    String text = getString(36);

    for (int i = 0; i < placeholders.length; i++) {
      String name = null;
      if (keys[i] == 45) {
        name = localizeSoftKey(48);
        if (Settings.hasCenterKey) {
          name = prefixLabel(name, 46);
        }
        if (Settings.hasSelectKey) {
          name = prefixLabel(name, 45);
        }
        if (Settings.hasNumericKeys) {
          name = prefixLabel(name, 47);
        }

      }
      else
      {
        if (Settings.hasArrowKeys) {
          name = prefixLabel(null, keys[i]);
        }

        if (Settings.hasNumericKeys) {
          // Numeric names sit four ids after the arrow names, so {left} at 37 uses 41.
          name = prefixLabel(name, keys[i] + (41 - 37));
        }

      }

      text = replaceAll(placeholders[i], name == null ? "NULL!! SET KEYS IN BOXGEN!" : name, text);
    }

    return text;
  }

  /**
   * Replaces every occurrence by rebuilding the string. The replacement must not contain key, or
   * the loop would keep finding it and never end.
   */
  private static String replaceAll(String key, String replacement, String text) {
    int index;
    while ((index = text.indexOf(key)) >= 0) {
      String before = text.substring(0, index);

      String after = text.substring(index + key.length());

      text = before + replacement + after;
    }
    return text;
  }

  /**
   * Turns the comma list in the language property into localeCodes indices. en-US entries count as
   * en-GB and matches are substrings, so an entry matching several codes, or a repeated entry,
   * adds several indices. A missing property or no matches offers all five in order; fr-FR,de-DE
   * gives [1, 2].
   */
  private int[] parseLanguages()
  {
    String list;
    if ((list = this.host.app.getAppProperty("C2M-LangList")) == null) {
      int[] all = new int[localeCodes.length];
      for (int n = 0; n < all.length; n++)
        all[n] = n;
      return all;
    }
    String separator = ",";
    Vector entries = new Vector();
    // Each pass cuts the text after the separator and searches again. The part after the last
    // comma is added after the loop.
    for (int i = list.indexOf(separator); i >= 0; i = (list = list.substring(i + separator.length())).indexOf(separator))
    {
      entries.addElement(list.substring(0, i));
    }
    entries.addElement(list);
    String[] codes = new String[entries.size()];
    if (entries.size() > 0)
      for (int n = 0; n < entries.size(); n++)
        codes[n] = ((String) entries.elementAt(n));
    for (int n = 0; n < codes.length; n++) {
      if (codes[n].indexOf("en-US") >= 0) {
        codes[n] = "en-GB";
      }
    }
    Vector indexes = new Vector();
    for (int n = 0; n < codes.length; n++) {
      for (int j = 0; j < localeCodes.length; j++) {
        if (codes[n].indexOf(localeCodes[j]) >= 0)
          indexes.addElement(Integer.toString(j));
      }
    }
    if (indexes.size() == 0) {
      int[] all = new int[localeCodes.length];
      for (int n = 0; n < all.length; n++)
        all[n] = n;
      return all;
    }
    int[] result = new int[indexes.size()];
    for (int n = 0; n < result.length; n++)
      result[n] = Integer.parseInt((String) indexes.elementAt(n));
    return result;
  }

  /**
   * A link option needs both the setup property and the per-locale URL to be non-empty. The menu
   * form also requires menu in the setup text, and the exit form requires exit.
   */
  private boolean hasLinkOption(boolean inMenu)
  {
    String setup = getAppProperty2("C2M-BuySetup");

    String link = getAppProperty2("C2M-URL-" + localeCodes[localeIndex]);

    if ((setup == null) || (setup.length() == 0))
      return false;
    if ((link == null) || (link.length() == 0))
      return false;
    if (inMenu) {
      if (setup.indexOf("menu") >= 0)
        return true;
    } else if (setup.indexOf("exit") >= 0)
      return true;
    return false;
  }

  private String getAppProperty2(String paramString) {
    return ((MIDlet) this.host.app).getAppProperty(paramString);
  }

  /**
   * Loads the file base.code for the best locale match, falling back to locale 0, and prepares
   * string access. The file starts with an int length followed by the data. With caching on, all
   * 538 strings are read here and the stream is dropped.
   */
  private static void loadLanguage(String base, String code, int index)
  {
    int found = -1;
    try {
      if ((found < 0) && ((found = findLocaleIndex(code)) == -1)) {
        found = 0;
      }
      // Masking with 0x7FFF drops the language-only flag: fr-CA matches as 1 | 0x8000 and becomes
      // index 1.
      localeIndex = (byte) (found & 0x7FFF);

      String path = base + "." + localeCodes[localeIndex];
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      int length;
      languageData = new byte[length = in.readInt()];
      // Reads until the buffer is full, since a single read may return fewer bytes.
      int read = 0;
      while ((read += in.read(languageData, read, length - read)) < length);
      in.close();
    } catch (IOException e) {
    }
    // Wraps the in-memory copy in a stream, so readString can reset to the start for each lookup.
    languageStream = new DataInputStream(new ByteArrayInputStream(languageData));
    collectGarbage();
    if (Settings.cacheStrings) {
      cachedStrings = new String[538];
      for (int i = 0; i < cachedStrings.length; i++) {
        cachedStrings[i] = readString(i);
      }
      try {
        languageStream.close();
      } catch (Exception e) {
      }
      languageStream = null;
    }
    // Locale index 1 selects the alternate layout.
    Settings.setAlternateLayout(localeIndex == 1);
  }

  /**
   * Looks up code in localeCodes ignoring case, using the device locale when code is null. An
   * exact match wins. Otherwise the first code with the same two-letter language is returned with
   * 0x8000 set, and no match gives -1.
   */
  private static int findLocaleIndex(String code) {
    int index = -1;
    try
    {
      if (code == null)
        code = System.getProperty("microedition.locale");
    } catch (Exception e) {
      code = null;
    }
    if (code != null) {
      for (int j = 0; j < localeCodes.length; j++) {
        if (localeCodes[j].toLowerCase().compareTo(code.toLowerCase()) == 0) {
          index = j;
          break;
        }
      }
      if (index == -1) {
        // fall back to a match on the language part only, flagged with 0x8000
        for (int j = 0; j < localeCodes.length; j++) {
          if (localeCodes[j].toLowerCase().substring(0, 2).compareTo(code.toLowerCase().substring(0, 2)) == 0)
            return j | 0x8000;
        }
      }
      return index;
    }
    return index;
  }

  /**
   * Ids 0 to 2 come from langNames for the current locale. Other ids index a table of ints: id 5
   * skips (5 - 3) × 4 = 8 bytes and reads an offset counted from just after that int. It then
   * skips that offset and two more bytes and reads a UTF string. A read error returns null.
   */
  private static String readString(int id) {
    try {
      if (id <= 2) {
        return langNames[id][localeIndex];
      }
      id -= 3;
      languageStream.reset();
      languageStream.skip(id << 2);
      languageStream.skip(languageStream.readInt());
      languageStream.skip(2L);
      return languageStream.readUTF();
    } catch (IOException e) {
    }
    return null;
  }
}
