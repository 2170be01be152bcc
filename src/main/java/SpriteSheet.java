/*
 * Loads a packed sprite sheet of frame metrics, animation sequences and 4-bit pixel data, and
 * turns every frame into a MIDP Image for each palette set; it then draws frames, bitmap-font text
 * and a few fixed screens. load must run before any drawing: it fills metrics, sequences,
 * frameData and images, then drops the raw bytes. setCurrent writes the static currentSequence and
 * currentFrame, which are shared by every sheet and read by getWidth, getHeight and drawFrame, so
 * a setCurrent call on another sheet changes what they see. measureText and drawText share the
 * glyph-mapping rules and report size through the static textWidth and lineHeight. The static HUD,
 * progress and border helpers draw to the shared screen Graphics using BlockBreakerCanvas state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {

	static String[] texts;
	static Graphics screen;
	/**
	 * id selects font-specific rules in measureText and drawText: 31 remaps digits, ':' and '$'
	 * and widens each glyph's advance by two, and 32 narrows spaces by three.
	 */
	SpriteSheet(int code) {
		id = code;
	}
	public int getHeight() {
		// The first frameData byte of the current step is a frame number; times six it gives that
		// frame's metrics record, and the mask keeps the index within 12 bits.
		int index = (frameData[(sequences[(currentSequence * 2) + 1] + currentFrame) * 4] & 0xff) * 6;
		index &= 0xfff;
		return metrics[index + 1];
	}
	public int getWidth() {
		int index = (frameData[(sequences[(currentSequence * 2) + 1] + currentFrame) * 4] & 0xff) * 6;
		index &= 0xfff;
		return metrics[index];
	}
	void setCurrent(int anim, int frame) {
		currentSequence = anim;
		currentFrame = frame;
	}
	void load(byte[] data, int start, int pngStart, int pngLength) {
		int pos = start;
		// The frame count is stored little-endian: bytes 0x10, 0x01 give 16 + 256 = 272.
		int count = (data[pos++] & 0xff) + (data[pos++] & 0xff) * 256;
		frameCount = count;
		metrics = new byte[6 * count];
		int offset = 0;
		// Each record copies width, height, x offset and y offset from 4 input bytes, then stores
		// in bytes 4 and 5, high byte first, the running sum of earlier width bytes.
		for (int mi = 0; mi < 6 * count; mi += 6) {
			metrics[mi + 0] = data[pos + 0];
			metrics[mi + 1] = data[pos + 1];
			metrics[mi + 2] = data[pos + 2];
			metrics[mi + 3] = data[pos + 3];
			metrics[mi + 4] = (byte)((offset & 0xff00) >> 8);
			metrics[mi + 5] = (byte)(offset & 0xff);
			offset += metrics[mi + 0];
			pos += 4;
		}
		// A sequence count byte and a total step count byte come first, then each sequence's step
		// count and its steps.
		int sequenceCount = data[pos++] & 0xff;
		sequences = new short[2 * sequenceCount];
		int frameIndex = 0;
		int totalFrames = data[pos++] & 0xff;
		frameData = new byte[4 * totalFrames];
		for (int seq = 0; seq < sequenceCount; seq++) {
			sequences[(seq * 2) + 0] = (short) (data[pos++] & 0xff);
			sequences[(seq * 2) + 1] = (short) frameIndex;
			// Each step reads 5 input bytes and keeps bytes 0, 2, 3 and 4, skipping byte 1; byte 0
			// is the frame number used to index metrics.
			for (int step = 0; step < sequences[seq * 2]; step++) {
				frameData[(frameIndex * 4) + 0] = data[pos];
				frameData[(frameIndex * 4) + 1] = data[pos + 2];
				frameData[(frameIndex * 4) + 2] = data[pos + 3];
				frameData[(frameIndex * 4) + 3] = data[pos + 4];
				pos += 5;
				int duration = (frameData[frameIndex * 4 + 1] & 0xff);
				// stored duration is rounded up to units of six
				duration = (duration+5)/6;
				// For example, 13 becomes (13+5)/6 = 3 and 0 stays 0, which AnimatedSprite.advance
				// treats as a step that never moves on; the largest result, 43, fits a byte.
				frameData[frameIndex * 4 + 1] = (byte) duration;
				frameIndex++;
			}

		}

		rawData = new byte[pngLength];
		System.arraycopy(data, pngStart, rawData, 0, pngLength);
		// Reads a big-endian 32-bit palette length from bytes 33 to 36; dataOffset lands 58 bytes
		// past it, where one byte gives the number of extra palette sets.
		int paletteLength = ((rawData[33] & 0xff) << 24) | ((rawData[34] & 0xff) << 16) | ((rawData[35] & 0xff) << 8) | (rawData[36] & 0xff);
		dataOffset = paletteLength + 58;
		// One more than the stored byte, so a stored 0 gives only the base palette.
		setCount = (byte) (rawData[dataOffset] + 1);
		frameOffsets = new int[frameCount];
		// frame pixel data follows the palette sets
		int frameOffset = dataOffset + 1;
		frameOffset += (setCount - 1) * (paletteLength + 4);
		for (int frame = 0; frame < count; frame++) {
			frameOffsets[frame] = frameOffset;
			int spriteWidth = metrics[(frame * 6) + 0] & 0xff;
			int spriteHeight = metrics[(frame * 6) + 1] & 0xff;
			int chunkLength = (spriteWidth + 1) * spriteHeight + 11;
			// For example, width 8 and height 3 give 27 nibbles, rounded to 28, so the next chunk
			// starts 14 + 12 = 26 bytes later.
			int size = (spriteWidth + 1) * spriteHeight;
			if ((size & 1) != 0) {
				size++;
			}
			// two pixels per byte plus a 12 byte frame header
			frameOffset += (size >> 1) + 12;
		}

		// images is indexed [set][frame]. Set 0 is built before any palette is overwritten, and
		// each later set reuses the same pixel chunks with its own palette.
		images = new Image[setCount][count];
		for (int i = 0; i < setCount; i++) {
			if (i != 0) {
				// swap in the palette of this set
				System.arraycopy(rawData, dataOffset + 1 + (i - 1) * (paletteLength + 4), rawData, 41, paletteLength + 4);
			}
			for (int frame = 0; frame < count; frame++) {
				byte[] imgbuf = buildFrameBytes(frame);
				// A frame with zero width or height yields null and leaves its slot empty, which
				// drawFrame then skips.
				if (imgbuf != null) {
					images[i][frame] = Image.createImage(imgbuf, 0, imgbuf.length);
				}
				imgbuf = null;
			}

		}
		// After this, buildFrameBytes returns null, so frames can only be built during load.
		rawData = null;
		frameOffsets = null;
		
	}

	void drawFrame(int frame, int x, int y, int frameOffset) {
		try {
			// Frame 0 leaves currentFrame as setCurrent left it; a positive frame overrides it.
			if (frame > 0) {
				currentFrame = frame;
			}
			// With sequences, the step's frame number picks the record; with none, frame is used
			// directly as the frame number, as when drawText passes a glyph index. Either way
			// frame becomes a record index, six per frame.
			if (sequences.length != 0) {
				frame = (frameData[(sequences[(currentSequence * 2) + 1] + currentFrame) * 4] & 0xff) * 6;
				frame &= 0xfff;
			} else {
				frame *= 6;
			}
			// frameOffset shifts the chosen image within the current palette set; a null slot
			// draws nothing.
			Image image = images[currentSet][frame / 6 + frameOffset];
			if (image == null) {
				return;
			}
			// Record bytes 2 and 3 are subtracted as the frame's x and y offsets, and the image is
			// drawn one pixel lower with anchor 0.
			x -= metrics[frame + 2];
			y -= metrics[frame + 3];
			screen.drawImage(image, x , y + 1, 0);
		} catch (Exception e) {
			screen.drawImage(images[currentSet][frame], x , y + 1, 0);
		}
	}

	// builds a standalone PNG for one frame from the shared header and its packed 4-bit pixels
	private byte[] buildFrameBytes(int frame) {
		if (rawData == null || frameOffsets == null) {
			return null;
		}
		int width = metrics[(frame * 6) + 0] & 0xff;
		int height = metrics[(frame * 6) + 1] & 0xff;
		if (width <= 0 || height <= 0) {
			return null;
		}
		// Each of the height rows takes width+1 bytes once unpacked; the extra 11 covers the 7
		// pngIdatHeader bytes and the 4 size bytes after them.
		int packedsize = ((width + 1) * height);
		int datasize = packedsize + 11;
		int srcIdatOffset = frameOffsets[frame];
		// The buffer holds the shared prefix, 4 length bytes, datasize bytes, 8 copied bytes and
		// the 12-byte trailer, which totals dataOffset + datasize + 24.
		int bufferSize = dataOffset + datasize + 12 + 12;
		byte[] dstBuf = new byte[bufferSize];
		System.arraycopy(rawData, 0, dstBuf, 0, dataOffset);

		// Width and height go in as big-endian 32-bit values at bytes 16 to 23; each is at most
		// 255, so only the low byte is non-zero.
		dstBuf[16] = 0;
		dstBuf[17] = 0;
		dstBuf[18] = 0;
		dstBuf[19] = (byte)width;
		dstBuf[20] = 0;
		dstBuf[21] = 0;
		dstBuf[22] = 0;
		dstBuf[23] = (byte)height;

		// The first four bytes of the frame's 12-byte header replace bytes 29 to 32 of the shared
		// prefix.
		dstBuf[29] = rawData[srcIdatOffset];
		dstBuf[30] = rawData[srcIdatOffset+1];
		dstBuf[31] = rawData[srcIdatOffset+2];
		dstBuf[32] = rawData[srcIdatOffset+3];
		dstBuf[dataOffset + 0] = (byte)((datasize & 0xff000000) >> 24);
		dstBuf[dataOffset + 1] = (byte)((datasize & 0xff0000) >> 16);
		dstBuf[dataOffset + 2] = (byte)((datasize & 0xff00) >> 8);
		dstBuf[dataOffset + 3] = (byte)(datasize & 0xff);
		System.arraycopy(pngIdatHeader, 0, dstBuf, dataOffset + 4, pngIdatHeader.length);
		// The unpacked size is written low byte first, then its bitwise complement the same way:
		// width 7 and height 3 give 24, 0, then 231, 255.
		dstBuf[dataOffset + 11] = (byte)(packedsize & 0xff);
		dstBuf[dataOffset + 12] = (byte)((packedsize & 0xff00) >> 8);

		dstBuf[dataOffset + 13] = (byte)(~packedsize & 0xff);
		dstBuf[dataOffset + 14] = (byte)((~packedsize & 0xff00) >> 8);
		// An odd count is rounded up so the loop reaches the last half-used byte; the extra nibble
		// lands where the copy below then overwrites it.
		if ((packedsize & 1) != 0) {
			packedsize++;
		}
		int length = (packedsize >> 1) + (srcIdatOffset + 12);
		int dst = dataOffset + 15;
		// Each packed byte expands to two, high nibble first, so every output pixel byte is in 0
		// to 15.
		for (int src = srcIdatOffset + 12; src < length; src++) {
			dstBuf[dst++] = (byte)((rawData[src] & 0xf0) >> 4);
			dstBuf[dst++] = (byte)(rawData[src] & 0x0f);
		}


		// Bytes 4 to 11 of the frame header follow the pixels, and the fixed trailer closes the
		// buffer.
		System.arraycopy(rawData, srcIdatOffset + 4, dstBuf, dataOffset + datasize + 8 - 4, 8);
		
		System.arraycopy(pngTrailerBytes, 0, dstBuf, dataOffset + datasize + 12, pngTrailerBytes.length);

		return dstBuf;
	}
	private static byte pngIdatHeader[] = 
	{
		73, 68, 65, 84, 120, -100, 1
	};

	private static byte pngTrailerBytes[] = 
	{
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
		96, -126
	};


	/**
	 * Sets the static textWidth to the widest line and lineHeight to one glyph height per line.
	 * These character rules must stay in step with drawText, and tightSpacing is applied only
	 * there.
	 */
	void measureText(String s) {
		textWidth = 0;
		lineHeight = metrics[1];
		int itemWidth = 0;
		for (int idx = 0; idx < s.length(); idx++) {
			int ch = s.charAt(idx);
			if (ch == 32) {
				// A space adds glyph 0's width and x offset plus 2, or three less for font id 32.
				itemWidth += metrics[0] + metrics[2] + 2;
				if (id == 32) {
					itemWidth -= 3;
				}
			} else if (ch == 10) {
				if (itemWidth > textWidth) {
					textWidth = itemWidth;
				}
				itemWidth = 0;
				lineHeight += metrics[1];
			} else if (ch >= 32) {
				int adjust = -1;
				// Lowercase folds to uppercase, and the glyph index is the code minus 32, so 'a'
				// (97) uses the same record as 'A', index 33.
				if (ch >= 97 && ch <= 122) {
					ch = ch - 97 + 65;
				}
				if (id == 31) {
					// For id 31, digits map to glyphs 0 to 9, ':' to 10 and '$' to 11; for
					// example, '7' becomes 39, which is index 7.
					if (ch >= 48  &&  ch <= 57) {
						ch = ch - 48 + 32;
					} else if (ch == 58) {
						ch = 42;
					} else if (ch == 36) {
						ch = 43;  //  $ | +
					}
					adjust = 1;
				}
				// Three code points outside Latin-1 map to glyphs 59, 60 and 61.
				if(ch == 65476) { ch = 91;}
				if(ch == 65494) { ch = 92;}
				if(ch == 65500) { ch = 93;}
				int baseIndex = (ch - 32) * 6;
				// A glyph advances by its width minus its x offset plus adjust, which is -1 by
				// default and +1 for id 31.
				itemWidth += (metrics[baseIndex + 0] & 0xff) - metrics[baseIndex + 2] + adjust;
			}
		}
		if (itemWidth > textWidth) {
			textWidth = itemWidth;
		}
		// Glyph 0's x offset is taken off the final width whenever anything was measured.
		if (textWidth > 0) {
			textWidth -= metrics[2];
		}
	}

	void drawText(Graphics g, String text, int x, int y, int flags) {
		int yOffset = y - metrics[3];
		// 43 combines the MIDP Graphics anchor bits HCENTER, VCENTER, RIGHT and BOTTOM, and text
		// is measured only when one is set. RIGHT shifts left by the full width and HCENTER by
		// half; BOTTOM lifts by lineHeight and VCENTER by half.
		if ((flags & 43) != 0) {
			measureText(text);
			if ((flags & 8) != 0) {
				x -= textWidth;
			} else if ((flags & 1) != 0) {
				x -= textWidth / 2;
			}
			if ((flags & 32) != 0) {
				yOffset -= lineHeight;
			} else if ((flags & 2) != 0) {
				yOffset -= lineHeight / 2;
			}
		}
		// tightSpacing moves the start right by one pixel per character, and below it trims each
		// glyph's advance by three.
		if(BlockBreakerCanvas.tightSpacing) {
			x+=1*text.length();
		}
		int cx = x;
		int cy = yOffset;
		for (int idx = 0; idx < text.length(); idx++) {
			int ch = text.charAt(idx);
			if (ch == 32) {
				cx += metrics[0] + metrics[2] + 2;
				if (id == 32) {
					cx -= 3;
				}
			} else if (ch == 10) {
				// A newline returns to the aligned x and drops one glyph-0 height.
				cx = x;
				cy += metrics[1];
			} else if (ch >= 32) {
				int adjust = -1;
				if (ch >= 97 && ch <= 122) {
					ch = ch - 97 + 65;
				}
				if (id == 31) {
					if (ch >= 48  &&  ch <= 57) {
						ch = ch - 48 + 32;
					} else if (ch == 58) {
						ch = 42;
					} else if (ch == 36) {
						ch = 43;  //  $ | +
					}
					adjust = 1;
				}
				if(ch == 65476) { ch = 91;}
				if(ch == 65494) { ch = 92;}
				if(ch == 65500) { ch = 93;}
				// The glyph index goes in as frame, which drawFrame uses directly on a sheet
				// without sequences.
				ch -= 32;
				drawFrame(ch, cx, cy , 0);
				int base = ch * 6;
				int advance = (metrics[base + 0] & 0xff) - metrics[base + 2] + adjust;
				if(BlockBreakerCanvas.tightSpacing) {
					advance-=3;
				}
				cx += advance;
			}
		}
	}

	static void drawProgressBar(Graphics g, int progress) {
		int i = 0;		
		// loadStep -1 fills the screen and draws a framed bar whose lines end at 37 +
		// 50*progress/100 - 3, for example 59 at 50. Otherwise a bold, small, proportional system
		// font labels a thinner bar.
		if (BlockBreakerCanvas.loadStep == -1) {
			g.setClip(0, 0, 128, 143);
			g.setColor(9711921);
			g.fillRect(0, 0, 128, 143);
			BlockBreakerCanvas.playSound(BlockBreakerCanvas.screenState, BlockBreakerCanvas.screenState);
			BlockBreakerCanvas.drawText(g, 2, 64, 78, texts[134], 2);
			g.setColor(808234);
			g.drawRect(37, 88 + i, 48, 5);
			g.setColor(11534335);
			g.drawLine(38, 91 + i, 37 + 50 * progress / 100 - 3, 91 + i);
			g.drawLine(38, 91 - 1 + i, 37 + 50 * progress / 100 - 3, 91 - 1 + i);
			g.setColor(3724031);
			g.drawLine(38, 91 - 2 + i, 37 + 50 * progress / 100 - 3, 91 - 2 + i);
			
			g.drawLine(38, 92 + i, 37 + 50 * progress / 100 - 3, 92 + i);
		} else {
			int y = 43;
			g.setColor(16730112);
			g.setFont(Font.getFont(64, 1, 8));
			g.drawString(texts[134], 66, 81 + y, 17);
			g.setColor(0);
			g.drawRect(44, 95 + y - 1, 37, 4);
			g.setColor(16730112);
			g.drawRect(44, 95 + y, 35, 2);
			g.setColor(16777215);
			// At 100 the fill is 35 - 1 = 34 pixels wide.
			g.fillRect(44, 96 + y, 35 * progress / 100 - 1, 1);
		}
	}

	static void drawBackground() {
		screen.setColor(0);
		screen.fillRect(0, 0, 128, 159);
		screen.drawImage(BlockBreakerCanvas.splashImage, 13, 59, 0);  
	}

	static void drawHud(Graphics g, boolean showLiveTimer) {
		// Whole seconds split into minutes and seconds: 125000 gives 125, which shows as "2:05".
		// Minutes are shown modulo 100.
		int _totalTime = (int) BlockBreakerCanvas.timeLeft / 1000;
		int _minutes = _totalTime / 60;
		int _seconds = _totalTime % 60;
		int _display4thMinute   = ((_minutes/10)%10);	
		int _display3rdMinute   = _minutes%10;   
		int _display2ndSeconds  = ((_seconds/10)%10);	
		int _display1stSeconds  = _seconds%10;   
		// Each HUD field is repainted only when its value differs from the one last drawn: clip to
		// the field, repaint the level background, draw the text, restore the full clip, then
		// record the value.
		if (!BlockBreakerCanvas.secretMode) {
			if (showLiveTimer) {
				BlockBreakerCanvas.tightSpacing = false;
				String timeStr = ""
					+ String.valueOf(_display4thMinute * 10 + _display3rdMinute) + ":" 
					+ _display2ndSeconds
					+ _display1stSeconds;
				
				BlockBreakerCanvas.drawText(g, 0, 64, 45, "" + texts[135] + timeStr, 2);
				BlockBreakerCanvas.drawText(g, 2, 64, 65, "" + texts[136] +  BlockBreakerCanvas.money, 2);
				
			} else {
				BlockBreakerCanvas.tightSpacing = true;
				String timeStr = ""
					+ String.valueOf(_display4thMinute * 10 + _display3rdMinute)+ ":" 
					+ _display2ndSeconds
					+ _display1stSeconds;
					// clear the timer area before redrawing it
					if (BlockBreakerCanvas.lastSecond != _seconds) {
						g.setClip(104, 2, 24, 9);
						g.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
						BlockBreakerCanvas.drawText(g, 1, 117, 1, timeStr, 2);
						g.setClip(0, 0, 128, 143);
						BlockBreakerCanvas.lastSecond = _display1stSeconds;
					}
					if (BlockBreakerCanvas.lastMoney != BlockBreakerCanvas.money) 
					{
						g.setClip(31, 2, 66, 9);

						g.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
						
						BlockBreakerCanvas.drawText(g, 1, 67,  1, "$" + BlockBreakerCanvas.money, 2);
						
						g.setClip(0, 0, 128, 143);
						BlockBreakerCanvas.lastMoney = BlockBreakerCanvas.money;
					
					} 
			}
			
			if (BlockBreakerCanvas.lives 	!= BlockBreakerCanvas.lastLives) 
			{
				g.setClip(10, 2, 16, 9);
					g.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
				
				BlockBreakerCanvas.drawText(g, 1, 8,  1, ""+BlockBreakerCanvas.lives, 0);
				
				g.setClip(0, 0, 128, 143);
				BlockBreakerCanvas.lastLives = BlockBreakerCanvas.lives;
			}			
			BlockBreakerCanvas.tightSpacing = false;
		} else {
			// Difficulty 2 draws no HUD in secret mode.
			if (BlockBreakerCanvas.difficulty != 2) {
				screen.setClip(0, 0, 128, 9);
			screen.drawImage(BlockBreakerCanvas.level.background, 0, 0, 0);
				g.setClip(0, 0, 128, 143);
				if(BlockBreakerCanvas.difficulty != 4 && BlockBreakerCanvas.difficulty < 5) {
						// The icon image is loaded on first use and kept.
						if(BlockBreakerCanvas.gameImage==null) { BlockBreakerCanvas.gameImage= BlockBreakerCanvas.loadImage(3); }
						// There are six icon slots, centered; icons 9 pixels wide give x 34. An
						// icon is drawn only in slots at or above walkerHits.
						int x=128-(BlockBreakerCanvas.gameImage.getWidth()+1)*6;
						x/=2;
						for(int i=0; i < 6; i++) { 
							if(!(BlockBreakerCanvas.walkerHits>i)) {
								screen.drawImage(BlockBreakerCanvas.gameImage, x, 2, 0);
							}
							x+=BlockBreakerCanvas.gameImage.getWidth()+1;
						}	
				} else {
						// Difficulty 4 and any difficulty of 5 or more show hits and retries as
						// text instead of icons.
						BlockBreakerCanvas.drawText(g, 1, 64, 2, BlockBreakerCanvas.walkerHits + " : " + BlockBreakerCanvas.retries, 2);
				}
				
				BlockBreakerCanvas.tightSpacing = false;
				
				BlockBreakerCanvas.lastHits = BlockBreakerCanvas.walkerHits;
				BlockBreakerCanvas.lastRetries = BlockBreakerCanvas.retries;
			}
		}
	}

	static void drawFrameBorder() {
		// The overlay is loaded once; after it, the screen is filled, overlaid and edged with
		// black lines on the left, right and bottom.
		if(BlockBreakerCanvas.overlayImage==null) {
			BlockBreakerCanvas.overlayImage = BlockBreakerCanvas.loadImage(5);
		}
		
		screen.setClip(0, 0, 128, 143);
		screen.setColor(14736818);
		screen.fillRect(0, 0, 128, 143);
		screen.drawImage(BlockBreakerCanvas.overlayImage, 0, 0, 0);

		screen.setColor(0);
		screen.drawLine(1, 141, 126, 141);
		screen.drawLine(1, 1, 1, 141);
		screen.drawLine(126, 1, 126, 141);
		
	}
	/**
	 * Static, so one value serves every SpriteSheet, and setCurrent on any sheet changes what all
	 * of them read.
	 */
	static int currentSequence;
	static int currentFrame;
	int[] frameOffsets;
	/**
	 * Outputs of measureText; drawText reads them for alignment.
	 */
	static int textWidth;
	static int lineHeight;
	int frameCount;
	Image images[][];
	/**
	 * Two shorts per sequence: the step count, then the index of its first step in frameData.
	 */
	short sequences[];
	/**
	 * Four bytes per step: frame number, rounded duration and two copied bytes.
	 */
	byte frameData[];
	/**
	 * Six bytes per frame: width, height, x offset, y offset, then the running width sum with its
	 * high byte first.
	 */
	byte metrics[];
	byte setCount = 1;
   byte rawData[];
   int dataOffset;
   /**
    * The palette set that drawFrame picks images from; it starts at 0.
    */
   byte currentSet;

	int id;
}
