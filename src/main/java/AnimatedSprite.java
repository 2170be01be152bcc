/**
 * Plays one sequence of a SpriteSheet. Positions carry 8 fractional bits, so posX >> 8 gives
 * pixels. Each advance adds speed to frameTimer until it reaches the current step's duration, then
 * moves to the next step. A zero duration holds the step, and passing the last step wraps to 0 and
 * sets finished; a looping sprite that has finished is no longer drawn. setSequence resets timer,
 * step and finished only when the sequence changes. Every path calls setCurrent on the sheet
 * before drawing, because the sheet reads a shared static current step; frameRecord keeps the step
 * that getWidth and getHeight measure, and drawClipped first clips to a fixed rectangle.
 */
class AnimatedSprite {

	SpriteSheet sheet;
	int posX;
	int posY;
	int speed;
	int sequence;
	int frame;
	int frameTimer;
	int frameRecord;
	int scale;
	boolean finished;
	boolean loop;
	static int frameDuration;

	AnimatedSprite(SpriteSheet spriteSheet) {
		sheet = spriteSheet;
		speed = 1;
		scale = 1;
		loop = false;
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	void setSequence(int anim) {
		if (anim != sequence) {
			frameTimer = 0;
			frame = 0;
			finished = false;
		}
		sequence = anim;
		frameRecord = frame;
	}

	void advance(boolean forward) {
		sheet.setCurrent(sequence, frame);
		frameRecord = SpriteSheet.currentFrame;

		if (!forward) {
			return;
		}


		frameDuration = sheet.frameData[(sheet.sequences[(sequence * 2) + 1] + frame) * 4 + 1];
		if (frameDuration == 0) {
			return;
		}
		frameTimer += speed;
		if (frameTimer < frameDuration) {
			return;
		}
		frameTimer = 0;
		if (++frame < sheet.sequences[sequence * 2]) {

			 sheet.setCurrent(sequence, frame);

			frameRecord = SpriteSheet.currentFrame;
			return;
		}
		//finished all frames -- restart
		frame = 0;
		finished = true;
		sheet.setCurrent(sequence, frame);
		frameRecord = SpriteSheet.currentFrame;
	}

	/**
	 * The size of the sheet frame that step frameRecord of the sequence shows.
	 */
	int getWidth() {
		return (sheet.metrics[(sheet.frameData[(sheet.sequences[sequence * 2 + 1] + frameRecord) * 4] & 0xff) * 6] & 0xff);
	}

	int getHeight() {
		return (sheet.metrics[(sheet.frameData[(sheet.sequences[sequence * 2 + 1] + frameRecord) * 4] & 0xff) * 6 + 1] & 0xff);
	}

	void drawClipped(int originX, int originY, int frameOffset, boolean advanceAnim) {
		if (advanceAnim) {
			advance(advanceAnim);
		} else {
			sheet.setCurrent(sequence, frame);
		}
		if (loop && finished) {
			return;
		}
		int x = posX >> 8;
		int y = posY >> 8;
      SpriteSheet.screen.setClip(10, 15, 108, 115);
      sheet.drawFrame(frame, scale * x - originX, y - originY, frameOffset);

	}

	void draw(int originX, int originY, int frameOffset, boolean advanceAnim) {
		if (advanceAnim) {
			advance(advanceAnim);
		} else {
			sheet.setCurrent(sequence, frame);
		}
		if (loop && finished) {
			return;
		}
		int x = posX >> 8;
		int y = posY >> 8;
      sheet.drawFrame(frame, scale * x - originX, y - originY, frameOffset);
	}
}
