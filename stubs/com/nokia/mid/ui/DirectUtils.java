package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry). Its DirectGraphics draws
 * 4444 ARGB pixels, flipped as asked, onto the Graphics as a MIDP RGB image, which blends the
 * transparent pixels (MicroEmulator's drawRGB would copy them over what is below).
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    for (int col = 0; col < width; col++) {
                        int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + srcRow * scanlength + srcCol];
                        int argb = 0;
                        // Each 4-bit channel is widened to 8 bits: 0xF840 gives 0xFF884400.
                        for (int shift = 0; shift < 16; shift += 4) {
                            argb |= ((p >> shift) & 15) * 17 << (shift * 2);
                        }
                        rgb[row * width + col] = argb;
                    }
                }
                graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
