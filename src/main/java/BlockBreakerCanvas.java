/*
 * Runs a block-breaking game on a MIDP Canvas as one large state machine driven by the static
 * screenState. The thread started by the constructor paces frames at frameMillis. On each paint
 * the held key bits are turned into press and release edges, and then updateAndPaint draws and
 * updates the screen for the current state: loading, menus, play, dialogs, shop or end-of-level
 * sequence. Nearly all state lives in static fields that Level, Paddle, Ball and SpriteSheet read
 * and change directly, and most screens hand control to the next one by assigning screenState.
 * Resources come from packed resource files located through offset tables, sounds play through the
 * vendor AudioClip class, and progress is kept in one 100-byte record-store record. The loop ends
 * when screenState becomes -1, after which progress is saved and the application destroyed.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores it in instance, and setSoftKeys reaches
 * the canvas through that field. The fields are static, so their values survive from one level to
 * the next unless resetGameState, startLevel or deleteProgress clears them.
 */
public final class BlockBreakerCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Picks the text and the follow-up state of the end sequence in state 50. 0 leads to the
     * challenge result in state 42, 1 follows the secret walker ending and leads to level 6 or the
     * dialog in state 27, and 2 leads to state 70.
     */
    static int endType = 0;
    static String[] menuItems;
    static String[] difficultyNames;
    static String[] characterNames;
    static String[] levelTexts;
    /**
     * pauseGame does nothing while this is false. The play screen clears it during phase 1, while
     * it waits for the first launch, so a gap in frames cannot pause a level that has not started.
     */
    static boolean canUpdate = true;
    /**
     * Level.total as it was at the last speed refresh. When the two differ, the play screen
     * recomputes the speed of every free ball.
     */
    static int lastTotal;
    /**
     * Per-second increase of the speed ramp after a lost life. computeSpeed sets it to (speedNow -
     * 768 + 5 * levelNumber) / 25, so 1268 on level 0 gives 20 and the ramp reaches 1268 after 25
     * s.
     */
    static int speedStep;
    /**
     * Last speed from the normal path of computeSpeed. It is reused for 500 ms, and any rise from
     * it is limited to one step.
     */
    static int lastSpeed;
    static int speedBase;
    /**
     * Set when a life is lost. While it is set, computeSpeed returns the timed ramp instead of the
     * tile-based speed. It is cleared after 25 s of ramp or by startLevel.
     */
    static boolean speedHold;
    /**
     * Set when computeSpeed had to limit a rise. While it is set, the play screen recomputes ball
     * speeds every frame instead of only when the tile total changes.
     */
    static boolean speedCapped;
    /**
     * Time of the last speed recompute, or of the launch during the ramp. The value 0 means that
     * the ramp has not started since the last lost life.
     */
    static long speedTimer;
    /**
     * Net count of speed-up pickups minus slow-down pickups on this level. computeSpeed adds 256
     * per unit. startLevel resets it, and so does a lost life.
     */
    static int speedBoost;
    /**
     * Start time of the current end screen. State 44 waits 1 s or 5 s after it before it accepts
     * keys.
     */
    static long stateTime;
    /**
     * 256 entries read from resource /d as little-endian shorts. sqrt looks up its results here.
     */
    static short[] shortTable = new short[256];
    static byte[][] blockTableA = new byte[8][2];
    static byte[][] blockTableB = new byte[8][2];
    /**
     * One value per paddle size index 0..4. Halved and shifted into fixed point, it bounds how far
     * a held ball may sit from the paddle centre, and it sets the wall offset in state 50.
     */
    static byte[] stepOffsets = new byte[5];
    static SpriteSheet bossSprite = null;
    static SpriteSheet shadowSprite = null;
    static SpriteSheet auxSprite = null;
    /**
     * Boss art position in 1/256 px. The pause screen shifts it right by 8 bits to get pixels.
     */
    static int anchorX;
    static int anchorY;
    static int bonusIndex;
    static SpriteSheet[] bossSprites = null;
    static SpriteSheet titleSprite = null;
    static SpriteSheet digitSprite = null;
    static int titleWidth;
    static int[] digits;
    static Image menuImage = null;
    static SpriteSheet optionSprite;
    /**
     * Layout of the shop list in state 37: the first row's y, the row spacing, the text block
     * position and one font index per row.
     */
    static int menuTop = 95;
    static int menuSpacing = 12;
    static int dialogY = 25;
    static int dialogGap = 12;
    static int[] menuIndents = new int[3];
    static int menuIndex;
    /**
     * Whether the shop's 1,500,000 item has been bought. The purchase sets it together with
     * unlockFlags bit 128.
     */
    static boolean lockOpen = true;
    /**
     * State that message state 38 returns to when the player confirms.
     */
    static int returnMode;
    /**
     * State that asked for a yes/no answer in state 40. Targets 20 and 7 are exits, and 47 is a
     * progress wipe.
     */
    static int confirmTarget;
    /**
     * -1 means that no answer is pending. State 40 sets it to 0 when it hands control back, so the
     * asking screen can read confirmYes without a new key press.
     */
    static int confirmResult = -1;
    static String lastMessage = null;
    static boolean confirmYes;
    static int lastDifficulty;
    static int selectTimer;
    static boolean seenIntro;
    static boolean bonusUnlocked;
    static boolean showedHint;
    static int ticks;
    /**
     * Highest level started below 7. It is saved with the progress and raised again when a dialog
     * closes on levels 0 to 9.
     */
    static int bestLevel;
    /**
     * Current step of the loading state 11, or -1 when no load is running.
     */
    static int loadStep = -1;
    static String[] choiceLabels;
    static int choiceIndex;
    /**
     * Reward of the current challenge. 0 means that the challenge failed or none was offered.
     */
    static int prize;
    /**
     * Pickups dropped minus pickups caught on this level. Challenge 2 is lost unless this is 0.
     */
    static int activeDrops;
    static boolean canContinue;
    static Image splashImage;
    static SpriteSheet[] fonts;
    static Image tableImage;
    static int prevSelection;
    static SpriteSheet blockSprite;
    /**
     * Twenty reusable falling pickups. The live ones are always the first dropCount entries.
     */
    static Block[] blockPool;
    static int dropCount;
    /**
     * 23 flags are allocated, but only the first 14 are saved and restored.
     */
    static boolean[] seenPickups;
    static SpriteSheet[] effectSprites;
    /**
     * Sixty slots are allocated, and addEffect fills at most 51 of them.
     */
    static AnimatedSprite[] effects;
    static int effectCount;
    static SpriteSheet introSprite;
    static SpriteSheet pulseSprite;
    static AnimatedSprite[] pulseEffects = new AnimatedSprite[5];
    /**
     * One flag per level 0..4, set when that level's gift is caught. All five must be set for the
     * secret table to open.
     */
    static boolean[] levelDone;
    /**
     * Per difficulty, whether the end-of-level hint has already been shown.
     */
    static boolean[] roundCleared;
    /**
     * Per bonus table, whether it is unlocked. State 45 lists them and lets play start only when
     * all five are unlocked.
     */
    static boolean[] bonusLevels;
    static SpriteSheet giftSheet;
    static int giftX;
    /**
     * Position of the falling gift in 1/256 px. A giftY of -1 means that no gift is falling, and
     * the clear test waits for that.
     */
    static int giftY;
    static Image gameImage;
    static SpriteSheet ballSprite;
    static Random rng = new Random();
    static int roll;
    /**
     * Frame counter for the sideways ball nudge. updateAndPaint resets it after 128.
     */
    static int nudgeTimer;
    /**
     * Shared selection index. Menus wrap it, state 13 uses it as a step counter, and play uses it
     * to carry paddle.facing into the bounce.
     */
    static int cursor;
    /**
     * Frames spent in the current screen or phase. Dialogs ignore keys until it reaches 10, and
     * the walker uses it to time its phases.
     */
    static int stateTicks;
    static Level level;
    static int levelNumber;
    static boolean bonusDone;
    static Paddle paddle;
    static Paddle paddle2;
    /**
     * Indexed by bonusLevel 0..4. The paddle copies the matching value into hitDelay whenever a
     * ball touches it.
     */
    static int[] hitDelays = { 8, 7, 7, 6, 6 };
    static int[] stepSizes = { 512, 768, 1024, 1280, 1536 };
    static int bonusLevel;
    static boolean proceedGate;
    static int hitDelay;
    static int difficulty;
    static boolean toggled;
    static boolean secretMode;
    static int bonusPoints;
    static boolean bonusStart;
    static int retries;
    static int walkerHits;
    static boolean previewShown;
    static int levelChoice;
    /**
     * Four balls made once in state 13 and reused. Balls 0..ballCount-1 are active, and a removed
     * ball is swapped with the last active one.
     */
    static Ball[] balls;
    static int ballCount;
    static int unlockFlags;
    static boolean swapped;
    static AnimatedSprite introEffect;
    /**
     * Walker position in 1/256 px. Columns are 2560 wide (10 px) and rows 1280 high (5 px), so
     * cameraX / 2560 gives the column.
     */
    static int cameraX;
    static int cameraY;
    static int introPhase;
    static int introDir;
    static int introDirY;
    static int introCol;
    /**
     * Capped at 99 each frame. Reaching 0 opens the continue screen.
     */
    static int lives;
    /**
     * Starts at 100 and is capped at 99,999,999 each frame. Falling below 0 after a lost ball is
     * set back to 0.
     */
    static long money = 100L;
    static boolean leftSide;
    /**
     * Ten best money totals, highest first, kept sorted by insertion at game over.
     */
    static long[] highScores;
    static int saveSlot = 1;
    static boolean soundOn = true;
    static boolean saveFlag = false;
    static int levelCount;
    static int[] levelOffsets;
    static int textCount;
    static int[] textOffsets;
    static boolean choiceActive;
    static boolean choiceAvailable;
    static int phase;
    /**
     * State entered when a dialog closes. The dialog sets it back to 5 afterwards, so callers
     * assign it after showDialog each time.
     */
    static int nextState = 5;
    static boolean exitedRound;
    static boolean skipUpdates;
    /**
     * Up to three dialog pages. A '*' in the first page splits it into two pages.
     */
    static String[] dialogLines = new String[3];
    /**
     * Page being shown and number of pages. The dialog ends when dialogLine reaches dialogCount.
     */
    static int dialogLine;
    static int dialogCount;
    static boolean bonusLock;
    static int tick;
    /**
     * Dialogs closed on this level. startLevel resets it, and the end-of-level checks use it so
     * that each dialog shows once.
     */
    static int dialogRepeats;
    static int pulsePeriod;
    static String levelText;
    static boolean ballBoost;
    static Image backdrop;
    static SpriteSheet[] fontCache = new SpriteSheet[8];
    /**
     * Set every play frame once the ball is launched. The run loop then takes the elapsed time off
     * timeLeft and clears the flag again.
     */
    static boolean needsTimeSync = true;
    static boolean launchPending;
    /**
     * Play time left in ms. It starts at 180000 (3 minutes), never goes below 0, and the result
     * screen pays 10 per remaining second.
     */
    static long timeLeft;
    /**
     * Used in several ways. In state 50 it separates the sequence's parts and later holds a start
     * time. Elsewhere its parity picks the sprite for each spark.
     */
    static long messageTimer;
    static boolean hardMode;
    static Image cornerImage = null;
    static Image overlayImage = null;
    static SpriteSheet sparkSprite = null;
    static AnimatedSprite ballEffect;
    static long lastMoney;
    static int lastSecond;
    static int lastHits;
    static int lastRetries;
    static int lastLives;
    static boolean tightSpacing;
    static boolean inDialog;
    static int frameTick;
    static int cheatStep;
    static int cheatTimer;
    /**
     * Lives taken per lost ball.
     */
    static int livesStep = 1;
    static String cheatName;
    static boolean usedContinue;
    static Image leftArrow;
    static Image rightArrow;
    static Image menuIconA;
    static Image menuIconB;
    static Image menuIconC;
    static int dialogTop;
    static Image boostIcon;
    /**
     * Seven wrap buffers, one per caller: 0 to 3 for the two-page text screen, 4 for dialogs, 5
     * for screen 43 and 6 for drawMessage.
     */
    static StringBuffer[] wrapped = new StringBuffer[7];
    static boolean showedEnd;
    /**
     * x offsets of the five bonus labels along the dotted line in state 45.
     */
    static int[] columnOffsets = { 0, 25, 41, 58, 68 };
    /**
     * Frames spent on the splash. Loading continues after 17 frames.
     */
    static int introTicks = -1;
    /**
     * Sheet counter for loading steps 3 and 4. -1 marks the first frame of a step.
     */
    static int loadIndex = -1;
    static int loadSize;
    static Ball tempBall;
    static InputStream resourceStream;
    static boolean dataLoaded;
    static boolean levelLoaded;
    static String levelMessage = null;
    static int messageTicks;
    static Block swapTmp;
    /**
     * Action bits that the previous frame saw as held. Comparing them with keysState gives the
     * edges.
     */
    static int prevKeys;
    /**
     * Bits that went down since the last frame. Most screens react only to these.
     */
    static int keysPressed;
    static int keysReleased;
    /**
     * Action bits currently held. The key events OR bits in and clear them out.
     */
    static int keysState;
    /**
     * Bits released before any frame saw them held. They are cleared only after the next frame has
     * run.
     */
    static int pendingRelease;
    /**
     * Current screen. 10 starts loading, 5 is play and 7 is the pause menu. -1 ends the run loop,
     * which saves and exits.
     */
    static int screenState = 10;
    /**
     * State to return to after the pause menu or after the canvas comes back.
     */
    static int savedState;
    static boolean paused;
    /**
     * Minimum length of a frame in ms, about 18 frames per second.
     */
    static int frameMillis = 55;
    static boolean roundOver;
    static long lastKeyTime;
    static long lastFrameTime;
    static long stateStart;
    /**
     * Skips the gap check on the first frame after entering play or pause, when stateStart may be
     * old.
     */
    boolean firstFrame = true;
    /**
     * Time of the last 1 ms sleep in the run loop.
     */
    long lastSleep = 0L;
    static BlockBreakerCanvas instance;
    /**
     * Command type 1 is Command.SCREEN. A blank label keeps a soft key slot filled without a
     * visible action.
     */
    static Command blankCommand = new Command(" ", 1, 1);
    static Command backCommand = new Command("Back", 1, 1);
    static Command menuCommand = new Command("Menu", 1, 1);
    static Command selectCommand = new Command("Select", 1, 1);
    static Command nextCommand = new Command("Next", 1, 1);
    static Command skipCommand = new Command("Skip", 1, 1);
    static Command menuCommand2 = new Command("Menu", 1, 1);
    /**
     * Commands currently added to the canvas, so setSoftKeys can remove them and skip calls that
     * change nothing.
     */
    static Command leftCommand = null;
    static Command rightCommand = null;
    /**
     * Used only as an object to call getClass() on for getResourceAsStream.
     */
    static Random loader = new Random();
    static String lastResource;
    /**
     * Offset table of the last packed file read by loadOffsets, with the chunk sizes between the
     * offsets and the position used when the sheets are split out of the buffer.
     */
    static int offsetCount;
    static int[] offsets;
    static int headerSize;
    static int[] sizes;
    static byte[] buffer = null;
    static int readPos;
    static int chunkEnd;
    /**
     * Start of each image inside resource /i. Each entry is the sum of the sizes before it: 0 +
     * 965 = 965, 965 + 4513 = 5478, and so on, up to 18802 for image 13.
     */
    static int[] resourceOffsets = { 0, 965, 5478, 5610, 5742, 6472, 7183,
            7328, 7448, 7569, 7689, 7808, 7931,
            18802
    };
    /**
     * Byte length of each of the 14 images. It must match resourceOffsets entry for entry.
     */
    static int[] resourceSizes = { 965, 4513, 132, 132, 730, 711, 145, 120,
            121, 120, 119, 123,
            10871,
            92
    };
    /**
     * The 35 sprite sheets, all kept loaded. getSheet returns them shared, not copied.
     */
    static SpriteSheet[] sprites;
    /**
     * Layouts that buildTable uses to fill one sheet's image slots from the sheets after it. They
     * are read from /d in the order given in state 36.
     */
    static byte[] tableI = new byte[27];
    static byte[] tableH = new byte[16];
    static byte[] tableG = new byte[20];
    static byte[] tableC = new byte[14];
    static byte[] tableF = new byte[10];
    static byte[] tableD = new byte[10];
    static byte[] tableB = new byte[10];
    /**
     * Per group of ten levels, which gift sheet follows sheet 3.
     */
    static byte[] giftSheets = new byte[5];
    /**
     * Ten clips read from /d in state 36. playSound stops all of them before it plays one.
     */
    static AudioClip[] sounds = new AudioClip[10];

    /**
     * Returns the speed for free balls. In normal play it rises from minSpeed toward 1536 as
     * Level.total falls below Level.tileCount. After a lost life (speedHold) it ramps up from the
     * base over 25 s. Secret, bonus-start and cleared levels use a flat 1408. Every result is kept
     * within minSpeed..1536, except the ramp.
     */
    static int computeSpeed() {
        // The lowest speed rises by 5 per level: level 0 gives 768 and level 20 gives 868.
        int minSpeed = 768 + 5 * levelNumber;
        if (!secretMode && !bonusStart && !Level.hasSpecial) {
            int levelH = Level.total;
            if (levelH != Level.tileCount) {
                // Once the grid has shrunk, 4/5 of the drop is subtracted again, so speed climbs
                // faster. Example: tileCount 20 and total 15 give 15 - 5*4/5 = 11.
                levelH = Level.total - (Level.tileCount - Level.total) * 4 / 5;
            }
            // A linear map from remaining tiles to speed. With minSpeed 768, tileCount 20 and
            // levelH 11 it gives 1536 - 768 * 11 / 20 = 1536 - 422 = 1114. A negative levelH, for
            // instance 2 tiles out of 20, gives more than 1536, hence the clamp.
            int speedNow = 1536 - (1536 - minSpeed) * levelH / Level.tileCount;
            if (speedNow > 1536) {
                speedNow = 1536;
            }
            // A rise is limited to one step of (1536 - minSpeed) / tileCount above lastSpeed,
            // which is 38 for minSpeed 768 and 20 tiles. Clearing many tiles at once therefore
            // speeds the ball up over several recomputes. The ramp after a lost life skips the
            // limit.
            if (speedNow - lastSpeed > (1536 - minSpeed) / Level.tileCount && !speedHold) {
                speedNow = lastSpeed + (1536 - minSpeed) / Level.tileCount;
                speedCapped = true;
            }
            // The parentheses give speedNow - 768 + 5 * levelNumber. With speedNow 1114 on level 0
            // this is 346 / 25 = 13 per second for a later ramp.
            speedStep = (speedNow - 768 + 5 * levelNumber) / 25;
            if (!speedHold) {
                // Calls within 500 ms of the last recompute reuse lastSpeed, raised to minSpeed if
                // needed. All balls updated in one frame therefore get the same value, and
                // lastSpeed changes at most once per half second.
                if (System.currentTimeMillis() - speedTimer <= 500 && speedTimer != 0) {
                    if (lastSpeed < minSpeed) {
                        lastSpeed = minSpeed;
                    }
                    return lastSpeed;
                }
                speedTimer = System.currentTimeMillis();
                // Each unit of speedBoost adds 256, and the sum is clamped to minSpeed..1536. Two
                // speed-ups on 1114 give 1626, which becomes 1536, and one slow-down on 900 gives
                // 644, which on level 0 becomes 768.
                if (speedBoost != 0) {
                    speedNow += speedBoost * 256;
                    if (speedNow < minSpeed) {
                        speedNow = minSpeed;
                    }
                    if (speedNow > 1536) {
                        speedNow = 1536;
                    }
                }
                lastSpeed = speedNow;
                return speedNow;
            } else {
                // speedTimer stays 0 from a lost life until the next launch sets it, so a ball
                // held on the paddle gets minSpeed.
                if (speedTimer == 0) {
                    return minSpeed;
                }
                // Whole seconds since the launch. The ramp climbs by speedStep each second from
                // 768 + 5 * levelNumber, so speedStep 13 on level 0 gives 898 after 10 s.
                int elapsed = 1;
                if (speedTimer != 0) {
                    elapsed = (int) ((System.currentTimeMillis() - speedTimer) / 1000);
                }
                if (elapsed <= 25) {
                    speedBase = speedStep * elapsed + 768 + 5 * levelNumber;
                    lastSpeed = speedBase;
                } else {
                    // After 25 s the ramp ends. The timer restarts, so the next call takes the
                    // normal path with a fresh 500 ms window, and this call still returns the last
                    // ramp value.
                    speedHold = false;
                    speedTimer = System.currentTimeMillis();
                }
                return speedBase;
            }
        } else {
            // This branch ignores the tile ratio. One speed-up pickup gives 1408 + 256 = 1664,
            // clamped to 1536, and one slow-down gives 1152.
            int speedNow = 1408;
            if (speedBoost != 0) {
                speedNow += speedBoost * 256;
                if (speedNow < minSpeed) {
                    speedNow = minSpeed;
                }
                if (speedNow > 1536) {
                    speedNow = 1536;
                }
            }
            return speedNow;
        }
    }

    /**
     * Two bytes as an unsigned little-endian value: {0x34, 0x12} gives 0x1234, which is 4660. The
     * 0xff masks stop Java's signed bytes from spreading sign bits into the result.
     */
    public static int readShortLE(byte[] bytes) {
        return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
    }

    /**
     * Same as readShortLE, but starting at offset, which lets a caller walk a longer buffer.
     */
    public static int readShortLEAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Four-byte little-endian value: {1, 0, 0, 0} gives 1 and {0, 1, 0, 0} gives 256. The top byte
     * lands in the sign bit of the int.
     */
    public static int readIntLE(byte[] bytes) {
        return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8) | ((bytes[2] & 0xff) << 16)
                | ((bytes[3] & 0xff) << 24);
    }

    /**
     * Moves the shared cursor one item per press and reports a confirm. Up bits 1285 are 1, 4, 256
     * and 1024, and down bits 20490 are 2, 8, 4096 and 16384, as keyToAction assigns them.
     * Pressing both in the same frame leaves the cursor where it was.
     */
    static boolean navigateMenu(int count) {
        if ((keysPressed & 1285) != 0) {
            cursor--;
        }
        if ((keysPressed & 20490) != 0) {
            cursor++;
        }
        // Wraps at both ends: with count 7, -1 becomes 6 and 7 becomes 0. The equality test relies
        // on the cursor starting inside 0..count-1 and moving by at most one.
        if (cursor < 0) {
            cursor = count - 1;
        }
        if (cursor == count) {
            cursor = 0;
        }
        // Confirm is bit 16, bit 2048 or the right soft command bit 524288, together 526352. The
        // left soft command bit 1048576 and the digit 0 bit 65536, together 1114112, also return
        // true, so callers test 1048576 again to tell back from select.
        boolean pressed = (keysPressed & 526352) != 0;
        if ((keysPressed & 1114112) != 0) {
            pressed = true;
        }
        // Items 0 and 1 play sound 2 and the others sound 3. No sound plays while savedState is 5,
        // which is the case in the pause menu opened from play.
        if (pressed && savedState != 5) {
            if (cursor != 0 && cursor != 1) {
                playSound(3, 1);
            } else {
                playSound(2, 1);
            }
        }
        return pressed;
    }

    /**
     * Fills a w by h box and outlines it with three rings 1, 2 and 3 px outside it. drawRect
     * covers width + 1 pixels, so w + 5 at x - 3 reaches x + w + 2 and matches the offset on the
     * left.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(9719888);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(16726329);
        graphics.drawRect(x - 3, y - 3, w + 5, h + 5);
        graphics.setColor(16777215);
        graphics.drawRect(x - 2, y - 2, w + 3, h + 3);
        graphics.setColor(16756025);
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /**
     * The HUD is redrawn only when a shown value changed. resetHud sets the cached values to -1
     * to force a redraw. The seconds digit is timeLeft/1000 mod 10. Example: 125,400 ms gives 5.
     */
    static boolean shouldRedraw() {
        // The cast to int happens before the division. timeLeft starts at 180000, well within int
        // range. In secret mode the comparison uses walker hits and retries instead of time, money
        // and lives.
        int sec = (int) timeLeft / 1000 % 10;
        if (!secretMode) {
            if (lastSecond == sec && lastMoney == money && lastLives == lives) {
                return false;
            }
        } else {
            if (lastHits == walkerHits && lastRetries == retries) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks line ends in wrapped[index] with backslashes for drawWrappedLines. Each step jumps
     * width characters ahead and backs up to the nearest space, which becomes the mark. With width
     * 5, 'aaa bbb ccc' gets marks at the spaces at 3 and 7, then position 12 passes the end and
     * the last character becomes a mark.
     */
    static void wrapText(String text, int width, int index) {
        int pos = 0;
        int length = text.length();
        wrapped[index] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            pos += width;
            if (pos >= length) {
                // Past the end, the final character is overwritten with the mark so that
                // drawWrappedLines draws the last line. That character is never shown.
                wrapped[index].setCharAt(length - 1, '\\');
                done = 1;
            }
            if (done == 0) {
                if (wrapped[index].charAt(pos) == 32) {
                    wrapped[index].setCharAt(pos, '\\');
                } else {
                    // Backs up to the last space before pos. pos then points at the new mark, so
                    // the next jump counts from just before the next line.
                    for (; wrapped[index].charAt(pos) != 32; pos--) {
                        ;
                    }
                    wrapped[index].setCharAt(pos, '\\');
                }
            }
        }
    }

    /**
     * Draws every segment that ends in a backslash on its own line, 8 px below the previous one,
     * left-aligned at x on SpriteSheet.screen. Characters after the last backslash are not drawn,
     * which is why wrapText always marks the end.
     */
    static void drawWrappedLines(String text, int x, int y) {
        int start = 0;
        int line = 0;
        for (int idx5 = 0; idx5 < text.length(); idx5++) {
            if (text.charAt(idx5) == 92) {
                String part = text.substring(start, idx5);
                start = idx5 + 1;
                drawText(SpriteSheet.screen, 0, x, y + line * 8, part, 0);
                line++;
            }
        }
    }

    /**
     * Shows a short notice in a 108 by 19 box centred at x 64. The text is wrapped at 28
     * characters into wrapped[6], and only the first two lines are drawn, at y 68 and 75. When the
     * text fits on one line its only mark is the last character, and the second draw is skipped.
     */
    static void drawMessage(String text) {
        drawFrame(SpriteSheet.screen, 10, 64, 108, 19);
        wrapText(text, 28, 6);
        String message = new String(wrapped[6]);
        int split = message.indexOf("\\");
        drawText(SpriteSheet.screen, 0, 64, 68, message.substring(0, split), 2);
        if (split != message.length() - 1) {
            drawText(SpriteSheet.screen, 0, 64, 75, message.substring(split + 1, message.length() - 1), 2);
        }
    }

    /**
     * Speech box above cornerImage in the lower right corner. Its height allows length / 33 + 2
     * lines of 8 px plus 10 px, so a 70-character page gives 2 + 2 = 4 lines and 42 px. The box
     * bottom sits 5 px above the image, and the tail at x 90..98 points down into that gap.
     */
    static void drawDialog(Graphics graphics) {
        int height = (dialogLines[dialogLine].length() / 33 + 2) * 8 + 10;
        dialogTop = 143 - cornerImage.getHeight() - height - 5;
        SpriteSheet.screen.drawImage(cornerImage, 128 - cornerImage.getWidth(),
                143 - cornerImage.getHeight(), 0);
        graphics.setColor(16726329);
        graphics.drawRect(0, dialogTop, 127, height - 1);
        graphics.setColor(16753977);
        graphics.drawRect(1, dialogTop + 1, 125, height - 3);
        graphics.setColor(9719888);
        graphics.fillRect(2, dialogTop + 2, 124, height - 4);
        graphics.setColor(16726329);
        graphics.drawLine(90, dialogTop + height, 94, dialogTop + 4 + height);
        graphics.drawLine(98, dialogTop + height, 94, dialogTop + 4 + height);
        graphics.setColor(16753977);
        graphics.drawLine(90, dialogTop + height - 1, 94, dialogTop + 4 + height - 1);
        graphics.drawLine(98, dialogTop + height - 1, 94, dialogTop + 4 + height - 1);
        graphics.setColor(9719888);
        // Fills the inside of the tail one pixel narrower per row, so the box colour runs into the
        // point.
        for (int idx2 = 0; idx2 <= 4; idx2++) {
            graphics.drawLine(90 + idx2, dialogTop + height - 2 + idx2, 98 - idx2, dialogTop + height - 2 + idx2);
        }
        // Wraps at 33 characters, the same width as the height estimate, into buffer 4. The lines
        // are then drawn 3 px in from the left and 5 px below the box top.
        wrapText(dialogLines[dialogLine], 33, 4);
        drawWrappedLines(new String(wrapped[4]), 3, dialogTop + 5);
    }

    /**
     * One frame. It applies the caps and the ball nudge, then runs the code for the current
     * screenState. Most state changes take effect on the next frame, except where a case falls
     * through. Cases read keysPressed for new presses and keysState for held keys, both set by
     * paint before this call.
     */
    void updateAndPaint(Graphics graphics) {
        // Wraps from 255 back to 0.
        frameTick = frameTick + 1 & 255;
        // The caps keep money within 8 digits and lives within 2, and keep both inside the four
        // bytes that saveProgress stores for each.
        if (money > 99999999) {
            money = 99999999L;
        }
        if (lives > 99) {
            lives = 99;
        }
        // After 128 frames each ball that is not held on the paddle gets 64 added to dx, a small
        // push toward larger x. In play, case 5 advances the same counter again, so there it
        // reaches the limit sooner.
        if (++nudgeTimer > 128) {
            for (int idx1 = 0; idx1 < ballCount; idx1++) {
                if (paddle != null && balls[idx1] != paddle.heldBall) {
                    balls[idx1].dx += 64;
                }
            }
            nudgeTimer = 0;
        }
        switch (screenState) {
        // Sound choice shown once after loading. The current setting is drawn in font 3, and the
        // other one in font 4 one pixel lower. Bits 16643 (1, 2, 256 and 16384) flip the setting,
        // and confirm saves it and goes on to state 12, which builds the menu texts.
        case -2: {
            String soundOnText = "Sound is on";
            String soundOffText = "Sound is off";
            SpriteSheet.screen = graphics;
            graphics.setClip(0, 0, 128, 143);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 143);
            drawFrame(graphics, 29, 34, 70, 50);
            if (soundOn) {
                drawText(graphics, 3, 64, 45, soundOnText, 2);
            } else {
                drawText(graphics, 4, 64, 47, soundOnText, 2);
            }
            if (!soundOn) {
                drawText(graphics, 3, 64, 65, soundOffText, 2);
            } else {
                drawText(graphics, 4, 64, 67, soundOffText, 2);
            }
            setSoftKeys(blankCommand, nextCommand);
            if ((keysPressed & 16643) != 0) {
                soundOn = !soundOn;
            }
            if ((keysPressed & 526352) != 0) {
                playSound(4, 1);
                screenState = 12;
                saveProgress();
            }
            break;
        }
        // The play screen. Each frame it refreshes ball speeds, draws the level and handles the
        // start-of-level phases. It then moves the paddle, pickups, gift and effects, moves and
        // bounces each ball, and runs the secret-mode walker. Finally it checks for a cleared
        // level, a lost last ball and game over.
        case 5: {
            if ((difficulty != 1 || !secretMode) && ++nudgeTimer > 128) {
                for (int idx1 = 0; idx1 < ballCount; idx1++) {
                    if (paddle != null && balls[idx1] != paddle.heldBall) {
                        balls[idx1].dx += 64;
                    }
                }
                nudgeTimer = 0;
            }
            // Ball speeds are recomputed only when the tile total changed, during the ramp after a
            // lost life, or after a capped rise. If the level grew, tileCount is raised so that
            // the ratio in computeSpeed stays at most 1.
            if (lastTotal != Level.total || speedHold || speedCapped) {
                lastTotal = Level.total;
                if (Level.total > Level.tileCount) {
                    Level.tileCount = Level.total;
                }
                for (int idx1 = 0; idx1 < ballCount; idx1++) {
                    if (balls[idx1] != paddle.heldBall && !balls[idx1].caught && balls[idx1] != null) {
                        balls[idx1].speed = computeSpeed();
                    }
                }
            }
            stateTicks++;
            canUpdate = true;
            // Before the level starts (phase 0), difficulty is kept at 4 or below unless
            // proceedGate is set. The bonus tables set it to 5 and up.
            if (phase == 0 && difficulty > 4 && !proceedGate) {
                difficulty = 4;
            }
            level.draw(graphics, phase == 0);
            // Outside secret mode, every tenth level below 60 opens a two-line dialog before play.
            // dialogRepeats counts the dialogs closed on this level, so the dialog shows once.
            // roundOver keeps state 80 from taking over while it is open.
            if (levelNumber < 60 && !secretMode && levelNumber % 10 == 0 && dialogRepeats < 1) {
                showDialog(2);
                roundOver = true;
                dialogLines[0] = SpriteSheet.texts[57 + difficulty * 2];
                dialogLines[1] = SpriteSheet.texts[57 + difficulty * 2 + 1];
                screenState = 33;
            }
            // On levels with Level.hasSpecial, once the ball is launched, tile 17 is placed at
            // random every pulsePeriod frames.
            if (Level.hasSpecial && stateTicks % pulsePeriod == 0 && launchPending) {
                level.placeRandomTile(17);
            }
            if (Level.allClear) {
                level.pulseObjects();
            }
            // Bottom text line at y 135. With 30 ticks left the message is drawn. With 1 left the
            // strip is cleared and the power notice drawn if set. The text stays in between
            // because nothing redraws that strip.
            if ((levelMessage != null && messageTicks != 0) || Paddle.powerNotice) {
                if (messageTicks == 1) {
                    level.redrawClip(0, 135, 128, 8);
                    if (Paddle.powerNotice) {
                        drawText(graphics, 0, 64, 135, SpriteSheet.texts[218], 2);
                    }
                } else if (messageTicks == 30) {
                    level.redrawClip(0, 135, 128, 8);
                    drawText(graphics, 0, 64, 135, levelMessage, 2);
                }
                messageTicks--;
            }
            // Phase 0 is handled by state 80, which shows the level card and advances phase. Phase
            // 1 waits for bit 2048 or 16 with the clock stopped, because launchPending is false,
            // and with pausing blocked, because canUpdate is false.
            if (phase == 0 && !roundOver) {
                screenState = 80;
            } else if (phase == 1) {
                resetHud();
                SpriteSheet.drawHud(graphics, false);
                setSoftKeys(blankCommand, blankCommand);
                drawText(graphics, 0, 64, 135, SpriteSheet.texts[41], 2);
                canUpdate = false;
                launchPending = false;
                stateStart = System.currentTimeMillis();
                if ((keysPressed & 2064) != 0) {
                    launchPending = true;
                    level.draw(graphics, true);
                    phase++;
                    setSoftKeys(blankCommand, menuCommand);
                    resetHud();
                    SpriteSheet.drawHud(graphics, false);
                    screenState = 5;
                    // Leaving only bit 2048 in keysPressed lets the fire check further down see a
                    // press with phase now 2, so the held ball is released in this same frame.
                    keysPressed = 2048;
                }
            }
            if (shouldRedraw()) {
                SpriteSheet.drawHud(graphics, false);
            }
            // Once the ball is launched, each frame asks the run loop to take the elapsed time off
            // timeLeft.
            if (launchPending) {
                needsTimeSync = true;
            }
            if (Level.queueHead != Level.queueTail) {
                level.processQueue();
            }
            // Paddle flag 8192 marks the paddle as knocked out after the last ball was lost. The
            // end of this case sets it, and state 51 animates it. While it is clear, held bits
            // 1028 call move(false), held bits 4104 call move(true), and a fire press launches.
            if ((paddle.flags & 8192) == 0) {
                if ((keysState & 1028) != 0) {
                    paddle.move(false);
                } else if ((keysState & 4104) != 0) {
                    paddle.move(true);
                }
                // A fire press from phase 2 on starts the ramp clock if a lost life reset it,
                // calls the paddle's fire action and releases any held ball. swapped records that
                // the paddle launched.
                if ((keysPressed & 2064) != 0 && phase > 1) {
                    if (speedTimer == 0) {
                        speedTimer = System.currentTimeMillis();
                    }
                    launchPending = true;
                    Paddle.fire = true;
                    paddle.fireLaser();
                    if (paddle.heldBall != null) {
                        swapped = true;
                        paddle.release();
                    }
                }
            } else if (paddle.timer == 0) {
                if ((paddle.flags & 8192) != 0) {
                    balls[ballCount].launch(16384, 29440, computeSpeed() / 3, computeSpeed());
                    resetHud();
                    lastRetries = 0;
                    level.draw(graphics, true);
                    paddle.heldBall = balls[ballCount++];
                }
                paddle.flags = 1;
                paddle.direction = 1;
                paddle.posX = 16384;
            }
            // cursor carries paddle.facing into the bounce call below, where it is halved.
            cursor = paddle.facing;
            paddle.update();
            updatePickups(graphics, true);
            drawGift(graphics);
            drawEffects();
            level.expandBlast();
            level.updateTimers();
            // skipUpdates freezes the balls after the first clear of a level below 7, while its
            // hint dialog runs.
            if (!skipUpdates) {
                for (int idx2 = 0; idx2 < ballCount; idx2++) {
                    if (balls[idx2] != paddle.heldBall && !balls[idx2].caught) {
                        // Each ball moves and is tested against the tiles twice per frame, so each
                        // test covers half of the frame's travel.
                        balls[idx2].move();
                        level.collideWithTiles(balls[idx2]);
                        balls[idx2].move();
                        level.collideWithTiles(balls[idx2]);
                        // hitFlag becomes true once the ball's lower edge passes the paddle's top,
                        // and stays true until a normal bounce clears it.
                        balls[idx2].hitFlag |= balls[idx2].y + balls[idx2].radius > paddle.posY;
                        if (balls[idx2].overlaps(paddle)) {
                            toggled = !toggled;
                            hitDelay = hitDelays[bonusLevel];
                            // A ball whose centre is more than its power below the paddle top has
                            // met the paddle from the side. Its horizontal direction is reversed
                            // once, and hitFlag stops a second reversal while it falls.
                            if (balls[idx2].y - balls[idx2].power > paddle.posY) {
                                if (!balls[idx2].hitFlag && balls[idx2].dy > 0) {
                                    balls[idx2].hitFlag = true;
                                    balls[idx2].dx = -balls[idx2].dx;
                                }
                            } else if ((paddle.flags & 2) != 0 && paddle.heldBall == null
                                    && (prevKeys & 2048) == 0) {
                                paddle.mode = 1;
                                paddle.heldBall = balls[idx2];
                                balls[idx2].dx = balls[idx2].x - paddle.posX;
                                balls[idx2].dy = 0;
                            } else {
                                balls[idx2].hitFlag = false;
                                // The bounce angle scales with the hit offset. A hit half a width
                                // from the centre gives a horizontal push equal to the ball speed.
                                if (balls[idx2].bounce((balls[idx2].x - paddle.posX) * 2
                                        * balls[idx2].speed / paddle.width, cursor >> 1,
                                        true)) {
                                    paddle.hitFlag = true;
                                    if (idx2 == 0) {
                                        swapped = true;
                                    }
                                    paddle.recoil = -3;
                                    paddle.mode = 1;
                                }
                            }
                        }
                        if (balls[idx2] != null) {
                            balls[idx2].draw(graphics);
                        }
                        // With ballBoost set, a floor at 129 px sends the ball back up once: dy is
                        // reversed, y is set to 33024 plus the radius, and the boost ends. The
                        // level and HUD are redrawn so that the boost icon is gone.
                        if (ballBoost && balls[idx2].y + balls[idx2].radius > 33024) {
                            ballBoost = false;
                            level.draw(graphics, true);
                            resetHud();
                            SpriteSheet.drawHud(graphics, false);
                            balls[idx2].dy = -balls[idx2].dy;
                            balls[idx2].y = 33024 + balls[idx2].radius;
                        }
                        // In secret mode a ball other than ball 0 that comes within 15 px of the
                        // top is removed after its area is redrawn. It is swapped with the last
                        // active ball, and this index is checked again.
                        if (secretMode && idx2 != 0 && balls[idx2].y - balls[idx2].radius <= 3840) {
                            level.redrawClip(balls[idx2].left, balls[idx2].top - 1,
                                    (balls[idx2].power >> 8) + 1, (balls[idx2].power >> 8) + 3);
                            if (--ballCount > 0) {
                                tempBall = balls[idx2];
                                balls[idx2] = balls[ballCount];
                                balls[ballCount] = tempBall;
                                idx2--;
                            }
                        }
                        // A ball below 140 px is lost. In secret mode, losing ball 0 ends the
                        // frame at once and counts a retry, which the walker code then handles.
                        if (balls[idx2].y - balls[idx2].radius > 35840) {
                            if (secretMode && idx2 == 0) {
                                ballCount = 0;
                                retries++;
                                return;
                            }
                            // When the last ball goes, 1000 is taken if tiles remain, never going
                            // below 0, and the loop stops. The lost-ball block after the loop
                            // handles the life. Otherwise the lost ball is swapped behind the
                            // active ones and this index is checked again.
                            if (--ballCount <= 0) {
                                if (Level.remaining > 0) {
                                    money -= 1000;
                                }
                                if (money < 0) {
                                    money = 0L;
                                }
                                break;
                            }
                            tempBall = balls[idx2];
                            balls[idx2] = balls[ballCount];
                            balls[ballCount] = tempBall;
                            idx2--;
                        }
                    } else if (balls[idx2].caught) {
                        balls[idx2].draw(graphics);
                    } else {
                        // A ball that is neither free nor caught is held on the paddle. It is kept
                        // within half the size's stepOffsets value either side of the centre, so a
                        // value of 20 allows plus or minus 10 px, 2560 in fixed point.
                        int leftBound = paddle.posX
                                - (stepOffsets[paddle.sizeIndex] / 2 << 8);
                        int rightBound = paddle.posX
                                + (stepOffsets[paddle.sizeIndex] / 2 << 8);
                        if (leftBound > balls[idx2].x) {
                            balls[idx2].x = leftBound;
                        }
                        if (rightBound < balls[idx2].x) {
                            balls[idx2].x = rightBound;
                        }
                        balls[idx2].draw(graphics);
                    }
                }
            }
            if (secretMode) {
                // Secret level 49 shows one dialog before anything else, once, and play resumes
                // after it.
                if (levelNumber == 49 && !bonusDone && !proceedGate) {
                    bonusDone = true;
                    showDialog(1);
                    dialogLines[0] = SpriteSheet.texts[80];
                    screenState = 33;
                    nextState = 5;
                }
                // On difficulty 0 in secret mode a walker moves over a grid of 10 by 5 px cells:
                // cameraX / 2560 is its column and cameraY / 1280 its row. It is created when
                // first needed, its phase decides what it does each frame, and six hits by ball 0
                // end the level.
                switch (difficulty) {
                case 0: {
                    if (introSprite == null) {
                        introSprite = getSheet(1);
                        stateStart = System.currentTimeMillis();
                    }
                    if (introEffect == null) {
                        introEffect = new AnimatedSprite(introSprite);
                        introEffect.setSequence(0);
                        introCol = 2;
                        cameraX = 3072;
                        cameraY = 5120;
                        introDir = 0;
                        introDirY = 0;
                        introPhase = 0;
                        stateStart = System.currentTimeMillis();
                    }
                    // Phase 3 is the fireworks ending, where the walker itself is no longer drawn.
                    if (introPhase != 3) {
                        introEffect.setPosition(cameraX + 2560, cameraY + 3840 - 256);
                        introEffect.drawClipped(0, 0, 0, true);
                    }
                    int col = cameraX / 2560;
                    int row = cameraY / 1280;
                    // Phase 0 waits for the launch, 4 walks, 1 stops and sets a cell, 2 is stunned
                    // after a hit, and 3 plays the final bursts.
                    switch (introPhase) {
                    case 0:
                        SpriteSheet.drawHud(graphics, false);
                        if (launchPending) {
                            introPhase = 4;
                        }
                        break;
                    case 4:
                        launchPending = false;
                        // A retry, counted when ball 0 was lost, ends the secret level. The walker
                        // is dropped, and state 29 leads to the continue screen.
                        if (retries > 0) {
                            playSound(5, 1);
                            cursor = 0;
                            bonusLock = false;
                            introEffect = null;
                            introSprite = null;
                            walkerHits = 0;
                            retries = 0;
                            screenState = 29;
                            return;
                        }
                        introEffect.setSequence(0);
                        // The walker moves 2 px per frame. Direction 0 increases x, 1 decreases x
                        // and 2 moves vertically, where introDirY 0 moves down and 1 moves up.
                        if (introDir == 0) {
                            cameraX += 512;
                        } else if (introDir == 1) {
                            cameraX -= 512;
                        } else if (introDirY == 0) {
                            cameraY += 512;
                        } else if (introDirY == 1) {
                            cameraY -= 512;
                        }
                        // Turns: after a vertical step into a new row it heads right from column 1
                        // and left from any other column. Moving right it turns vertical at column
                        // 9. Moving left below column 1 it is pushed back 4 px and turns vertical.
                        // Vertical travel reverses at rows 19 and 4.
                        if (introDir == 2 && introDirY == 1 && cameraY == row * 1280) {
                            introDir = col == 1 ? 0 : 1;
                        }
                        if (introDir == 0 && col >= 9) {
                            introDir = 2;
                        }
                        if (introDir == 1 && col < 1) {
                            col++;
                            cameraX += 1024;
                            introDir = 2;
                        }
                        if (introDir == 2 && introDirY == 0 && row != cameraY / 1280) {
                            introDir = col == 1 ? 0 : 1;
                        }
                        if (introDirY == 0 && row + 1 >= 20) {
                            introDirY = 1;
                        }
                        if (introDir < 2 && introDirY == 1 && row == 4) {
                            introDirY = 0;
                        }
                        // An empty cell under the walker starts phase 1 with a fresh tick count.
                        if (level.tileAt(col, row) == 0) {
                            introPhase = 1;
                            stateTicks = 0;
                        }
                        // While balls are in play, the code falls through into phase 1's code.
                        if (ballCount == 0) {
                            break;
                        }
                    case 1:
                        introEffect.setSequence(1);
                        // After 5 ticks one tile next to the walker is set to 1. In column 0 the
                        // walker moves 4 px right instead. Level.dirty then asks for a redraw, and
                        // walking resumes.
                        if (stateTicks >= 5) {
                            if (col - 1 >= 0) {
                                level.tiles[col - 1][row - 4] = 1;
                            } else {
                                cameraX += 1024;
                            }
                            Level.dirty = true;
                            introPhase = 4;
                        }
                        break;
                    case 2:
                        introEffect.setSequence(2);
                        if (stateTicks >= 20) {
                            introPhase = 4;
                        }
                        break;
                    case 3:
                        // Bursts at ticks 4, 6, 8 and 10 reuse pulse slots 0 to 3. At tick 15 the
                        // walker's sprites are freed and the level ends through state 50 with
                        // endType 1.
                        if (stateTicks == 4) {
                            spawnBurst(0, cameraX + 2560, cameraY + 3840);
                        } else if (stateTicks == 6) {
                            spawnBurst(1, cameraX + 2560, cameraY + 3840);
                        } else if (stateTicks == 8) {
                            spawnBurst(2, cameraX + 2560, cameraY + 3840);
                        } else if (stateTicks == 10) {
                            spawnBurst(3, cameraX + 2560, cameraY + 3840);
                        } else if (stateTicks >= 15) {
                            playSound(1, 1);
                            cursor = 0;
                            introSprite = null;
                            introEffect = null;
                            System.gc();
                            clearFireworks();
                            messageTimer = 0L;
                            endType = 1;
                            screenState = 50;
                        }
                        break;
                    default:
                        break;
                    }
                    // Ball 0 hitting a 27 by 19 px box around the walker counts a hit unless the
                    // walker is already stunned or in its ending. The sixth hit starts the ending,
                    // and earlier hits stun it. stateTicks restarts at 2, so a stun lasts 18
                    // frames.
                    if (level.collideWithRect(balls[0], cameraX - 3456, cameraY - 4864, 6912, 4864)
                            && introPhase != 2 && introPhase != 3) {
                        walkerHits++;
                        if (walkerHits >= 6) {
                            introPhase = 3;
                            initPulseEffects();
                            spawnBurst(0, cameraX + 2560, cameraY + 3840);
                        } else {
                            introPhase = 2;
                        }
                        stateTicks = 2;
                    }
                    stateTicks++;
                    break;
                }
                default:
                    break;
                }
            }
            paddle.draw(graphics, false);
            if (ballBoost) {
                graphics.drawImage(boostIcon, 9, 128, 0);
            }
            // The level is done when Level.remaining is 0, no pickups are falling, no gift is falling
            // and no blast is running.
            if (Level.remaining == 0 && dropCount == 0 && giftY == -1 && !secretMode
                    && Level.blastKind < 0) {
                // Levels ending in 4, 2 and 3 first show one dialog each. A level ending in 5 goes
                // straight to the end sequence, without the clear bonus. Levels below 7 then spend
                // one frame with frozen balls, showing a gift hint the first time per difficulty.
                // The frame after that pays the bonus and starts state 50.
                if (levelNumber % 10 == 4 && dialogRepeats < 1) {
                    showDialog(1);
                    dialogLines[0] = SpriteSheet.texts[67 + difficulty];
                    screenState = 33;
                } else if (levelNumber % 10 == 5 && dialogRepeats < 1) {
                    endType = 0;
                    screenState = 50;
                } else if (levelNumber % 10 == 2 && dialogRepeats < 1) {
                    showDialog(1);
                    dialogLines[0] = SpriteSheet.texts[288 + difficulty * 3];
                    screenState = 33;
                } else if (levelNumber % 10 == 3 && dialogRepeats < 1) {
                    showDialog(1);
                    dialogLines[0] = SpriteSheet.texts[288 + difficulty * 3 + 1];
                    screenState = 33;
                } else if (levelNumber < 7 && !exitedRound) {
                    skipUpdates = true;
                    exitedRound = true;
                    if (!secretMode && levelNumber < levelDone.length
                            && dialogRepeats < 2 && !roundCleared[difficulty]) {
                        showDialog(1);
                        // The hint depends on whether this level's gift was caught.
                        if (levelDone[levelNumber]) {
                            dialogLines[0] = SpriteSheet.texts[86 + difficulty];
                        } else {
                            dialogLines[0] = "No gift? No secret table! ";
                        }
                        screenState = 33;
                        showedHint = true;
                        roundCleared[difficulty] = true;
                        saveProgress();
                    }
                } else {
                    exitedRound = false;
                    messageTimer = 0L;
                    playSound(1, 1);
                    // The 2000 clear bonus is paid only if no ball was lost on this level.
                    if (!usedContinue) {
                        money += 2000;
                    }
                    endType = 0;
                    screenState = 50;
                    // leftSide records whether the paddle ended at or left of 88 px. State 50 uses
                    // it to choose the exit direction.
                    if (paddle.posX > 22528) {
                        leftSide = false;
                    } else {
                        leftSide = true;
                    }
                    for (int idx2 = 0; idx2 < 4; idx2++) {
                        Paddle.leftY[idx2] = -1;
                        Paddle.rightY[idx2] = -1;
                    }
                    messageTimer = 0L;
                    setSoftKeys(blankCommand, nextCommand);
                }
            }
            // Runs once all balls are gone. A life is taken only if Level.remaining is non-zero. The
            // speed ramp restarts from 768 on the next launch.
            if (ballCount == 0 && (paddle.direction & 8192) == 0) {
                playSound(5, 1);
                dropCount = 0;
                if (Level.remaining != 0) {
                    lives -= livesStep;
                    speedBoost = 0;
                    lastSpeed = computeSpeed();
                    speedHold = true;
                    speedBase = 768;
                    speedTimer = 0L;
                }
                levelMessage = null;
                Paddle.powerNotice = false;
                paddle.sizeIndex = 2;
                usedContinue = true;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    Paddle.leftY[idx2] = -1;
                    Paddle.rightY[idx2] = -1;
                }
                // Magnet bit 2 and bit 8 are removed from both flag words, and 8192 marks the
                // paddle as knocked out. State 51 sinks the paddle and then returns to play, where
                // the respawn code waits for paddle.timer.
                paddle.flags &= ~2;
                paddle.flags &= ~8;
                paddle.direction &= ~2;
                paddle.direction &= ~8;
                paddle.addFlag(8192);
                screenState = 51;
                launchPending = false;
            }
            // Game over opens the continue screen. Money enters the sorted top ten only if it
            // beats the tenth score.
            if (lives == 0) {
                playSound(5, 1);
                cursor = 0;
                screenState = 8;
                if (money <= highScores[9]) {
                    return;
                }
                // The new score replaces slot 9 and swaps upward while it is larger than the score
                // above, stopping at the first failed comparison. With 500, 300 and 100 at the end
                // and money 400, it passes 300 and stops below 500.
                int idx2 = 1;
                int idx3 = 9;
                highScores[idx3] = money;
                for (; idx2 != 0 && idx3 > 0; idx3--) {
                    idx2 = 0;
                    if (highScores[idx3 - 1] < highScores[idx3]) {
                        long swap = highScores[idx3 - 1];
                        highScores[idx3 - 1] = highScores[idx3];
                        highScores[idx3] = swap;
                        idx2 = 1;
                    }
                }
            }
            // The right soft command, bit 524288, pauses play.
            if ((keysPressed & 524288) != 0) {
                pauseGame(true);
            }
            break;
        }
        // Pause menu over a redrawn frame of the game. The four entries are resume, sound toggle,
        // quit to menu and exit with confirmation. The arrows beside the entry move 3 px every two
        // frames.
        case 7: {
            level.draw(graphics, true);
            paddle.draw(graphics, false);
            for (int idx1 = 0; idx1 < ballCount; idx1++) {
                balls[idx1].draw(graphics);
            }
            resetHud();
            SpriteSheet.drawHud(graphics, false);
            if (introEffect != null) {
                introEffect.drawClipped(0, 0, 0, true);
            }
            if (paddle2 != null) {
                paddle2.draw(graphics, true);
            }
            // Boss art is drawn only while those sheets are loaded. Its anchor is in 1/256 px.
            if (bossSprites != null) {
                bossSprites[bonusIndex].drawFrame(0, anchorX >> 8, anchorY >> 8, 0);
                titleSprite.drawFrame(titleWidth / 2, (anchorX >> 8) + 20,
                        (anchorY >> 8) - 5, 0);
                digitSprite.drawFrame(digits[0], (anchorX >> 8) - 12, (anchorY >> 8) + 2, 0);
                digitSprite.drawFrame(digits[1], (anchorX >> 8) - 4, (anchorY >> 8) + 2, 0);
                digitSprite.drawFrame(digits[2], (anchorX >> 8) + 4, (anchorY >> 8) + 2, 0);
            }
            if (bossSprite != null) {
                int bossY = (anchorY >> 8) + 25;
                shadowSprite.drawFrame(0, anchorX >> 8, bossY, 0);
                bossSprite.currentSet = (byte) bonusIndex;
                bossSprite.drawFrame(0, anchorX >> 8, anchorY >> 8, 0);
            }
            stateTicks++;
            String suffix = "";
            if (cursor == 1) {
                suffix = soundOn ? SpriteSheet.texts[216] : SpriteSheet.texts[217];
            }
            int blink;
            if (stateTicks % 4 < 2) {
                blink = 3;
            } else {
                blink = 0;
            }
            // An out-of-range cursor is reset, so characterNames is only indexed within 0..3.
            if (cursor >= 0 && cursor <= 3) {
                drawText(graphics, 2, 64, 95,
                        characterNames[cursor] + suffix,
                        2);
            } else {
                cursor = 0;
            }
            // Anchors 10 and 6 are VCENTER|RIGHT and VCENTER|LEFT, so the arrows sit on either
            // side of the centred entry.
            graphics.drawImage(leftArrow, 26 + blink, 100, 10);
            graphics.drawImage(rightArrow, 101 - blink, 100, 6);
            if (navigateMenu(4)) {
                // The left soft command always resumes, whichever entry is selected.
                if ((keysPressed & 1048576) != 0) {
                    cursor = 0;
                }
                System.gc();
                switch (cursor) {
                case 0:
                    setSoftKeys(blankCommand, menuCommand);
                    resetHud();
                    level.draw(graphics, true);
                    canUpdate = true;
                    pauseGame(false);
                    break;
                case 1:
                    soundOn = !soundOn;
                    break;
                case 2:
                    System.gc();
                    screenState = 20;
                    resetGameState();
                    cursor = 0;
                    SpriteSheet.drawProgressBar(graphics, 100);
                    break;
                // Exit asks through state 40 with target 7, which comes back here on no.
                case 3:
                    if (confirmResult == -1) {
                        confirmYes = false;
                        screenState = 40;
                        confirmTarget = 7;
                    }
                    break;
                default:
                    break;
                }
            }
            if ((keysPressed & 1048576) != 0) {
                pauseGame(false);
            }
            break;
        }
        // Continue or quit after the last life. A continue costs 200,000, or all money if there is
        // less, and nothing in secret mode. The charge is taken whichever answer is confirmed, and
        // both answers set lives to 10 and save.
        case 8: {
            setSoftKeys(blankCommand, selectCommand);
            level.draw(graphics, true);
            drawFrame(graphics, 8, 58, 112, 65);
            int y2 = 68;
            long bet;
            if (!secretMode) {
                bet = 200000L;
                if (bet > money) {
                    bet = money;
                }
            } else {
                bet = 0L;
            }
            drawText(graphics, 0, 64, y2 - 1, SpriteSheet.texts[42], 2);
            if (bet != 0) {
                drawText(graphics, 0, 64, y2 + 7,
                        SpriteSheet.texts[207] + "$" + bet,
                        2);
            }
            drawText(graphics, 0, 64, y2 + 15, SpriteSheet.texts[43], 2);
            if (cursor == 0) {
                drawText(graphics, 3, 44, y2 + 34, SpriteSheet.texts[44], 0);
                drawText(graphics, 4, 84, y2 + 35, SpriteSheet.texts[45], 1);
            } else {
                drawText(graphics, 4, 44, y2 + 35, SpriteSheet.texts[44], 0);
                drawText(graphics, 3, 84, y2 + 34, SpriteSheet.texts[45], 1);
            }
            // Bits 1028 and 4104 both flip between the two answers.
            if ((keysPressed & 1028) != 0) {
                if (cursor == 1) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
            }
            if ((keysPressed & 4104) != 0) {
                if (cursor == 1) {
                    cursor = 0;
                } else {
                    cursor = 1;
                }
            }
            if ((keysPressed & 526352) != 0) {
                money -= bet;
                drawMessage(SpriteSheet.texts[331]);
                playSound(3, 1);
                if (cursor == 1) {
                    screenState = 12;
                    resetGameState();
                    lives = 10;
                } else {
                    lives = 10;
                    System.gc();
                    // In secret mode a continue goes back through state 70 with level 4, which
                    // starts secret level 6 again.
                    if (secretMode) {
                        levelNumber = 4;
                        screenState = 70;
                        break;
                    }
                    startLevel(levelNumber);
                    setSoftKeys(blankCommand, menuCommand);
                    screenState = 5;
                }
                saveProgress();
                stateStart = System.currentTimeMillis();
            }
            break;
        }
        // First frame: clears the screen, reads the level offset tables and the splash image, then
        // falls through into state 36, as the case has no break.
        case 10:
            SpriteSheet.screen = graphics;
            graphics.setClip(0, 0, 128, 143);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 143);
            loadLevelData();
            splashImage = loadImage(4);
            screenState = 36;
        // The splash runs for 17 frames. Then the progress arrays are allocated, the saved record
        // is loaded and resource /d is read in one pass.
        case 36:
            introTicks++;
            SpriteSheet.screen = graphics;
            SpriteSheet.drawBackground();
            if (introTicks > 16) {
                highScores = new long[10];
                seenPickups = new boolean[23];
                levelDone = new boolean[5];
                roundCleared = new boolean[5];
                bonusLevels = new boolean[5];
                loadProgress();
                try {
                    // /d is read strictly in order: ten sound clips of fixed lengths, 256
                    // little-endian shorts for sqrt, then the byte tables. A change in any length
                    // shifts every later read. An exception leaves the tables not yet read at
                    // zero, and loading continues.
                    resourceStream = loader.getClass().getResourceAsStream("/d");
                    buffer = new byte[2407];
                    resourceStream.read(buffer);
                    sounds[0] = new AudioClip(1, buffer, 0, 2407);
                    buffer = new byte[654];
                    resourceStream.read(buffer);
                    sounds[1] = new AudioClip(1, buffer, 0, 654);
                    buffer = new byte[155];
                    resourceStream.read(buffer);
                    sounds[2] = new AudioClip(1, buffer, 0, 155);
                    buffer = new byte[119];
                    resourceStream.read(buffer);
                    sounds[3] = new AudioClip(1, buffer, 0, 119);
                    buffer = new byte[4574];
                    resourceStream.read(buffer);
                    sounds[4] = new AudioClip(1, buffer, 0, 4574);
                    buffer = new byte[285];
                    resourceStream.read(buffer);
                    sounds[5] = new AudioClip(1, buffer, 0, 285);
                    buffer = new byte[78];
                    resourceStream.read(buffer);
                    sounds[6] = new AudioClip(1, buffer, 0, 78);
                    buffer = new byte[168];
                    resourceStream.read(buffer);
                    sounds[7] = new AudioClip(1, buffer, 0, 168);
                    buffer = new byte[120];
                    resourceStream.read(buffer);
                    sounds[8] = new AudioClip(1, buffer, 0, 120);
                    buffer = new byte[102];
                    resourceStream.read(buffer);
                    sounds[9] = new AudioClip(1, buffer, 0, 102);
                    for (int idx1 = 0; idx1 < 256; idx1++) {
                        shortTable[idx1] = (short) ((resourceStream.read() & 0xff)
                                + ((resourceStream.read() & 0xff) << 8));
                    }
                    for (int idx1 = 0; idx1 < 8; idx1++) {
                        resourceStream.read(blockTableA[idx1]);
                    }
                    for (int idx1 = 0; idx1 < 8; idx1++) {
                        resourceStream.read(blockTableB[idx1]);
                    }
                    resourceStream.read(stepOffsets);
                    resourceStream.read(tableI);
                    resourceStream.read(tableH);
                    resourceStream.read(tableG);
                    resourceStream.read(tableC);
                    resourceStream.read(tableF);
                    resourceStream.read(tableD);
                    resourceStream.read(tableB);
                    resourceStream.read(giftSheets);
                    resourceStream.close();
                    // tableF is still read above so that tableB and giftSheets start at the right
                    // position. Its values are then replaced here.
                    tableF[0] = 3;
                    tableF[1] = 3;
                    tableF[2] = 1;
                    tableF[3] = 1;
                    tableF[4] = 2;
                    tableF[5] = 3;
                    tableF[6] = 1;
                    tableF[7] = 0;
                    tableF[8] = 2;
                    tableF[9] = 0;
                    // The temporary buffer is released before state 11 allocates the large sprite
                    // buffer.
                    buffer = null;
                } catch (Exception ex) {
                }
                screenState = 11;
            }
            break;
        // Loads the rest in numbered steps, one step or one sheet per frame, so that the progress
        // bar is drawn between them.
        case 11:
            SpriteSheet.drawBackground();
            if (loadStep == -1) {
                loadStep = 1;
            }
            switch (loadStep) {
            case 1:
                loadProgress();
                setCommandListener(this);
                setSoftKeys(blankCommand, blankCommand);
                // Strings come first because later screens take their text from SpriteSheet.texts.
                loadStrings("/strings.str");
                SpriteSheet.drawProgressBar(graphics, 10);
                loadStep++;
                break;
            case 2:
                SpriteSheet.drawProgressBar(graphics, 20);
                // The paddle side arrays are created once and kept for the rest of the run.
                if (Paddle.leftX == null) {
                    Paddle.leftX = new int[4];
                    Paddle.leftY = new int[4];
                    Paddle.rightX = new int[4];
                    Paddle.rightY = new int[4];
                }
                // Each of the 35 sheets is created empty with its index. Its data arrives in step
                // 4.
                sprites = new SpriteSheet[35];
                for (int idx1 = 0; idx1 < 35; idx1++) {
                    sprites[idx1] = new SpriteSheet(idx1);
                }
                loadStep++;
                break;
            case 3:
                // Step 3 spends one frame per sheet adding up its two chunk sizes, then reads the
                // bytes of all 35 sheets from /s in a single read. Entry i of sizes is the gap
                // between offsets i and i + 1, so sheet n uses entries 2n and 2n + 1.
                if (loadIndex == -1) {
                    loadOffsets("/s");
                    loadIndex = 0;
                }
                loadSize += sizes[2 * loadIndex] + sizes[2 * loadIndex + 1];
                SpriteSheet.drawProgressBar(graphics, 20 + loadIndex / 2);
                loadIndex++;
                if (loadIndex >= 35) {
                    try {
                        // The stream is skipped to the first sheet's data, offsets being counted
                        // from the header's end. loadSize bytes then cover every sheet, since
                        // their chunks lie back to back.
                        resourceStream = loader.getClass().getResourceAsStream(lastResource);
                        resourceStream.skip(offsets[0] + headerSize);
                        buffer = new byte[loadSize];
                        resourceStream.read(buffer);
                        resourceStream.close();
                        resourceStream = null;
                        loadIndex = -1;
                        loadStep++;
                    } catch (Exception ex) {
                    }
                }
                break;
            case 4:
                System.gc();
                // Step 4 hands each sheet its slice: readPos is where its first chunk starts,
                // chunkEnd is where that chunk ends, and the second chunk's length is passed as
                // well. With sizes 100 and 40 for sheet 0, it gets 0..100, and sheet 1 starts at
                // 140.
                if (loadIndex == -1) {
                    loadIndex = 0;
                    readPos = 0;
                    chunkEnd = sizes[0];
                }
                sprites[loadIndex].load(buffer, readPos, chunkEnd, sizes[2 * loadIndex + 0 + 1]);
                readPos += sizes[2 * loadIndex + 0] + sizes[2 * loadIndex + 0 + 1];
                chunkEnd = readPos + sizes[2 * (loadIndex + 1) + 0];
                SpriteSheet.drawProgressBar(graphics, 40 + loadIndex / 2);
                loadIndex++;
                if (loadIndex >= 35) {
                    buffer = null;
                    // initTables copies images between sheets, so it runs only after every sheet
                    // is loaded.
                    initTables();
                    System.gc();
                    loadStep++;
                }
                break;
            case 5:
                SpriteSheet.drawProgressBar(graphics, 70);
                boostIcon = loadImage(13);
                loadStep++;
                break;
            case 6:
                SpriteSheet.drawProgressBar(graphics, 72);
                System.gc();
                // The five fonts are sheets 30 to 34, and drawText indexes this array.
                if (fonts == null) {
                    fonts = new SpriteSheet[5];
                    fonts[0] = getSheet(30);
                    fonts[1] = getSheet(31);
                    fonts[2] = getSheet(32);
                    fonts[3] = getSheet(33);
                    fonts[4] = getSheet(34);
                }
                loadStep++;
                break;
            case 7:
                SpriteSheet.drawProgressBar(graphics, 75);
                // Bits 1 and 2 of unlockFlags are set on every start, whatever the saved record
                // held.
                unlockFlags |= 1;
                unlockFlags |= 2;
                loadStep++;
                break;
            case 8:
                SpriteSheet.drawProgressBar(graphics, 78);
                rightArrow = loadImage(7);
                leftArrow = loadImage(8);
                menuIconB = loadImage(10);
                menuIconA = loadImage(9);
                menuIconC = loadImage(11);
                loadStep++;
                break;
            case 9:
                giftSheet = null;
                resetGameState();
                // This backdrop is reused by the menus, and building it also sets cornerImage.
                backdrop = buildLevelImage(5, false);
                // Goes on to the sound choice, which is shown once per start.
                screenState = -2;
                splashImage = null;
                SpriteSheet.drawProgressBar(graphics, 100);
                loadStep = -1;
                if (sparkSprite == null) {
                    sparkSprite = getSheet(26);
                    ballEffect = new AnimatedSprite(sparkSprite);
                }
                System.gc();
                break;
            default:
                break;
            }
            break;
        // Builds the main menu, pause and level text tables once the strings are loaded, then
        // opens the main menu. Item 2 is rebuilt on each menu frame so that its sound suffix
        // follows the setting.
        case 12: {
            setSoftKeys(blankCommand, blankCommand);
            menuItems = new String[7];
            menuItems[0] = SpriteSheet.texts[0];
            menuItems[1] = SpriteSheet.texts[2];
            menuItems[2] = SpriteSheet.texts[154];
            String soundSuffix = soundOn ? SpriteSheet.texts[5] : SpriteSheet.texts[6];
            menuItems[2] = menuItems[2] + soundSuffix;
            menuItems[3] = SpriteSheet.texts[8];
            menuItems[4] = SpriteSheet.texts[9];
            menuItems[5] = SpriteSheet.texts[151];
            menuItems[6] = SpriteSheet.texts[10];
            difficultyNames = new String[5];
            difficultyNames[0] = SpriteSheet.texts[51];
            difficultyNames[1] = SpriteSheet.texts[52];
            difficultyNames[2] = SpriteSheet.texts[53];
            difficultyNames[3] = SpriteSheet.texts[54];
            difficultyNames[4] = SpriteSheet.texts[55];
            characterNames = new String[4];
            characterNames[0] = SpriteSheet.texts[153];
            characterNames[1] = SpriteSheet.texts[154];
            characterNames[2] = SpriteSheet.texts[155];
            characterNames[3] = SpriteSheet.texts[156];
            levelTexts = new String[10];
            screenState = 20;
            break;
        }
        // Starts a level over six frames, with cursor as the step counter and the progress bar
        // drawn between steps. The effect sprites are dropped and garbage collected first. The
        // pickup pool and the four balls are created only the first time and reused afterwards.
        case 13:
            setSoftKeys(blankCommand, blankCommand);
            switch (cursor) {
            case 0:
                SpriteSheet.drawProgressBar(graphics, 5);
                cursor++;
                break;
            case 1:
                if (effectSprites != null) {
                    for (int idx1 = 0; idx1 < effectSprites.length; idx1++) {
                        effectSprites[idx1] = null;
                    }
                    effectSprites = null;
                }
                if (effects != null) {
                    for (int idx1 = 0; idx1 < effects.length; idx1++) {
                        effects[idx1] = null;
                    }
                    effects = null;
                }
                System.gc();
                SpriteSheet.drawProgressBar(graphics, 20);
                cursor++;
                break;
            case 2:
                effectSprites = new SpriteSheet[6];
                SpriteSheet.drawProgressBar(graphics, 40);
                cursor++;
                break;
            case 3:
                effectSprites[5] = getSheet(2);
                SpriteSheet.drawProgressBar(graphics, 60);
                cursor++;
                break;
            case 4:
                if (blockSprite == null) {
                    blockSprite = getSheet(27);
                    blockPool = new Block[20];
                    for (int idx1 = 0; idx1 < 20; idx1++) {
                        blockPool[idx1] = new Block(blockSprite);
                    }
                }
                if (ballSprite == null) {
                    ballSprite = getSheet(19);
                    balls = new Ball[4];
                    for (int idx1 = 0; idx1 < 4; idx1++) {
                        balls[idx1] = new Ball();
                    }
                }
                SpriteSheet.drawProgressBar(graphics, 80);
                cursor++;
                break;
            case 5:
                System.gc();
                lives = 10;
                // Secret mode always starts at level 6.
                if (secretMode) {
                    startLevel(6);
                } else {
                    startLevel(levelNumber);
                }
                stateStart = System.currentTimeMillis();
                screenState = 5;
                setSoftKeys(blankCommand, menuCommand);
                cursor = 0;
                break;
            default:
                break;
            }
            break;
        // Level result screen. Remaining time is paid out in steps: each frame with at least 10 s
        // left converts 10 s into 100, and a remainder under 10 s pays 10 per second. 25,300 ms
        // takes two frames at 100 each, then 5 s pays 50. Confirm pays whatever is left at the
        // same rate.
        case 14: {
            level.draw(graphics, true);
            resetHud();
            SpriteSheet.drawHud(graphics, false);
            setSoftKeys(blankCommand, nextCommand);
            int y1 = 0;
            // Level 6 has no result screen and goes straight to the next-level choice in state 70.
            if (levelNumber == 6) {
                screenState = 70;
                break;
            }
            // The frame grows by 30 px when the caught gift is shown, and level 5 shrinks it by 9.
            if (levelNumber != 5 && levelDone[levelNumber] && !Input.pressed) {
                y1 = 30;
            }
            if (levelNumber == 5) {
                y1 = -9;
            }
            if (timeLeft > 0) {
                int y2 = 10000;
                if (timeLeft - y2 >= 0) {
                    timeLeft -= y2;
                    money += 100;
                } else {
                    int y3 = (int) (timeLeft / 1000);
                    money += 10 * y3;
                    timeLeft = 0L;
                }
            }
            drawFrame(graphics, 8, 28, 112, 70 + y1);
            drawText(graphics, 2, 64, 35, SpriteSheet.texts[159], 2);
            if (!usedContinue) {
                drawText(graphics, 0, 64, 55, SpriteSheet.texts[162], 2);
            }
            // A failed challenge is announced only when a challenge was offered.
            if (prize == 0 && choiceAvailable) {
                drawText(graphics, 2, 64, 75, SpriteSheet.texts[157], 2);
            }
            if (levelNumber <= 7) {
                if (levelNumber != 5 && levelDone[levelNumber] && !Input.pressed) {
                    drawText(graphics, 2, 64, 85, SpriteSheet.texts[163], 2);
                    drawText(graphics, 0, 64, 95, levelText, 2);
                    SpriteSheet.screen = graphics;
                    giftSheet.setCurrent(0, levelNumber % 10);
                    int y2 = giftSheet.getWidth() / 2;
                    giftSheet.drawFrame(levelNumber % 10, 64 - y2, 105, 0);
                } else if (levelNumber != 5 && !Input.pressed) {
                    drawText(graphics, 0, 64, 85, SpriteSheet.texts[164], 2);
                }
            }
            SpriteSheet.drawHud(graphics, true);
            if ((keysPressed & 526352) != 0) {
                int y2 = (int) (timeLeft / 1000);
                money += 10 * y2;
                timeLeft = 0L;
                // After level 5 the first level's gift flag is cleared and the end screen opens.
                if (levelNumber == 5) {
                    levelDone[0] = false;
                    stateTime = System.currentTimeMillis();
                    screenState = 44;
                    break;
                }
                screenState = 70;
            }
            break;
        }
        // Main menu. One entry at a time is drawn between two icons, and navigateMenu moves
        // through the 7 entries.
        case 20: {
            menuItems[2] = SpriteSheet.texts[154];
            String soundSuffix2 = soundOn ? SpriteSheet.texts[5] : SpriteSheet.texts[6];
            menuItems[2] = menuItems[2] + soundSuffix2;
            confirmResult = -1;
            inDialog = false;
            // Four presses in order, bits 131072, 262144, 128 and 512 (key codes 42, 35, 49 and
            // 51), set every unlock bit, every gift flag and every bonus table. Any other press
            // restarts the sequence. The notice shows for 25 frames.
            if (keysPressed != 0) {
                if ((keysPressed & 131072) != 0 && cheatStep == 0) {
                    cheatStep++;
                } else if ((keysPressed & 262144) != 0 && cheatStep == 1) {
                    cheatStep++;
                } else if ((keysPressed & 128) != 0 && cheatStep == 2) {
                    cheatStep++;
                } else if ((keysPressed & 512) != 0 && cheatStep == 3) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                if (cheatStep == 4) {
                    unlockFlags = 255;
                    for (int idx1 = 0; idx1 < levelDone.length; idx1++) {
                        levelDone[idx1] = true;
                    }
                    for (int idx1 = 0; idx1 < bonusLevels.length; idx1++) {
                        bonusLevels[idx1] = true;
                    }
                    cheatTimer = 25;
                    cheatName = SpriteSheet.texts[168];
                }
            }
            setSoftKeys(blankCommand, selectCommand);
            if (menuImage == null) {
                menuImage = loadImage(12);
            }
            SpriteSheet.screen = graphics;
            SpriteSheet.screen.drawImage(menuImage, 0, 0, 0);
            graphics.drawImage(menuIconA, 90, 97, 33);
            graphics.drawImage(menuIconB, 90, 112, 17);
            // The drawn index is wrapped here because navigateMenu wraps the cursor only later in
            // the frame.
            int idx1 = cursor;
            if (idx1 < 0) {
                idx1 = 6;
            } else if (idx1 >= 7) {
                idx1 = 0;
            }
            drawText(graphics, 3, 90, 100, menuItems[idx1], 2);
            if (cheatTimer > 0) {
                drawText(graphics, 0, 64, 71,
                        "Cheat activated: " + cheatName, 2);
                cheatTimer--;
            }
            if (navigateMenu(7)) {
                // The left soft command returns to the first entry instead of selecting.
                if ((keysPressed & 1048576) != 0) {
                    cursor = 0;
                } else {
                    cheatTimer = 0;
                    switch (cursor) {
                    // A new game deletes the store, writes fresh defaults and shows the first
                    // table's intro in state 49.
                    case 0:
                        deleteProgress();
                        saveProgress();
                        screenState = 49;
                        break;
                    // Continue reloads the saved record, empties the level event queue and builds
                    // the level in state 13.
                    case 1:
                        seenIntro = true;
                        Level.queueHead = Level.queueTail;
                        loadProgress();
                        menuImage = null;
                        Input.pressed = false;
                        bonusStart = false;
                        screenState = 13;
                        break;
                    case 2:
                        soundOn = !soundOn;
                        saveProgress();
                        break;
                    case 3:
                        if (backdrop == null) {
                            backdrop = buildLevelImage(5, false);
                        }
                        cursor = 0;
                        screenState = 23;
                        SpriteSheet.screen = graphics;
                        drawMessage(SpriteSheet.texts[331]);
                        break;
                    case 4:
                        if (backdrop == null) {
                            backdrop = buildLevelImage(5, false);
                        }
                        screenState = 24;
                        cursor = 0;
                        SpriteSheet.screen = graphics;
                        drawMessage(SpriteSheet.texts[331]);
                        break;
                    case 5:
                        showedEnd = false;
                        screenState = 43;
                        drawMessage(SpriteSheet.texts[331]);
                        break;
                    case 6:
                        if (confirmResult == -1) {
                            confirmYes = false;
                            screenState = 40;
                            confirmTarget = 20;
                        }
                        break;
                    default:
                        break;
                    }
                }
                keysPressed = 0;
            }
            break;
        }
        // Starts a run from level 0 through the table intro, unless the left soft command was
        // pressed, which returns to the menu.
        case 21:
            levelNumber = 0;
            screenState = 49;
            if ((keysPressed & 1048576) != 0) {
                SpriteSheet.screen = graphics;
                drawMessage(SpriteSheet.texts[331]);
                playSound(3, 1);
                resetGameState();
                System.gc();
                cursor = 0;
                screenState = 20;
            }
            break;
        // Two text pages chosen by cursor. Texts with a '*' are drawn as two lines split there,
        // with the last character dropped. Left soft, bit 4 or bit 1024 goes back a page, and any
        // other press goes forward. Leaving either end returns to the menu and frees the backdrop.
        case 23: {
            setSoftKeys(backCommand, blankCommand);
            if (backdrop == null) {
                backdrop = buildLevelImage(5, false);
            }
            graphics.drawImage(backdrop, 0, 0, 0);
            if (cursor == 0) {
                setSoftKeys(menuCommand, nextCommand);
                drawText(graphics, 3, 64, 25, SpriteSheet.texts[7], 2);
                int star = SpriteSheet.texts[244].indexOf("*");
                drawText(graphics, 4, 64, 40, SpriteSheet.texts[244].substring(0, star), 2);
                drawText(graphics, 4, 64, 50,
                        SpriteSheet.texts[244].substring(star + 1, SpriteSheet.texts[244].length() - 1), 2);
                int star1 = SpriteSheet.texts[245].indexOf("*");
                drawText(graphics, 4, 64, 60, SpriteSheet.texts[245].substring(0, star1), 2);
                drawText(graphics, 4, 64, 70,
                        SpriteSheet.texts[245].substring(star1 + 1, SpriteSheet.texts[245].length() - 1), 2);
                int idx2 = 261;
                int star2 = SpriteSheet.texts[idx2].indexOf("*");
                drawText(graphics, 4, 64, 80, SpriteSheet.texts[idx2].substring(0, star2), 2);
                drawText(graphics, 4, 64, 90,
                        SpriteSheet.texts[idx2].substring(star2 + 1, SpriteSheet.texts[idx2].length() - 1), 2);
                idx2++;
                drawText(graphics, 4, 64, 100, SpriteSheet.texts[idx2], 2);
                idx2++;
                int star3 = SpriteSheet.texts[idx2].indexOf("*");
                drawText(graphics, 4, 64, 110, SpriteSheet.texts[idx2].substring(0, star3), 2);
                drawText(graphics, 4, 64, 120,
                        SpriteSheet.texts[idx2].substring(star3 + 1, SpriteSheet.texts[idx2].length() - 1), 2);
            } else {
                setSoftKeys(backCommand, menuCommand);
                int idx2 = 264;
                int star = SpriteSheet.texts[idx2].indexOf("*");
                drawText(graphics, 4, 64, 20, SpriteSheet.texts[idx2].substring(0, star), 2);
                drawText(graphics, 4, 64, 30,
                        SpriteSheet.texts[idx2].substring(star + 1, SpriteSheet.texts[idx2].length() - 1), 2);
                idx2++;
                idx2++;
                idx2++;
                int star1 = SpriteSheet.texts[idx2].indexOf("*");
                drawText(graphics, 4, 64, 40, SpriteSheet.texts[idx2].substring(0, star1), 2);
                drawText(graphics, 4, 64, 50,
                        SpriteSheet.texts[idx2].substring(star1 + 1, SpriteSheet.texts[idx2].length() - 1), 2);
            }
            if (keysPressed != 0) {
                if ((keysPressed & 1048576) == 0 && (keysPressed & 4) == 0
                        && (keysPressed & 1024) == 0) {
                    cursor++;
                } else {
                    cursor--;
                }
                if (cursor != 2 && cursor != -1) {
                    break;
                }
                cursor = 0;
                backdrop = null;
                screenState = 20;
                keysPressed = 0;
            }
            break;
        }
        // Four text pages, cursor 0 to 3. The first shows the application's MIDlet-Version
        // property. Left soft goes back a page and any other key forward, and passing either end
        // returns to the menu.
        case 24:
            if (cursor < 3) {
                setSoftKeys(backCommand, nextCommand);
            } else {
                setSoftKeys(backCommand, menuCommand2);
            }
            if (backdrop == null) {
                backdrop = buildLevelImage(5, false);
            }
            SpriteSheet.screen = graphics;
            SpriteSheet.screen.drawImage(backdrop, 0, 0, 0);
            switch (cursor) {
            case 0:
                drawText(graphics, 0, 64, 30, SpriteSheet.texts[172], 2);
                drawText(graphics, 0, 64, 46, SpriteSheet.texts[173], 2);
                drawText(graphics, 0, 64, 62, SpriteSheet.texts[174], 2);
                drawText(graphics, 0, 64, 88, SpriteSheet.texts[175], 2);
                drawText(graphics, 0, 64, 108,
                        SpriteSheet.texts[176] + " " + cMIDlet.instance.getAppProperty("MIDlet-Version"),
                        2);
                drawText(graphics, 0, 64, 120, SpriteSheet.texts[177], 2);
                break;
            case 1:
                drawText(graphics, 2, 64, 20, SpriteSheet.texts[178], 2);
                drawText(graphics, 0, 64, 35, SpriteSheet.texts[336], 2);
                drawText(graphics, 0, 64, 47, SpriteSheet.texts[181], 2);
                drawText(graphics, 0, 64, 59, SpriteSheet.texts[180], 2);
                drawText(graphics, 0, 64, 71, SpriteSheet.texts[179], 2);
                drawText(graphics, 2, 64, 86, SpriteSheet.texts[182], 2);
                drawText(graphics, 0, 64, 100, SpriteSheet.texts[183], 2);
                drawText(graphics, 0, 64, 111, SpriteSheet.texts[246], 2);
                drawText(graphics, 0, 64, 122, SpriteSheet.texts[247], 2);
                break;
            case 2:
                drawText(graphics, 2, 64, 19, SpriteSheet.texts[184], 2);
                drawText(graphics, 0, 64, 33, SpriteSheet.texts[185], 2);
                drawText(graphics, 0, 64, 44, SpriteSheet.texts[259], 2);
                drawText(graphics, 0, 64, 55, SpriteSheet.texts[260], 2);
                drawText(graphics, 2, 64, 69, SpriteSheet.texts[186], 2);
                drawText(graphics, 0, 64, 83, SpriteSheet.texts[187], 2);
                drawText(graphics, 0, 64, 94, SpriteSheet.texts[249], 2);
                break;
            case 3:
                drawText(graphics, 2, 64, 19, SpriteSheet.texts[188], 2);
                drawText(graphics, 0, 64, 33, SpriteSheet.texts[189], 2);
                drawText(graphics, 0, 64, 44, SpriteSheet.texts[337], 2);
                drawText(graphics, 2, 64, 56, "QA Manager", 2);
                drawText(graphics, 0, 64, 70, "Dana Whitfield", 2);
                drawText(graphics, 2, 64, 82, "Quality Assurance Lead", 2);
                drawText(graphics, 0, 64, 96, "Owen Marsh", 2);
                drawText(graphics, 2, 64, 108, "Quality Assurance", 2);
                drawText(graphics, 0, 64, 122, "Lena Cortez", 2);
                break;
            default:
                break;
            }
            if (keysPressed != 0) {
                if ((keysPressed & 1048576) != 0) {
                    cursor--;
                } else {
                    cursor++;
                }
                if (cursor != 4 && cursor != -1) {
                    break;
                }
                cursor = 0;
                backdrop = null;
                System.gc();
                screenState = 20;
                keysPressed = 0;
            }
            break;
        // Shows a one-page dialog, and end screen 44 follows when it closes.
        case 27:
            dialogLines[0] = "When you get into town, pay a visit to my sister. She has a bar called Neon Rose with more challenging Block Breaker tables.";
            showDialog(1);
            nextState = 44;
            break;
        // Announces the next table: tableNameOffset maps difficulty + 1 to texts 30 onward. On
        // confirm, difficulty advances up to 3 and the run continues at that table's first level,
        // difficulty * 10, through state 21.
        case 28:
            System.gc();
            level.draw(graphics, true);
            setSoftKeys(blankCommand, nextCommand);
            drawFrame(graphics, 16, 36, 97, 59);
            drawText(graphics, 0, 64, 50, SpriteSheet.texts[230], 2);
            drawText(graphics, 0, 64, 70, SpriteSheet.texts[30 + tableNameOffset(difficulty + 1)], 2);
            previewShown = true;
            levelChoice = tableNameOffset(difficulty + 1);
            prevSelection = levelChoice;
            if ((keysPressed & 526352) != 0) {
                playSound(3, 1);
                if (difficulty < 3) {
                    secretMode = false;
                    difficulty++;
                    levelNumber = difficulty * 10;
                    Input.pressed = false;
                }
                resetGameState();
                screenState = 21;
                saveProgress();
            }
            break;
        // Clears the second paddle and resets phase before the continue screen.
        case 29:
            paddle2 = null;
            screenState = 8;
            phase = 0;
            break;
        // Dialog over the level. A '*' splits the first page into two and adds one to dialogCount.
        // Keys are ignored for the first 10 frames, and the left soft command jumps to the last
        // page.
        case 33: {
            level.draw(graphics, true);
            resetHud();
            SpriteSheet.drawHud(graphics, false);
            setSoftKeys(skipCommand, nextCommand);
            int star = dialogLines[dialogLine].indexOf("*");
            if (star > 0) {
                dialogCount++;
                dialogLines[1] = new String(dialogLines[0].substring(star + 1, dialogLines[0].length()));
                dialogLines[0] = new String(dialogLines[0].substring(0, star));
            }
            drawDialog(graphics);
            int skipRequested = 0;
            if (keysPressed != 0 && stateTicks >= 10 && (keysPressed & 1048576) != 0) {
                dialogLine = dialogCount - 1;
                skipRequested = 1;
            }
            if ((keysPressed != 0 && stateTicks >= 10 && (keysPressed & 526352) != 0) || skipRequested != 0) {
                keysPressed = 0;
                dialogLine++;
                // After the last page the count of closed dialogs rises, the chosen next state is
                // entered and nextState falls back to 5.
                if (dialogLine == dialogCount) {
                    dialogRepeats++;
                    roundOver = false;
                    // Progress is saved here only on levels 0 to 9.
                    if (levelNumber / 10 == 0 && levelNumber > bestLevel) {
                        bestLevel = levelNumber;
                        saveProgress();
                    }
                    if (showedHint) {
                        showedHint = false;
                    }
                    setSoftKeys(blankCommand, menuCommand);
                    screenState = nextState;
                    level.draw(graphics, true);
                    resetHud();
                    SpriteSheet.drawHud(graphics, false);
                    nextState = 5;
                    stateTime = System.currentTimeMillis();
                }
            }
            stateTicks++;
            break;
        }
        // Two pages of wrapped text. Confirm on the first shows the second, and confirm on the
        // second starts a run through state 21. Left soft returns to the menu.
        case 34:
            SpriteSheet.drawFrameBorder();
            if (!showedEnd) {
                drawText(SpriteSheet.screen, 2, 64, 41, SpriteSheet.texts[150], 2);
            }
            if (!showedEnd) {
                wrapText(SpriteSheet.texts[137], 32, 0);
                drawWrappedLines(new String(wrapped[0]), 5, 55);
            }
            if (!showedEnd) {
                wrapText(SpriteSheet.texts[138], 32, 1);
                drawWrappedLines(new String(wrapped[1]), 5, 98);
            }
            if (showedEnd) {
                wrapText(SpriteSheet.texts[139], 32, 2);
                drawWrappedLines(new String(wrapped[2]), 5, 45);
            }
            if (showedEnd) {
                wrapText(SpriteSheet.texts[140], 32, 3);
                drawWrappedLines(new String(wrapped[3]), 5, 102);
            }
            if ((keysPressed & 526352) != 0) {
                if (showedEnd) {
                    screenState = 21;
                } else {
                    showedEnd = true;
                }
            }
            if ((keysPressed & 1048576) != 0) {
                cursor = 0;
                screenState = 20;
            }
            break;
        // Shop with three entries. The first sells an extra life for 10,000, needing more than
        // 10,000 and fewer than 99 lives. The second opens a gift view in state 39. The third
        // sells an unlock for 1,500,000 after a yes/no confirmation. Results appear through
        // message state 38, which returns here.
        case 37: {
            setSoftKeys(backCommand, selectCommand);
            SpriteSheet.screen = graphics;
            SpriteSheet.screen.drawImage(backdrop, 0, 0, 0);
            drawText(graphics, 0, 64, dialogY - 7, SpriteSheet.texts[195], 2);
            drawText(graphics, 0, 64, dialogY + 5, SpriteSheet.texts[196], 2);
            drawText(SpriteSheet.screen, 0, 64, 2, "$" + money, 2);
            int star = SpriteSheet.texts[197].indexOf("*");
            drawText(graphics, 0, 64, dialogY + dialogGap + 3, SpriteSheet.texts[197].substring(0, star), 2);
            drawText(graphics, 0, 64, dialogY + dialogGap + 10,
                    SpriteSheet.texts[197].substring(star + 1, SpriteSheet.texts[197].length()), 2);
            for (int idx1 = 0; idx1 < 3; idx1++) {
                menuIndents[idx1] = 0;
            }
            menuIndents[menuIndex] = 2;
            drawText(graphics, menuIndents[0], 55, menuTop, SpriteSheet.texts[198], 1);
            drawText(graphics, menuIndents[2], 55, menuTop + 2 * menuSpacing, SpriteSheet.texts[200], 1);
            drawText(graphics, menuIndents[1], 55, menuTop + menuSpacing, SpriteSheet.texts[199], 1);
            drawText(graphics, menuIndents[0], 62, menuTop, "$10000", 0);
            drawText(graphics, menuIndents[1], 62, menuTop + menuSpacing, SpriteSheet.texts[201], 0);
            drawText(graphics, menuIndents[2], 62, menuTop + 2 * menuSpacing, "$1500000", 0);
            graphics.setColor(16711925);
            graphics.drawRect(47, 64, 34, 26);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(46, 63, 36, 28);
            graphics.setColor(12977379);
            graphics.drawRect(45, 62, 38, 30);
            graphics.setColor(6684792);
            graphics.fillRect(48, 65, 33, 25);
            switch (menuIndex) {
            case 0:
                if (tableImage == null) {
                    tableImage = loadImage(2);
                }
                SpriteSheet.screen.drawImage(tableImage, 60, 75, 0);
                break;
            case 1:
                if (giftSheet != null) {
                    SpriteSheet.currentFrame = 2;
                    giftSheet.drawFrame(2, 58, 71, 0);
                }
                break;
            case 2:
                SpriteSheet.currentFrame = 1;
                optionSprite.drawFrame(1, 59, 71, 0);
                break;
            default:
                break;
            }
            SpriteSheet.screen.drawImage(rightArrow, 56, menuTop + menuIndex * menuSpacing + 1, 20);
            // confirmResult is not -1 just after state 40 returns here, so the purchase code runs
            // again without a key press and reads confirmYes.
            if ((keysPressed & 526352) != 0 || confirmResult != -1) {
                playSound(3, 1);
                switch (menuIndex) {
                case 0:
                    if (lives < 99) {
                        if (money > 10000) {
                            money -= 10000;
                            lives++;
                            playSound(3, 0);
                            lastMessage = SpriteSheet.texts[202];
                            returnMode = 37;
                            screenState = 38;
                            saveProgress();
                        } else {
                            lastMessage = SpriteSheet.texts[203];
                            returnMode = 37;
                            screenState = 38;
                        }
                    } else {
                        lastMessage = SpriteSheet.texts[332];
                        returnMode = 37;
                        screenState = 38;
                    }
                    break;
                case 1:
                    giftSheet = getSheet(3);
                    loadLevelTexts(difficulty);
                    screenState = 39;
                    selectTimer = 0;
                    break;
                case 2:
                    if (money > 1500000) {
                        if ((unlockFlags & 128) == 0) {
                            lockOpen = false;
                        }
                        if (!lockOpen) {
                            if (confirmResult == -1) {
                                confirmYes = false;
                                screenState = 40;
                                confirmTarget = 37;
                            } else {
                                confirmResult = -1;
                                if (confirmYes) {
                                    lockOpen = true;
                                    money -= 1500000;
                                    playSound(3, 0);
                                    lastMessage = SpriteSheet.texts[204];
                                    returnMode = 37;
                                    screenState = 38;
                                    unlockFlags |= 128;
                                    saveProgress();
                                }
                            }
                        } else {
                            lastMessage = SpriteSheet.texts[285];
                            returnMode = 37;
                            screenState = 38;
                        }
                    } else {
                        lastMessage = SpriteSheet.texts[203];
                        returnMode = 37;
                        screenState = 38;
                    }
                    break;
                default:
                    break;
                }
            }
            // Bits 257 and 16386 move the selection through 0..2 with wrap-around.
            if ((keysPressed & 257) != 0) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 2;
                }
            }
            if ((keysPressed & 16386) != 0) {
                if (menuIndex < 2) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            }
            if ((keysPressed & 1114112) != 0) {
                SpriteSheet.screen = graphics;
                drawMessage(SpriteSheet.texts[331]);
                screenState = 21;
                resetGameState();
                playSound(3, 1);
            }
            break;
        }
        // Message box. Confirm returns to returnMode.
        case 38:
            setSoftKeys(blankCommand, nextCommand);
            drawMessage(lastMessage);
            if ((keysPressed & 526352) != 0) {
                screenState = returnMode;
            }
            break;
        // Yes/no box for confirmTarget. For exit targets 20 and 7, yes sets state -1, which ends
        // the run loop, saves and destroys the application. For target 47, yes leads to the wipe
        // in state 52. Any other target gets control back with confirmResult 0 and reads
        // confirmYes itself.
        case 40: {
            drawFrame(SpriteSheet.screen, 14, 70, 100, 50);
            if (confirmTarget == 47) {
                drawText(SpriteSheet.screen, 0, 64, 76,
                        SpriteSheet.texts[192] + " ?", 2);
                int star = SpriteSheet.texts[271].indexOf("*");
                drawText(SpriteSheet.screen, 0, 64, 84,
                        SpriteSheet.texts[271].substring(0, star), 2);
                drawText(SpriteSheet.screen, 0, 64, 93,
                        SpriteSheet.texts[271].substring(star + 1, SpriteSheet.texts[271].length()), 2);
            } else if (confirmTarget != 20 && confirmTarget != 7) {
                drawText(SpriteSheet.screen, 0, 64, 80,
                        SpriteSheet.texts[192] + " ?", 2);
            } else {
                drawText(SpriteSheet.screen, 0, 64, 78, SpriteSheet.texts[192], 2);
                drawText(SpriteSheet.screen, 0, 64, 86, SpriteSheet.texts[251], 2);
            }
            if (confirmYes) {
                drawText(graphics, 3, 41, 103, SpriteSheet.texts[193], 0);
                drawText(graphics, 4, 87, 104, SpriteSheet.texts[194], 1);
            } else {
                drawText(graphics, 4, 41, 104, SpriteSheet.texts[193], 0);
                drawText(graphics, 3, 87, 103, SpriteSheet.texts[194], 1);
            }
            // Bits 5132 (4, 8, 1024 and 4096) toggle the answer.
            if ((keysPressed & 5132) != 0) {
                confirmYes = !confirmYes;
            }
            if ((keysPressed & 526352) != 0) {
                playSound(3, 1);
                if (confirmTarget != 20 && confirmTarget != 7 && confirmTarget != 47) {
                    screenState = confirmTarget;
                } else if (confirmYes) {
                    if (confirmTarget == 47) {
                        drawMessage(SpriteSheet.texts[331]);
                        screenState = 52;
                    } else {
                        screenState = -1;
                    }
                } else {
                    if (confirmTarget == 20) {
                        screenState = 20;
                        cursor = 0;
                    } else if (confirmTarget == 7) {
                        screenState = 7;
                        confirmResult = -1;
                        break;
                    }
                    if (confirmTarget == 47) {
                        screenState = confirmTarget;
                    }
                }
                confirmResult = 0;
            }
            break;
        }
        case 41: {
            setSoftKeys(skipCommand, nextCommand);
            SpriteSheet.screen = graphics;
            SpriteSheet.screen.drawImage(backdrop, 0, 0, 0);
            drawDialog(graphics);
            int skipRequested = 0;
            if (keysPressed != 0 && stateTicks >= 10 && (keysPressed & 1048576) != 0) {
                dialogLine = dialogCount - 1;
                skipRequested = 1;
            }
            if ((keysPressed != 0 && stateTicks >= 10 && (keysPressed & 526352) != 0) || skipRequested != 0) {
                dialogLine++;
                if (dialogLine == dialogCount) {
                    dialogRepeats++;
                    screenState = 39;
                    ticks = 0;
                    lastDifficulty = difficulty;
                }
            }
            stateTicks++;
            break;
        }
        // Result of the optional challenge. Challenge 0 fails if a ball was lost, 1 if less than
        // 120 s remain, and 2 if any dropped pickup was not caught. A failed challenge sets prize
        // to 0 and skips to the result screen. Otherwise confirm adds the prize.
        case 42:
            if (choiceAvailable) {
                setSoftKeys(blankCommand, nextCommand);
                switch (choiceIndex) {
                case 0:
                    if (usedContinue) {
                        prize = 0;
                    }
                    break;
                case 1:
                    if ((int) timeLeft / 1000 < 120) {
                        prize = 0;
                    }
                    break;
                case 2:
                    if (activeDrops != 0) {
                        prize = 0;
                    }
                    break;
                default:
                    break;
                }
                if (prize == 0) {
                    screenState = 14;
                } else {
                    setSoftKeys(blankCommand, nextCommand);
                    drawFrame(graphics, 8, 58, 112, 55);
                    if (prize == 0) {
                        drawText(graphics, 2, 64, 63, SpriteSheet.texts[157], 2);
                    } else {
                        drawText(graphics, 2, 64, 63, SpriteSheet.texts[158], 2);
                    }
                    drawText(graphics, 0, 64, 76, choiceLabels[choiceIndex], 2);
                    drawText(graphics, 0, 64, 86, SpriteSheet.texts[224], 2);
                    drawText(graphics, 2, 64, 98,
                            "$" + prize, 2);
                    if ((keysPressed & 526352) != 0) {
                        level.draw(graphics, true);
                        screenState = 14;
                        messageTimer = 0L;
                        endType = 0;
                        money += prize;
                    }
                }
            } else {
                screenState = 14;
                endType = 0;
                messageTimer = 0L;
            }
            break;
        // Shows the current money under a text that is wrapped only on the first frame of each
        // visit. The back bits return to the menu.
        case 43:
            SpriteSheet.drawFrameBorder();
            drawText(SpriteSheet.screen, 2, 64, 45, SpriteSheet.texts[143], 2);
            drawText(SpriteSheet.screen, 0, 64, 58, SpriteSheet.texts[239], 2);
            if (!showedEnd) {
                wrapText(SpriteSheet.texts[144], 32, 5);
            }
            drawText(SpriteSheet.screen, 2, 64, 118,
                    "$" + money, 2);
            drawWrappedLines(new String(wrapped[5]), 10, 75);
            showedEnd = true;
            setSoftKeys(backCommand, blankCommand);
            if ((keysPressed & 1114112) != 0) {
                screenState = 20;
                cursor = 0;
            }
            break;
        // End screen. In secret mode with all five gifts collected, it announces the unlocked
        // table and accepts keys after 1 s. Otherwise an end-of-demo notice accepts keys after 5
        // s. Bits 1574928 pay the remaining time, leave secret mode and continue in state 70.
        case 44: {
            level.draw(graphics, true);
            resetHud();
            SpriteSheet.drawHud(graphics, false);
            setSoftKeys(blankCommand, nextCommand);
            drawFrame(graphics, 8, 28, 112, 67);
            int idx2 = 1;
            for (int idx3 = 0; idx3 < 5; idx3++) {
                if (!levelDone[idx3]) {
                    idx2 = 0;
                    break;
                }
            }
            if (secretMode && idx2 != 0) {
                drawText(graphics, 2, 64, 32, "Congratulations!!!", 2);
                drawText(graphics, 0, 64, 52, "You unlocked our secret", 2);
                drawText(graphics, 0, 64, 62, "Block Breaker table!", 2);
                if (stateTime + 1000 > System.currentTimeMillis()) {
                    break;
                }
            } else {
                drawText(graphics, 2, 64, 31, "End of demo!", 2);
                drawText(graphics, 0, 64, 52, "Download and play the whole", 2);
                drawText(graphics, 2, 64, 62, "Block Breaker Deluxe", 2);
                drawText(graphics, 0, 64, 72, "game with more than", 2);
                drawText(graphics, 2, 55, 82, "50 levels", 1);
                drawText(graphics, 0, 55, 82, ", on your portal.", 0);
                if (stateTime + 5000 > System.currentTimeMillis()) {
                    break;
                }
            }
            if ((keysPressed & 1574928) != 0) {
                int idx3 = (int) (timeLeft / 1000);
                secretMode = false;
                money += 10 * idx3;
                timeLeft = 0L;
                screenState = 70;
            }
            break;
        }
        // Bonus table list. Each unlocked bonus prints its label over the dotted line at its
        // column offset and lowers the count of those left. With exactly one left, the character
        // before the '!' of text 148 is dropped. With none left, confirm starts bonus table 0
        // (difficulty 5) in secret mode.
        case 45: {
            SpriteSheet.screen = graphics;
            if (backdrop != null) {
                SpriteSheet.screen.drawImage(backdrop, 0, 0, 0);
            }
            int star = SpriteSheet.texts[145].indexOf("*");
            drawText(SpriteSheet.screen, 0, 64, 20, SpriteSheet.texts[145].substring(0, star), 2);
            drawText(SpriteSheet.screen, 0, 64, 30, SpriteSheet.texts[145].substring(star + 1, SpriteSheet.texts[145].length() - 1), 2);
            drawText(SpriteSheet.screen, 0, 64, 60, SpriteSheet.texts[146], 2);
            drawText(SpriteSheet.screen, 0, 9, 90,
                    "...........  .....   ......  ...  ....................", 0);
            int remaining = 5;
            for (int idx3 = 0; idx3 < 5; idx3++) {
                if (bonusLevels[idx3]) {
                    drawText(SpriteSheet.screen, 0, 9 + columnOffsets[idx3], 85, SpriteSheet.texts[81 + idx3], 0);
                    remaining--;
                }
            }
            if (remaining != 0) {
                if (remaining > 1) {
                    drawText(SpriteSheet.screen, 0, 64, 120,
                            SpriteSheet.texts[147] + " " + remaining + " " + SpriteSheet.texts[148],
                            2);
                } else {
                    int bang = SpriteSheet.texts[148].indexOf("!");
                    drawText(SpriteSheet.screen, 2, 64, 120,
                            SpriteSheet.texts[147] + " " + remaining + " "
                                    + SpriteSheet.texts[148].substring(0, bang - 1)
                                    + SpriteSheet.texts[148].substring(bang, bang + 1),
                            2);
                }
            } else {
                drawText(SpriteSheet.screen, 0, 64, 120, SpriteSheet.texts[149], 2);
                canContinue = true;
            }
            if (canContinue) {
                setSoftKeys(backCommand, nextCommand);
            } else {
                setSoftKeys(backCommand, blankCommand);
            }
            if ((keysPressed & 1114112) != 0) {
                screenState = 21;
                System.gc();
                cursor = 0;
            }
            if ((keysPressed & 526352) != 0 && canContinue) {
                bonusLevel = 0;
                difficulty = 5 + bonusLevel;
                secretMode = true;
                Input.pressed = false;
                bonusStart = true;
                screenState = 13;
            }
            break;
        }
        // Table intro for the current difficulty: its name, a two-line description split at '*',
        // and a note. Confirm builds the level in state 13 and back returns to the menu. Both drop
        // the backdrop before System.gc.
        case 49: {
            setSoftKeys(backCommand, nextCommand);
            if (backdrop == null) {
                backdrop = buildLevelImage(difficulty, false);
            }
            SpriteSheet.screen = graphics;
            SpriteSheet.screen.drawImage(backdrop, 0, 0, 0);
            graphics.drawImage(cornerImage,
                    118 - cornerImage.getWidth(), 131 - cornerImage.getHeight(), 0);
            drawText(graphics, 2, 12, 25, SpriteSheet.texts[30 + tableNameOffset(difficulty)], 0);
            int star = SpriteSheet.texts[303 + difficulty * 2].indexOf("*");
            int length = SpriteSheet.texts[303 + difficulty * 2].length();
            drawText(graphics, 0, 12, 48, SpriteSheet.texts[303 + difficulty * 2].substring(0, star),
                    0);
            drawText(graphics, 0, 12, 58,
                    SpriteSheet.texts[303 + difficulty * 2].substring(star + 1, length), 0);
            drawText(graphics, 0, 70, 110, SpriteSheet.texts[320], 1);
            drawText(graphics, 0, 70, 120, SpriteSheet.texts[321 + difficulty], 1);
            if ((keysPressed & 526352) != 0) {
                backdrop = null;
                System.gc();
                screenState = 13;
            }
            if ((keysPressed & 1114112) != 0) {
                backdrop = null;
                System.gc();
                screenState = 20;
            }
            break;
        }
        // End-of-level sequence in three parts kept apart by messageTimer. While it is below 1000,
        // tiles are cleared. For 4 s after it holds a time, the result text and sparks are shown.
        // Then the paddle leaves, and endType picks the next state.
        case 50:
            setSoftKeys(blankCommand, blankCommand);
            if (messageTimer < 1000) {
                // Removes one tile per frame, scanning rows from the bottom. The first non-empty
                // row found loses its leftmost tile with a burst effect. When a full scan finds
                // nothing, messageTimer takes the current time and the next part begins.
                int idx1 = 1;
                for (int idx2 = Level.height - 1; idx2 >= 0; idx2--) {
                    if (idx1 != 0) {
                        for (int idx3 = 0; idx3 < Level.width; idx3++) {
                            if (level.tiles[idx3][idx2] != 0) {
                                idx1 = 0;
                                Level.dirty = true;
                                level.tiles[idx3][idx2] = 0;
                                AnimatedSprite lc = new AnimatedSprite(effectSprites[5]);
                                lc.setPosition((idx3 + Level.originX) * 2560 + 2560,
                                        (idx2 + Level.originY) * 1280 + 3840);
                                addEffect(lc);
                                break;
                            }
                        }
                    }
                }
                if (idx1 != 0) {
                    messageTimer = System.currentTimeMillis();
                }
                level.draw(graphics, true);
                paddle.draw(graphics, false);
            } else if (System.currentTimeMillis() - messageTimer < 4000) {
                level.draw(graphics, true);
                switch (endType) {
                case 0:
                    drawText(graphics, 2, 64, 60, SpriteSheet.texts[330], 2);
                    drawText(graphics, 2, 64, 70, SpriteSheet.texts[159], 2);
                    break;
                case 1:
                    drawText(graphics, 2, 64, 65, SpriteSheet.texts[228], 2);
                    break;
                case 2:
                    drawText(graphics, 2, 64, 60, SpriteSheet.texts[330], 2);
                    drawText(graphics, 2, 64, 70, SpriteSheet.texts[160], 2);
                    drawText(graphics, 2, 64, 80, SpriteSheet.texts[161], 2);
                    break;
                default:
                    break;
                }
                // Adding 1 each frame makes the spark sprite alternate by parity. It also moves
                // the 4 s window by 1 ms per frame.
                messageTimer += 1L;
                AnimatedSprite lc;
                if (messageTimer % 2 == 0) {
                    lc = new AnimatedSprite(effectSprites[5]);
                } else {
                    lc = new AnimatedSprite(sparkSprite);
                }
                // Sparks land within about 30 px of (60, 70) px. nextInt() % 7680 may be negative,
                // which gives the spread on both sides.
                lc.setPosition(15360 + rng.nextInt() % 7680, 17920 + rng.nextInt() % 7680);
                addEffect(lc);
                paddle.facing = 0;
                paddle.draw(graphics, false);
            } else if (paddle.posX >= -3840 && paddle.posX <= 36608) {
                level.draw(graphics, true);
                int shift = stepOffsets[paddle.sizeIndex] << 8;
                graphics.setClip(10, 15, 110, 115);
                messageTimer += 1L;
                if (messageTimer < 4) {
                    paddle.move(!leftSide);
                    if (leftSide) {
                        paddle.posX -= 1536;
                        if (paddle.posX - shift > 2560) {
                            paddle.posX = 2560 + shift;
                            paddle.facing = 0;
                        }
                    } else {
                        paddle.posX += 1536;
                        if (paddle.posX + shift < 30208) {
                            paddle.posX = 30208 - shift;
                            paddle.facing = 0;
                        }
                    }
                } else if (messageTimer < 10) {
                    paddle.move(true);
                } else {
                    // The paddle slides 24 px per frame, toward larger x when leftSide is true and
                    // toward smaller x otherwise.
                    paddle.move(leftSide);
                    if (!leftSide) {
                        paddle.posX -= 6144;
                    } else {
                        paddle.posX += 6144;
                    }
                }
                paddle.draw(graphics, false);
            } else {
                graphics.setClip(0, 0, 128, 143);
                // Off screen, endType 0 goes to the challenge result, 1 to level 6 on a bonus
                // start or otherwise to the dialog in state 27, and 2 to state 70 after a reset.
                switch (endType) {
                case 0:
                    screenState = 42;
                    break;
                case 1:
                    if (bonusStart) {
                        startLevel(6);
                        stateStart = System.currentTimeMillis();
                        screenState = 5;
                        return;
                    }
                    screenState = 27;
                    break;
                case 2:
                    screenState = 70;
                    resetGameState();
                    playSound(3, 1);
                    break;
                default:
                    break;
                }
                messageTimer = System.currentTimeMillis();
            }
            drawEffects();
            // The result text is drawn again after the effects, so the sparks do not cover it.
            switch (endType) {
            case 0:
                drawText(graphics, 2, 64, 60, SpriteSheet.texts[330], 2);
                drawText(graphics, 2, 64, 70, SpriteSheet.texts[159], 2);
                break;
            case 1:
                drawText(graphics, 2, 64, 65, SpriteSheet.texts[228], 2);
                break;
            default:
                break;
            }
            graphics.setClip(0, 0, 128, 143);
            resetHud();
            SpriteSheet.drawHud(graphics, false);
            break;
        // After a lost ball the paddle sinks 1.5 px per frame, with dust effects, until it reaches
        // 130 px. Play then resumes with the paddle centred at 64 px, and the respawn code in
        // state 5 waits for paddle.timer.
        case 51: {
            level.draw(graphics, true);
            paddle.draw(graphics, false);
            SpriteSheet.drawHud(graphics, false);
            AnimatedSprite lc = new AnimatedSprite(effectSprites[5]);
            lc.setPosition(paddle.posX - 1024 + rng.nextInt() % 2560,
                    paddle.posY + rng.nextInt() % 1024);
            addEffect(lc);
            paddle.facing = 0;
            if (paddle.posY < 33280) {
                paddle.posY += 384;
            } else {
                screenState = 5;
                paddle.posX = 16384;
            }
            drawEffects();
            break;
        }
        // Runs after a confirmed wipe. It deletes and rewrites the saved progress, then shows a
        // message that returns to the confirming screen.
        case 52:
            deleteProgress();
            saveProgress();
            lastMessage = SpriteSheet.texts[272];
            returnMode = confirmTarget;
            screenState = 38;
            prevSelection = 0;
            resetGameState();
            System.gc();
            break;
        // Chooses and starts the next level, then saves. Level 5 ends at the menu. Level 6 leads
        // to level 5 only when all five gifts were collected, and to the menu otherwise. Level 4
        // is followed by level 6 in secret mode, and any other level by the next number.
        case 70: {
            difficulty = 0;
            secretMode = false;
            if (levelNumber == 5) {
                cursor = 0;
                screenState = 20;
                break;
            }
            int nextLevel;
            if (levelNumber == 6) {
                int allDone = 1;
                for (int idx3 = 0; idx3 < levelDone.length; idx3++) {
                    if (!levelDone[idx3]) {
                        allDone = 0;
                        break;
                    }
                }
                if (allDone == 0) {
                    cursor = 0;
                    screenState = 20;
                    break;
                }
                nextLevel = 5;
            } else if (levelNumber == 4) {
                secretMode = true;
                nextLevel = 6;
                setSoftKeys(blankCommand, menuCommand);
            } else {
                secretMode = false;
                nextLevel = levelNumber + 1;
            }
            SpriteSheet.drawProgressBar(graphics, 60);
            startLevel(nextLevel);
            saveProgress();
            stateStart = System.currentTimeMillis();
            screenState = 5;
            break;
        }
        // Level card, shown while phase is 0 and no dialog holds the round. The case returns
        // before its last line, so the state stays 80 until phase advances, and the frame after
        // that goes back to state 5.
        case 80:
            if (phase == 0 && !roundOver) {
                resetHud();
                SpriteSheet.drawHud(graphics, false);
                setSoftKeys(blankCommand, nextCommand);
                // Bonus tables (difficulty above 4) show a reward of (bonusLevel + 1) * 10000 on
                // their card.
                if (secretMode) {
                    if (difficulty > 4) {
                        bonusPoints = (bonusLevel + 1) * 10000;
                        choiceAvailable = false;
                        drawFrame(graphics, 8, 48, 112, 55);
                        drawText(graphics, 2, 64, 60, SpriteSheet.texts[252], 2);
                        drawText(graphics, 0, 64, 79,
                                SpriteSheet.texts[253] + " $" + bonusPoints,
                                2);
                        if (keysPressed != 0) {
                            phase++;
                            choiceActive = false;
                            level.draw(graphics, true);
                            resetHud();
                            SpriteSheet.drawHud(graphics, false);
                        }
                    } else {
                        // Other secret levels skip the card.
                        level.draw(graphics, true);
                        phase++;
                        screenState = 5;
                    }
                } else if (!choiceActive) {
                    level.draw(graphics, true);
                    resetHud();
                    SpriteSheet.drawHud(graphics, false);
                    choiceAvailable = false;
                    drawFrame(graphics, 8, 48, 112, 55);
                    drawText(graphics, 2, 64, 53, SpriteSheet.texts[30 + tableNameOffset(difficulty)], 2);
                    String levelLabel;
                    // Levels below 5 are numbered from 1, level 5 gets its own label and later
                    // levels show their own number.
                    if (levelNumber < 5) {
                        levelLabel = SpriteSheet.texts[40] + (levelNumber + 1);
                    } else if (levelNumber == 5) {
                        levelLabel = "Secret table";
                    } else {
                        levelLabel = SpriteSheet.texts[40] + levelNumber;
                    }
                    drawText(graphics, 0, 64, 65, levelLabel, 2);
                    drawText(graphics, 0, 64, 78, SpriteSheet.texts[136], 2);
                    drawText(graphics, 2, 64, 87, "" + money, 2);
                    if (keysPressed != 0) {
                        if (!secretMode) {
                            // A key press rolls one in three for a challenge. Math.abs keeps the
                            // remainder of a negative nextInt within 0..2.
                            roll = Math.abs(rng.nextInt() % 3);
                            if (roll == 1) {
                                choiceActive = true;
                                choiceAvailable = true;
                                if (choiceLabels == null) {
                                    choiceLabels = new String[3];
                                    choiceLabels[0] = SpriteSheet.texts[220];
                                    choiceLabels[1] = SpriteSheet.texts[221];
                                    choiceLabels[2] = SpriteSheet.texts[222];
                                }
                                choiceIndex = Math.abs(rng.nextInt() % 3);
                            } else {
                                phase++;
                            }
                        } else {
                            phase++;
                        }
                        level.draw(graphics, true);
                        resetHud();
                        SpriteSheet.drawHud(graphics, false);
                    }
                } else {
                    level.draw(graphics, true);
                    resetHud();
                    SpriteSheet.drawHud(graphics, false);
                    drawFrame(graphics, 8, 48, 112, 70);
                    drawText(graphics, 2, 64, 58, SpriteSheet.texts[223], 2);
                    // The prize grows by 100 per level across tables: level 3 on difficulty 1
                    // gives 500 + 100 * 13 = 1800.
                    prize = 500 + 100 * (levelNumber + difficulty * 10);
                    drawText(graphics, 0, 64, 78, choiceLabels[choiceIndex] + "!", 2);
                    drawText(graphics, 0, 64, 93, SpriteSheet.texts[224], 2);
                    drawText(graphics, 2, 64, 103,
                            "$" + prize, 2);
                    if (keysPressed != 0) {
                        phase++;
                        choiceActive = false;
                        level.draw(graphics, true);
                        resetHud();
                        SpriteSheet.drawHud(graphics, false);
                    }
                }
                stateStart = System.currentTimeMillis();
                return;
            }
            screenState = 5;
            break;
        default:
            break;
        }
    }

    /**
     * Drops the references held by the current level, so the garbage collector can reclaim them
     * before the next one: images, tile sheets, paddles, effects and boss art. The balls array,
     * the pickup pool, the fonts array and the sprites array stay loaded.
     */
    static void resetGameState() {
        Level.hitPoints = null;
        inDialog = false;
        if (fontCache != null) {
            for (int idx1 = 0; idx1 < 8; idx1++) {
                fontCache[idx1] = null;
            }
            fontCache = null;
        }
        backdrop = null;
        Level.tileSheet = null;
        Level.tileSprite = null;
        Level.hitPoints = null;
        level = null;
        gameImage = null;
        giftSheet = null;
        overlayImage = null;
        paddle = null;
        paddle2 = null;
        // ballCount 0 marks every ball inactive without freeing the Ball objects.
        ballCount = 0;
        if (effects != null) {
            // Only the first effectCount slots can hold effects, so clearing those is enough.
            for (int idx1 = 0; idx1 < effectCount; idx1++) {
                effects[idx1] = null;
            }
        }
        effectCount = 0;
        introEffect = null;
        introSprite = null;
        clearBossSprite();
        clearBossSprites();
        clearFireworks();
        System.gc();
    }

    /**
     * Fills levelTexts with the ten texts of level group. Indices above 54 are skipped by
     * loadLevelText, so those entries repeat the text loaded before.
     */
    static void loadLevelTexts(int group) {
        for (int idx2 = 0; idx2 < 10; idx2++) {
            loadLevelText(group * 10 + idx2);
            levelTexts[idx2] = levelText;
        }
    }

    /**
     * Reads one entry of /levels_txt.dat into levelText. The skip passes the 2-byte count, the
     * 4-byte offsets and then this entry's offset. Each entry holds a 2-byte id, which is ignored,
     * a 2-byte little-endian length and that many one-byte characters. An index above 54, or an
     * exception before the assignment, leaves levelText unchanged.
     */
    static void loadLevelText(int index) {
        if (index > 54) {
            return;
        }
        try {
            resourceStream = loader.getClass()
                    .getResourceAsStream("/levels_txt.dat");
            resourceStream.skip(2 + textCount * 4 + textOffsets[index]);
            byte[] idBytes = new byte[2];
            resourceStream.read(idBytes);
            byte[] lenBytes = new byte[2];
            resourceStream.read(lenBytes);
            int len = readShortLE(lenBytes);
            byte[] textBytes = new byte[len];
            resourceStream.read(textBytes);
            StringBuffer buffer1 = new StringBuffer();
            buffer1.setLength(len);
            for (int idx2 = 0; idx2 < len; idx2++) {
                buffer1.setCharAt(idx2, (char) textBytes[idx2]);
            }
            levelText = buffer1.toString();
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Clears all key state first, so the press that paused or resumed does not act on the next
     * screen. With canUpdate false nothing else happens. Pausing saves the state and shows the
     * pause menu. Resuming refreshes the speed of each free ball and restores the saved state.
     */
    static void pauseGame(boolean pause) {
        prevKeys = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysState = 0;
        pendingRelease = 0;
        if (!canUpdate) {
            return;
        }
        if (pause) {
            savedState = screenState;
            screenState = 7;
            cursor = 0;
        } else {
            for (int idx1 = 0; idx1 < ballCount; idx1++) {
                if (balls[idx1] != paddle.heldBall) {
                    balls[idx1].speedRefresh();
                }
            }
            screenState = savedState;
            // When the saved state was the pause menu itself, it is shown again, and play becomes
            // the state for the next resume.
            if (savedState == 7) {
                savedState = 5;
            }
            prevKeys = 0;
            keysPressed = 0;
            keysReleased = 0;
            keysState = 0;
            pendingRelease = 0;
        }
    }

    /**
     * Called by the platform when the canvas leaves the screen. A message is mapped to its return
     * state and a confirmation to its target. Outside play the game resumes that state at once,
     * and in play it shows the pause menu. setCurrent(null) then asks the platform to move the
     * application to the background.
     */
    protected void hideNotify() {
        savedState = screenState;
        paused = true;
        prevKeys = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysState = 0;
        pendingRelease = 0;
        if (savedState == 38) {
            savedState = returnMode;
        }
        if (savedState == 40) {
            savedState = confirmTarget;
        }
        if (savedState != 5) {
            cursor = 0;
            pauseGame(false);
        } else {
            screenState = 7;
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    protected void showNotify() {
        // refresh() sets the canvas current again after a hideNotify. Setting it current here,
        // while it is being shown, makes the emulator hide and show it again without end.
        paused = false;
        // The shared cursor starts at the first entry of whichever screen is shown.
        cursor = 0;
    }

    /**
     * Builds a level and its first ball. After resetGameState frees the previous level, it updates
     * bestLevel, creates the Level, the paddle, the effect array and one ball held on the paddle,
     * loads the gift sheet and level text, and resets the timers and keys. Exceptions and Errors,
     * out-of-memory included, are printed and leave the level as far as it got.
     */
    protected static void startLevel(int levelIndex) {
        try {
            try {
                levelLoaded = true;
                speedHold = false;
                showedHint = false;
                skipUpdates = false;
                speedBoost = 0;
                inDialog = false;
                dataLoaded = false;
                resetGameState();
                if (levelIndex > bestLevel && levelIndex < 7) {
                    bestLevel = levelIndex;
                    saveProgress();
                }
                // Levels 7 to 59 and above 70 are only accepted in secret mode. Otherwise the
                // method stops after the reset, with no level loaded.
                if (levelIndex >= 7 && !secretMode && (levelIndex < 60 || levelIndex > 70)) {
                    return;
                }
                // Moving to another group of ten, or into 60..69, sets state 5 directly.
                if (levelNumber != -1 && levelNumber / 10 != levelIndex / 10
                        || levelIndex >= 60 && levelIndex < 70) {
                    screenState = 5;
                }
                dialogRepeats = 0;
                Paddle.powerNotice = false;
                levelMessage = null;
                dropCount = 0;
                ballCount = 0;
                ballBoost = false;
                // Each level starts with 3 minutes.
                timeLeft = 180000L;
                usedContinue = false;
                activeDrops = 0;
                // levelNumber follows levelIndex only for 0..6 and 60..69. Secret levels 7 and
                // above keep the previous number, which also picks the gift sheet.
                if (levelIndex < 7 || levelIndex >= 60 && levelIndex < 70) {
                    levelNumber = levelIndex;
                }
                Image levelImage;
                // Secret levels use set 0 without the overlay, levels 60..69 use set 0 with it,
                // and other levels use the set of their group of ten with it.
                if (secretMode) {
                    retries = 0;
                    walkerHits = 0;
                    launchPending = false;
                    levelImage = buildLevelImage(0, false);
                } else if (levelIndex >= 60 && levelIndex < 70) {
                    levelImage = buildLevelImage(0, true);
                } else {
                    levelImage = buildLevelImage(levelIndex / 10, true);
                }
                level = new Level();
                level.loadLevel(levelIndex);
                level.background = levelImage;
                System.gc();
                paddle = new Paddle();
                effects = new AnimatedSprite[60];
                ballEffect.loop = false;
                // The first ball starts on the paddle at y 115 px, with a third of the speed
                // sideways.
                balls[ballCount].launch(paddle.posX, 29440, computeSpeed() / 3, computeSpeed());
                paddle.heldBall = balls[ballCount++];
                phase = 0;
                stateTicks = 0;
                resetHud();
                // A giftY of -1 means that no gift is falling, and the -1 cached values force the
                // HUD to redraw.
                giftY = -1;
                lastHits = -1;
                lastRetries = -1;
                lastMoney = -1L;
                if (levelIndex >= 60 && levelIndex < 70) {
                    giftSheet = getSheet(3);
                } else {
                    giftSheet = getSheet(3 + giftSheets[levelNumber / 10]);
                }
                if (levelIndex >= 60 && levelIndex < 70) {
                    loadLevelText(0);
                } else {
                    loadLevelText(levelIndex);
                }
                playSound(0, 1);
                keysState = 0;
                keysPressed = 0;
                keysReleased = 0;
                stateStart = System.currentTimeMillis();
            } catch (Exception ex) {
                System.out.println("exceptie :" + ex);
            }
        } catch (Error er) {
            System.out.println("eroare :" + er);
        }
    }

    /**
     * Draws a 128x143 table background with a tiled border. Set 5 uses the same images as set 0.
     * withOverlay adds overlay image 2 at (1, 3).
     */
    static Image buildLevelImage(int set, boolean withOverlay) {
        SpriteSheet sheet = null;
        // Everything is drawn into an off-screen 128 by 143 image through SpriteSheet.screen,
        // which still points at that image afterwards. Callers that then draw on the display set
        // SpriteSheet.screen again.
        Image image = Image.createImage(128, 143);
        try {
            SpriteSheet.screen = image.getGraphics();
            SpriteSheet.screen.setClip(0, 0, 128, 143);
            SpriteSheet.screen.setColor(9719888);
            SpriteSheet.screen.fillRect(0, 0, 128, 143);
            Image tableArt;
            // cornerImage is set here as a side effect, and dialogs and table intros draw it.
            if (set == 5) {
                tableArt = loadImage(1);
                cornerImage = loadImage(0);
            } else {
                tableArt = loadImage(1 + set);
                cornerImage = loadImage(0 + set);
            }
            SpriteSheet.screen.drawImage(tableArt, 10, 16, 0);
            SpriteSheet.screen.setClip(0, 0, 128, 143);
            sheet = getSheet(0);
            sheet.currentSet = 1;
            if (set == 5) {
                sheet.currentSet = 0;
            } else {
                sheet.currentSet = (byte) set;
            }
        } catch (Exception ex) {
            System.out.println("eroare urata2 pong:" + difficulty + "\n idex:" + set);
        }
        // Border pieces every 4 px: the sides run from y 15 to 127 with frames 3 and 4, top and
        // bottom from x 10 to 114 with frames 1 and 6, and the corners use frames 0, 2, 5 and 7.
        // Each block has its own try, so a failure still returns the image.
        try {
            SpriteSheet.currentSequence = 0;
            for (int idx6 = 0; idx6 < 29; idx6++) {
                sheet.drawFrame(3, 6, 15 + idx6 * 4, 0);
                sheet.drawFrame(4, 118, 15 + idx6 * 4, 0);
            }
            for (int idx6 = 0; idx6 < 27; idx6++) {
                sheet.drawFrame(1, 10 + idx6 * 4, 11, 0);
                sheet.drawFrame(6, 10 + idx6 * 4, 130, 0);
            }
            sheet.drawFrame(0, 6, 11, 0);
            sheet.drawFrame(2, 118, 11, 0);
            sheet.drawFrame(5, 6, 130, 0);
            sheet.drawFrame(7, 118, 130, 0);
        } catch (Exception ex) {
            System.out.println("eroare urata4 " + ex);
        }
        try {
            if (withOverlay) {
                Image overlay = loadImage(2);
                SpriteSheet.screen.drawImage(overlay, 1, 3, 0);
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("eroare urata 5" + ex);
        }
        return image;
    }

    /**
     * Draws with bitmap font 0..4 on SpriteSheet.screen, whatever graphics is passed. align 0 maps
     * to LEFT (4), 1 to RIGHT (8) and 2 to HCENTER (1), and that anchor goes to the font. Fonts 5
     * and up are ignored.
     */
    static void drawText(Graphics graphics, int font, int x, int y, String text, int align) {
        int anchor = 4;
        if (font >= 5) {
            return;
        }
        switch (align) {
        case 0:
            anchor = 4;
            break;
        case 1:
            anchor = 8;
            break;
        case 2:
            anchor = 1;
            break;
        default:
            break;
        }
        fonts[font].drawText(SpriteSheet.screen, text, x, y, anchor);
    }

    /**
     * Appends to the effects array. Once effectCount passes 50, new effects are dropped, so at
     * most 51 of the 60 slots are used.
     */
    static void addEffect(AnimatedSprite effect) {
        if (effectCount > 50) {
            return;
        }
        effect.loop = true;
        effects[effectCount++] = effect;
    }

    /**
     * Draws live effects and swap-removes finished ones, checking the index again so the moved
     * effect is still drawn. The order of the effects therefore changes.
     */
    static void drawEffects() {
        for (int idx1 = 0; idx1 < effectCount; idx1++) {
            if (effects[idx1].finished) {
                if (--effectCount <= 0) {
                    break;
                }
                effects[idx1] = effects[effectCount];
                effects[effectCount] = null;
                idx1--;
            } else {
                effects[idx1].drawClipped(0, 0, 0, true);
            }
        }
        // Before the ball spark is drawn, the background under its current frame is restored,
        // clipped to the frame's box from the sheet metrics, so its old pixels are replaced. The
        // clip is reset to the full screen before drawing.
        if (!ballEffect.finished && ballEffect.loop) {
            int frameIdx;
            if (ballEffect.sheet.sequences.length != 0) {
                frameIdx = (ballEffect.sheet.frameData[(ballEffect.sheet.sequences[ballEffect.sequence * 2 + 1]
                        + ballEffect.frame) * 4] & 255) * 6 & 4095;
            } else {
                frameIdx = 0;
            }
            SpriteSheet.screen.setClip(ballEffect.scale * (ballEffect.posX >> 8) - ballEffect.sheet.metrics[frameIdx + 2],
                    (ballEffect.posY >> 8) - ballEffect.sheet.metrics[frameIdx + 3],
                    ballEffect.sheet.metrics[frameIdx] + 1,
                    ballEffect.sheet.metrics[frameIdx + 1] + 1);
            SpriteSheet.screen.drawImage(level.background, 0, 0, 0);
            SpriteSheet.screen.setClip(0, 0, 128, 143);
            ballEffect.drawClipped(0, 0, 0, true);
        }
    }

    /**
     * Starts a falling pickup for a tile's drop type. Types 0, 21 and 30 or above drop nothing,
     * and type 29 is the gift. Any other type fills the next pool slot with kind type - 1, type 20
     * drawing a random kind 1..13. activeDrops counts every accepted drop, even when the pool of
     * 20 is full.
     */
    static void spawnPickup(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // x is kept between 10 and 107 px: 3000 is below 2560 + 1280 and becomes 2560, and 28000
        // reaches 30208 once 2560 is added and becomes 27392.
        if (x - 1280 < 2560) {
            x = 2560;
        }
        if (x + 2560 >= 30208) {
            x = 27392;
        }
        // Type 29 is the level's gift. It uses one slot of its own (giftX, giftY)
        // instead of the pool.
        if (type == 29) {
            giftX = x;
            giftY = y;
            return;
        }
        if (dropCount < 20) {
            if (type != 20) {
                blockPool[dropCount].type = type - 1;
            } else {
                blockPool[dropCount].type = 1 + (rng.nextInt() & 4095) % 13;
            }
            blockPool[dropCount].sprite.setSequence(blockPool[dropCount].type);
            blockPool[dropCount].x = x;
            blockPool[dropCount].y = y;
            dropCount++;
        }
        activeDrops++;
    }

    /**
     * Moves the gift down 2 px per frame and tests it against the paddle box. A catch pays 1500,
     * marks the gift of a level below 7 as collected and shows the level text for 30 frames. The
     * gift goes when it passes the paddle's bottom, when it reaches 130 px, or while the paddle is
     * knocked out.
     */
    static void drawGift(Graphics graphics) {
        if (giftY > -1) {
            giftY += 512;
            if ((paddle.flags & 8192) == 0 && giftY < paddle.getBottom()) {
                SpriteSheet.currentSequence = 0;
                SpriteSheet.currentFrame = levelNumber % 10;
                int spriteW = giftSheet.getWidth();
                int spriteH = giftSheet.getHeight();
                if (giftX < paddle.getRight() && giftX + (spriteW << 8) > paddle.getLeft()
                        && giftY + (spriteH << 8) > paddle.getTop()) {
                    playSound(9, 1);
                    if (levelNumber < 7) {
                        levelDone[levelNumber] = true;
                    }
                    giftY = -1;
                    levelMessage = levelText;
                    messageTicks = 30;
                    money += 1500;
                    level.redrawClip(5, 116, 120, 15);
                }
            } else {
                giftY = -1;
            }
        }
        if (giftY > -1) {
            SpriteSheet.currentFrame = levelNumber % 10;
            if ((giftY >> 8) + giftSheet.getHeight() < 130) {
                giftSheet.drawFrame(levelNumber % 10, giftX >> 8, giftY >> 8, 0);
            } else {
                giftY = -1;
                level.redrawClip(5, 116, 120, 15);
            }
        }
    }

    /**
     * Moves and resolves the falling pickups. A pickup leaves below 148 px. A catch pays 300 and
     * applies its kind. Both swap-remove from the end of the pool.
     */
    static void updatePickups(Graphics graphics, boolean fall) {
        for (int idx1 = 0; idx1 < dropCount; idx1++) {
            if (blockPool[idx1].y - 2048 > 35840) {
                // Returning when the last pickup leaves ends the scan, since no active slots
                // remain.
                if (--dropCount <= 0) {
                    return;
                }
                swapTmp = blockPool[idx1];
                blockPool[idx1] = blockPool[dropCount];
                blockPool[dropCount] = swapTmp;
                idx1--;
            } else if ((paddle.flags & 8192) == 0 && blockPool[idx1].overlaps(paddle)
                    && blockPool[idx1].y < 36608) {
                // A catch needs the paddle up (flag 8192 clear) and the pickup above 143 px.
                playSound(8, 1);
                // The kind's description shows for 30 frames while seenPickups for that kind is
                // false.
                if (!seenPickups[blockPool[idx1].type]) {
                    levelMessage = SpriteSheet.texts[16 + blockPool[idx1].type];
                    messageTicks = 30;
                }
                money += 300;
                activeDrops--;
                switch (blockPool[idx1].type) {
                case 0:
                    if (lives < 99) {
                        lives++;
                    }
                    break;
                // Speed pickups change every ball now and shift speedBoost, so that computeSpeed
                // keeps the change for later recomputes and new balls.
                case 1:
                    for (int idx2 = 0; idx2 < ballCount; idx2++) {
                        balls[idx2].speed += 256;
                        balls[idx2].speedRefresh();
                    }
                    speedBoost++;
                    break;
                case 2:
                    for (int idx2 = 0; idx2 < ballCount; idx2++) {
                        balls[idx2].speed -= 256;
                        balls[idx2].speedRefresh();
                    }
                    speedBoost--;
                    break;
                case 3:
                    // magnetic is raised only when the magnet was not already on.
                    if ((paddle.flags & 2) == 0) {
                        paddle.magnetic = true;
                    }
                    paddle.addFlag(2);
                    break;
                case 4:
                    shrinkPaddle(paddle);
                    break;
                // Multi-ball releases a held ball first, then adds up to two balls.
                case 5:
                    if (paddle.heldBall != null) {
                        paddle.release();
                    }
                    spawnBalls(2, false);
                    break;
                case 6:
                    growPaddle(paddle);
                    break;
                case 7:
                    for (int idx2 = 0; idx2 < ballCount; idx2++) {
                        balls[idx2].power = 2048;
                        balls[idx2].radius = 1024;
                    }
                    break;
                case 8:
                    paddle.addFlag(16);
                    Paddle.powerNotice = true;
                    break;
                case 9:
                    ballBoost = true;
                    break;
                case 10:
                    paddle.addFlag(16384);
                    break;
                case 11:
                    money += 500;
                    break;
                case 12:
                    for (int idx2 = 0; idx2 < ballCount; idx2++) {
                        balls[idx2].power = 2049;
                        balls[idx2].radius = 1024;
                    }
                    break;
                case 13:
                    if ((paddle.flags & 8) == 0) {
                        paddle.powerFresh = true;
                    }
                    paddle.addFlag(8);
                    break;
                default:
                    break;
                }
                level.redrawClip(5, 116, 120, 15);
                // A caught pickup is swap-removed and its index checked again.
                if (dropCount > 0) {
                    swapTmp = blockPool[idx1];
                    blockPool[idx1] = blockPool[--dropCount];
                    blockPool[dropCount] = swapTmp;
                    idx1--;
                }
            } else {
                blockPool[idx1].update(fall);
            }
        }
    }

    /**
     * Reads a string table into SpriteSheet.texts: a 2-byte little-endian count, then for each
     * string a 2-byte length and that many one-byte characters. On an exception, entries not yet
     * read stay null.
     */
    static void loadStrings(String resource) {
        try {
            resourceStream = loader.getClass().getResourceAsStream(resource);
            byte[] countBytes = new byte[2];
            resourceStream.read(countBytes);
            int count = readShortLE(countBytes);
            SpriteSheet.texts = new String[count];
            for (int idx3 = 0; idx3 < count; idx3++) {
                byte[] lenBytes = new byte[2];
                resourceStream.read(lenBytes);
                int len = readShortLEAt(lenBytes, 0);
                byte[] textBytes = new byte[len];
                resourceStream.read(textBytes);
                StringBuffer buffer1 = new StringBuffer();
                buffer1.setLength(len);
                for (int idx4 = 0; idx4 < len; idx4++) {
                    buffer1.setCharAt(idx4, (char) textBytes[idx4]);
                }
                SpriteSheet.texts[idx3] = buffer1.toString();
            }
            resourceStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 in the order saveProgress writes it. Byte 0 is the version, 1 the level, 2
     * the slot and 3-4 two flags. Bytes 5-8 hold unlockFlags, 9-12 money, 13-26 pickups seen and
     * 27-66 ten scores. Then come 67-71 gifts, 72 lock, 73-82 cleared and bonus pairs, 83-85
     * flags, 86-89 bestLevel, 90-91 modes, 92-95 lives and 96-99 difficulty, 100 bytes in all.
     */
    static void loadProgress() {
        byte[] bs = new byte[500];
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, bs, 0);
                int pos = 0;
                // A version byte other than 1 discards the whole store and resets the fields to
                // new-game values.
                if (bs[pos++] != 1) {
                    store.closeRecordStore();
                    deleteProgress();
                    return;
                }
                levelNumber = bs[pos++];
                saveSlot = bs[pos++];
                soundOn = bs[pos++] != 0;
                saveFlag = bs[pos++] != 0;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    // unlockFlags and bestLevel are ORed into their current values rather than
                    // replaced, so bits already set in memory are kept.
                    unlockFlags |= (bs[pos++] & 255) << 8 * idx2;
                }
                money = 0L;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    money |= (bs[pos++] & 255) << 8 * idx2;
                }
                for (int idx2 = 0; idx2 <= 13; idx2++) {
                    seenPickups[idx2] = bs[pos++] != 0;
                }
                for (int idx2 = 0; idx2 < 10; idx2++) {
                    highScores[idx2] = 0L;
                }
                for (int idx2 = 0; idx2 < 10; idx2++) {
                    for (int idx3 = 0; idx3 < 4; idx3++) {
                        highScores[idx2] |= (long) (bs[pos++] & 255) << 8 * idx3;
                    }
                }
                for (int idx2 = 0; idx2 < levelDone.length; idx2++) {
                    levelDone[idx2] = bs[pos++] != 0;
                }
                lockOpen = bs[pos++] != 0;
                for (int idx2 = 0; idx2 < 5; idx2++) {
                    roundCleared[idx2] = bs[pos++] != 0;
                    bonusLevels[idx2] = bs[pos++] != 0;
                }
                canContinue = bs[pos++] != 0;
                seenIntro = bs[pos++] != 0;
                bonusUnlocked = bs[pos++] != 0;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bestLevel |= (bs[pos++] & 255) << 8 * idx2;
                }
                secretMode = bs[pos++] != 0;
                hardMode = bs[pos++] != 0;
                lives = 0;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    lives |= (bs[pos++] & 255) << 8 * idx2;
                }
                difficulty = 0;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    difficulty |= (bs[pos++] & 255) << 8 * idx2;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the layout that loadProgress reads, with multi-byte values little-endian. Only the
     * low four bytes of money and scores are stored, which holds the 99,999,999 cap. The first
     * save adds record 1, and later saves overwrite it. Exceptions and Errors are ignored.
     */
    static void saveProgress() {
        byte[] bs = new byte[500];
        int pos = 0;
        long moneyCopy = money;
        int flagsCopy = unlockFlags;
        int bestCopy = bestLevel;
        bs[pos++] = 1;
        try {
            try {
                RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
                bs[pos++] = (byte) levelNumber;
                bs[pos++] = (byte) saveSlot;
                bs[pos++] = (byte) (soundOn ? 1 : 0);
                bs[pos++] = (byte) (saveFlag ? 1 : 0);
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (flagsCopy & 255);
                    flagsCopy >>= 8;
                }
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (moneyCopy & 255);
                    moneyCopy >>= 8;
                }
                for (int idx2 = 0; idx2 <= 13; idx2++) {
                    bs[pos++] = (byte) (seenPickups[idx2] ? 1 : 0);
                }
                for (int idx2 = 0; idx2 < 10; idx2++) {
                    long scoreCopy = highScores[idx2];
                    for (int idx3 = 0; idx3 < 4; idx3++) {
                        bs[pos++] = (byte) (scoreCopy & 255);
                        scoreCopy >>= 8;
                    }
                }
                for (int idx2 = 0; idx2 < levelDone.length; idx2++) {
                    bs[pos++] = (byte) (levelDone[idx2] ? 1 : 0);
                }
                bs[pos++] = (byte) (lockOpen ? 1 : 0);
                for (int idx2 = 0; idx2 < 5; idx2++) {
                    bs[pos++] = (byte) (roundCleared[idx2] ? 1 : 0);
                    bs[pos++] = (byte) (bonusLevels[idx2] ? 1 : 0);
                }
                bs[pos++] = (byte) (canContinue ? 1 : 0);
                bs[pos++] = (byte) (seenIntro ? 1 : 0);
                bs[pos++] = (byte) (bonusUnlocked ? 1 : 0);
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (bestCopy & 255);
                    bestCopy >>= 8;
                }
                bs[pos++] = (byte) (secretMode ? 1 : 0);
                bs[pos++] = (byte) (hardMode ? 1 : 0);
                int livesCopy = lives;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (livesCopy & 255);
                    livesCopy >>= 8;
                }
                long diffCopy = difficulty;
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    bs[pos++] = (byte) (diffCopy & 255);
                    diffCopy >>= 8;
                }
                if (store.getNumRecords() == 0) {
                    store.addRecord(bs, 0, pos);
                } else {
                    store.setRecord(1, bs, 0, pos);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        } catch (Error er) {
        }
    }

    /**
     * Deletes the whole store and resets each saved field to new-game values: level 0, money 100,
     * 10 lives, unlock bits 1 and 2, every other flag clear. The next saveProgress creates the
     * store again.
     */
    static void deleteProgress() {
        try {
            RecordStore.deleteRecordStore("BlockBreaker");
            levelNumber = 0;
            saveSlot = 0;
            saveFlag = true;
            unlockFlags = 0;
            unlockFlags |= 1;
            unlockFlags |= 2;
            money = 100L;
            cursor = 0;
            secretMode = false;
            hardMode = false;
            lives = 10;
            difficulty = 0;
            for (int idx1 = 0; idx1 <= 13; idx1++) {
                seenPickups[idx1] = false;
            }
            for (int idx1 = 0; idx1 < levelDone.length; idx1++) {
                levelDone[idx1] = false;
            }
            lockOpen = false;
            for (int idx1 = 0; idx1 < 5; idx1++) {
                roundCleared[idx1] = false;
                bonusLevels[idx1] = false;
            }
            canContinue = false;
            seenIntro = false;
            bonusUnlocked = false;
            bestLevel = 0;
            levelNumber = 0;
        } catch (Exception ex) {
        }
    }

    /**
     * The integer square root of value, from shortTable (16 times the square root of its index)
     * after scaling value so the index lands in 64..255 (64..127 above 2^30).
     * An input shift of s is paired with a result scale of 2^(s/2 - 4). Example: value >> 24 pairs
     * with << 8 and value >> 8 with no shift. Negative input returns 0.
     */
    static int sqrt(int value) {
        // If shortTable[i] holds 16 times the square root of i, then 10000 falls in 4096..16383
        // and gives shortTable[156] >> 1 = 199 >> 1 = 99, close to 100.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return shortTable[value >> 24] << 8;
                    } else {
                        return shortTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    return shortTable[value >> 20] << 6;
                } else {
                    return shortTable[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return shortTable[value >> 16] << 4;
                } else {
                    return shortTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return shortTable[value >> 12] << 2;
            } else {
                return shortTable[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return shortTable[value >> 8];
                } else {
                    return shortTable[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return shortTable[value >> 4] >> 2;
            } else {
                return shortTable[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return shortTable[value] >> 4;
        } else {
            return 0;
        }
    }

    /**
     * Registers the canvas, shows it and starts the frame thread. The thread begins in state 10,
     * which loads the game.
     */
    BlockBreakerCanvas() {
        instance = this;

        Display.getDisplay(cMIDlet.instance).setCurrent(this);

        new Thread(this).start();
    }

    /**
     * Adds the key's action bit to keysState. lastKeyTime lets the run loop sleep in play after 3
     * s without input.
     */
    protected void keyPressed(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        keysState |= keyToAction(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        keysState |= keyToAction(keyCode);
    }

    /**
     * If the last frame already saw the key held, its bit is cleared now. Otherwise the release is
     * queued in pendingRelease and applied after the next frame, so a tap that starts and ends
     * between two frames still gives one press. Any release stops Paddle.fire.
     */
    protected void keyReleased(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
        Paddle.fire = false;
        if ((prevKeys & keyToAction(keyCode)) != 0) {
            keysState &= ~keyToAction(keyCode);
        } else {
            pendingRelease |= keyToAction(keyCode);
        }
    }

    /**
     * Maps key codes to action bits. Digits 0..9 are codes 48..57, and '*' and '#' are 42 and 35,
     * as in MIDP. Several negative codes share a bit with a digit (-1 with 2, -3 with 4, -5 with
     * 5, -4 with 6, -2 with 8), so both act the same. Codes 21 and 22 come from commandAction.
     * Unknown codes give 0 and are ignored.
     */
    private static int keyToAction(int keyCode) {
        switch (keyCode) {
            case -1: return 256;
            case -2: return 16384;
            case -3: return 1024;
            case -4: return 4096;
            case -5: return 2048;
            case 6: return 2;
            case 2: return 4;
            case 5: return 8;
            case 48: return 65536;
            case 49: return 128;
            case 50: return 256;
            case 42: return 131072;
            case 35: return 262144;
            case 51: return 512;
            case 52: return 1024;
            case 53: return 2048;
            case 54: return 4096;
            case 55: return 8192;
            case 56: return 16384;
            case 57: return 32768;
            case 20: return 16;
            case 1: return 1;
            case -10: return 32;
            case -11: return 64;
            case 21: return 1048576;
            case 22: return 524288;
            default:
                return 0;
        }
    }

    /**
     * Edges for this frame: keysState 0110 after 0100 gives pressed 0010 and released 0000.
     */
    private static void updateKeyEdges() {
        keysPressed = ~prevKeys & keysState;
        keysReleased = prevKeys & ~keysState;
        prevKeys = keysState;
    }

    /**
     * Applies the releases that arrived before any frame saw the key, after this frame's code has
     * read the press.
     */
    private static void clearKeyAccumulator() {
        keysState &= ~pendingRelease;
        pendingRelease = 0;
    }

    /**
     * Reads the offset tables at the start of /levels.dat and /levels_txt.dat: a 2-byte count,
     * then one 4-byte offset per entry. loadLevelText later skips 2 + 4 * count bytes to reach the
     * entries.
     */
    public static void loadLevelData() {
        try {
            resourceStream = loader.getClass().getResourceAsStream("/levels.dat");
            byte[] countBytes = new byte[2];
            resourceStream.read(countBytes);
            levelCount = readShortLE(countBytes);
            levelOffsets = new int[levelCount];
            byte[] offBytes = new byte[4];
            for (int idx1 = 0; idx1 < levelCount; ++idx1) {
                resourceStream.read(offBytes);
                levelOffsets[idx1] = readIntLE(offBytes);
            }
            resourceStream.close();
            resourceStream = loader.getClass().getResourceAsStream("/levels_txt.dat");
            byte[] countBytes2 = new byte[2];
            resourceStream.read(countBytes2);
            textCount = readShortLE(countBytes2);
            textOffsets = new int[textCount];
            byte[] offBytes2 = new byte[4];
            for (int idx1 = 0; idx1 < textCount; ++idx1) {
                resourceStream.read(offBytes2);
                textOffsets[idx1] = readIntLE(offBytes2);
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
    }

    /**
     * The canvas is set current again only when it is not shown: setting it while shown hides it.
     */
    public void refresh() {
        if (paused) {
            paused = false;
            if (!isShown()) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
            }
        }
        repaint();
    }

    /**
     * While paused in play, the frame loop returns the game to savedState.
     */
    public void pause() {
        paused = true;
        if (screenState == 5) {
            savedState = screenState;
        }
    }

    public void resume() {
    }

    /**
     * Frame loop on its own thread, running until screenState is -1. Each pass may sleep 1 ms,
     * checks for long gaps in play, charges play time, repaints synchronously and then yields
     * until frameMillis have passed since the frame began. After the loop, progress is saved and
     * the application destroyed.
     */
    public void run() {
        while (screenState != -1) {
            // Outside play the thread sleeps 1 ms every pass. In play it sleeps at most once per 5
            // s, and only after 3 s without a key. Otherwise it only yields.
            if (System.currentTimeMillis() - lastSleep >= 5000 && screenState == 5
                    && System.currentTimeMillis() - lastKeyTime >= 3000
                    || screenState != 5) {
                try {
                    Thread.sleep(1L);
                    lastSleep = System.currentTimeMillis();
                } catch (Exception ex) {
                }
            }
            long currentTime = System.currentTimeMillis();
            // Gap detection runs only in play and pause, and skips the first frame after entering
            // them. A gap of more than 1 s since the previous frame, while not paused, clears the
            // keys and pauses play. While paused, a gap under 1 s resumes.
            if (screenState != 5 && screenState != 7) {
                firstFrame = true;
            } else if (firstFrame) {
                firstFrame = false;
            } else {
                long elapsed = System.currentTimeMillis() - stateStart;
                if (!paused) {
                    if (elapsed > 1000) {
                        prevKeys = 0;
                        keysPressed = 0;
                        keysReleased = 0;
                        keysState = 0;
                        pendingRelease = 0;
                        if (screenState == 5) {
                            pauseGame(true);
                        }
                    }
                } else if (elapsed < 1000) {
                    pauseGame(false);
                }
            }
            // Each request charges the time since the previous frame to timeLeft, so frames 55 ms
            // apart remove 55 ms. The very first request charges nothing.
            if (needsTimeSync) {
                int delta = (int) (currentTime - lastFrameTime);
                if (lastFrameTime == 0L) {
                    delta = 0;
                    lastFrameTime = currentTime;
                }
                timeLeft -= delta;
                if (timeLeft < 0L) {
                    timeLeft = 0L;
                }
                needsTimeSync = false;
            }
            // Both timestamps move on every pass, so gaps and charged time are measured between
            // consecutive frames.
            lastFrameTime = currentTime;
            stateStart = currentTime;
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
            try {
                // Yields until the frame has lasted frameMillis, about 18 frames per second at 55
                // ms.
                while (System.currentTimeMillis() - stateStart < frameMillis) {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
        saveProgress();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Edges are computed on every paint, even while paused, so a key held during the pause does
     * not count as a new press afterwards. Deferred releases are applied only after a frame has
     * run.
     */
    public void paint(Graphics graphics) {
        updateKeyEdges();
        if (paused) {
            return;
        }
        updateAndPaint(graphics);
        clearKeyAccumulator();
    }

    /**
     * Stops all ten clips before playing one, so only one sound plays at a time. Nothing happens
     * with sound off or with an index of 10 or more.
     */
    static void playSound(int index, int volume) {
        if (!soundOn) {
            return;
        }
        if (index >= 10) {
            return;
        }
        for (int idx3 = 0; idx3 < 10; idx3++) {
            sounds[idx3].stop();
        }
        sounds[index].play(1, 5);
    }

    /**
     * Opens the dialog state with lines pages. Callers fill dialogLines after this call, which
     * works because state 33 reads them only from the next frame on.
     */
    static void showDialog(int lines) {
        stateTicks = 0;
        dialogLine = 0;
        dialogCount = lines;
        screenState = 33;
    }

    /**
     * Maps a difficulty to its table's text offset from 30: 0 gives 0, 1 gives 2, 2..4 give 4..6,
     * and anything else gives 0.
     */
    static int tableNameOffset(int difficulty) {
        switch (difficulty) {
        case 0:
            return 0;
        case 1:
            return 2;
        case 2:
        case 3:
        case 4:
            return difficulty + 2;
        default:
            return 0;
        }
    }

    /**
     * Replaces any old bursts with five new burst animations on sheet 2.
     */
    static void initPulseEffects() {
        clearFireworks();
        pulseSprite = getSheet(2);
        for (int idx1 = 0; idx1 < 5; idx1++) {
            pulseEffects[idx1] = new AnimatedSprite(pulseSprite);
        }
    }

    /**
     * Starts burst index at a point moved up to 14 px on each axis at random, plus ten sparks
     * whose sheet alternates with messageTimer's parity. The random term lies in -5119..5119
     * before 2560 is subtracted, so the sparks land from 30 px before to 10 px after the burst
     * point on each axis.
     */
    static void spawnBurst(int index, int x, int y) {
        int jitterX = x - (rng.nextInt() % 15 << 8);
        int jitterY = y - (rng.nextInt() % 15 << 8);
        pulseEffects[index].frame = 0;
        pulseEffects[index].setSequence(0);
        pulseEffects[index].setPosition(jitterX, jitterY);
        addEffect(pulseEffects[index]);
        for (int idx6 = 0; idx6 < 10; idx6++) {
            messageTimer += 1L;
            AnimatedSprite lc;
            if (messageTimer % 2 == 0) {
                lc = new AnimatedSprite(effectSprites[5]);
            } else {
                lc = new AnimatedSprite(sparkSprite);
            }
            lc.setPosition(jitterX - 2560 + rng.nextInt() % 5120, jitterY - 2560
                    + rng.nextInt() % 5120);
            addEffect(lc);
        }
    }

    /**
     * Releases the boss sheets so that a later System.gc can reclaim them.
     */
    static void clearBossSprite() {
        bossSprite = null;
        shadowSprite = null;
        auxSprite = null;
    }

    static void clearBossSprites() {
        if (bossSprites != null) {
            for (int idx1 = 0; idx1 < 2; idx1++) {
                bossSprites[idx1] = null;
            }
        }
        bossSprites = null;
        titleSprite = null;
        digitSprite = null;
    }

    /**
     * The pulseEffects array itself stays allocated, and only its five entries are cleared.
     */
    static void clearFireworks() {
        pulseSprite = null;
        if (pulseEffects != null) {
            for (int idx1 = 0; idx1 < 5; idx1++) {
                pulseEffects[idx1] = null;
            }
        }
    }

    /**
     * Adds up to count balls, never more than 4 in all, each a copy of ball 0 sent upward.
     * ballCount - idx2 stays equal to the count before the call, so the base dx comes from a ball
     * that already existed. A spread of speed minus 0..2*speed-1 is added: speed 1000 gives -999
     * to 1000.
     */
    static void spawnBalls(int count, boolean silent) {
        for (int idx2 = 0; idx2 < count && ballCount < 4; idx2++) {
            balls[ballCount].copyFrom(balls[0]);
            balls[ballCount].dx = balls[(rng.nextInt() & 4095) % (ballCount - idx2)].dx
                    + (computeSpeed() - (rng.nextInt() & 4095) % (computeSpeed() * 2));
            balls[ballCount].dy = -Math.abs(balls[0].dy);
            balls[ballCount].speedRefresh();
            balls[ballCount].silent = silent;
            ballCount++;
        }
    }

    /**
     * The size index runs 0..4, and each call adds the flag tied to the new size. Growing at 4
     * keeps 4 and adds flag 512 again.
     */
    static void growPaddle(Paddle target) {
        if (target.sizeIndex < 4) {
            target.sizeIndex++;
        }
        switch (target.sizeIndex) {
        case 1:
            target.addFlag(4096);
            break;
        case 2:
            target.addFlag(128);
            break;
        case 3:
            target.addFlag(1024);
            break;
        case 4:
            target.addFlag(512);
            break;
        default:
            break;
        }
    }

    /**
     * Shrinking at 0 keeps 0 and adds flag 32 again.
     */
    static void shrinkPaddle(Paddle target) {
        if (target.sizeIndex > 0) {
            target.sizeIndex--;
        }
        switch (target.sizeIndex) {
        case 0:
            target.addFlag(32);
            break;
        case 1:
            target.addFlag(64);
            break;
        case 2:
            target.addFlag(2048);
            break;
        case 3:
            target.addFlag(256);
            break;
        default:
            break;
        }
    }

    /**
     * swapped picks which of the two paddles grows and which shrinks.
     */
    static void swapPaddles() {
        if (swapped) {
            growPaddle(paddle);
            shrinkPaddle(paddle2);
        } else {
            growPaddle(paddle2);
            shrinkPaddle(paddle);
        }
    }

    /**
     * Old soft commands are removed before the new ones are added, so at most two are shown.
     * Commands already shown are left as they are: each change repaints the display.
     */
    static void setSoftKeys(Command left, Command right) {
        if (left == leftCommand && right == rightCommand) {
            return;
        }
        if (rightCommand != null) {
            instance.removeCommand(rightCommand);
        }
        if (leftCommand != null) {
            instance.removeCommand(leftCommand);
        }
        instance.addCommand(left);
        instance.addCommand(right);
        leftCommand = left;
        rightCommand = right;
    }

    /**
     * Turns the left and right soft commands into key codes 21 and 22. The release comes before
     * any frame saw the press, so keyReleased queues it, and the next frame still gets one press
     * of bit 1048576 or 524288.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            keyPressed(21);
            keyReleased(21);
        }
        if (command == rightCommand) {
            keyPressed(22);
            keyReleased(22);
        }
    }

    /**
     * Reads the offset table of a packed file and remembers the file's name for the later bulk
     * read. sizes[i] is offsets[i + 1] minus offsets[i], and the last entry stays 0. Offsets count
     * from the end of the header, which is 2 + 4 * count bytes long: 282 bytes for 70 entries.
     */
    static boolean loadOffsets(String resource) {
        lastResource = resource;
        try {
            resourceStream = loader.getClass().getResourceAsStream(resource);
            offsetCount = resourceStream.read() & 255;
            offsetCount += (resourceStream.read() & 255) << 8;
            headerSize = 2 + 4 * offsetCount;
            offsets = new int[offsetCount];
            sizes = new int[offsetCount];
            for (int idx1 = 0; idx1 < offsetCount; idx1++) {
                offsets[idx1] = resourceStream.read() & 255;
                offsets[idx1] += (resourceStream.read() & 255) << 8;
                offsets[idx1] += (resourceStream.read() & 255) << 16;
                offsets[idx1] += (resourceStream.read() & 255) << 24;
                if (idx1 != 0) {
                    sizes[idx1 - 1] = offsets[idx1] - offsets[idx1 - 1];
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Returns the shared sheet, so a change to its current set or frame, like the one
     * buildLevelImage makes, is seen by every user.
     */
    static SpriteSheet getSheet(int index) {
        return sprites[index];
    }

    /**
     * Reads one image from /i using the fixed offset and size tables and decodes it with
     * Image.createImage.
     */
    static Image loadImage(int index) {
        resourceStream = null;
        byte[] bytes = null;
        try {
            resourceStream = loader.getClass().getResourceAsStream("/i");
            resourceStream.skip(resourceOffsets[index]);
            bytes = new byte[resourceSizes[index]];
            resourceStream.read(bytes);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }
        Image img = Image.createImage(bytes, 0, resourceSizes[index]);
        return img;
    }

    /**
     * Fills slots in the first image row of sheet target from the sheets after it. A non-zero
     * entry k takes the next unused image of sheet target + k, counted separately for each k. With
     * table {0, 1, 1, 2}, slots 1 and 2 get images 0 and 1 of target + 1, and slot 3 gets image 0
     * of target + 2. length must exceed the largest entry.
     */
    static void buildTable(int length, byte[] table, int target) {
        byte[] counts = new byte[length];
        for (int idx3 = 0; idx3 < length; idx3++) {
            counts[idx3] = 0;
        }
        for (int idx3 = 0; idx3 < table.length; idx3++) {
            if (table[idx3] != 0) {
                sprites[target].images[0][idx3] = sprites[target + table[idx3]].images[0][counts[table[idx3]]];
                counts[table[idx3]]++;
            }
        }
    }

    /**
     * Each table fills one sheet from the sheets after it. tableF was replaced with fixed values
     * when /d was read.
     */
    static void initTables() {
        buildTable(4, tableI, 22);
        buildTable(3, tableH, 19);
        buildTable(2, tableG, 16);
        buildTable(4, tableF, 3);
        buildTable(3, tableD, 8);
        buildTable(4, tableB, 11);
    }

    /**
     * Values that a live HUD never holds, so the next shouldRedraw returns true.
     */
    static void resetHud() {
        lastSecond = -1;
        lastMoney = -1L;
        lastLives = -1;
        lastHits = -1;
        lastRetries = -1;
    }

}
