/**
 * A falling block whose x and y are in 1/256 pixels. update adds fallSpeed (512, two pixels) when
 * asked, and draws clipped only while its top is above 130 minus the sprite height. overlaps
 * intersects its box, with the sprite size times 256, against the paddle's bounds.
 */
class Block {

	int type;
	int x;
	int originX;
	int y;
	int fallSpeed = 512;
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
	 * Edges that only touch do not overlap.
	 */
	public boolean overlaps(Paddle paddle) {
			int left = Math.max(x, paddle.getLeft());
			int top = Math.max(y, paddle.getTop());
			int right = Math.min(x+(sprite.getWidth()<<8), paddle.getRight());
			int bottom = Math.min(y+(sprite.getHeight()<<8), paddle.getBottom());
			if (left >= right)
				return false;
			if (top >= bottom)
				return false;
			else {
				return true;
		}
	}
}
