/**
 * Positions use fixed point with 8 fractional bits, so fallSpeed 512 moves 2 pixels per update.
 */
class Block {

	int type;
	int x;
	int originX;
	int y;
	int fallSpeed = 1*256*2;
	AnimatedSprite sprite;
	
	Block(SpriteSheet sheet) {
		sprite = new AnimatedSprite(sheet);
	}
	
	void update(boolean fall) {
		if (fall) {
			y += fallSpeed;
		}
		int ny = sprite.getHeight();
		if ((y >> 8) < 130-ny) {
			sprite.setPosition(x, y);
			sprite.drawClipped(-1, 0, 0, true);
		}
	}
	
	/**
	 * Edges that only touch do not overlap. The brick is 768 tall, which is 3 pixels at this
	 * scale.
	 */
	public boolean overlaps(Paddle brick) {
			int left = Math.max(x, brick.getLeft());
			int top = Math.max(y, brick.getTop());
			int right = Math.min(x+(sprite.getWidth()<<8), brick.getRight());
			int bottom = Math.min(y+(sprite.getHeight()<<8), brick.getTop()+3*64*4);
			if (left >= right)
				return false;
			if (top >= bottom)
				return false;
			else {
				return true;
		}
	}
}
