/*
 * Runs one two-fighter match on shared static state: init creates the two Unit fighters, five
 * Motion effects and the ScreenTransition stage, setRoles picks which animations loadRound gives
 * each fighter, and startMatch loads the round. Fighter positions are kept as world coordinates in
 * the static x/y fields and are turned into screen positions through stage.adjustX and
 * stage.adjustY each time the stage anchor or camera moves. scrollIn moves the stage anchor up
 * from 0 to stage.lastY, and updateRoundEnd moves it back down. When updateRoundEnd finishes, it
 * scores the round and picks the next step by MainCanvas.gameMode. updateCamera keeps the view
 * centred between the fighters, and updateAi with its two helpers chooses player 2's states from
 * random rolls. init must run before any other method, because until then the static fighters,
 * effects and stage are null.
 */
import java.util.Random;

public final class FightGame {
   /**
    * Shared stage, created by init. Its anchorY is driven by scrollIn and updateRoundEnd, its
    * centerX by updateCamera, and its type selects the ground height in resetPositions.
    */
   public static ScreenTransition stage;
   public byte primaryIndex = 0;
   public byte secondaryIndex = 1;
   public static boolean running = true;
   /**
    * Replaced by init and by every loadRound call; it supplies all AI rolls and the survival-mode
    * opponent picks.
    */
   private Random random;
   private MainCanvas canvas;
   /**
    * Static, so the static methods addRoundScore and separateAtWalls can reach the fighters
    * without an instance; player2 is the side driven by updateAi.
    */
   public static Unit player1;
   public static Unit player2;
   /**
    * loadRound gives effect1 the canvas spark strip with kind 21, effect2 and effect3 the kinds of
    * the two roles, and effect4 and effect5 the eff_other animation with kind 30.
    */
   public static Motion effect1;
   public static Motion effect2;
   public static Motion effect3;
   public static Motion effect4;
   public static Motion effect5;
   /**
    * Both tick and phase are set back to 0 whenever setGameState switches state.
    */
   public int tick;
   public byte phase;
   /**
    * Written only through setGameState in this class; addRoundScore adds nothing while it equals
    * 30.
    */
   public static byte gameState;
   /**
    * Set true by resetRoundFlags and cleared by scrollIn once its hold of 15 calls ends.
    */
   public static boolean roundActive = true;
   public static boolean paused = false;
   /**
    * Cleared by resetPositions, by state 31 in setGameState, and on every path of updateRoundEnd
    * that restarts a round.
    */
   public static boolean transitioning = false;
   public boolean skipFrame = false;
   public byte role1;
   public byte role2;
   /**
    * World coordinates; every setPosition call passes them through stage.adjustX/adjustY, so
    * changing the stage anchor or centre moves the fighters on screen without changing these
    * values.
    */
   public static int xPlayer1;
   public static int yPlayer1;
   public static int xPlayer2;
   public static int yPlayer2;
   /**
    * resetPositions sets groundY from the stage type and always puts groundYHigh 70 above it, for
    * example 252 gives 182.
    */
   public static int groundY;
   public static int groundYHigh;
   public static boolean started;
   /**
    * Reset to 990 at each round start; addRoundScore counts each unit as 10 points.
    */
   public static int roundTime;
   /**
    * scrollIn counts this up from 0 to stage.lastY and uses it as the stage anchor; release and
    * resetPositions zero it.
    */
   public int frameCounter = 0;
   /**
    * The outro counterpart of frameCounter: resetPositions loads stage.lastY and updateRoundEnd
    * counts it down to 0.
    */
   public int framesLeft;
   /**
    * Counts the calls scrollIn holds at stage.lastY; at 15 the intro ends and the count returns to
    * 0.
    */
   public byte hitPause = 0;
   /**
    * Counts the calls updateRoundEnd holds at anchor 0; at 15 the mode-specific follow-up runs.
    */
   private byte hitPauseCount = 0;
   public boolean pendingReset = false;
   /**
    * Rounds won in modes 0 and 1; two wins ends the match.
    */
   public byte scoreP1;
   public byte scoreP2;
   /**
    * Keeps updateRoundEnd from scoring the same round again on later calls; resetRoundFlags clears
    * it.
    */
   public boolean scored = false;
   /**
    * Holds the camera's left scroll offset, the fighters' midpoint minus 120, clamped by
    * updateCamera.
    */
   private int separationDist;
   public int choice = 0;
   public boolean endRound = false;
   public boolean finished = false;
   /**
    * Call count that commandPlayer2 waits out after sending state 4.
    */
   private byte cooldown = 0;
   // Off only in the demo; resetSession turns it back on.
   public static boolean aiEnabled = true;
   // The fighter that struck last is drawn on top.
   public static boolean attackerIsPlayer1;


   /**
    * Switches to a new game state, zeroing phase and tick first so the new state starts from the
    * beginning, then prepares the canvas fields the new state reads.
    */
   public final void setGameState(byte state) {
      this.phase = 0;
      this.tick = 0;
      gameState = state;
      switch(state) {
      case 11:
         this.canvas.inHelpMode = false;
         // Menu index 6 keeps its sub-menu open on return; any other index goes back to the top of
         // the menu with the sub-menu closed.
         if(this.canvas.menuIndex != 6) {
            this.canvas.menuIndex = 0;
            this.canvas.subMenuIndex = 0;
            this.canvas.subMenuOpen = false;
         } else {
            this.canvas.subMenuOpen = true;
         }

         // Background music starts only when sound is enabled; with sound off the call is skipped.
         if(MainCanvas.soundOn) {
            this.canvas.startBgm();
            return;
         }
         break;
      case 21:
         this.canvas.focusColumn = 0;
         this.canvas.selectedRoleA = 0;
         this.canvas.selectedRoleB = 1;
         if(MainCanvas.soundOn) {
            this.canvas.startBgm();
         }

         this.canvas.selectedRoleC = 0;
         this.canvas.selectedAction = 0;
         // Mode 0 overrides the default second role of 1 with 5 after the other defaults are set,
         // so the order of these assignments matters.
         if(MainCanvas.gameMode == 0) {
            this.canvas.selectedRoleB = 5;
         }

         // Mode 9 additionally turns on the canvas help mode, which every other state 21 entry
         // leaves as it was.
         if(MainCanvas.gameMode == 9) {
            this.canvas.inHelpMode = true;
            return;
         }
         break;
      case 31:
         transitioning = false;
         return;
      // States 41 and 42 share the reset of the canvas scroll offset.
      case 41:
      case 42:
         this.canvas.scrollOffset = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Must be called before startMatch, since loadRound switches on role1 and role2. Values 0–4
    * select an animation; any other value loads nothing, but the stats, tuning and placement steps
    * still run with that value.
    */
   public final void setRoles(byte first, byte second) {
      this.role1 = first;
      this.role2 = second;
   }

   public FightGame(MainCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Calls System.gc before allocating, then replaces every static fighter, effect and the stage
    * with fresh objects. Anything the previous instances held is dropped, so init has to run again
    * after a new canvas setup or before the first match.
    */
   public final void init() {
      System.gc();
      this.random = new Random();
      player1 = new Unit();
      player2 = new Unit();
      effect1 = new Motion();
      effect2 = new Motion();
      effect3 = new Motion();
      effect4 = new Motion();
      effect5 = new Motion();
      stage = new ScreenTransition();
   }

   /**
    * Resets the fighters and effects and drops the stage's buffer and overlay images, but keeps
    * the objects themselves. The next loadRound can reuse them, reloading a fighter only if its
    * getImage then returns null.
    */
   public final void release() {
      player1.reset();
      player2.reset();
      effect1.reset();
      effect2.reset();
      effect3.reset();
      effect4.reset();
      effect5.reset();
      this.frameCounter = 0;
      stage.anchorY = 0;
      stage.buffer = null;
      stage.overlay = null;
      System.gc();
   }

   /**
    * started is set only after loading, so code checking it sees fully placed fighters and
    * effects.
    */
   public final void startMatch() {
      this.loadRound();
      this.loadRound();
      started = true;
   }

   /**
    * Loads a round: new random source, fresh positions, then effect and fighter setup.
    * resetPositions has to come first because every setPosition below reads the freshly set
    * xPlayer/yPlayer values.
    */
   private void loadRound() {
      this.random = new Random();
      this.resetPositions();
      effect1.setStrip(this.canvas.sparkSheet, 45, 212);
      effect1.kind = 21;
      effect1.setType((byte)21);
      effect1.resetFrame((byte)21);
      effect1.setVisible(true);
      // effect1, effect4 and effect5 are all anchored at player 1's coordinates; only effect3
      // follows player 2.
      effect1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      effect1.setState((byte)0);
      effect1.done = false;
      effect1.delay = 0;
      effect4.loadAnimation(this.canvas.effectSheet, "/eff/eff_other");
      effect4.kind = 30;
      effect4.setType((byte)30);
      effect4.resetFrame((byte)30);
      effect4.setVisible(true);
      effect4.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      effect4.setState((byte)1);
      effect4.done = false;
      effect4.delay = 0;
      effect5.loadAnimation(this.canvas.effectSheet, "/eff/eff_other");
      effect5.kind = 30;
      effect5.setType((byte)30);
      effect5.resetFrame((byte)30);
      effect5.setVisible(true);
      effect5.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      effect5.setState((byte)1);
      effect5.done = false;
      effect5.delay = 0;
      // A fighter is set up only when it has no image yet, so a fighter already loaded keeps its
      // animation, stats, facing and state across repeated loadRound calls.
      if(player1.getImage() == null) {
         switch(this.role1) {
         case 0:
            player1.loadAnimation(this.canvas.mmActorAni, "/ani/nokia/ani_mm_main");
            player1.team = 0;
            break;
         case 1:
            player1.loadAnimation(this.canvas.ggActorAni, "/ani/nokia/ani_gg_main");
            player1.team = 1;
            break;
         case 2:
            player1.loadAnimation(this.canvas.redActorAni, "/ani/nokia/ani_red_main");
            // Only role 2 gets the banner strip for its companion effect; for other roles effect2
            // keeps whatever image it had.
            effect2.setStrip(this.canvas.bannerImage, 78, 78);
            player1.team = 2;
            break;
         case 3:
            player1.loadAnimation(this.canvas.whiteActorAni, "/ani/nokia/ani_white_main");
            player1.team = 3;
            break;
         case 4:
            player1.loadAnimation(this.canvas.yellowActorAni, "/ani/nokia/ani_yellow_main");
            player1.team = 4;
            break;
         default:
            break;
         }

         // allocFrames, initStats and initTuning all key on the same role byte used for the
         // animation switch.
         player1.allocFrames(this.role1);
         player1.initStats(this.role1);
         player1.initTuning(this.role1);
         player1.setVisible(true);
         player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
         // effect2 mirrors player 1's role in its kind, type and frame, so it plays the effect set
         // matching that character.
         effect2.kind = this.role1;
         effect2.setType(this.role1);
         effect2.resetFrame(this.role1);
         effect2.setVisible(true);
         effect2.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
         effect2.setState((byte)0);
         effect2.done = false;
         player1.setState((byte)0);
         // Player 1 starts unmirrored on side 0 and player 2 mirrored on side 1, so they face each
         // other at their start positions 130 and 230.
         player1.setMirrored(false);
         player1.side = 0;
      }

      if(player2.getImage() == null) {
         switch(this.role2) {
         case 0:
            player2.loadAnimation(this.canvas.mmActorAni, "/ani/nokia/ani_mm_main");
            player2.team = 0;
            break;
         case 1:
            player2.loadAnimation(this.canvas.ggActorAni, "/ani/nokia/ani_gg_main");
            player2.team = 1;
            break;
         case 2:
            player2.loadAnimation(this.canvas.redActorAni, "/ani/nokia/ani_red_main");
            effect3.setStrip(this.canvas.bannerImage, 78, 78);
            player2.team = 2;
            break;
         case 3:
            player2.loadAnimation(this.canvas.whiteActorAni, "/ani/nokia/ani_white_main");
            player2.team = 3;
            break;
         case 4:
            player2.loadAnimation(this.canvas.yellowActorAni, "/ani/nokia/ani_yellow_main");
            player2.team = 4;
            break;
         default:
            break;
         }

         player2.allocFrames(this.role2);
         player2.initStats(this.role2);
         player2.initTuning(this.role2);
         player2.setVisible(true);
         player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
         effect3.kind = this.role2;
         effect3.setType(this.role2);
         effect3.resetFrame(this.role2);
         effect3.setVisible(true);
         effect3.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
         effect3.setState((byte)0);
         effect3.done = false;
         player2.setState((byte)0);
         player2.setMirrored(true);
         player2.side = 1;
      }

      // Scores are cleared on every load, so a match always starts at 0–0.
      this.scoreP1 = 0;
      this.scoreP2 = 0;
      this.resetRoundFlags();
   }

   /**
    * Puts the four round flags back to their start-of-round values; loadRound and the mode-0
    * next-round path both use it.
    */
   private void resetRoundFlags() {
      roundActive = true;
      paused = false;
      running = true;
      this.scored = false;
   }

   /**
    * Zeroes both hold counters, restores roundTime to 990 and places the fighters by stage type.
    * Types 0–4 use ground 252 and type 5 uses 232, so type 5 gives groundYHigh 162 instead of 182.
    * Every handled type starts the fighters at x 130 and 230 and loads framesLeft for the outro.
    * Any other type leaves the positions and framesLeft unchanged.
    */
   private void resetPositions() {
      this.hitPause = 0;
      this.hitPauseCount = 0;
      transitioning = false;
      roundTime = 990;
      switch(stage.type) {
      case 0:
         groundY = 252;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      case 1:
         groundY = 252;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      case 2:
         groundY = 252;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      case 3:
         groundY = 252;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      case 4:
         groundY = 252;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      case 5:
         groundY = 232;
         groundYHigh = groundY - 70;
         xPlayer1 = 130;
         yPlayer1 = groundY;
         xPlayer2 = 230;
         yPlayer2 = groundY;
         this.framesLeft = stage.lastY;
         break;
      default:
         break;
      }

      this.frameCounter = 0;
      // In mode 9 both fighters start each reset with full guard.
      if(MainCanvas.gameMode == 9) {
         player1.guard = player1.maxGuard;
         player2.guard = player2.maxGuard;
      }

   }

   /**
    * Advances the intro by one step per call. The anchor is set before the counter increments, so
    * the first call uses anchor 0. After stage.lastY calls the anchor holds at lastY, and 15 more
    * calls end the intro by clearing roundActive and the busy flags. With lastY 40, for example,
    * the intro ends on the 55th call.
    */
   public final void scrollIn() {
      paused = false;
      stage.anchorY = this.frameCounter;
      // Fighters are repositioned after every anchor change, so they move together with the stage.
      player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
      ++this.frameCounter;
      if(this.frameCounter >= stage.lastY) {
         this.frameCounter = stage.lastY;
         stage.anchorY = this.frameCounter;
         player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
         player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
         ++this.hitPause;
         if(this.hitPause >= 15) {
            this.scored = false;
            roundActive = false;
            player1.peakScore = 0;
            player1.busy = false;
            player2.busy = false;
            this.frameCounter = 0;
            this.hitPause = 0;
         }
      }

   }

   /**
    * Runs the round-end sequence, one step per call. Modes 0 and 1 score the round once, mode 9
    * restarts at once, and every mode except 9 then counts framesLeft down as the outro before the
    * follow-up.
    */
   public final void updateRoundEnd() {
      switch(MainCanvas.gameMode) {
      case 0:
      case 1:
         // Higher energy wins the round, for example 300 against 250 gives player 1 the point.
         // Equal energy gives both fighters a point, so a 1–1 tie can carry both to 2.
         if(!this.scored) {
            effect2.done = false;
            effect3.done = false;
            if(player1.energy > player2.energy) {
               ++this.scoreP1;
            } else if(player1.energy < player2.energy) {
               ++this.scoreP2;
            } else if(player1.energy == player2.energy) {
               ++this.scoreP1;
               ++this.scoreP2;
            }

            this.scored = true;
         }
         break;
      case 9:
         // Mode 9 waits until player 2 is no longer busy, then refills both fighters and restarts
         // in place, skipping the outro and the scoring.
         if(player2.busy) {
            return;
         }

         paused = false;
         transitioning = false;
         this.resetPositions();
         player1.refillEnergy();
         player2.refillEnergy();
         player1.resetRound();
         player2.resetRound();
         this.canvas.selectedAction = 0;
         return;
      default:
         break;
      }

      // Player 1's energy and guard are copied to the canvas on every call; survival mode reads
      // carriedEnergy later in this method.
      this.canvas.carriedEnergy = player1.energy;
      this.canvas.carriedGuard = player1.guard;
      // Mirror of scrollIn: the anchor is set to framesLeft before the decrement. At 0 it holds
      // for 15 calls before the mode follow-up runs.
      stage.anchorY = this.framesLeft;
      player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
      --this.framesLeft;
      if(this.framesLeft <= 0) {
         this.framesLeft = 0;
         stage.anchorY = this.framesLeft;
         player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
         player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
         ++this.hitPauseCount;
         if(this.hitPauseCount >= 15) {
            switch(MainCanvas.gameMode) {
            case 0:
               // Neither fighter has 2 wins yet, so a new arcade round starts with both fighters
               // reset and at full energy. The best arcade score is saved first.
               if(this.scoreP1 < 2 && this.scoreP2 < 2) {
                  if(MainCanvas.finalScore > this.canvas.arcadeScore) {
                     this.canvas.arcadeScore = MainCanvas.finalScore;
                     this.canvas.arcadeFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  this.resetPositions();
                  this.resetRoundFlags();
                  player1.resetRound();
                  player2.resetRound();
                  player1.energy = player1.maxEnergy;
                  player2.energy = player2.maxEnergy;
                  player1.setState((byte)0);
                  player2.setState((byte)0);
                  return;
               }

               // This check comes before player 2's win, so if a tie brings both to 2, player 1
               // takes the match.
               if(this.scoreP1 >= 2) {
                  if(MainCanvas.finalScore > this.canvas.arcadeScore) {
                     this.canvas.arcadeScore = MainCanvas.finalScore;
                     this.canvas.arcadeFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  // mark the defeated opponent as beaten
                  switch(player2.team) {
                  case 0:
                     this.canvas.roleTaken0 = true;
                     break;
                  case 1:
                     this.canvas.roleTaken1 = true;
                     break;
                  case 2:
                     this.canvas.roleTaken2 = true;
                     break;
                  case 3:
                     this.canvas.roleTaken3 = true;
                     break;
                  case 4:
                     this.canvas.roleTaken4 = true;
                     break;
                  default:
                     break;
                  }

                  // After marking the opponent, the session is reset. Once all five roles are
                  // marked, enterStage runs with player 1's team; otherwise startGame begins a
                  // fight against the opponent that assignRoles picks.
                  this.canvas.resetSession();
                  if(this.canvas.roleTaken0 && this.canvas.roleTaken1 && this.canvas.roleTaken2 && this.canvas.roleTaken3 && this.canvas.roleTaken4) {
                     this.canvas.resetSession();
                     paused = false;
                     this.canvas.enterStage((byte)0, player1.team, true);
                     break;
                  }

                  this.canvas.selectedRoleA = player1.team;
                  this.canvas.assignRoles();
                  this.canvas.startGame();
                  paused = false;
                  break;
               }

               // Player 2 won the match, so the session is reset and play returns to state 11.
               this.canvas.resetSession();
               this.canvas.prepareBattle();
               this.setGameState((byte)11);
               paused = false;
               break;
            case 1:
               // Next versus round: unlike resetPositions this places the fighters at 98 and 201
               // and resets only the flags and counters listed here, keeping the same stage.
               if(this.scoreP1 < 2 && this.scoreP2 < 2) {
                  if(MainCanvas.finalScore > this.canvas.versusScore) {
                     this.canvas.versusScore = MainCanvas.finalScore;
                     this.canvas.versusFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  this.framesLeft = stage.lastY;
                  this.frameCounter = 0;
                  roundTime = 990;
                  xPlayer1 = 98;
                  xPlayer2 = 201;
                  player1.energy = player1.maxEnergy;
                  player2.energy = player2.maxEnergy;
                  player1.dying = false;
                  player2.dying = false;
                  player1.setState((byte)0);
                  player2.setState((byte)0);
                  transitioning = false;
                  player1.hittable = true;
                  player2.hittable = true;
                  this.hitPauseCount = 0;
                  this.hitPause = 0;
                  roundActive = true;
                  paused = false;
                  player1.busy = false;
                  player2.busy = false;
                  return;
               } else {
                  // Match over: scores, counters and timer are cleared and setMode restarts the
                  // current mode at role selection, state 21. The best score is saved last.
                  this.scoreP1 = 0;
                  this.scoreP2 = 0;
                  this.hitPause = 0;
                  this.hitPauseCount = 0;
                  roundTime = 990;
                  this.canvas.resetSession();
                  this.canvas.setMode(MainCanvas.gameMode);
                  this.setGameState((byte)21);
                  this.framesLeft = stage.lastY;
                  this.frameCounter = 0;
                  paused = false;
                  if(MainCanvas.finalScore > this.canvas.versusScore) {
                     this.canvas.versusScore = MainCanvas.finalScore;
                     this.canvas.versusFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  return;
               }
            case 2:
               // carriedEnergy was set to player1.energy above. The run continues only while player
               // 1 still has energy and ends the round with more energy than player 2.
               if(this.canvas.carriedEnergy > 0 && player1.energy > player2.energy) {
                  this.canvas.selectedRoleA = player1.team;
                  this.canvas.resetSession();
                  // pick a random next opponent other than the player's own character
                  this.canvas.randomChoice = Math.abs(this.random.nextInt() % 5);
                  if(this.canvas.randomChoice == 0) {
                     this.canvas.selectedRoleB = 0;
                     if(this.canvas.selectedRoleB == this.canvas.selectedRoleA) {
                        this.canvas.selectedRoleB = 1;
                     }
                  } else if(this.canvas.randomChoice == 1) {
                     this.canvas.selectedRoleB = 1;
                     if(this.canvas.selectedRoleB == this.canvas.selectedRoleA) {
                        this.canvas.selectedRoleB = 2;
                     }
                  } else if(this.canvas.randomChoice == 2) {
                     this.canvas.selectedRoleB = 2;
                     if(this.canvas.selectedRoleB == this.canvas.selectedRoleA) {
                        this.canvas.selectedRoleB = 3;
                     }
                  } else if(this.canvas.randomChoice == 3) {
                     this.canvas.selectedRoleB = 3;
                     if(this.canvas.selectedRoleB == this.canvas.selectedRoleA) {
                        this.canvas.selectedRoleB = 4;
                     }
                  } else if(this.canvas.randomChoice == 4) {
                     this.canvas.selectedRoleB = 4;
                     if(this.canvas.selectedRoleB == this.canvas.selectedRoleA) {
                        this.canvas.selectedRoleB = 0;
                     }
                  }

                  // A second independent roll picks selectedRoleC from 0–4, with no check against
                  // either fighter.
                  this.canvas.randomChoice = Math.abs(this.random.nextInt() % 5);
                  if(this.canvas.randomChoice == 0) {
                     this.canvas.selectedRoleC = 0;
                  } else if(this.canvas.randomChoice == 1) {
                     this.canvas.selectedRoleC = 1;
                  } else if(this.canvas.randomChoice == 2) {
                     this.canvas.selectedRoleC = 2;
                  } else if(this.canvas.randomChoice == 3) {
                     this.canvas.selectedRoleC = 3;
                  } else if(this.canvas.randomChoice == 4) {
                     this.canvas.selectedRoleC = 4;
                  }

                  if(MainCanvas.finalScore > this.canvas.survivalScore) {
                     this.canvas.survivalScore = MainCanvas.finalScore;
                     this.canvas.survivalFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  this.canvas.startGame();
                  paused = false;
                  return;
               } else {
                  // The run is over: the best survival score is saved and play returns to state
                  // 11.
                  if(MainCanvas.finalScore > this.canvas.survivalScore) {
                     this.canvas.survivalScore = MainCanvas.finalScore;
                     this.canvas.survivalFighter = player1.team;
                  }

                  this.canvas.saveProgress();
                  this.canvas.resetSession();
                  this.canvas.prepareBattle();
                  this.setGameState((byte)11);
                  paused = false;
               }
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * Adds the round bonus to MainCanvas.finalScore unless gameState is 30. For example, roundTime
    * 500, energy 200 and peakScore 3 add 5000 + 200 + 300 = 5500. Another 1000 is added if player
    * 2 is flagged, and 3000 more if player 1 ends at full energy.
    */
   public static void addRoundScore() {
      if(gameState != 30) {
         MainCanvas.finalScore += roundTime * 10 + player1.energy + player1.peakScore * 100;
         if(player2.flagged) {
            MainCanvas.finalScore += 1000;
         }

         if(player1.energy == player1.maxEnergy) {
            MainCanvas.finalScore += 3000;
         }
      }

   }

   /**
    * Centres the camera between the fighters: their midpoint minus 120, clamped to the range 0 to
    * stage.maxScroll. With fighters at 130 and 230 the midpoint is 180, giving an offset of 60.
    * Both branches give the same midpoint; they differ only in which fighter is on the left.
    */
   public final void updateCamera() {
      if(xPlayer1 < xPlayer2) {
         this.separationDist = xPlayer1 + (xPlayer2 - xPlayer1) / 2 - 120;
      } else {
         this.separationDist = xPlayer2 + (xPlayer1 - xPlayer2) / 2 - 120;
      }

      if(this.separationDist < 0) {
         this.separationDist = 0;
      }

      if(this.separationDist > stage.maxScroll) {
         this.separationDist = stage.maxScroll;
      }

      // Fighters are repositioned after centerX changes, so their screen positions follow the new
      // camera offset.
      stage.centerX = this.separationDist;
      player1.setPosition(stage.adjustX(xPlayer1), stage.adjustY(yPlayer1));
      player2.setPosition(stage.adjustX(xPlayer2), stage.adjustY(yPlayer2));
   }

   /**
    * Acts only when both fighters stand exactly on the same wall coordinate, 15 on the left or
    * scrollWidth - 15 on the right, and their boxes overlap. Each overlapping fighter is then
    * moved by moveStep relative to the other's x minus its half width.
    */
   public static void separateAtWalls() {
      if(xPlayer1 == 15 && xPlayer2 == 15 && (player1.getRight() > player2.getLeft() || player2.getRight() > player1.getLeft())) {
         if(player1.getRight() > player2.getLeft()) {
            player2.moveStep(player1, player1.getX() - player1.halfWidth(), false);
         }

         if(player2.getRight() > player1.getLeft()) {
            player1.moveStep(player2, player2.getX() - player2.halfWidth(), false);
         }
      }

      if(xPlayer1 == ScreenTransition.scrollWidth - 15 && xPlayer2 == ScreenTransition.scrollWidth - 15 && (player1.getRight() > player2.getLeft() || player2.getRight() > player1.getLeft())) {
         if(player1.getRight() > player2.getLeft()) {
            // The final moveStep argument is false at the left wall and true at the right wall;
            // otherwise both wall cases are the same.
            player2.moveStep(player1, player1.getX() - player1.halfWidth(), true);
         }

         if(player2.getRight() > player1.getLeft()) {
            player1.moveStep(player2, player2.getX() - player2.halfWidth(), true);
         }
      }

   }

   /**
    * Sends state to player 2 only when it is not busy and the cooldown is zero. Commands arriving
    * at other times are dropped, not queued. The cooldown counts down on every call, even while
    * busy, and state 4 starts a new 20-call wait.
    */
   public final void commandPlayer2(byte state) {
      if(this.cooldown > 0) {
         --this.cooldown;
      }

      if(!player2.busy && this.cooldown == 0) {
         player2.setState(state);
         if(state == 4) {
            this.cooldown = 20;
         }
      }

   }

   // Opponent AI: chooses player 2's next action from random rolls weighted by character and guard.
   public final void updateAi() {
      // Mode 2 keeps approaching. Mode 9 has a 10% chance per call to return to state 0, but only
      // while player 1's mode is outside 10–16.
      switch(player2.mode) {
      case 2:
         aiApproach();
         break;
      case 9:
         if(!player2.busy && player2.mode == 9 && (player1.mode != 11 && player1.mode != 12 && player1.mode != 13 && player1.mode != 14 && player1.mode != 15 && player1.mode != 10 && player1.mode != 16)) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 100);
            if(player2.bestCombo < 10) {
               player2.setState((byte)0);
            }
         }
         break;
      default:
         break;
      }

      if(!player2.busy && player2.mode != 9) {
         // The character-specific checks below run only when guard can cover specialCost.
         if(player2.guard - player2.specialCost >= 0) {
            switch(player2.team) {
            case 0:
               if(player2.collidesWithReach(player1, player2.speed) && player1.mode == 8 && player2.kind != 18) {
                  player2.bestCombo = Math.abs(this.random.nextInt() % 100);
                  if(player2.guard < 30 && player2.bestCombo < 30) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 50 && player2.bestCombo < 25) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 70 && player2.bestCombo < 20) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 90 && player2.bestCombo < 15) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard <= 100 && player2.bestCombo < 10) {
                     player2.setState((byte)18);
                     return;
                  }
               }
               break;
            case 1:
               // Team 1 uses state 18 only when the fighters are more than 90 apart, checked in
               // both directions.
               if(xPlayer2 - xPlayer1 <= 90 && xPlayer1 - xPlayer2 <= 90) {
                  break;
               }

               player2.bestCombo = Math.abs(this.random.nextInt() % 100);
               if(player2.guard < 60 && player2.bestCombo < 30) {
                  player2.setState((byte)18);
                  return;
               }
               break;
            case 2:
               if(player1.collidesWithReach(player2, player1.speed) && !player2.blocking) {
                  player2.bestCombo = Math.abs(this.random.nextInt() % 100);
                  if(player2.guard < 30 && player2.bestCombo < 10) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 50 && player2.bestCombo < 8) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 70 && player2.bestCombo < 6) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 90 && player2.bestCombo < 4) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard <= 100 && player2.bestCombo < 2) {
                     player2.setState((byte)18);
                     return;
                  }
               }
               break;
            case 3:
               // Team 3 rolls first and checks reach second, so the roll is drawn even when player
               // 1 is out of reach.
               player2.bestCombo = Math.abs(this.random.nextInt() % 100);
               if(player2.bestCombo < 10 && player1.collidesWithReach(player2, player1.speed)) {
                  player2.setState((byte)18);
                  return;
               }
               break;
            case 4:
               if(player2.collidesWithReach(player1, player2.speed) && !player2.charging) {
                  player2.bestCombo = Math.abs(this.random.nextInt() % 100);
                  if(player2.guard < 30 && player2.bestCombo < 10) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 50 && player2.bestCombo < 8) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 70 && player2.bestCombo < 6) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard < 90 && player2.bestCombo < 4) {
                     player2.setState((byte)18);
                     return;
                  }

                  if(player2.guard <= 100 && player2.bestCombo < 2) {
                     player2.setState((byte)18);
                     return;
                  }
               }
               break;
            default:
               break;
            }
         }

         // full guard: chance of a special move
         if(player2.guard - 100 == 0) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 100);
            switch(player2.team) {
            case 3:
               if(player2.energy < player2.maxEnergy - 200 && player2.bestCombo < 10) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            default:
               break;
            }

            if(player2.team != 1 && player2.kind == 11 && player2.bestCombo < 2) {
               player2.setState((byte)21);
               MainCanvas.nameplateTicksB += 10;
               return;
            }

            switch(player2.team) {
            case 0:
               if(player2.kind == 12 && player2.bestCombo < 2) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            case 1:
               if(player2.kind == 12 && player2.bestCombo < 4) {
                  player2.setState((byte)21);
                  return;
               }
               break;
            case 2:
               if(player2.kind == 12 && player2.bestCombo < 10) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            case 4:
               if(player2.kind == 12 && player2.bestCombo < 4) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            default:
               break;
            }

            switch(player2.team) {
            case 0:
               if(player2.kind == 13 && player2.bestCombo < 4) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            case 1:
               if(player2.kind == 13 && player2.bestCombo < 10) {
                  player2.setState((byte)21);
                  return;
               }
               break;
            case 2:
               if(player2.kind == 13 && player2.bestCombo < 2) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            case 4:
               if(player2.kind == 13 && player2.bestCombo < 10) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            default:
               break;
            }

            switch(player2.team) {
            case 0:
               if(player2.kind == 14 && player2.bestCombo < 10) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            case 4:
               if(player2.kind == 14 && player2.bestCombo < 2) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            default:
               break;
            }

            switch(player2.team) {
            case 0:
               if(player2.kind == 15 && player2.bestCombo < 3) {
                  player2.setState((byte)21);
                  MainCanvas.nameplateTicksB += 10;
                  return;
               }
               break;
            default:
               break;
            }
         }

         // Within reach, kind 11 attacks 90% of the time and kind 12 80%. Kind 13 attacks 70% when
         // rank is above 3, and if that roll fails at rank above 4, a second roll gives another
         // 60% chance.
         if(player2.collidesWithReach(player1, player2.speed) && player2.kind == 11) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 10);
            if(player2.bestCombo < 9) {
               player2.startAttack();
               return;
            }
         }

         if(player2.collidesWithReach(player1, player2.speed) && player2.kind == 12) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 10);
            if(player2.bestCombo < 8) {
               player2.startAttack();
               return;
            }
         }

         if(player2.collidesWithReach(player1, player2.speed) && player2.kind == 13 && player2.rank > 3) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 10);
            if(player2.bestCombo < 7) {
               player2.startAttack();
               return;
            }
         }

         if(player2.collidesWithReach(player1, player2.speed) && player2.kind == 13 && player2.rank > 4) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 10);
            if(player2.bestCombo < 6) {
               player2.startAttack();
               return;
            }
         }

         // General in-reach choice when player 1's mode is not 8, from one roll of 0–99. Rolls
         // 0–17 attack. Rolls 18–47 give state 9 if player 1's mode is one of 10–16 or 21 and
         // player 2 is not blocking. Rolls 48–69 give state 0, 70–79 do nothing, and 80–99 wander.
         if(player2.collidesWithReach(player1, player2.speed) && player1.mode != 8) {
            player2.bestCombo = Math.abs(this.random.nextInt() % 100);
            if(player2.bestCombo < 18) {
               player2.startAttack();
               return;
            }

            if(player2.team != 1 && player2.bestCombo == 1 && player2.guard == 100 && player2.bestCombo < 30) {
               player2.comboLimit = Math.abs(this.random.nextInt() % 2);
               if(player2.comboLimit == 0) {
                  player2.setState((byte)21);
                  if(player2.team != 1) {
                     MainCanvas.nameplateTicksB += 10;
                  }

                  return;
               }
            } else if(player2.bestCombo < 48) {
               if((player1.mode == 11 || player1.mode == 12 || player1.mode == 13 || player1.mode == 14 || player1.mode == 15 || player1.mode == 21 || player1.mode == 10 || player1.mode == 16) && !player2.blocking) {
                  player2.setState((byte)9);
                  return;
               }
            } else {
               if(player2.bestCombo < 70) {
                  player2.setState((byte)0);
                  return;
               }

               if(player2.bestCombo >= 80 && player2.bestCombo < 100) {
                  this.aiWander();
                  return;
               }
            }
         } else {
            // Out of reach, from one roll of 0–99: rolls 0–9 approach and 10–49 wander. Rolls
            // 50–84 give state 9 only while player 1's mode is one of 10–16 or 21. Rolls 85–99
            // give state 0.
            player2.bestCombo = Math.abs(this.random.nextInt() % 100);
            if(player2.bestCombo < 10) {
               aiApproach();
               return;
            }

            if(player2.bestCombo < 50) {
               this.aiWander();
               return;
            }

            if(player2.bestCombo < 85) {
               if(player1.mode == 11 || player1.mode == 12 || player1.mode == 13 || player1.mode == 14 || player1.mode == 15 || player1.mode == 21 || player1.mode == 10 || player1.mode == 16) {
                  player2.setState((byte)9);
                  return;
               }
            } else if(player2.bestCombo < 100) {
               player2.setState((byte)0);
            }
         }
      }

   }

   /**
    * Moves player 2 toward player 1, using command 3 when it is to the right and 4 otherwise, and
    * enters state 2 only if it is not already in it. After counterBounce it switches to state 10
    * once player 1 is within reach.
    */
   private static void aiApproach() {
      if(xPlayer2 > xPlayer1) {
         player2.setMoveCommand((byte)3);
      } else {
         player2.setMoveCommand((byte)4);
      }

      if(player2.mode != 2) {
         player2.setState((byte)2);
      }

      player2.counterBounce(player1);
      if(player2.collidesWithReach(player1, player2.speed)) {
         player2.setState((byte)10);
      }

   }

   /**
    * Idle wander, from one roll of 0–9: rolls 0–1 give state 0 and roll 2 tries the dodge below.
    * Rolls 3–6 give move command 3 and 7–9 give command 4, whichever side player 2 is on.
    */
   private void aiWander() {
      player2.comboLimit = Math.abs(this.random.nextInt() % 10);
      if(player2.comboLimit < 2) {
         player2.setState((byte)0);
         return;
      }

      if(player2.comboLimit < 3) {
         // The roll runs from 0 to 5. Rolls 0, 1 and 2 each pick a jumpDrift and a matching
         // state, then mark player 2 busy so updateAi makes no new choice meanwhile. Rolls 3–5
         // give a move command based on which side player 2 is on.
         player2.dodgeTicks = Math.abs(this.random.nextInt() % 6);
         if(player2.dodgeTicks < 1) {
            player2.jumpDrift = 0;
            player2.setState((byte)6);
            player2.busy = true;
            return;
         }

         if(player2.dodgeTicks < 2) {
            player2.jumpDrift = 1;
            player2.setState((byte)4);
            player2.busy = true;
            return;
         }

         if(player2.dodgeTicks < 3) {
            player2.jumpDrift = 2;
            player2.setState((byte)5);
            player2.busy = true;
            return;
         }

         // Move command 4 when player 2 is at or left of player 1, otherwise 3, the same side rule
         // aiApproach uses.
         if(xPlayer2 <= xPlayer1) {
            player2.setMoveCommand((byte)4);
            return;
         }

         player2.setMoveCommand((byte)3);
      } else {
         if(player2.comboLimit < 7) {
            player2.setMoveCommand((byte)3);
            return;
         }

         player2.setMoveCommand((byte)4);
      }

   }
}
