/**
 * Runs one fighter of a two-player match as a mode machine that advances once per tick.
 * allocFrames, initStats and initTuning load a character slot's frame sequences, attack timings
 * and damage tables. allocFrames must run before initStats, because initStats writes into the
 * hitDamages and hitReach arrays that allocFrames sizes for that slot. setState enters a mode:
 * checkHit first looks at the opponent for a KO, then the mode's frame sequence and effect sprites
 * are installed. tickAction then plays the current mode for one tick, runs the shared countdowns
 * and settles combos; every strike goes through strikeTarget, which applies damage and gauge
 * through applyDamage, staggers or knocks the target down, and pushes the pair apart with
 * pushBoth. Positions live in FightGame's shared xPlayer1, yPlayer1, xPlayer2 and yPlayer2, picked
 * by side, and the movement helpers change those and then reposition the sprite from them.
 */
public final class Unit extends AnimatedSprite {

    /**
     * Cleared on the opponent when a mode 21 super starts, and by a team 1 mode 18 while it runs.
     * The super's later steps set it back to true, and resetRound and initTuning also restore it.
     */
    public boolean ready = true;
    /**
     * Holds the last non-zero action passed to setState. A setState(0) leaves it unchanged, while
     * mode takes the 0.
     */
    public byte kind;
    /**
     * Loaded per slot by initTuning, from 45 for slot 0 up to 85 for slot 1; no method of this
     * class reads it.
     */
    public byte speed;
    /**
     * The chain link whose hit plays the alternate sound in startAttack.
     */
    public byte rank;
    /**
     * Highest settled combo count. tickAction raises it after a combo has stayed unchanged for 10
     * ticks, and checkHit raises it when the opponent is sent into mode 99.
     */
    public int peakScore;
    /**
     * Set by tickAction on side 1 when this unit's energy is 0 while the foe is in mode 21.
     * initTuning clears it.
     */
    public boolean flagged;
    /**
     * Current action number, read by tickAction and strikeTarget: 0 idle, 1 and 2 movement, 3
     * stagger, 4 to 7 airborne, 8 knockdown, 9 guard recovery, 10 to 16 attacks, 18 special, 21
     * super and 99 KO.
     */
    public byte mode;
    /**
     * When false, strikeTarget skips this unit except in its mode 9 and mode 18 branches.
     * Knockdown, KO and the team 1 dash clear it, and the code that ends each of those sets it
     * back.
     */
    public boolean hittable = true;
    /**
     * applyDamage sets it together with wasHit when energy reaches 0 outside gameMode 9. checkHit
     * and the mode 8 landing move a dying unit into mode 99 once it is on the ground.
     */
    public boolean dying;
    /**
     * Raised by applyDamage on a KO. The top of tickAction turns it into dying once this side's y
     * equals groundY, then clears it.
     */
    private boolean wasHit;
    /**
     * These five flags hold the team-specific effect of mode 18, for teams 0 to 4 in this order.
     * The stunTimer handler in tickAction clears each one when the countdown reads 0.
     */
    public boolean jumping;
    public boolean dashing;
    /**
     * While set, strikeTarget still takes damage and pushes this unit, but skips the stagger and
     * the knockdown, except against a mode 21 hit.
     */
    public boolean blocking;
    /**
     * While set, strikeTarget parries every hit that is not a mode 21 super: the attacker drops to
     * idle and this unit's stepIndex is bumped.
     */
    public boolean guarding;
    /**
     * While set, this unit's strikes land normally on a foe in mode 9 instead of taking the
     * guarded branch.
     */
    public boolean charging;
    /**
     * Gauge taken by each mode 18 start: 20 for slots 0, 1 and 3, and 50 for slots 2 and 4.
     */
    public byte specialCost;
    /**
     * Countdown that rests at -1. Each tickAction runs the team's cleanup when it reads 0 and then
     * decrements it, so a value set to 3 before the check reaches the handler on the fourth check.
     */
    public int stunTimer;
    /**
     * Step within the current frame sequence. Every setState resets it to 0, and actions compare
     * it with getLastFrame to decide when they end. Team 1's mode 21 parks it at 99 once the dash
     * is over.
     */
    public int stepIndex;
    /**
     * Wraps to 0 every 5 ticks, and each wrap clears pausedTick; tickAction only ever clears
     * pausedTick.
     */
    public int tickCount;
    public boolean pausedTick;
    /**
     * Either of these flags makes setMoveCommand enter mode 2 instead of mode 1.
     */
    public boolean retreating;
    public boolean skipTurn;
    /**
     * True while retreatStep is on the rising half of an arc. It turns false once y passes above
     * groundYHigh, and true again on landing.
     */
    private boolean pullBack = true;
    /**
     * Phase of the mode 7 hop: true while rising, false while falling back to groundY.
     */
    private boolean advancing = true;
    /**
     * Flipped by every clean hit in strikeTarget. setState's mode 3 picks deathFramesA when it is
     * true and deathFramesB when it is false, so consecutive staggers alternate between the two.
     */
    public boolean facingRight = true;
    /**
     * Step length set to baseStep or runStep just before a move. Pushes and the mode 10 approach
     * use half of it.
     */
    private byte moveRange;
    /**
     * In bounceBack and counterBounce, 3 moves toward lower x and 4 toward higher x; 0 means no
     * move. startAttack resets it to 0, and setMoveCommand picks the walk sequence from it.
     */
    public byte moveCommand;
    private byte[] frameSeqA;
    private byte[] frameSeqB;
    private byte[] frameSeqC;
    private byte[] frameSeqD;
    private byte[] frameSeqE;
    private byte[] frameSeqF;
    private byte[] frameSeqG;
    private byte[] frameSeqH;
    private byte[] frameSeqI;
    /**
     * Mode 16 reads both arrays at stepIndex: hitReach gives the strike reach and hitDamages the
     * fifth strikeTarget argument. Each array needs an entry for every step of frameSeqI, and
     * allocFrames gives them that length.
     */
    private byte[] hitDamages;
    private byte[] hitReach;
    /**
     * Sequences for the five chain modes, in order: comboDelays for 11, comboSteps for 12,
     * guardSteps for 13, dodgeSteps for 14 and recoverSteps for 15.
     */
    private byte[] comboDelays;
    private byte[] comboSteps;
    private byte[] guardSteps;
    private byte[] dodgeSteps;
    private byte[] recoverSteps;
    /**
     * Knockback that modes 10 to 15 pass to pushBoth: the attacker moves attackStart away and the
     * target moves attackEnd. A hit on a mode 9 target uses half of each.
     */
    private byte attackStart;
    private byte attackEnd;
    /**
     * Each Start, Length and Range triple drives one chained attack. The strike fires on the tick
     * stepIndex equals Start, must reach within Range, and on a stagger keeps the target in mode 3
     * for Length ticks. windup serves mode 11, strike mode 12, feint mode 13 and counter mode 14.
     */
    private byte windupStart;
    private byte windupLength;
    private byte windupRange;
    private byte strikeStart;
    private byte strikeLength;
    private byte strikeRange;
    private byte feintStart;
    private byte feintLength;
    private byte feintRange;
    /**
     * Team 1 also uses counterRange and counterLength for its mode 13 strike, timed on feintStart.
     */
    private byte counterStart;
    private byte counterLength;
    private byte counterRange;
    /**
     * Mode 15 values. The lunge always knocks down; slots 2 and 4 leave these at 0.
     */
    private byte lungeStart;
    private byte lungeLength;
    private byte lungeRange;
    /**
     * Energy that modes 11 to 15 take on a hit. initTuning doubles these at its end.
     */
    private byte lightDamage;
    private byte mediumDamage;
    private int heavyDamage;
    private byte specialDamage;
    private byte ultimateDamage;
    /**
     * strikeTarget passes these to applyDamage as the gauge gain for modes 11 to 15. The attacker
     * gains the full value and the target gains half, rounded down.
     */
    private byte lightReach;
    private byte mediumReach;
    private byte heavyReach;
    private byte specialReach;
    private byte ultimateReach;
    /**
     * Energy taken and gauge gain of a mode 10 hit.
     */
    private byte lightCost;
    private byte lightStun;
    /**
     * Energy taken and gauge gain of a mode 16 hit.
     */
    private byte throwDamage;
    private byte throwReach;
    /**
     * Energy taken by each mode 21 strike. Team 1's delayed hit takes four times this, and team
     * 2's projectile takes this once per contact. initTuning does not double it.
     */
    private byte superDamage;
    private byte guardBonus;
    /**
     * Frame sequence for mode 18.
     */
    private byte[] comboFrames;
    /**
     * Mode 18 strike for teams 0 and 3. throwFrameStart is the step it fires on, throwRangeBase
     * the reach, and throwDamageBase the fifth strikeTarget argument.
     */
    private byte throwFrameStart;
    private byte throwDamageBase;
    private byte throwRangeBase;
    /**
     * Energy taken by mode 18. strikeTarget charges it for team 0 and against a knocked-down
     * target, and team 3's counter applies it directly.
     */
    private byte healAmount;
    private byte healDelay;
    /**
     * Frame sequence for mode 10.
     */
    private byte[] stunFrames;
    /**
     * Mode 10 strike: hitFrameStart is the step, hitFrameRange the reach and hitFrameLength the
     * stagger length.
     */
    private byte hitFrameStart;
    private byte hitFrameLength;
    private byte hitFrameRange;
    /**
     * The two mode 3 sequences, chosen by facingRight.
     */
    private byte[] deathFramesA;
    private byte[] deathFramesB;
    /**
     * Mode 21 sequence. For teams 0 and 4, blockTicksLeft and blockTicksRight give each step's
     * stagger length and reach, and a left value above 10 makes that step a knockdown.
     */
    private byte[] blockFrames;
    private int[] blockTicksLeft;
    private int[] blockTicksRight;
    private int hitCounter;
    private int missCounter;
    /**
     * Frame sequence for mode 8.
     */
    private byte[] hurtFrames;
    /**
     * Next link of the attack chain, 1 to 5, mapped to modes 11 to 15 by startAttack.
     */
    private int stateNext = 1;
    /**
     * Ticks since the last chained-attack tick. Reaching stateTickLimit sends stateNext back to 1.
     */
    private int stateTicks = 0;
    /**
     * Chain timeout in ticks, 5 in this class.
     */
    private int stateTickLimit = 5;
    /**
     * Remaining mode 3 ticks. The attacker's strikeTarget loads it; mode 3 ends when it counts
     * down to 0.
     */
    private int lastHitTicks;
    /**
     * Remaining grounded knockdown ticks. stunUnit sets it to 15, and it only counts down while
     * this side's y equals groundY.
     */
    private int stunLeft;
    /**
     * Remaining mode 9 ticks, set to 5 just before side 1 enters that mode from a knockdown.
     */
    private int guardLeft;
    /**
     * Selects the per-team branch in modes 10, 13, 14, 18 and 21 and in the stunTimer handler.
     * This class never assigns it.
     */
    public byte team;
    /**
     * True while a knockdown keeps stunLeft at 7 or more. Recoveries, checkHit and the start of
     * any mode 21 clear it.
     */
    public boolean inRange;
    /**
     * Set while this unit is landing or holding a combo, such as a super in reach. finishAttack,
     * the super endings, checkHit and KO clear it.
     */
    public boolean inCombo;
    public byte jumpDrift;
    /**
     * 0 for the unit that checkHit treats as FightGame.player1's foe side and that moves xPlayer1,
     * 1 for the one moving xPlayer2. It picks which shared coordinates and effect sprites every
     * method touches.
     */
    public byte side;
    /**
     * Hits in the current combo. tickAction uses lastComboSeen and comboSameTicks to settle it
     * into peakScore after 10 ticks without change.
     */
    public int comboCount;
    private int lastComboSeen;
    private int comboSameTicks;
    /**
     * Health from 0 to maxEnergy, which is 1000 for every known slot. applyDamage floors it at 0.
     */
    public int maxEnergy;
    public int energy;
    public byte maxGuard;
    /**
     * Gauge from 0 to maxGuard. Mode 21 spends 100 and mode 18 spends specialCost. It is a byte.
     */
    public byte guard;
    /**
     * Walking step per tick. Every slot sets runStep to twice this value.
     */
    private byte baseStep;
    private byte runStep;
    /**
     * pullStep is retreatStep's vertical step. It is reset to 2 × pullUnit, which is 80 for every
     * slot, on each landing.
     */
    private byte pullUnit;
    private int pullStep;
    /**
     * This class only reads it, in the mode 8 recovery on side 1: above 5 the unit goes into mode
     * 9 instead of idle.
     */
    public int bestCombo;
    public int comboLimit;
    public int dodgeTicks;
    /**
     * True while an action owns the unit. startAttack does nothing while it is set, and
     * finishAttack and the recoveries clear it.
     */
    public boolean busy;
    /**
     * Countdown that rests at -1. tickAction decrements it after using it for team 1's delayed
     * dash start and delayed hit.
     */
    public int delayTicks = -1;
    /**
     * Give-up counter for team 0's super while the foe cannot be hit: +4 per waiting tick, and
     * once past 30 (on the eighth tick) the super ends.
     */
    private byte retreatTicks;

    // 按角色类型设置各攻击的出招帧、判定距离与硬直
    public final void initStats(byte slot) {
        // All timings are zeroed first, so a slot that leaves a field unset ends with 0 there.
        // Slot 2 sets no counter, lunge or throw values, slot 4 sets no lunge or throw values, and
        // an unknown slot sets nothing. hitDamages and hitReach are written in place, so they must
        // already be sized for this slot.
        this.attackStart = 0;
        this.attackEnd = 0;
        hitCounter = 0;
        missCounter = 0;
        windupStart = 0;
        windupLength = 0;
        windupRange = 0;
        strikeLength = 0;
        strikeStart = 0;
        strikeRange = 0;
        feintLength = 0;
        feintStart = 0;
        feintRange = 0;
        counterLength = 0;
        counterStart = 0;
        counterRange = 0;
        lungeStart = 0;
        lungeLength = 0;
        lungeRange = 0;
        throwFrameStart = 0;
        throwDamageBase = 0;
        throwRangeBase = 0;
        hitFrameStart = 0;
        hitFrameLength = 0;
        hitFrameRange = 0;
        // Only slots 0 to 4 load values. Any other slot keeps the zeros above, and hitDamages and
        // hitReach are not touched.
        switch (slot) {
            case 0:
                // Slot 0 example: the mode 11 strike fires on step 0 and reaches 45. It holds the
                // target in mode 3 for 7 ticks, and both units are pushed 4 apart.
                this.attackStart = 4;
                this.attackEnd = 4;
                hitCounter = 0;
                missCounter = 0;
                this.windupLength = 7;
                this.windupStart = 0;
                this.windupRange = 45;
                this.strikeLength = 6;
                this.strikeStart = 1;
                this.strikeRange = 50;
                this.feintLength = 5;
                this.feintStart = 0;
                this.feintRange = 67;
                this.counterLength = 7;
                this.counterStart = 0;
                this.counterRange = 63;
                this.lungeLength = 6;
                this.lungeStart = 1;
                this.lungeRange = 64;
                this.throwDamageBase = 6;
                this.throwFrameStart = 2;
                this.throwRangeBase = 64;
                hitDamages[0] = 8;
                hitReach[0] = 30;
                hitDamages[1] = 8;
                hitReach[1] = 30;
                hitDamages[2] = 8;
                hitReach[2] = 30;
                hitDamages[3] = 8;
                hitReach[3] = 30;
                hitFrameLength = 6;
                hitFrameStart = 0;
                hitFrameRange = 67;
                return;
            case 1:
                // Slot 1 pushes 6 each way, and most of its strikes fire on step 1 rather than
                // step 0.
                this.attackStart = 6;
                this.attackEnd = 6;
                hitCounter = 0;
                missCounter = 0;
                this.windupLength = 7;
                this.windupStart = 1;
                this.windupRange = 90;
                this.strikeLength = 6;
                this.strikeStart = 1;
                this.strikeRange = 90;
                this.feintLength = 6;
                this.feintStart = 1;
                this.feintRange = 90;
                this.counterLength = 7;
                this.counterStart = 1;
                this.counterRange = 85;
                this.lungeLength = 6;
                this.lungeStart = 1;
                this.lungeRange = 100;
                this.throwDamageBase = 6;
                this.throwFrameStart = 2;
                this.throwRangeBase = 64;
                // Slot 1 writes three mode 16 entries, matching the three-entry arrays allocFrames
                // gives that slot; a fourth index would be out of bounds.
                hitDamages[0] = 8;
                hitReach[0] = 80;
                hitDamages[1] = 8;
                hitReach[1] = 80;
                hitDamages[2] = 8;
                hitReach[2] = 80;
                hitFrameLength = 6;
                hitFrameStart = 1;
                hitFrameRange = 90;
                return;
            case 2:
                // Slot 2 pushes 8 each way, the largest knockback of the five slots.
                this.attackStart = 8;
                this.attackEnd = 8;
                hitCounter = 0;
                missCounter = 0;
                this.windupLength = 8;
                this.windupStart = 0;
                this.windupRange = 85;
                this.strikeLength = 9;
                this.strikeStart = 1;
                this.strikeRange = 113;
                this.feintLength = 6;
                // Slot 2's mode 13 strike fires late, on step 4, with reach 110.
                this.feintStart = 4;
                this.feintRange = 110;
                hitDamages[0] = 8;
                hitReach[0] = 48;
                hitDamages[1] = 8;
                hitReach[1] = 48;
                hitDamages[2] = 8;
                hitReach[2] = 48;
                hitDamages[3] = 8;
                hitReach[3] = 48;
                hitFrameLength = 8;
                hitFrameStart = 0;
                hitFrameRange = 90;
                return;
            case 3:
                // Slot 3 matches slot 0's knockback of 4 but has wider reaches, mostly 80.
                this.attackStart = 4;
                this.attackEnd = 4;
                hitCounter = 0;
                missCounter = 0;
                this.windupLength = 7;
                this.windupStart = 0;
                this.windupRange = 80;
                this.strikeLength = 6;
                this.strikeStart = 1;
                this.strikeRange = 80;
                this.feintLength = 5;
                this.feintStart = 0;
                this.feintRange = 80;
                this.counterLength = 5;
                this.counterStart = 0;
                this.counterRange = 80;
                // throwRangeBase 127 is the largest value a byte holds, giving slot 3's mode 18
                // counter the longest reach.
                this.throwDamageBase = 6;
                this.throwFrameStart = 3;
                this.throwRangeBase = 127;
                hitDamages[0] = 8;
                hitReach[0] = 61;
                hitDamages[1] = 8;
                hitReach[1] = 61;
                hitDamages[2] = 8;
                hitReach[2] = 61;
                hitDamages[3] = 8;
                hitReach[3] = 61;
                hitFrameLength = 6;
                hitFrameStart = 0;
                hitFrameRange = 80;
                return;
            case 4:
                // Slot 4's mode 13 stagger is the longest of the five slots, 10 ticks.
                this.attackStart = 4;
                this.attackEnd = 4;
                hitCounter = 0;
                missCounter = 0;
                this.windupLength = 7;
                this.windupStart = 0;
                this.windupRange = 57;
                this.strikeLength = 7;
                this.strikeStart = 1;
                this.strikeRange = 64;
                this.feintLength = 10;
                this.feintStart = 0;
                this.feintRange = 90;
                this.counterLength = 6;
                this.counterStart = 2;
                this.counterRange = 90;
                hitDamages[0] = 8;
                hitReach[0] = 54;
                hitDamages[1] = 8;
                hitReach[1] = 54;
                hitDamages[2] = 8;
                hitReach[2] = 54;
                // Slot 4's last mode 16 step has reach 0 and a stagger argument of 0.
                hitDamages[3] = 0;
                hitReach[3] = 0;
                hitFrameLength = 8;
                hitFrameStart = 0;
                hitFrameRange = 72;
                break;
            default:
                break;
        }
    }

    // 按角色类型分配各动作的帧序列
    public final void allocFrames(byte slot) {
        // The sequences and the sprite geometry are cleared before the slot is loaded, so an
        // unknown slot leaves these arrays null. frameSeqB, frameSeqC, frameSeqI, blockTicksLeft
        // and blockTicksRight are not cleared here and keep their old arrays until a slot replaces
        // them.
        frameSeqA = null;
        frameSeqF = null;
        frameSeqD = null;
        frameSeqE = null;
        frameSeqG = null;
        frameSeqH = null;
        hurtFrames = null;
        comboFrames = null;
        comboDelays = null;
        comboSteps = null;
        guardSteps = null;
        dodgeSteps = null;
        recoverSteps = null;
        stunFrames = null;
        deathFramesA = null;
        deathFramesB = null;
        blockFrames = null;
        // The sprite geometry calls on the inherited sprite go back to neutral values. Every known
        // slot sets the same geometry again at the end of its case.
        setOverlayOffset(0, 0);
        setAnchorX(0);
        setExtents(0, 0, 0, 0);
        setAnchorY(0);
        setDrawOffset(0);
        disableSequence(false);
        disableReverse(false);
        disableOffset(false);
        resetOffset(0);
        // Each sequence entry is one step, and stepIndex counts these steps against getLastFrame.
        setHoldTicks(1);
        switch (slot) {
            case 0:
                // Slot 0 sizes every table. The mode 16 arrays hitDamages and hitReach get four
                // entries, the same as frameSeqI.
                frameSeqA = new byte[8];
                frameSeqB = new byte[5];
                frameSeqC = new byte[5];
                frameSeqD = new byte[1];
                frameSeqF = new byte[1];
                frameSeqE = new byte[5];
                comboFrames = new byte[8];
                stunFrames = new byte[5];
                frameSeqG = new byte[3];
                frameSeqH = new byte[1];
                frameSeqI = new byte[4];
                hitDamages = new byte[4];
                hitReach = new byte[4];
                hurtFrames = new byte[4];
                comboDelays = new byte[4];
                comboSteps = new byte[5];
                guardSteps = new byte[4];
                dodgeSteps = new byte[4];
                recoverSteps = new byte[6];
                deathFramesA = new byte[1];
                deathFramesB = new byte[1];
                // Slot 0's super runs 44 steps. blockTicksLeft and blockTicksRight must be just as
                // long, because updateMove reads all three with the same stepIndex.
                blockFrames = new byte[44];
                blockTicksLeft = new int[44];
                blockTicksRight = new int[44];
                frameSeqA[0] = 0;
                frameSeqA[1] = 0;
                frameSeqA[2] = 1;
                frameSeqA[3] = 1;
                frameSeqA[4] = 2;
                frameSeqA[5] = 2;
                frameSeqA[6] = 1;
                frameSeqA[7] = 1;
                frameSeqB[0] = 6;
                frameSeqB[1] = 5;
                frameSeqB[2] = 4;
                frameSeqB[3] = 3;
                frameSeqB[4] = 0;
                frameSeqC[0] = 0;
                frameSeqC[1] = 3;
                frameSeqC[2] = 4;
                frameSeqC[3] = 5;
                frameSeqC[4] = 6;
                frameSeqF[0] = 19;
                frameSeqD[0] = 29;
                comboFrames[0] = 31;
                comboFrames[1] = 31;
                comboFrames[2] = 31;
                comboFrames[3] = 32;
                comboFrames[4] = 33;
                comboFrames[5] = 34;
                comboFrames[6] = 35;
                comboFrames[7] = 36;
                stunFrames[0] = 16;
                stunFrames[1] = 16;
                stunFrames[2] = 16;
                stunFrames[3] = 17;
                stunFrames[4] = 17;
                frameSeqG[0] = 27;
                frameSeqG[1] = 27;
                frameSeqG[2] = 28;
                frameSeqH[0] = 28;
                frameSeqI[0] = 37;
                frameSeqI[1] = 37;
                frameSeqI[2] = 12;
                frameSeqI[3] = 12;
                hurtFrames[0] = 25;
                hurtFrames[1] = 25;
                hurtFrames[2] = 25;
                hurtFrames[3] = 26;
                frameSeqE[0] = 26;
                frameSeqE[1] = 26;
                frameSeqE[2] = 26;
                frameSeqE[3] = 26;
                frameSeqE[4] = 26;
                comboDelays[0] = 8;
                comboDelays[1] = 8;
                comboDelays[2] = 8;
                comboDelays[3] = 9;
                comboSteps[0] = 7;
                comboSteps[1] = 10;
                comboSteps[2] = 10;
                comboSteps[3] = 11;
                comboSteps[4] = 11;
                guardSteps[0] = 16;
                guardSteps[1] = 16;
                guardSteps[2] = 17;
                guardSteps[3] = 17;
                dodgeSteps[0] = 18;
                dodgeSteps[1] = 18;
                dodgeSteps[2] = 19;
                dodgeSteps[3] = 19;
                recoverSteps[0] = 20;
                recoverSteps[1] = 21;
                recoverSteps[2] = 21;
                recoverSteps[3] = 21;
                recoverSteps[4] = 22;
                recoverSteps[5] = 22;
                // Gives every super step a zero pair before the hitting steps are filled in.
                for (int i = 0; i < 44; i++) {
                    blockTicksLeft[i] = 0;
                    blockTicksRight[i] = 0;
                }
                // Steps whose pair stays at zero strike with reach 0. Steps 6, 8, 11, 12 and
                // onward carry the real hits; for example, step 6 reaches 45 and staggers for 6
                // ticks.
                blockFrames[0] = 7;
                blockFrames[1] = 7;
                blockFrames[2] = 7;
                blockFrames[3] = 7;
                blockFrames[4] = 7;
                blockFrames[5] = 19;
                blockFrames[6] = 9;
                blockTicksLeft[6] = 6;
                blockTicksRight[6] = 45;
                blockFrames[7] = 10;
                blockFrames[8] = 11;
                blockTicksLeft[8] = 6;
                blockTicksRight[8] = 50;
                blockFrames[9] = 12;
                blockFrames[10] = 12;
                blockFrames[11] = 13;
                blockTicksLeft[11] = 6;
                blockTicksRight[11] = 56;
                blockFrames[12] = 13;
                blockTicksLeft[12] = 6;
                blockTicksRight[12] = 70;
                blockFrames[13] = 14;
                blockFrames[14] = 30;
                blockTicksLeft[14] = 6;
                blockTicksRight[14] = 55;
                blockFrames[15] = 15;
                blockFrames[16] = 14;
                blockFrames[17] = 14;
                blockFrames[18] = 16;
                blockTicksLeft[18] = 6;
                blockTicksRight[18] = 67;
                blockFrames[19] = 17;
                blockFrames[20] = 18;
                blockTicksLeft[20] = 6;
                blockTicksRight[20] = 63;
                blockFrames[21] = 19;
                blockFrames[22] = 9;
                blockTicksLeft[22] = 6;
                blockTicksRight[22] = 45;
                blockFrames[23] = 10;
                blockFrames[24] = 11;
                blockTicksLeft[24] = 6;
                blockTicksRight[24] = 50;
                blockFrames[25] = 12;
                blockFrames[26] = 12;
                blockFrames[27] = 13;
                blockTicksLeft[27] = 6;
                blockTicksRight[27] = 56;
                blockFrames[28] = 13;
                blockTicksLeft[28] = 6;
                blockTicksRight[28] = 70;
                blockFrames[29] = 14;
                blockFrames[30] = 30;
                blockTicksLeft[30] = 6;
                blockTicksRight[30] = 55;
                blockFrames[31] = 15;
                blockFrames[32] = 14;
                blockFrames[33] = 14;
                blockFrames[34] = 16;
                blockTicksLeft[34] = 6;
                blockTicksRight[34] = 67;
                blockFrames[35] = 17;
                blockFrames[36] = 18;
                blockTicksLeft[36] = 6;
                blockTicksRight[36] = 63;
                blockFrames[37] = 19;
                blockFrames[38] = 20;
                blockFrames[39] = 20;
                blockFrames[40] = 21;
                blockTicksLeft[40] = 6;
                blockTicksRight[40] = 64;
                blockFrames[41] = 21;
                blockTicksLeft[41] = 6;
                blockTicksRight[41] = 64;
                blockFrames[42] = 21;
                // Step 42's left value of 12 is above 10, so updateMove turns this hit into a
                // knockdown instead of a stagger.
                blockTicksLeft[42] = 12;
                blockTicksRight[42] = 64;
                blockFrames[43] = 22;
                deathFramesA[0] = 23;
                deathFramesB[0] = 24;
                setOverlayOffset(0, -5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                return;
            case 1:
                // Slot 1 has three-step mode 16 arrays and a four-step mode 18 sequence.
                frameSeqA = new byte[8];
                frameSeqB = new byte[5];
                frameSeqC = new byte[5];
                frameSeqD = new byte[1];
                frameSeqF = new byte[1];
                frameSeqE = new byte[5];
                comboFrames = new byte[4];
                stunFrames = new byte[5];
                frameSeqG = new byte[3];
                frameSeqH = new byte[1];
                frameSeqI = new byte[3];
                hitDamages = new byte[3];
                hitReach = new byte[3];
                hurtFrames = new byte[4];
                comboDelays = new byte[5];
                comboSteps = new byte[5];
                guardSteps = new byte[5];
                dodgeSteps = new byte[6];
                recoverSteps = new byte[9];
                deathFramesA = new byte[1];
                deathFramesB = new byte[1];
                // Slot 1's super sequence has five steps. updateMove's team 1 branch never reads
                // blockTicksLeft or blockTicksRight, so they are set to null.
                blockFrames = new byte[5];
                blockTicksLeft = null;
                blockTicksRight = null;
                frameSeqA[0] = 0;
                frameSeqA[1] = 0;
                frameSeqA[2] = 1;
                frameSeqA[3] = 1;
                frameSeqA[4] = 2;
                frameSeqA[5] = 2;
                frameSeqA[6] = 1;
                frameSeqA[7] = 1;
                frameSeqB[0] = 6;
                frameSeqB[1] = 5;
                frameSeqB[2] = 4;
                frameSeqB[3] = 3;
                frameSeqB[4] = 0;
                frameSeqC[0] = 0;
                frameSeqC[1] = 3;
                frameSeqC[2] = 4;
                frameSeqC[3] = 5;
                frameSeqC[4] = 6;
                frameSeqF[0] = 7;
                frameSeqD[0] = 31;
                comboFrames[0] = 7;
                comboFrames[1] = 32;
                comboFrames[2] = 33;
                comboFrames[3] = 34;
                stunFrames[0] = 7;
                stunFrames[1] = 13;
                stunFrames[2] = 13;
                stunFrames[3] = 13;
                stunFrames[4] = 14;
                frameSeqG[0] = 29;
                frameSeqG[1] = 29;
                frameSeqG[2] = 28;
                frameSeqH[0] = 28;
                frameSeqI[0] = 30;
                frameSeqI[1] = 30;
                frameSeqI[2] = 30;
                hurtFrames[0] = 26;
                hurtFrames[1] = 26;
                hurtFrames[2] = 26;
                hurtFrames[3] = 27;
                frameSeqE[0] = 27;
                frameSeqE[1] = 27;
                frameSeqE[2] = 27;
                frameSeqE[3] = 27;
                frameSeqE[4] = 27;
                comboDelays[0] = 8;
                comboDelays[1] = 8;
                comboDelays[2] = 9;
                comboDelays[3] = 9;
                comboDelays[4] = 10;
                comboSteps[0] = 8;
                comboSteps[1] = 11;
                comboSteps[2] = 11;
                comboSteps[3] = 12;
                comboSteps[4] = 12;
                guardSteps[0] = 8;
                guardSteps[1] = 13;
                guardSteps[2] = 13;
                guardSteps[3] = 14;
                guardSteps[4] = 14;
                dodgeSteps[0] = 15;
                dodgeSteps[1] = 16;
                dodgeSteps[2] = 17;
                dodgeSteps[3] = 18;
                dodgeSteps[4] = 19;
                dodgeSteps[5] = 19;
                recoverSteps[0] = 20;
                recoverSteps[1] = 21;
                recoverSteps[2] = 22;
                recoverSteps[3] = 23;
                recoverSteps[4] = 23;
                recoverSteps[5] = 23;
                recoverSteps[6] = 23;
                recoverSteps[7] = 23;
                recoverSteps[8] = 23;
                blockFrames[0] = 35;
                blockFrames[1] = 36;
                blockFrames[2] = 37;
                blockFrames[3] = 14;
                blockFrames[4] = 14;
                deathFramesA[0] = 24;
                deathFramesB[0] = 25;
                setOverlayOffset(0, -5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                return;
            case 2:
                // Slot 2 allocates no comboFrames, dodgeSteps or recoverSteps, so those three stay
                // null from the reset at the top. The block tick arrays keep whatever they already
                // held.
                frameSeqA = new byte[8];
                frameSeqB = new byte[5];
                frameSeqC = new byte[5];
                frameSeqD = new byte[1];
                frameSeqF = new byte[1];
                frameSeqE = new byte[5];
                stunFrames = new byte[6];
                frameSeqG = new byte[3];
                frameSeqH = new byte[1];
                frameSeqI = new byte[4];
                hitDamages = new byte[4];
                hitReach = new byte[4];
                hurtFrames = new byte[4];
                comboDelays = new byte[5];
                comboSteps = new byte[7];
                guardSteps = new byte[9];
                deathFramesA = new byte[1];
                deathFramesB = new byte[1];
                blockFrames = new byte[6];
                frameSeqA[0] = 0;
                frameSeqA[1] = 0;
                frameSeqA[2] = 1;
                frameSeqA[3] = 1;
                frameSeqA[4] = 2;
                frameSeqA[5] = 2;
                frameSeqA[6] = 1;
                frameSeqA[7] = 1;
                frameSeqB[0] = 3;
                frameSeqB[1] = 4;
                frameSeqB[2] = 5;
                frameSeqB[3] = 6;
                frameSeqB[4] = 7;
                frameSeqC[0] = 7;
                frameSeqC[1] = 6;
                frameSeqC[2] = 5;
                frameSeqC[3] = 4;
                frameSeqC[4] = 3;
                frameSeqF[0] = 8;
                frameSeqD[0] = 32;
                stunFrames[0] = 33;
                stunFrames[1] = 34;
                stunFrames[2] = 35;
                stunFrames[3] = 36;
                stunFrames[4] = 24;
                stunFrames[5] = 24;
                frameSeqG[0] = 29;
                frameSeqG[1] = 29;
                frameSeqG[2] = 30;
                frameSeqH[0] = 30;
                frameSeqI[0] = 37;
                frameSeqI[1] = 37;
                frameSeqI[2] = 38;
                frameSeqI[3] = 31;
                hurtFrames[0] = 27;
                hurtFrames[1] = 27;
                hurtFrames[2] = 27;
                hurtFrames[3] = 28;
                frameSeqE[0] = 28;
                frameSeqE[1] = 28;
                frameSeqE[2] = 28;
                frameSeqE[3] = 28;
                frameSeqE[4] = 28;
                comboDelays[0] = 9;
                comboDelays[1] = 10;
                comboDelays[2] = 10;
                comboDelays[3] = 11;
                comboDelays[4] = 11;
                comboSteps[0] = 12;
                comboSteps[1] = 13;
                comboSteps[2] = 14;
                comboSteps[3] = 15;
                comboSteps[4] = 15;
                comboSteps[5] = 16;
                comboSteps[6] = 16;
                // Slot 2's six-step super sequence pairs with the projectile that updateMove's
                // team 2 branch drives through the shared effect sprites.
                blockFrames[0] = 12;
                blockFrames[1] = 13;
                blockFrames[2] = 14;
                blockFrames[3] = 15;
                blockFrames[4] = 15;
                blockFrames[5] = 16;
                guardSteps[0] = 17;
                guardSteps[1] = 18;
                guardSteps[2] = 19;
                guardSteps[3] = 20;
                guardSteps[4] = 21;
                guardSteps[5] = 22;
                guardSteps[6] = 23;
                guardSteps[7] = 24;
                guardSteps[8] = 24;
                deathFramesA[0] = 25;
                deathFramesB[0] = 26;
                setOverlayOffset(0, -5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                return;
            case 3:
                // Slot 3's mode 15 sequence, recoverSteps, is not allocated and stays null from
                // the reset.
                frameSeqA = new byte[8];
                frameSeqB = new byte[5];
                frameSeqC = new byte[5];
                frameSeqD = new byte[1];
                frameSeqF = new byte[1];
                frameSeqE = new byte[5];
                comboFrames = new byte[7];
                stunFrames = new byte[5];
                frameSeqG = new byte[3];
                frameSeqH = new byte[1];
                frameSeqI = new byte[4];
                hitDamages = new byte[4];
                hitReach = new byte[4];
                hurtFrames = new byte[4];
                comboDelays = new byte[5];
                comboSteps = new byte[3];
                guardSteps = new byte[3];
                dodgeSteps = new byte[4];
                deathFramesA = new byte[1];
                deathFramesB = new byte[1];
                // Slot 3's 20-step super repeats frames 28 to 31 five times, and its tick arrays
                // stay at zero.
                blockFrames = new byte[20];
                blockTicksLeft = new int[20];
                blockTicksRight = new int[20];
                frameSeqA[0] = 0;
                frameSeqA[1] = 0;
                frameSeqA[2] = 1;
                frameSeqA[3] = 1;
                frameSeqA[4] = 2;
                frameSeqA[5] = 2;
                frameSeqA[6] = 1;
                frameSeqA[7] = 1;
                frameSeqB[0] = 6;
                frameSeqB[1] = 5;
                frameSeqB[2] = 4;
                frameSeqB[3] = 3;
                frameSeqB[4] = 0;
                frameSeqC[0] = 0;
                frameSeqC[1] = 3;
                frameSeqC[2] = 4;
                frameSeqC[3] = 5;
                frameSeqC[4] = 6;
                frameSeqF[0] = 7;
                frameSeqD[0] = 23;
                comboFrames[0] = 27;
                comboFrames[1] = 10;
                comboFrames[2] = 10;
                comboFrames[3] = 10;
                comboFrames[4] = 10;
                comboFrames[5] = 10;
                comboFrames[6] = 10;
                stunFrames[0] = 19;
                stunFrames[1] = 19;
                stunFrames[2] = 19;
                stunFrames[3] = 20;
                stunFrames[4] = 20;
                frameSeqG[0] = 24;
                frameSeqG[1] = 24;
                frameSeqG[2] = 25;
                frameSeqH[0] = 25;
                frameSeqI[0] = 26;
                frameSeqI[1] = 26;
                frameSeqI[2] = 26;
                frameSeqI[3] = 26;
                hurtFrames[0] = 21;
                hurtFrames[1] = 21;
                hurtFrames[2] = 21;
                hurtFrames[3] = 22;
                frameSeqE[0] = 22;
                frameSeqE[1] = 22;
                frameSeqE[2] = 22;
                frameSeqE[3] = 22;
                frameSeqE[4] = 22;
                comboDelays[0] = 8;
                comboDelays[1] = 8;
                comboDelays[2] = 9;
                comboDelays[3] = 10;
                comboDelays[4] = 0;
                comboSteps[0] = 11;
                comboSteps[1] = 11;
                comboSteps[2] = 12;
                guardSteps[0] = 13;
                guardSteps[1] = 13;
                guardSteps[2] = 14;
                dodgeSteps[0] = 15;
                dodgeSteps[1] = 16;
                dodgeSteps[2] = 16;
                dodgeSteps[3] = 7;
                for (int i = 0; i < 20; i++) {
                    blockTicksLeft[i] = 0;
                    blockTicksRight[i] = 0;
                }
                blockFrames[0] = 28;
                blockFrames[1] = 29;
                blockFrames[2] = 30;
                blockFrames[3] = 31;
                blockFrames[4] = 28;
                blockFrames[5] = 29;
                blockFrames[6] = 30;
                blockFrames[7] = 31;
                blockFrames[8] = 28;
                blockFrames[9] = 29;
                blockFrames[10] = 30;
                blockFrames[11] = 31;
                blockFrames[12] = 28;
                blockFrames[13] = 29;
                blockFrames[14] = 30;
                blockFrames[15] = 31;
                blockFrames[16] = 28;
                blockFrames[17] = 29;
                blockFrames[18] = 30;
                blockFrames[19] = 31;
                deathFramesA[0] = 17;
                deathFramesB[0] = 18;
                setOverlayOffset(0, -5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                return;
            case 4:
                // Slot 4 allocates no recoverSteps, so mode 15 gets the null left by the reset.
                frameSeqA = new byte[8];
                frameSeqB = new byte[5];
                frameSeqC = new byte[5];
                frameSeqD = new byte[1];
                frameSeqF = new byte[1];
                frameSeqE = new byte[5];
                comboFrames = new byte[8];
                stunFrames = new byte[9];
                frameSeqG = new byte[3];
                frameSeqH = new byte[1];
                frameSeqI = new byte[4];
                hitDamages = new byte[4];
                hitReach = new byte[4];
                hurtFrames = new byte[4];
                comboDelays = new byte[3];
                comboSteps = new byte[5];
                guardSteps = new byte[6];
                dodgeSteps = new byte[11];
                deathFramesA = new byte[1];
                deathFramesB = new byte[1];
                // Slot 4's super has 17 steps. Steps 12 to 15 reach 110, and step 15's left value
                // of 12 makes it the knockdown.
                blockFrames = new byte[17];
                blockTicksLeft = new int[17];
                blockTicksRight = new int[17];
                frameSeqA[0] = 0;
                frameSeqA[1] = 0;
                frameSeqA[2] = 1;
                frameSeqA[3] = 1;
                frameSeqA[4] = 2;
                frameSeqA[5] = 2;
                frameSeqA[6] = 1;
                frameSeqA[7] = 1;
                frameSeqB[0] = 0;
                frameSeqB[1] = 3;
                frameSeqB[2] = 4;
                frameSeqB[3] = 5;
                frameSeqB[4] = 6;
                frameSeqC[0] = 6;
                frameSeqC[1] = 5;
                frameSeqC[2] = 4;
                frameSeqC[3] = 3;
                frameSeqC[4] = 0;
                frameSeqF[0] = 7;
                deathFramesA[0] = 24;
                deathFramesB[0] = 25;
                hurtFrames[0] = 26;
                hurtFrames[1] = 26;
                hurtFrames[2] = 26;
                hurtFrames[3] = 27;
                frameSeqE[0] = 27;
                frameSeqE[1] = 27;
                frameSeqE[2] = 27;
                frameSeqE[3] = 27;
                frameSeqE[4] = 27;
                frameSeqG[0] = 29;
                frameSeqG[1] = 29;
                frameSeqG[2] = 28;
                frameSeqH[0] = 28;
                frameSeqD[0] = 33;
                frameSeqI[0] = 31;
                frameSeqI[1] = 31;
                frameSeqI[2] = 32;
                frameSeqI[3] = 30;
                stunFrames[0] = 34;
                stunFrames[1] = 35;
                stunFrames[2] = 36;
                stunFrames[3] = 34;
                stunFrames[4] = 35;
                stunFrames[5] = 36;
                stunFrames[6] = 37;
                stunFrames[7] = 38;
                stunFrames[8] = 18;
                comboDelays[0] = 8;
                comboDelays[1] = 9;
                comboDelays[2] = 9;
                comboSteps[0] = 10;
                comboSteps[1] = 11;
                comboSteps[2] = 12;
                comboSteps[3] = 13;
                comboSteps[4] = 13;
                guardSteps[0] = 10;
                guardSteps[1] = 14;
                guardSteps[2] = 15;
                guardSteps[3] = 16;
                guardSteps[4] = 17;
                guardSteps[5] = 17;
                dodgeSteps[0] = 18;
                dodgeSteps[1] = 18;
                dodgeSteps[2] = 18;
                dodgeSteps[3] = 19;
                dodgeSteps[4] = 20;
                dodgeSteps[5] = 21;
                dodgeSteps[6] = 22;
                dodgeSteps[7] = 23;
                dodgeSteps[8] = 23;
                dodgeSteps[9] = 23;
                dodgeSteps[10] = 23;
                for (int i = 0; i < 17; i++) {
                    blockTicksLeft[i] = 0;
                    blockTicksRight[i] = 0;
                }
                blockFrames[0] = 18;
                blockFrames[1] = 23;
                blockFrames[2] = 39;
                blockFrames[3] = 40;
                blockFrames[4] = 41;
                blockFrames[5] = 42;
                blockFrames[6] = 43;
                blockFrames[7] = 44;
                blockFrames[8] = 23;
                blockFrames[9] = 23;
                blockFrames[10] = 23;
                blockFrames[11] = 45;
                blockFrames[12] = 46;
                blockTicksLeft[12] = 6;
                blockTicksRight[12] = 110;
                blockFrames[13] = 47;
                blockTicksLeft[13] = 6;
                blockTicksRight[13] = 110;
                blockFrames[14] = 48;
                blockTicksLeft[14] = 6;
                blockTicksRight[14] = 110;
                blockFrames[15] = 49;
                blockTicksLeft[15] = 12;
                blockTicksRight[15] = 110;
                blockFrames[16] = 23;
                setOverlayOffset(0, -5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                break;
            default:
                break;
        }
    }

    // 按角色类型设置速度、血量与各招式伤害
    public final void initTuning(byte slot) {
        // Resets and loads speed, energy, guard, step sizes and damage for one slot. An unknown
        // slot keeps 1 energy and zero damage. No countdown is left running to change them.
        resetRound();
        // These assignments run after resetRound, so the per-slot values below start from zero and
        // from the flags that resetRound restored.
        this.ready = true;
        this.flagged = false;
        this.peakScore = 0;
        retreatTicks = 0;
        this.speed = 0;
        this.rank = 0;
        this.dying = false;
        this.maxEnergy = 1;
        this.energy = 1;
        this.maxGuard = 0;
        this.guard = 0;
        baseStep = 0;
        runStep = 0;
        pullUnit = 0;
        this.specialCost = 0;
        healAmount = 0;
        healDelay = 0;
        lightDamage = 0;
        mediumDamage = 0;
        heavyDamage = 0;
        specialDamage = 0;
        ultimateDamage = 0;
        lightReach = 0;
        mediumReach = 0;
        heavyReach = 0;
        specialReach = 0;
        ultimateReach = 0;
        lightCost = 0;
        lightStun = 0;
        throwDamage = 0;
        throwReach = 0;
        superDamage = 0;
        guardBonus = 0;
        this.hittable = true;
        this.inRange = false;
        this.comboCount = 0;
        this.busy = false;
        this.inCombo = false;
        // Slot 0 example: 1000 energy, a gauge that starts at 0 of 100, steps of 7 walking and 14
        // running, and 20 energy per mode 21 strike.
        switch (slot) {
            case 0:
                this.speed = 45;
                this.rank = 5;
                this.maxEnergy = 1000;
                this.maxGuard = 100;
                this.energy = 1000;
                this.guard = 0;
                baseStep = 7;
                runStep = 14;
                pullUnit = 40;
                // pullStep must start at 2 × pullUnit, 80, because retreatStep halves it before
                // its first rise, giving 40.
                pullStep = 2 * pullUnit;
                this.specialCost = 20;
                lightDamage = 15;
                mediumDamage = 15;
                heavyDamage = 15;
                specialDamage = 15;
                ultimateDamage = 30;
                lightReach = 6;
                mediumReach = 6;
                heavyReach = 6;
                specialReach = 6;
                ultimateReach = 11;
                lightCost = 30;
                lightStun = 6;
                throwDamage = 30;
                throwReach = 7;
                healAmount = 60;
                healDelay = 0;
                superDamage = 20;
                guardBonus = 0;
                this.stateTicks = 0;
                break;
            case 1:
                this.speed = 85;
                this.rank = 4;
                this.maxEnergy = 1000;
                this.maxGuard = 100;
                this.energy = 1000;
                this.guard = 0;
                baseStep = 8;
                runStep = 16;
                pullUnit = 40;
                pullStep = 2 * pullUnit;
                this.specialCost = 20;
                lightDamage = 15;
                mediumDamage = 15;
                heavyDamage = 15;
                specialDamage = 25;
                ultimateDamage = 30;
                lightReach = 4;
                mediumReach = 4;
                heavyReach = 4;
                specialReach = 4;
                ultimateReach = 4;
                lightCost = 20;
                lightStun = 3;
                throwDamage = 30;
                throwReach = 7;
                healAmount = 40;
                healDelay = 0;
                // Slot 1's superDamage 100 is the base that team 1's delayed hit multiplies by
                // four.
                superDamage = 100;
                guardBonus = 0;
                this.stateTicks = 0;
                break;
            case 2:
                this.speed = 80;
                this.rank = 3;
                this.maxEnergy = 1000;
                this.maxGuard = 100;
                this.energy = 1000;
                this.guard = 0;
                baseStep = 6;
                runStep = 12;
                pullUnit = 40;
                pullStep = 2 * pullUnit;
                // Slot 2 pays 50 gauge for mode 18, two and a half times slot 0's 20.
                this.specialCost = 50;
                lightDamage = 30;
                mediumDamage = 30;
                // Slot 2 sets no specialDamage or ultimateDamage, so its modes 14 and 15 take 0
                // energy. heavyDamage 60 doubles to 120 below.
                heavyDamage = 60;
                lightReach = 5;
                mediumReach = 5;
                heavyReach = 10;
                lightCost = 40;
                lightStun = 5;
                throwDamage = 40;
                throwReach = 5;
                superDamage = 28;
                guardBonus = 0;
                this.stateTicks = 0;
                break;
            case 3:
                this.speed = 80;
                this.rank = 4;
                this.maxEnergy = 1000;
                this.maxGuard = 100;
                this.energy = 1000;
                this.guard = 0;
                baseStep = 7;
                runStep = 14;
                pullUnit = 40;
                pullStep = 2 * pullUnit;
                this.specialCost = 20;
                lightDamage = 20;
                mediumDamage = 20;
                heavyDamage = 25;
                specialDamage = 35;
                lightReach = 6;
                mediumReach = 6;
                heavyReach = 6;
                specialReach = 6;
                ultimateReach = 11;
                lightCost = 30;
                lightStun = 6;
                throwDamage = 30;
                throwReach = 7;
                healAmount = 100;
                healDelay = 0;
                superDamage = 15;
                guardBonus = 0;
                this.stateTicks = 0;
                break;
            case 4:
                this.speed = 55;
                this.rank = 4;
                this.maxEnergy = 1000;
                this.maxGuard = 100;
                this.energy = 1000;
                this.guard = 0;
                baseStep = 5;
                runStep = 10;
                pullUnit = 40;
                pullStep = 2 * pullUnit;
                this.specialCost = 50;
                lightDamage = 35;
                mediumDamage = 35;
                heavyDamage = 35;
                specialDamage = 45;
                lightReach = 5;
                mediumReach = 5;
                heavyReach = 5;
                specialReach = 5;
                lightCost = 10;
                lightStun = 1;
                throwDamage = 30;
                throwReach = 6;
                healAmount = 40;
                healDelay = 0;
                // superDamage 125 still fits a byte because the doubling below leaves superDamage
                // alone.
                superDamage = 125;
                guardBonus = 0;
                this.stateTicks = 0;
                break;
            default:
                break;
        }
        // 伤害值整体翻倍
        lightDamage += lightDamage;
        mediumDamage += mediumDamage;
        heavyDamage += heavyDamage;
        specialDamage += specialDamage;
        ultimateDamage += ultimateDamage;
        // lightCost and throwDamage are doubled too; superDamage and healAmount are not. Slot 0's
        // light attack goes from 15 to 30 and its mode 10 damage from 30 to 60. These are bytes,
        // so a base above 63 would wrap negative.
        lightCost += lightCost;
        throwDamage += throwDamage;
    }

    /**
     * Switches to a new mode. checkHit looks at the opponent for a KO first, then the mode's frame
     * sequence, flags and effect sprites are set, and stepIndex goes back to 0 last. strikeTarget,
     * stunUnit and checkHit also call it on the other unit, so mode-entry side effects such as
     * spending gauge happen on each of those entries too.
     */
    public final void setState(byte action) {
        // 击中判定
        if (action != 0) {
            // kind only takes non-zero actions, while mode below takes the action even when it is
            // 0.
            kind = action;
        }
        // Side 0 checks player2 and side 1 checks player1, so each unit notices the opponent's KO
        // whenever it changes its own mode. A KO'd opponent also freezes this unit with busy and a
        // zero move command.
        switch (side) {
            case 0:
                checkHit(FightGame.player2);
                if (FightGame.player2.energy == 0) {
                    busy = true;
                    setMoveCommand((byte) 0);
                }
                break;
            case 1:
                checkHit(FightGame.player1);
                if (FightGame.player1.energy == 0) {
                    busy = true;
                    setMoveCommand((byte) 0);
                }
                break;
            default:
                break;
        }
        // Any mode with no case below, such as 1, 17, 19 or 20, only stores the mode and keeps the
        // current frame sequence.
        mode = action;
        switch (mode) {
            case 0:
                // Returning to idle makes the unit hittable again and ends a team 3 guard.
                this.hittable = true;
                switch (team) {
                    case 3:
                        if (this.guarding) {
                            this.guarding = false;
                        }
                        break;
                    default:
                        break;
                }
                // Turns to face the opponent. Side 0 stays unmirrored while xPlayer1 is below
                // xPlayer2, and side 1 does the reverse. The facing is left alone while the
                // opponent is in mode 21, and effect4 and effect5 are only re-faced while
                // roundActive is false.
                switch (side) {
                    case 0:
                        if (FightGame.xPlayer1 < FightGame.xPlayer2) {
                            if (!FightGame.roundActive) {
                                FightGame.effect4.setMirrored(false);
                                FightGame.effect5.setMirrored(true);
                            }
                            if (FightGame.player2.mode != 21) {
                                setMirrored(false);
                            }
                        } else {
                            if (!FightGame.roundActive) {
                                FightGame.effect4.setMirrored(true);
                                FightGame.effect5.setMirrored(false);
                            }
                            if (FightGame.player2.mode != 21) {
                                setMirrored(true);
                            }
                        }
                        break;
                    case 1:
                        if (FightGame.xPlayer1 < FightGame.xPlayer2) {
                            if (!FightGame.roundActive) {
                                FightGame.effect4.setMirrored(false);
                                FightGame.effect5.setMirrored(true);
                            }
                            if (FightGame.player1.mode != 21) {
                                setMirrored(true);
                            }
                        } else {
                            if (!FightGame.roundActive) {
                                FightGame.effect4.setMirrored(true);
                                FightGame.effect5.setMirrored(false);
                            }
                            if (FightGame.player1.mode != 21) {
                                setMirrored(false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                setFrameSequence(frameSeqA);
                break;
            case 2:
                // Mode 2 comes from setMoveCommand when retreating or skipTurn is set. It starts
                // this side's effect sprite (effect4 for side 0, effect5 for side 1) in state 2 at
                // ground level.
                switch (side) {
                    case 0:
                        FightGame.effect4.setState((byte) 2);
                        FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.groundY));
                        FightGame.effect4.done = true;
                        break;
                    case 1:
                        FightGame.effect5.setState((byte) 2);
                        FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.groundY));
                        FightGame.effect5.done = true;
                        break;
                    default:
                        break;
                }
                setFrameSequence(frameSeqF);
                break;
            case 3:
                // Mode 3 is the stagger that strikeTarget puts a target in. It shows this side's
                // effect in state 4, 30 above the sprite, and tickAction releases it when
                // lastHitTicks counts down to 0.
                busy = true;
                switch (side) {
                    case 0:
                        FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.player1.getY() - 30);
                        FightGame.effect4.setState((byte) 4);
                        FightGame.effect4.done = true;
                        break;
                    case 1:
                        FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.player2.getY() - 30);
                        FightGame.effect5.setState((byte) 4);
                        FightGame.effect5.done = true;
                        break;
                    default:
                        break;
                }
                // facingRight was just flipped by the hit, so repeated hits alternate between the
                // two sequences.
                if (facingRight) {
                    setFrameSequence(deathFramesA);
                } else {
                    setFrameSequence(deathFramesB);
                }
                break;
            case 4:
            case 5:
            case 6:
                // The airborne modes 4 to 6 share frameSeqG. tickAction plays it and then drives
                // the arc with retreatStep until landing.
                busy = true;
                setFrameSequence(frameSeqG);
                break;
            case 7:
                // Mode 7 is the short hop that tickAction moves by 2 × baseStep.
                busy = true;
                setFrameSequence(frameSeqH);
                break;
            case 8:
                // Knockdown. stunUnit sets stunLeft after this call, and setState leaves stunLeft
                // alone.
                busy = true;
                switch (side) {
                    case 0:
                        FightGame.effect4.setState((byte) 4);
                        FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.player1.getY() - 30);
                        FightGame.effect4.done = true;
                        break;
                    case 1:
                        FightGame.effect5.setState((byte) 4);
                        FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.player2.getY() - 30);
                        FightGame.effect5.done = true;
                        break;
                    default:
                        break;
                }
                setFrameSequence(hurtFrames);
                break;
            case 9:
                // Mode 9 runs for guardLeft ticks, so the caller must set guardLeft before
                // entering it. strikeTarget treats a target in this mode as guarded.
                setFrameSequence(frameSeqD);
                break;
            case 10:
                // Mode 10's strike timing comes from the hitFrame values in initStats.
                busy = true;
                setFrameSequence(stunFrames);
                break;
            case 11:
                // Modes 11 to 15 are the five chain links that startAttack picks from stateNext.
                busy = true;
                setFrameSequence(comboDelays);
                break;
            case 12:
                busy = true;
                setFrameSequence(comboSteps);
                break;
            case 13:
                busy = true;
                setFrameSequence(guardSteps);
                break;
            case 14:
                busy = true;
                setFrameSequence(dodgeSteps);
                break;
            case 15:
                busy = true;
                setFrameSequence(recoverSteps);
                break;
            case 16:
                // Mode 16 is the airborne attack that strikes on every step with hitReach and
                // hitDamages.
                busy = true;
                setFrameSequence(frameSeqI);
                break;
            case 18:
                busy = true;
                // Mode 18 spends specialCost from the guard gauge: 20 of 100 for slots 0, 1 and 3,
                // and 50 for slots 2 and 4.
                guard -= specialCost;
                switch (side) {
                    case 0:
                        FightGame.effect4.setState((byte) 1);
                        FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.groundY - 50));
                        FightGame.effect4.done = true;
                        break;
                    case 1:
                        FightGame.effect5.setState((byte) 1);
                        FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.groundY - 50));
                        FightGame.effect5.done = true;
                        break;
                    default:
                        break;
                }
                // A team 3 unit holds its guard for up to 15 ticks: when stunTimer reads 0, the
                // handler returns it to idle if it is still in mode 18 with energy left.
                if (team == 3) {
                    stunTimer = 15;
                    delayTicks = 15;
                }
                setFrameSequence(comboFrames);
                break;
            case 21:
                busy = true;
                // Both players' combo and range flags are cleared before the gauge test, so even a
                // super refused for lack of gauge resets them.
                FightGame.player1.inCombo = false;
                FightGame.player2.inCombo = false;
                FightGame.player1.inRange = false;
                FightGame.player2.inRange = false;
                // 需要消耗 100 点气才能发动
                if (guard - 100 >= 0) {
                    // With less than 100 gauge no gauge is spent and no sequence is set, but the
                    // unit still enters mode 21 with busy set and keeps its previous frame
                    // sequence.
                    busy = true;
                    guard -= 100;
                    switch (side) {
                        case 0:
                            FightGame.effect4.setState((byte) 1);
                            FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.groundY - 50));
                            FightGame.effect4.done = true;
                            break;
                        case 1:
                            FightGame.effect5.setState((byte) 1);
                            FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.groundY - 50));
                            FightGame.effect5.done = true;
                            break;
                        default:
                            break;
                    }
                    // Every team freezes the opponent by clearing its ready flag. Later steps of
                    // the super set it back; for team 1 that happens only when its delayed hit
                    // lands.
                    switch (team) {
                        case 0:
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = false;
                                    break;
                                case 1:
                                    FightGame.player1.ready = false;
                                    break;
                                default:
                                    break;
                            }
                            setFrameSequence(blockFrames);
                            break;
                        case 1:
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = false;
                                    break;
                                case 1:
                                    FightGame.player1.ready = false;
                                    break;
                                default:
                                    break;
                            }
                            // delayTicks 5 keeps the team 1 dash on step 0. tickAction shows the
                            // first frame only when the countdown reads 0, on the sixth tickAction
                            // from here, and updateMove does not move the unit while stepIndex is
                            // 0.
                            delayTicks = 5;
                            setFrameSequence(blockFrames);
                            break;
                        case 2:
                            // Team 2 places effect1 at the caster's position and the projectile
                            // sprite 35 above it: effect2 for side 0, effect3 for side 1. Only
                            // effect1 is marked done here; updateMove marks the projectile done
                            // while it flies.
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = false;
                                    FightGame.effect1.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                                    FightGame.effect1.done = true;
                                    FightGame.effect2.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1 - 35));
                                    setFrameSequence(blockFrames);
                                    break;
                                case 1:
                                    FightGame.player1.ready = false;
                                    FightGame.effect1.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                                    FightGame.effect1.done = true;
                                    FightGame.effect3.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2 - 35));
                                    setFrameSequence(blockFrames);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = false;
                                    break;
                                case 1:
                                    FightGame.player1.ready = false;
                                    break;
                                default:
                                    break;
                            }
                            setFrameSequence(blockFrames);
                            break;
                        case 4:
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = false;
                                    break;
                                case 1:
                                    FightGame.player1.ready = false;
                                    break;
                                default:
                                    break;
                            }
                            setFrameSequence(blockFrames);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 99:
                // KO: every mode 18 flag is dropped and both players' move commands are cleared.
                busy = true;
                dying = true;
                jumping = false;
                dashing = false;
                blocking = false;
                guarding = false;
                charging = false;
                FightGame.player1.setMoveCommand((byte) 0);
                FightGame.player2.setMoveCommand((byte) 0);
                // Math.min with 0 cuts any running stunTimer to 0 and leaves an idle -1 alone.
                // Each player's stunTimer cleanup, such as removing team 2's buff, therefore runs
                // on its next tick.
                FightGame.player1.stunTimer = Math.min(FightGame.player1.stunTimer, 0);
                FightGame.player2.stunTimer = Math.min(FightGame.player2.stunTimer, 0);
                FightGame.effect2.done = false;
                FightGame.effect3.done = false;
                // When side 0 goes down the game is paused. When side 1 goes down the round score
                // is added, and transitioning makes sure that happens only once.
                if (side == 0) {
                    FightGame.paused = true;
                }
                if (side == 1 && !FightGame.transitioning) {
                    FightGame.addRoundScore();
                    FightGame.transitioning = true;
                    System.gc();
                }
                setFrameSequence(frameSeqE);
                break;
            default:
                break;
        }
        // This runs for every mode, so every action starts at step 0. A caller that needs another
        // step must set stepIndex after setState returns.
        stepIndex = 0;
    }

    /**
     * Runs one tick in a fixed order: the delayed death check, the current mode's step, then the
     * shared countdowns (stateTicks, tickCount, delayTicks, stunTimer) and combo settling. foe
     * must be the opposing unit, because many modes read and change its position, ready flag and
     * mode.
     */
    public final void tickAction(Unit foe) {
        // 死亡判定
        if (wasHit) {
            switch (side) {
                case 0:
                    // A KO in the air is deferred: dying is set only once this side's y is back at
                    // groundY.
                    if (FightGame.yPlayer1 == FightGame.groundY) {
                        dying = true;
                        wasHit = false;
                    }
                    break;
                case 1:
                    if (FightGame.yPlayer2 == FightGame.groundY) {
                        dying = true;
                        wasHit = false;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (mode) {
            // Modes 0 to 2 only animate here.
            case 0:
                advanceFrame();
                stepIndex++;
                break;
            case 1:
                advanceFrame();
                stepIndex++;
                break;
            case 2:
                advanceFrame();
                stepIndex++;
                break;
            case 3:
                advanceFrame();
                // Example: a slot 0 mode 11 hit sets lastHitTicks to 7, so the stagger ends on the
                // seventh tick, when the count reaches 0. A count that starts at 0 would go
                // negative and never equal 0 here.
                lastHitTicks--;
                if (lastHitTicks == 0) {
                    busy = false;
                    inRange = false;
                    setState((byte) 0);
                } else {
                    busy = true;
                }
                stepIndex++;
                break;
            case 4:
                // The sequence plays in place until its last frame. That frame then holds while
                // retreatStep moves the unit each tick until it lands and returns to idle.
                if (stepIndex != getLastFrame()) {
                    advanceFrame();
                }
                if (stepIndex == getLastFrame()) {
                    setHoldTicks(1);
                    retreatStep(foe);
                } else {
                    stepIndex++;
                }
                break;
            case 5:
                if (stepIndex != getLastFrame()) {
                    advanceFrame();
                }
                if (stepIndex == getLastFrame()) {
                    setHoldTicks(1);
                    retreatStep(foe);
                } else {
                    stepIndex++;
                }
                break;
            case 6:
                if (stepIndex != getLastFrame()) {
                    advanceFrame();
                }
                if (stepIndex == getLastFrame()) {
                    setHoldTicks(1);
                    retreatStep(foe);
                } else {
                    stepIndex++;
                }
                break;
            case 7:
                advanceFrame();
                // Mode 7 moves away from the foe by 2 × baseStep each tick, since moveStep with
                // true lowers x. The height test reads yPlayer1. For side 0 with baseStep 7 it
                // rises 14 per tick; after two ticks it is 28 above groundY and starts falling.
                // The third falling tick passes groundY, is clamped, and ends the hop.
                if (this.getX() < foe.getX()) {
                    moveStep(foe, 2 * baseStep, true);
                    if (advancing) {
                        shiftWorld(2 * baseStep, true);
                        if (FightGame.yPlayer1 < FightGame.groundY - 15) {
                            advancing = false;
                        }
                    } else {
                        shiftWorld(2 * baseStep, false);
                        if (FightGame.yPlayer1 > FightGame.groundY) {
                            FightGame.yPlayer1 = FightGame.groundY;
                            advancing = true;
                            setState((byte) 0);
                            busy = false;
                        }
                    }
                } else {
                    moveStep(foe, 2 * baseStep, false);
                    if (advancing) {
                        shiftWorld(2 * baseStep, true);
                        if (FightGame.yPlayer1 < FightGame.groundY - 15) {
                            advancing = false;
                        }
                    } else {
                        shiftWorld(2 * baseStep, false);
                        if (FightGame.yPlayer1 > FightGame.groundY) {
                            FightGame.yPlayer1 = FightGame.groundY;
                            advancing = true;
                            setState((byte) 0);
                            busy = false;
                        }
                    }
                }
                stepIndex++;
                break;
            case 8:
                // While knocked down the unit cannot be struck except by a mode 18 strike, and
                // stunLeft only counts down on the ground.
                hittable = false;
                if (stepIndex != getLastFrame()) {
                    advanceFrame();
                }
                // Each side counts down against its own y coordinate, so the knockdown timer stops
                // while the unit is airborne.
                switch (side) {
                    case 0:
                        if (FightGame.yPlayer1 == FightGame.groundY) {
                            stunLeft--;
                        }
                        break;
                    case 1:
                        if (FightGame.yPlayer2 == FightGame.groundY) {
                            stunLeft--;
                        }
                        break;
                    default:
                        break;
                }
                // Falls 12 per tick. The landing clamps y to groundY and resets pullStep to 2 ×
                // pullUnit, and a dying unit goes straight to mode 99; side 0 also pauses the game
                // at that point.
                shiftWorld(12, false);
                switch (side) {
                    case 0:
                        if (FightGame.yPlayer1 > FightGame.groundY) {
                            pullStep = 2 * pullUnit;
                            FightGame.yPlayer1 = FightGame.groundY;
                            setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                            if (dying) {
                                FightGame.paused = true;
                                setState((byte) 99);
                            }
                            pullBack = true;
                        }
                        if (FightGame.yPlayer1 != FightGame.groundY) {
                            // While airborne the unit drifts 2 × baseStep away from the foe.
                            // Against a team 1 foe in mode 21, side 0 drifts the same way but is
                            // also separated from the foe, while side 1 drifts toward it and is
                            // then separated.
                            if (foe.team == 1 && foe.mode == 21) {
                                if (this.getX() < foe.getX()) {
                                    moveStep(foe, 2 * baseStep, true);
                                    separateUnits(foe);
                                } else {
                                    moveStep(foe, 2 * baseStep, false);
                                    separateUnits(foe);
                                }
                            } else if (this.getX() < foe.getX()) {
                                moveStep(foe, 2 * baseStep, true);
                            } else {
                                moveStep(foe, 2 * baseStep, false);
                            }
                        }
                        break;
                    case 1:
                        if (FightGame.yPlayer2 > FightGame.groundY) {
                            pullStep = 2 * pullUnit;
                            FightGame.yPlayer2 = FightGame.groundY;
                            setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                            if (dying) {
                                setState((byte) 99);
                            }
                            pullBack = true;
                        }
                        if (FightGame.yPlayer2 != FightGame.groundY) {
                            if (foe.team == 1 && foe.mode == 21) {
                                if (this.getX() < foe.getX()) {
                                    moveStep(foe, 2 * baseStep, false);
                                    separateUnits(foe);
                                } else {
                                    moveStep(foe, 2 * baseStep, true);
                                    separateUnits(foe);
                                }
                            } else if (this.getX() < foe.getX()) {
                                moveStep(foe, 2 * baseStep, true);
                            } else {
                                moveStep(foe, 2 * baseStep, false);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // With stunLeft starting at 15, inRange stays true while airborne and for the
                // first eight grounded ticks (14 down to 7), then turns false.
                if (stunLeft < 7) {
                    inRange = false;
                } else {
                    inRange = true;
                }
                // At 0 the knockdown ends: the unit is hittable again and busy is cleared after
                // the next mode is chosen.
                if (stunLeft == 0) {
                    inRange = false;
                    hittable = true;
                    switch (side) {
                        case 0:
                            setState((byte) 0);
                            break;
                        case 1:
                            // Side 1 rises into mode 9 for 5 ticks instead of idle when
                            // FightGame.running is set and bestCombo is above 5. It first turns to
                            // face player1 with the same rule as mode 0.
                            if (FightGame.running) {
                                if (bestCombo > 5) {
                                    guardLeft = 5;
                                    switch (side) {
                                        case 1:
                                            if (FightGame.xPlayer1 < FightGame.xPlayer2) {
                                                if (!FightGame.roundActive) {
                                                    FightGame.effect4.setMirrored(false);
                                                    FightGame.effect5.setMirrored(true);
                                                }
                                                if (FightGame.player1.mode != 21) {
                                                    setMirrored(true);
                                                }
                                            } else {
                                                if (!FightGame.roundActive) {
                                                    FightGame.effect4.setMirrored(true);
                                                    FightGame.effect5.setMirrored(false);
                                                }
                                                if (FightGame.player1.mode != 21) {
                                                    setMirrored(false);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    setState((byte) 9);
                                } else {
                                    setState((byte) 0);
                                }
                            } else {
                                setState((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    busy = false;
                }
                if (stepIndex == getLastFrame()) {
                    setHoldTicks(1);
                } else {
                    stepIndex++;
                }
                break;
            case 9:
                // Guard recovery counts guardLeft down each tick and returns to hittable idle at
                // 0.
                advanceFrame();
                guardLeft--;
                if (guardLeft == 0) {
                    busy = false;
                    inRange = false;
                    hittable = true;
                    setState((byte) 0);
                }
                stepIndex++;
                break;
            case 10:
                advanceFrame();
                // Team 4 checks reach on each of its first five steps. It strikes when the foe is
                // in reach; otherwise it steps toward the foe by half of moveRange, carrying an
                // overlapping foe, where moveRange is whatever the last move left in it.
                if (team == 4 && stepIndex < 5) {
                    if (collidesWithReach(foe, hitFrameRange)) {
                        strikeTarget(foe, hitFrameRange, hitFrameLength, (byte) 0, attackStart, attackEnd);
                    } else if (this.getX() > foe.getX()) {
                        moveStep(foe, moveRange / 2, true);
                        pushUnit(foe, moveRange / 2, true);
                        separateUnits(foe);
                    } else {
                        moveStep(foe, moveRange / 2, false);
                        pushUnit(foe, moveRange / 2, false);
                        separateUnits(foe);
                    }
                    finishAttack((byte) 0);
                } else {
                    // Team 1 gets an extra strike check on step 2 besides the regular
                    // hitFrameStart step; with slot 1's values it strikes on steps 1 and 2.
                    if (team == 1 && stepIndex > 1 && stepIndex < 3) {
                        if (collidesWithReach(foe, hitFrameRange)) {
                            strikeTarget(foe, hitFrameRange, hitFrameLength, (byte) 0, attackStart, attackEnd);
                        }
                    }
                    // On every step except hitFrameStart the unit closes in by half a walk step.
                    // Example: with baseStep 7 it moves 3 per tick and carries an overlapping foe
                    // 3 along.
                    moveRange = baseStep;
                    if (stepIndex == hitFrameStart) {
                        if (collidesWithReach(foe, hitFrameRange)) {
                            strikeTarget(foe, hitFrameRange, hitFrameLength, (byte) 0, attackStart, attackEnd);
                        }
                    } else if (this.getX() > foe.getX()) {
                        moveStep(foe, moveRange / 2, true);
                        pushUnit(foe, moveRange / 2, true);
                        separateUnits(foe);
                    } else {
                        moveStep(foe, moveRange / 2, false);
                        pushUnit(foe, moveRange / 2, false);
                        separateUnits(foe);
                    }
                    finishAttack((byte) 0);
                }
                stepIndex++;
                break;
            case 11:
                advanceFrame();
                // The strike only lands if the foe is within windupRange; a miss still plays the
                // full sequence before finishAttack returns to idle.
                if (stepIndex == windupStart) {
                    strikeTarget(foe, windupRange, windupLength, (byte) 0, attackStart, attackEnd);
                }
                stateTicks = 0;
                // Each chained attack names the next link while it plays: mode 11 sets 2, 12 sets
                // 3, 13 sets 4 and 14 sets 5. Knockdown finishers set 1 to restart the chain.
                // startAttack maps links 1 to 5 onto modes 11 to 15.
                stateNext = 2;
                finishAttack((byte) 0);
                stepIndex++;
                break;
            case 12:
                advanceFrame();
                // Link 2 uses the strike triple and, like link 1, staggers rather than knocks
                // down.
                if (stepIndex == strikeStart) {
                    strikeTarget(foe, strikeRange, strikeLength, (byte) 0, attackStart, attackEnd);
                }
                stateTicks = 0;
                stateNext = 3;
                finishAttack((byte) 0);
                stepIndex++;
                break;
            case 13:
                advanceFrame();
                switch (team) {
                    case 0:
                        if (stepIndex == feintStart) {
                            strikeTarget(foe, feintRange, feintLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 4;
                        finishAttack((byte) 0);
                        break;
                    case 1:
                        // Team 1 strikes with the counter reach and length, timed on feintStart's
                        // step.
                        if (stepIndex == feintStart) {
                            strikeTarget(foe, counterRange, counterLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 4;
                        finishAttack((byte) 0);
                        break;
                    case 2:
                        // Team 2 ends its chain here: the hit knocks down (flag 1) and stateNext
                        // goes back to 1.
                        if (stepIndex == feintStart) {
                            strikeTarget(foe, feintRange, feintLength, (byte) 1, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 1;
                        finishAttack((byte) 0);
                        break;
                    case 3:
                        if (stepIndex == feintStart) {
                            strikeTarget(foe, feintRange, feintLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 4;
                        finishAttack((byte) 0);
                        break;
                    case 4:
                        if (stepIndex == feintStart) {
                            strikeTarget(foe, feintRange, feintLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 4;
                        finishAttack((byte) 0);
                        break;
                    default:
                        break;
                }
                stepIndex++;
                break;
            case 14:
                advanceFrame();
                switch (team) {
                    case 0:
                        // Link 4 staggers for teams 0 and 1 and leaves stateNext at 5 for the
                        // lunge.
                        if (stepIndex == counterStart) {
                            strikeTarget(foe, counterRange, counterLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 5;
                        finishAttack((byte) 0);
                        break;
                    case 1:
                        if (stepIndex == counterStart) {
                            strikeTarget(foe, counterRange, counterLength, (byte) 0, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 5;
                        // Team 1 skips finishAttack and goes straight into mode 15 at its last
                        // frame, staying busy; setState resets stepIndex, and the increment below
                        // then makes it 1.
                        if (stepIndex >= getLastFrame()) {
                            setState((byte) 15);
                        }
                        break;
                    case 3:
                        // Teams 3 and 4 finish their chain on this link with a knockdown.
                        if (stepIndex == counterStart) {
                            strikeTarget(foe, counterRange, counterLength, (byte) 1, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 1;
                        finishAttack((byte) 0);
                        break;
                    case 4:
                        if (stepIndex == counterStart) {
                            strikeTarget(foe, counterRange, counterLength, (byte) 1, attackStart, attackEnd);
                        }
                        stateTicks = 0;
                        stateNext = 1;
                        finishAttack((byte) 0);
                        break;
                    default:
                        break;
                }
                stepIndex++;
                break;
            case 15:
                advanceFrame();
                // The fifth link always knocks down, and the chain restarts at link 1.
                if (stepIndex == lungeStart) {
                    strikeTarget(foe, lungeRange, lungeLength, (byte) 1, attackStart, attackEnd);
                }
                stateTicks = 0;
                stateNext = 1;
                finishAttack((byte) 0);
                stepIndex++;
                break;
            case 16:
                advanceFrame();
                // Every step strikes with that step's reach and knocks down on contact, while
                // retreatStep keeps the airborne arc going. At the last frame mode 4 takes over
                // the rest of the fall.
                strikeTarget(foe, hitReach[stepIndex], hitDamages[stepIndex], (byte) 1, 0, 0);
                retreatStep(foe);
                if (stepIndex == getLastFrame()) {
                    setState((byte) 4);
                }
                stepIndex++;
                break;
            case 18:
                // Team 1 keeps the foe frozen until two steps before the end of its mode 18
                // sequence.
                if (team == 1) {
                    if (stepIndex < getLastFrame() - 1) {
                        foe.ready = false;
                    } else {
                        foe.ready = true;
                    }
                }
                switch (team) {
                    case 0:
                        advanceFrame();
                        // Team 0's throw fires once, on throwFrameStart, and knocks down. jumping
                        // stays set until stunTimer, refreshed to 3 every tick of the mode, runs
                        // out on the third tick after the mode ends.
                        if (stepIndex == throwFrameStart) {
                            strikeTarget(foe, throwRangeBase, throwDamageBase, (byte) 1, 0, 0);
                        }
                        jumping = true;
                        stunTimer = 3;
                        finishAttack((byte) 0);
                        stepIndex++;
                        break;
                    case 1:
                        advanceFrame();
                        // Team 1 dashes 5 × baseStep per tick in its facing direction (40 for slot
                        // 1) and is immune while hittable is false. stunTimer is refreshed each
                        // dash tick, so the handler restores hittable only after the dash ends.
                        if (!isMirrored()) {
                            moveStep(foe, baseStep * 5, false);
                        } else {
                            moveStep(foe, baseStep * 5, true);
                        }
                        dashing = true;
                        hittable = false;
                        stunTimer = 3;
                        finishAttack((byte) 0);
                        stepIndex++;
                        break;
                    case 2:
                        advanceFrame();
                        // Team 2's buff adds 10 to these five values for 100 ticks, and the
                        // stunTimer handler removes the same 10. heavyDamage is an int, as slot
                        // 2's doubled 120 plus 10 passes a byte; each byte value plus 10 must stay
                        // at or below 127.
                        lightDamage += 10;
                        mediumDamage += 10;
                        heavyDamage += 10;
                        throwDamage += 10;
                        lightCost += 10;
                        blocking = true;
                        stunTimer = 100;
                        // The special takes a single tick: the unit returns to idle at once while
                        // the buff keeps running on stunTimer.
                        setState((byte) 0);
                        busy = false;
                        stepIndex++;
                        break;
                    case 3:
                        // A team 3 unit in mode 18 stays on step 0 until strikeTarget bumps its
                        // stepIndex because it was hit while guarding. From then on it advances
                        // each tick and fires its counter on throwFrameStart; with slot 3's 3,
                        // that is two ticks after the parry.
                        if (stepIndex != 0) {
                            advanceFrame();
                            stepIndex++;
                            stunTimer = 2;
                            if (stepIndex == throwFrameStart) {
                                foe.busy = false;
                                strikeTarget(foe, throwRangeBase, throwDamageBase, (byte) 1, 0, 0);
                                // strikeTarget's mode 18 damage case covers only team 0, so
                                // against a standing foe this call carries the counter's damage,
                                // 100 of 1000 for slot 3. It applies whether or not the strike
                                // reached the foe.
                                applyDamage(foe, healAmount, (byte) 0);
                            }
                        }
                        guarding = true;
                        // While dying, finishAttack is skipped and the unit stays in mode 18
                        // instead of returning to idle.
                        if (!dying) {
                            finishAttack((byte) 0);
                        }
                        break;
                    case 4:
                        advanceFrame();
                        // Team 4 charges for 100 ticks, during which its strikes land normally on
                        // a foe in mode 9. It returns to idle at once.
                        charging = true;
                        stunTimer = 100;
                        setState((byte) 0);
                        busy = false;
                        stepIndex++;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (team) {
                    case 0:
                        // Team 0 releases the foe after step 4, and its rush runs in updateMove.
                        if (stepIndex > 4) {
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = true;
                                    break;
                                case 1:
                                    FightGame.player1.ready = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        updateMove(foe);
                        break;
                    case 1:
                        updateMove(foe);
                        break;
                    case 2:
                        // The foe is released one step before the last frame, and again at the
                        // last frame below.
                        if (!foe.ready && stepIndex == getLastFrame() - 1) {
                            foe.ready = true;
                        }
                        // While effect1.count is 0, the rest of tickAction is skipped: no
                        // stateTicks, delayTicks, stunTimer or combo bookkeeping on that tick.
                        if (FightGame.effect1.count == 0) {
                            return;
                        }
                        if (stepIndex != getLastFrame()) {
                            advanceFrame();
                        }
                        updateMove(foe);
                        if (stepIndex == getLastFrame()) {
                            setHoldTicks(1);
                            foe.ready = true;
                        } else {
                            stepIndex++;
                        }
                        break;
                    case 3:
                        updateMove(foe);
                        break;
                    case 4:
                        // Team 4 releases the foe during the last four steps of its sequence.
                        if (stepIndex > getLastFrame() - 5) {
                            switch (side) {
                                case 0:
                                    FightGame.player2.ready = true;
                                    break;
                                case 1:
                                    FightGame.player1.ready = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        updateMove(foe);
                        break;
                    default:
                        break;
                }
                break;
            case 99:
                // KO animation. Both units are made unhittable and leave their combos every tick.
                advanceFrame();
                hittable = false;
                this.inCombo = false;
                foe.hittable = false;
                foe.inCombo = false;
                stepIndex++;
                break;
            default:
                break;
        }
        // Chain timeout: modes 11 to 15 reset stateTicks to 0 before this increment, so each
        // attack tick leaves it at 1. Four idle ticks later it reaches stateTickLimit 5, and the
        // next startAttack begins again at link 1.
        stateTicks++;
        if (stateTicks == stateTickLimit) {
            stateTicks = 0;
            stateNext = 1;
        }
        // tickCount only wraps and clears pausedTick here.
        tickCount++;
        if (tickCount >= 5) {
            tickCount = 0;
            pausedTick = false;
        }
        // Team 1's delayed start: when the countdown set by setState reads 0, the first dash frame
        // is shown and stepIndex leaves 0, which lets updateMove start moving the unit.
        if (delayTicks > -1) {
            if (delayTicks == 0 && team == 1 && mode == 21) {
                if (team == 1 && mode == 21 && stepIndex == 0 && delayTicks == 0) {
                    advanceFrame();
                    stepIndex++;
                }
            }
            // After the dash, updateMove sets stepIndex to the sentinel 99 and delayTicks to 20.
            // When delayTicks reads 9, eleven ticks later, the delayed hit lands for superDamage
            // shifted left by 2. Slot 1's superDamage of 100 becomes 400 of 1000 energy. When
            // delayTicks reads 0 the unit returns to idle.
            if (team == 1 && mode == 21 && stepIndex > 0) {
                if (delayTicks == 9) {
                    if (foe.hittable) {
                        applyDamage(foe, superDamage << 2, (byte) 0);
                        stunUnit(foe);
                        foe.ready = true;
                        comboCount++;
                        // Moves the foe out of any overlap with this unit, using the foe's own
                        // side coordinates.
                        foe.separateUnits(this);
                    }
                    busy = false;
                    this.inCombo = false;
                }
                if (delayTicks == 0 && stepIndex == 99) {
                    setState((byte) 0);
                }
            }
            delayTicks--;
        }
        if (stunTimer > -1) {
            // When the countdown reads 0: team 1 becomes hittable again, team 2 loses exactly the
            // 10 the buff added, and team 3 ends its guard only if it is still in mode 18 with
            // energy left.
            if (stunTimer == 0) {
                switch (team) {
                    case 0:
                        this.jumping = false;
                        break;
                    case 1:
                        this.hittable = true;
                        this.dashing = false;
                        break;
                    case 2:
                        this.lightDamage -= 10;
                        this.mediumDamage -= 10;
                        this.heavyDamage -= 10;
                        this.throwDamage -= 10;
                        this.lightCost -= 10;
                        this.blocking = false;
                        break;
                    case 3:
                        if (energy > 0 && this.mode == 18) {
                            this.guarding = false;
                            foe.ready = true;
                            setState((byte) 0);
                            busy = false;
                        }
                        break;
                    case 4:
                        this.charging = false;
                        break;
                    default:
                        break;
                }
            }
            stunTimer--;
        }
        // 连击数 10 帧不变则结算
        if (lastComboSeen == comboCount) {
            comboSameTicks++;
        } else {
            comboSameTicks = 0;
            comboCount = comboCount;
            lastComboSeen = comboCount;
        }
        if (comboSameTicks == 10) {
            if (comboCount > this.peakScore) {
                this.peakScore = comboCount;
            }
            comboCount = 0;
        }
        // Only side 1 records being KO'd during the opponent's super.
        switch (side) {
            case 1:
                if (energy == 0 && foe.mode == 21) {
                    flagged = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves one walk step of baseStep for moveCommand 3 (lower x) or 4 (higher x), carrying an
     * overlapping foe half a step and then separating the two. Other commands do nothing. Example:
     * baseStep 7 moves 7 and pushes the foe 3.
     */
    public final void bounceBack(Unit foe) {
        moveRange = baseStep;
        switch (moveCommand) {
            case 3:
                moveStep(foe, moveRange, true);
                pushUnit(foe, moveRange / 2, true);
                separateUnits(foe);
                return;
            case 4:
                moveStep(foe, moveRange, false);
                pushUnit(foe, moveRange / 2, false);
                separateUnits(foe);
                break;
            default:
                break;
        }
    }

    /**
     * Same as bounceBack but with runStep, which every slot sets to twice baseStep: slot 0 moves
     * 14 and pushes the foe 7.
     */
    public final void counterBounce(Unit foe) {
        moveRange = runStep;
        switch (moveCommand) {
            case 3:
                moveStep(foe, moveRange, true);
                pushUnit(foe, moveRange / 2, true);
                separateUnits(foe);
                return;
            case 4:
                moveStep(foe, moveRange, false);
                pushUnit(foe, moveRange / 2, false);
                separateUnits(foe);
                break;
            default:
                break;
        }
    }

    /**
     * Moves one airborne tick of a vertical arc plus a horizontal drift. Rising, pullStep is
     * halved before each move with a floor of 1: from 80 it rises 40, 20, 10, 5, 2, 1, then 1 per
     * tick until above groundYHigh. Falling, it doubles every tick until the unit passes groundY,
     * where it is clamped, pullStep is reset and the unit returns to idle.
     */
    private void retreatStep(Unit foe) {
        // 上升时步长减半，下落时步长加倍
        if (!pullBack) {
            pullStep <<= 1;
            if (pullStep == 0) {
                pullStep = 1;
            }
            shiftWorld(pullStep, false);
        } else {
            pullStep /= 2;
            if (pullStep == 0) {
                pullStep = 1;
            }
            shiftWorld(pullStep, true);
        }
        // The landing test runs before the drift, so the landing tick still moves sideways after
        // mode 0 has been set.
        switch (side) {
            case 0:
                if (FightGame.yPlayer1 < FightGame.groundYHigh) {
                    pullBack = false;
                }
                if (FightGame.yPlayer1 > FightGame.groundY) {
                    pullStep = 2 * pullUnit;
                    FightGame.yPlayer1 = FightGame.groundY;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                    pullBack = true;
                    setState((byte) 0);
                    busy = false;
                }
                break;
            case 1:
                if (FightGame.yPlayer2 < FightGame.groundYHigh) {
                    pullBack = false;
                }
                if (FightGame.yPlayer2 > FightGame.groundY) {
                    pullStep = 2 * pullUnit;
                    FightGame.yPlayer2 = FightGame.groundY;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                    pullBack = true;
                    setState((byte) 0);
                    busy = false;
                }
                break;
            default:
                break;
        }
        // Horizontal drift by jumpDrift: 0 moves left by 2 × baseStep, 2 moves right and 1 stays.
        // An overlap then carries the foe by one baseStep.
        moveRange = baseStep;
        switch (jumpDrift) {
            case 0:
                moveStep(foe, 2 * moveRange, true);
                // Moving left, the foe is carried only while this unit is still to its right, that
                // is, when the drift heads into it. The rightward drift mirrors this.
                if (this.getX() > foe.getX()) {
                    pushUnit(foe, moveRange, true);
                    separateUnits(foe);
                    return;
                }
                break;
            case 1:
                separateUnits(foe);
                return;
            case 2:
                moveStep(foe, 2 * moveRange, false);
                if (this.getX() < foe.getX()) {
                    pushUnit(foe, moveRange, false);
                    separateUnits(foe);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the chain link named by stateNext when the unit is not busy, plays a hit sound for
     * side 0 when sound is on, and clears moveCommand. Only one link starts, because setState
     * leaves stateNext unchanged. A stateNext outside 1 to 5 starts nothing but still clears
     * moveCommand.
     */
    public final void startAttack() {
        // 根据连招段数发动对应攻击
        if (!busy) {
            // Links below rank play playHitSound(false), the link equal to rank plays
            // playHitSound(true), and links above rank play nothing. Example: slot 0 has rank 5,
            // so links 1 to 4 use false and link 5 uses true.
            if (stateNext < rank) {
                if (MainCanvas.soundOn && side == 0) {
                    MainCanvas.playHitSound(false);
                }
            } else if (stateNext == rank && MainCanvas.soundOn && side == 0) {
                MainCanvas.playHitSound(true);
            }
            // Link 5 is tested first, but each test compares with a different value, so the order
            // does not change which link starts.
            if (stateNext == 5) {
                busy = true;
                setState((byte) 15);
            }
            if (stateNext == 4) {
                busy = true;
                setState((byte) 14);
            }
            if (stateNext == 3) {
                busy = true;
                setState((byte) 13);
            }
            if (stateNext == 2) {
                busy = true;
                setState((byte) 12);
            }
            if (stateNext == 1) {
                busy = true;
                setState((byte) 11);
            }
            moveCommand = 0;
        }
    }

    /**
     * Runs one tick of the mode 21 super for this unit's team and is called from tickAction. Each
     * branch returns the unit to idle itself when its super ends.
     */
    private void updateMove(Unit foe) {
        switch (team) {
            case 0: {
                // Team 0 while the foe cannot be hit, during the first 20 steps: it plays the
                // opening frames; from step 4 on, each tick adds 4 to retreatTicks and pushes
                // toward the foe. Example: eight waiting ticks bring retreatTicks to 32, which is
                // past 30 and ends the super.
                if (!foe.hittable && stepIndex < 20) {
                    if (stepIndex <= 4) {
                        advanceFrame();
                        stepIndex++;
                    }
                    if (stepIndex < 4) {
                        break;
                    }
                    retreatTicks += 4;
                    if (retreatTicks > 30) {
                        inCombo = false;
                        foe.ready = true;
                        retreatTicks = 0;
                        setState((byte) 0);
                        busy = false;
                    }
                    // moveStep with true lowers x, so a unit at or to the right of the foe moves
                    // toward it.
                    if (getX() >= foe.getX()) {
                        moveStep(foe, baseStep, true);
                        pushUnit(foe, moveRange / 2, true);
                        separateUnits(foe);
                        break;
                    }
                    moveStep(foe, baseStep, false);
                    pushUnit(foe, moveRange / 2, false);
                    separateUnits(foe);
                } else if (getX() < foe.getX()) {
                    if (!collidesWithReach(foe, 30)) {
                        if (stepIndex <= 4) {
                            advanceFrame();
                            stepIndex++;
                        }
                        if (stepIndex >= 4) {
                            moveStep(foe, 3 * baseStep, false);
                            break;
                        }
                    } else {
                        // In reach, the rush starts hitting. Once past step 40 it keeps striking
                        // each tick even while the foe cannot be hit.
                        inCombo = true;
                        if (foe.hittable || stepIndex > 40) {
                            // A foe caught in mode 4 is dropped to idle at groundY, and a foe in
                            // mode 9 loses its guard, so the following hits land.
                            if (foe.mode == 4) {
                                foe.setState((byte) 0);
                                switch (side) {
                                    case 0:
                                        FightGame.yPlayer2 = FightGame.groundY;
                                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                                        break;
                                    case 1:
                                        FightGame.yPlayer1 = FightGame.groundY;
                                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (foe.mode == 9) {
                                foe.hittable = true;
                                foe.setState((byte) 0);
                            }
                            advanceFrame();
                            stepIndex++;
                            // stepIndex is raised before the arrays are read, so index 1 is the
                            // first one used. A left value above 10 knocks down and skips
                            // finishAttack on that tick; any other value staggers for that many
                            // ticks and lets finishAttack end the super at the last frame.
                            if (blockTicksLeft[stepIndex] > 10) {
                                strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 1, 0, 0);
                                break;
                            }
                            strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 0, 0, 0);
                            finishAttack((byte) 0);
                            break;
                        }
                    }
                } else if (getX() > foe.getX()) {
                    if (!collidesWithReach(foe, 30)) {
                        if (stepIndex <= 4) {
                            advanceFrame();
                            stepIndex++;
                        }
                        if (stepIndex >= 4) {
                            moveStep(foe, 3 * baseStep, true);
                            break;
                        }
                    } else {
                        inCombo = true;
                        if (foe.hittable || stepIndex > 40) {
                            if (foe.mode == 4) {
                                foe.setState((byte) 0);
                                switch (side) {
                                    case 0:
                                        FightGame.yPlayer2 = FightGame.groundY;
                                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                                        break;
                                    case 1:
                                        FightGame.yPlayer1 = FightGame.groundY;
                                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (foe.mode == 9) {
                                foe.hittable = true;
                                foe.setState((byte) 0);
                            }
                            advanceFrame();
                            stepIndex++;
                            if (blockTicksLeft[stepIndex] > 10) {
                                strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 1, 0, 0);
                                break;
                            }
                            strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 0, 0, 0);
                            finishAttack((byte) 0);
                            break;
                        }
                    }
                } else {
                    retreatTicks += 4;
                    if (retreatTicks > 30) {
                        inCombo = false;
                        foe.ready = true;
                        retreatTicks = 0;
                        setState((byte) 0);
                        busy = false;
                    }
                }
            }
            break;
            case 1:
                // Team 1 dashes 7 × baseStep per tick in its facing direction once stepIndex has
                // left 0; with slot 1's baseStep 8 that is 56 per tick.
                if (stepIndex != 0) {
                    if (stepIndex < getLastFrame()) {
                        advanceFrame();
                        stepIndex++;
                    }
                    if (!isMirrored()) {
                        moveStep(foe, baseStep * 7, false);
                    } else {
                        moveStep(foe, baseStep * 7, true);
                    }
                }
                // At the last frame the side's nameplate shows for 20 ticks, a hit is counted if
                // the foe can be hit, and stepIndex is parked at 99 while tickAction lands the
                // delayed hit. Because 99 is not 0, each later tick still moves the unit 7 ×
                // baseStep until delayTicks returns it to idle.
                if (stepIndex == getLastFrame()) {
                    switch (side) {
                        case 0:
                            MainCanvas.nameplateTicksA = 20;
                            break;
                        case 1:
                            MainCanvas.nameplateTicksB = 20;
                            break;
                        default:
                            break;
                    }
                    delayTicks = 20;
                    if (foe.hittable) {
                        inCombo = true;
                        comboCount++;
                    }
                    setHoldTicks(1);
                    stepIndex = 99;
                }
                break;
            case 2:
                // 飞行道具：命中 3 次后结束
                switch (side) {
                    case 0:
                        // effect1.count counts the projectile's hits; at 0 the projectile is
                        // not in flight.
                        if (FightGame.effect1.count != 0) {
                            FightGame.effect2.done = true;
                            // pushOther flips the projectile sprite's mirroring on every tick it
                            // flies.
                            pushOther(FightGame.effect2);
                            switch (team) {
                                case 2:
                                    // The projectile moves effect2.delay per tick toward the foe.
                                    // If it is already beyond the foe without touching, the super
                                    // ends as a miss. If the next step would reach a hittable foe,
                                    // it snaps onto the foe, and effect1 is placed there while
                                    // fewer than 3 hits have landed and effect1 is not done.
                                    if (this.getX() < foe.getX()) {
                                        if (FightGame.effect2.getX() > foe.getX() && !FightGame.effect2.collidesWith(foe)) {
                                            inCombo = false;
                                            foe.ready = true;
                                            FightGame.effect2.done = false;
                                            foe.inRange = false;
                                            FightGame.effect1.count = 0;
                                            busy = false;
                                            setState((byte) 0);
                                            return;
                                        }
                                        // Example: projectile at 100, delay 12, foe at 110: 100 +
                                        // 12 reaches 110, so the projectile snaps to 110 instead
                                        // of moving to 112.
                                        if (FightGame.effect2.getX() + FightGame.effect2.delay >= foe.getX() && foe.hittable) {
                                            FightGame.effect2.setPosition(foe.getX(), FightGame.effect2.getY());
                                            if (FightGame.effect1.count < 3 && !FightGame.effect1.done) {
                                                FightGame.effect1.setPosition(foe.getX(), foe.getY());
                                                FightGame.effect1.done = true;
                                            }
                                        } else {
                                            FightGame.effect2.setPosition(FightGame.effect2.getX() + FightGame.effect2.delay, FightGame.effect2.getY());
                                        }
                                    } else {
                                        if (FightGame.effect2.getX() < foe.getX() && !FightGame.effect2.collidesWith(foe)) {
                                            inCombo = false;
                                            foe.ready = true;
                                            FightGame.effect2.done = false;
                                            foe.inRange = false;
                                            FightGame.effect1.count = 0;
                                            busy = false;
                                            setState((byte) 0);
                                            return;
                                        }
                                        if (FightGame.effect2.getX() - FightGame.effect2.delay <= foe.getX() && foe.hittable) {
                                            FightGame.effect2.setPosition(foe.getX(), FightGame.effect2.getY());
                                            if (FightGame.effect1.count < 3 && !FightGame.effect1.done) {
                                                FightGame.effect1.setPosition(foe.getX(), foe.getY());
                                                FightGame.effect1.done = true;
                                            }
                                        } else {
                                            FightGame.effect2.setPosition(FightGame.effect2.getX() - FightGame.effect2.delay, FightGame.effect2.getY());
                                        }
                                    }
                                    if (foe.hittable) {
                                        FightGame.effect2.randomizeFacing(foe);
                                        // Each contact staggers the target, takes superDamage energy
                                        // (28 for slot 2, not doubled) and nudges it 5 toward
                                        // groundY, clamped there.
                                        if (FightGame.effect2.collidesWith(foe)) {
                                            foe.setState((byte) 3);
                                            inCombo = true;
                                            applyDamage(foe, superDamage, (byte) 0);
                                            comboCount++;
                                            if (FightGame.yPlayer2 + 5 > FightGame.groundY) {
                                                FightGame.yPlayer2 = FightGame.groundY;
                                            } else {
                                                FightGame.yPlayer2 += 5;
                                            }
                                            foe.setPosition(foe.getX(), FightGame.yPlayer2);
                                        }
                                    }
                                    // After the third hit, once effect1 is no longer done, the foe
                                    // is knocked down for 15 grounded ticks and both the
                                    // projectile and the super end.
                                    if (FightGame.effect1.count == 3 && !FightGame.effect1.done) {
                                        inCombo = false;
                                        FightGame.effect2.done = false;
                                        foe.inRange = false;
                                        FightGame.effect1.count = 0;
                                        busy = false;
                                        foe.stunLeft = 15;
                                        foe.setState((byte) 8);
                                        setState((byte) 0);
                                        return;
                                    }
                                    break;
                                default:
                                    return;
                            }
                        }
                        break;
                    case 1:
                        // Side 1 runs the same projectile logic with effect3, and moves player1's
                        // y on contact.
                        if (FightGame.effect1.count != 0) {
                            FightGame.effect3.done = true;
                            pushOther(FightGame.effect3);
                            switch (team) {
                                case 2:
                                    if (this.getX() < foe.getX()) {
                                        if (FightGame.effect3.getX() > foe.getX() && !FightGame.effect3.collidesWith(foe)) {
                                            inCombo = false;
                                            FightGame.effect3.done = false;
                                            foe.inRange = false;
                                            FightGame.effect1.count = 0;
                                            busy = false;
                                            setState((byte) 0);
                                            return;
                                        }
                                        if (FightGame.effect3.getX() + FightGame.effect3.delay >= foe.getX() && foe.hittable) {
                                            FightGame.effect3.setPosition(foe.getX(), FightGame.effect3.getY());
                                            if (FightGame.effect1.count < 3 && !FightGame.effect1.done) {
                                                FightGame.effect1.setPosition(foe.getX(), foe.getY());
                                                FightGame.effect1.done = true;
                                            }
                                        } else {
                                            FightGame.effect3.setPosition(FightGame.effect3.getX() + FightGame.effect3.delay, FightGame.effect3.getY());
                                        }
                                    } else {
                                        if (FightGame.effect3.getX() < foe.getX() && !FightGame.effect3.collidesWith(foe)) {
                                            inCombo = false;
                                            FightGame.effect3.done = false;
                                            foe.inRange = false;
                                            FightGame.effect1.count = 0;
                                            busy = false;
                                            setState((byte) 0);
                                            return;
                                        }
                                        if (FightGame.effect3.getX() - FightGame.effect3.delay <= foe.getX() && foe.hittable) {
                                            FightGame.effect3.setPosition(foe.getX(), FightGame.effect3.getY());
                                            if (FightGame.effect1.count < 3 && !FightGame.effect1.done) {
                                                FightGame.effect1.setPosition(foe.getX(), foe.getY());
                                                FightGame.effect1.done = true;
                                            }
                                        } else {
                                            FightGame.effect3.setPosition(FightGame.effect3.getX() - FightGame.effect3.delay, FightGame.effect3.getY());
                                        }
                                    }
                                    if (foe.hittable) {
                                        FightGame.effect3.randomizeFacing(foe);
                                        if (FightGame.effect3.collidesWith(foe)) {
                                            foe.setState((byte) 3);
                                            inCombo = true;
                                            applyDamage(foe, superDamage, (byte) 0);
                                            comboCount++;
                                            if (FightGame.yPlayer1 + 5 > FightGame.groundY) {
                                                FightGame.yPlayer1 = FightGame.groundY;
                                            } else {
                                                FightGame.yPlayer1 += 5;
                                            }
                                            foe.setPosition(foe.getX(), FightGame.yPlayer1);
                                        }
                                    }
                                    if (FightGame.effect1.count == 3 && !FightGame.effect1.done) {
                                        inCombo = false;
                                        FightGame.effect3.done = false;
                                        foe.inRange = false;
                                        FightGame.effect1.count = 0;
                                        busy = false;
                                        foe.stunLeft = 15;
                                        foe.setState((byte) 8);
                                        setState((byte) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3: {
                // Team 3's super heals 10 energy per tick up to maxEnergy. Example: from 950 of
                // 1000 it reaches 1000 after five ticks and stays there until the sequence ends.
                advanceFrame();
                energy += 10;
                if (energy > maxEnergy) {
                    energy = maxEnergy;
                }
                // The foe is released on the last frame, the same tick on which finishAttack ends
                // the super.
                if (stepIndex == getLastFrame()) {
                    foe.ready = true;
                }
                finishAttack((byte) 0);
                stepIndex++;
            }
            break;
            case 4: {
                // Team 4 strikes on every step with that step's blockTicks values and has no
                // approach phase. stepIndex is raised before the arrays are read, as in team 0's
                // rush.
                advanceFrame();
                stepIndex++;
                if (blockTicksLeft[stepIndex] > 10) {
                    strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 1, 0, 0);
                } else {
                    strikeTarget(foe, blockTicksRight[stepIndex], blockTicksLeft[stepIndex], (byte) 0, 0, 0);
                }
                // A foe in mode 9 within the step's reach loses its guard after the strike, so the
                // next step can land.
                if (collidesWithReach(foe, blockTicksRight[stepIndex]) && foe.mode == 9) {
                    foe.hittable = true;
                    foe.setState((byte) 0);
                }
                finishAttack((byte) 0);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Stores a move command and, for a non-zero one, picks the walk sequence and enters mode 1 or
     * 2. In mode 1 every call returns at once, including command 0, so moveCommand keeps its value
     * until the mode changes.
     */
    public final void setMoveCommand(byte command) {
        if (mode == 1) {
            return;
        }
        if (command != 0) {
            // Command 3 uses frameSeqC when mirrored and frameSeqB otherwise, and command 4 does
            // the reverse, so the choice follows the sprite's facing. Any other non-zero command
            // keeps the current sequence.
            if (command == 3) {
                if (isMirrored()) {
                    setFrameSequence(frameSeqC);
                } else {
                    setFrameSequence(frameSeqB);
                }
            } else if (command == 4) {
                if (!isMirrored()) {
                    setFrameSequence(frameSeqC);
                } else {
                    setFrameSequence(frameSeqB);
                }
            }
            // setState has no case for mode 1, so the walk sequence picked above stays in place.
            // Mode 2 replaces it with frameSeqF.
            if (!retreating && !skipTurn) {
                setState((byte) 1);
            } else {
                setState((byte) 2);
            }
        }
        this.moveCommand = command;
    }

    /**
     * Used by team 2's super on the projectile sprite every tick it flies.
     */
    private static void pushOther(AnimatedSprite sprite) {
        // 翻转 sprite 朝向
        if (sprite.isMirrored()) {
            sprite.setMirrored(false);
            return;
        }
        // Only the flip from unmirrored to mirrored resets the draw offset to 0.
        sprite.setMirrored(true);
        sprite.setDrawOffset(0);
    }

    /**
     * Shared end test for attack steps: once stepIndex reaches the sequence's last frame the unit
     * returns to idle, no longer busy and out of its combo. Callers increment stepIndex after
     * this, so a unit that returns to idle here starts mode 0 at step 1.
     */
    private void finishAttack(byte flags) {
        // 动作播完后回到待机
        if (stepIndex >= getLastFrame()) {
            inCombo = false;
            setState((byte) 0);
            busy = false;
        }
    }

    /**
     * Moves this unit's shared x by amount, toward lower x when direction is true. The move is
     * skipped when the unit is already more than 210 past the foe in that direction, and x is kept
     * inside 15 to scrollWidth − 15. Example: xPlayer1 of 20 moving 7 left would give 13, so it is
     * set to 15.
     */
    public final void moveStep(Unit foe, int amount, boolean direction) {
        // direction 为 true 时向左移动
        switch (side) {
            case 0:
                if (direction) {
                    // foe.getX() − getX() is negative whenever this unit is right of the foe, so a
                    // move toward the foe always passes this test.
                    if (foe.getX() - this.getX() <= 210) {
                        if (FightGame.xPlayer1 - amount > 15) {
                            FightGame.xPlayer1 -= amount;
                            setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                        } else {
                            // On the clamped path only the shared coordinate changes; the sprite
                            // is not repositioned in this call.
                            FightGame.xPlayer1 = 15;
                        }
                    }
                } else if (this.getX() - foe.getX() <= 210) {
                    if (FightGame.xPlayer1 + amount < ScreenTransition.scrollWidth - 15) {
                        FightGame.xPlayer1 += amount;
                        setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                    } else {
                        FightGame.xPlayer1 = ScreenTransition.scrollWidth - 15;
                    }
                }
                break;
            case 1:
                if (direction) {
                    if (foe.getX() - this.getX() <= 210) {
                        if (FightGame.xPlayer2 - amount > 15) {
                            FightGame.xPlayer2 -= amount;
                            setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                        } else {
                            FightGame.xPlayer2 = 15;
                        }
                    }
                } else if (this.getX() - foe.getX() <= 210) {
                    if (FightGame.xPlayer2 + amount < ScreenTransition.scrollWidth - 15) {
                        FightGame.xPlayer2 += amount;
                        setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                    } else {
                        FightGame.xPlayer2 = ScreenTransition.scrollWidth - 15;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes this side's shared y by amount and repositions the sprite through stage.adjustX and
     * adjustY. Callers compare that y with groundY and groundYHigh to end their arcs.
     */
    private void shiftWorld(int amount, boolean direction) {
        // direction 为 true 时向上移动
        switch (side) {
            case 0:
                if (direction) {
                    FightGame.yPlayer1 -= amount;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                } else {
                    FightGame.yPlayer1 += amount;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                }
                break;
            case 1:
                if (direction) {
                    FightGame.yPlayer2 -= amount;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                } else {
                    FightGame.yPlayer2 += amount;
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                }
                break;
            default:
                break;
        }
    }

    /**
     * If the sprites overlap, this unit is moved away from the foe by the overlap plus 1. Example:
     * this unit's right edge at 100 and the foe's left edge at 95 move it 6 to the left. When the
     * move would cross the stage edge, this unit stops at the edge and the foe is pushed the other
     * way instead.
     */
    private void separateUnits(Unit foe) {
        // 碰撞分离（消除重叠）
        switch (side) {
            case 0:
                if (this.collidesWith(foe)) {
                    if (this.getX() < foe.getX()) {
                        // Side 0 repositions both sprites because the edge case may have moved
                        // xPlayer2 as well.
                        FightGame.xPlayer1 -= this.getRight() - foe.getLeft() + 1;
                        if (FightGame.xPlayer1 < 0) {
                            FightGame.xPlayer1 = 0;
                            FightGame.xPlayer2 += this.getRight() - foe.getLeft() + 1;
                        }
                        setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                    } else {
                        FightGame.xPlayer1 += foe.getRight() - this.getLeft() + 1;
                        if (FightGame.xPlayer1 > ScreenTransition.scrollWidth) {
                            FightGame.xPlayer1 = ScreenTransition.scrollWidth;
                            FightGame.xPlayer2 -= foe.getRight() - this.getLeft() + 1;
                        }
                        setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1));
                        foe.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                    }
                }
                break;
            case 1:
                // Side 1 repositions only its own sprite, even when the edge case moves xPlayer1.
                if (!this.collidesWith(foe)) {
                    break;
                }
                if (this.getX() < foe.getX()) {
                    FightGame.xPlayer2 -= this.getRight() - foe.getLeft() + 1;
                    if (FightGame.xPlayer2 < 0) {
                        FightGame.xPlayer2 = 0;
                        FightGame.xPlayer1 += this.getRight() - foe.getLeft() + 1;
                    }
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                } else {
                    FightGame.xPlayer2 += foe.getRight() - this.getLeft() + 1;
                    if (FightGame.xPlayer2 > ScreenTransition.scrollWidth) {
                        FightGame.xPlayer2 = ScreenTransition.scrollWidth;
                        FightGame.xPlayer1 -= foe.getRight() - this.getLeft() + 1;
                    }
                    setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2));
                }
                // Handles the case where both players end at scrollWidth after the separation
                // above.
                if (FightGame.xPlayer1 == ScreenTransition.scrollWidth && FightGame.xPlayer2 == ScreenTransition.scrollWidth) {
                    FightGame.xPlayer1 = ScreenTransition.scrollWidth;
                    FightGame.xPlayer2 += foe.getRight() - this.getLeft() + 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Both units move the same amount in the same direction, each through its own moveStep, so
     * each uses its own side's coordinates and limits.
     */
    private void pushUnit(Unit foe, int amount, boolean direction) {
        // 重叠时双方一起移动
        if (this.collidesWith(foe)) {
            moveStep(foe, amount, direction);
            foe.moveStep(this, amount, direction);
        }
    }

    /**
     * Resolves one strike. Depending on the foe's state it lands a clean hit, a juggle on an
     * airborne foe, a guarded hit on a mode 9 foe, or a mode 18 hit on a knocked-down foe.
     * aoeRange is the reach, energyDrain becomes the foe's stagger length, hitFlags 0 staggers and
     * 1 knocks down, and recoveryStart and recoveryEnd are the knockback for attacker and foe.
     */
    private void strikeTarget(Unit foe, int aoeRange, int energyDrain, byte hitFlags, int recoveryStart, int recoveryEnd) {
        // 攻击判定：扣血、加气、击退
        switch (side) {
            case 0:
                FightGame.attackerIsPlayer1 = true;
                break;
            case 1:
                FightGame.attackerIsPlayer1 = false;
                break;
            default:
                break;
        }
        // A target in mode 9 is hit normally only by a charging attacker (team 4 after its mode
        // 18); otherwise the guarded branch below applies. A target with hittable false is skipped
        // entirely, which covers knockdown, the team 1 dash and KO.
        if (foe.hittable && (foe.mode != 9 || charging)) {
            // Nothing happens unless the foe is within aoeRange.
            if (this.collidesWithReach(foe, aoeRange)) {
                // A guarding foe (team 3's mode 18) parries everything but a super. This unit
                // drops to idle and the foe's stepIndex is bumped off 0, which starts its counter.
                if (foe.guarding && mode != 21) {
                    setState((byte) 0);
                    busy = false;
                    foe.stepIndex++;
                    return;
                }
                // Clean-hit branch for a foe that is not airborne, or for any foe when this unit
                // is in mode 21. Foes in modes 4 to 7 or 16 fall through to the juggle branch.
                if (foe.mode != 4 && foe.mode != 6 && foe.mode != 5 && foe.mode != 16 && foe.mode != 7 || mode == 21) {
                    // Flipping facingRight here alternates the foe's mode 3 sequence from hit to
                    // hit.
                    if (foe.facingRight) {
                        foe.facingRight = false;
                    } else {
                        foe.facingRight = true;
                    }
                    comboCount++;
                    // Damage and gauge gain come from this unit's mode. Example: slot 0 in mode 11
                    // takes 30 energy, gives the foe 3 gauge and this unit 6.
                    switch (mode) {
                        case 10:
                            applyDamage(foe, lightCost, lightStun);
                            break;
                        case 11:
                            applyDamage(foe, lightDamage, lightReach);
                            break;
                        case 12:
                            applyDamage(foe, mediumDamage, mediumReach);
                            break;
                        case 13:
                            applyDamage(foe, heavyDamage, heavyReach);
                            break;
                        case 14:
                            applyDamage(foe, specialDamage, specialReach);
                            break;
                        case 15:
                            applyDamage(foe, ultimateDamage, ultimateReach);
                            break;
                        case 16:
                            applyDamage(foe, throwDamage, throwReach);
                            break;
                        case 18:
                            if (team == 0) {
                                applyDamage(foe, healAmount, (byte) 0);
                            }
                            break;
                        case 21:
                            applyDamage(foe, superDamage, (byte) 0);
                            break;
                        default:
                            break;
                    }
                    // A blocking foe (team 2's buff) still takes damage and knockback but is
                    // neither staggered nor knocked down, unless this unit is in mode 21.
                    if (hitFlags == 0 && (!foe.blocking || mode == 21)) {
                        foe.setState((byte) 3);
                        foe.lastHitTicks = energyDrain;
                    }
                    if (hitFlags == 1 && (!foe.blocking || mode == 21)) {
                        stunUnit(foe);
                    }
                    // Knockback applies after every clean hit, including one on a blocking foe.
                    pushBoth(foe, recoveryStart, recoveryEnd);
                    return;
                }
                // Juggle branch: the same damage as a clean hit, then the airborne foe is always
                // knocked down and there is no knockback push.
                comboCount++;
                switch (mode) {
                    case 10:
                        applyDamage(foe, lightCost, lightStun);
                        break;
                    case 11:
                        applyDamage(foe, lightDamage, lightReach);
                        break;
                    case 12:
                        applyDamage(foe, mediumDamage, mediumReach);
                        break;
                    case 13:
                        applyDamage(foe, heavyDamage, heavyReach);
                        break;
                    case 14:
                        applyDamage(foe, specialDamage, specialReach);
                        break;
                    case 15:
                        applyDamage(foe, ultimateDamage, ultimateReach);
                        break;
                    case 16:
                        applyDamage(foe, throwDamage, throwReach);
                        break;
                    case 18:
                        if (team == 0) {
                            applyDamage(foe, healAmount, (byte) 0);
                        }
                        break;
                    case 21:
                        applyDamage(foe, superDamage, (byte) 0);
                        break;
                    default:
                        break;
                }
                // Clears hittable before stunUnit, which clears it again.
                foe.hittable = false;
                stunUnit(foe);
            }
        } else if (foe.mode == 9) {
            if (this.collidesWithReach(foe, aoeRange)) {
                switch (side) {
                    case 0:
                        FightGame.effect5.setState((byte) 3);
                        FightGame.effect5.setPosition(FightGame.stage.adjustX(FightGame.xPlayer2), FightGame.stage.adjustY(FightGame.yPlayer2 - 30));
                        FightGame.effect5.done = true;
                        break;
                    case 1:
                        FightGame.effect4.setState((byte) 3);
                        FightGame.effect4.setPosition(FightGame.stage.adjustX(FightGame.xPlayer1), FightGame.stage.adjustY(FightGame.yPlayer1 - 30));
                        FightGame.effect4.done = true;
                        break;
                    default:
                        break;
                }
                pushBoth(foe, recoveryStart / 2, recoveryEnd / 2);
                // Example: at 97 of 100 gauge a guarded hit would reach 102, so the cap sets it to
                // 100.
                guard += 5;
                if (guard > maxGuard) {
                    guard = maxGuard;
                }
            }
        } else if (mode == 18 && foe.mode == 8 && this.collidesWithReach(foe, aoeRange)) {
            comboCount++;
            applyDamage(foe, healAmount, (byte) 0);
            stunUnit(foe);
        }
    }

    /**
     * Knocks foe down: it becomes unhittable, inRange is set, it enters mode 8, and it waits 15
     * grounded ticks. stunLeft is set after setState, so each knockdown starts a fresh count.
     */
    private static void stunUnit(Unit foe) {
        foe.hittable = false;
        foe.inRange = true;
        foe.setState((byte) 8);
        foe.stunLeft = 15;
    }

    /**
     * Pushes the two units apart: the one on the left moves toward lower x and the other toward
     * higher x. Example: slot 0's knockback of 4 and 4 opens a gap of 8, within moveStep's limits.
     */
    private void pushBoth(Unit foe, int amount, int amount2) {
        // 双方各自向外击退
        if (this.getX() < foe.getX()) {
            moveStep(foe, amount, true);
            foe.moveStep(this, amount2, false);
            return;
        }
        moveStep(foe, amount, false);
        foe.moveStep(this, amount2, true);
    }

    /**
     * Takes energyDrain from the foe, floors the result at 0, and outside gameMode 9 marks a KO.
     * guardGain goes in full to this unit and half, rounded down, to the foe, each capped at its
     * own maxGuard. Example: guardGain 5 gives this unit 5 and the foe 2.
     */
    private void applyDamage(Unit foe, int energyDrain, byte guardGain) {
        foe.energy -= energyDrain;
        if (foe.energy <= 0) {
            foe.energy = 0;
            // No KO is marked in gameMode 9; checkHit refills energy in that mode instead.
            if (MainCanvas.gameMode != 9) {
                foe.wasHit = true;
                foe.dying = true;
            }
        }
        // guard is a byte, so this compound assignment narrows the sum. The cap then keeps it at
        // or below maxGuard.
        foe.guard += guardGain / 2;
        if (foe.guard > foe.maxGuard) {
            foe.guard = foe.maxGuard;
        }
        guard += guardGain;
        if (guard > maxGuard) {
            guard = maxGuard;
        }
    }

    /**
     * Called at the top of every setState with the opponent. It refills this unit in gameMode 9
     * when its energy is 0, and drops the combo and range flags when either side has 0 energy. A
     * dying foe still in the air is put back into mode 8 so it falls; once on the ground it enters
     * mode 99, after this unit's combo is recorded in peakScore.
     */
    private void checkHit(Unit foe) {
        if (energy == 0) {
            if (MainCanvas.gameMode == 9) {
                refillEnergy();
            }
            inRange = false;
            inCombo = false;
        }
        // A foe at 0 energy ends this unit's combo and range flags even before the KO is resolved.
        if (foe.energy == 0) {
            inRange = false;
            inCombo = false;
        }
        // The dying foe's side decides which shared y is checked against groundY.
        if (foe.dying) {
            switch (foe.side) {
                case 0:
                    if (FightGame.yPlayer1 != FightGame.groundY) {
                        foe.setState((byte) 8);
                        return;
                    }
                    break;
                case 1:
                    if (FightGame.yPlayer2 != FightGame.groundY) {
                        foe.setState((byte) 8);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // The combo that caused the KO is recorded here because tickAction's settling may not
            // run before the round ends.
            if (comboCount > peakScore) {
                peakScore = comboCount;
            }
            foe.setState((byte) 99);
        }
    }

    /**
     * Clears the per-round flags and parks delayTicks and stunTimer at -1 so neither countdown
     * fires. Energy, gauge and tables are left to initTuning, which calls this first.
     */
    public final void resetRound() {
        delayTicks = -1;
        inCombo = false;
        inRange = false;
        dying = false;
        hittable = true;
        blocking = false;
        guarding = false;
        jumping = false;
        charging = false;
        dashing = false;
        stunTimer = -1;
        busy = false;
        ready = true;
    }

    /**
     * Restores full energy. checkHit calls it in gameMode 9 when energy reaches 0.
     */
    public final void refillEnergy() {
        energy = maxEnergy;
    }
}
