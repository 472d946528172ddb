/*
 * Configures and steps an animated effect sprite whose frame sequences depend on a numeric type.
 * setType fills up to five frame arrays and sets geometry on the AnimatedSprite base. setState
 * then hands one of those arrays to the base as the active sequence, so setType must run first.
 * animate is called once per tick: it advances the base frame, counts ticks in frame, and wraps
 * back at getLastFrame(). randomizeFacing tests the sprite against a Unit and, on a hit, marks it
 * in range, gives it a random facing and switches it to state 3.
 */
import java.util.Random;

public final class Motion extends AnimatedSprite
{
    private byte[] framesA;
    private byte[] framesB;
    private byte[] framesC;
    private byte[] framesD;
    private byte[] framesE;
    /**
     * Raised by animate each time a kind-21 effect wraps in state 0; as a byte it goes from 127 to
     * -128.
     */
    public byte count;
    /**
     * Set only by resetFrame (45 for type 2, otherwise 0); nothing in this class reads it.
     */
    public byte delay;
    /**
     * Tick counter compared with getLastFrame(); setState resets it to 0.
     */
    private int frame;
    /**
     * Selects the active sequence: 0 to framesA, 1 to framesB, and so on up to 4 to framesE.
     */
    private byte state;
    /**
     * Type code read by animate; only 21 turns on wrapping and counting in state 0.
     */
    public byte kind;
    // Raised to show and play the effect; cleared once its animation has played through.
    public boolean done = false;
    private Random rng;

    public final void setType(byte type)
    {
        this.rng = new Random();
        // Every array is cleared so that sequences a type does not build stay null, and setState
        // passes null for those states.
        this.framesA = null;
        this.framesB = null;
        this.framesC = null;
        this.framesD = null;
        this.framesE = null;

        // Geometry is reset to neutral values first, so a type not listed below keeps zeros and
        // has no frames.
        setOverlayOffset(0,0);
        setAnchorX(0);
        setExtents(0, 0, 0, 0);
        setAnchorY(0);
        setDrawOffset(0);
        disableSequence(false);
        disableReverse(false);
        disableOffset(false);
        resetOffset(0);
        setHoldTicks(1);
        switch (type)
        {
            // One eight-frame sequence (frames 0 to 7) for state 0.
            case 21:
                this.framesA = new byte[8];
                this.framesA[0] = 0;
                this.framesA[1] = 1;
                this.framesA[2] = 2;
                this.framesA[3] = 3;
                this.framesA[4] = 4;
                this.framesA[5] = 5;
                this.framesA[6] = 6;
                this.framesA[7] = 7;
                setOverlayOffset(0,-5);
                setAnchorX(10);
                setAnchorY(-2);
                setExtents(11, 11, 57, 3);
                setDrawOffset(-14);
                break;
            // Frames are split across states 1 to 4: B holds 0 to 4, C holds 5 to 7, D holds 8 to
            // 10, and E shows 11 twice and then 12. framesA stays null.
            case 30:
                this.framesB = new byte[5];
                this.framesC = new byte[3];
                this.framesD = new byte[3];
                this.framesE = new byte[3];
                this.framesB[0] = 0;
                this.framesB[1] = 1;
                this.framesB[2] = 2;
                this.framesB[3] = 3;
                this.framesB[4] = 4;
                this.framesC[0] = 5;
                this.framesC[1] = 6;
                this.framesC[2] = 7;
                this.framesD[0] = 8;
                this.framesD[1] = 9;
                this.framesD[2] = 10;
                this.framesE[0] = 11;
                this.framesE[1] = 11;
                this.framesE[2] = 12;
                setOverlayOffset(0,0);
                setAnchorX(10);
                setAnchorY(10);
                setExtents(10, 10, 10, 10);
                setDrawOffset(0);
                break;
            // Two entries of frame 0, so the same image is held for two steps.
            case 2:
                this.framesA = new byte[2];
                this.framesA[0] = 0;
                this.framesA[1] = 0;
                setOverlayOffset(0,0);
                setAnchorX(39);
                setAnchorY(-39);
                setExtents(39, 39, 39, 39);
                setDrawOffset(0);
                break;
        }
    }

    public final void resetFrame(byte type)
    {
        this.count = 0;
        this.delay = 0;
        switch (type)
        {
            // Falls through into default and leaves delay at 0; case 2 is last, so it needs no
            // break.
            case 21:
               this.delay = 0;
            default:
                break;
            case 2:
               this.delay = 45;
        }
    }

    public final void setState(byte newState)
    {
        this.state = newState;
        // A state outside 0 to 4 keeps the previous sequence, but frame is still reset below.
        switch (this.state)
        {
            case 0:
                setFrameSequence(this.framesA);
                break;
            case 1:
                setFrameSequence(this.framesB);
                break;
            case 2:
                setFrameSequence(this.framesC);
                break;
            case 3:
                setFrameSequence(this.framesD);
                break;
            case 4:
                setFrameSequence(this.framesE);
                break;
        }
        this.frame = 0;
    }

    public final void animate()
    {
        // Worked example for a wrapping state: frame runs 0, 1, 2, and so on. When it equals
        // getLastFrame() it is set to 0 and then incremented, so later passes count from 1.
        switch (this.state)
        {
            case 0:
                advanceFrame();

                // For any kind other than 21, state 0 never wraps and frame keeps rising.
                switch (this.kind)
                {
                    case 21:
                       if ((this.frame == getLastFrame()))
                        {
                            this.frame = 0;
                            this.done = false;
                            this.count = ((byte)(this.count + 1));
                        }
                        break;
                }
                this.frame += 1;
                break;
            case 1:
                advanceFrame();
                if ((this.frame == getLastFrame()))
                {
                    this.frame = 0;
                    this.done = false;
                }
                this.frame += 1;
                break;
            case 2:
                advanceFrame();
                if ((this.frame == getLastFrame()))
                {
                    this.frame = 0;
                    this.done = false;
                }
                this.frame += 1;
                break;
            case 3:
                advanceFrame();
                if ((this.frame == getLastFrame()))
                {
                    this.frame = 0;
                    this.done = false;
                }
                this.frame += 1;
                break;
            case 4:
                advanceFrame();
                if ((this.frame == getLastFrame()))
                {
                    this.frame = 0;
                    this.done = false;
                }
                this.frame += 1;
                break;
        }
    }

    public final void randomizeFacing(Unit u)
    {
        // nextInt() % 2 gives -1, 0 or 1, and abs folds that to 0 or 1. For example, -7 % 2 = -1
        // becomes 1. The draw happens even when there is no hit.
        int i = Math.abs(this.rng.nextInt() % 2);
        // Both a collision and the unit's hittable flag are needed before the unit is changed.
        if (collidesWith(u) && u.hittable)
        {
            u.inRange = true;
            switch (i)
            {
                case 0:
                    u.facingRight = false;
                    break;
                case 1:
                    u.facingRight = true;
                    break;
            }
            u.setState((byte)3);
        }
    }
}
