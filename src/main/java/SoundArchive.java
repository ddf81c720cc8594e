/*
 * Reads numbered entries from a packed resource archive. The stream only moves forward, and
 * readPos records how far into the entry data it has gone. open must run before any entry is read.
 * It parses the header and works out each entry's offset and size. Loaded entries become sound
 * clips, played by priority through the Nokia Sound API, or images, 16-bit tables and banks of
 * short byte strings. Fixed-point helpers with 12 fraction bits, an angle approximation and a
 * seeded random source share the class.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class SoundArchive {
    public static boolean soundEnabled = false;
    /**
     * Only column 1 of each row is read here. It is the priority that playSound compares against
     * the clip already playing.
     */
    public static int[][] soundTable = {
            {35000, 10, 0},
            {100, 8, 0},
            {5000, 9, 0},
            {500, 5, 0},
            {500, 5, 0},
            {2000, 7, 0},
            {2000, 7, 0},
            {2000, 7, 0}
    };

    public static Sound currentSound = null;
    public static byte[][] soundData = new byte[8][];
    public static int currentIndex = -1;
    public static long lastPlayTime = -1L;

    public static void playSound(int i) {
        try {
            if (soundEnabled && i >= 0 && i < 8 && soundData[i] != null) {

                // When lastPlayTime is still -1, a request that does not outrank the playing clip
                // is dropped. For example, while entry 0 (priority 10) plays, a request for 1
                // (priority 8) or for 0 again (10 <= 10) returns here.
                if (SoundArchive.lastPlayTime == -1L && isPlaying() && SoundArchive.soundTable[i][1] <= SoundArchive.soundTable[SoundArchive.currentIndex][1]) {
                    return;
                }

                SoundArchive.stopSound();

                SoundArchive.currentIndex = i;

                SoundArchive.currentSound = new Sound(soundData[i], 1);
                if (SoundArchive.currentSound == null) {
                    return;
                }
                SoundArchive.currentSound.setGain(100);

                // In the Nokia API a loop count of 0 repeats the clip without end. So clips 3, 4
                // and 5 keep playing until stopSound.
                int loops = 1;
                if (SoundArchive.currentIndex == 3 || SoundArchive.currentIndex == 4 || SoundArchive.currentIndex == 5) {
                    loops = 0;
                }

                SoundArchive.currentSound.play(loops);
            }
        } catch (Exception ignored) {
        }
    }

    public static void stopSound() {
        try {
            if (SoundArchive.currentIndex > -1 && SoundArchive.currentIndex < 8 && SoundArchive.currentSound != null) {
                SoundArchive.currentSound.stop();
                SoundArchive.currentSound.release();
            }
            // The index is reset even when there is nothing to stop, so isPlaying reports false
            // afterwards.
            SoundArchive.currentIndex = -1;
        } catch (Exception ignored) {
        }
    }

    public static void preload(int from, int to) {
        SoundArchive.currentIndex = -1;

        open("/7");

        try {
            for (int i = from; i <= to; i++) {
                if (SoundArchive.soundData[i] == null) {
                    SoundArchive.soundData[i] = loadEntry(i);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static void unload(int from, int to) {
        stopSound();

        for (int i = from; i <= to; i++) {
            SoundArchive.soundData[i] = null;
        }
    }

    public static boolean isPlaying() {
        if (SoundArchive.soundEnabled && SoundArchive.currentIndex >= 0 &&
                SoundArchive.currentSound != null &&
                SoundArchive.currentSound.getState() == Sound.SOUND_PLAYING) {
            return true;
        }
        return false;
    }

    private static InputStream stream;
    private static String fileName;
    private static int entryCount;
    private static int[] offsets, sizes;
    private static int readPos, filePos, loaded;
    private static int indexCount;

    // Reads the archive header: entry count, index table and entry offsets.
    public static boolean open(String name) {
        // The name is compared by reference, and loaded is set to 0 on every open. Passing the
        // same String object again therefore keeps the current stream and its position.
        if (name == fileName && loaded == 0) {
            return true;
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
            stream = null;
            System.gc();
        }

        fileName = name;

        stream = "a".getClass().getResourceAsStream(name);

        readPos = 0;

        // The header holds a 4-byte little-endian entry count, a 1-byte index count, that many
        // 4-byte index offsets, and then entryCount-1 entry offsets. Entry 0 is implicitly at 0.
        entryCount = SoundArchive.readInt();

        filePos = 4;

        indexCount =  SoundArchive.readUnsignedByte();
        filePos++;

        int[] indexOffsets = new int[indexCount];
        int i = 0;
        while ( i < indexCount) {
            indexOffsets[i] = SoundArchive.readInt();
            filePos += 4;
            i++;
        }

        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount];

        if (sizes != null) {
            sizes = null;
        }
        sizes = new int[entryCount];

        offsets[0] = 0;
        i = 1;
        while (i < entryCount) {
            offsets[i] = SoundArchive.readInt();
            filePos += 4;
            // The minus one leaves out the lead byte at the start of each entry, which seekEntry
            // consumes. Offsets 0 and 120 give size 119. The last entry ends at the first index
            // offset.
            sizes [i - 1] = offsets[i] - offsets[i - 1] - 1;
            i++;
        }
        sizes[i - 1] = indexOffsets[0] - offsets[i - 1] - 1;

        loaded = 0;
        // Resetting the counter after the header makes readPos measure from the start of entry
        // data, in the same terms as offsets[].
        readPos  = 0;
        System.gc();
        return true;
    }

    public static void seekEntry(int i) {

        try {
            // skipBytes does nothing for a negative count, so entries must be requested in
            // increasing offset order within one open.
            int skip = offsets[i] - readPos;
            SoundArchive.skipBytes(skip);
            SoundArchive.readByte();

        } catch (Exception ignored) {
        }
    }

    public static void skipBytes(int i) {
        if (i == 0)
            return;

        try {
            // skip may move fewer bytes than asked; read() shows whether the end was reached.
            while (i > 0) {
                long skipped = stream.skip(i);
                if (skipped <= 0) {
                    if (stream.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                i -= skipped;
                readPos += skipped;
            }
        } catch (Exception ignored) {
        }
    }

    public static void close() {
        if (fileName != null) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
                stream = null;
            }
            readPos = -1;
            fileName = null;
            System.gc();
        }
    }

    private static int readByte() {
        int b = 0;
        try {
            b = stream.read();
        } catch (Exception ignored) {
        }
        // At end of stream -1 is returned and is not counted. Callers that mask it with 0xFF see
        // 255.
        if (b >= 0) {
            readPos++;
        }
        return b;
    }

    private static int readBytes(byte[] buffer) {
        int read = 0;
        try {
            // read may return fewer bytes than asked, so it is called until the buffer is full.
            int n;
            while (read < buffer.length && (n = stream.read(buffer, read, buffer.length - read)) > 0) {
                read += n;
            }
        } catch (Exception ignored) {
        }

        readPos += read;
        return read;
    }

    public static int readBytes(byte[] buffer, int start, int len) {
        if (len == 0) {
            return 0;
        }

        int read = 0;
        try {
            // Only one read call is made, so fewer than len bytes may arrive. The count actually
            // read is returned.
            read = stream.read(buffer, start, len);
        } catch (Exception ignored) {
        }

        readPos += read;
        return read;
    }

    public static byte[] loadEntry(int i) {
        if (i >= 0 && i < entryCount) {
            SoundArchive.seekEntry(i);
            // The buffer length comes from the sizes computed in open. readBytes loops until it is
            // full or the stream ends.
            byte[] buffer = new byte[sizes[i]];
            readBytes(buffer);
            return buffer;
        }
        return null;
    }

    public static int readUnsignedByte() {
        return SoundArchive.readByte() & 0xFF;
    }

    public static int readShort() {
        return SoundArchive.readUnsignedShort();
    }

    private static int readUnsignedShort() {
        // Little-endian order: bytes 0x34 then 0x12 give 0x1234.
        return (SoundArchive.readByte() & 0xFF) | ((SoundArchive.readByte() & 0xFF) << 8);
    }

    private static int readInt() {
        return readIntLE();
    }

    private static int readIntLE() {
        return (SoundArchive.readByte() & 0xFF) | ((SoundArchive.readByte() & 0xFF) << 8) | ((SoundArchive.readByte() & 0xFF) << 16) | ((SoundArchive.readByte() & 0xFF) << 24);
    }

    public static Image createImage(int i) {
        byte[] data = SoundArchive.loadEntry(i);
        // The entry bytes are decoded in whatever image format the platform accepts.
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }

    public static short[] shortTable;

    public static void loadShortTable(int i) {
        // A negative index only reseeds the random source and leaves shortTable unchanged.
        if (i < 0) {
            random = new Random(System.currentTimeMillis());
            return;
        }
        SoundArchive.seekEntry(i);

        if (shortTable != null) {
            shortTable = null;
        }
        shortTable = new short[2048];

        i = 0;
        while (i < shortTable.length) {
            // 2048 little-endian 16-bit values, which is 4096 bytes taken right after the entry's
            // lead byte.
            shortTable[i] = (short)((SoundArchive.readByte() & 0xFF) | ((SoundArchive.readByte() & 0xFF) << 8));
            i++;
        }
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Converts a value with b fraction bits to 12 fraction bits. With a=3, b=8 the result is 3<<4
     * = 48. With b=16 it is a>>4.
     */
    public static int fixedShift(int a, int b) {
        if (12 > b) {
            return a << 12 - b;
        }
        else if (12 < b) {
            return a >> b - 12;
        }
        else {
            return a;
        }
    }

    public static int fixedDivide(int a, int b) {
        if (a != 0 && b != 0) {
            // Shifting by 24 and then back by 12 gives a/b with 12 fraction bits. For a=4096 (1.0)
            // and b=8192 (2.0): 2^36/2^13 = 2^23, and >>12 gives 2048 (0.5). The long keeps a<<24
            // from overflowing.
            long temp = ((long)a << 24) / b;
            return (int)(temp >> 12);
        } else {
            return 0;
        }
    }

    public static int approximateMagnitude(int n, int m, int steps)
    {
        // Newton steps toward sqrt(n*n+m*m). For 3,4 with steps=3 they go 1, 13, 7, 5. Components
        // above about 46340 overflow int.
        int x = n * n + m * m;
        int b = 1;

        // For 0,0 the first step gives 0; stopping there returns 0 instead of dividing by it.
        for (int i = 0; i < steps && b != 0; i++)
        {
            b = (b + x / b) / 2;
        }

        return b;
    }

    public static Random random;

    /**
     * Needs random to have been created by loadShortTable. For max > min the result lies from min
     * up to max-1. For min=5, max=8 and nextInt 10: 5 + 10%3 = 6.
     */
    public static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt = random.nextInt();
            if (nextInt < 0) {
                nextInt *= -1;
            }
            return min + nextInt % (max - min);
        } else {
            return max;
        }
    }

    private static int easeFixed(int a, int b, int c) {
        // c is a ratio times 256. Below 1.0 a rational curve adds to a, and above 1.0 one is
        // subtracted from b. For c=256: 65536/1968 = 33, close to the eighth turn of 32. For
        // c=512: 64 - 131072/6576 = 45.
        if (c <= 256) {
            return a + 256 * c / (1536 + 432 * c * c / 65536);
        } else {
            return b - c * 256 / (432 + c * c * 6 / 256);
        }
    }

    /**
     * Angles use 256 units per full turn: 0 along +y, 64 along +x, 128 along -y and 192 along -x.
     * For x = y > 0 the ratio is 256 and the result is 33.
     */
    public static int atan2Fixed(int y, int x) {
        if (y > 0) {
            if (x > 0) {
                return easeFixed(0, 64, x * 256 / y);
            }
            if (x == 0) {
                return 0;
            }
            return 256 - easeFixed(0, 64, -(x * 256) / y);
        } else if (y == 0) {
            if (x > 0) {
                return 64;
            }
            if (x == 0) {
                return 0;
            }
            return 192;
        } else {
            if (x > 0) {
                return 128 - easeFixed(0, 64, -(x * 256) / y);
            }
            if (x == 0) {
                return 128;
            }
            // With both components negative the ratio is positive, so the result lands between 128
            // and 192, on the -y side toward -x.
            return easeFixed(128, 192, x * 256 / y);
        }
    }


    public static byte[][][] banks = new byte[8][][];
    public static int currentBank = 0;

    /**
     * A bank entry holds a 2-byte item count, then that many 2-byte offsets measured from the end
     * of the offset table. Each item is a length byte followed by its bytes. loadBank also makes
     * the bank current.
     */
    public static void loadBank(int i) {
        currentBank = i;

        seekEntry(i);

        itemCount = 0;

        banks[i] = null;

        itemCount = readShort();

        int[] itemOffsets = new int[itemCount + 1];

        int offsetIndex = 0;
        while (offsetIndex < itemCount) {
            itemOffsets[offsetIndex] = readShort();
            offsetIndex++;
        }

        if (banks[i] != null) {
            banks[i] = null;
        }
        banks[i] = new byte[itemCount][];
        int itemEnd = 0;
        int item = 0;
        while ( item < itemCount) {
            // itemEnd is where the previous item ended, measured from the end of the offset table.
            skipBytes(itemOffsets[item] - itemEnd);

            // The length is a single unsigned byte, so no item is longer than 255 bytes.
            int len = readUnsignedByte();

            if (banks[i][item] != null) {
                banks[i][item] = null;
            }
            banks[i][item] = new byte[len];

            readBytes(banks[i][item]);

            // Offsets 0 and 6, with item 0 five bytes long, give itemEnd = 0+5+1 = 6. No bytes are
            // skipped before item 1.
            itemEnd = itemOffsets[item] + len + 1;
            item++;
        }
    }

    /**
     * Banks 1 to 7 are released. Bank 0 stays loaded.
     */
    public static void clearBanks() {
        itemCount = 0;
        int i = 1;
        while ( i < 8) {
            banks[i] = null;
            i++;
        }
    }

    public static void unloadBank(int i) {
        banks[i] = null;
    }

    public static byte[] getBankEntry(int i) {
        // Reads from whichever bank loadBank or setBank last selected.
        return banks[currentBank][i];
    }

    public static int itemCount;

    public static void setBank(int i)
    {
        currentBank = i;
    }

    public static String getBankText(int i)
    {
        // The bytes are decoded with the platform's default character encoding.
        return new String(banks[currentBank][i]);
    }
}
