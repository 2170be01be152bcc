import javax.microedition.lcdui.Graphics;

/**
 * The player's paddle. posX is its centre and posY its top in 8.8 fixed point, and width is
 * stepOffsets[sizeIndex] pixels. flags and direction are two flag words that addFlag sets
 * together: 1 normal, 2 magnet, 8 power hits, 16 laser, 8192 out after a lost life, 16384 no
 * power hits; the other bits mark the size changes made by growPaddle and shrinkPaddle. The four
 * shot arrays hold one pair of laser shots per slot, and a Y of -1 marks a free slot.
 */
class Paddle {

	static boolean powerNotice;
	static boolean fire;
	static int powerTimer;
	static boolean noPowerHits;
	static int[] leftX;
	static int[] leftY;
	static int[] rightX;
	static int[] rightY;

	int posX = 16384;
	int posY = 29952;
	int sizeIndex = 2;
	int width;
	int flags = 1;
	int direction = 1;
	int timer;
	int facing;
	Ball heldBall;
	int mode;
	int recoil;
	boolean hitFlag;
	boolean magnetic;
	boolean powerFresh;
	int x;
	int y;
	private boolean moved;

	Paddle() {
		width = BlockBreakerCanvas.stepOffsets[sizeIndex] << 8;
	}

	int getLeft() {
		return posX - width / 2;
	}

	int getRight() {
		return posX + width / 2;
	}

	int getTop() {
		return posY;
	}

	/**
	 * The paddle is hit 768 deep, 3 pixels.
	 */
	int getBottom() {
		return posY + 768;
	}

	void addFlag(int flag) {
		flags |= flag;
		direction |= flag;
		if (flag == 8192) {
			timer = 20;
		}
	}

	/**
	 * Each frame the key is held in the same direction takes the next larger of stepSizes, and
	 * facing keeps the signed step. The paddle stops at the walls at 10 px and 118 px, and a
	 * paddle already past a wall does not move.
	 */
	void move(boolean right) {
		int k = 0;
		if (facing != 0 && facing > 0 == right) {
			while (k < 4 && BlockBreakerCanvas.stepSizes[k] <= Math.abs(facing)) {
				k++;
			}
		}
		facing = right ? BlockBreakerCanvas.stepSizes[k] : -BlockBreakerCanvas.stepSizes[k];
		moved = true;
		int limit = right ? 30208 - width / 2 : 2560 + width / 2;
		if (right ? posX < limit : posX > limit) {
			posX += facing;
			if (right ? posX > limit : posX < limit) {
				posX = limit;
			}
		}
	}

	/**
	 * A fire press. With the laser, a pair of shots leaves both ends of the paddle from the first
	 * free slot.
	 */
	void fireLaser() {
		if ((flags & 16) == 0) {
			return;
		}
		for (int i = 0; i < 4; i++) {
			if (leftY[i] < 0 && rightY[i] < 0) {
				leftX[i] = getLeft() + 512;
				rightX[i] = getRight() - 512;
				leftY[i] = posY;
				rightY[i] = posY;
				return;
			}
		}
	}

	/**
	 * Sends the held ball up, its offset from the centre and the paddle's movement setting its
	 * sideways part.
	 */
	void release() {
		heldBall.dy = 0;
		heldBall.bounce(heldBall.dx, facing >> 1, true);
		heldBall = null;
	}

	/**
	 * Once a frame in play: facing drops to 0 when the paddle did not move, the held ball rides on
	 * the paddle, the power and out timers run, and the laser shots move up.
	 */
	void update() {
		if (!moved) {
			facing = 0;
		}
		moved = false;
		if (recoil < 0) {
			recoil++;
		}
		width = BlockBreakerCanvas.stepOffsets[sizeIndex] << 8;
		if ((flags & 8192) != 0) {
			if (timer > 0) {
				timer--;
			}
			// Rises back from where state 51 sank it.
			posY = Math.max(29952, posY - 384);
		} else {
			posX = Math.max(2560 + width / 2, Math.min(30208 - width / 2, posX));
		}
		if (heldBall != null) {
			heldBall.x = posX + heldBall.dx;
			heldBall.y = posY - heldBall.radius;
		}
		if (powerFresh) {
			powerTimer = 300;
			powerFresh = false;
		}
		if ((flags & 8) == 0) {
			powerTimer = 0;
		} else if (powerTimer > 0 && --powerTimer == 0) {
			flags &= ~8;
			direction &= ~8;
		}
		noPowerHits = (flags & 16384) != 0;
		for (int i = 0; i < 4; i++) {
			leftY[i] = moveShot(leftX[i], leftY[i]);
			rightY[i] = moveShot(rightX[i], rightY[i]);
		}
	}

	/**
	 * A shot moves 4 px up. It ends at the top wall, or on the first tile it meets, which it hits
	 * from below. Returns its new y, or -1 once it has ended.
	 */
	private static int moveShot(int shotX, int shotY) {
		if (shotY < 0) {
			return shotY;
		}
		shotY -= 1024;
		int col = (shotX - 2560) / 2560;
		int row = (shotY - 3840) / 1280;
		if (shotY < 3840) {
			return -1;
		}
		if (BlockBreakerCanvas.level.tileAt(col, row) != 0) {
			BlockBreakerCanvas.level.applyTile(col, row, false, 2, false, false);
			return -1;
		}
		return shotY;
	}

	/**
	 * Draws the paddle at its size, one pixel lower while it recoils, and records where. The
	 * first paddle also draws the laser shots, which all paddles share.
	 */
	void draw(Graphics g, boolean second) {
		SpriteSheet sheet = BlockBreakerCanvas.getSheet(28);
		x = getLeft() >> 8;
		y = (posY >> 8) + (recoil < 0 ? 1 : 0);
		SpriteSheet.screen = g;
		sheet.setCurrent(sizeIndex, 0);
		// drawFrame draws one pixel lower than it is told.
		sheet.drawFrame(0, x, y - 1, 0);
		if (!second) {
			g.setColor(16777215);
			for (int i = 0; i < 4; i++) {
				if (leftY[i] >> 8 > 15) {
					g.fillRect(leftX[i] >> 8, leftY[i] >> 8, 1, 4);
				}
				if (rightY[i] >> 8 > 15) {
					g.fillRect(rightX[i] >> 8, rightY[i] >> 8, 1, 4);
				}
			}
		}
	}
}
