import javax.microedition.lcdui.Graphics;

/**
 * One ball. x and y are its centre and radius its half size, in 8.8 fixed point. power is the span
 * of the four collision probes (the ball's box); 2048 and 2049 are the big balls, and 2049 passes
 * through the tiles it breaks. dx and dy move the ball per frame, which move() takes in two halves.
 * left and top are the pixel corner of the last draw, so Level.draw can erase it.
 */
class Ball {

	int x;
	int y;
	int radius;
	int power;
	int dx;
	int dy;
	int speed;
	int score;
	int left;
	int top;
	boolean silent;
	boolean caught;
	boolean hitFlag;

	/**
	 * Starts a normal ball at (x, y) moving up at speed, with dx as its sideways part.
	 */
	void launch(int x, int y, int dx, int speed) {
		this.x = x;
		this.y = y;
		this.speed = speed;
		radius = 512;
		power = 1024;
		score = 0;
		silent = false;
		caught = false;
		hitFlag = false;
		this.dy = 0;
		bounce(dx, 0, true);
	}

	/**
	 * One half-step. The side walls are at 10 px and 118 px and the top wall at 15 px; a ball that
	 * reaches a wall is put back against it and turned away from it.
	 */
	void move() {
		x += dx / 2;
		y += dy / 2;
		if (x - radius < 2560) {
			x = 2560 + radius;
			dx = Math.abs(dx);
		} else if (x + radius > 30208) {
			x = 30208 - radius;
			dx = -Math.abs(dx);
		}
		if (y - radius < 3840) {
			y = 3840 + radius;
			dy = Math.abs(dy);
		}
	}

	/**
	 * Reflects off what the probes found (edgeMask bits: 8 top-left, 4 top-right, 2 bottom-left,
	 * 1 bottom-right). A whole side turns the ball away from that side. A single corner turns it on
	 * the axis it crosses a cellW by cellH cell sooner. Two opposite corners send it back. All four
	 * change nothing, so a ball that breaks through keeps going.
	 */
	void bounce(int edgeMask, int cellW, int cellH) {
		boolean top = (edgeMask & 12) == 12;
		boolean bottom = (edgeMask & 3) == 3;
		boolean left = (edgeMask & 10) == 10;
		boolean right = (edgeMask & 5) == 5;
		if (top || bottom || left || right) {
			if (top && !bottom) {
				dy = Math.abs(dy);
			}
			if (bottom && !top) {
				dy = -Math.abs(dy);
			}
			if (left && !right) {
				dx = Math.abs(dx);
			}
			if (right && !left) {
				dx = -Math.abs(dx);
			}
		} else if (edgeMask == 8 || edgeMask == 4 || edgeMask == 2 || edgeMask == 1) {
			if (Math.abs(dy) * cellW >= Math.abs(dx) * cellH) {
				dy = edgeMask >= 4 ? Math.abs(dy) : -Math.abs(dy);
			} else {
				dx = edgeMask == 8 || edgeMask == 2 ? Math.abs(dx) : -Math.abs(dx);
			}
		} else {
			dx = -dx;
			dy = -dy;
		}
	}

	/**
	 * Sends the ball up (or down) at its speed with newDx + spin as the sideways part, kept under
	 * 7/8 of the speed. A ball already moving that way does not bounce, and false is returned.
	 */
	boolean bounce(int newDx, int spin, boolean up) {
		if (up ? dy < 0 : dy > 0) {
			return false;
		}
		int max = speed * 7 / 8;
		dx = Math.max(-max, Math.min(max, newDx + spin));
		dy = BlockBreakerCanvas.sqrt(speed * speed - dx * dx);
		if (up) {
			dy = -dy;
		}
		return true;
	}

	/**
	 * Rescales dx and dy so that the ball moves at speed.
	 */
	void speedRefresh() {
		int length = BlockBreakerCanvas.sqrt(dx * dx + dy * dy);
		if (length > 0) {
			dx = dx * speed / length;
			dy = dy * speed / length;
		}
	}

	void copyFrom(Ball ball) {
		x = ball.x;
		y = ball.y;
		radius = ball.radius;
		power = ball.power;
		dx = ball.dx;
		dy = ball.dy;
		speed = ball.speed;
		score = ball.score;
		left = ball.left;
		top = ball.top;
		silent = ball.silent;
		caught = ball.caught;
		hitFlag = ball.hitFlag;
	}

	/**
	 * Edges that only touch do not overlap.
	 */
	boolean overlaps(Paddle paddle) {
		return x + radius > paddle.getLeft() && x - radius < paddle.getRight()
				&& y + radius > paddle.getTop() && y - radius < paddle.getBottom();
	}

	/**
	 * Sequence 0 of the ball sheet is the normal ball, 1 and 2 the big balls 2048 and 2049.
	 */
	void draw(Graphics g) {
		left = (x - radius) >> 8;
		top = (y - radius) >> 8;
		SpriteSheet.screen = g;
		BlockBreakerCanvas.ballSprite.setCurrent(power == 2049 ? 2 : power >= 2048 ? 1 : 0, 0);
		// drawFrame draws one pixel lower than it is told.
		BlockBreakerCanvas.ballSprite.drawFrame(0, left, top - 1, 0);
	}
}
