/*
 * Tests BitmapFont inside the emulator by pointing the static BitmapFont.graphics at a 24x16 black
 * Image, calling the font's methods through Phone's reflection and reading the pixels back as
 * text. startIdle runs the empty MIDlet once so that GameCanvas.textStyle holds a loaded font, and
 * it waits until the canvas has made its last paint. Each test then calls clear() before drawing,
 * because clear() is what swaps in the test image. The text tests use the loaded font. The sprite
 * tests build their own BitmapFont from hand-made bytes with sprite() and draw its first piece at
 * 2,2, so that square() can compare four pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont's text and sprites, drawn inside MicroEmulator on an Image and read back. */
public class BitmapFontTest {
    /**
     * Shared by clear(), lit() and square(); each clear() replaces it, so a test reads only what
     * it drew since its last clear().
     */
    static Image image;

    @BeforeClass
    public static void startIdle() throws Exception {
        Phone.start("src/test/resources/empty.jad");
        // The canvas still paints once after the MIDlet ends, and paint sets BitmapFont.graphics;
        // a test's clear() must come after that.
        Phone.until(() -> !Phone.running() && Phone.get("BitmapFont", "graphics") != null);
    }

    /** A black image that the font draws on. */
    static void clear() throws Exception {
        // Same 24x16 size that lit() reads; a new mutable Image starts white in MIDP, and fillRect
        // in the default black colour blacks it out.
        image = Image.createImage(24, 16);
        Graphics graphics = image.getGraphics();
        graphics.fillRect(0, 0, 24, 16);
        // Setting the static field makes every BitmapFont draw onto this image until the next
        // clear() or canvas paint.
        Phone.set("BitmapFont", "graphics", graphics);
    }

    /** The pixels that are not black, as "x,y:rgb". */
    static String lit() {
        int[] rgb = new int[24 * 16];
        image.getRGB(rgb, 0, 24, 0, 0, 24, 16);
        String s = "";
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops alpha, so a pixel counts as lit by its colour alone; the index gives
            // x = i % 24 and y = i / 24, e.g. index 347 is 11,14.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                s += i % 24 + "," + i / 24 + ":" + Integer.toHexString(rgb[i] & 0xFFFFFF) + " ";
            }
        }
        // trim drops the trailing space, so an all-black image gives "".
        return s.trim();
    }

    /** The 2x2 pixels at 2,2. */
    static String square() {
        int[] rgb = new int[4];
        // Scanlength 2 from 2,2 gives the order 2,2 then 3,2 then 2,3 then 3,3.
        image.getRGB(rgb, 0, 2, 2, 2, 2, 2);
        String s = "";
        for (int p : rgb) {
            s += Integer.toHexString(p & 0xFFFFFF) + " ";
        }
        return s.trim();
    }

    static Object font() throws Exception {
        // The font that GameCanvas.run loaded from entries 0 and 1 of /2.
        return Phone.get("GameCanvas", "textStyle");
    }

    @Test
    public void drawStringPlacesGlyphsByAlignmentAndPalette() throws Exception {
        // Each case is the anchor passed to drawString, then the x,y where the one lit pixel of
        // "." lands when drawn at 10,10: with 0 it is 11,14, and 32 moves it up to row 8.
        int[][] cases = {{0, 11, 14}, {1, 10, 14}, {8, 8, 14}, {2, 11, 11}, {32, 11, 8}};
        for (int[] c : cases) {
            clear();
            Phone.call(font(), "drawString", ".", 10, 10, c[0]);
            assertEquals(c[1] + "," + c[2] + ":f0f0f0", lit());
        }
        clear();
        // A backslash and digit ahead of the text switch the colour to f0f000 without drawing a
        // glyph of their own, so the dot stays at 11,14.
        Phone.call(font(), "drawString", "\\1.", 10, 10, 0);
        assertEquals("11,14:f0f000", lit());
        assertEquals(7, Phone.call(font(), "getStringWidth", "Ab"));
    }

    @Test
    public void measureResourceReadsTheBank() throws Exception {
        Phone.call("SoundArchive", "open", "/2");
        Phone.call("SoundArchive", "loadBank", 7);
        assertEquals(31, Phone.call(font(), "measureResource", 0));
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndNewlines() throws Exception {
        // One line gives 6 and a newline adds another 6, so a wrapped line is 6 pixels high in
        // this font.
        assertEquals(6, Phone.call(font(), "measureWrappedHeight", "AAA".getBytes(), 20));
        assertEquals(12, Phone.call(font(), "measureWrappedHeight", "A\nA".getBytes(), 20));
        clear();
        // At width 13, "I I I I" breaks at a space after two words, giving two lines and a
        // returned height of 12; the second line's pixels are the first's moved down 6 rows.
        assertEquals(12, Phone.call(font(), "drawWrappedString", "I I I I", 0, 0, 13, 0));
        String top = "0,0:f0f0f0 1,0:f0f0f0 2,0:f0f0f0 8,0:f0f0f0 9,0:f0f0f0 10,0:f0f0f0 1,1:f0f0f0";
        assertEquals(true, lit().startsWith(top));
        assertEquals(true, lit().contains(top.replace(",0:", ",6:").replace("1,1:", "1,7:")));
    }

    /**
     * Red at 2,2, then green at 3,2, 2,3 and 3,3, in square()'s order; toHexString drops green's
     * leading zeros, giving ff00.
     */
    static final String RED_GREEN = "ff0000 ff00 ff00 ff00";

    /**
     * A sprite of one 2x2 glyph showing palette entries 0, 1, 1, 1; one composite of that glyph;
     * one sequence of two frames, the second flipped horizontally.
     */
    static Object sprite(int format, int palettes, int[] colours, int compression, int... pixels)
            throws Exception {
        // Only format, palettes, compression and the pixel count vary, and the 16-bit values go in
        // low byte first.
        int[] head = {0, 0, 0, 0, 0, 0, 1, 0, 2, 2, 1, 0, 0, 0, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 1, 0, 2, format & 255, format >> 8 & 255, palettes, 2};
        int[] tail = {compression & 255, compression >> 8 & 255, pixels.length, 0};
        // The parts are laid end to end: head, palette colours, tail, then the packed pixels.
        byte[] data = new byte[head.length + colours.length + tail.length + pixels.length];
        int i = 0;
        for (int[] part : new int[][] {head, colours, tail, pixels}) {
            for (int b : part) {
                data[i++] = (byte) b;
            }
        }
        // A fresh BitmapFont from its no-argument constructor, so these tests leave
        // GameCanvas.textStyle alone.
        Object sprite = Phone.cls("BitmapFont").getDeclaredConstructor().newInstance();
        Phone.call(sprite, "loadFontData", data, 0);
        return sprite;
    }

    /** Palette 0 red and green as 4444. */
    static final int[] RED_GREEN_4444 = {0x00, 0xFF, 0xF0, 0xF0};

    static String drawn(Object sprite) throws Exception {
        clear();
        // Piece 0 is drawn at 2,2 with flags 0, on the square that square() reads.
        Phone.call(sprite, "drawPieces", 0, 2, 2, 0);
        return square();
    }

    @Test
    public void loadFontDataReadsEachPaletteFormat() throws Exception {
        int[] raw = {0, 1, 1, 1};
        // The same two colours, given in four palette formats, must each come out as RED_GREEN.
        assertEquals(RED_GREEN, drawn(sprite(-30584, 1, new int[] {0, 0, 0xF0, 0xF0, 0, 0xF0, 0, 0xF0}, 22018, raw)));
        assertEquals(RED_GREEN, drawn(sprite(17476, 1, RED_GREEN_4444, 22018, raw)));
        assertEquals(RED_GREEN, drawn(sprite(21781, 1, new int[] {0x00, 0xFC, 0xE0, 0x83}, 22018, raw)));
        // 565 magenta is transparent
        assertEquals("ff0000 0 0 0", drawn(sprite(25861, 1, new int[] {0x00, 0xF8, 0x1F, 0xF8}, 22018, raw)));
    }

    @Test
    public void loadFontDataDecodesEachCompression() throws Exception {
        // Each case is a compression code and the packed bytes that must decode to the pixels 0,
        // 1, 1, 1; copyOfRange drops the code and keeps the bytes.
        int[][] cases = {{25840, 0x00, 0x05}, {10225, 0x00, 0x83, 0x01}, {22258, 0x81, 0x00, 0x03, 0x01},
            {5632, 0x01, 0x11}, {1024, 0x15}, {512, 0x70}};
        for (int[] c : cases) {
            int[] pixels = java.util.Arrays.copyOfRange(c, 1, c.length);
            assertEquals(RED_GREEN, drawn(sprite(17476, 1, RED_GREEN_4444, c[0], pixels)));
        }
    }

    @Test
    public void piecesFlipScaleAndAnimate() throws Exception {
        Object sprite = sprite(17476, 1, RED_GREEN_4444, 22018, 0, 1, 1, 1);
        // Each row is a flag value, then x and y; with these positions the flipped glyph still
        // lands on the 2x2 square, and the red pixel moves to the top right, bottom left and
        // bottom right in turn.
        int[][] flips = {{1, 4, 2}, {2, 2, 4}, {3, 4, 4}};
        String[] flipped = {"ff00 ff0000 ff00 ff00", "ff00 ff00 ff0000 ff00", "ff00 ff00 ff00 ff0000"};
        for (int i = 0; i < 3; i++) {
            clear();
            Phone.call(sprite, "drawPieces", 0, flips[i][1], flips[i][2], flips[i][0]);
            assertEquals(flipped[i], square());
        }
        clear();
        // At 2048 only the glyph's top row comes out: red, then green, at 2,2 and 3,2.
        Phone.call(sprite, "drawGlyphScaled", 0, 2, 2, 0, 2048);
        assertEquals("ff0000 ff00 0 0", square());
        clear();
        // With flag 3 at 4,4 that one row lands at 3,3 and 4,3, mirrored, so green comes first.
        Phone.call(sprite, "drawGlyphScaled", 0, 4, 4, 3, 2048);
        assertEquals("3,3:ff00 4,3:ff0000", lit());
        clear();
        // Gives the same mirrored square as drawPieces with flag 1 at 4,2.
        Phone.call(sprite, "drawGlyph", 0, 1, 4, 2);
        assertEquals(flipped[0], square());
        clear();
        // These two calls show the sequence's unflipped frame and then its flipped one.
        Phone.call(sprite, "drawProgress", 0, 2, 2, 1, 4, 0);
        assertEquals(RED_GREEN, square());
        clear();
        Phone.call(sprite, "drawProgress", 0, 4, 2, 9, 4, 0);
        assertEquals(flipped[0], square());
    }

    @Test
    public void cacheGlyphsDecodesOrSharesAPaletteSlot() throws Exception {
        // palette 1 swaps the colours of palette 0
        Object sprite = sprite(17476, 2, new int[] {0x00, 0xFF, 0xF0, 0xF0, 0xF0, 0xF0, 0x00, 0xFF}, 22018, 0, 1, 1, 1);
        // A last argument of -1 decodes each palette into its own slot.
        Phone.call(sprite, "cacheGlyphs", 0, 0, -1, -1);
        Phone.call(sprite, "cacheGlyphs", 1, 0, -1, -1);
        // With pixelData blanked, the swapped colours can come only from palette 1's cached glyph.
        Phone.set(sprite, "pixelData", new byte[4]);
        Phone.set(sprite, "currentPalette", 1);
        assertEquals("ff00 ff0000 ff0000 ff0000", drawn(sprite));
        Phone.call(sprite, "cacheGlyphs", 1, 0, -1, 0);
        assertEquals(RED_GREEN, drawn(sprite));
        short[][][] cache = (short[][][]) Phone.get(sprite, "glyphCache");
        assertSame(cache[0][0], cache[1][0]);
    }
}
