/*
 * Plays up to sixteen timed tracks, each moving a clipped strip frame in a straight line between a
 * start tick and an end tick. Callers fill frameData, frames and frame sizes after init, call
 * computeSteps, then call render once per tick. After maxTicks the tick stops and every track
 * freezes in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    private int maxTicks;
    private int tick = 0;
    private int frameCount;
    /**
     * Per track: image slot, last frame index, start tick, end tick, start x, start y, total x and
     * y travel, steps taken, and ticks to linger after the end.
     */
    public int[][] frameData;
    private boolean[] visible;
    public Image[] frames;
    private int[] stepX;
    private int[] stepY;
    private int[] frameIndex;
    public int[] frameWidth;
    public int[] frameHeight;
    public boolean finished = false;

    public final void init(int first, int second, int third) {
        this.maxTicks = 30;
        this.frameCount = 16;
        this.frameData = new int[16][10];
        this.stepX = new int[16];
        this.stepY = new int[16];
        this.visible = new boolean[16];
        this.frames = new Image[8];
        this.frameIndex = new int[16];
        this.frameWidth = new int[8];
        this.frameHeight = new int[8];
    }

    public final void computeSteps() {
        for (int i = 0; i < this.frameCount; i++) {
            // Gives an integer step per tick: 60 pixels over ticks 10 to 20 gives 6.
            stepX[i] = frameData[i][6] / (frameData[i][3] - frameData[i][2]);
            stepY[i] = frameData[i][7] / (frameData[i][3] - frameData[i][2]);
        }
    }

    public final void render(Graphics g) {
        for (int i = 0; i < this.frameCount; i++) {
            // A track is visible from its start tick to its end tick plus the linger ticks.
            if(tick >= frameData[i][2] && tick <= frameData[i][3] + frameData[i][9]){
                this.visible[i] = true;
            }
            else{
                this.visible[i] = false;
            }
            if (this.visible[i]) {
                int slot = frameData[i][0];
                if (!finished) {
                    this.frameIndex[i]++;
                    if (this.frameIndex[i] > this.frameData[i][1]) {
                        this.frameIndex[i] = 0;
                    }
                    this.frameData[i][8]++;
                    // Steps stop at the track length, so the position holds at the end point.
                    if (this.frameData[i][8] > this.frameData[i][3] - this.frameData[i][2]) {
                        this.frameData[i][8]--;
                    }
                }
                Image img = this.frames[slot];
                int animationX = this.frameData[i][4] + this.stepX[i] * this.frameData[i][8];
                int animationY = this.frameData[i][5] + this.stepY[i] * this.frameData[i][8];
                int srcOffset = this.frameIndex[i] * this.frameWidth[slot];
                int w = this.frameWidth[slot];
                int h = this.frameHeight[slot];
                if (img != null) {
                    g.setClip(animationX, animationY, w, h);
                    g.drawImage(img, animationX - srcOffset, animationY, 0);
                    g.setClip(0, 0, 240, 320);
                }
            }
        }
        tick++;
        // Once past maxTicks the tick stays there, and finished stops frame and step updates.
        if (tick > this.maxTicks) {
            tick = this.maxTicks;
            finished = true;
        }
    }


}
