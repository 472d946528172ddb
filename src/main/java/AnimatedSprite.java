/*
 * Draws a positioned sprite in one of two ways: from a horizontal strip of equal-width frames set
 * by setStrip, or from a region-based animation read from a .ani resource by loadAnimation. It
 * also keeps an axis-aligned bounding box for collision tests. setPosition derives the draw
 * origin, the box and part screen positions from x, y, anchors and extents, so it must run after
 * any of those change. A byte frame sequence from setFrameSequence is stepped by advanceFrame and
 * read by draw, which paints an optional overlay, then the frame and any parts. Mirroring flips
 * extents, the stored sequence and part frames together.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class AnimatedSprite {
	private Image image;

	private boolean offsetEnabled;

	private int offset;

	private int frameWidth;

	private int frameHeight;

	/**
	 * Number of frames across the strip, or after loadAnimation the number of entries in
	 * frameSequences; mirroring reflects indices against this count.
	 */
	private int frameCols;

	private boolean isAnimated;

	private int frameCount;

	/**
	 * One row per image region, holding x, y, width and height inside image, as read by
	 * loadAnimation.
	 */
	private int[][] regions;

	/**
	 * One array per animation frame: a part count, then four ints per part giving region index, x
	 * offset, y offset and drawRegion transform.
	 */
	private int[][] frameSequences;

	private boolean sequenced;

	private boolean[] active;

	private Image[] partImages;

	private int[] partWidths;

	private int[] partHeights;

	private int[] baseX;

	private int[] baseY;

	private int[] screenX;

	private int[] screenY;

	private int[] partFrames;

	private int[] partOffsetX;

	private byte[] partLimits;

	private boolean reversed;

	private boolean visible;

	private boolean drawEnabled;

	private int anchorX;

	private int anchorY;

	private int left;

	private int right;

	private int top;

	private int bottom;

	private int leftExtent;

	private int rightExtent;

	private int topExtent;

	private int bottomExtent;

	private int x;

	private int y;

	private int drawX;

	private int drawY;

	private int drawOffset;

	private boolean mirrored;

	/**
	 * True while frameSeq holds mirrored indices; mirrorFrames keeps it equal to mirrored.
	 */
	private boolean seqMirrored;

	/**
	 * Plays the same role as seqMirrored, but for partFrames.
	 */
	private boolean flipped;

	private Image overlayImage;

	private boolean hasOverlay;

	private int overlayX;

	private int overlayY;

	private byte[] frameSeq;

	private int seqIndex;

	/**
	 * Number of advanceFrame calls per sequence step; zero stops advancing.
	 */
	private byte holdTicks;

	private byte tickCounter;

	/**
	 * frameCols is how many whole frames fit across the image: a 64-pixel strip of 16-pixel frames
	 * gives 4. A null image keeps the old sizes. Any loaded animation is dropped.
	 */
	public final void setStrip(Image img, int width, int height) {
		this.image = img;
		if (this.image != null) {
			this.frameWidth = width;
			this.frameHeight = height;
			this.frameCols = img.getWidth() / width;
		}

		this.isAnimated = false;
		this.frameCount = 0;
		this.regions = null;
		this.frameSequences = null;
	}

	public final void disableOffset(boolean enabled) {
		this.offsetEnabled = false;
	}

	public final void resetOffset(int value) {
		this.offset = 0;
	}

	public final Image getImage() {
		return this.image;
	}

	/**
	 * Reads big-endian ints: a region count and four ints per region, then a frame count, and for
	 * each frame a part count and four ints per part. On a read error the trace is printed and the
	 * arrays keep whatever was filled.
	 */
	public final void loadAnimation(Image img, String name) {
		InputStream in = this.getClass().getResourceAsStream(name + ".ani");
		DataInputStream data = new DataInputStream(in);
		this.isAnimated = true;
		this.image = img;

		try {
			this.frameCount = data.readInt();
			this.regions = new int[this.frameCount][4];

			int i;
			for (i = 0; i < this.frameCount; ++i) {
				this.regions[i][0] = data.readInt();
				this.regions[i][1] = data.readInt();
				this.regions[i][2] = data.readInt();
				this.regions[i][3] = data.readInt();
			}

			this.frameCols = data.readInt();
			this.frameSequences = new int[this.frameCols][];

			for (i = 0; i < this.frameCols; ++i) {
				int count = data.readInt();
				// Four slots per part plus one for the count, so 3 parts need 13 ints.
				this.frameSequences[i] = new int[(count << 2) + 1];
				this.frameSequences[i][0] = count;
				int pos = 0;

				for (int k = 0; k < count; ++k) {
					this.frameSequences[i][pos + 1] = data.readInt();
					this.frameSequences[i][pos + 2] = data.readInt();
					this.frameSequences[i][pos + 3] = data.readInt();
					this.frameSequences[i][pos + 4] = data.readInt();
					pos += 4;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				data.close();
			} catch (IOException e) {
			}
		}

	}

	public final void disableSequence(boolean enabled) {
		this.sequenced = false;
	}

	public final void disableReverse(boolean enabled) {
		this.reversed = false;
	}

	public final void setVisible(boolean shown) {
		this.visible = shown;
		this.drawEnabled = shown;
	}

	public final void setAnchorX(int value) {
		this.anchorX = value;
	}

	public final void setAnchorY(int value) {
		this.anchorY = value;
		// The draw origin's y is refreshed here, while drawX changes only on the next setPosition.
		this.drawY = this.y - this.frameHeight - this.anchorY;
	}

	/**
	 * Values are given for the unmirrored facing; while mirrored, left and right trade places. The
	 * bounds follow on the next setPosition.
	 */
	public final void setExtents(int leftExt, int rightExt, int topExt, int bottomExt) {
		this.topExtent = topExt;
		this.bottomExtent = bottomExt;
		if (this.mirrored) {
			this.leftExtent = rightExt;
			this.rightExtent = leftExt;
		} else {
			this.leftExtent = leftExt;
			this.rightExtent = rightExt;
		}

	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	/**
	 * y is the bottom of the frame: with y 100, frameHeight 32 and anchorY 0, the frame is drawn
	 * from row 68. The box spans x minus leftExtent to x plus rightExtent, and y minus topExtent
	 * to y plus bottomExtent.
	 */
	public final void setPosition(int newX, int newY) {
		this.x = newX;
		this.y = newY;
		this.drawX = this.x - this.anchorX;
		this.drawY = this.y - this.frameHeight - this.anchorY;
		this.left = this.x - this.leftExtent;
		this.right = this.x + this.rightExtent;
		this.top = this.y - this.topExtent;
		this.bottom = this.y + this.bottomExtent;
		if (this.sequenced) {
			for (int i = 0; i < this.screenX.length; ++i) {
				this.screenX[i] = this.baseX[i] + this.drawX;
				this.screenY[i] = this.baseY[i] + this.drawY;
			}

		}
	}

	/**
	 * Swaps extents and rebuilds the horizontal bounds only on an actual change, then brings the
	 * sequence and part frames into line. frameSeq must already be set, since mirrorFrames reads
	 * it.
	 */
	public final void setMirrored(boolean mirror) {
		if (this.mirrored != mirror) {
			this.mirrored = mirror;
			int swap = this.leftExtent;
			this.leftExtent = this.rightExtent;
			this.rightExtent = swap;
			this.left = this.x - this.leftExtent;
			this.right = this.x + this.rightExtent;
		}

		this.mirrorFrames();
		if (this.sequenced) {
			if (this.flipped != this.mirrored) {
				for (int i = 0; i < this.partFrames.length; ++i) {
					// Reflects each part frame within its limit, so frame 0 of 4 becomes 3.
					this.partFrames[i] = this.partLimits[i] - 1
							- this.partFrames[i];
				}

				this.flipped = !this.flipped;
			}

		}
	}

	public final void setDrawOffset(int value) {
		this.drawOffset = value;
	}

	/**
	 * Reflects every stored index within frameCols once per change of facing, so with 4 columns 1
	 * becomes 2. The flag stops a second call from flipping the indices back.
	 */
	private void mirrorFrames() {
		if (this.seqMirrored != this.mirrored) {
			for (int i = 0; i < this.frameSeq.length; ++i) {
				this.frameSeq[i] = (byte) (this.frameCols - 1 - this.frameSeq[i]);
			}

			this.seqMirrored = !this.seqMirrored;
		}

	}

	public final boolean isMirrored() {
		return this.mirrored;
	}

	public final void setOverlayOffset(int offsetX, int offsetY) {
		this.overlayX = offsetX;
		this.overlayY = offsetY;
	}

	/**
	 * Copies the sequence and restarts at its first entry. Because the copy is unflipped, it is
	 * mirrored at once if the sprite is mirrored.
	 */
	public final void setFrameSequence(byte[] sequence) {
		if (sequence != null) {
			this.frameSeq = new byte[sequence.length];
			System.arraycopy(sequence, 0, this.frameSeq, 0, sequence.length);
			this.seqIndex = 0;
			this.seqMirrored = false;
			this.mirrorFrames();
		}

	}

	public final void setHoldTicks(int ticks) {
		this.holdTicks = (byte) ticks;
		this.tickCounter = 0;
	}

	public final int getLastFrame() {
		return this.frameSeq.length - 1;
	}

	public final void reset() {
		this.setVisible(false);
		this.setStrip(null, 0, 0);
		this.partImages = null;
		this.overlayImage = null;
		this.hasOverlay = false;
	}

	/**
	 * With holdTicks 3 the index moves every third call and wraps to 0 after the last entry.
	 */
	public final void advanceFrame() {
		if (this.frameSeq != null && this.holdTicks != 0) {
			++this.tickCounter;
			if (this.holdTicks == this.tickCounter) {
				this.seqIndex = (this.seqIndex + 1) % this.frameSeq.length;
				this.tickCounter = 0;
			}
		}

	}

	public final int getLeft() {
		return this.left;
	}

	public final int getRight() {
		return this.right;
	}

	public final int halfWidth() {
		return (this.right - this.left) / 2;
	}

	public final int getTop() {
		return this.top;
	}

	public final int getBottom() {
		return this.bottom;
	}

	/**
	 * Inclusive box overlap, so touching edges count as a hit; only the other sprite's visibility
	 * is checked.
	 */
	public final boolean collidesWith(AnimatedSprite other) {
		return other.visible && other.left <= this.right && other.right >= this.left
				&& other.top <= this.bottom && other.bottom >= this.top;
	}

	/**
	 * Needs vertical overlap, then looks only ahead of the facing. Unmirrored, with x 50 and reach
	 * 20, the other needs left at most 70 and x at least 50. Mirrored, the same test runs to the
	 * left.
	 */
	public final boolean collidesWithReach(AnimatedSprite other, int reach) {
		if (other.visible && other.top <= this.bottom && other.bottom >= this.top) {
			return this.mirrored ? other.right >= this.x - reach
					&& other.x <= this.x : (other.left <= this.x + reach
					&& other.x >= this.x);
		} else {
			return false;
		}
	}

	private void drawFrames(Graphics g) {
		if (this.image != null && this.frameSeq != null) {
			if (this.isAnimated) {
				boolean flip;
				int frame;
				if (this.mirrored) {
					// frameSeq already holds flipped indices while mirrored, so this turns them
					// back into the sequence number that was set.
					frame = this.frameCols - 1 - this.frameSeq[this.seqIndex];
					flip = true;
				} else {
					frame = this.frameSeq[this.seqIndex];
					flip = false;
				}

				int pos = 0;

				for (int part = 0; part < this.frameSequences[frame][0]; ++part) {
					int region = this.frameSequences[frame][pos + 1];
					int transform = this.frameSequences[frame][pos + 4];
					int offsetX = this.frameSequences[frame][pos + 2];
					if (flip) {
						int regionSize = this.regions[region][2];
						// Each transform is swapped for its horizontally mirrored counterpart
						// among the Sprite transform constants. For the four that turn the region
						// a quarter, the drawn width is the region height.
						switch (transform) {
						case 0:
							transform = 2;
							break;
						case 1:
							transform = 3;
							break;
						case 2:
							transform = 0;
							break;
						case 3:
							transform = 1;
							break;
						case 4:
							transform = 5;
							regionSize = this.regions[region][3];
							break;
						case 5:
							transform = 4;
							regionSize = this.regions[region][3];
							break;
						case 6:
							transform = 7;
							regionSize = this.regions[region][3];
							break;
						case 7:
							transform = 6;
							regionSize = this.regions[region][3];
						}

						if (flip) {
							// Reflects the part about column x: a part at offset 3 with width 10
							// covers columns 3 to 12 and moves to -12 to -3.
							offsetX = 1 - (this.frameSequences[frame][pos + 2] + regionSize);
						}
					}

					g.drawRegion(this.image, this.regions[region][0],
							this.regions[region][1], this.regions[region][2],
							this.regions[region][3], transform, this.x + offsetX,
							this.y + this.frameSequences[frame][pos + 3], 0);
					pos += 4;
				}

			} else {
				int srcX = 0;
				if (this.mirrored) {
					if (this.offsetEnabled) {
						srcX = this.image.getWidth() - this.offset
								- this.frameWidth;
					}

					// Counts frames from the right end of the strip, and with the flipped index
					// this lands on the set frame. Without offset: 4 frames of 16 in a 64-pixel
					// strip, set frame 1 stored as 2, gives 64-16-32 = 16.
					srcX = this.image.getWidth() - this.frameWidth
							- this.frameSeq[this.seqIndex] * this.frameWidth
							- srcX;
					g.drawRegion(this.image, srcX, 0, this.frameWidth,
							this.frameHeight, Sprite.TRANS_MIRROR, this.drawX + this.drawOffset,
							this.drawY, 0);
				} else {
					if (this.offsetEnabled) {
						srcX = this.offset;
					}

					// The clip is the frame box, and shifting the whole strip left by frame times
					// width shows just that frame. Frame 2 of width 16 draws the image at drawX
					// minus 32.
					g.setClip(this.drawX, this.drawY, this.frameWidth,
							this.frameHeight);
					g.drawImage(this.image, this.drawX
							- this.frameSeq[this.seqIndex] * this.frameWidth
							- srcX, this.drawY, 0);
				}

			}
		}
	}

	private void drawParts(Graphics g) {
		if (this.partFrames != null) {
			for (int i = 0; i < this.partFrames.length; ++i) {
				if (this.active[i]) {
					if (this.mirrored) {
						// Uses the same right-end counting as the strip frames, with partFrames
						// already reflected by setMirrored.
						int srcX = this.partImages[i].getWidth()
								- this.partWidths[i] - this.partFrames[i]
								* this.partWidths[i];
						g.drawRegion(this.partImages[i], srcX, 0, this.partWidths[i],
								this.partHeights[i], Sprite.TRANS_MIRROR, this.screenX[i] + this.partOffsetX[i],
								this.screenY[i], 0);
					} else {
						g.setClip(this.screenX[i], this.screenY[i],
								this.partWidths[i], this.partHeights[i]);
						g.drawImage(this.partImages[i], this.screenX[i]
								- this.partFrames[i] * this.partWidths[i],
								this.screenY[i], 0);
					}
				}
			}

		}
	}

	/**
	 * The overlay is painted first so it sits behind the sprite; reversed puts the parts under the
	 * main frame.
	 */
	public final void draw(Graphics g) {
		if (this.hasOverlay) {
			g.drawImage(this.overlayImage, this.x + this.overlayX
					- this.anchorX, this.y + this.overlayY, 0);
		}

		if (this.drawEnabled) {
			if (this.sequenced) {
				if (!this.reversed) {
					this.drawFrames(g);
					this.drawParts(g);
				} else {
					this.drawParts(g);
					this.drawFrames(g);
				}
			} else {
				this.drawFrames(g);
			}

			// Restores a full-size clip so later drawing is not confined to the last frame's box.
			g.setClip(0, 0, 240, 320);
		}

	}
}
