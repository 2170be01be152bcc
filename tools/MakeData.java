import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the six data files the game reads from its jar root into OUTDIR: strings.str (packed
 * from tools/strings.txt, line i = text i), levels.dat, levels_txt.dat, d (sound clips and
 * tables), i (14 PNG images) and s (35 sprite sheets). All art is flat-colour placeholder: every
 * image and sprite frame is one colour. The layouts are those of the game's loaders
 * (BlockBreakerCanvas, Level.loadLevel, SpriteSheet.load). Run from the repository root:
 *     java tools/MakeData.java OUTDIR
 */
public class MakeData {

    static final byte[] SIG = {-119, 80, 78, 71, 13, 10, 26, 10};

    /** Paddle width in pixels for sizes 0..4 (stepOffsets in /d, frames of sheet 28). */
    static final byte[] PADDLE = {16, 20, 24, 28, 32};

    /** The palette of every sheet: 16 colours, index 0 transparent except in the tile sheet. */
    static final int[] PAL = {0x202040, 0xF0F0F0, 0xE03030, 0xF08020, 0xF0E040, 0x40C040,
            0x40D0E0, 0x4070F0, 0xA050E0, 0xF070B0, 0x906030, 0x909090, 0x505050, 0x90C0F0,
            0x808020, 0xE0B000};

    /** Sheet 0's colour (index 1) for each of its five palette sets, one per difficulty. */
    static final int[] BORDERS = {0xC0A060, 0x60A0C0, 0xA060C0, 0xC06060, 0x60C080};

    /**
     * Palette index of sheet 22's frames 0..21 (tiles 1..22 after Level.paint's remapping) and
     * 22 (the marker): plain, two-hit, chain, hard, -, damaged, hit flash, -, extra-ball, blast,
     * two-hit, directional x4, respawning x2, warp, lit warp, cycling x3, marker.
     */
    static final int[] TILES = {13, 3, 5, 11, 13, 4, 1, 13, 9, 2, 10, 8, 8, 7, 7, 12, 12, 6, 15,
            14, 14, 0, 1};

    /** The 14 images of /i: slot size in bytes (resourceSizes), width, height and colour. */
    static final int[][] IMAGES = {
        {965, 30, 36, 0xD0A070},      // 0 dialog portrait, bottom right
        {4513, 108, 114, 0x30506A},   // 1 table art at (10, 16)
        {132, 9, 8, 0xE0B000},        // 2 table overlay at (1, 3)
        {132, 9, 8, 0xE03030},        // 3 life icon
        {730, 102, 16, 0xF08020},     // 4 splash at (13, 59)
        {711, 128, 8, 0x906030},      // 5 screen frame at (0, 0)
        {145, 10, 10, 0x909090},      // 6 not drawn
        {120, 5, 7, 0xF0E040},        // 7 right arrow
        {121, 5, 7, 0xF0E040},        // 8 left arrow
        {120, 12, 8, 0x40C040},       // 9 menu icon
        {119, 12, 8, 0x4070F0},       // 10 menu icon
        {123, 12, 8, 0xA050E0},       // 11 menu icon
        {10871, 128, 143, 0x203060},  // 12 main menu background
        {92, 110, 2, 0x40D0E0},       // 13 floor-boost bar at (9, 128)
    };

    /**
     * A level: grid origin in absolute cells, rows of tiles ('.' empty, else a base-36 digit:
     * A = 10 ... S = 28) and x, y, object triples (object o drops pickup o - 1; 20 a random one,
     * 21 speeds up the tile-17 drops, 29 the gift, 30 and up cells a blast reveals).
     */
    record Table(int x, int y, String[] rows, int... objects) {
    }

    static final Table[] LEVELS = {
        // 0: plain, two-hit and chain tiles
        new Table(1, 3, new String[] {"222222222", "111111111", "191919191", "113111311",
                "111111111", ".1111111.", "..11111.."},
                4, 2, 29, 0, 1, 1, 8, 1, 7, 2, 4, 4, 6, 4, 20, 4, 6, 6, 1, 5, 3),
        // 1: hard tiles, the four directional tiles, two-hit 11 and 2
        new Table(1, 3, new String[] {"EEEEEEEEE", "1B11B11B1", "4C4.6.4D4", "1111F1111",
                "2.2.2.2.2", "FFF...FFF"},
                4, 3, 29, 0, 1, 2, 8, 1, 9, 4, 4, 8, 2, 0, 10, 6, 0, 12, 4, 1, 14),
        // 2: the blasts (20, 21, 22 reveal the 30+ objects, 24 sweeps its row), extra-ball
        // tiles cleared by the chain tiles beside them or by the sweep
        new Table(1, 2, new String[] {"111111111", "1.K.4.L.1", ".........", "222M22222",
                "1.1.1.1.1", "13S311111", "O11S11111", ".2.2.2.2."},
                4, 0, 29, 0, 2, 30, 1, 2, 31, 2, 2, 33, 3, 2, 34, 5, 2, 42, 6, 2, 45, 7, 2, 47,
                8, 2, 56, 4, 1, 48, 0, 0, 60, 7, 4, 73, 1, 4, 50, 5, 4, 81, 8, 0, 7, 6, 3, 5),
        // 3: three-hit 23, warps (18 turns 19; the 19s go when no 18 is left), cycling 25-27
        new Table(1, 3, new String[] {"NNNNNNNNN", "1I11I11I1", "PQR...RQP", "111IPI111",
                "2.2.2.2.2", ".1.1I1.1."},
                4, 0, 29, 1, 3, 4, 7, 3, 13, 0, 4, 11, 8, 4, 6, 3, 5, 1),
        // 4: respawning 16, the tile-17 drops (object 21) and a mix
        new Table(1, 2, new String[] {"G.G.G.G.G", "111111111", "2C2D2C2D2", "3S4.K.4S3",
                "111111111", "EF.EFE.FE", ".1.9.9.1."},
                4, 1, 29, 4, 6, 21, 3, 3, 35, 5, 3, 37, 0, 1, 20, 8, 1, 20, 2, 4, 7, 6, 4, 9),
        // 5: the secret table, every kind and no gift
        new Table(1, 2, new String[] {"NNNNNNNNN", "2K2.I.2L2", "C1D1C1D1C", "13S3.3S31",
                "E4E4E4E4E", "PQRPQRPQR", ".1.1I1.1.", "O11111111"},
                4, 3, 30, 3, 2, 20, 5, 2, 20, 1, 6, 1),
        // 6: the walker's table; the walker refills the empty cells it crosses
        new Table(1, 4, new String[] {"111111111", "121212121", "111111111", "1.1.1.1.1",
                ".........", ".........", ".........", ".........", ".........", ".........",
                ".........", ".........", ".........", ".........", ".........", "........."},
                4, 1, 7, 2, 3, 4, 6, 0, 1),
    };

    /** The gift of each level (levels_txt.dat). */
    static final String[] GIFTS = {"Lucky Coin", "Silver Bell", "Gold Watch", "Ruby Ring",
            "Crystal Vase", "Star Medal", "Royal Crown"};

    /** A little-endian byte buffer, with big-endian words for the PNG parts. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) {
            write(v);
            return this;
        }
        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }
        Buf u32(int v) {
            return u16(v).u16(v >> 16);
        }
        Buf be32(int v) {
            return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
        }
        Buf add(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }

    /**
     * A sprite sheet: frames (width, height, palette index; anchors 0) and sequences (pairs of
     * frame and stored duration), with its palette sets and the alpha of palette index 0.
     */
    static class Sheet {
        List<int[]> frames = new ArrayList<>();
        List<int[]> seqs = new ArrayList<>();
        int[][] palettes = {PAL};
        int alpha0 = 0;

        Sheet frame(int w, int h, int colour) {
            frames.add(new int[] {w, h, colour});
            return this;
        }
        /** One sequence stepping through the given frames, each for the stored duration. */
        Sheet seq(int dur, int... f) {
            int[] s = new int[f.length * 2];
            for (int i = 0; i < f.length; i++) {
                s[i * 2] = f[i];
                s[i * 2 + 1] = dur;
            }
            seqs.add(s);
            return this;
        }
        /** Sequence j is frame j alone. */
        Sheet each(int dur) {
            for (int i = 0; i < frames.size(); i++) {
                seq(dur, i);
            }
            return this;
        }

        /** Chunk 2k: frame sizes and sequences; every step is 5 bytes. */
        byte[] frameChunk() {
            Buf b = new Buf().u16(frames.size());
            for (int[] f : frames) {
                b.u8(f[0]).u8(f[1]).u8(0).u8(0);
            }
            int steps = 0;
            for (int[] s : seqs) {
                steps += s.length / 2;
            }
            b.u8(seqs.size()).u8(steps);
            for (int[] s : seqs) {
                b.u8(s.length / 2);
                for (int i = 0; i < s.length; i += 2) {
                    b.u8(s[i]).u8(0).u8(s[i + 1]).u8(0).u8(0);
                }
            }
            return b.toByteArray();
        }

        /**
         * Chunk 2k+1: PNG signature, IHDR, PLTE and a one-byte tRNS, then the extra palette
         * sets (data and CRC), then per frame its IHDR CRC, Adler-32 and IDAT CRC as
         * buildFrameBytes will need them, and its scanlines packed two 4-bit values a byte.
         */
        byte[] pictureChunk() {
            Buf b = new Buf().add(SIG);
            chunk(b, "IHDR", ihdr(frames.get(0)[0], frames.get(0)[1]));
            chunk(b, "PLTE", rgb(palettes[0]));
            chunk(b, "tRNS", new byte[] {(byte) alpha0});
            b.u8(palettes.length - 1);
            for (int i = 1; i < palettes.length; i++) {
                byte[] p = rgb(palettes[i]);
                b.add(p).be32(crc(ascii("PLTE"), p));
            }
            for (int[] f : frames) {
                int n = (f[0] + 1) * f[1];
                byte[] raw = new byte[n];
                for (int i = 0; i < n; i++) {
                    raw[i] = (byte) (i % (f[0] + 1) == 0 ? 0 : f[2]);
                }
                Adler32 adler = new Adler32();
                adler.update(raw);
                int a = (int) adler.getValue();
                // The IDAT data buildFrameBytes builds: zlib header, one stored block, Adler-32.
                byte[] idat = new Buf().u8(0x78).u8(0x9C).u8(1).u16(n).u16(~n).add(raw).be32(a)
                        .toByteArray();
                b.be32(crc(ascii("IHDR"), ihdr(f[0], f[1]))).be32(a).be32(crc(ascii("IDAT"), idat));
                for (int i = 0; i < n; i += 2) {
                    b.u8(raw[i] << 4 | (i + 1 < n ? raw[i + 1] : 0));
                }
            }
            return b.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            fail("usage: java tools/MakeData.java OUTDIR");
        }
        Path out = Path.of(args[0]);
        Files.createDirectories(out);
        Files.write(out.resolve("strings.str"), strings(Path.of("tools/strings.txt")));
        List<byte[]> parts = new ArrayList<>();
        for (Table t : LEVELS) {
            parts.add(level(t));
        }
        Files.write(out.resolve("levels.dat"), indexed(parts));
        parts.clear();
        for (int i = 0; i < GIFTS.length; i++) {
            parts.add(new Buf().u16(i).u16(GIFTS[i].length()).add(ascii(GIFTS[i])).toByteArray());
        }
        Files.write(out.resolve("levels_txt.dat"), indexed(parts));
        Files.write(out.resolve("d"), tables());
        Buf images = new Buf();
        for (int[] im : IMAGES) {
            images.add(png(im[1], im[2], im[3], im[0]));
        }
        Files.write(out.resolve("i"), images.toByteArray());
        parts.clear();
        for (Sheet s : sheets()) {
            parts.add(s.frameChunk());
            parts.add(s.pictureChunk());
        }
        // An empty last part gives the end offset, so chunk sizes come out of the differences.
        parts.add(new byte[0]);
        Files.write(out.resolve("s"), indexed(parts));
    }

    /** u16 count, then per string u16 length and one byte a character. */
    static byte[] strings(Path file) throws IOException {
        if (!Files.exists(file)) {
            fail("missing " + file + " (line i is text i); run from the repository root");
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
        if (lines.size() < 338) {
            fail(file + " has " + lines.size() + " lines; the game reads at least 338");
        }
        Buf b = new Buf().u16(lines.size());
        for (String s : lines) {
            b.u16(s.length()).add(ascii(s));
        }
        return b.toByteArray();
    }

    /** A 5-byte header (originX, originY, width, height, variant), tiles, then objects. */
    static byte[] level(Table t) {
        int w = t.rows()[0].length();
        int h = t.rows().length;
        Buf b = new Buf().u8(t.x()).u8(t.y()).u8(w).u8(h).u8(0);
        for (String row : t.rows()) {
            for (char c : row.toCharArray()) {
                b.u8(c == '.' ? 0 : Character.digit(c, 36));
            }
        }
        byte[] objects = new byte[w * h];
        for (int i = 0; i < t.objects().length; i += 3) {
            objects[t.objects()[i] + t.objects()[i + 1] * w] = (byte) t.objects()[i + 2];
        }
        return b.add(objects).toByteArray();
    }

    /** u16 count, count u32 offsets from the end of this header, then the parts. */
    static byte[] indexed(List<byte[]> parts) {
        Buf head = new Buf().u16(parts.size());
        Buf body = new Buf();
        for (byte[] p : parts) {
            head.u32(body.size());
            body.add(p);
        }
        return head.add(body.toByteArray()).toByteArray();
    }

    /** /d: ten silent sound clips, then the tables in the order state 36 reads them. */
    static byte[] tables() {
        Buf b = new Buf();
        for (int n : new int[] {2407, 654, 155, 119, 4574, 285, 78, 168, 120, 102}) {
            b.add(new byte[n]);
        }
        // shortTable: 16 * sqrt(i), the base of BlockBreakerCanvas.sqrt
        for (int i = 0; i < 256; i++) {
            b.u16((int) Math.round(16 * Math.sqrt(i)));
        }
        // blockTableA and B (never used), stepOffsets, then tableI, H, G (zeros borrow nothing)
        // and tableC, tableF (the code sets it anyway), tableD, tableB and giftSheets (gifts in
        // sheet 3)
        b.add(new byte[8 * 2 + 8 * 2]).add(PADDLE).add(new byte[27 + 16 + 20 + 14]);
        b.add(new byte[] {3, 3, 1, 1, 2, 3, 1, 0, 2, 0}).add(new byte[10 + 10 + 5]);
        return b.toByteArray();
    }

    /** A flat-colour RGB PNG, padded to exactly size bytes with a private ancillary chunk. */
    static byte[] png(int w, int h, int colour, int size) {
        byte[] raw = new byte[(3 * w + 1) * h];
        for (int i = 0; i < raw.length; i++) {
            int c = i % (3 * w + 1);
            raw[i] = (byte) (c == 0 ? 0 : colour >> (16 - 8 * ((c - 1) % 3)));
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        int n = d.deflate(z);
        d.end();
        Buf b = new Buf().add(SIG);
        chunk(b, "IHDR", new Buf().be32(w).be32(h).u8(8).u8(2).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "IDAT", Arrays.copyOf(z, n));
        int pad = size - b.size() - 24;
        if (pad < 0) {
            fail("a " + w + "x" + h + " image does not fit its " + size + " bytes");
        }
        chunk(b, "paDd", new byte[pad]);
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /** The 35 sheets; those nothing names get one 1x1 frame and one sequence. */
    static Sheet[] sheets() {
        Sheet[] s = new Sheet[35];
        for (int k = 0; k < 35; k++) {
            s[k] = new Sheet().frame(1, 1, 1).each(0);
        }
        // 0 table border: 8 tiles 4x4, one palette set per difficulty
        s[0] = new Sheet();
        for (int i = 0; i < 8; i++) {
            s[0].frame(4, 4, 1);
        }
        s[0].seq(0, 0, 1, 2, 3, 4, 5, 6, 7).palettes = new int[5][];
        for (int i = 0; i < 5; i++) {
            s[0].palettes[i] = PAL.clone();
            s[0].palettes[i][1] = BORDERS[i];
        }
        // 1 secret-table walker: walking, refilling, stunned
        s[1] = new Sheet().frame(16, 12, 9).frame(16, 12, 15).frame(16, 12, 2).each(6);
        // 2 block burst and 26 spark: three frames played once
        s[2] = new Sheet().frame(8, 8, 4).frame(8, 8, 3).frame(8, 8, 2).seq(12, 0, 1, 2);
        s[26] = new Sheet().frame(5, 5, 4).frame(5, 5, 1).frame(5, 5, 15).seq(12, 0, 1, 2);
        // 3 gifts, frame = level % 10; 4, 5 and 6 lend their frames to it through tableF
        s[3] = new Sheet();
        for (int i = 0; i < 10; i++) {
            s[3].frame(40, 8, 1 + i);
        }
        s[3].seq(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        int[][] lent = {{11, 12, 13}, {14, 15, 5}, {6, 7, 8}};
        for (int k = 0; k < 3; k++) {
            s[4 + k] = new Sheet().frame(40, 8, lent[k][0]).frame(40, 8, lent[k][1])
                    .frame(40, 8, lent[k][2]).seq(0, 0, 1, 2);
        }
        // 19 ball: normal, big (power 2048), fire (power 2049)
        s[19] = new Sheet().frame(4, 4, 1).frame(8, 8, 15).frame(8, 8, 2).each(0);
        // 22 tiles 1..22 and the marker, all opaque
        s[22] = new Sheet();
        for (int c : TILES) {
            s[22].frame(10, 5, c);
        }
        s[22].each(6).alpha0 = 255;
        // 27 falling pickups, sequence = kind
        s[27] = new Sheet();
        for (int i = 0; i < 28; i++) {
            s[27].frame(8, 4, 1 + i % 15);
        }
        s[27].each(0);
        // 28 paddle, frame = size
        s[28] = new Sheet();
        for (byte w : PADDLE) {
            s[28].frame(w, 4, 1);
        }
        s[28].each(0);
        // 30..34 bitmap fonts: 64 glyphs (chars 32..95), no sequences; 31 is the HUD font
        int[] fontColours = {13, 1, 4, 1, 11};
        for (int k = 0; k < 5; k++) {
            s[30 + k] = new Sheet();
            for (int i = 0; i < 64; i++) {
                s[30 + k].frame(k == 1 ? 5 : 4, k == 1 ? 7 : 6, fontColours[k]);
            }
        }
        return s;
    }

    static byte[] ihdr(int w, int h) {
        return new Buf().be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray();
    }

    static byte[] rgb(int[] palette) {
        Buf b = new Buf();
        for (int c : palette) {
            b.u8(c >> 16).u8(c >> 8).u8(c);
        }
        return b.toByteArray();
    }

    static void chunk(Buf b, String type, byte[] data) {
        b.be32(data.length).add(ascii(type)).add(data).be32(crc(ascii(type), data));
    }

    static int crc(byte[] type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type);
        c.update(data);
        return (int) c.getValue();
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static void fail(String message) {
        System.err.println("MakeData: " + message);
        System.exit(1);
    }
}
