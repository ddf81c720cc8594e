package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry), with only the member that
 * the game calls. DirectUtils hands out the implementation, which draws through MIDP; it takes
 * the one pixel format that the game uses, 4444 ARGB.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
