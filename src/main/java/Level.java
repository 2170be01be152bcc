/*
 * Holds one level's brick grid and does the game's work on it: loading the tile and object layers,
 * testing balls against cells and rectangles, applying each tile type's hit rule, and repainting
 * changed cells. loadLevel fills tiles and objects, and collideWithTiles samples four probe points
 * of a ball and calls applyTile once per distinct cell hit. applyTile may start a chain through
 * the byte queue, which processQueue drains one batch per call. It may also start a blast that
 * expandBlast grows, or claim a slot that updateTimers and cycleTile step. Changes set dirty, and
 * draw then repaints only cells whose type differs from cachedTiles, into both the screen and the
 * background image, recounting remaining and total. Much of the state is static and shared with
 * BlockBreakerCanvas, Paddle and Ball.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Level {
	  /**
	   * Remaining hits per cell, indexed [x][y] in grid coordinates; loadLevel gives only type-4
	   * cells a nonzero start (25).
	   */
	  static byte  [] [] hitPoints;
	  /**
	   * Grid position in cell units; absolute cell coordinates, as used by the queue, tileAt and
	   * applyTile, are grid indices plus this origin.
	   */
	  static int   originX, originY;
	  static int   width, height;
	  static int   variant;
	  /**
	   * Set by draw when at least one type-19 cell exists and no type-18 cell is left; cleared by
	   * pulseObjects once it has removed the 19s.
	   */
	  static boolean allClear;
	  /**
	   * Set by changes to tiles; draw rescans the grid only when it is set (or on a rebuild) and
	   * clears it afterwards.
	   */
	  static boolean dirty;
	  /**
	   * Recounted by draw: remaining leaves out types 4, 16 and 17, while total in the dirty pass
	   * counts every non-empty cell.
	   */
	  static int  remaining;
	  static int  total;
	  /**
	   * Call counter for pulseObjects, reset by loadLevel and by pulseObjects itself on its
	   * eighteenth call.
	   */
	  static int  tick;
	  /**
	   * Backdrop plus painted tiles; draw erases moving sprites by copying clipped areas of it
	   * back to the screen, and paints tile changes into it through its own Graphics.
	   */
	  Image background;

	  static SpriteSheet tileSheet;
	  static AnimatedSprite tileSprite;
	  /**
	   * Copy of the backdrop under the grid, taken before any tile is painted, width*10 by
	   * height*5+1 pixels; draw copies cells from it to erase emptied ones. Setting it to null
	   * forces a rebuild.
	   */
	  Image levelImage;
	  byte  [] queue;
	  /**
	   * queueHead and queueTail are ring indices 0..255, and the queue is empty when they are
	   * equal. cooldown counts draw calls left before a type-29 tile can act again.
	   */
	  static int   queueHead, queueTail, cooldown;
	  /**
	   * Last type drawn per cell; draw compares it with tiles to find the cells to repaint.
	   */
	  byte  [] [] cachedTiles;
	  /**
	   * edgeMask is scratch from the last collision test: 8 top-left, 4 top-right, 2 bottom-left,
	   * 1 bottom-right probe inside. blastKind is -1 when no blast runs; blastX and blastY are the
	   * blast centre in grid coordinates and blastRadius its current reach.
	   */
	  static byte   edgeMask, blastKind, blastRadius, blastX, blastY;
	  /**
	   * Per-probe scratch for collideWithTiles, in the order of the edgeMask bits: absolute
	   * column, row and the tile type found there.
	   */
	  int[]   tileCol = {0, 0, 0, 0};
	  int[]   tileRow = {0, 0, 0, 0};
	  byte[]  tileHit = {0, 0, 0, 0};

	  /**
	   * loadLevel counts nonzero tiles plus nonzero objects here; a draw rebuild recounts only
	   * tiles other than types 0, 4, 16 and 17.
	   */
	  static int tileCount = 0;

	  /**
	   * Both layers are [x][y] in grid coordinates. tiles holds brick types; objects holds the
	   * code spawnPickup gets when the cell breaks, and in the 30..89 range what a blast turns the
	   * cell into.
	   */
	  byte  [] [] tiles, objects;
	  /**
	   * Up to 20 cycling cells (types 25..27): slots[i] holds the grid x and y, and slotTimers[i]
	   * holds the ticks since the hit, or -1 when the slot is free.
	   */
	  int  [] [] slots;
	  int[]   slotTimers;
	  static boolean hasSpecial;

	  Level()
	  {
	    // The tile sheet and its sprite are static and loaded only on the first construction, so
	    // later Level objects share them.
	    if (tileSheet == null) {
	      tileSheet = BlockBreakerCanvas.getSheet(22);
	      tileSprite = new AnimatedSprite(tileSheet);
	    }
	    // 256 ring positions plus room for an entry starting at index 255 to store its y and
	    // countdown at 256 and 257 without masking.
	    queue = new byte[259];
	  }

	  /**
	   * Resets per-level state and reads the level record; the image cache and the counts are
	   * built later by draw, because levelImage is nulled here.
	   */
	  void loadLevel(int level)
	  {
	    // Clears the four left and right paddle shot heights; draw only repaints shots whose
	    // height is positive.
	    for (int i = 0; i < 4; i++)
	      Paddle.leftY[i] = Paddle.rightY[i] = -1;
	    // Holds 1 until the rebuild in draw recounts it.
	    remaining = 1;
	    blastKind = -1;
	    hasSpecial = false;
	    allClear = false;
	    tick = 0;
	    levelImage = null;
	    System.gc();
	    // Fresh slot arrays, with every timer set to -1 below, so no cycling cell carries over
	    // from the previous level.
	    slots = new int [20][2];
	    slotTimers = new int [20];
	    BlockBreakerCanvas.pulsePeriod = 100;

	    for (int i = 0; i < 20; i++)
	      slotTimers[i] = -1;

	    try {
	      BlockBreakerCanvas.resourceStream = BlockBreakerCanvas.loader.getClass().getResourceAsStream("/levels.dat");
	      // File layout: two bytes, then four bytes per level, then level records found at
	      // levelOffsets[level] past that table. A record is a five-byte header (origin x, origin
	      // y, width, height, variant), then width*height tile bytes, then width*height object
	      // bytes, both row-major. Example: with 10 levels and an offset of 300, 2 + 40 + 300 =
	      // 342 bytes are skipped.
	      BlockBreakerCanvas.resourceStream.skip(2 + BlockBreakerCanvas.levelCount * 4 + BlockBreakerCanvas.levelOffsets[level]);
	      byte[] header = new byte[5];
	      BlockBreakerCanvas.resourceStream.read(header);
	      originX = header[0] & 0xFF;
	      originY = header[1] & 0xFF;
	      width   = header[2] & 0xFF;
	      height  = header[3] & 0xFF;
	      variant = header[4] & 0xFF;

	      byte[] cells = new byte[width * height];
	      BlockBreakerCanvas.resourceStream.read(cells);
	      tiles = new byte [width][height];
	      hitPoints = new byte [width][height];
	      tileCount = 0;

	      for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	          // Rows are stored one after another, so cell (x, y) of a width-11 grid is byte x +
	          // 11y.
	          tiles[x][y] = cells[x + y * width];
	          if (tiles[x][y] != 0)
	            tileCount++;

	          if (tiles[x][y] == 4)
	            hitPoints[x][y] = 25;
	          else hitPoints[x][y] = 0;
	        }
	      }
	      // The same buffer is reused for the object layer, which has the same size and order.
	      BlockBreakerCanvas.resourceStream.read(cells);
	      objects = new byte [width][height];

	      for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	          objects[x][y] = cells[x + y * width];

	          if (objects[x][y] != 0)
	            tileCount++;

	          // Each object 21 lowers pulsePeriod by 10 while it is above 20, so from 100 it reaches
	          // 20 after eight.
	          if (objects[x][y] == 21) {
	            hasSpecial = true;
	            if (BlockBreakerCanvas.pulsePeriod > 20)
	              BlockBreakerCanvas.pulsePeriod -= 10;
	          }
	        }
	      }
	      BlockBreakerCanvas.resourceStream.close();
	    } catch (Exception e) {}

	    System.gc();
	  }

	  /**
	   * Takes absolute coordinates and enqueues every non-empty cell other than type 4 in the
	   * (2*radius+1)-square around them, clipped to the grid. It returns true if enqueue accepted
	   * at least one. The centre is included, so it is rejected while it is itself pending.
	   * Example: radius 1 at a grid corner tests only the 4 cells inside the grid.
	   */
	  boolean queueAround(int startX, int startY, int radius)
	  {
	    boolean added = false;
	    int    orgX = startX - originX;
	    int    orgY = startY - originY;

	    for (int dy = -radius; dy <= radius; dy++)
	      for (int dx = -radius; dx <= radius; dx++)
	        if (orgX + dx >= 0 && orgX + dx < width && orgY + dy >= 0 && orgY + dy < height)
	          if (tiles[orgX + dx][orgY + dy] != 0 && tiles[orgX + dx][orgY + dy] != 4)
	            added |= enqueue(orgX + dx + originX, orgY + dy + originY);

	    return added;
	  }

	  /**
	   * Queue entries are three bytes (x, y, countdown) in absolute coordinates, kept in a
	   * 256-position ring with indices masked by 0xFF. Because 256 is not a multiple of 3, entries
	   * land on different offsets each lap; only an entry's start is masked, so its y and countdown
	   * may sit at 256 and 257. An x of -1 is a batch terminator and is always
	   * appended. Any other cell already pending between head and tail is rejected, so a cell is
	   * destroyed once per batch. Coordinates must fit a signed byte (0..127) to survive the cast.
	   */
	  boolean enqueue(int x, int y)
	  {
	    // Duplicate scan, skipped for terminators and when the queue is empty. It walks entry
	    // starts from head to tail; in the wrapped case the bound 255 + tail covers head..255 and
	    // then, after masking, 0 up to the tail.
	    if (x != -1 && queueHead != queueTail)
	      if (queueHead < queueTail) {
	        for (int i = queueHead; i < queueTail; i += 3)
	          if (queue [i] == x && queue [i + 1] == y)
	            return false;
	      } else for (int i = queueHead; i <= 255 + queueTail; i += 3)
	        if (queue [i & 0xFF] == x && queue [(i & 0xFF) + 1] == y)
	          return false;

	    // Countdown 2 marks the entry as fresh; processQueue destroys a cell only when it finds
	    // this value.
	    queue [queueTail] = (byte)x;
	    queue [queueTail + 1] = (byte)y;
	    queue [queueTail + 2] = 2;
	    // Advances by one entry, wrapping at 256; e.g. a tail of 255 becomes 258 & 0xFF = 2.
	    queueTail = queueTail + 3 & 0xFF;
	    return true;
	  }

	  /**
	   * Drains one batch: every entry from head up to the next terminator. Each fresh entry's cell
	   * is emptied, its pickup spawned, a burst effect added and 150 money paid; type-3 cells also
	   * enqueue their neighbours behind the terminator. Head then jumps past the terminator, and a
	   * new terminator closes the new batch, so each call spreads a chain one ring further.
	   * Example: a hit on type 3 at (5,5) queues it; the next call clears it and queues a type-1
	   * neighbour (6,5); the call after clears (6,5), adds nothing, and head meets tail.
	   */
	  void processQueue()
	  {
	    int     index = queueHead;
	    boolean added = false;

	    // The x byte is signed, so a stored terminator compares equal to -1 and ends the batch.
	    for (; queue [index] != -1; index = index + 3 & 0xFF) {
	      if (queue [index + 2] == 2) {
	        byte qX = queue[index];
	        byte qY = queue[index+1];
	        // Each type-3 cell in the 3x3 block, itself included, calls queueAround on the same
	        // centre; only the first call can add anything, since enqueue rejects pending cells.
	        // The chain thus takes every non-empty, non-4 neighbour of a type-3 cell but only
	        // spreads on through further type-3 cells.
	        if (tiles[qX - originX][qY - originY] == 3) {
	          for (int i = -1; i <= 1; i++)
	            for (int j = -1; j <= 1; j++)
	              if (qX + j - originX >= 0 && qX + j - originX < width && qY + i - originY >= 0 && qY + i - originY < height)
	                if (tiles[qX + j - originX][qY + i - originY] == 3)
	                  added |= queueAround(qX, qY, 1);
	        }
	        // Chain-destroyed types 20..22 start a blast of kind 0..2 here; type 24 is not in this
	        // list.
	        if (tiles[qX - originX][qY - originY] == 20
	          || tiles[qX - originX][qY - originY] == 21
	          || tiles[qX - originX][qY - originY] == 22) {
	          blastKind = (byte)(tiles[qX - originX][qY - originY] - 20);
	          blastX = (byte)(qX - originX);
	          blastY = (byte)(qY - originY);
	          blastRadius = 1;
	        }
	        tiles[qX - originX][qY - originY] = 0;
	        dirty = true;
	        // Positions are 8.8 fixed point: a cell is 2560 (10 px) wide and 1280 (5 px) tall, and
	        // the playfield starts 2560 and 3840 (10 and 15 px) in. The pickup starts at the
	        // cell's horizontal centre and bottom edge.
	        BlockBreakerCanvas.spawnPickup(objects[qX - originX][qY - originY], qX * 2560 + 2560 + 1280,
	          (qY + 1) * 1280 + 3840);
	        AnimatedSprite s = new AnimatedSprite(BlockBreakerCanvas.effectSprites[5]);
	        s.setPosition(qX * 2560 + 2560, qY * 1280 + 3840);
	        BlockBreakerCanvas.addEffect(s);
	        BlockBreakerCanvas.money += 150;
	        objects[qX - originX][qY - originY] = 0;
	      }
	      queue [index + 2]--;
	    }

	    // Head moves to the entry after the terminator; if nothing was added that is the tail, so
	    // the queue becomes empty.
	    queueHead = index + 3 & 0xFF;

	    if (added)
	      enqueue(-1, -1);
	  }

	  /**
	   * Absolute cell coordinates in, tile type out; anything outside the grid reads as empty (0).
	   */
	  byte tileAt(int x, int y)
	  {
	    int tx = x - originX;
	    int ty = y - originY;

	    if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
	      return tiles[tx][ty];
	    } else
	      return 0;
	  }

	  /**
	   * Restarts the shared ball effect at absolute cell (x, y). If its previous run has not
	   * finished, the box of its current frame is first repainted from the background, so its last
	   * frame does not stay on screen.
	   */
	  void flashTile(int x, int y)
	  {
	    if (!BlockBreakerCanvas.ballEffect.finished) {
	      AnimatedSprite flash = BlockBreakerCanvas.ballEffect;

	      if (flash.sheet.sequences.length != 0) {
	        // Maps the current frame to its image index and then to that image's six-entry record
	        // in metrics; the first four values serve as width, height and the x and y anchor
	        // offsets.
	        int t = (flash.sheet.frameData[(flash.sheet.sequences[1 + flash.sequence * 2] + flash.frame) * 4] & 0xFF) * 6 & 0xFFF;
	        SpriteSheet.screen.setClip(BlockBreakerCanvas.ballEffect.scale * (BlockBreakerCanvas.ballEffect.posX >> 8) - flash.sheet.metrics[t + 2], (BlockBreakerCanvas.ballEffect.posY >> 8) - flash.sheet.metrics[t + 3], flash.sheet.metrics[t] + 1, flash.sheet.metrics[t + 1] + 1);
	        SpriteSheet.screen.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
	        SpriteSheet.screen.setClip(0, 0, 128, 143);
	      }
	    }

	    // The position is the cell's top-left corner in 8.8 pixels, the same origin as the burst
	    // effects in processQueue.
	    BlockBreakerCanvas.ballEffect.setSequence(0);
	    BlockBreakerCanvas.ballEffect.setPosition(x * 2560 + 2560, y * 1280 + 3840);
	    SpriteSheet.screen.setClip(7, 0, 114, 143);
	    BlockBreakerCanvas.ballEffect.drawClipped(-1, 0, 0, true);
	    BlockBreakerCanvas.ballEffect.loop = true;
	    BlockBreakerCanvas.ballEffect.finished = false;
	  }

	  /**
	   * Takes absolute coordinates. The return value is added to ball.score: 1 per cell destroyed
	   * or damaged in the one-hit and two-hit groups and for type 3, and 4 per hit on type 4 and
	   * per deflected directional hit. dir is a quadrant() value. silent suppresses the effects
	   * of types 28 and 29.
	   */
	  int applyTile(int x, int y, boolean primary, int dir, boolean silent, boolean byBall)
	  {
	    int points = 0;

	    // A ball's hit also counts as primary when balls[0].power is at least 2048 (8 px) or
	    // powerTimer is running, unless Paddle.noPowerHits is set.
	    if (byBall)
	      primary = primary || (BlockBreakerCanvas.balls[0].power >= 2048 || Paddle.powerTimer > 0) && !Paddle.noPowerHits;

	    // Cells are indexed as [x - originX][y - originY] with no range check, so x and y must lie
	    // inside the grid; collideWithTiles only passes cells that tileAt found non-empty.
	    switch (tiles[x - originX][y - originY]) {
	    // Type 6 pays 600 and falls through to the one-hit group, which adds 300 more, so it
	    // yields 900 in all.
	    case 6:
	      BlockBreakerCanvas.money += 600;

	    case 1:
	    case 9:
	    case 16:
	    case 17:
	      // placeRandomTile runs while this cell still holds 16, so the new 16 never lands on it.
	      // Types 16 and 17 pay 15, types 1 and 9 pay 300.
	      if (tiles[x - originX][y - originY] == 16) {
	        placeRandomTile(16);
	        BlockBreakerCanvas.money += 15;
	      } else
	        if (tiles[x - originX][y - originY] == 17)
	          BlockBreakerCanvas.money += 15;
	        else BlockBreakerCanvas.money += 300;

	      BlockBreakerCanvas.spawnPickup(objects[x - originX][y - originY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
	      tiles[x - originX][y - originY] = 0;
	      objects[x - originX][y - originY] = 0;
	      dirty = true;
	      flashTile(x, y);
	      points++;
	      break;

	    case 2:
	    case 11:
	    case 23:
	      // Two-hit group: a primary hit destroys the cell, paying 600 for type 2 and 900 for 11
	      // or 23. Otherwise the cell steps down, 23 to 11 and 2 or 11 to 6, and type 6 breaks on
	      // its next hit; a type-23 cell therefore falls in three non-primary hits and a type-2
	      // cell in two.
	      if (primary) {
	        if (tiles[x - originX][y - originY] == 2)
	          BlockBreakerCanvas.money += 600;
	        else
	          BlockBreakerCanvas.money += 900;

	        BlockBreakerCanvas.spawnPickup(objects[x - originX][y - originY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
	        objects[x - originX][y - originY] = 0;
	        tiles[x - originX][y - originY] = 0;
	        dirty = true;
	        flashTile(x, y);
	        points++;
	        break;
	      } else if (tiles[x - originX][y - originY] == 23)
	        tiles[x - originX][y - originY] = 11;
	      else
	        tiles[x - originX][y - originY] = 6;

	      dirty = true;
	      points++;
	      break;

	    // The cell is not cleared here. It and a terminator are queued, and processQueue clears it
	    // and spreads the chain on its next call.
	    case 3:
	      enqueue(x, y);
	      enqueue(-1, -1);
	      points++;
	      break;

	    // hitPoints starts at 25 for type 4 (see loadLevel). The tile breaks on a primary hit or,
	    // when hardMode is off, once hitPoints reaches 0.
	    case 4:
	      // Example in normal mode: 25 non-primary hits take hitPoints from 25 to 0 and the 25th
	      // breaks the cell; each earlier hit only adds a sequence-6 effect. Every hit scores 4
	      // and plays sound 7.
	      points += 4;
	      hitPoints[x - originX][y - originY]--;

	      if (primary || hitPoints[x - originX][y - originY] <= 0 && !BlockBreakerCanvas.hardMode) {
	        BlockBreakerCanvas.spawnPickup(objects[x - originX][y - originY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
	        flashTile(x, y);
	        tiles[x - originX][y - originY] = 0;
	        objects[x - originX][y - originY] = 0;
	        dirty = true;
	        BlockBreakerCanvas.money += 900;
	      } else {
	        AnimatedSprite s = new AnimatedSprite(tileSheet);
	        s.setSequence(6);
	        s.setPosition(x * 2560 + 2560, y * 1280 + 3840);
	        BlockBreakerCanvas.addEffect(s);
	      }

	      BlockBreakerCanvas.playSound(7, 1);
	      break;

	    case 12:
	    case 13:
	    case 14:
	    case 15:
	      // dir comes from quadrant: bit 0 is set when the probe's earlier position lay right of
	      // the cell centre, bit 1 when it lay below. So 12 breaks from the left, 13 from the
	      // right, 14 from above and 15 from below; any other non-primary hit leaves the cell and
	      // scores 4.
	      if (primary || tiles[x - originX][y - originY] == 12 && (dir & 1) == 0 || tiles[x - originX][y - originY] == 13 && (dir & 1) != 0 || tiles[x - originX][y - originY] == 14 && dir < 2 || tiles[x - originX][y - originY] == 15 && dir > 1) {
	        BlockBreakerCanvas.spawnPickup(objects[x - originX][y - originY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
	        flashTile(x, y);
	        tiles[x - originX][y - originY] = 0;
	        objects[x - originX][y - originY] = 0;
	        dirty = true;
	        BlockBreakerCanvas.money += 750;
	      } else points += 4;
	      break;

	    // Type 18 turns into 19 and stays; draw sets allClear once no 18 remains beside a 19, and
	    // pulseObjects removes the 19s.
	    case 18:
	      tiles[x - originX][y - originY] = 19;
	      dirty = true;
	      break;

	    // Starts a blast of kind type - 20 centred on this cell: 0..2 for types 20..22 and 4 for
	    // type 24. expandBlast grows it one call at a time, and a new blast replaces any running
	    // one.
	    case 20:
	    case 21:
	    case 22:
	    case 24:
	      blastKind = (byte)(tiles[x - originX][y - originY] - 20);
	      blastX = (byte)(x - originX);
	      blastY = (byte)(y - originY);
	      blastRadius = 1;
	      BlockBreakerCanvas.spawnPickup(objects[x - originX][y - originY], x * 2560 + 2560 + 1280, (y + 1) * 1280 + 3840);
	      tiles[x - originX][y - originY] = 0;
	      dirty = true;
	      flashTile(x, y);
	      tiles[x - originX][y - originY] = 0;
	      objects[x - originX][y - originY] = 0;
	      dirty = true;
	      BlockBreakerCanvas.money += 300;
	      break;

	    // Claims a cycling slot for this cell unless one already tracks it, so a repeated hit does
	    // not restart its timer. With all 20 slots busy the hit does nothing.
	    case 25:
	    case 26:
	    case 27:
	      boolean find = true;

	      for (int i = 0; find && i < 20; i++)
	        if (slotTimers[i] >= 0 && slots[i][0] == x - originX && slots[i][1] == y - originY)
	          find = false;

	      for (int i = 0; find && i < 20; i++) {
	        if (slotTimers[i] < 0) {
	          slotTimers[i] = 0;
	          slots[i][0] = x - originX;
	          slots[i][1] = y - originY;
	          find = false;
	        }
	      }
	      break;

	    case 28:
	      if (!silent)
	        BlockBreakerCanvas.spawnBalls(3, true);
	      break;

	    // draw counts the cooldown of 5 down, so paddles swap at most once per five draw calls.
	    case 29:
	      if (cooldown == 0 && !silent) {
	        BlockBreakerCanvas.swapPaddles();
	        cooldown = 5;
	      }
	      break;

	    default:
	      break;
	    }

	    return points;
	  }

	  /**
	   * Advances a running blast by one step. Kind 4 clears two cells on each side of the centre
	   * along its row per call: radius 1 clears x-2, x-1, x+1 and x+2, then radius 3 clears x-4,
	   * x-3, x+3 and x+4, with no pickups. Kinds 0..2 convert cells by their object code in a
	   * square of growing radius. The blast ends once blastRadius exceeds both width and height.
	   */
	  void expandBlast()
	  {
	    int       radius = blastRadius;

	    if (blastKind < 0)
	      return;

	    if (blastKind == 4) {
	      if (blastX - radius >= 0)
	        tiles[blastX - radius][blastY] = 0;

	      if (blastX - radius - 1 >= 0)
	        tiles[blastX - radius - 1][blastY] = 0;

	      if (blastX + radius < width)
	        tiles[blastX + radius][blastY] = 0;

	      if (blastX + radius + 1 < width)
	        tiles[blastX + radius + 1][blastY] = 0;

	      dirty = true;
	      blastRadius += 2;
	    } else {
	      // The whole square is rechecked each call, so inner cells are seen again; a converted
	      // cell has its object cleared or replaced by a value below 30, which no later step
	      // matches.
	      for (int y = 0; y < height; y++)
	        for (int x = 0; x < width; x++)
	          if (Math.abs(blastX - x) <= radius && Math.abs(blastY - y) <= radius)
	            if (objects[x][y] >= 30 + 10 * blastKind && objects[x][y] < 30 + 10 * (blastKind + 1)) {
	              // Objects 30+10k..39+10k belong to kind k (30s for 0, 40s for 1, 50s for 2). The
	              // offset picks the new tile: 0..3 give 1, 2, 23 and 3, offsets 4..7 give the
	              // directional types 12..15, and 8 empties the cell. Example: object 47 in a
	              // kind-1 blast is offset 7 and becomes tile 15.
	              switch (objects[x][y] - (30 + 10 * blastKind)) {
	              case 0:
	                tiles[x][y] = 1;
	                break;

	              case 1:
	                tiles[x][y] = 2;
	                break;

	              case 2:
	                tiles[x][y] = 23;
	                break;

	              case 3:
	                tiles[x][y] = 3;
	                break;

	              case 4:
	                tiles[x][y] = 12;
	                break;

	              case 5:
	                tiles[x][y] = 13;
	                break;

	              case 6:
	                tiles[x][y] = 14;
	                break;

	              case 7:
	                tiles[x][y] = 15;
	                break;

	              case 8:
	                tiles[x][y] = 0;
	                break;
	              }

	              objects[x][y] = 0;
	              dirty = true;
	            } else if (objects[x][y] >= 60 + 10 * blastKind && objects[x][y] < 60 + 10 * (blastKind + 1)) {
	              // The second range, 60+10k..69+10k, sets tile 9 and swaps in a plain object (14,
	              // 13, 8 or 6), which spawnPickup later receives when the cell breaks.
	              switch (objects[x][y] - (60 + 10 * blastKind)) {
	              case 0:
	                tiles[x][y] = 9;
	                objects[x][y] = 14;
	                break;

	              case 1:
	                tiles[x][y] = 9;
	                objects[x][y] = 13;
	                break;

	              case 2:
	                tiles[x][y] = 9;
	                objects[x][y] = 8;
	                break;

	              case 3:
	                tiles[x][y] = 9;
	                objects[x][y] = 6;
	                break;
	              }

	              dirty = true;
	            }

	      // One cell of growth per call; on a 10 by 8 grid a kind-0..2 blast runs 10 calls until
	      // blastRadius reaches 11 and it ends.
	      blastRadius++;
	    }

	    if (blastRadius > width && blastRadius > height)
	      blastKind = -1;
	  }

	  /**
	   * Returns 0..3: +2 when the point is below the centre, +1 when it is right of it; a point on
	   * a centre line counts as above or left. Example: a point up and to the right gives 1.
	   */
	  static int quadrant(int px, int py, int cx, int cy)
	  {
	    int q = 0;
	    if (py > cy)
	      q += 2;
	    if (px > cx)
	      q++;
	    return q;
	  }

	  /**
	   * Tests a ball against a rectangle in the same units as the ball's corner, with the
	   * playfield origin removed. Four probes, at 256 and at power from the corner on each axis,
	   * set edgeMask. No probe inside means no hit. All four inside means the ball is buried, so
	   * it is stepped back along its velocity and tested again. Any other pattern goes to
	   * ball.bounce with the rectangle size. Returns true on any contact.
	   */
	  boolean collideWithRect(Ball ball, int rectX, int rectY, int rectW, int rectH)
	  {
	    int ballX = ball.x - ball.radius - 2560;
	    int ballY = ball.y - ball.radius - 3840;
	    boolean centerIn = false;

	    if (ballX + ball.power >= rectX && ballX + 256 < rectX + rectW && ballY + 256 + ball.power >= rectY && ballY < rectY + rectH) {
	      centerIn = ballX + 256 >= rectX && ballX + 256 <= rectX + rectW && ballY + 256 >= rectY && ballY + 256 <= rectY + rectH;
	      edgeMask = (byte)(centerIn ? 8 : 0);
	      centerIn = ballX + ball.power >= rectX && ballX + ball.power <= rectX + rectW && ballY + 256 >= rectY && ballY + 256 <= rectY + rectH;
	      edgeMask |= (centerIn ? 4 : 0);
	      centerIn = ballX + 256 >= rectX && ballX + 256 <= rectX + rectW && ballY + ball.power >= rectY && ballY + ball.power <= rectY + rectH;
	      edgeMask |= (centerIn ? 2 : 0);
	      centerIn = ballX + ball.power >= rectX && ballX + ball.power <= rectX + rectW && ballY + ball.power >= rectY && ballY + ball.power <= rectY + rectH;
	      edgeMask |= (centerIn ? 1 : 0);
	    } else
	      return false;

	    if (edgeMask == 0)
	      return false;
	    else if (edgeMask == 15) {
	      // Back-off step: the velocity scaled to length 256, about one pixel against the motion,
	      // taking BlockBreakerCanvas.sqrt of dx²+dy² as the length. Example: dx 512 and dy 0 give
	      // a step of 256 in x. It repeats while all four probes stay inside. The velocity must
	      // not be zero, since length is a divisor.
	      int  length = BlockBreakerCanvas.sqrt(ball.dx * ball.dx + ball.dy * ball.dy);

	      int  dstX = (ball.dx << 8) / length;
	      int  dstY = (ball.dy << 8) / length;

	      ball.x -= dstX;
	      ball.y -= dstY;
	      collideWithRect(ball, rectX, rectY, rectW, rectH);
	      return true;
	    } else ball.bounce(edgeMask, rectW, rectH);

	    return true;
	  }

	  /**
	   * Cell version of collideWithRect: probes map to absolute cells by dividing by 2560 and
	   * 1280. Each occupied cell gets its approach quadrant from the probe's position one velocity
	   * step earlier, measured against the cell centre (1280 and 640 in). Distinct cells go to
	   * applyTile once each, with primary set when power is at least 2048, and the ball then
	   * bounces off a 2560 by 1280 cell.
	   */
	  boolean collideWithTiles(Ball ball)
	  {
	    int[] quadrants = {0, 0, 0, 0};
	    int  origX = ball.x - ball.radius - 2560;
	    int  origY = ball.y - ball.radius - 3840;

	    // Skips the probes when the ball's box lies wholly outside the grid's columns and rows.
	    if ((origX + ball.power) / 2560 < originX || (origX + 256) / 2560 >= originX + width
	      || (origY + 256 + ball.power) / 1280 < originY || origY / 1280 >= originY + height)
	      return false;

	    tileCol[0] = (origX + 256) / 2560;
	    tileRow[0] = (origY + 256) / 1280;
	    tileHit[0] = tileAt(tileCol[0], tileRow[0]);
	    edgeMask = (byte)(tileHit[0] != 0 ? 8 : 0);
	    if (tileHit[0] != 0) quadrants[0] = quadrant(origX - ball.dx + 256, origY - ball.dy + 256, tileCol [0] * 2560 + 1280, tileRow [0] * 1280 + 640);
	    tileCol [1] = (origX + ball.power) / 2560;
	    tileRow [1] = (origY + 256) / 1280;
	    tileHit [1] = tileAt(tileCol [1], tileRow [1]);
	    edgeMask |= (tileHit[1] != 0 ? 4 : 0);
	    if (tileHit[1] != 0) quadrants[1] = quadrant(origX - ball.dx + ball.power, origY - ball.dy + 256, tileCol [1] * 2560 + 1280, tileRow [1] * 1280 + 640);
	    tileCol [2] = (origX + 256) / 2560;
	    tileRow [2] = (origY + ball.power) / 1280;
	    tileHit [2] = tileAt(tileCol [2], tileRow [2]);
	    edgeMask |= (tileHit[2] != 0 ? 2 : 0);
	    if (tileHit[2] != 0) quadrants[2] = quadrant(origX - ball.dx + 256, origY - ball.dy + ball.power, tileCol [2] * 2560 + 1280, tileRow [2] * 1280 + 640);
	    tileCol [3] = (origX + ball.power) / 2560;
	    tileRow [3] = (origY + ball.power) / 1280;
	    tileHit [3] = tileAt(tileCol [3], tileRow [3]);
	    edgeMask |= (tileHit[3] != 0 ? 1 : 0);
	    if (tileHit[3] != 0) quadrants[3] = quadrant(origX - ball.dx + ball.power, origY - ball.dy + ball.power, tileCol [3] * 2560 + 1280, tileRow [3] * 1280 + 640);

	    if (edgeMask == 0)
	      return false;
	    else if (edgeMask == 15 && ball.power != 2049) {
	      // A ball buried on all four probes backs off one pixel and retries, as in
	      // collideWithRect, except at power exactly 2049, which goes on to hit the cells.
	      int  length = BlockBreakerCanvas.sqrt(ball.dx * ball.dx + ball.dy * ball.dy);

	      int  dstX = (ball.dx << 8) / length;
	      int  dstY = (ball.dy << 8) / length;

	      ball.x -= dstX;
	      ball.y -= dstY;
	      collideWithTiles(ball);
	      return true;
	    } else {
	      // Probes sharing a cell call applyTile once: probe 1 is compared with 0, 2 with 0, and 3
	      // with 1 and 2. Example: a ball inside a single cell has all four probes there and hits
	      // it once.
	      if (tileHit [0] > 0) {
	        ball.score += applyTile(tileCol [0], tileRow [0], ball.power >= 2048, quadrants[0], ball.silent, true);
	      }
	      if (tileHit[1] > 0 && (tileCol[0] != tileCol [1] || tileRow[0] != tileRow[1])) {
	        ball.score += applyTile(tileCol [1], tileRow [1], ball.power >= 2048, quadrants[1], ball.silent, true);
	      }

	      if (tileHit[2] > 0 && (tileCol[0] != tileCol[2] || tileRow[0] != tileRow[2])) {
	        ball.score += applyTile(tileCol [2], tileRow [2], ball.power >= 2048, quadrants[2], ball.silent, true);
	      }

	      if (tileHit[3] > 0 && (tileCol[1] != tileCol[3] || tileRow[1] != tileRow[3]) && (tileCol[2] != tileCol[3] || tileRow[2] != tileRow[3])) {
	        ball.score += applyTile(tileCol [3], tileRow [3], ball.power >= 2048, quadrants[3], ball.silent, true);
	      }

	      // Two opposite corners send the ball back, unless its probe was already in one of the
	      // two cells before this half-step: then it turns off the other corner alone. Sent back
	      // into a cell it is still in, a big ball wedged between two solid tiles would swing
	      // between them for good.
	      for (int i = 0; i < 4 && (edgeMask == 6 || edgeMask == 9); i++)
	        if ((origX - ball.dx / 2 + (i % 2 == 0 ? 256 : ball.power)) / 2560 == tileCol [i] && (origY - ball.dy / 2 + (i < 2 ? 256 : ball.power)) / 1280 == tileRow [i])
	          edgeMask &= ~(8 >> i);

	      // The bounce uses the mask left after the corner check, so a diagonal pair may have
	      // become a single corner.
	      ball.bounce(edgeMask, 2560, 1280);
	      return true;
	    }
	  }

	  /**
	   * Puts the given type on an empty cell near a random grid point, searching squares of
	   * growing radius i around it and taking the first empty cell in row order. Example: from
	   * (3,2), i = 0 checks only (3,2) and i = 1 checks the 3x3 block around it. If no empty cell
	   * is within radius min(width, height) - 1, nothing is placed.
	   */
	  void placeRandomTile(int tile)
	  {
	    // The remainder of nextInt by width lies in -(width-1)..width-1, so its absolute value is
	    // a valid column.
	    int randX = Math.abs(BlockBreakerCanvas.rng.nextInt() % width);
	    int randY = Math.abs(BlockBreakerCanvas.rng.nextInt() % height);

	    for (int i = 0; i < Math.min(height, width); i++) {
	      for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	          if (Math.abs(randX - x) <= i && Math.abs(randY - y) <= i && tiles[x][y] == 0) {
	            tiles[x][y] = (byte)tile;
	            dirty = true;
	            return;
	          }
	        }
	      }
	    }
	  }

	  /**
	   * Repaints a screen rectangle from the background image, then restores the 128 by 143
	   * full-screen clip.
	   */
	  void redrawClip(int x, int y, int w, int h)
	  {
	    SpriteSheet.screen.setClip(x, y, w, h);
	    SpriteSheet.screen.drawImage(background, 0, 0, 0);
	    SpriteSheet.screen.setClip(0, 0, 128, 143);
	  }

	  /**
	   * Draws one frame. Unless a full redraw is asked for, moving things are erased by repainting
	   * their boxes from background. The tile cache is then built on the first call after
	   * loadLevel, or changed cells are repainted when dirty is set. Sprites draw to
	   * SpriteSheet.screen, so the method switches it between g and background's Graphics and
	   * leaves it at g.
	   */
	  void draw(Graphics g, boolean redraw)
	  {
	    // Screen pixel of the grid's cell (0, 0): 10 px per column plus a 10 px margin less one,
	    // and 5 px per row plus 15 px. Example: originX 2 and originY 3 give oX 29 and oY 30.
	    int oX = originX * 10 + 10 - 1;
	    int oY = originY * 5 + 15;
	    int warps = 0;
	    int warpsSeen = 0;
	    int t;

	    SpriteSheet.screen = g;

	    if (cooldown > 0)
	      cooldown--;

	    if (!redraw && !BlockBreakerCanvas.levelLoaded) {
	      // With fewer than 8 balls and effects, each box is erased on its own; otherwise one
	      // repaint of the playfield area (7, 12, 117 by 121) replaces them.
	      if (BlockBreakerCanvas.ballCount + BlockBreakerCanvas.effectCount < 8) {
	        for (int i = 0; i < BlockBreakerCanvas.ballCount; i++)
	          if (BlockBreakerCanvas.balls[i] != null)
	            redrawClip(BlockBreakerCanvas.balls[i].left - 2, BlockBreakerCanvas.balls[i].top, (BlockBreakerCanvas.balls[i].power >> 8) + 4, (BlockBreakerCanvas.balls[i].power >> 8) + 3);

	        if (BlockBreakerCanvas.paddle.sizeIndex >= 0 && BlockBreakerCanvas.paddle.sizeIndex < 5)
	          redrawClip(BlockBreakerCanvas.paddle.x - 3, BlockBreakerCanvas.paddle.y - 1, BlockBreakerCanvas.stepOffsets[BlockBreakerCanvas.paddle.sizeIndex] + 7, 12);

	        if (BlockBreakerCanvas.paddle2 != null && BlockBreakerCanvas.paddle2.sizeIndex >= 0 && BlockBreakerCanvas.paddle2.sizeIndex < 5)
	          redrawClip(BlockBreakerCanvas.paddle2.x - 3, BlockBreakerCanvas.paddle2.y - 1, BlockBreakerCanvas.stepOffsets[BlockBreakerCanvas.paddle2.sizeIndex] + 7, 12);

	        for (int i = 0; i < BlockBreakerCanvas.effectCount; i++) {
	          AnimatedSprite s = BlockBreakerCanvas.effects[i];

	          if (s.sheet.sequences.length != 0) {
	            t = (s.sheet.frameData[(s.sheet.sequences[1 + s.sequence * 2] + s.frame) * 4] & 0xFF) * 6 & 0xFFF;
	            redrawClip(BlockBreakerCanvas.effects[i].scale * (BlockBreakerCanvas.effects[i].posX >> 8) - s.sheet.metrics[t + 2], (BlockBreakerCanvas.effects[i].posY >> 8) - s.sheet.metrics[t + 3], s.sheet.metrics[t] + 1, s.sheet.metrics[t + 1] + 1);
	          }
	        }

	        if (BlockBreakerCanvas.giftY > -1 && (BlockBreakerCanvas.giftY >> 8) < 120) {
	          t = BlockBreakerCanvas.levelNumber % 10 * 6;
	          int w = BlockBreakerCanvas.giftSheet.metrics[t];
	          int h = BlockBreakerCanvas.giftSheet.metrics[t + 1];
	          redrawClip((BlockBreakerCanvas.giftX >> 8) - BlockBreakerCanvas.giftSheet.metrics[t + 2], (BlockBreakerCanvas.giftY >> 8) - BlockBreakerCanvas.giftSheet.metrics[t + 3], w, h);
	        }

	        for (int i = 0; i < BlockBreakerCanvas.dropCount; i++)
	          if (BlockBreakerCanvas.blockPool[i].y >> 8 < 125) {
	            AnimatedSprite s = BlockBreakerCanvas.blockPool[i].sprite;

	            if (s.sheet.sequences.length != 0) {
	              t = (s.sheet.frameData[(s.sheet.sequences[1 + s.sequence * 2] + s.frame) * 4] & 0xFF) * 6 & 0xFFF;
	              redrawClip((BlockBreakerCanvas.blockPool[i].x >> 8) - s.sheet.metrics[t + 2], (BlockBreakerCanvas.blockPool[i].y >> 8) - s.sheet.metrics[t + 3], s.sheet.metrics[t] + 1, s.sheet.metrics[t + 1]);
	            }
	          }

	        // Paddle shots: each left or right shot whose height is above 15 px gets a 3 by 6
	        // clip, and the background is repainted under it.
	        for (int i = 0; i < 4; i++) {
	          boolean drawn = false;

	          if (Paddle.leftY[i] > 0 && Paddle.leftY[i] >> 8 > 15) {
	            g.setClip(-1 + (Paddle.leftX[i] >> 8), Paddle.leftY[i] >> 8, 3, 6);
	            drawn = true;
	          }

	          if (Paddle.rightY[i] > 0 && Paddle.rightY[i] >> 8 > 15) {
	            g.setClip(-1 + (Paddle.rightX[i] >> 8), Paddle.rightY[i] >> 8, 3, 6);
	            drawn = true;
	          }

	          if (drawn) {
	            g.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
	            g.setClip(0, 0, 128, 143);
	          }
	        }

	        if (BlockBreakerCanvas.introEffect != null) {
	          AnimatedSprite bonus = BlockBreakerCanvas.introEffect;
	          t = bonus.sheet.sequences.length != 0 ? (bonus.sheet.frameData[(bonus.sheet.sequences[1 + bonus.sequence * 2] + bonus.frame) * 4] & 0xFF) * 6 & 0xFFF : 0;
	          redrawClip(bonus.scale * (BlockBreakerCanvas.cameraX + 2560 >> 8) - bonus.sheet.metrics[t + 2] - 2, bonus.scale * (BlockBreakerCanvas.cameraY + 3840 - 256 >> 8) - bonus.sheet.metrics[t + 3] - 2, bonus.sheet.metrics[t] + 4, bonus.sheet.metrics[t + 1] + 8);
	        }

	        if (BlockBreakerCanvas.bossSprites != null)
	          redrawClip(10, 15, 111, 116);

	        if (BlockBreakerCanvas.bossSprite != null)
	          redrawClip((BlockBreakerCanvas.anchorX >> 8) - 17, (BlockBreakerCanvas.anchorY >> 8) - 24, 44, 48);
	      } else redrawClip(7, 12, 117, 121);

	      if (BlockBreakerCanvas.ballBoost)
	        g.drawImage(BlockBreakerCanvas.boostIcon, 9, 128, 0);
	    } else {
	      // Full redraw: the whole screen is repainted and levelLoaded is cleared, so the next
	      // ordinary call goes back to erasing boxes.
	      redrawClip(0, 0, 128, 143);
	      BlockBreakerCanvas.levelLoaded = false;
	    }

	    // Rebuild, run once after each loadLevel. levelImage copies the background under the grid
	    // before tiles are painted into the background, so it holds the empty backdrop. Its extra
	    // pixel row matches the 6-pixel-tall clip the dirty pass uses per cell.
	    if (levelImage == null) {
	      levelImage = Image.createImage(width * 10, height * 5 + 1);
	      cachedTiles = new byte[width][height];
	      t = remaining = total = tileCount = 0;
	      SpriteSheet.screen = background.getGraphics();
	      Graphics ig = levelImage.getGraphics();
	      ig.setClip(0, 0, width * 10, height * 5 + 1);
	      ig.drawImage(background, -oX, -oY, 0);

	      for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	          t = tiles[x][y] & 0xFF;
	          cachedTiles[x][y] = (byte) t;

	          // Types 4, 16 and 17 are left out of the counts, and tileCount is recounted here
	          // from tiles alone.
	          if (t > 0 && t != 4 && t != 17 && t != 16) {
	            remaining++;
	            total++;
	            tileCount++;
	          }

	          // Remap certain tile types to drawable sprites
	          if (t == 20 || t == 21 || t == 22 || t == 24) {
	            t = 10;
	          } else if (t == 23) {
	            t = 2;
	          } else if (t == 25 || t == 26 || t == 27) {
	            t = t - 5;
	          } else if (t == 28 || t == 29) {
	            t = 9;
	          }

	          // The sprite sequence is the drawn number minus one; e.g. type 25 is remapped to 20
	          // and drawn with sequence 19. Type 0 draws nothing.
	          if (t > 0) {
	            SpriteSheet.screen.setClip(0, 0, 128, 143);
	            tileSprite.setSequence(t - 1);
	            tileSprite.draw(-x * 10 - oX, -y * 5 - oY, 0, false);
	          }
	          cachedTiles[x][y] = (byte) t;
	        }
	      }

	      dirty = false;
	    } else if (dirty) {
	      // Changed-cell pass: remaining and total are recounted, types 19 and 18 are tallied for
	      // allClear, and each cell whose type differs from cachedTiles is repainted both on
	      // screen and into background.
	      remaining = total = t = 0;
	      SpriteSheet.screen = background.getGraphics();

	      for (int y = 0; y < height; y++) {
	        for (int x = 0; x < width; x++) {
	          int normal = tiles[x][y] & 0xFF;
	          int cached = cachedTiles[x][y] & 0xFF;

	          if (normal > 0) {
	            total++;
	            if (normal != 4 && normal != 17 && normal != 16)
	              remaining++;
	          }

	          if (normal == 19)
	            warps++;
	          else if (normal == 18)
	            warpsSeen++;

	          if (normal != cached) {
	            cachedTiles[x][y] = (byte) normal;

	            // An emptied cell gets its backdrop back from levelImage, on screen and in
	            // background; the 10 by 6 clip is one row taller than a cell.
	            if (normal == 0) {
	              SpriteSheet.screen = g;
	              SpriteSheet.screen.setClip(oX + x * 10, oY + y * 5, 10, 6);
	              SpriteSheet.screen.drawImage(levelImage, oX, oY, 0);
	              SpriteSheet.screen.setClip(0, 0, 128, 128);
	              SpriteSheet.screen = background.getGraphics();
	              SpriteSheet.screen.setClip(oX + x * 10, oY + y * 5, 10, 6);
	              SpriteSheet.screen.drawImage(levelImage, oX, oY, 0);
	            } else {
	              SpriteSheet.screen.setClip(0, 0, 128, 143);

	              // Remap certain tile types to drawable sprites
	              if (normal == 20 || normal == 21 || normal == 22 || normal == 24) {
	                normal = 10;
	              } else if (normal == 23) {
	                normal = 2;
	              } else if (normal == 25 || normal == 26 || normal == 27) {
	                normal = normal - 5;
	              } else if (normal == 28 || normal == 29) {
	                normal = 9;
	              }

	              // A type-6 cell has its backdrop restored first, the same way as an emptied
	              // cell, before its sprite is drawn.
	              if (normal == 6) {
	                SpriteSheet.screen = g;
	                SpriteSheet.screen.setClip(oX + x * 10, oY + y * 5, 10, 6);
	                SpriteSheet.screen.drawImage(levelImage, oX, oY, 0);
	                SpriteSheet.screen.setClip(0, 0, 128, 128);
	                SpriteSheet.screen = background.getGraphics();
	                SpriteSheet.screen.setClip(oX + x * 10, oY + y * 5, 10, 6);
	                SpriteSheet.screen.drawImage(levelImage, oX, oY, 0);
	              }
	              // The sprite goes to the screen with draw's last flag true and into background
	              // with it false.
	              SpriteSheet.screen = g;
	              tileSprite.setSequence(normal - 1);
	              tileSprite.draw(-x * 10 - oX, -y * 5 - oY, 0, true);
	              SpriteSheet.screen.setClip(0, 0, 128, 143);
	              SpriteSheet.screen = background.getGraphics();
	              tileSprite.setSequence(normal - 1);
	              tileSprite.draw(-x * 10 - oX, -y * 5 - oY, 0, false);
	            }
	          }
	        }
	      }

	      dirty = false;
	    }
	    SpriteSheet.screen = g;

	    // draw only ever sets allClear, never clears it; warps are tallied only in the dirty pass,
	    // so the rebuild alone cannot set it.
	    if (warps > 0 && warpsSeen == 0)
	      allClear = true;
	  }

	  /**
	   * Each call advances tick. The first call after a reset adds a sequence-22 effect on every
	   * type-19 cell. The eighteenth clears every type-19 cell with a pickup, a burst effect and
	   * 300 money, then clears allClear and resets tick. Calls in between do nothing.
	   */
	  void pulseObjects()
	  {
	    tick++;

	    if (tick == 1) {
	      for (int y = 0; y < height; y++)
	        for (int x = 0; x < width; x++)
	          if (tiles[x][y] == 19) {
	            AnimatedSprite s = new AnimatedSprite(tileSheet);
	            s.setSequence(22);
	            s.setPosition((x + originX) * 2560 + 2560, (y + originY) * 1280 + 3840);
	            BlockBreakerCanvas.addEffect(s);
	          }
	    } else if (tick >= 18) {
	      for (int y = 0; y < height; y++)
	        for (int x = 0; x < width; x++)
	          if (tiles[x][y] == 19) {
	            BlockBreakerCanvas.spawnPickup(objects[x][y], (x + originX) * 2560 + 2560 + 1280, (y + originY + 1) * 1280 + 3840);
	            objects[x][y] = 0;
	            tiles[x][y] = 0;
	            dirty = true;
	            AnimatedSprite s = new AnimatedSprite(BlockBreakerCanvas.effectSprites[5]);
	            s.setPosition((x + originX) * 2560 + 2560, (y + originY) * 1280 + 3840);
	            BlockBreakerCanvas.addEffect(s);
	            BlockBreakerCanvas.money += 300;
	          }

	      allClear = false;
	      tick = 0;
	    }
	  }

	  /**
	   * Each active slot's timer rises by one per call, and its cell is re-rolled at a slowing
	   * rate: every 2nd tick below 20, every 4th from 20, every 6th from 40, every 10th from 60,
	   * giving 9 + 5 + 3 + 2 = 19 changes. At 80 the slot is freed; a cell showing 27 at that
	   * moment breaks for 1500 money, while 25 or 26 stays.
	   */
	  void updateTimers()
	  {
	    for (int i = 0; i < 20; i++)
	      if (slotTimers [i] >= 0) {
	        slotTimers [i]++;

	        // A cell that a chain or blast has emptied or changed frees its slot.
	        if (tiles[slots[i][0]][slots[i][1]] < 25)
	          slotTimers [i] = -1;
	        else if (slotTimers [i] < 20)
	          cycleTile(i, 2);
	        else if (slotTimers [i] >= 20 && slotTimers [i] < 40)
	          cycleTile(i, 4);
	        else if (slotTimers [i] >= 40 && slotTimers [i] < 60)
	          cycleTile(i, 6);
	        else if (slotTimers [i] >= 60 && slotTimers [i] < 80)
	          cycleTile(i, 10);
	        else {
	          slotTimers [i] = -1;

	          if (tiles[slots[i][0]][slots[i][1]] == 27) {
	            BlockBreakerCanvas.spawnPickup(objects[slots[i][0]][slots[i][1]], (slots[i][0] + originX) * 2560 + 2560 + 1280, (slots[i][1] + originY + 1) * 1280 + 3840);
	            tiles[slots[i][0]][slots[i][1]] = 0;
	            objects[slots[i][0]][slots[i][1]] = 0;
	            dirty = true;
	            AnimatedSprite as = new AnimatedSprite(BlockBreakerCanvas.effectSprites[5]);
	            as.setPosition((slots[i][0] + originX) * 2560 + 2560, (slots[i][1] + originY) * 1280 + 3840);
	            BlockBreakerCanvas.addEffect(as);
	            BlockBreakerCanvas.money += 1500;
	          }
	        }
	      }
	  }

	  /**
	   * Re-rolls the slot's cell to a random type among 25..27 when the timer is a multiple of
	   * divisor. A roll equal to the current type moves on to the next one in the cycle 25, 26,
	   * 27, 25, so the cell always changes. Example: current 27 and a roll of 27 give (2 + 1) % 3
	   * = 0, so 25.
	   */
	  void cycleTile(int index, int divisor)
	  {
	    if (slotTimers[index] % divisor == 0) {
	      byte currentTile = tiles[slots[index][0]][slots[index][1]];
	      int  newTile     = 25 + Math.abs(BlockBreakerCanvas.rng.nextInt() % 3);
	      if (newTile == currentTile) newTile = 25 + Math.abs((newTile - 25 + 1) % 3);
	      tiles[slots[index][0]][slots[index][1]] = (byte) newTile;
	      dirty = true;
	    }
	  }
	}
