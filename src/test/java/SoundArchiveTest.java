/*
 * Calls SoundArchive's static methods inside the emulator through Phone, on the archives the game
 * ships as /2 and /3. startIdle runs the empty MIDlet once and waits for it to end, so the class
 * lives in the MIDlet's loader and the game thread no longer touches it. The tests share that
 * static state, so they read fields such as soundData, banks and stream directly to see what a
 * call left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SoundArchive's calls, made inside MicroEmulator on the shipped archives. */
public class SoundArchiveTest {
    @BeforeClass
    public static void startIdle() throws Exception {
        Phone.start("src/test/resources/empty.jad");
        Phone.until(() -> !Phone.running());
    }

    static Object call(String method, Object... args) throws Exception {
        return Phone.call("SoundArchive", method, args);
    }

    static boolean playing() throws Exception {
        return (Boolean) call("isPlaying");
    }

    static void play(int i) throws Exception {
        call("playSound", i);
    }

    @Test
    public void soundsPlayByPriorityLoopAndStop() throws Exception {
        // Every slot of soundData ends up non-null, and a second preload keeps the same arrays
        // rather than reading them again.
        call("preload", 0, 7);
        byte[][] data = (byte[][]) Phone.get("SoundArchive", "soundData");
        for (byte[] sound : data) {
            assertNotNull(sound);
        }
        byte[] first = data[0];
        call("preload", 0, 7);
        assertSame(first, data[0]);

        // With sound off, playSound starts nothing.
        play(2);
        assertFalse(playing());
        Phone.set("SoundArchive", "soundEnabled", true);
        play(1);
        assertTrue(playing());
        // While sound 1 plays, a call for 2 replaces it but a later call for 1 does not, so
        // currentIndex stays at 2.
        play(2);
        play(1);
        assertEquals(2, Phone.get("SoundArchive", "currentIndex"));
        // The Sound class counts a clip as playing for its MIDI length, so this waits for sound 2
        // to run out.
        Phone.until(() -> !playing());

        // Sound 3 is still playing after 400 ms, until stopSound ends it.
        play(3);
        Thread.sleep(400);
        assertTrue(playing());
        call("stopSound");
        assertFalse(playing());

        play(4);
        // unload stops a playing sound as well as freeing its data.
        call("unload", 0, 7);
        assertFalse(playing());
        assertNull(data[7]);
    }

    @Test
    public void archiveEntriesImagesAndBanks() throws Exception {
        call("open", "/3");
        assertEquals((byte) 0x89, ((byte[]) call("loadEntry", 0))[0]);
        assertEquals('P', ((byte[]) call("loadEntry", 1))[1]);
        // createImage builds an Image from the numbered entry; the sizes pin two known pictures.
        assertEquals(40, ((Image) call("createImage", 8)).getHeight());
        assertEquals(64, ((Image) call("createImage", 22)).getWidth());
        call("close");
        // close clears stream, so the next open starts over.
        assertNull(Phone.get("SoundArchive", "stream"));

        call("open", "/2");
        call("loadBank", 7);
        call("close");
        // Bank 7 stays in memory after close; getBankText and getBankEntry read its 25 entries by
        // index, as text and as bytes.
        assertEquals(25, Phone.get("SoundArchive", "itemCount"));
        assertEquals("GAME ONE", call("getBankText", 0));
        assertEquals("NEXT", new String((byte[]) call("getBankEntry", 24)));
        Object[] banks = (Object[]) Phone.get("SoundArchive", "banks");
        banks[0] = new byte[][] {"kept".getBytes()};
        // setBank makes the hand-placed bank 0 the one that the getters read.
        call("setBank", 0);
        assertEquals("kept", call("getBankText", 0));
        call("unloadBank", 7);
        assertNull(banks[7]);
        banks[7] = banks[0];
        // clearBanks empties slot 7 but keeps slot 0.
        call("clearBanks");
        assertNull(banks[7]);
        assertNotNull(banks[0]);
    }

    /** Hands out one byte a call, as a stream may. */
    static class Trickle extends FilterInputStream {
        Trickle(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Limiting each read and skip to one byte makes the archive code keep reading until it
            // has all it asked for.
            return super.read(b, off, Math.min(len, 1));
        }

        @Override
        public long skip(long n) throws IOException {
            return super.skip(Math.min(n, 1));
        }
    }

    @Test
    public void shortReadsAndSkipsStillGiveWholeEntriesAndBanks() throws Exception {
        call("open", "/2");
        byte[] font = (byte[]) call("loadEntry", 0);
        call("close");
        call("open", "/2");
        // The wrapper replaces the open stream, so every later read in this test goes through it.
        Phone.set("SoundArchive", "stream", new Trickle((InputStream) Phone.get("SoundArchive", "stream")));
        // The entry read through the trickling stream must equal the one read normally, byte for
        // byte.
        assertArrayEquals(font, (byte[]) call("loadEntry", 0));
        call("loadBank", 7);
        call("close");
        assertEquals("GAME ONE", call("getBankText", 0));
        assertEquals("NEXT", call("getBankText", 24));
    }

    @Test
    public void fixedPointMath() throws Exception {
        // fixedShift rescales to 12 fraction bits: 256 with 8 bits and 8192 with 13 bits both give
        // 4096, and 7 with 12 bits stays 7.
        assertEquals(4096, call("fixedShift", 256, 8));
        assertEquals(4096, call("fixedShift", 8192, 13));
        assertEquals(7, call("fixedShift", 7, 12));
        // fixedDivide works in the same 12-bit fixed point: 8192/4096 is 2.0, that is 8192, and
        // -4096/8192 is -0.5, that is -2048; a zero divisor gives 0.
        assertEquals(8192, call("fixedDivide", 8192, 4096));
        assertEquals(-2048, call("fixedDivide", -4096, 8192));
        assertEquals(0, call("fixedDivide", 0, 3));
        assertEquals(0, call("fixedDivide", 3, 0));
        assertEquals(5, call("approximateMagnitude", 3, 4, 3));
        assertEquals(0, call("approximateMagnitude", 0, 0, 3));
    }

    @Test
    public void atan2FixedInEveryDirection() throws Exception {
        // y, x, then the angle in 256 units a turn from +y towards +x
        int[][] cases = {{1, 0, 0}, {1, 1, 33}, {1, 2, 45}, {0, 1, 64}, {-1, 2, 83}, {-1, 1, 95},
            {-1, 0, 128}, {-1, -1, 161}, {-1, -2, 173}, {0, -1, 192}, {1, -2, 211}, {1, -1, 223},
            {0, 0, 0}};
        // Twelve directions around the turn, plus 0,0, which gives 0; 1,1 gives 33, where an exact
        // eighth of a turn would be 32.
        for (int[] c : cases) {
            assertEquals(c[2], call("atan2Fixed", c[0], c[1]));
        }
    }

    @Test
    public void shortTableAndRandomRange() throws Exception {
        // An index of -1 loads no table and leaves shortTable null.
        call("loadShortTable", -1);
        assertNull(Phone.get("SoundArchive", "shortTable"));
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 200; i++) {
            // Values run from 3 to 6 and leave out the upper bound 7, while equal bounds give that
            // bound.
            seen[(Integer) call("randomRange", 3, 7)] = true;
        }
        assertEquals("[false, false, false, true, true, true, true]", java.util.Arrays.toString(seen));
        assertEquals(5, call("randomRange", 5, 5));

        call("open", "/3");
        // Entry 0 of /3 read as 2048 shorts; the first short joins the entry's first two bytes low
        // byte first, 0x89 then 0x50.
        call("loadShortTable", 0);
        short[] table = (short[]) Phone.get("SoundArchive", "shortTable");
        assertEquals(2048, table.length);
        assertEquals((short) 0x5089, table[0]);
    }
}
