/*
 * Runs a fighting game on a full-screen GameCanvas with a fixed 240 by 320 layout. A thread in
 * run() requests a repaint about every 100 ms; paint() copies the back buffer to the screen and
 * then calls paintFrame, which draws the next frame and also advances whichever screen
 * FightGame.gameState selects. keyPressed and keyReleased move between the splash, logos, intro,
 * menu, role select, loading, battle, help, score and exit screens through fight.setGameState.
 * Image groups are loaded through ImageLoader just before a screen needs them and are nulled, with
 * System.gc(), when it is left. During battle this class reads and writes FightGame's static
 * players, stage, effects and flags every frame, and tickPromptAndReset performs the game update.
 * Best scores, their fighters and a few settings live in record 1 of the GameData record store,
 * and all text comes from UTF-16LE resources that are cut into tagged sections and wrapped to a
 * pixel width.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
  public static byte lastKey;
  public static int pendingAction;
  public static int frameCounter = 0;
  private Font font;
  private int cursorX;
  private int cursorY;
  public Display display;
  /**
   * Off-screen 240 by 320 image created in initGame. paintFrame draws every screen into it through
   * backGraphics, and paint copies it to the display, so apart from the black clear in paint
   * nothing is drawn straight to the screen.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  /**
   * Owns the game state, round counters and AI, and is built in the constructor with a reference
   * back to this canvas. Its state number (1, 2, 3, 5, 11, 21, 30, 31, 41, 42, 110, 111 or 112)
   * picks the branch taken in paintFrame and keyPressed.
   */
  private FightGame fight;
  private ImageLoader imageLoader;
  private byte fontHeight;
  /**
   * Best score per mode. Each stays -1 until loadProgress reads record 1; the defaults written by
   * createSaveRecord are 0. The score screen in state 5 shows the one chosen by modeIndex, and
   * saveProgress writes all three back.
   */
  public int arcadeScore = -1;
  public int versusScore = -1;
  public int survivalScore = -1;
  /**
   * Role index saved with each best score. enterStage receives it and loads that fighter's sprite
   * for the score screen. createSaveRecord stores 0, 2 and 4 as the defaults.
   */
  public byte arcadeFighter = 0;
  public byte versusFighter = 0;
  public byte survivalFighter = 0;
  /**
   * run() keeps requesting frames while this is true; initGame sets it.
   */
  public static boolean running;
  /**
   * Tutorial pause. After a page is cleared it is set to 15 and counts down once per battle
   * update. While it is above zero no page move is checked, and the [Fin] text replaces the page
   * text.
   */
  private byte delayTicks = 0;
  /**
   * Counts 0 to 6 and wraps, once per battle update in tickPromptAndReset. drawBars treats phases
   * 4 to 6 differently from phases 0 to 3 so the guard bars flicker. finishLoading resets it at
   * load tick 5.
   */
  private byte animPhase;
  /**
   * Frames left to show player1's nameplate. KEY_NUM0 adds 10, and case 31 counts it down while
   * player1 is in mode 21.
   */
  public static byte nameplateTicksA;
  /**
   * Frames left to show player2's nameplate. case 31 draws it and counts it down only while
   * player2 is in mode 21.
   */
  public static byte nameplateTicksB;
  /**
   * player1's energy carried between survival fights. Confirming survival on role select sets it
   * to 1000; load tick 25 caps it at player1.maxEnergy and copies it in. While it is above zero,
   * the round-end text offers the next fight rather than game over.
   */
  public int carriedEnergy = 2000;
  /**
   * Guard value carried with carriedEnergy; it is written to player1.guard at load tick 25 in
   * survival.
   */
  public byte carriedGuard = 0;
  /**
   * Arcade flags for roles already used. Starting arcade from the menu clears all five, startGame
   * marks player1's role, and assignRoles picks player2 and the stage from the unmarked ones.
   */
  public boolean roleTaken0 = false;
  public boolean roleTaken1 = false;
  public boolean roleTaken2 = false;
  public boolean roleTaken3 = false;
  public boolean roleTaken4 = false;
  public Image tileImage;
  public Image portraitImage;
  /**
   * Wrapped dialog lines per role, 100 px wide. startGame fills only the arrays for the two chosen
   * roles, so the others stay null and drawRoleLines skips them. finishLoading nulls all five when
   * loading ends.
   */
  private String[] role0Lines;
  private String[] role1Lines;
  private String[] role2Lines;
  private String[] role3Lines;
  private String[] role4Lines;
  private int randomTemp;
  /**
   * Set by tickPrompt. The intro's press-any-key text is drawn only on frames where it is true.
   */
  private boolean blinkVisible;
  private Image splashImage;
  private Image promptImage;
  private Image logoDm;
  private Image logoM;
  private Image logoS;
  public Image cgBackground;
  private byte slideOffset;
  /**
   * Intro animation built in loadCgAssets. State 3 renders it until its finished flag is set and
   * then switches to the still background. The first key pressed in state 3 releases it and its
   * images.
   */
  private FrameAnimation cgAlbum;
  /**
   * Intro overlay made of two tile images and an index. The index starts at 6 and drops by one per
   * frame once the album has finished. paintFrame picks a tiling pattern by index, and index 0
   * draws none.
   */
  private ImageSet gradualScreen;
  public Image menuBackground;
  /**
   * Fighter animation shown on the score screen. enterStage creates and loads it, paintFrame draws
   * and advances it in state 5, and the -7 key there resets it.
   */
  private Unit actorAnimation;
  /**
   * Which score state 5 shows: 0 arcade, 1 versus, 2 survival. These match the three entries of
   * menu 6's submenu.
   */
  private byte modeIndex;
  /**
   * When set, state 5 uses the round-total title. With modeIndex 0 it also shows finalScore
   * instead of the stored arcade score. The -7 key on that screen clears it.
   */
  private boolean isFinalScore = false;
  public Image arrowSheet;
  public Image menuPanel;
  public Image roleCards;
  public Image frameImage;
  public Image preview0;
  public Image preview1;
  public Image preview2;
  public Image preview3;
  public Image preview4;
  public Image extraImage;
  public Image randomIcon;
  public Image pipIcon;
  public Image selectionSheet;
  public Image titleText;
  /**
   * Selected mode. The start submenu sets 0 arcade, 1 versus, 2 survival and 3 tutorial demo; menu
   * entry 1 sets 9 practice. The timer, win marks, round-end text and tutorial logic all branch on
   * it.
   */
  public static byte gameMode;
  /**
   * Set when practice confirms a pick on role select. In battle it replaces the AI update with
   * commandPlayer2(selectedAction) and gives the battle menu six rows instead of four.
   */
  public boolean inHelpMode = false;
  private String[] runLines;
  private String[] backLines;
  private String[] jumpLines;
  private String[] attackLines;
  private String[] runAttackLines;
  private String[] otherLines;
  private String[] defenseLines;
  private String[] skillLines;
  private String[] finLines;
  private String[] explainLines;
  private String[] controlLines;
  private String[] stuntLines;
  private String[] aboutLines;
  private byte textX;
  private byte textGap;
  /**
   * Help and about scroll position in pixels, subtracted from each line's y in drawHelpScreen. It
   * moves by scrollStep, which is one font height. It only increases while below scrollMax, which
   * keyPressed recomputes on every key.
   */
  public int scrollOffset;
  private int scrollStep;
  private int scrollMax;
  public Image hudBar;
  public Image winMark;
  public Image sparkSheet;
  public Image effectSheet;
  public Image timerDigits;
  public Image numberSheet;
  public Image scoreWords;
  public Image numberGlyphs;
  public Image hitWord;
  public Image mmActorAni;
  public Image ggActorAni;
  public Image redActorAni;
  public Image bannerImage;
  public Image whiteActorAni;
  public Image yellowActorAni;
  private byte helpPage = 0;
  public Image nameplate1;
  public Image nameplate2;
  public Image hitEffect1;
  public Image hitEffect2;
  public Image stageMap;
  public Image floorImage;
  public Image shadowImage;
  /**
   * Set by hideNotify. While true, paintFrame only draws the pause text over the last frame, and
   * keyPressed ignores everything except the resume keys.
   */
  private boolean paused;
  private Random random;
  /**
   * Running total shown on the battle result panel and on the score screen when isFinalScore is
   * set. initGame and every main-menu confirm reset it to 0.
   */
  public static int finalScore;
  private byte menuTimer = 0;
  /**
   * Main menu entry 0 to 7, wrapping at both ends. drawMainMenu shows only the entry at this
   * index.
   */
  public byte menuIndex = 0;
  /**
   * Sub-entry inside menus 0, 3 and 6. It is clamped to 0..3, 0..0 and 0..2 respectively and does
   * not wrap.
   */
  public byte subMenuIndex = 0;
  /**
   * Whether the current entry's submenu is open. A confirm on entry 0, 3 or 6 first acts on an
   * open submenu and then sets this again, so the first press opens the submenu and later presses
   * select from it. -7 closes it.
   */
  public boolean subMenuOpen = false;
  /**
   * Highlighted row of the battle menu: 0 to 3 normally, 0 to 5 in practice. resetSession and the
   * -7 key reset it to 0.
   */
  private byte subMenuRow = 0;
  /**
   * Role-select column: 0 is player1's fighter, 1 is player2's fighter, 2 is the stage. Confirm
   * moves it forward in versus and practice, -7 moves it back, and going below 0 returns to the
   * menu.
   */
  public int focusColumn = 0;
  /**
   * Role-select cursors, 0 to 5. 5 is the random slot, which startGame resolves. C picks
   * the stage.
   */
  public int selectedRoleA = 0;
  /**
   * player2's cursor on role select. Survival rerolls it every frame while state 21 is drawn, and
   * startGame replaces the random slot 5 with a concrete role.
   */
  public int selectedRoleB = 1;
  /**
   * Stage cursor. startGame maps 0..4 to stage types 1..5, so stage type 0 is reached only by the
   * tutorial.
   */
  public int selectedRoleC = 0;
  /**
   * Indices resolved by startGame and used by finishLoading. A and B are the two fighters (0..4);
   * C is the stage type (0..5).
   */
  private byte roleIndexA;
  private byte roleIndexB;
  private byte roleIndexC;
  /**
   * Key code of the latest press, stored so every branch of keyPressed tests the same value.
   */
  private int lastKeyCode;
  private static boolean transitionDone;
  /**
   * Command meaning toward player2 at the moment of the press: 4 when player1 is left of player2,
   * 3 otherwise.
   */
  private byte dashDirection;
  /**
   * Practice opponent action, passed to fight.commandPlayer2 on every update. The battle menu
   * cycles it through 0, 4 and 9 and shows it as the stand, jump or guard label.
   */
  public byte selectedAction;
  public int randomChoice;
  /**
   * Set to 31 when help is opened from the battle menu, so -7 on the help screen returns to the
   * fight instead of the main menu. resetSession clears it.
   */
  private byte returnScreen;
  private long frameTime;
  private long frameStart;
  /**
   * True while a knockout is shown in slow motion. case 31 sets it from the winner's team and
   * state. While it holds, the update runs only every third frame and the screen flashes white and
   * red.
   */
  private boolean specialTriggered = false;
  /**
   * Frame counter for the slow motion. It is not reset when the slow motion ends, so the next slow
   * motion starts from whatever value is left.
   */
  private byte specialCooldown = 0;
  private Player bgmPlayer;
  /**
   * Static so that the static playHitSound can reach them. Load tick 5 creates them when sound is
   * on, and the battle menu's sound toggle creates them or closes and nulls them.
   */
  private static Player hitSoundA;
  private static Player hitSoundB;
  /**
   * Sound flag. startBgm sets it, and the menu and battle toggles flip it. Hit sounds are created
   * at load time only when it is true.
   */
  public static boolean soundOn = false;
  private RecordStore saveStore;
  private String saveName;
  /**
   * Flips on each frame a flash is drawn, so flashes change colour frame by frame. The combo flash
   * and the knockout flash share it.
   */
  private boolean flashToggle = false;
  /**
   * Screen shake bookkeeping. When a frame shakes the camera, the unshaken centerX and anchorY are
   * kept in savedPlayerX and savedPlayerY and this goes false; the next frame restores those
   * values and sets it true again.
   */
  private boolean positionsSynced = true;
  private int savedPlayerX;
  private int savedPlayerY;
  private int barColorA;
  private int barColorB;
  private int barColorC;
  /**
   * Blink timer for tickPrompt. promptTicks counts up to promptMaxTicks, and the text is visible
   * once the count exceeds promptOnTicks. loadLogoImages sets the limits to 3 and 6.
   */
  private int promptTicks;
  private int promptOnTicks;
  private int promptMaxTicks;
  public boolean registered;
  public boolean purchased;
  public boolean trialExpired;
  private byte soundSetting;
  /**
   * Trial timer, started by the first confirm in the start-game submenu. While the game is neither
   * registered nor purchased, drawTrialCountdown shows adCountdown / 10 and lowers it each frame
   * outside loading, so 300 first shows as 30.
   */
  private boolean adTimerStarted = false;
  private int adCountdown = 300;
  private String[] purchasePromptLines;
  private String[] exitPromptLines;
  private Image exitLogo;

  /**
   * GameCanvas(false) keeps key events going to keyPressed and keyReleased, which all input here
   * relies on. The font is the plain system face at SIZE_SMALL, and its height drives
   * every line layout.
   */
  protected MainCanvas() {
    super(false);
    // Full screen gives the canvas the whole display for the fixed 240 by 320 layout.
    this.setFullScreenMode(true);
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.fontHeight = (byte) this.font.getHeight();
    // FightGame gets this canvas here, before initGame calls fight.init().
    this.fight = new FightGame(this);
    this.imageLoader = new ImageLoader();
  }

  /**
   * Must run before the first paint, because it creates backBuffer and backGraphics, which paint
   * and paintFrame use without checks. Order: fight.init, make sure the save record exists, read
   * it, reset counters, create the buffer and the splash images, then enter state 2.
   */
  public final void initGame() {
    this.fight.init();
    this.saveName = "GameData";
    this.saveStore = openSaveStore(this.saveName);
    if (this.saveStore != null)
      try {
        // a fresh store holds a single -1 byte until the defaults are written
        if (this.saveStore.getRecord(1)[0] == -1)
          createSaveRecord();
        this.saveStore.closeRecordStore();
      } catch (Exception exception) {}
    // If writing the defaults failed, record 1 is still the one-byte seed. The first readInt in
    // loadProgress then throws, and the three scores keep their starting value of -1.
    loadProgress();
    lastKey = 0;
    pendingAction = 0;
    frameCounter = 0;
    this.cursorX = 0;
    this.cursorY = 0;
    running = true;
    this.random = new Random();
    finalScore = 0;
    // Every coordinate in this class assumes this fixed 240 by 320 size, not the device's getWidth
    // and getHeight.
    this.backBuffer = Image.createImage(240, 320);
    this.backGraphics = this.backBuffer.getGraphics();
    this.backGraphics.setFont(this.font);
    loadSplashImages();
    // State 2 draws the two splash images loaded just above, so they must exist before this
    // switch.
    this.fight.setGameState((byte) 2);
  }

  /**
   * display is a public field this class never assigns, so it must be set from outside before this
   * is called.
   */
  public final void showDisplay() {
    this.display.setCurrent(this);
  }

  /**
   * Draws one frame into the back buffer and, for the timed screens, also advances them, so each
   * call is both a render and a game tick. The logo, intro, loading and battle screens change
   * state from here rather than from input.
   */
  private void paintFrame() {
    if (this.paused) {
      // The buffer is not cleared here, so the pause text sits on top of the last frame. Returning
      // early also holds the trial countdown while paused.
      drawTextSimple("暂停中，按确认键继续", 120, 90, 5696256);
      return;
    }
    // Each frame starts from black. This also wipes the soft-key labels that paint drew into the
    // buffer just before copying it.
    this.backGraphics.setColor(0);
    this.backGraphics.fillRect(0, 0, 240, 320);
    switch (FightGame.gameState) {
      // Logo sequence. Phases 0, 1 and 2 each show one logo on white for 16 frames (tick 0 to 15).
      // After that the logos are dropped, the intro is loaded and state 3 begins.
      case 1:
        if (this.fight.phase == 0) {
          this.backGraphics.setColor(16777215);
          this.backGraphics.fillRect(0, 0, 240, 320);
          drawImageAt(this.logoM, 0, 0);
        } else if (this.fight.phase == 1) {
          this.backGraphics.setColor(16777215);
          this.backGraphics.fillRect(0, 0, 240, 320);
          drawImageAt(this.logoS, 0, 0);
        } else if (this.fight.phase == 2) {
          this.backGraphics.setColor(16777215);
          this.backGraphics.fillRect(0, 0, 240, 320);
          drawImageAt(this.logoDm, 0, 0);
        }
        if (this.fight.phase < 3) {
          tickPrompt();
          if (this.fight.tick < 15) {
            this.fight.tick = (byte) (this.fight.tick + 1);
            break;
          }
          this.fight.tick = 0;
          if (this.fight.phase < 2) {
            this.fight.phase = (byte) (this.fight.phase + 1);
            break;
          }
          // Dropped before loadCgAssets so their memory can be reclaimed before the intro images
          // are created.
          this.logoDm = null;
          this.logoM = null;
          this.logoS = null;
          System.gc();
          loadCgAssets();
          this.fight.setGameState((byte) 3);
        }
        break;
      // Splash screen. The prompt image shows at once and the bottom image from tick 21 on.
      // keyPressed accepts keys only from that same tick, so the choice cannot be made before it
      // is shown.
      case 2:
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, 240, 320);
        this.backGraphics.drawImage(this.promptImage, 120 - this.promptImage.getWidth() / 2, 50, 0);
        if (this.fight.tick > 20) {
          this.backGraphics.drawImage(this.splashImage, 0, 320 - this.splashImage.getHeight(), 0);
          break;
        }
        this.fight.tick = (byte) (this.fight.tick + 1);
        break;
      // Intro. The album plays until it reports finished; then the background is shown with the
      // overlay and the blinking prompt. Any key leaves through keyPressed's state 3 branch.
      case 3: {
        if (!this.cgAlbum.finished) {
          this.cgAlbum.render(this.backGraphics);
        } else {
          drawImageAt(this.cgBackground, 0, 0);
          ImageSet imageSet = this.gradualScreen;
          Graphics graphics = this.backGraphics;
          // Each case draws the tile at the four 120 by 160 quadrant origins, adding copies offset
          // by one pixel at higher indices. Index 6 draws 20 tiles, 5 draws 16, 4 draws 12, 3
          // draws 8, and 2 and 1 draw 4. Because the index drops by one per frame, the overlay
          // thins out over six frames.
          switch (imageSet.index) {
            case 1:
              graphics.drawImage(imageSet.image, 0, 0, 0);
              graphics.drawImage(imageSet.image, 120, 0, 0);
              graphics.drawImage(imageSet.image, 0, 160, 0);
              graphics.drawImage(imageSet.image, 120, 160, 0);
              break;
            case 2:
              graphics.drawImage(imageSet.altImage, 0, 0, 0);
              graphics.drawImage(imageSet.altImage, 120, 0, 0);
              graphics.drawImage(imageSet.altImage, 0, 160, 0);
              graphics.drawImage(imageSet.altImage, 120, 160, 0);
              break;
            case 3:
              graphics.drawImage(imageSet.altImage, 1, -1, 0);
              graphics.drawImage(imageSet.altImage, 121, -1, 0);
              graphics.drawImage(imageSet.altImage, 1, 159, 0);
              graphics.drawImage(imageSet.altImage, 121, 159, 0);
              graphics.drawImage(imageSet.altImage, 0, 0, 0);
              graphics.drawImage(imageSet.altImage, 120, 0, 0);
              graphics.drawImage(imageSet.altImage, 0, 160, 0);
              graphics.drawImage(imageSet.altImage, 120, 160, 0);
              break;
            case 4:
              graphics.drawImage(imageSet.altImage, 1, 0, 0);
              graphics.drawImage(imageSet.altImage, 121, 0, 0);
              graphics.drawImage(imageSet.altImage, 1, 160, 0);
              graphics.drawImage(imageSet.altImage, 121, 160, 0);
              graphics.drawImage(imageSet.altImage, 1, -1, 0);
              graphics.drawImage(imageSet.altImage, 121, -1, 0);
              graphics.drawImage(imageSet.altImage, 1, 159, 0);
              graphics.drawImage(imageSet.altImage, 121, 159, 0);
              graphics.drawImage(imageSet.altImage, 0, 0, 0);
              graphics.drawImage(imageSet.altImage, 120, 0, 0);
              graphics.drawImage(imageSet.altImage, 0, 160, 0);
              graphics.drawImage(imageSet.altImage, 120, 160, 0);
              break;
            case 5:
              graphics.drawImage(imageSet.image, 0, -1, 0);
              graphics.drawImage(imageSet.image, 120, -1, 0);
              graphics.drawImage(imageSet.image, 0, 159, 0);
              graphics.drawImage(imageSet.image, 120, 159, 0);
              graphics.drawImage(imageSet.altImage, 1, 0, 0);
              graphics.drawImage(imageSet.altImage, 121, 0, 0);
              graphics.drawImage(imageSet.altImage, 1, 160, 0);
              graphics.drawImage(imageSet.altImage, 121, 160, 0);
              graphics.drawImage(imageSet.altImage, 1, -1, 0);
              graphics.drawImage(imageSet.altImage, 121, -1, 0);
              graphics.drawImage(imageSet.altImage, 1, 159, 0);
              graphics.drawImage(imageSet.altImage, 121, 159, 0);
              graphics.drawImage(imageSet.altImage, 0, 0, 0);
              graphics.drawImage(imageSet.altImage, 120, 0, 0);
              graphics.drawImage(imageSet.altImage, 0, 160, 0);
              graphics.drawImage(imageSet.altImage, 120, 160, 0);
              break;
            case 6:
              graphics.drawImage(imageSet.image, 0, 1, 0);
              graphics.drawImage(imageSet.image, 120, 1, 0);
              graphics.drawImage(imageSet.image, 0, 161, 0);
              graphics.drawImage(imageSet.image, 120, 161, 0);
              graphics.drawImage(imageSet.image, 0, -1, 0);
              graphics.drawImage(imageSet.image, 120, -1, 0);
              graphics.drawImage(imageSet.image, 0, 159, 0);
              graphics.drawImage(imageSet.image, 120, 159, 0);
              graphics.drawImage(imageSet.altImage, 1, 0, 0);
              graphics.drawImage(imageSet.altImage, 121, 0, 0);
              graphics.drawImage(imageSet.altImage, 1, 160, 0);
              graphics.drawImage(imageSet.altImage, 121, 160, 0);
              graphics.drawImage(imageSet.altImage, 1, -1, 0);
              graphics.drawImage(imageSet.altImage, 121, -1, 0);
              graphics.drawImage(imageSet.altImage, 1, 159, 0);
              graphics.drawImage(imageSet.altImage, 121, 159, 0);
              graphics.drawImage(imageSet.altImage, 0, 0, 0);
              graphics.drawImage(imageSet.altImage, 120, 0, 0);
              graphics.drawImage(imageSet.altImage, 0, 160, 0);
              graphics.drawImage(imageSet.altImage, 120, 160, 0);
              break;
            default:
              break;
          }
          // Counted down after drawing, so frames show indices 6, 5, 4, 3, 2 and 1, and then 0
          // from then on.
          imageSet.index--;
          if (imageSet.index < 0)
            imageSet.index = 0;
        }
        if (this.blinkVisible)
          drawOutlinedSimpleText("按任意键继续", 120, 266 - this.fontHeight / 2, 0, 16777215);
        this.slideOffset = (byte) (this.slideOffset + 6);
        if (this.slideOffset > 120)
          this.slideOffset = 120;
        tickPrompt();
        break;
      }
      // Score screen: the menu panel, the fighter set up by enterStage, a title, and one number
      // centred under it.
      case 5: {
        drawImageAt(this.menuPanel, 0, 0);
        this.actorAnimation.draw(this.backGraphics);
        String str = null;
        int score = 0;
        // Only arcade with isFinalScore shows finalScore. Versus and survival always show their
        // stored best, whatever isFinalScore is.
        switch (this.modeIndex) {
          case 0:
            if (!this.isFinalScore) {
              score = this.arcadeScore;
              str = "高分榜-街机";
              break;
            }
            score = finalScore;
            str = "高分榜-本轮得分";
            break;
          case 1:
            score = this.versusScore;
            str = "高分榜-对战";
            break;
          case 2:
            score = this.survivalScore;
            str = "高分榜-生存";
            break;
          default:
            break;
        }
        if (!this.isFinalScore) {
          drawOutlinedSimpleText(str, 120, this.font.getHeight(), 16777215, 0);
        } else {
          drawOutlinedSimpleText("恭喜通关,此次总分数", 120, this.font.getHeight(), 16777215, 0);
        }
        // Centred (align 1) three font heights down, with 1 px between digits.
        drawNumber(this.numberSheet, score, 120, this.font.getHeight() * 3, 1, 1);
        this.actorAnimation.tickAction(FightGame.player2);
        break;
      }
      case 11:
        drawMainMenu();
        break;
      case 21:
        drawRoleSelect();
        // In survival, player2's pick and the stage are rerolled to 0..4 on every frame this
        // screen shows. Confirm then rolls its own values in keyPressed.
        if (gameMode == 2) {
          this.randomTemp = Math.abs(this.random.nextInt() % 5);
          this.selectedRoleB = this.randomTemp;
          this.randomTemp = Math.abs(this.random.nextInt() % 5);
          this.selectedRoleC = this.randomTemp;
        }
        break;
      // finishLoading advances one tick per frame, so the bar drawn here shows the step that is
      // about to run.
      case 30:
        drawLoadingScreen();
        finishLoading();
        break;
      // Battle frame, in drawing order: camera and wall separation, optional shake, backdrop and
      // shadows, flashes, fighters, effects, guard spark, overlay, combo counters, win marks,
      // result panel, messages, HUD, tutorial text and battle menu. The knockout check and the
      // update itself come last.
      case 31: {
        // The camera and wall separation run on every battle frame, even while the menu is open.
        this.fight.updateCamera();
        FightGame.separateAtWalls();
        boolean shakeP1 = FightGame.player1.inRange;
        boolean shakeP2 = FightGame.player2.inRange;
        // skipFrame is the battle-menu flag. With the menu open the camera neither shakes nor
        // restores.
        if (!this.fight.skipFrame) {
          // While inRange stays true, the camera alternates between the shaken position and the
          // saved one on successive frames.
          if (!this.positionsSynced) {
            FightGame.stage.centerX = this.savedPlayerX;
            FightGame.stage.anchorY = this.savedPlayerY;
            FightGame.player1.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
            FightGame.player2.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
            this.positionsSynced = true;
          } else {
            this.savedPlayerX = FightGame.stage.centerX;
            this.savedPlayerY = FightGame.stage.anchorY;
            if (shakeP1 || shakeP2) {
              // screen shake: nudge the camera for one frame, restored on the next
              switch (Math.abs(this.random.nextInt() % 2)) {
                case 0:
                  // Mode 3 on either player shakes the camera horizontally; otherwise mode 8
                  // shakes it vertically. Either shift is 2 px in a random direction. With neither
                  // mode the camera stays put, but positions are still reset and the restore frame
                  // still follows.
                  if (FightGame.player1.mode == 3 || FightGame.player2.mode == 3) {
                    FightGame.stage.centerX = FightGame.stage.centerX - 2;
                  } else if (FightGame.player1.mode == 8 || FightGame.player2.mode == 8) {
                    FightGame.stage.anchorY = FightGame.stage.anchorY - 2;
                  }
                  break;
                case 1:
                  if (FightGame.player1.mode == 3 || FightGame.player2.mode == 3) {
                    FightGame.stage.centerX = FightGame.stage.centerX + 2;
                  } else if (FightGame.player1.mode == 8 || FightGame.player2.mode == 8) {
                    FightGame.stage.anchorY = FightGame.stage.anchorY + 2;
                  }
                  break;
                default:
                  break;
              }
              FightGame.player1.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
              FightGame.player2.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
              this.positionsSynced = false;
            }
          }
        }
        // While either player is in mode 21, the backdrop and shadows are skipped and the fighters
        // are drawn over the black clear.
        if (FightGame.player1.mode != 21 && FightGame.player2.mode != 21) {
          // When stage.buffer is null, queueStageActors reloads the stage image and sets buffer,
          // so the backdrop comes back on the next frame.
          if (FightGame.stage.buffer != null) {
            FightGame.stage.offsetX = -FightGame.stage.centerX;
            FightGame.stage.offsetY = -FightGame.stage.anchorY;
            // the backdrop is drawn as is and mirrored to its right
            this.backGraphics.drawImage(FightGame.stage.buffer, FightGame.stage.offsetX, FightGame.stage.offsetY, 0);
            this.backGraphics.drawRegion(FightGame.stage.buffer, 0, 0, FightGame.stage.buffer.getWidth(), FightGame.stage.buffer.getHeight(), Sprite.TRANS_MIRROR, FightGame.stage.offsetX + FightGame.stage.buffer.getWidth(), FightGame.stage.offsetY, 0);
          } else {
            queueStageActors(FightGame.stage.type);
          }
          // Shadows sit at groundY under each fighter's world x. Each is centred there and raised
          // 3 px beyond half its height. adjustX and adjustY turn world coordinates into screen
          // coordinates.
          drawImageAt(this.shadowImage, FightGame.stage.adjustX(FightGame.xPlayer1 - this.shadowImage.getWidth() / 2), FightGame.stage.adjustY(FightGame.groundY - this.shadowImage.getHeight() / 2 - 3));
          drawImageAt(this.shadowImage, FightGame.stage.adjustX(FightGame.xPlayer2 - this.shadowImage.getWidth() / 2), FightGame.stage.adjustY(FightGame.groundY - this.shadowImage.getHeight() / 2 - 3));
        }
        // Combo flash. While either player is in a combo and no slow-motion knockout runs, the
        // whole screen is filled black or red on alternate frames. This hides the backdrop but not
        // the fighters, which are drawn afterwards.
        if ((FightGame.player1.inCombo || FightGame.player2.inCombo) && !this.specialTriggered && FightGame.stage.buffer != null && !this.fight.skipFrame)
          if (this.flashToggle) {
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(0, 0, 240, 320);
            this.flashToggle = false;
          } else {
            this.backGraphics.setColor(16711680);
            this.backGraphics.fillRect(0, 0, 240, 320);
            this.flashToggle = true;
          }
        // Knockout flash, white or red on alternate frames while the slow-motion knockout runs.
        // Its terms are those of the knockout check below, plus specialTriggered and the stage
        // buffer.
        if ((FightGame.player1.dying || FightGame.player2.dying) && this.specialTriggered && !FightGame.transitioning && FightGame.gameState == 31 && !this.fight.skipFrame && (!FightGame.paused || (FightGame.player1.energy == 0 && FightGame.player1.mode != 99)) && FightGame.stage.buffer != null && !this.fight.skipFrame)
          if (this.flashToggle) {
            this.backGraphics.setColor(16777215);
            this.backGraphics.fillRect(0, 0, 240, 320);
            this.flashToggle = false;
          } else {
            this.backGraphics.setColor(16711680);
            this.backGraphics.fillRect(0, 0, 240, 320);
            this.flashToggle = true;
          }
        // The attacker is drawn second, so it appears on top of the other fighter.
        if (FightGame.attackerIsPlayer1) {
          FightGame.player2.draw(this.backGraphics);
          FightGame.player1.draw(this.backGraphics);
        } else {
          FightGame.player1.draw(this.backGraphics);
          FightGame.player2.draw(this.backGraphics);
        }
        // Each effect is drawn, and animated in tickPromptAndReset, only while its done flag is
        // true. releaseRoleSprite clears the flags of effects 2 and 3.
        if (FightGame.effect2.done)
          FightGame.effect2.draw(this.backGraphics);
        if (FightGame.effect3.done)
          FightGame.effect3.draw(this.backGraphics);
        if (FightGame.effect1.done)
          FightGame.effect1.draw(this.backGraphics);
        // The guard spark covers mode 18, steps 1 to 8. The sheet holds eight 45 px frames, step 1
        // drawing the first. Transforms 4 and 5 include a quarter turn, which swaps width and
        // height, so the drawn strip is sparkSheet.getHeight() wide and 45 high, matching the
        // clip, which is reset to the full screen afterwards.
        if ((FightGame.player1.guarding && FightGame.player1.stepIndex > 0 && FightGame.player1.stepIndex < 9 && FightGame.player1.mode == 18) || (FightGame.player2.guarding && FightGame.player2.stepIndex > 0 && FightGame.player2.stepIndex < 9 && FightGame.player2.mode == 18)) {
          this.backGraphics.setClip(0, FightGame.stage.adjustY(FightGame.groundY) - 55, this.sparkSheet.getHeight(), 45);
          if (FightGame.player1.guarding && FightGame.player1.stepIndex > 0 && FightGame.player1.stepIndex < 9 && FightGame.player1.mode == 18)
            if (FightGame.xPlayer1 < FightGame.xPlayer2) {
              this.backGraphics.drawRegion(this.sparkSheet, 0 + 45 * (FightGame.player1.stepIndex - 1), 0, this.sparkSheet.getWidth() / 8, this.sparkSheet.getHeight(), Sprite.TRANS_MIRROR_ROT270, 0, FightGame.stage.adjustY(FightGame.groundY) - 55, 0);
            } else {
              this.backGraphics.drawRegion(this.sparkSheet, 0 + 45 * (FightGame.player1.stepIndex - 1), 0, this.sparkSheet.getWidth() / 8, this.sparkSheet.getHeight(), Sprite.TRANS_ROT90, 0 - (this.sparkSheet.getHeight() - 240), FightGame.stage.adjustY(FightGame.groundY) - 55, 0);
            }
          if (FightGame.player2.guarding && FightGame.player2.stepIndex > 0 && FightGame.player2.stepIndex < 9 && FightGame.player2.mode == 18)
            if (FightGame.xPlayer1 < FightGame.xPlayer2) {
              this.backGraphics.drawRegion(this.sparkSheet, 0 + 45 * (FightGame.player2.stepIndex - 1), 0, this.sparkSheet.getWidth() / 8, this.sparkSheet.getHeight(), Sprite.TRANS_MIRROR_ROT270, 0, FightGame.stage.adjustY(FightGame.groundY) - 55, 0);
            } else {
              this.backGraphics.drawRegion(this.sparkSheet, 0 + 45 * (FightGame.player2.stepIndex - 1), 0, this.sparkSheet.getWidth() / 8, this.sparkSheet.getHeight(), Sprite.TRANS_ROT90, 0 - (this.sparkSheet.getHeight() - 240), FightGame.stage.adjustY(FightGame.groundY) - 55, 0);
            }
          this.backGraphics.setClip(0, 0, 240, 320);
        }
        if (FightGame.effect5.done)
          FightGame.effect5.draw(this.backGraphics);
        if (FightGame.effect4.done)
          FightGame.effect4.draw(this.backGraphics);
        // Per-team indicator above each fighter, either an icon or a small gauge, chosen from the
        // team's flag and stunTimer.
        drawSpecialEffect(FightGame.player1);
        drawSpecialEffect(FightGame.player2);
        // Shown only while the player stays in mode 21; each frame it is shown uses up one tick of
        // its counter.
        if (FightGame.player1.mode == 21 && nameplateTicksA != 0) {
          drawNameplate(FightGame.player1);
          nameplateTicksA = (byte) (nameplateTicksA - 1);
        }
        if (FightGame.player2.mode == 21 && nameplateTicksB != 0) {
          drawNameplate(FightGame.player2);
          nameplateTicksB = (byte) (nameplateTicksB - 1);
        }
        // Foreground overlay and its mirror, drawn over the fighters on stages that set one in
        // finishLoading. It is skipped during the slow-motion knockout: this test negates the
        // flash test's terms, apart from transitioning and the buffer check.
        if (((!FightGame.player1.dying && !FightGame.player2.dying) || !this.specialTriggered || FightGame.gameState != 31 || this.fight.skipFrame || (FightGame.paused && (FightGame.player1.energy != 0 || FightGame.player1.mode == 99))) && FightGame.stage.active) {
          if (FightGame.stage.overlay != null) {
            this.backGraphics.drawImage(FightGame.stage.overlay, FightGame.stage.offsetX, FightGame.stage.adjustY(FightGame.stage.overlayY), 0);
            this.backGraphics.drawRegion(FightGame.stage.overlay, 0, 0, FightGame.stage.overlay.getWidth(), FightGame.stage.overlay.getHeight(), Sprite.TRANS_MIRROR, FightGame.stage.offsetX + FightGame.stage.overlay.getWidth(), FightGame.stage.adjustY(FightGame.stage.overlayY), 0);
          }
        }
        // Combo counts above 1 are drawn. player1's number is left-aligned right after the hit
        // word at the left edge; player2's is right-aligned to end 3 px before the hit word at the
        // right edge.
        if (FightGame.player1.comboCount > 1) {
          drawNumber(this.numberSheet, FightGame.player1.comboCount, this.hitWord.getWidth() + 3, 80, 0, 0);
          drawImageAt(this.hitWord, 0, 80);
        }
        if (FightGame.player2.comboCount > 1) {
          drawNumber(this.numberSheet, FightGame.player2.comboCount, 240 - this.hitWord.getWidth() - 3, 80, 0, 2);
          drawImageAt(this.hitWord, 240 - this.hitWord.getWidth(), 80);
        }
        // player1's marks start at x 53 and add x 64; player2's start at x 180 and add x 169. A
        // second mark therefore sits nearer the timer.
        switch (gameMode) {
          case 0:
          case 1:
            // Round-win marks for arcade and versus: one or two winMark images per side.
            if (this.fight.scoreP1 == 1) {
              drawImageAt(this.winMark, 53, 17);
            } else if (this.fight.scoreP1 == 2) {
              drawImageAt(this.winMark, 53, 17);
              drawImageAt(this.winMark, 64, 17);
            }
            if (this.fight.scoreP2 == 1) {
              drawImageAt(this.winMark, 180, 17);
              break;
            }
            if (this.fight.scoreP2 == 2) {
              drawImageAt(this.winMark, 169, 17);
              drawImageAt(this.winMark, 180, 17);
            }
            break;
          default:
            break;
        }
        // Result panel, shown while transitioning and not yet paused. Its glyph images are loaded
        // on first use, and each row is right-aligned to x 107. Rows: roundTime × 10, player1's
        // energy, peakScore × 100, 1000 if player2 is flagged, 3000 at full energy, then
        // finalScore. For example, roundTime 45 shows 450.
        if (FightGame.transitioning && !FightGame.paused) {
          if (this.scoreWords == null)
            this.imageLoader.loadImages((byte) 25);
          if (this.numberGlyphs == null)
            this.imageLoader.loadImages((byte) 26);
          drawImageAt(this.scoreWords, 62, 91);
          drawNumber(this.numberGlyphs, FightGame.roundTime * 10, 107, 91, 2, 0);
          drawNumber(this.numberGlyphs, FightGame.player1.energy, 107, 107, 2, 0);
          drawNumber(this.numberGlyphs, FightGame.player1.peakScore * 100, 107, 123, 2, 0);
          if (FightGame.player2.flagged) {
            drawNumber(this.numberGlyphs, 1000, 107, 139, 2, 0);
          } else {
            drawNumber(this.numberGlyphs, 0, 107, 139, 2, 0);
          }
          if (FightGame.player1.energy == FightGame.player1.maxEnergy) {
            drawNumber(this.numberGlyphs, 3000, 107, 155, 2, 0);
          } else {
            drawNumber(this.numberGlyphs, 0, 107, 155, 2, 0);
          }
          drawNumber(this.numberGlyphs, finalScore, 107, 179, 2, 0);
        }
        // The texts below are hidden while the battle menu is open.
        if (!this.fight.skipFrame) {
          if (gameMode != 3) {
            // During the intro, one text shows while framesLeft is below stage.maxScroll and
            // another on the frame it equals maxScroll. Both add the skip hint, and a key press
            // skips the intro (see keyPressed).
            if (FightGame.roundActive && this.fight.framesLeft < FightGame.stage.maxScroll) {
              drawOutlinedSimpleText("准备", 120, 160, 16777215, 0);
              drawOutlinedSimpleText("*按任意键跳过*", 120, 190, 16777215, 0);
            } else if (FightGame.roundActive && this.fight.framesLeft == FightGame.stage.maxScroll) {
              drawOutlinedSimpleText("开始", 120, 160, 16777215, 0);
              drawOutlinedSimpleText("*按任意键跳过*", 120, 190, 16777215, 0);
            }
          } else if (FightGame.roundActive) {
            drawOutlinedSimpleText("欢迎来到操作演示模式", 120, 160, 16777215, 0);
            drawOutlinedSimpleText("*按任意键跳过*", 120, 190, 16777215, 0);
          }
          // Round-over messages. In arcade and versus, player1 at 2 wins with player2 below 2 gets
          // the next-opponent message, and player2 at 2 with player1 below 2 gets the two
          // game-over lines. In survival, the next-opponent message shows while carriedEnergy is
          // above 0.
          if (FightGame.paused)
            switch (gameMode) {
              case 0:
              case 1:
                if (this.fight.scoreP1 == 2 && this.fight.scoreP2 < 2) {
                  // extractSection on the literal strips the [Explain] tag and the !! end mark, so
                  // only the message is wrapped to 220 px and centred from y 165.
                  String[] lines = wrapText(extractSection("[Explain]  胜利,挑战下一个对手!!", "[Explain]", "!!", 0), this.font, 220);
                  for (int i = 0; i < lines.length; i++) {
                    int lineY = 165 + this.font.getHeight() * i;
                    if (lineY > 0 - this.fontHeight && lineY < 320 + this.fontHeight)
                      drawOutlinedSimpleText(lines[i], 120, lineY, 16777215, 0);
                  }
                  break;
                }
                if (this.fight.scoreP1 < 2 && this.fight.scoreP2 == 2) {
                  drawOutlinedSimpleText("游戏结束", 120, 160, 16777215, 0);
                  drawOutlinedSimpleText("这局你输了", 120, 160 + this.font.getHeight(), 16777215, 0);
                }
                break;
              case 2:
                if (this.carriedEnergy > 0) {
                  String[] lines = wrapText(extractSection("[Explain]  胜利,挑战下一个对手!!", "[Explain]", "!!", 0), this.font, 220);
                  for (int i = 0; i < lines.length; i++) {
                    int lineY = 165 + this.font.getHeight() * i;
                    if (lineY > 0 - this.fontHeight && lineY < 320 + this.fontHeight)
                      drawOutlinedSimpleText(lines[i], 120, lineY, 16777215, 0);
                  }
                  break;
                }
                drawOutlinedSimpleText("游戏结束", 120, 160, 16777215, 0);
                break;
              default:
                break;
            }
        }
        // HUD: the left half as drawn, then player1's bars, then the same image mirrored at x 168
        // for the right half, then player2's bars. drawBars draws only for 0 and 1, so
        // fight.secondaryIndex must be 1 for player2's bars to appear.
        drawImageAt(this.hudBar, 0, 0);
        drawBars((byte) 0);
        this.backGraphics.drawRegion(this.hudBar, 0, 0, this.hudBar.getWidth(), this.hudBar.getHeight(), Sprite.TRANS_MIRROR, 168, 0, 0);
        drawBars(this.fight.secondaryIndex);
        // Round timer, shown as roundTime / 10 centred at the top; for example, 595 shows 59.
        // Tutorial and practice show no timer, and tickPromptAndReset does not count it down for
        // them.
        if (gameMode != 9 && gameMode != 3)
          drawNumber(this.timerDigits, FightGame.roundTime / 10, 120, 0, 0, 1);
        // Tutorial text appears only after the intro ends and while the menu is closed.
        if (gameMode == 3 && !FightGame.roundActive && !this.fight.skipFrame) {
          if (this.delayTicks <= 0) {
            // With no pause pending, the current page's section is drawn from y 85. During the
            // 15-update pause after a page is cleared, the [Fin] section shows instead.
            if (this.helpPage == 0 && this.runLines != null)
              for (int i = 0; i < this.runLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.runLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 1 && this.backLines != null)
              for (int i = 0; i < this.backLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.backLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 2 && this.jumpLines != null)
              for (int i = 0; i < this.jumpLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.jumpLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 3 && this.attackLines != null)
              for (int i = 0; i < this.attackLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.attackLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 4 && this.runAttackLines != null)
              for (int i = 0; i < this.runAttackLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.runAttackLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 5 && this.otherLines != null)
              for (int i = 0; i < this.otherLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.otherLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 6 && this.defenseLines != null)
              for (int i = 0; i < this.defenseLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.defenseLines[i], 120, lineY, 16777215, 0);
              }
            if (this.helpPage == 7 && this.skillLines != null)
              for (int i = 0; i < this.skillLines.length; i++) {
                int lineY = 85 + this.font.getHeight() * i;
                if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                  drawOutlinedSimpleText(this.skillLines[i], 120, lineY, 16777215, 0);
              }
          } else if (this.finLines != null) {
            for (int i = 0; i < this.finLines.length; i++) {
              int lineY = 85 + this.font.getHeight() * i;
              if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
                drawOutlinedSimpleText(this.finLines[i], 120, lineY, 16777215, 0);
            }
          }
        }
        // Battle menu, drawn while skipFrame is set. The highlighted row is red and the others
        // white. The four-row list is used in normal modes and the six-row list in practice,
        // matching the row limits in keyPressed.
        if (this.fight.skipFrame) {
          String str = soundOn ? "开" : "关";
          if (!this.inHelpMode) {
            switch (this.subMenuRow) {
              case 0:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + this.font.getHeight(), 0, 16777215);
                break;
              case 1:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 - this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("游戏帮助", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + this.font.getHeight(), 0, 16777215);
                break;
              case 2:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160, 0, 16711680);
                drawOutlinedSimpleText("回到封面", 120, 160 + this.font.getHeight(), 0, 16777215);
                break;
              case 3:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + this.font.getHeight(), 0, 16711680);
                break;
              default:
                break;
            }
          } else {
            // Label for selectedAction 0, 4 or 9, the three values the practice menu cycles
            // through.
            String actionName = null;
            if (this.selectedAction == 0) {
              actionName = "站";
            } else if (this.selectedAction == 4) {
              actionName = "跳";
            } else if (this.selectedAction == 9) {
              actionName = "防";
            }
            switch (this.subMenuRow) {
              case 0:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16777215);
                break;
              case 1:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16777215);
                break;
              case 2:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16711680);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16777215);
                break;
              case 3:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16777215);
                break;
              case 4:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16711680);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16777215);
                break;
              case 5:
                drawOutlinedSimpleText("返回游戏", 120, 160 - 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("人物复位", 120, 160 - this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("对手<" + actionName + ">", 120, 160, 0, 16777215);
                drawOutlinedSimpleText("声音<" + str + ">", 120, 160 + this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("游戏帮助", 120, 160 + 2 * this.font.getHeight(), 0, 16777215);
                drawOutlinedSimpleText("回到封面", 120, 160 + 3 * this.font.getHeight(), 0, 16711680);
                break;
              default:
                break;
            }
          }
        }
        // Knockout check. It applies while a player is dying, outside the result panel and menu,
        // and when either the round is not paused or player1 is out of energy and not in mode 99.
        // The winner's team decides when slow motion starts. Teams 1 to 3 start it at once. Teams
        // 0 and 4 start it once their mode 21 move passes step 35 or 10 respectively, or as soon
        // as they are not in mode 21. Otherwise the flag is cleared.
        if ((FightGame.player1.dying || FightGame.player2.dying) && !FightGame.transitioning && FightGame.gameState == 31 && !this.fight.skipFrame && (!FightGame.paused || (FightGame.player1.energy == 0 && FightGame.player1.mode != 99))) {
          if (FightGame.player2.dying)
            switch (FightGame.player1.team) {
              case 0:
                if (FightGame.player1.mode == 21 && FightGame.player1.stepIndex > 35)
                  this.specialTriggered = true;
                if (FightGame.player1.mode != 21)
                  this.specialTriggered = true;
                break;
              case 1:
                this.specialTriggered = true;
                break;
              case 2:
                this.specialTriggered = true;
                break;
              case 3:
                this.specialTriggered = true;
                break;
              case 4:
                if (FightGame.player1.mode == 21 && FightGame.player1.stepIndex > 10)
                  this.specialTriggered = true;
                if (FightGame.player1.mode != 21)
                  this.specialTriggered = true;
                break;
              default:
                break;
            }
          if (FightGame.player1.dying)
            switch (FightGame.player2.team) {
              case 0:
                if (FightGame.player2.mode == 21 && FightGame.player2.stepIndex > 35)
                  this.specialTriggered = true;
                if (FightGame.player2.mode != 21)
                  this.specialTriggered = true;
                break;
              case 1:
                this.specialTriggered = true;
                break;
              case 2:
                this.specialTriggered = true;
                break;
              case 3:
                this.specialTriggered = true;
                break;
              case 4:
                if (FightGame.player2.mode == 21 && FightGame.player2.stepIndex > 10)
                  this.specialTriggered = true;
                if (FightGame.player2.mode != 21)
                  this.specialTriggered = true;
                break;
              default:
                break;
            }
        } else {
          this.specialTriggered = false;
        }
        // the finishing blow runs in slow motion: one update every few frames
        if (this.specialTriggered) {
          // Traced from 0: on frames where the counter is 0, 1 or 2 it only counts. At 3 the
          // update runs and the counter restarts at 1, so from then on one frame in three is
          // updated.
          if (this.specialCooldown > 2) {
            tickPromptAndReset();
            this.specialCooldown = 0;
          }
          this.specialCooldown = (byte) (this.specialCooldown + 1);
          break;
        }
        tickPromptAndReset();
        break;
      }
      case 41:
      case 42:
        drawHelpScreen();
        break;
      case 110:
        drawPurchasePrompt();
        break;
      case 111:
        drawExitPrompt();
        break;
      case 112:
        drawImageAt(this.exitLogo, 0, 0);
        drawOutlinedSimpleText("更多精彩游戏，", 120, 160 - this.font.getHeight() / 2 - (this
            .font.getHeight() + 5), 6710886, 16777215);
        drawOutlinedSimpleText("尽在游戏频道。", 120, 160 - this.font
            .getHeight() / 2, 6710886, 16777215);
        drawOutlinedSimpleText("wap.gamechannel.example", 120, 160 - this
            .font.getHeight() / 2 + this.font.getHeight() + 5, 6710886, 16777215);
        drawOutlinedText("确定", 0, 320 - this.font.getHeight(), 6710886, 16777215);
        drawOutlinedTextAlt("退出", 240, 320 - this.font.getHeight(), 6710886, 16777215);
        break;
      default:
        break;
    }
    drawTrialCountdown();
  }

  /**
   * The battle update for one frame: readiness, tutorial progress, input cut at knockout, the
   * round timer, both fighters' actions, the AI or practice command, effects, intro scroll,
   * round-end handling and animPhase. case 31 calls it every frame, or every third frame during a
   * slow-motion knockout.
   */
  private void tickPromptAndReset() {
    // Each fighter is made ready once the other is out of mode 21. Nothing in this method sets
    // ready back to false.
    if (FightGame.player1.mode != 21)
      FightGame.player2.ready = true;
    if (FightGame.player2.mode != 21)
      FightGame.player1.ready = true;
    // The tutorial keeps both fighters going: player2 is refilled when below half energy, and
    // player1's guard is held at its maximum, so neither runs low during the lessons.
    if (gameMode == 3) {
      if (FightGame.player2.energy < FightGame.player2.maxEnergy / 2)
        FightGame.player2.energy = FightGame.player2.maxEnergy;
      FightGame.player1.guard = FightGame.player1.maxGuard;
      // Pages match the text sections drawn for them. [Run] waits for mode 2, [Back] for 7, [Jump]
      // for 4, [Attack] for 15, [RunAttack] for 10, [Other] for 18, [Defense] for 9 and [Skill]
      // for 21. Every advance except the one from the [Skill] page starts the 15-update pause.
      if (this.delayTicks <= 0) {
        // each tutorial page advances once the player performs its move
        switch (this.helpPage) {
          case 0:
            if (FightGame.player1.mode == 2) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 1:
            if (FightGame.player1.mode == 7) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 2:
            if (FightGame.player1.mode == 4) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 3:
            if (FightGame.player1.mode == 15) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 4:
            if (FightGame.player1.mode == 10) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 5:
            if (FightGame.player1.mode == 18) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          // On the [Defense] page, player2 attacks whenever it is idle, giving player1 something
          // to guard against. Reaching mode 9 returns player2 to state 0 and frees it.
          case 6:
            if (!FightGame.player2.busy)
              FightGame.player2.startAttack();
            if (FightGame.player1.mode == 9) {
              FightGame.player2.setState((byte) 0);
              FightGame.player2.busy = false;
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          case 7:
            if (FightGame.player1.mode == 21)
              this.helpPage = (byte) (this.helpPage + 1);
            break;
          // Page 8 has no text. It waits for player1's mode 21 move to end before the final pause.
          case 8:
            if (FightGame.player1.mode != 21) {
              this.helpPage = (byte) (this.helpPage + 1);
              this.delayTicks = 15;
            }
            break;
          // After the final pause the demo ends: battle resources are released, the menu images
          // are loaded, and the main menu is shown.
          case 9:
            resetSession();
            prepareBattle();
            this.fight.setGameState((byte) 11);
            break;
          default:
            break;
        }
      } else {
        this.delayTicks = (byte) (this.delayTicks - 1);
      }
    }
    // With either fighter out of energy, both move commands are cleared on every update, so held
    // keys stop moving them.
    if (FightGame.player1.energy == 0 || FightGame.player2.energy == 0) {
      FightGame.player1.setMoveCommand((byte) 0);
      FightGame.player2.setMoveCommand((byte) 0);
    }
    // The timer runs only during live play of timed modes. It does not run in the menu, the intro,
    // round end or the result panel, nor in tutorial or practice, and it stops once below 0.
    if (!this.fight.skipFrame && !FightGame.roundActive && !FightGame.paused && gameMode != 9 && gameMode != 3 && !FightGame.transitioning && FightGame.roundTime > -1) {
      // The outcome is decided on the update that takes the timer to 0. If player1 is behind on
      // energy, the round ends paused (round-end handling); a tie or a lead goes to the result
      // panel. Example: 1 becomes 0 with the decision, then -1, after which the guard above stops
      // the count.
      if (FightGame.roundTime - 1 == 0)
        if (FightGame.player1.energy < FightGame.player2.energy) {
          FightGame.paused = true;
        } else {
          FightGame.transitioning = true;
        }
      FightGame.roundTime--;
    }
    if (!this.fight.skipFrame) {
      if (FightGame.player1.ready) {
        FightGame.player1.tickAction(FightGame.player2);
        // After a dash key is released, endRound keeps a mode 2 move going for a few updates.
        // choice rises by one each update, and once above 5 the command is cleared and player1
        // returns to state 0. If player1 leaves mode 2 first, endRound is cleared at once.
        if (this.fight.endRound) {
          if (FightGame.player1.mode != 2) {
            this.fight.endRound = false;
            this.fight.choice = 0;
          }
          this.fight.choice = (byte) (this.fight.choice + 1);
          if (this.fight.choice > 5) {
            this.fight.endRound = false;
            this.fight.choice = 0;
            FightGame.player1.moveCommand = 0;
            FightGame.player1.setState((byte) 0);
          }
          FightGame.player1.counterBounce(FightGame.player2);
        }
        // Movement from modes 0, 1 or 9. If player2 is in one of modes 10 to 16 and player1 holds
        // the direction away from it (3 when left of player2, 4 when right), player1 enters mode
        // 9, the mode the [Defense] page waits for. Otherwise the move command is applied.
        if (FightGame.player1.moveCommand != 0 && (FightGame.player1.mode == 0 || FightGame.player1.mode == 1 || FightGame.player1.mode == 9))
          if (FightGame.player2.mode == 11 || FightGame.player2.mode == 12 || FightGame.player2.mode == 13 || FightGame.player2.mode == 14 || FightGame.player2.mode == 15 || FightGame.player2.mode == 16 || FightGame.player2.mode == 10) {
            if ((FightGame.xPlayer1 < FightGame.xPlayer2 && FightGame.player1.moveCommand == 3) || (FightGame.xPlayer1 > FightGame.xPlayer2 && FightGame.player1.moveCommand == 4)) {
              FightGame.player1.setState((byte) 9);
            } else {
              FightGame.player1.setMoveCommand(FightGame.player1.moveCommand);
              FightGame.player1.bounceBack(FightGame.player2);
            }
          } else {
            FightGame.player1.setMoveCommand(FightGame.player1.moveCommand);
            FightGame.player1.bounceBack(FightGame.player2);
          }
        // A mode 2 move still holding a command is bounced against player2 here, unless endRound
        // is already handling it above.
        if (FightGame.player1.moveCommand != 0 && FightGame.player1.mode == 2 && !this.fight.endRound)
          FightGame.player1.counterBounce(FightGame.player2);
      }
      // Only in mode 1 is player2 bounced for a held command; its other modes are left to
      // tickAction.
      if (FightGame.player2.ready) {
        FightGame.player2.tickAction(FightGame.player1);
        if (FightGame.player2.moveCommand != 0 && FightGame.player2.mode == 1)
          FightGame.player2.bounceBack(FightGame.player1);
      }
      // The AI acts only during live play, with player2 ready and not busy. In practice the
      // opponent instead repeats selectedAction on every update.
      if (!this.inHelpMode) {
        if (FightGame.player2.ready && FightGame.aiEnabled && !FightGame.player2.busy && !FightGame.roundActive && !this.fight.skipFrame && !FightGame.paused && !FightGame.transitioning)
          this.fight.updateAi();
      } else {
        this.fight.commandPlayer2(this.selectedAction);
      }
      if (FightGame.effect1.done)
        FightGame.effect1.animate();
      if (FightGame.effect2.done)
        FightGame.effect2.animate();
      if (FightGame.effect3.done)
        FightGame.effect3.animate();
      if (FightGame.effect4.done)
        FightGame.effect4.animate();
      if (FightGame.effect5.done)
        FightGame.effect5.animate();
      // Intro scrolling runs while roundActive is set and round-end handling while paused is set;
      // both are done in FightGame.
      if (FightGame.roundActive)
        this.fight.scrollIn();
      if (FightGame.paused)
        this.fight.updateRoundEnd();
      this.animPhase = (byte) (this.animPhase + 1);
      if (this.animPhase > 6)
        this.animPhase = 0;
    }
  }

  /**
   * Spreads battle loading over frames. State 30 calls this once per frame, and fight.tick counts
   * 0 to 29, with work on ticks 0, 5, 10, 15, 20 and 25. At tick 30 the loading-screen images are
   * released and the battle starts. drawLoadingScreen's bar follows the same five-tick steps.
   */
  private void finishLoading() {
    // Cleared on every loading frame, so the battle does not open on the result panel of the
    // previous one.
    FightGame.transitioning = false;
    if (this.fight.tick < 30) {
      switch (this.fight.tick) {
        case 0: {
          byte stage = this.roleIndexC;
          System.gc();
          // The stage type chooses image group 40 + type. Types 1, 3 and 4 also load a floor group
          // (46 or 47) and set it as the overlay: at y 223 for type 1, and bottom-aligned for 3
          // and 4. setup's last argument is true exactly for those three types.
          switch (stage) {
            case 0:
              this.imageLoader.loadImages((byte) 40);
              FightGame.stage.setup(this.stageMap, 0, (byte) 0, false);
              break;
            case 1:
              this.imageLoader.loadImages((byte) 41);
              this.imageLoader.loadImages((byte) 46);
              FightGame.stage.setup(this.stageMap, 0, (byte) 1, true);
              FightGame.stage.setOverlay(this.floorImage, 223);
              break;
            case 2:
              this.imageLoader.loadImages((byte) 42);
              FightGame.stage.setup(this.stageMap, 0, (byte) 2, false);
              break;
            case 3:
              this.imageLoader.loadImages((byte) 43);
              this.imageLoader.loadImages((byte) 47);
              FightGame.stage.setup(this.stageMap, 0, (byte) 3, true);
              FightGame.stage.setOverlay(this.floorImage, 320 - this.floorImage.getHeight());
              break;
            case 4:
              this.imageLoader.loadImages((byte) 44);
              this.imageLoader.loadImages((byte) 47);
              FightGame.stage.setup(this.stageMap, 0, (byte) 4, true);
              FightGame.stage.setOverlay(this.floorImage, 320 - this.floorImage.getHeight());
              break;
            case 5:
              this.imageLoader.loadImages((byte) 45);
              FightGame.stage.setup(this.stageMap, 0, (byte) 5, false);
              break;
            default:
              break;
          }
          // Group 20 loads for every stage, after the stage's own group.
          this.imageLoader.loadImages((byte) 20);
          break;
        }
        case 5:
          // Hit sounds are created only with sound on, closing the last ones. A failure leaves one
          // null or closed, which playHitSound tolerates.
          if (soundOn)
            try {
              if (hitSoundA != null)
                hitSoundA.close();
              if (hitSoundB != null)
                hitSoundB.close();
              hitSoundA = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit1.wav"), "audio/x-wav");
              hitSoundA.prefetch();
              hitSoundA.setLoopCount(1);
              hitSoundB = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit2.wav"), "audio/x-wav");
              hitSoundB.prefetch();
              hitSoundB.setLoopCount(1);
            } catch (Exception exception) {}
          // animPhase restarts so the guard-bar flicker begins at phase 0 in each battle.
          this.animPhase = 0;
          this.imageLoader.loadImages((byte) 21);
          this.imageLoader.loadImages((byte) 22);
          this.imageLoader.loadImages((byte) 23);
          this.imageLoader.loadImages((byte) 24);
          this.imageLoader.loadImages((byte) 27);
          break;
        case 10:
          // Tick 10 loads player1's sprite group (80 + role) and its per-role group (85 + role).
          // Tick 15 does the same for player2 with 90 + role. Role 2 also pulls in effect group 50
          // through queueRoleSprite.
          queueRoleSprite(this.roleIndexA);
          switch (this.roleIndexA) {
            case 0:
              this.imageLoader.loadImages((byte) 85);
              break;
            case 1:
              this.imageLoader.loadImages((byte) 86);
              break;
            case 2:
              this.imageLoader.loadImages((byte) 87);
              break;
            case 3:
              this.imageLoader.loadImages((byte) 88);
              break;
            case 4:
              this.imageLoader.loadImages((byte) 89);
              break;
            default:
              break;
          }
          break;
        case 15:
          queueRoleSprite(this.roleIndexB);
          switch (this.roleIndexB) {
            case 0:
              this.imageLoader.loadImages((byte) 90);
              break;
            case 1:
              this.imageLoader.loadImages((byte) 91);
              break;
            case 2:
              this.imageLoader.loadImages((byte) 92);
              break;
            case 3:
              this.imageLoader.loadImages((byte) 93);
              break;
            case 4:
              this.imageLoader.loadImages((byte) 94);
              break;
            default:
              break;
          }
          break;
        // Effects 21 and 30 map to groups 48 and 49; resetSession releases them again through
        // releaseEffectImage.
        case 20:
          System.gc();
          queueEffect((byte) 21);
          queueEffect((byte) 30);
          break;
        // Last step. Roles are set and the match is started before the survival carry-over, so the
        // carried energy and guard are applied after the match is set up. The tutorial turns the
        // AI off, and roundActive begins the intro scroll.
        case 25:
          this.fight.setRoles(this.roleIndexA, this.roleIndexB);
          this.fight.startMatch();
          if (gameMode == 2) {
            if (this.carriedEnergy > FightGame.player1.maxEnergy)
              this.carriedEnergy = FightGame.player1.maxEnergy;
            FightGame.player1.energy = this.carriedEnergy;
            FightGame.player1.guard = this.carriedGuard;
          }
          if (gameMode == 3)
            FightGame.aiEnabled = false;
          FightGame.roundActive = true;
          // Also closes the battle menu in case it was left open in a previous fight.
          this.fight.skipFrame = false;
          break;
        default:
          break;
      }
      this.fight.tick = (byte) (this.fight.tick + 1);
      return;
    }
    // Loading is done, so the loading-screen tile and portrait images and all role dialog text are
    // released before the battle starts.
    this.tileImage = null;
    this.portraitImage = null;
    this.role0Lines = null;
    this.role1Lines = null;
    this.role2Lines = null;
    this.role3Lines = null;
    this.role4Lines = null;
    this.tileImage = null;
    this.portraitImage = null;
    this.fight.setGameState((byte) 31);
  }

  /**
   * Loads the two splash images shown in state 2. A failed load is printed and leaves the field
   * null.
   */
  private void loadSplashImages() {
    System.gc();
    try {
      this.splashImage = Image.createImage("/soundask.png");
      this.promptImage = Image.createImage("/soundbackpicture.png");
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
  }

  /**
   * Resets the blink timer so the prompt hides for 3 ticks and shows for 4 (see tickPrompt), then
   * loads the three logos shown in state 1.
   */
  private void loadLogoImages() {
    System.gc();
    this.promptTicks = 0;
    this.promptOnTicks = 0;
    this.promptMaxTicks = 0;
    this.promptMaxTicks = 6;
    this.promptOnTicks = 3;
    try {
      this.logoDm = Image.createImage("/logo_dm.png");
      this.logoM = Image.createImage("/logo_m.png");
      this.logoS = Image.createImage("/logo_s.png");
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
  }

  /**
   * Builds the intro: the background group, the overlay tiles with index 6, and a FrameAnimation
   * holding eight images with their sizes and sixteen rows of ten values each. computeSteps runs
   * only after every row is set.
   */
  private void loadCgAssets() {
    System.gc();
    this.imageLoader.loadImages((byte) 2);
    this.gradualScreen = new ImageSet();
    this.gradualScreen.index = 6;
    try {
      this.gradualScreen.image = Image.createImage("/gradual/gradual1.png");
      this.gradualScreen.altImage = Image.createImage("/gradual/gradual2.png");
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
    this.cgAlbum = new FrameAnimation();
    this.cgAlbum.init(30, 8, 16);
    try {
      this.cgAlbum.frames[0] = Image.createImage("/cg/01.png");
      this.cgAlbum.frames[1] = Image.createImage("/cg/02.png");
      this.cgAlbum.frames[2] = Image.createImage("/cg/03.png");
      this.cgAlbum.frames[3] = Image.createImage("/cg/face1.png");
      this.cgAlbum.frames[4] = Image.createImage("/cg/face2.png");
      this.cgAlbum.frames[5] = Image.createImage("/cg/face3.png");
      this.cgAlbum.frames[6] = Image.createImage("/cg/face4.png");
      this.cgAlbum.frames[7] = Image.createImage("/cg/face5.png");
    } catch (IOException iOException) {
      iOException.printStackTrace();
    }
    this.cgAlbum.frameWidth[0] = 129;
    this.cgAlbum.frameHeight[0] = 55;
    this.cgAlbum.frameWidth[1] = 85;
    this.cgAlbum.frameHeight[1] = 98;
    this.cgAlbum.frameWidth[2] = 61;
    this.cgAlbum.frameHeight[2] = 122;
    this.cgAlbum.frameWidth[3] = 44;
    this.cgAlbum.frameHeight[3] = 55;
    this.cgAlbum.frameWidth[4] = 44;
    this.cgAlbum.frameHeight[4] = 55;
    this.cgAlbum.frameWidth[5] = 44;
    this.cgAlbum.frameHeight[5] = 55;
    this.cgAlbum.frameWidth[6] = 44;
    this.cgAlbum.frameHeight[6] = 55;
    this.cgAlbum.frameWidth[7] = 44;
    this.cgAlbum.frameHeight[7] = 55;
    this.cgAlbum.frameData[0][0] = 0;
    this.cgAlbum.frameData[0][1] = 0;
    this.cgAlbum.frameData[0][2] = 0;
    this.cgAlbum.frameData[0][3] = 5;
    this.cgAlbum.frameData[0][4] = -130;
    this.cgAlbum.frameData[0][5] = 56;
    this.cgAlbum.frameData[0][6] = 186;
    this.cgAlbum.frameData[0][7] = 0;
    this.cgAlbum.frameData[0][8] = 0;
    this.cgAlbum.frameData[1][0] = 0;
    this.cgAlbum.frameData[1][1] = 0;
    this.cgAlbum.frameData[1][2] = 0;
    this.cgAlbum.frameData[1][3] = 5;
    this.cgAlbum.frameData[1][4] = -190;
    this.cgAlbum.frameData[1][5] = 123;
    this.cgAlbum.frameData[1][6] = 246;
    this.cgAlbum.frameData[1][7] = 0;
    this.cgAlbum.frameData[1][8] = 0;
    this.cgAlbum.frameData[2][0] = 0;
    this.cgAlbum.frameData[2][1] = 0;
    this.cgAlbum.frameData[2][2] = 0;
    this.cgAlbum.frameData[2][3] = 5;
    this.cgAlbum.frameData[2][4] = -250;
    this.cgAlbum.frameData[2][5] = 190;
    this.cgAlbum.frameData[2][6] = 306;
    this.cgAlbum.frameData[2][7] = 0;
    this.cgAlbum.frameData[2][8] = 0;
    this.cgAlbum.frameData[3][0] = 5;
    this.cgAlbum.frameData[3][1] = 0;
    this.cgAlbum.frameData[3][2] = 0;
    this.cgAlbum.frameData[3][3] = 5;
    this.cgAlbum.frameData[3][4] = -88;
    this.cgAlbum.frameData[3][5] = 56;
    this.cgAlbum.frameData[3][6] = 186;
    this.cgAlbum.frameData[3][7] = 0;
    this.cgAlbum.frameData[3][8] = 0;
    this.cgAlbum.frameData[4][0] = 6;
    this.cgAlbum.frameData[4][1] = 0;
    this.cgAlbum.frameData[4][2] = 0;
    this.cgAlbum.frameData[4][3] = 5;
    this.cgAlbum.frameData[4][4] = -148;
    this.cgAlbum.frameData[4][5] = 123;
    this.cgAlbum.frameData[4][6] = 246;
    this.cgAlbum.frameData[4][7] = 0;
    this.cgAlbum.frameData[4][8] = 0;
    this.cgAlbum.frameData[5][0] = 7;
    this.cgAlbum.frameData[5][1] = 0;
    this.cgAlbum.frameData[5][2] = 0;
    this.cgAlbum.frameData[5][3] = 5;
    this.cgAlbum.frameData[5][4] = -208;
    this.cgAlbum.frameData[5][5] = 190;
    this.cgAlbum.frameData[5][6] = 306;
    this.cgAlbum.frameData[5][7] = 0;
    this.cgAlbum.frameData[5][8] = 0;
    this.cgAlbum.frameData[6][0] = 1;
    this.cgAlbum.frameData[6][1] = 0;
    this.cgAlbum.frameData[6][2] = 10;
    this.cgAlbum.frameData[6][3] = 15;
    this.cgAlbum.frameData[6][4] = -85;
    this.cgAlbum.frameData[6][5] = 87;
    this.cgAlbum.frameData[6][6] = 109;
    this.cgAlbum.frameData[6][7] = 0;
    this.cgAlbum.frameData[6][8] = 0;
    this.cgAlbum.frameData[7][0] = 1;
    this.cgAlbum.frameData[7][1] = 0;
    this.cgAlbum.frameData[7][2] = 10;
    this.cgAlbum.frameData[7][3] = 15;
    this.cgAlbum.frameData[7][4] = 325;
    this.cgAlbum.frameData[7][5] = 87;
    this.cgAlbum.frameData[7][6] = -194;
    this.cgAlbum.frameData[7][7] = 0;
    this.cgAlbum.frameData[7][8] = 0;
    this.cgAlbum.frameData[8][0] = 3;
    this.cgAlbum.frameData[8][1] = 0;
    this.cgAlbum.frameData[8][2] = 10;
    this.cgAlbum.frameData[8][3] = 15;
    this.cgAlbum.frameData[8][4] = -65;
    this.cgAlbum.frameData[8][5] = 109;
    this.cgAlbum.frameData[8][6] = 109;
    this.cgAlbum.frameData[8][7] = 0;
    this.cgAlbum.frameData[8][8] = 0;
    this.cgAlbum.frameData[9][0] = 4;
    this.cgAlbum.frameData[9][1] = 0;
    this.cgAlbum.frameData[9][2] = 10;
    this.cgAlbum.frameData[9][3] = 15;
    this.cgAlbum.frameData[9][4] = 345;
    this.cgAlbum.frameData[9][5] = 109;
    this.cgAlbum.frameData[9][6] = -194;
    this.cgAlbum.frameData[9][7] = 0;
    this.cgAlbum.frameData[9][8] = 0;
    this.cgAlbum.frameData[10][0] = 2;
    this.cgAlbum.frameData[10][1] = 0;
    this.cgAlbum.frameData[10][2] = 20;
    this.cgAlbum.frameData[10][3] = 25;
    this.cgAlbum.frameData[10][4] = 16;
    this.cgAlbum.frameData[10][5] = 323;
    this.cgAlbum.frameData[10][6] = 0;
    this.cgAlbum.frameData[10][7] = -250;
    this.cgAlbum.frameData[10][8] = 0;
    this.cgAlbum.frameData[11][0] = 2;
    this.cgAlbum.frameData[11][1] = 0;
    this.cgAlbum.frameData[11][2] = 20;
    this.cgAlbum.frameData[11][3] = 25;
    this.cgAlbum.frameData[11][4] = 90;
    this.cgAlbum.frameData[11][5] = -127;
    this.cgAlbum.frameData[11][6] = 0;
    this.cgAlbum.frameData[11][7] = 200;
    this.cgAlbum.frameData[11][8] = 0;
    this.cgAlbum.frameData[12][0] = 2;
    this.cgAlbum.frameData[12][1] = 0;
    this.cgAlbum.frameData[12][2] = 20;
    this.cgAlbum.frameData[12][3] = 25;
    this.cgAlbum.frameData[12][4] = 163;
    this.cgAlbum.frameData[12][5] = 323;
    this.cgAlbum.frameData[12][6] = 0;
    this.cgAlbum.frameData[12][7] = -250;
    this.cgAlbum.frameData[12][8] = 0;
    this.cgAlbum.frameData[13][0] = 5;
    this.cgAlbum.frameData[13][1] = 0;
    this.cgAlbum.frameData[13][2] = 20;
    this.cgAlbum.frameData[13][3] = 25;
    this.cgAlbum.frameData[13][4] = 24;
    this.cgAlbum.frameData[13][5] = 355;
    this.cgAlbum.frameData[13][6] = 0;
    this.cgAlbum.frameData[13][7] = -248;
    this.cgAlbum.frameData[13][8] = 0;
    this.cgAlbum.frameData[14][0] = 6;
    this.cgAlbum.frameData[14][1] = 0;
    this.cgAlbum.frameData[14][2] = 20;
    this.cgAlbum.frameData[14][3] = 25;
    this.cgAlbum.frameData[14][4] = 98;
    this.cgAlbum.frameData[14][5] = -89;
    this.cgAlbum.frameData[14][6] = 0;
    this.cgAlbum.frameData[14][7] = 196;
    this.cgAlbum.frameData[14][8] = 0;
    this.cgAlbum.frameData[15][0] = 7;
    this.cgAlbum.frameData[15][1] = 0;
    this.cgAlbum.frameData[15][2] = 20;
    this.cgAlbum.frameData[15][3] = 25;
    this.cgAlbum.frameData[15][4] = 171;
    this.cgAlbum.frameData[15][5] = 355;
    this.cgAlbum.frameData[15][6] = 0;
    this.cgAlbum.frameData[15][7] = -248;
    this.cgAlbum.frameData[15][8] = 0;
    this.cgAlbum.frameData[0][9] = 3;
    this.cgAlbum.frameData[1][9] = 3;
    this.cgAlbum.frameData[2][9] = 3;
    this.cgAlbum.frameData[3][9] = 3;
    this.cgAlbum.frameData[4][9] = 3;
    this.cgAlbum.frameData[5][9] = 3;
    this.cgAlbum.frameData[6][9] = 3;
    this.cgAlbum.frameData[7][9] = 3;
    this.cgAlbum.frameData[8][9] = 3;
    this.cgAlbum.frameData[9][9] = 3;
    this.cgAlbum.frameData[10][9] = 3;
    this.cgAlbum.frameData[11][9] = 3;
    this.cgAlbum.frameData[12][9] = 3;
    this.cgAlbum.frameData[13][9] = 3;
    this.cgAlbum.frameData[14][9] = 3;
    this.cgAlbum.frameData[15][9] = 3;
    this.cgAlbum.computeSteps();
  }

  /**
   * Loads image groups 3 and 5. Every setGameState(11) call in this class comes right after a call
   * here, so these groups are in place whenever the main menu is entered that way.
   */
  public final void prepareBattle() {
    System.gc();
    this.imageLoader.loadImages((byte) 3);
    this.imageLoader.loadImages((byte) 5);
  }

  /**
   * Drops the menu background and arrow sheet. It is called whenever the menu is left for role
   * select, the tutorial or the exit logo.
   */
  private void clearStageImages() {
    this.menuBackground = null;
    this.arrowSheet = null;
  }

  /**
   * Opens the score screen for mode with the fighter stored for it; finalScreen marks the
   * round-total view. Groups 4 and 24 load first, then the fighter's sprite group (80 + role) and
   * its animation. The actor is placed at (120, 260) in state 0, and then state 5 begins.
   */
  public final void enterStage(byte mode, byte role, boolean finalScreen) {
    this.modeIndex = mode;
    this.isFinalScore = finalScreen;
    System.gc();
    this.imageLoader.loadImages((byte) 4);
    this.imageLoader.loadImages((byte) 24);
    this.actorAnimation = new Unit();
    // A new Unit is checked for an image before loading, so the setup below runs only when it has
    // none. A role outside 0..4 loads no sprite but still reaches the setup calls.
    if (this.actorAnimation.getImage() == null) {
      switch (role) {
        case 0:
          this.imageLoader.loadImages((byte) 80);
          this.actorAnimation.loadAnimation(this.mmActorAni, "/ani/nokia/ani_mm_main");
          this.actorAnimation.team = 0;
          break;
        case 1:
          this.imageLoader.loadImages((byte) 81);
          this.actorAnimation.loadAnimation(this.ggActorAni, "/ani/nokia/ani_gg_main");
          this.actorAnimation.team = 1;
          break;
        case 2:
          this.imageLoader.loadImages((byte) 82);
          this.actorAnimation.loadAnimation(this.redActorAni, "/ani/nokia/ani_red_main");
          this.actorAnimation.team = 2;
          break;
        case 3:
          this.imageLoader.loadImages((byte) 83);
          this.actorAnimation.loadAnimation(this.whiteActorAni, "/ani/nokia/ani_white_main");
          this.actorAnimation.team = 3;
          break;
        case 4:
          this.imageLoader.loadImages((byte) 84);
          this.actorAnimation.loadAnimation(this.yellowActorAni, "/ani/nokia/ani_yellow_main");
          this.actorAnimation.team = 4;
          break;
        default:
          break;
      }
      this.actorAnimation.allocFrames(role);
      this.actorAnimation.initTuning(role);
      this.actorAnimation.setVisible(true);
      this.actorAnimation.setPosition(120, 260);
      this.actorAnimation.side = 2;
      this.actorAnimation.setState((byte) 0);
      this.actorAnimation.setMirrored(false);
    }
    this.fight.setGameState((byte) 5);
  }

  /**
   * Sets gameMode and loads the role-select images: groups 4 to 8, then group 14 for survival and
   * tutorial or groups 9 to 13 otherwise, then 15 to 17. The tutorial reaches startGame without
   * this call.
   */
  public final void setMode(byte mode) {
    System.gc();
    gameMode = mode;
    this.imageLoader.loadImages((byte) 4);
    this.imageLoader.loadImages((byte) 5);
    this.imageLoader.loadImages((byte) 6);
    this.imageLoader.loadImages((byte) 7);
    this.imageLoader.loadImages((byte) 8);
    if (mode == 2 || mode == 3) {
      this.imageLoader.loadImages((byte) 14);
    } else {
      this.imageLoader.loadImages((byte) 9);
      this.imageLoader.loadImages((byte) 10);
      this.imageLoader.loadImages((byte) 11);
      this.imageLoader.loadImages((byte) 12);
      this.imageLoader.loadImages((byte) 13);
    }
    this.imageLoader.loadImages((byte) 15);
    this.imageLoader.loadImages((byte) 16);
    this.imageLoader.loadImages((byte) 17);
  }

  /**
   * Drops every role-select image once a choice is made or the screen is left.
   */
  public final void clearAllImages() {
    this.arrowSheet = null;
    this.menuPanel = null;
    this.roleCards = null;
    this.frameImage = null;
    this.preview0 = null;
    this.preview1 = null;
    this.preview2 = null;
    this.preview3 = null;
    this.preview4 = null;
    this.extraImage = null;
    this.randomIcon = null;
    this.pipIcon = null;
    this.selectionSheet = null;
    this.titleText = null;
    System.gc();
  }

  /**
   * Reads the tutorial text and wraps each section to 190 px. If reading throws, str stays empty,
   * every section comes back empty, and each array has no lines.
   */
  private void loadBattleText() {
    this.textX = 10;
    String str = "";
    try {
      str = readUtf16Resource("/info/info_play.bmt");
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    this.runLines = wrapText(extractSection(str, "[Run]", "!!", 0), this.font, 190);
    this.backLines = wrapText(extractSection(str, "[Back]", "!!", 0), this.font, 190);
    this.jumpLines = wrapText(extractSection(str, "[Jump]", "!!", 0), this.font, 190);
    this.attackLines = wrapText(extractSection(str, "[Attack]", "!!", 0), this.font, 190);
    this.runAttackLines = wrapText(extractSection(str, "[RunAttack]", "!!", 0), this.font, 190);
    this.otherLines = wrapText(extractSection(str, "[Other]", "!!", 0), this.font, 190);
    this.defenseLines = wrapText(extractSection(str, "[Defense]", "!!", 0), this.font, 190);
    this.skillLines = wrapText(extractSection(str, "[Skill]", "!!", 0), this.font, 190);
    this.finLines = wrapText(extractSection(str, "[Fin]", "!!", 0), this.font, 190);
  }

  /**
   * Loads group 18, reads the help file and wraps its four sections to 220 px for drawHelpScreen.
   * scrollStep is one font height, so each key scrolls by one line.
   */
  private void loadHelpText() {
    this.imageLoader.loadImages((byte) 18);
    this.textX = 10;
    this.textGap = 6;
    this.scrollStep = this.font.getHeight();
    String str = "";
    try {
      str = readUtf16Resource("/info/info_help.bmt");
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    this.explainLines = wrapText(extractSection(str, "[Explain]", "!!", 0), this.font, 220);
    this.controlLines = wrapText(extractSection(str, "[Control]", "!!", 0), this.font, 220);
    this.stuntLines = wrapText(extractSection(str, "[Stunt]", "!!", 0), this.font, 220);
    this.aboutLines = wrapText(extractSection(str, "[About]", "!!", 0), this.font, 220);
  }

  /**
   * Releases everything a battle loaded: HUD images, both fighters' sprites, the effect sheets and
   * the stage images, then calls fight.release. It also resets the return screen, menu row and
   * tutorial page, and turns the AI back on after the tutorial.
   */
  public final void resetSession() {
    this.returnScreen = 0;
    this.subMenuRow = 0;
    this.helpPage = 0;
    this.nameplate1 = null;
    this.nameplate2 = null;
    this.hitEffect1 = null;
    this.hitEffect2 = null;
    this.hudBar = null;
    this.winMark = null;
    this.timerDigits = null;
    this.numberSheet = null;
    this.scoreWords = null;
    this.numberGlyphs = null;
    this.hitWord = null;
    if (gameMode == 3)
      FightGame.aiEnabled = true;
    // fight.role1 and role2 must still hold the fighters' roles here, because they pick which
    // sprite fields are nulled; fight.release comes only afterwards.
    releaseRoleSprite(this.fight.role1);
    releaseRoleSprite(this.fight.role2);
    releaseEffectImage((byte) 21);
    releaseEffectImage((byte) 30);
    System.gc();
    this.stageMap = null;
    this.floorImage = null;
    this.shadowImage = null;
    System.gc();
    this.fight.release();
    transitionDone = false;
    System.gc();
  }

  /**
   * Loads a fighter's sprite group, 80 + role. Role 2 also needs effect 2, which releaseRoleSprite
   * drops together with the sprite.
   */
  private void queueRoleSprite(byte role) {
    System.gc();
    switch (role) {
      case 0:
        this.imageLoader.loadImages((byte) 80);
        return;
      case 1:
        this.imageLoader.loadImages((byte) 81);
        return;
      case 2:
        this.imageLoader.loadImages((byte) 82);
        queueEffect((byte) 2);
        return;
      case 3:
        this.imageLoader.loadImages((byte) 83);
        return;
      case 4:
        this.imageLoader.loadImages((byte) 84);
        break;
      default:
        break;
    }
  }

  /**
   * Nulls the sprite for role. stunTimer is clamped to 0 or less and effects 2 and 3 are switched
   * off, so no gauge, icon or effect from the last fight is drawn with a released image.
   */
  private void releaseRoleSprite(byte role) {
    switch (role) {
      case 0:
        this.mmActorAni = null;
        break;
      case 1:
        this.ggActorAni = null;
        break;
      case 2:
        this.redActorAni = null;
        releaseEffectImage((byte) 2);
        break;
      case 3:
        this.whiteActorAni = null;
        break;
      case 4:
        this.yellowActorAni = null;
        break;
      default:
        break;
    }
    FightGame.player1.stunTimer = Math.min(FightGame.player1.stunTimer, 0);
    FightGame.player2.stunTimer = Math.min(FightGame.player2.stunTimer, 0);
    FightGame.effect2.done = false;
    FightGame.effect3.done = false;
    System.gc();
  }

  /**
   * Effect ids 2, 21 and 30 map to image groups 50, 48 and 49. releaseEffectImage undoes them by
   * nulling bannerImage, sparkSheet and effectSheet.
   */
  private void queueEffect(byte effect) {
    System.gc();
    switch (effect) {
      case 2:
        this.imageLoader.loadImages((byte) 50);
        break;
      case 21:
        this.imageLoader.loadImages((byte) 48);
        return;
      case 30:
        this.imageLoader.loadImages((byte) 49);
        return;
      default:
        break;
    }
  }

  private void releaseEffectImage(byte effect) {
    switch (effect) {
      case 2:
        this.bannerImage = null;
        break;
      case 21:
        this.sparkSheet = null;
        break;
      case 30:
        this.effectSheet = null;
        break;
      default:
        break;
    }
    System.gc();
  }

  /**
   * Reloads the stage image group for stage types 1 to 5 and points stage.buffer at stageMap. Type
   * 0 does nothing here.
   */
  private void queueStageActors(byte stage) {
    switch (stage) {
      case 1:
        this.imageLoader.loadImages((byte) 41);
        FightGame.stage.buffer = this.stageMap;
        return;
      case 2:
        this.imageLoader.loadImages((byte) 42);
        FightGame.stage.buffer = this.stageMap;
        return;
      case 3:
        this.imageLoader.loadImages((byte) 43);
        FightGame.stage.buffer = this.stageMap;
        return;
      case 4:
        this.imageLoader.loadImages((byte) 44);
        FightGame.stage.buffer = this.stageMap;
        return;
      case 5:
        this.imageLoader.loadImages((byte) 45);
        FightGame.stage.buffer = this.stageMap;
        break;
      default:
        break;
    }
  }

  /**
   * Both nameplates use the same spot, so when both fighters are in mode 21, player2's is drawn
   * over player1's.
   */
  private void drawNameplate(Unit player) {
    if (player == FightGame.player1)
      drawImageAt(this.nameplate1, 84, 66);
    if (player == FightGame.player2)
      drawImageAt(this.nameplate2, 84, 66);
  }

  /**
   * Draws a gauge that grows outward from the player's x. halfWidth = stunTimer × 15 / maxValue on
   * each side, in a 30 px track framed 1 px larger, 20 px above the player's top. Example:
   * stunTimer 50 and maxValue 100 give 7 px each way, covering x − 7 to x + 7. Only sides 0 and 1
   * draw, and the two middle arguments are not used.
   */
  private void drawGauge(Unit player, int maxValue, int unusedA, int unusedB, int color) {
    int halfWidth;
    switch (player.side) {
      case 0:
        halfWidth = player.stunTimer * 15 / maxValue;
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawRect(player.getX() - 15 - 1, FightGame.player1.getTop() - 20 - 1, 31, 3);
        this.backGraphics.setColor(6316128);
        this.backGraphics.fillRect(player.getX() - 15, FightGame.player1.getTop() - 20, 30, 2);
        this.backGraphics.setColor(color);
        this.backGraphics.fillRect(player.getX(), FightGame.player1.getTop() - 20, halfWidth, 2);
        this.backGraphics.fillRect(player.getX() - 15 + (15 - halfWidth), FightGame.player1.getTop() - 20, halfWidth, 2);
        return;
      case 1:
        halfWidth = player.stunTimer * 15 / maxValue;
        this.backGraphics.setColor(16777215);
        this.backGraphics.drawRect(player.getX() - 15 - 1, FightGame.player2.getTop() - 20 - 1, 31, 3);
        this.backGraphics.setColor(6316128);
        this.backGraphics.fillRect(player.getX() - 15, FightGame.player2.getTop() - 20, 30, 2);
        this.backGraphics.setColor(color);
        this.backGraphics.fillRect(player.getX(), FightGame.player2.getTop() - 20, halfWidth, 2);
        this.backGraphics.fillRect(player.getX() - 15 + (15 - halfWidth), FightGame.player2.getTop() - 20, halfWidth, 2);
        break;
      default:
        break;
    }
  }

  /**
   * Team indicator for one fighter, using hitEffect1 and xPlayer1 for side 0 and hitEffect2 and
   * xPlayer2 for side 1. Teams 0 and 1 show the icon while jumping or dashing with stunTimer above
   * 0. Teams 2 and 4 show the icon above 95 and a 100-scale gauge below that. Team 3 shows the
   * icon above 10 and a 15-scale gauge below that.
   */
  private void drawSpecialEffect(Unit player) {
    switch (player.side) {
      case 0:
        switch (player.team) {
          case 0:
            if (player.jumping && player.stunTimer > 0)
              drawImageAt(this.hitEffect1, FightGame.stage.adjustX(FightGame.xPlayer1 - 18), FightGame.player1.getTop() - 40);
            break;
          case 1:
            if (player.dashing && player.stunTimer > 0)
              drawImageAt(this.hitEffect1, FightGame.stage.adjustX(FightGame.xPlayer1 - 18), FightGame.player1.getTop() - 40);
            break;
          case 2:
            if (player.blocking && player.stunTimer > 95) {
              drawImageAt(this.hitEffect1, FightGame.stage.adjustX(FightGame.xPlayer1 - 18), FightGame.player1.getTop() - 40);
              break;
            }
            if (player.blocking && player.stunTimer > 0)
              drawGauge(player, 100, 15, 2, 51200);
            break;
          case 3:
            // Team 3's guarding ends as soon as the player leaves mode 18: the flag, timer and
            // delayTicks are reset. The icon or gauge is still drawn on that frame.
            if (player.guarding && player.stunTimer > 10) {
              if (player.mode != 18) {
                player.guarding = false;
                player.stunTimer = 0;
                player.delayTicks = -1;
              }
              drawImageAt(this.hitEffect1, FightGame.stage.adjustX(FightGame.xPlayer1 - 18), FightGame.player1.getTop() - 40);
              break;
            }
            if (player.guarding && player.stunTimer > 0) {
              if (player.mode != 18) {
                player.guarding = false;
                player.stunTimer = 0;
                player.delayTicks = -1;
              }
              drawGauge(player, 15, 15, 2, 51200);
            }
            break;
          case 4:
            if (player.charging && player.stunTimer > 95) {
              drawImageAt(this.hitEffect1, FightGame.stage.adjustX(FightGame.xPlayer1 - 18), FightGame.player1.getTop() - 40);
              break;
            }
            if (player.charging && player.stunTimer > 0)
              drawGauge(player, 100, 15, 2, 51200);
            break;
          default:
            break;
        }
        break;
      case 1:
        switch (player.team) {
          case 0:
            if (player.jumping && player.stunTimer > 0)
              drawImageAt(this.hitEffect2, FightGame.stage.adjustX(FightGame.xPlayer2 - 18), FightGame.player2.getTop() - 40);
            break;
          case 1:
            if (player.dashing && player.stunTimer > 0)
              drawImageAt(this.hitEffect2, FightGame.stage.adjustX(FightGame.xPlayer2 - 18), FightGame.player2.getTop() - 40);
            break;
          case 2:
            if (player.blocking && player.stunTimer > 95) {
              drawImageAt(this.hitEffect2, FightGame.stage.adjustX(FightGame.xPlayer2 - 18), FightGame.player2.getTop() - 40);
              break;
            }
            if (player.blocking && player.stunTimer > 0)
              drawGauge(player, 100, 15, 2, 51200);
            break;
          case 3:
            if (player.guarding && player.stunTimer > 10) {
              if (player.mode != 18) {
                player.guarding = false;
                player.stunTimer = 0;
                player.delayTicks = -1;
              }
              drawImageAt(this.hitEffect2, FightGame.stage.adjustX(FightGame.xPlayer2 - 18), FightGame.player2.getTop() - 40);
              break;
            }
            if (player.guarding && player.stunTimer > 0) {
              if (player.mode != 18) {
                player.guarding = false;
                player.stunTimer = 0;
                player.delayTicks = -1;
              }
              drawGauge(player, 15, 15, 2, 51200);
            }
            break;
          case 4:
            if (player.charging && player.stunTimer > 95) {
              drawImageAt(this.hitEffect2, FightGame.stage.adjustX(FightGame.xPlayer2 - 18), FightGame.player2.getTop() - 40);
              break;
            }
            if (player.charging && player.stunTimer > 0)
              drawGauge(player, 100, 15, 2, 51200);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Loading screen: tile strips at y 0, 113, 198 and 311, two colour panels, the two fighters'
   * portraits, and a progress bar. The bar fills 10, 15, 40, 65, 90 and then 99 of its 100 px as
   * fight.tick passes 5, 10, 15, 20 and 25. Role dialog is drawn even when the images are missing.
   */
  private void drawLoadingScreen() {
    if (this.tileImage != null && this.portraitImage != null) {
      // Ten 24 px tiles fill each 240 px strip.
      for (int i = 0; i < 10; i++)
        drawImageAt(this.tileImage, 0 + i * 24, 0);
      for (int i = 0; i < 10; i++)
        drawImageAt(this.tileImage, 0 + i * 24, 113);
      for (int i = 0; i < 10; i++)
        drawImageAt(this.tileImage, 0 + i * 24, 198);
      for (int i = 0; i < 10; i++)
        drawImageAt(this.tileImage, 0 + i * 24, 311);
      this.backGraphics.setColor(10706969);
      this.backGraphics.fillRect(0, 9, 240, 104);
      this.backGraphics.fillRect(0, 207, 240, 104);
      // selectedRoleA and selectedRoleB are already 0..4 here, because startGame replaces the
      // random slot. Each portrait is the 44 px column for that role.
      drawClippedImage(this.portraitImage, 18, 30, 0 + 44 * this.selectedRoleA, 0, 44, 55);
      drawClippedImage(this.portraitImage, 179, 233, 0 + 44 * this.selectedRoleB, 0, 44, 55);
      if (this.fight.tick < 5) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 10, 2);
        drawTextSimple("装载地图", 120, 170, 16777215);
      } else if (this.fight.tick < 10) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 15, 2);
        drawTextSimple("装载战斗相关", 120, 170, 16777215);
      } else if (this.fight.tick < 15) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 40, 2);
        drawTextSimple("装载玩家", 120, 170, 16777215);
      } else if (this.fight.tick < 20) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 65, 2);
        drawTextSimple("装载对手", 120, 170, 16777215);
      } else if (this.fight.tick < 25) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 90, 2);
        drawTextSimple("装载共用元素", 120, 170, 16777215);
      } else if (this.fight.tick < 30) {
        this.backGraphics.setColor(4204568);
        this.backGraphics.drawRect(70, 160, 100, 2);
        this.backGraphics.setColor(16316640);
        this.backGraphics.fillRect(70, 160, 99, 2);
        drawTextSimple("初始化", 120, 170, 16777215);
      }
    }
    drawRoleLines(this.selectedRoleA, 99, 61);
    drawRoleLines(this.selectedRoleB, 39, 259);
  }

  /**
   * Centres a role's lines vertically on centerY: lineY = centerY − n·h/2 − h/4 + h·i + 3. With 3
   * lines, h 16 and centerY 61, that is 61 − 24 − 4 + 3 = 36, then 52 and 68. Lines more than one
   * line height off screen are skipped.
   */
  private void drawRoleLines(int role, int x, int centerY) {
    int color = 16777215;
    switch (role) {
      case 0:
        if (this.role0Lines != null)
          for (int i = 0; i < this.role0Lines.length; i++) {
            int lineY = centerY - this.role0Lines.length * this.font.getHeight() / 2 - this.font.getHeight() / 4 + this.font
              .getHeight() * i + 3;
            if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
              drawShadowText(this.role0Lines[i], x, lineY, color, 0);
          }
        break;
      case 1:
        if (this.role1Lines != null)
          for (int i = 0; i < this.role1Lines.length; i++) {
            int lineY = centerY - this.role1Lines.length * this.font.getHeight() / 2 - this.font.getHeight() / 4 + this.font
              .getHeight() * i + 3;
            if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
              drawShadowText(this.role1Lines[i], x, lineY, color, 0);
          }
        break;
      case 2:
        if (this.role2Lines != null)
          for (int i = 0; i < this.role2Lines.length; i++) {
            int lineY = centerY - this.role2Lines.length * this.font.getHeight() / 2 - this.font.getHeight() / 4 + this.font
              .getHeight() * i + 3;
            if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
              drawShadowText(this.role2Lines[i], x, lineY, color, 0);
          }
        break;
      case 3:
        if (this.role3Lines != null)
          for (int i = 0; i < this.role3Lines.length; i++) {
            int lineY = centerY - this.role3Lines.length * this.font.getHeight() / 2 - this.font.getHeight() / 4 + this.font
              .getHeight() * i + 3;
            if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
              drawShadowText(this.role3Lines[i], x, lineY, color, 0);
          }
        break;
      case 4:
        if (this.role4Lines != null)
          for (int i = 0; i < this.role4Lines.length; i++) {
            int lineY = centerY - this.role4Lines.length * this.font.getHeight() / 2 - this.font.getHeight() / 4 + this.font
              .getHeight() * i + 3;
            if (lineY > 0 - this.font.getHeight() && lineY < 320 + this.font.getHeight())
              drawShadowText(this.role4Lines[i], x, lineY, color, 0);
          }
        break;
      default:
        break;
    }
  }

  /**
   * Draws only the current entry, centred at y 266 − h/2, with < and > in the text showing which
   * directions still lead somewhere. Entries 0, 3 and 6 show their submenu item when the submenu
   * is open.
   */
  private void drawMainMenu() {
    drawImageAt(this.menuBackground, 0, 0);
    switch (this.menuIndex) {
      case 0:
        if (!this.subMenuOpen) {
          drawOutlinedSimpleText("<1.开始游戏>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
          break;
        }
        switch (this.subMenuIndex) {
          case 0:
            drawOutlinedSimpleText("1.街机模式>", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          case 1:
            drawOutlinedSimpleText("<2.对战模式>", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          case 2:
            drawOutlinedSimpleText("<3.生存模式>", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          case 3:
            drawOutlinedSimpleText("<4.操作演示", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          default:
            break;
        }
        break;
      case 1:
        drawOutlinedSimpleText("<2.练习模式>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
        break;
      case 2:
        drawOutlinedSimpleText("<3.更多游戏>", 120, 266 - this.fontHeight / 2, 4931396, 16711680);
        break;
      case 3:
        if (!this.subMenuOpen) {
          drawOutlinedSimpleText("<4.设置>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
          break;
        }
        if (soundOn) {
          drawOutlinedSimpleText("1.声音 开", 120, 266 - this.fontHeight / 2, 16777215, 0);
          break;
        }
        drawOutlinedSimpleText("1.声音 关", 120, 266 - this.fontHeight / 2, 16777215, 0);
        break;
      case 4:
        drawOutlinedSimpleText("<5.游戏帮助>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
        break;
      case 5:
        drawOutlinedSimpleText("<6.关于信息>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
        break;
      case 6:
        if (!this.subMenuOpen) {
          drawOutlinedSimpleText("<7.最高得分>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
          break;
        }
        switch (this.subMenuIndex) {
          case 0:
            drawOutlinedSimpleText("1.街机得分>", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          case 1:
            drawOutlinedSimpleText("<2.对战得分>", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          case 2:
            drawOutlinedSimpleText("<3.生存得分", 120, 266 - this.fontHeight / 2, 16777215, 0);
            break;
          default:
            break;
        }
        break;
      case 7:
        drawOutlinedSimpleText("<8.离开游戏>", 120, 266 - this.fontHeight / 2, 4931396, 16777215);
        break;
      default:
        break;
    }
  }

  /**
   * Index 5 in any column shows the random icon. The arrows disappear at 0 and 5, the ends
   * keyPressed allows. The duplicate mark appears when player2's pick equals player1's.
   */
  private void drawRoleSelect() {
    drawImageAt(this.menuPanel, 0, 0);
    drawImageAt(this.frameImage, 13, 42);
    drawImageAt(this.frameImage, 178, 42);
    if (this.selectedRoleA < 5) {
      drawClippedImage(this.roleCards, 15, 44, 0 + 44 * this.selectedRoleA, 0, 44, 55);
    } else {
      drawImageAt(this.randomIcon, 23, 47);
    }
    if (this.selectedRoleB < 5) {
      drawClippedImage(this.roleCards, 180, 44, 0 + 44 * this.selectedRoleB, 0, 44, 55);
      // The duplicate mark shows only while player2's column has focus, matching the confirm rule
      // that blocks a duplicate there.
      if (this.focusColumn == 1 && this.selectedRoleB == this.selectedRoleA)
        drawOutlinedSimpleText("重复", 202, 71 - this.font.getHeight() / 2, 0, 16777215);
    } else {
      drawImageAt(this.randomIcon, 188, 47);
    }
    switch (this.focusColumn) {
      case 0:
        if (this.selectedRoleA != 0)
          drawClippedImage(this.arrowSheet, 2, 64, 0, 0, 9, 14);
        if (this.selectedRoleA != 5)
          drawClippedImage(this.arrowSheet, 63, 64, 9, 0, 9, 14);
        drawImageAt(this.titleText, 48, 170);
        drawSelectRow((byte) 0, 131, 276);
        break;
      case 1:
        if (this.selectedRoleB != 0)
          drawClippedImage(this.arrowSheet, 166, 64, 0, 0, 9, 14);
        if (this.selectedRoleB != 5)
          drawClippedImage(this.arrowSheet, 227, 64, 9, 0, 9, 14);
        drawImageAt(this.titleText, 48, 170);
        drawSelectRow(this.fight.secondaryIndex, 131, 276);
        break;
      case 2:
        if (this.selectedRoleC != 0)
          drawClippedImage(this.arrowSheet, 9, 277, 0, 0, 9, 14);
        if (this.selectedRoleC != 5)
          drawClippedImage(this.arrowSheet, 220, 277, 9, 0, 9, 14);
        switch (this.selectedRoleC) {
          case 0:
            drawImageAt(this.preview0, 29, 162);
            // Each stage preview is its left half plus a mirrored copy to its right, the same way
            // the battle backdrop is drawn.
            this.backGraphics.drawRegion(this.preview0, 0, 0, this.preview0.getWidth(), this.preview0.getHeight(), Sprite.TRANS_MIRROR, 29 + this.preview0.getWidth(), 162, 0);
            break;
          case 1:
            drawImageAt(this.preview1, 29, 162);
            this.backGraphics.drawRegion(this.preview1, 0, 0, this.preview1.getWidth(), this.preview1.getHeight(), Sprite.TRANS_MIRROR, 29 + this.preview1.getWidth(), 162, 0);
            break;
          case 2:
            drawImageAt(this.preview2, 29, 162);
            this.backGraphics.drawRegion(this.preview2, 0, 0, this.preview2.getWidth(), this.preview2.getHeight(), Sprite.TRANS_MIRROR, 29 + this.preview2.getWidth(), 162, 0);
            break;
          case 3:
            drawImageAt(this.preview3, 29, 162);
            this.backGraphics.drawRegion(this.preview3, 0, 0, this.preview3.getWidth(), this.preview3.getHeight(), Sprite.TRANS_MIRROR, 29 + this.preview3.getWidth(), 162, 0);
            break;
          case 4:
            drawImageAt(this.preview4, 29, 162);
            this.backGraphics.drawRegion(this.preview4, 0, 0, this.preview4.getWidth(), this.preview4.getHeight(), Sprite.TRANS_MIRROR, 29 + this.preview4.getWidth(), 162, 0);
            break;
          // The random stage slot blanks the preview area and centres the random icon in it.
          case 5:
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(29, 162, 180, 137);
            drawImageAt(this.randomIcon, 120 - this.randomIcon.getWidth() / 2, 212);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    drawOutlinedTextAlt("返回", 240, 319 - this.fontHeight, 16777215, 0);
  }

  /**
   * Help (state 41) shows the [Explain], [Control] and [Stunt] sections stacked, each under a
   * heading; about (state 42) shows [About]. Every y has scrollOffset subtracted, and lines
   * outside 10 − h to bottom + h are skipped.
   */
  private void drawHelpScreen() {
    int y = 5;
    int white = 16777215;
    int bottom = 310 - this.fontHeight;
    this.backGraphics.setColor(11773334);
    this.backGraphics.fillRect(0, 0, 240, 320);
    if (FightGame.gameState == 41) {
      drawOutlinedText("[游戏说明]", this.textX, 5 + this.textGap - this.scrollOffset, 0, white);
      int top = 5 + this.fontHeight;
      for (int i = 0; i < this.explainLines.length; i++) {
        int lineY = top + this.textGap + this.fontHeight * i - this.scrollOffset;
        if (lineY > 10 - this.fontHeight && lineY < bottom + this.fontHeight)
          drawText(this.explainLines[i], this.textX, lineY, 0);
      }
      // The next heading goes one blank line below the section: the section's line height plus one
      // more line.
      top += this.fontHeight * this.explainLines.length + this.fontHeight;
      drawOutlinedText("[操作说明]", this.textX, top + this.textGap - this.scrollOffset, 0, white);
      top += this.fontHeight;
      for (int i = 0; i < this.controlLines.length; i++) {
        int lineY = top + this.textGap + this.fontHeight * i - this.scrollOffset;
        if (lineY > 10 - this.fontHeight && lineY < bottom + this.fontHeight)
          drawText(this.controlLines[i], this.textX, lineY, 0);
      }
      top += this.fontHeight * this.controlLines.length + this.fontHeight;
      drawOutlinedText("[技能说明]", this.textX, top + this.textGap - this.scrollOffset, 0, white);
      y = top + this.fontHeight;
      for (int i = 0; i < this.stuntLines.length; i++) {
        int lineY = y + this.textGap + this.fontHeight * i - this.scrollOffset;
        if (lineY > 10 - this.fontHeight && lineY < bottom + this.fontHeight)
          drawText(this.stuntLines[i], this.textX, lineY, 0);
      }
    }
    // y is still 5 in state 42, so the about heading starts at the top.
    if (FightGame.gameState == 42) {
      drawOutlinedText("[游戏关于]", this.textX, y + this.textGap - this.scrollOffset, 0, white);
      int top = y + this.fontHeight;
      for (int i = 0; i < this.aboutLines.length; i++) {
        int lineY = top + this.textGap + this.fontHeight * i - this.scrollOffset;
        if (lineY > 10 - this.fontHeight && lineY < bottom + this.fontHeight)
          drawText(this.aboutLines[i], this.textX, lineY, 0);
      }
    }
    // The tile strips are drawn after the text, so lines scrolled under the top or bottom edge are
    // covered by them.
    for (int i = 0; i < 10; i++)
      drawImageAt(this.tileImage, 0 + i * 24, 0);
    for (int i = 0; i < 10; i++)
      drawImageAt(this.tileImage, 0 + i * 24, 320 - this.tileImage.getHeight());
    drawOutlinedTextAlt("返回", 240, 319 - this.fontHeight, 16777215, 0);
  }

  /**
   * Highlights the picked entry in the 24 px wide selection strip and draws its stat pips. Only
   * rows 0 (player1) and 1 (player2) draw anything, and x and y are not used.
   */
  private void drawSelectRow(byte row, int x, int y) {
    switch (row) {
      case 0:
        drawClippedImage(this.selectionSheet, 131, 276, this.selectedRoleA * 24, 0, 24, 13);
        drawCharacterIcons(this.selectedRoleA, 97, 166, 22, 17);
        return;
      case 1:
        drawClippedImage(this.selectionSheet, 131, 276, this.selectedRoleB * 24, 0, 24, 13);
        drawCharacterIcons(this.selectedRoleB, 97, 166, 22, 17);
        break;
      default:
        break;
    }
  }

  /**
   * Input for every screen, dispatched on FightGame.gameState. In the prompts and the battle menu,
   * -6 acts on the label drawn at the bottom left and -7 on the one at the bottom right. -1, -2,
   * -3, -4 and -5 act like KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5.
   */
  protected final void keyPressed(int keyCode) {
    // While paused only -6, -5 and KEY_NUM5 resume, and every other key is swallowed.
    if (this.paused) {
      switch (keyCode) {
        case -6:
        case -5:
        case KEY_NUM5:
          this.paused = false;
          break;
        default:
          break;
      }
      return;
    }
    this.lastKeyCode = keyCode;
    switch (FightGame.gameState) {
      // No input is taken during the logos.
      case 1:
        return;
      case 2:
        if (this.fight.tick > 20) {
          // -6 turns the music on and continues; -7 continues without music. Both drop the splash
          // images and start the logos, and other keys do nothing.
          switch (this.lastKeyCode) {
            case -7:
              break;
            case -6:
              startBgm();
              break;
            default:
              return;
          }
          this.splashImage = null;
          this.promptImage = null;
          loadLogoImages();
          this.fight.setGameState((byte) 1);
        }
        return;
      // Any key skips the intro at any point. The menu groups load first, then every intro image
      // is released before the menu opens.
      case 3:
        prepareBattle();
        this.cgBackground = null;
        this.cgAlbum.frames[0] = null;
        this.cgAlbum.frames[1] = null;
        this.cgAlbum.frames[2] = null;
        this.cgAlbum.frames[3] = null;
        this.cgAlbum.frames[4] = null;
        this.cgAlbum.frames[5] = null;
        this.cgAlbum.frames[6] = null;
        this.cgAlbum.frames[7] = null;
        this.cgAlbum = null;
        this.gradualScreen.image = null;
        this.gradualScreen.altImage = null;
        this.gradualScreen = null;
        System.gc();
        this.fight.setGameState((byte) 11);
        return;
      // Only -7 leaves the score screen. The fighter sprites, stage map and number sheet it used
      // are released, and the menu images are loaded.
      case 5:
        if (this.lastKeyCode == -7) {
          this.isFinalScore = false;
          this.stageMap = null;
          this.numberSheet = null;
          this.mmActorAni = null;
          this.ggActorAni = null;
          this.redActorAni = null;
          this.whiteActorAni = null;
          this.yellowActorAni = null;
          this.actorAnimation.reset();
          System.gc();
          prepareBattle();
          this.fight.setGameState((byte) 11);
        }
        return;
      case 11:
        switch (this.lastKeyCode) {
          case -7:
            this.subMenuIndex = 0;
            this.subMenuOpen = false;
            break;
          case -6:
          case -5:
          case KEY_NUM5:
            // Any confirm on the menu resets the running total.
            finalScore = 0;
            // The submenu checks come before the open step below, so on entries 0, 3 and 6 the
            // first confirm opens the submenu and the next one acts. Entry 0 clears subMenuOpen
            // here, but the open step runs right after, so the submenu is open again on the next
            // menu visit.
            if (this.subMenuOpen && this.menuIndex == 0) {
              switch (this.menuIndex) {
                case 0:
                  // The trial countdown starts with the first game started from this submenu.
                  if (!this.adTimerStarted)
                    this.adTimerStarted = true;
                  switch (this.subMenuIndex) {
                    case 0:
                      // Arcade resets the used-role flags so assignRoles can pick from all five
                      // roles again.
                      this.roleTaken0 = false;
                      this.roleTaken1 = false;
                      this.roleTaken2 = false;
                      this.roleTaken3 = false;
                      this.roleTaken4 = false;
                      this.fight.started = false;
                      clearStageImages();
                      setMode((byte) 0);
                      this.fight.setGameState((byte) 21);
                      break;
                    case 1:
                      clearStageImages();
                      setMode((byte) 1);
                      this.fight.setGameState((byte) 21);
                      break;
                    case 2:
                      clearStageImages();
                      setMode((byte) 2);
                      this.fight.setGameState((byte) 21);
                      break;
                    // The tutorial skips role select. It fixes player1 to role 0, player2 to role
                    // 4 and the stage to 0, reads the tutorial text, and goes straight to loading.
                    case 3:
                      gameMode = 3;
                      this.roleIndexA = 0;
                      this.selectedRoleA = this.roleIndexA;
                      this.roleIndexB = 4;
                      this.selectedRoleB = this.roleIndexB;
                      this.roleIndexC = 0;
                      this.selectedRoleC = this.roleIndexC;
                      clearStageImages();
                      this.helpPage = 0;
                      this.delayTicks = 0;
                      loadBattleText();
                      startGame();
                      this.fight.setGameState((byte) 30);
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              this.subMenuOpen = false;
            }
            if (this.subMenuOpen && this.menuIndex == 3) {
              switch (this.subMenuIndex) {
                case 0:
                  // The assignment flips soundOn and tests the new value: on starts the music, off
                  // stops it.
                  if (soundOn = !soundOn) {
                    startBgm();
                    break;
                  }
                  stopBgm();
                  break;
                default:
                  break;
              }
            }
            // Score entries open the score screen for that mode with the fighter saved with its
            // best score.
            if (this.subMenuOpen && this.menuIndex == 6) {
              switch (this.subMenuIndex) {
                case 0:
                  enterStage((byte) 0, this.arcadeFighter, false);
                  break;
                case 1:
                  enterStage((byte) 1, this.versusFighter, false);
                  break;
                case 2:
                  enterStage((byte) 2, this.survivalFighter, false);
                  break;
                default:
                  break;
              }
            }
            switch (this.menuIndex) {
              case 0:
              case 3:
              case 6:
                this.subMenuOpen = true;
                break;
              default:
                break;
            }
            // Entries without a submenu act on the first confirm. Practice opens role select in
            // mode 9, entries 2 and 7 show a confirm prompt, and entries 4 and 5 open help and
            // about.
            switch (this.menuIndex) {
              case 1:
                clearStageImages();
                setMode((byte) 9);
                this.fight.setGameState((byte) 21);
                break;
              case 2:
                this.purchasePromptLines = wrapText(
                      extractSection("[w1]你确定要访问游戏频道并退出游戏吗？!!", "[w1]", "!!", 0), this.font, 220);
                FightGame.gameState = 110;
                break;
              case 4:
                loadHelpText();
                this.fight.setGameState((byte) 41);
                break;
              case 5:
                loadHelpText();
                this.fight.setGameState((byte) 42);
                break;
              case 7:
                this.exitPromptLines = wrapText(
                      extractSection("[w2]是否退出!!", "[w2]", "!!", 0), this.font, 220);
                FightGame.gameState = 111;
                break;
              default:
                break;
            }
            break;
          // Moving between entries wraps from 7 to 0 and back. Moving within a submenu clamps, so
          // the ends of a submenu do not wrap.
          case -4:
          case KEY_NUM6:
            if (!this.subMenuOpen) {
              this.menuIndex = (byte) (this.menuIndex + 1);
              if (this.menuIndex > 7)
                this.menuIndex = 0;
              break;
            }
            this.subMenuIndex = (byte) (this.subMenuIndex + 1);
            switch (this.menuIndex) {
              case 0:
                if (this.subMenuIndex > 3)
                  this.subMenuIndex = 3;
                break;
              case 3:
                if (this.subMenuIndex > 0)
                  this.subMenuIndex = 0;
                break;
              case 6:
                if (this.subMenuIndex > 2)
                  this.subMenuIndex = 2;
                break;
              default:
                break;
            }
            break;
          case -3:
          case KEY_NUM4:
            if (!this.subMenuOpen) {
              this.menuIndex = (byte) (this.menuIndex - 1);
              if (this.menuIndex < 0)
                this.menuIndex = 7;
              break;
            }
            this.subMenuIndex = (byte) (this.subMenuIndex - 1);
            if (this.subMenuIndex < 0)
              this.subMenuIndex = 0;
            break;
          default:
            break;
        }
        return;
      case 21:
        switch (this.lastKeyCode) {
          // Backs up one column. From column 0 it returns to the menu and releases all role-select
          // images.
          case -7:
            this.focusColumn--;
            if (this.focusColumn < 0) {
              clearAllImages();
              prepareBattle();
              this.fight.setGameState((byte) 11);
            }
            break;
          case -5:
          case KEY_NUM5:
            switch (gameMode) {
              // Arcade starts on the first confirm; startGame then lets assignRoles choose player2
              // and the stage.
              case 0:
                startGame();
                break;
              case 1:
                switch (this.focusColumn) {
                  case 0:
                    this.focusColumn++;
                    break;
                  case 1:
                    // A duplicate pick is refused unless player2 is on the random slot; returning
                    // here leaves the focus where it was.
                    if (this.selectedRoleB == this.selectedRoleA && this.selectedRoleB != 5)
                      return;
                    this.focusColumn++;
                    break;
                  case 2:
                    startGame();
                    break;
                  default:
                    break;
                }
                break;
              // Survival resets the carry-over to 1000 energy and no guard, rolls a random
              // opponent that avoids player1's role, and rolls a random stage 0..4. Example: a
              // roll of 2 with player1 on role 2 moves the opponent to 3, and a roll of 4 against
              // role 4 wraps to 0.
              case 2:
                this.carriedEnergy = 1000;
                this.carriedGuard = 0;
                // abs of nextInt() % 5 gives 0..4, because the remainder of a negative int is
                // negative.
                this.randomChoice = Math.abs(this.random.nextInt() % 5);
                if (this.randomChoice == 0) {
                  this.selectedRoleB = 0;
                  if (this.selectedRoleB == this.selectedRoleA)
                    this.selectedRoleB++;
                } else if (this.randomChoice == 1) {
                  this.selectedRoleB = 1;
                  if (this.selectedRoleB == this.selectedRoleA)
                    this.selectedRoleB++;
                } else if (this.randomChoice == 2) {
                  this.selectedRoleB = 2;
                  if (this.selectedRoleB == this.selectedRoleA)
                    this.selectedRoleB++;
                } else if (this.randomChoice == 3) {
                  this.selectedRoleB = 3;
                  if (this.selectedRoleB == this.selectedRoleA)
                    this.selectedRoleB++;
                } else if (this.randomChoice == 4) {
                  this.selectedRoleB = 4;
                  if (this.selectedRoleB == this.selectedRoleA)
                    this.selectedRoleB = 0;
                }
                this.randomChoice = Math.abs(this.random.nextInt() % 5);
                if (this.randomChoice == 0) {
                  this.selectedRoleC = 0;
                } else if (this.randomChoice == 1) {
                  this.selectedRoleC = 1;
                } else if (this.randomChoice == 2) {
                  this.selectedRoleC = 2;
                } else if (this.randomChoice == 3) {
                  this.selectedRoleC = 3;
                } else if (this.randomChoice == 4) {
                  this.selectedRoleC = 4;
                }
                startGame();
                break;
              case 3:
                switch (this.focusColumn) {
                  case 0:
                    this.focusColumn++;
                    break;
                  case 1:
                    if (this.selectedRoleB != this.selectedRoleA && this.selectedRoleB != 5)
                      startGame();
                    break;
                  default:
                    break;
                }
                break;
              // Practice sets inHelpMode, then walks the three columns the same way versus does.
              case 9:
                this.inHelpMode = true;
                switch (this.focusColumn) {
                  case 0:
                    this.focusColumn++;
                    break;
                  case 1:
                    if (this.selectedRoleB == this.selectedRoleA && this.selectedRoleB != 5)
                      break;
                    this.focusColumn++;
                    break;
                  case 2:
                    startGame();
                    break;
                  default:
                    break;
                }
                break;
              default:
                break;
            }
            break;
          case -4:
          case KEY_NUM6:
            // Cursors are clamped to 0..5; 5 is the random slot, which startGame resolves.
            switch (this.focusColumn) {
              case 0:
                this.selectedRoleA++;
                if (this.selectedRoleA > 5)
                  this.selectedRoleA = 5;
                break;
              case 1:
                this.selectedRoleB++;
                if (this.selectedRoleB > 5)
                  this.selectedRoleB = 5;
                break;
              case 2:
                this.selectedRoleC++;
                if (this.selectedRoleC > 5)
                  this.selectedRoleC = 5;
                break;
              default:
                break;
            }
            break;
          case -3:
          case KEY_NUM4:
            switch (this.focusColumn) {
              case 0:
                this.selectedRoleA--;
                if (this.selectedRoleA < 0)
                  this.selectedRoleA = 0;
                break;
              case 1:
                this.selectedRoleB--;
                if (this.selectedRoleB < 0)
                  this.selectedRoleB = 0;
                break;
              case 2:
                this.selectedRoleC--;
                if (this.selectedRoleC < 0)
                  this.selectedRoleC = 0;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        return;
      case 31:
        // Confirm during modes 4, 5 or 6, which KEY_NUM2, KEY_NUM3 and KEY_NUM1 enter, switches
        // player1 to state 16 even while busy.
        if ((this.lastKeyCode == KEY_NUM5 || this.lastKeyCode == -5) && (FightGame.player1.mode == 4 || FightGame.player1.mode == 6 || FightGame.player1.mode == 5))
          FightGame.player1.setState((byte) 16);
        // In modes 8 and 3 a direction key only records the command; this block skips the busy
        // check that gates the block below.
        if (FightGame.player1.ready && !FightGame.roundActive && !this.fight.skipFrame && !FightGame.paused && !FightGame.transitioning) {
          if ((FightGame.player1.mode == 8 || FightGame.player1.mode == 3) && (this.lastKeyCode == KEY_NUM4 || this.lastKeyCode == -3))
            FightGame.player1.moveCommand = 3;
          if ((FightGame.player1.mode == 8 || FightGame.player1.mode == 3) && (this.lastKeyCode == KEY_NUM6 || this.lastKeyCode == -4))
            FightGame.player1.moveCommand = 4;
        }
        // The main controls act only during live play, with player1 ready and not busy.
        if (FightGame.player1.ready && !FightGame.player1.busy && !FightGame.roundActive && !this.fight.skipFrame && !FightGame.paused && !FightGame.transitioning)
          switch (this.lastKeyCode) {
            case -5:
            case KEY_NUM5:
              if (FightGame.player1.getX() < FightGame.player2.getX()) {
                this.dashDirection = 4;
              } else {
                this.dashDirection = 3;
              }
              // Confirm while running toward player2 (mode 2 holding the toward command) becomes
              // the mode 10 move, the one the [RunAttack] page waits for. Otherwise it starts a
              // plain attack.
              if (FightGame.player1.mode == 2 && FightGame.player1.moveCommand == this.dashDirection) {
                this.fight.endRound = false;
                this.fight.choice = 0;
                FightGame.player1.moveCommand = 0;
                FightGame.player1.setState((byte) 10);
                return;
              }
              FightGame.player1.startAttack();
              break;
            // Direction taps. The first press records the command, clears tickCount and sets
            // pausedTick. A second press while pausedTick is still set becomes a dash: state 7,
            // the [Back] page's mode, when moving away from player2, and state 2 otherwise,
            // flagged skipTurn for this key and retreating for the other. Command 4 counts as
            // toward player2 when player1 is on the left, as in dashDirection.
            case -4:
            case KEY_NUM6:
              FightGame.player1.setMoveCommand((byte) 4);
              if (FightGame.player1.pausedTick && FightGame.player1.getX() > FightGame.player2.getX()) {
                FightGame.player1.setState((byte) 7);
                FightGame.player1.pausedTick = false;
                FightGame.player1.retreating = false;
                return;
              }
              if (FightGame.player1.pausedTick) {
                FightGame.player1.skipTurn = true;
                FightGame.player1.setState((byte) 2);
                return;
              }
              FightGame.player1.tickCount = 0;
              FightGame.player1.pausedTick = true;
              break;
            case -3:
            case KEY_NUM4:
              FightGame.player1.setMoveCommand((byte) 3);
              if (FightGame.player1.pausedTick && FightGame.player1.getX() < FightGame.player2.getX()) {
                FightGame.player1.setState((byte) 7);
                FightGame.player1.pausedTick = false;
                FightGame.player1.retreating = false;
                return;
              }
              if (FightGame.player1.pausedTick) {
                FightGame.player1.retreating = true;
                FightGame.player1.setState((byte) 2);
                return;
              }
              FightGame.player1.tickCount = 0;
              FightGame.player1.pausedTick = true;
              break;
            case -2:
            case KEY_NUM8:
              // The mode 18 move needs guard of at least specialCost. Teams 2 and 4 cannot restart
              // it while blocking or charging. Team 3 starts it with stunTimer 10.
              switch (FightGame.player1.team) {
                case 0:
                  if (FightGame.player1.guard - FightGame.player1.specialCost >= 0)
                    FightGame.player1.setState((byte) 18);
                  break;
                case 1:
                  if (FightGame.player1.guard - FightGame.player1.specialCost >= 0)
                    FightGame.player1.setState((byte) 18);
                  break;
                case 2:
                  if (!FightGame.player1.blocking && FightGame.player1.guard - FightGame.player1.specialCost >= 0)
                    FightGame.player1.setState((byte) 18);
                  break;
                case 3:
                  if (FightGame.player1.guard - FightGame.player1.specialCost >= 0) {
                    FightGame.player1.setState((byte) 18);
                    FightGame.player1.stunTimer = 10;
                  }
                  break;
                case 4:
                  if (!FightGame.player1.charging && FightGame.player1.guard - FightGame.player1.specialCost >= 0)
                    FightGame.player1.setState((byte) 18);
                  break;
                default:
                  break;
              }
              break;
            case -1:
            case KEY_NUM2:
              // KEY_NUM1 to KEY_NUM3 pick jumpDrift 0, 1 or 2 with states 6, 4 and 5 and mark
              // player1 busy.
              FightGame.player1.jumpDrift = 1;
              FightGame.player1.setState((byte) 4);
              FightGame.player1.busy = true;
              break;
            // Mode 21 needs 100 guard here rather than specialCost, and the check does not spend
            // it. The nameplate gains 10 frames unless player1's team is 1.
            case KEY_NUM0:
              if (FightGame.player1.guard - 100 >= 0) {
                FightGame.player1.setState((byte) 21);
                if (FightGame.player1.team != 1)
                  nameplateTicksA += 10;
              }
              break;
            case KEY_NUM1:
              FightGame.player1.jumpDrift = 0;
              FightGame.player1.setState((byte) 6);
              FightGame.player1.busy = true;
              break;
            case KEY_NUM3:
              FightGame.player1.jumpDrift = 2;
              FightGame.player1.setState((byte) 5);
              FightGame.player1.busy = true;
              break;
            default:
              break;
          }
        // Battle menu keys. -7 closes the menu, confirm acts on subMenuRow, and KEY_NUM8 and
        // KEY_NUM2 move the row within 0..3, or 0..5 in practice.
        if (this.fight.skipFrame) {
          switch (this.lastKeyCode) {
            case -7:
              this.fight.skipFrame = false;
              this.subMenuRow = 0;
              return;
            case -5:
            case KEY_NUM5:
              if (!this.inHelpMode) {
                switch (this.subMenuRow) {
                  case 0:
                    this.fight.skipFrame = false;
                    return;
                  case 1:
                    // Turning sound on rebuilds both hit sounds; turning it off closes and nulls
                    // them.
                    if (soundOn = !soundOn) {
                      try {
                        hitSoundA = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit1.wav"), "audio/x-wav");
                        hitSoundA.prefetch();
                        hitSoundA.setLoopCount(1);
                        hitSoundB = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit2.wav"), "audio/x-wav");
                        hitSoundB.prefetch();
                        hitSoundB.setLoopCount(1);
                      } catch (Exception exception) {}
                      break;
                    }
                    hitSoundA.close();
                    hitSoundA = null;
                    hitSoundB.close();
                    hitSoundB = null;
                    break;
                  case 2:
                    loadHelpText();
                    this.returnScreen = 31;
                    this.fight.setGameState((byte) 41);
                    break;
                  case 3:
                    resetSession();
                    prepareBattle();
                    this.fight.setGameState((byte) 11);
                    break;
                  default:
                    break;
                }
                break;
              }
              switch (this.subMenuRow) {
                case 0:
                  this.fight.skipFrame = false;
                  return;
                case 1:
                  // Practice reset puts the fighters back at world x 98 and 201, refills player2's
                  // energy and player1's guard, and closes the menu.
                  FightGame.xPlayer1 = 98;
                  FightGame.xPlayer2 = 201;
                  FightGame.player2.energy = FightGame.player2.maxEnergy;
                  FightGame.player1.guard = FightGame.player1.maxGuard;
                  this.fight.skipFrame = false;
                  break;
                case 2:
                  // Cycles the practice opponent's action 0, 4, 9 and back to 0; choosing 4 also
                  // sets player2's jumpDrift to 1.
                  if (this.selectedAction == 0) {
                    FightGame.player2.jumpDrift = 1;
                    this.selectedAction = 4;
                    return;
                  }
                  if (this.selectedAction == 4) {
                    this.selectedAction = 9;
                    return;
                  }
                  if (this.selectedAction == 9) {
                    this.selectedAction = 0;
                    return;
                  }
                  break;
                case 3:
                  if (soundOn = !soundOn) {
                    try {
                      hitSoundA = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit1.wav"), "audio/x-wav");
                      hitSoundA.prefetch();
                      hitSoundA.setLoopCount(1);
                      hitSoundB = Manager.createPlayer(getClass().getResourceAsStream("/wav/sound_hit2.wav"), "audio/x-wav");
                      hitSoundB.prefetch();
                      hitSoundB.setLoopCount(1);
                    } catch (Exception exception) {}
                    break;
                  }
                  hitSoundA.close();
                  hitSoundA = null;
                  hitSoundB.close();
                  hitSoundB = null;
                  break;
                case 4:
                  loadHelpText();
                  this.returnScreen = 31;
                  this.fight.setGameState((byte) 41);
                  break;
                case 5:
                  resetSession();
                  prepareBattle();
                  this.fight.setGameState((byte) 11);
                  break;
                default:
                  break;
              }
              break;
            case -2:
            case KEY_NUM8:
              this.subMenuRow = (byte) (this.subMenuRow + 1);
              if (!this.inHelpMode) {
                if (this.subMenuRow > 3)
                  this.subMenuRow = 3;
                break;
              }
              if (this.subMenuRow > 5)
                this.subMenuRow = 5;
              break;
            case -1:
            case KEY_NUM2:
              this.subMenuRow = (byte) (this.subMenuRow - 1);
              if (this.subMenuRow < 0)
                this.subMenuRow = 0;
              break;
            default:
              break;
          }
        } else if (this.lastKeyCode == -6) {
          // -6 opens the menu. While the menu is open, the shake, timer, AI and most of the battle
          // update stop.
          this.fight.skipFrame = true;
        }
        // Any key during the intro that does not leave the menu open skips the intro. The camera
        // jumps to maxScroll, both fighters are placed, the intro ends, and framesLeft and
        // hitPause are zeroed.
        if (FightGame.roundActive && !this.fight.skipFrame) {
          this.fight.scored = false;
          FightGame.stage.anchorY = FightGame.stage.maxScroll;
          FightGame.player1.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
          FightGame.player2.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
          FightGame.roundActive = false;
          FightGame.player1.peakScore = 0;
          FightGame.player1.busy = false;
          FightGame.player2.busy = false;
          this.fight.framesLeft = 0;
          this.fight.hitPause = 0;
        }
        // -7 on the result panel skips it. The panel glyphs are dropped, the stage image is
        // reloaded, and the round moves on to its paused round-end handling.
        if (FightGame.transitioning && !FightGame.roundActive && !FightGame.paused && !this.fight.skipFrame && this.lastKeyCode == -7) {
          this.scoreWords = null;
          this.numberGlyphs = null;
          queueStageActors(FightGame.stage.type);
          FightGame.paused = true;
        }
        return;
      case 41:
      case 42:
        if (FightGame.gameState == 41) {
          // For help, scrollMax is the pixel height of the three sections' lines plus the two
          // lines between them, minus 320 / fontHeight. It is recomputed on every key from the
          // arrays loadHelpText filled.
          this.scrollMax = this.fontHeight * this.explainLines.length + this.fontHeight + this.fontHeight * this.controlLines.length + this.fontHeight + this.fontHeight * this.stuntLines.length - 320 / this.fontHeight;
          switch (this.lastKeyCode) {
            case -2:
            case KEY_NUM8:
              if (this.scrollOffset < this.scrollMax)
                this.scrollOffset += this.scrollStep;
              break;
            case -1:
            case KEY_NUM2:
              if (this.scrollOffset > 0)
                this.scrollOffset -= this.scrollStep;
              break;
            default:
              break;
          }
        }
        if (FightGame.gameState == 42) {
          // Example with h 16 and 10 about lines: 160 + 16 − 320 / 16 = 156, so scrolling in steps
          // of 16 stops at 160.
          this.scrollMax = this.fontHeight * this.aboutLines.length + this.fontHeight - 320 / this.fontHeight;
          switch (this.lastKeyCode) {
            case -2:
            case KEY_NUM8:
              if (this.scrollOffset < this.scrollMax)
                this.scrollOffset += this.scrollStep;
              break;
            case -1:
            case KEY_NUM2:
              if (this.scrollOffset > 0)
                this.scrollOffset -= this.scrollStep;
              break;
            default:
              break;
          }
        }
        // -7 releases the help text and tile image, then returns to the fight if help was opened
        // from the battle menu, and to the main menu otherwise.
        if (this.lastKeyCode == -7) {
          this.tileImage = null;
          this.explainLines = null;
          this.controlLines = null;
          this.stuntLines = null;
          this.aboutLines = null;
          if (this.returnScreen == 31) {
            this.fight.setGameState((byte) 31);
          } else {
            prepareBattle();
            this.fight.setGameState((byte) 11);
          }
        }
        return;
      case 99:
        return;
      // Site prompt: -7 returns to the menu, and -6 hands a URL to the platform and exits.
      case 110:
        switch (this.lastKeyCode) {
          case -7:
            for (int i = 0; i < this.purchasePromptLines.length; i++)
              this.purchasePromptLines[i] = null;
            this.purchasePromptLines = null;
            FightGame.gameState = 11;
            break;
          case -6:
            openUrl("http://wap.portal.example");
            break;
          default:
            break;
        }
        return;
      // Exit prompt: -7 shows the exit logo screen, and -6 returns to the menu.
      case 111:
        switch (this.lastKeyCode) {
          case -7:
            clearStageImages();
            try {
              this.exitLogo = Image.createImage("/logo_g.png");
            } catch (IOException iOException) {
              iOException.printStackTrace();
            }
            this.fight.setGameState((byte) 112);
            break;
          case -6:
            for (int i = 0; i < this.exitPromptLines.length; i++)
              this.exitPromptLines[i] = null;
            this.exitPromptLines = null;
            FightGame.gameState = 11;
            break;
          default:
            break;
        }
        return;
      // Exit logo screen: -7 ends the MIDlet, and -6 hands a URL to the platform and exits.
      case 112:
        switch (this.lastKeyCode) {
          case -7:
            GameMidlet.instance.exit();
            break;
          case -6:
            openUrl("http://wap.portal.example");
            return;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Only the battle reacts to key releases, and not while the menu is open.
   */
  protected final void keyReleased(int keyCode) {
    switch (FightGame.gameState) {
      case 31:
        if (!this.fight.skipFrame) {
          // A held move command is cleared on release, unless a run has just started (mode 2 with
          // tickCount of 3 or less).
          if (FightGame.player1.moveCommand != 0 && (FightGame.player1.tickCount > 3 || FightGame.player1.mode != 2))
            FightGame.player1.moveCommand = 0;
          // Releasing while player1 is not busy and in modes 9, 1, 0, 8 or 3 returns player1 to
          // state 0.
          if (!FightGame.player1.busy && (FightGame.player1.mode == 9 || FightGame.player1.mode == 1 || FightGame.player1.mode == 0 || FightGame.player1.mode == 8 || FightGame.player1.mode == 3)) {
            FightGame.player1.moveCommand = 0;
            FightGame.player1.setState((byte) 0);
          } else if (FightGame.player1.tickCount == 0) {
            FightGame.player1.moveCommand = 0;
          }
          // Ending a dash clears the double-tap flags and starts endRound, which
          // tickPromptAndReset uses to wind down the mode 2 move.
          if (FightGame.player1.retreating || FightGame.player1.skipTurn) {
            FightGame.player1.pausedTick = false;
            FightGame.player1.retreating = false;
            FightGame.player1.skipTurn = false;
            this.fight.endRound = true;
            this.fight.choice = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Picks player2 and the stage for arcade from the roles not yet used. It draws a random k below
   * the number of roles remaining, takes the first free role at index k or above, and copies it
   * into both selectedRoleB and selectedRoleC. Example: with roles 0 and 2 used, 3 remain and k is
   * 0..2; k 0 and k 1 give role 1, and k 2 gives role 3.
   */
  public final void assignRoles() {
    int remaining = 0;
    if (!this.roleTaken0)
      remaining++;
    if (!this.roleTaken1)
      remaining++;
    if (!this.roleTaken2)
      remaining++;
    if (!this.roleTaken3)
      remaining++;
    if (!this.roleTaken4)
      remaining++;
    Random random = new Random();
    switch (Math.abs(random.nextInt() % remaining)) {
      case 0:
        if (!this.roleTaken0) {
          this.selectedRoleB = 0;
          this.selectedRoleC = 0;
          return;
        }
        if (!this.roleTaken1) {
          this.selectedRoleB = 1;
          this.selectedRoleC = 1;
          return;
        }
        if (!this.roleTaken2) {
          this.selectedRoleB = 2;
          this.selectedRoleC = 2;
          return;
        }
        if (!this.roleTaken3) {
          this.selectedRoleB = 3;
          this.selectedRoleC = 3;
          return;
        }
        if (!this.roleTaken4) {
          this.selectedRoleB = 4;
          this.selectedRoleC = 4;
          return;
        }
        break;
      case 1:
        if (!this.roleTaken1) {
          this.selectedRoleB = 1;
          this.selectedRoleC = 1;
          return;
        }
        if (!this.roleTaken2) {
          this.selectedRoleB = 2;
          this.selectedRoleC = 2;
          return;
        }
        if (!this.roleTaken3) {
          this.selectedRoleB = 3;
          this.selectedRoleC = 3;
          return;
        }
        if (!this.roleTaken4) {
          this.selectedRoleB = 4;
          this.selectedRoleC = 4;
          return;
        }
        break;
      case 2:
        if (!this.roleTaken2) {
          this.selectedRoleB = 2;
          this.selectedRoleC = 2;
          return;
        }
        if (!this.roleTaken3) {
          this.selectedRoleB = 3;
          this.selectedRoleC = 3;
          return;
        }
        if (!this.roleTaken4) {
          this.selectedRoleB = 4;
          this.selectedRoleC = 4;
          return;
        }
        break;
      case 3:
        if (!this.roleTaken3) {
          this.selectedRoleB = 3;
          this.selectedRoleC = 3;
          return;
        }
        if (!this.roleTaken4) {
          this.selectedRoleB = 4;
          this.selectedRoleC = 4;
          return;
        }
        break;
      case 4:
        if (!this.roleTaken4) {
          this.selectedRoleB = 4;
          this.selectedRoleC = 4;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Turns the three cursors into indices and prepares loading. It stops the music, resolves random
   * picks, marks arcade roles, maps the stage cursor, releases role-select images, loads groups 18
   * and 19, wraps the two fighters' dialog at 100 px, and enters state 30.
   */
  public final void startGame() {
    stopBgm();
    switch (this.selectedRoleA) {
      case 0:
        this.roleIndexA = 0;
        break;
      case 1:
        this.roleIndexA = 1;
        break;
      case 2:
        this.roleIndexA = 2;
        break;
      case 3:
        this.roleIndexA = 3;
        break;
      case 4:
        this.roleIndexA = 4;
        break;
      // The random slot is resolved once and written back, so later code sees a real role.
      case 5:
        this.roleIndexA = (byte) Math.abs(this.random.nextInt() % 5);
        this.selectedRoleA = this.roleIndexA;
        break;
      default:
        break;
    }
    // Arcade marks player1's role as used before calling assignRoles, so player2 cannot get the
    // same role.
    if (gameMode == 0) {
      switch (this.selectedRoleA) {
        case 0:
          this.roleTaken0 = true;
          break;
        case 1:
          this.roleTaken1 = true;
          break;
        case 2:
          this.roleTaken2 = true;
          break;
        case 3:
          this.roleTaken3 = true;
          break;
        case 4:
          this.roleTaken4 = true;
          break;
        default:
          break;
      }
      assignRoles();
    }
    switch (this.selectedRoleB) {
      case 0:
        this.roleIndexB = 0;
        break;
      case 1:
        this.roleIndexB = 1;
        break;
      case 2:
        this.roleIndexB = 2;
        break;
      case 3:
        this.roleIndexB = 3;
        break;
      case 4:
        this.roleIndexB = 4;
        break;
      // A random player2 avoids player1 by stepping up one and wrapping: player1 on 4 with a roll
      // of 4 gives 0.
      case 5:
        this.roleIndexB = (byte) Math.abs(this.random.nextInt() % 5);
        if (this.roleIndexB == this.roleIndexA) {
          this.roleIndexB = (byte) (this.roleIndexB + 1);
          if (this.roleIndexB == 5)
            this.roleIndexB = 0;
        }
        this.selectedRoleB = this.roleIndexB;
        break;
      default:
        break;
    }
    // Stage cursors 0..4 become stage types 1..5. The random slot rolls 0..4 and turns 0 into 5,
    // giving 1..5, and writes that type, not a cursor value, back to selectedRoleC.
    switch (this.selectedRoleC) {
      case 0:
        this.roleIndexC = 1;
        break;
      case 1:
        this.roleIndexC = 2;
        break;
      case 2:
        this.roleIndexC = 3;
        break;
      case 3:
        this.roleIndexC = 4;
        break;
      case 4:
        this.roleIndexC = 5;
        break;
      case 5:
        this.roleIndexC = (byte) Math.abs((new Random()).nextInt() % 5);
        if (this.roleIndexC == 0)
          this.roleIndexC = 5;
        this.selectedRoleC = this.roleIndexC;
        break;
      default:
        break;
    }
    // The tutorial always uses stage type 0, whatever the cursor held.
    if (gameMode == 3)
      this.roleIndexC = 0;
    clearAllImages();
    this.imageLoader.loadImages((byte) 18);
    this.imageLoader.loadImages((byte) 19);
    String str = "";
    try {
      str = readUtf16Resource("/info/info_dialog.bmt");
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // When both fighters share a role, the same array is filled twice and both columns show it.
    switch (this.selectedRoleA) {
      case 0:
        this.role0Lines = wrapText(extractSection(str, "[Role0]", "!!", 0), this.font, 100);
        break;
      case 1:
        this.role1Lines = wrapText(extractSection(str, "[Role1]", "!!", 0), this.font, 100);
        break;
      case 2:
        this.role2Lines = wrapText(extractSection(str, "[Role2]", "!!", 0), this.font, 100);
        break;
      case 3:
        this.role3Lines = wrapText(extractSection(str, "[Role3]", "!!", 0), this.font, 100);
        break;
      case 4:
        this.role4Lines = wrapText(extractSection(str, "[Role4]", "!!", 0), this.font, 100);
        break;
      default:
        break;
    }
    switch (this.selectedRoleB) {
      case 0:
        this.role0Lines = wrapText(extractSection(str, "[Role0]", "!!", 0), this.font, 100);
        break;
      case 1:
        this.role1Lines = wrapText(extractSection(str, "[Role1]", "!!", 0), this.font, 100);
        break;
      case 2:
        this.role2Lines = wrapText(extractSection(str, "[Role2]", "!!", 0), this.font, 100);
        break;
      case 3:
        this.role3Lines = wrapText(extractSection(str, "[Role3]", "!!", 0), this.font, 100);
        break;
      case 4:
        this.role4Lines = wrapText(extractSection(str, "[Role4]", "!!", 0), this.font, 100);
        break;
      default:
        break;
    }
    this.fight.setGameState((byte) 30);
  }

  /**
   * The soft-key labels are drawn into the back buffer just before it is copied, so they appear
   * this frame and are then wiped by paintFrame's clear. paintFrame runs after the copy, so each
   * paint shows the frame prepared by the call before it.
   */
  public final void paint(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    switch (FightGame.gameState) {
      // On the menu the back label shows only with a submenu open. In battle it is the menu label
      // or the back label depending on the menu flag, and the skip label appears while the result
      // panel shows.
      case 11:
        if (this.subMenuOpen)
          drawOutlinedTextAlt("返回", 238, 320 - this.font.getHeight() - 2, 0, 16777215);
        break;
      case 31:
        if (!this.fight.skipFrame) {
          drawOutlinedText("菜单", 2, 320 - this.font.getHeight() - 2, 0, 16777215);
        } else {
          drawOutlinedTextAlt("返回", 238, 320 - this.font.getHeight() - 2, 0, 16777215);
        }
        if (!this.fight.skipFrame && FightGame.transitioning && !FightGame.paused)
          drawOutlinedTextAlt("跳过", 238, 320 - this.font.getHeight() - 2, 0, 16777215);
        break;
      default:
        break;
    }
    graphics.drawImage(this.backBuffer, 0, 0, 0);
    paintFrame();
  }

  /**
   * Called when the canvas is hidden. The game stays paused until a resume key is pressed; see
   * keyPressed.
   */
  protected final void hideNotify() {
    System.gc();
    this.paused = true;
  }

  /**
   * Frame loop. Each pass requests a full repaint and sleeps so passes are about 100 ms apart.
   * repaint only queues the paint, so frameTime measures the request rather than the drawing.
   */
  public final void run() {
    while (running) {
      this.frameStart = System.currentTimeMillis();
      repaint(0, 0, 240, 320);
      this.frameTime = System.currentTimeMillis() - this.frameStart;
      // cap the loop at about ten frames per second
      if (this.frameTime < 100L)
        try {
          Thread.sleep(100L - this.frameTime);
        } catch (Exception exception) {}
    }
  }

  /**
   * Plays hit sound A or B. Player.STARTED is 400, so a sound still playing is stopped and
   * deallocated before start is called again. Any failure, including a player that was never
   * created, is swallowed.
   */
  public static void playHitSound(boolean second) {
    if (!second) {
      try {
        if (hitSoundA.getState() == 400) {
          hitSoundA.stop();
          hitSoundA.deallocate();
        }
        hitSoundA.start();
      } catch (Exception exception) {}
      return;
    }
    try {
      if (hitSoundB.getState() == 400) {
        hitSoundB.stop();
        hitSoundB.deallocate();
      }
      hitSoundB.start();
    } catch (Exception exception) {}
  }

  /**
   * Creates the looping music player once and starts it; later calls start the same player again.
   * soundOn is set even if creating or starting failed.
   */
  public final void startBgm() {
    try {
      if (this.bgmPlayer == null) {
        this.bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/wav/music_main.mid"), "audio/midi");
        this.bgmPlayer.prefetch();
        this.bgmPlayer.setLoopCount(-1);
      }
      this.bgmPlayer.start();
    } catch (Exception exception) {}
    soundOn = true;
  }

  /**
   * Closes and drops the music player so the next startBgm builds a fresh one. soundOn is left
   * unchanged.
   */
  private void stopBgm() {
    if (this.bgmPlayer != null) {
      this.bgmPlayer.close();
      this.bgmPlayer = null;
    }
  }

  /**
   * Writes the default record, in the layout saveProgress describes: scores 0, fighters 0, 2 and
   * 4, registered false and soundSetting 0. A write error leaves the one-byte seed in place.
   */
  private void createSaveRecord() {
    this.saveName = "GameData";
    this.saveStore = openSaveStore(this.saveName);
    if (this.saveStore != null) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      try {
        dataStream.writeInt(0);
        dataStream.writeInt(0);
        dataStream.writeInt(0);
        dataStream.writeByte(0);
        dataStream.writeByte(2);
        dataStream.writeByte(4);
        dataStream.writeBoolean(false);
        dataStream.writeByte(0);
        dataStream.close();
        byte[] data = byteStream.toByteArray();
        this.saveStore.setRecord(1, data, 0, data.length);
        this.saveStore.closeRecordStore();
      } catch (Exception exception) {}
    }
  }

  /**
   * Record layout, read back in this exact order by loadProgress: arcade, versus and survival
   * scores (int each), arcadeFighter to survivalFighter (byte each), registered (boolean),
   * soundSetting (byte), 17 bytes in all. Reordering here needs the same change in loadProgress
   * and createSaveRecord. Write failures are swallowed.
   */
  public final void saveProgress() {
    this.saveName = "GameData";
    this.saveStore = openSaveStore(this.saveName);
    if (this.saveStore != null) {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      try {
        dataStream.writeInt(this.arcadeScore);
        dataStream.writeInt(this.versusScore);
        dataStream.writeInt(this.survivalScore);
        dataStream.writeByte(this.arcadeFighter);
        dataStream.writeByte(this.versusFighter);
        dataStream.writeByte(this.survivalFighter);
        dataStream.writeBoolean(this.registered);
        dataStream.writeByte(this.soundSetting);
        dataStream.close();
        byte[] data = byteStream.toByteArray();
        this.saveStore.setRecord(1, data, 0, data.length);
        this.saveStore.closeRecordStore();
      } catch (Exception exception) {}
    }
  }

  /**
   * Reads record 1 in saveProgress's order. A read that fails part way keeps the fields read so
   * far and leaves the rest at their previous values.
   */
  private void loadProgress() {
    this.saveName = "GameData";
    this.saveStore = openSaveStore(this.saveName);
    if (this.saveStore != null)
      try {
        byte[] data = this.saveStore.getRecord(1);
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
        this.arcadeScore = dataStream.readInt();
        this.versusScore = dataStream.readInt();
        this.survivalScore = dataStream.readInt();
        this.arcadeFighter = dataStream.readByte();
        this.versusFighter = dataStream.readByte();
        this.survivalFighter = dataStream.readByte();
        this.registered = dataStream.readBoolean();
        this.soundSetting = dataStream.readByte();
        this.saveStore.closeRecordStore();
      } catch (Exception exception) {}
  }

  /**
   * Opens the store, creating it if needed, and rejects names over 32 characters, the record store
   * name limit. An empty store gets a one-byte record so that record 1 exists for getRecord and
   * setRecord. Any failure returns null, which every caller checks.
   */
  private static RecordStore openSaveStore(String name) {
    if (name.length() > 32)
      return null;
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        byte[] initial = {-1};
        store.addRecord(initial, 0, initial.length);
      }
      return store;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Reads a whole resource as UTF-16LE text. The lookup goes through String.class, so path must be
   * absolute. Returns null when the resource is missing or lacks the FF FE mark. Each pair is low
   * byte then high byte, so 0x41 0x00 gives 'A'. A trailing odd byte ends the loop and is dropped.
   */
  private static String readUtf16Resource(String path) throws Exception {
    InputStream inputStream = path.getClass().getResourceAsStream(path);
    if (inputStream == null)
      return null;
    StringBuffer buffer = new StringBuffer();
    try {
      int first = inputStream.read();
      int second = inputStream.read();
      // only little-endian UTF-16 files with a byte order mark are accepted
      if (first != 255 || second != 254)
        return null;
      while (true) {
        int low = inputStream.read();
        int high = inputStream.read();
        if ((low | high) < 0)
          break;
        buffer.append((char) (low | high << 8));
      }
    } catch (Exception exception) {
      throw exception;
    } finally {
      inputStream.close();
    }
    return buffer.toString();
  }

  /**
   * Draws value digit by digit from a ten-glyph strip, each glyph width / 10 wide, with spacing
   * pixels between glyphs. align 0 starts at x, 1 centres on x, and 2 ends at x. Example: 450 with
   * 8 px glyphs, spacing 2 and align 2 at x 107 starts at 107 − 3 × 10 = 77.
   */
  private void drawNumber(Image digits, int value, int x, int y, int spacing, int align) {
    String str = Integer.toString(value);
    int digitWidth = digits.getWidth() / 10;
    int height = digits.getHeight();
    // The centring shift is (length × (glyph width + spacing)) >> 1: four 10 px digits with
    // spacing 1 move x left by 22.
    if (align == 1) {
      x -= str.length() * (digitWidth + spacing) >> 1;
    } else if (align == 2) {
      x -= str.length() * (digitWidth + spacing);
    }
    for (int i = 0; i < str.length(); i++) {
      drawClippedImage(digits, x, y, (str.charAt(i) - 48) * digitWidth, 0, digitWidth, height);
      x += digitWidth + spacing;
    }
  }

  /**
   * Top-left anchor, so x is the left edge.
   */
  private void drawText(String text, int x, int y, int color) {
    this.backGraphics.setColor(color);
    this.backGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * x is the right edge.
   */
  private void drawTextAlt(String text, int x, int y, int color) {
    this.backGraphics.setColor(color);
    this.backGraphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * The outline is the text drawn in outlineColor one pixel left, right, up and down, then the
   * text in color on top.
   */
  private void drawOutlinedText(String text, int x, int y, int outlineColor, int color) {
    this.backGraphics.setColor(outlineColor);
    drawText(text, x - 1, y, outlineColor);
    drawText(text, x + 1, y, outlineColor);
    drawText(text, x, y - 1, outlineColor);
    drawText(text, x, y + 1, outlineColor);
    this.backGraphics.setColor(color);
    drawText(text, x, y, color);
  }

  private void drawOutlinedTextAlt(String text, int x, int y, int outlineColor, int color) {
    this.backGraphics.setColor(outlineColor);
    drawTextAlt(text, x - 1, y, outlineColor);
    drawTextAlt(text, x + 1, y, outlineColor);
    drawTextAlt(text, x, y - 1, outlineColor);
    drawTextAlt(text, x, y + 1, outlineColor);
    this.backGraphics.setColor(color);
    drawTextAlt(text, x, y, color);
  }

  /**
   * A black copy one pixel down and right, then the text in color. The last argument is not used.
   */
  private void drawShadowText(String text, int x, int y, int color, int unused) {
    this.backGraphics.setColor(0);
    this.backGraphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    this.backGraphics.setColor(color);
    this.backGraphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * x is the centre.
   */
  private void drawTextSimple(String text, int x, int y, int color) {
    this.backGraphics.setColor(color);
    this.backGraphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Centred form of drawOutlinedText: four one-pixel offsets in outlineColor, then color.
   */
  private void drawOutlinedSimpleText(String text, int x, int y, int outlineColor, int color) {
    this.backGraphics.setColor(outlineColor);
    drawTextSimple(text, x - 1, y, outlineColor);
    drawTextSimple(text, x + 1, y, outlineColor);
    drawTextSimple(text, x, y - 1, outlineColor);
    drawTextSimple(text, x, y + 1, outlineColor);
    this.backGraphics.setColor(color);
    drawTextSimple(text, x, y, color);
  }

  private void drawImageAt(Image image, int x, int y) {
    this.backGraphics.drawImage(image, x, y, 0);
  }

  /**
   * Draws the width by height block at sourceX of a sprite strip. The clip is set to the
   * destination, the whole image is drawn shifted left by sourceX, and the clip is restored to the
   * full screen. sourceY is not used, so blocks come from the top row. Example: role 2 in a 44 px
   * card strip draws the image at x − 88. A null image is skipped.
   */
  private void drawClippedImage(Image image, int x, int y, int sourceX, int sourceY, int width, int height) {
    int drawX = x - sourceX;
    int drawY = y;
    if (image != null) {
      this
        .backGraphics
        .setClip(x, y, width, height);
      this.backGraphics.drawImage(image, drawX, drawY, 0);
      this.backGraphics.setClip(0, 0, 240, 320);
    }
  }

  /**
   * Draws six rows of stat pips, 17 px apart from y 166, each pip 22 px right of the last, with
   * counts per role; role 0 has 2, 2, 4, 3, 5 and 3. The position arguments are not used.
   */
  private void drawCharacterIcons(int role, int x, int y, int stepX, int stepY) {
    switch (role) {
      case 0:
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 166);
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 183);
        for (int i = 0; i < 4; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 200);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 217);
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 234);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 251);
        return;
      case 1:
        for (int i = 0; i < 4; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 166);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 183);
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 200);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 217);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 234);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 251);
        return;
      case 2:
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 166);
        for (int i = 0; i < 4; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 183);
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 200);
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 217);
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 234);
        for (int i = 0; i < 4; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 251);
        return;
      case 3:
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 166);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 183);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 200);
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 217);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 234);
        for (int i = 0; i < 1; i++)
          drawImageAt(this.pipIcon, 97, 251);
        return;
      case 4:
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 166);
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 183);
        for (int i = 0; i < 1; i++)
          drawImageAt(this.pipIcon, 97, 200);
        for (int i = 0; i < 3; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 217);
        for (int i = 0; i < 2; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 234);
        for (int i = 0; i < 5; i++)
          drawImageAt(this.pipIcon, 97 + i * 22, 251);
        break;
      default:
        break;
    }
  }

  /**
   * The energy bar is 66 px and the guard bar 41 px wide, scaled to the maximum: energy 750 of
   * 1000 gives 49 px. player1's bars grow rightward from x 4. player2's end at x 238 and grow
   * leftward, so 49 px starts at 172 + 17 = 189. A negative result skips the bar.
   */
  private void drawBars(byte side) {
    switch (side) {
      case 0: {
        int i = FightGame.player1.energy * 66 / FightGame.player1.maxEnergy;
        if (i > -1) {
          this.backGraphics.setColor(16428461);
          this.backGraphics.fillRect(4, 5, i, 1);
          this.backGraphics.setColor(16711680);
          this.backGraphics.fillRect(4, 6, i, 4);
          this.backGraphics.setColor(7667969);
          this.backGraphics.fillRect(4, 10, i, 1);
        }
        // Example: guard 30 of 100 gives 12 of the 41 px.
        int j = FightGame.player1.guard * 41 / FightGame.player1.maxGuard;
        if (j > -1) {
          // On animPhase 4 to 6 the guard bar is bright when guard exceeds specialCost, the cost
          // checked before state 18 in keyPressed, and dim otherwise. On phases 0 to 3 a full bar
          // uses a third palette. The alternation makes a usable or full bar flicker.
          if (this.animPhase > 3) {
            if (FightGame.player1.guard > FightGame.player1.specialCost) {
              this.barColorA = 15399166;
              this.barColorB = 60415;
              this.barColorC = 167117;
            } else {
              this.barColorA = 11395834;
              this.barColorB = 44799;
              this.barColorC = 86133;
            }
          } else if (FightGame.player1.guard == FightGame.player1.maxGuard) {
            this.barColorA = 16775423;
            this.barColorB = 16706559;
            this.barColorC = 16682237;
          } else {
            this.barColorA = 11395834;
            this.barColorB = 44799;
            this.barColorC = 86133;
          }
          this.backGraphics.setColor(this.barColorA);
          this.backGraphics.fillRect(4, 21, j, 1);
          this.backGraphics.setColor(this.barColorB);
          this.backGraphics.fillRect(4, 22, j, 1);
          this.backGraphics.setColor(this.barColorC);
          this.backGraphics.fillRect(4, 23, j, 1);
        }
        break;
      }
      case 1: {
        int i = FightGame.player2.energy * 66 / FightGame.player2.maxEnergy;
        if (i > -1) {
          this.backGraphics.setColor(16428461);
          this.backGraphics.fillRect(172 + (66 - i), 5, i, 1);
          this.backGraphics.setColor(16711680);
          this.backGraphics.fillRect(172 + (66 - i), 6, i, 4);
          this.backGraphics.setColor(7667969);
          this.backGraphics.fillRect(172 + (66 - i), 10, i, 1);
        }
        int j = FightGame.player2.guard * 41 / FightGame.player2.maxGuard;
        if (j > -1) {
          if (this.animPhase > 3) {
            if (FightGame.player2.guard > FightGame.player2.specialCost) {
              this.barColorA = 15399166;
              this.barColorB = 60415;
              this.barColorC = 167117;
            } else {
              this.barColorA = 11395834;
              this.barColorB = 44799;
              this.barColorC = 86133;
            }
          } else if (FightGame.player2.guard == FightGame.player2.maxGuard) {
            this.barColorA = 16775423;
            this.barColorB = 16706559;
            this.barColorC = 16682237;
          } else {
            this.barColorA = 11395834;
            this.barColorB = 44799;
            this.barColorC = 86133;
          }
          this.backGraphics.setColor(this.barColorA);
          this.backGraphics.fillRect(197 + (41 - j), 21, j, 1);
          this.backGraphics.setColor(this.barColorB);
          this.backGraphics.fillRect(197 + (41 - j), 22, j, 1);
          this.backGraphics.setColor(this.barColorC);
          this.backGraphics.fillRect(197 + (41 - j), 23, j, 1);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Blink step. With promptOnTicks 3 and promptMaxTicks 6, counts 1 to 3 hide the text and 4 to 7
   * show it; after 7 the count restarts, giving a seven-frame cycle.
   */
  private void tickPrompt() {
    this.promptTicks++;
    if (this.promptTicks > this.promptOnTicks) {
      this.blinkVisible = true;
      if (this.promptTicks > this.promptMaxTicks)
        this.promptTicks = 0;
    } else {
      this.blinkVisible = false;
    }
  }

  /**
   * Returns true when the game is registered or already purchased. Otherwise it builds a
   * PayManager: if isOpen is false it calls startPayment and returns false, and if it is true it
   * marks the game purchased, repaints and returns true. Any Throwable is printed and gives false.
   */
  private boolean checkPurchase() {
    if (!this.registered && !this.purchased) {
      try {
        PayManager payManager = new PayManager(1);
        if (!payManager.isOpen()) {
          payManager.startPayment(this.display, this, -6, -7, "购买正式版，将通过WAP支付，6元正式版激活，一次激活永久使用", new ScreenCallback(this), "http://wap.portal.example", false, getWidth(), getHeight(), -1, -2);
          return false;
        }
        this.purchased = true;
        repaint();
        return true;
      } catch (Throwable throwable) {
        throwable.printStackTrace();
        return false;
      }
    }
    return true;
  }

  /**
   * Shows the trial countdown at the bottom while the game is unregistered, unpurchased and the
   * timer has started. The count drops each frame except during loading, and checkPurchase runs on
   * the frame it reaches 0. resetAdCountdown sets it back to 300.
   */
  private void drawTrialCountdown() {
    if (!this.registered && !this.purchased && this.adTimerStarted) {
      drawOutlinedSimpleText(String.valueOf(this.adCountdown / 10), 120, 320 - this.font.getHeight(), 0, 16777215);
      if (FightGame.gameState != 30) {
        this.adCountdown--;
        if (this.adCountdown == 0)
          checkPurchase();
      }
    }
  }

  /**
   * Prompt lines centred from y 111, one font height apart, with the confirm label at the bottom
   * left and the back label at the bottom right.
   */
  private void drawPurchasePrompt() {
    for (int i = 0; i < this.purchasePromptLines.length; i++)
      drawOutlinedSimpleText(this.purchasePromptLines[i], 120, 106 + i * this.font.getHeight() + 5, 6710886, 16777215);
    drawOutlinedText("确定", 0, 320 - this.font.getHeight(), 6710886, 16777215);
    drawOutlinedTextAlt("返回", 240, 320 - this.font.getHeight(), 6710886, 16777215);
  }

  /**
   * Same layout as the site prompt with the labels swapped: back on the left, confirm on the
   * right.
   */
  private void drawExitPrompt() {
    for (int i = 0; i < this.exitPromptLines.length; i++)
      drawOutlinedSimpleText(this.exitPromptLines[i], 120, 106 + i * this.font.getHeight() + 5, 6710886, 16777215);
    drawOutlinedText("返回", 0, 320 - this.font.getHeight(), 6710886, 16777215);
    drawOutlinedTextAlt("确定", 240, 320 - this.font.getHeight(), 6710886, 16777215);
  }

  /**
   * Splits text into trimmed lines at most maxWidth px wide. An explicit newline ends a line when
   * the text before it fits. Otherwise i, carried over from the previous line as a starting guess,
   * is shrunk or grown one character at a time to the widest prefix that fits. Example with 10 px
   * characters and maxWidth 25: "ABCDE" gives "AB", "CD" and "E". Empty text gives an empty array.
   */
  private static String[] wrapText(String text, Font font, int maxWidth) {
    Vector vector = new Vector();
    String str = text;
    int i = 1;
    while (!str.equals("")) {
      int newline = str.indexOf('\n');
      // The line ends one character before the newline, so in CRLF text the carriage return is
      // dropped. A newline at index 0 is left to the width rule and then removed by trim.
      if (newline > 0 && font.stringWidth(str.substring(0, newline)) < maxWidth) {
        vector.addElement(str.substring(0, newline - 1));
        str = str.substring(newline + 1);
        i = newline + 1;
        continue;
      }
      if (i >= str.length()) {
        i = str.length();
      } else if (font.stringWidth(str.substring(0, i)) > maxWidth) {
        while (i < str.length() && font.stringWidth(str.substring(0, i)) > maxWidth)
          i--;
      } else {
        while (i < str.length() && font.stringWidth(str.substring(0, i + 1)) <= maxWidth)
          i++;
      }
      vector.addElement(str.substring(0, i));
      str = str.substring(i);
    }
    String[] lines = new String[vector.size()];
    for (int j = 0; j < lines.length; j++)
      lines[j] = vector.elementAt(j).toString().trim();
    return lines;
  }

  /**
   * Returns the trimmed text between startTag and the first endTag after it; an empty tag means
   * the start or end of the text. If either tag is missing the result is empty. Example: for
   * "[Fin] Well done !! more" with [Fin] and !!, the result is "Well done". The last argument is
   * not used.
   */
  private static String extractSection(String text, String startTag, String endTag, int unused) {
    String str = "";
    int start = 0;
    int end = text.length();
    if (!startTag.equals(""))
      start = text.indexOf(startTag);
    if (!endTag.equals(""))
      end = text.indexOf(endTag, start);
    if (start != -1 && end != -1)
      str = text.substring(start + startTag.length(), end);
    return str.trim();
  }

  /**
   * Asks the platform to open url, then exits the MIDlet. If the request throws, the error is
   * printed and the game keeps running.
   */
  private static void openUrl(String url) {
    try {
      GameMidlet.instance.platformRequest(url);
      GameMidlet.instance.exit();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Static helper that gives other classes access to the private trial countdown. The value
   * argument is not used, and the countdown always returns to 300.
   */
  static void resetAdCountdown(MainCanvas canvas, int value) {
    canvas.adCountdown = 300;
  }

  /**
   * Stops the trial countdown; the flag argument is ignored.
   */
  static void stopAdTimer(MainCanvas canvas, boolean value) {
    canvas.adTimerStarted = false;
  }

  /**
   * Gives other classes this canvas's FightGame.
   */
  static FightGame getGame(MainCanvas canvas) {
    return canvas.fight;
  }
}
