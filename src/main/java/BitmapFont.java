/*
 * Loads two binary font formats and draws their glyphs onto a MIDP Graphics set in the static
 * graphics field. The first path starts with loadFontData, which reads glyph sizes, pieces, frame
 * records, palettes and compressed pixels. Drawing then resolves a sequence frame to a composite,
 * each piece to a glyph, and each glyph to 4444 ARGB pixels drawn through Nokia DirectGraphics,
 * optionally scaled. The second path starts with loadFontBlob, which reads a compact font whose
 * glyphs drawLine paints as palette-coloured rectangles, laid out by measureWidth and the wrap
 * routines. currentPalette picks both the palette and the glyph cache, and the static buffers and
 * cursors are shared by every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{

   // Fields
   public int columns = 0;
   /**
    * Read from the blob as a signed byte; used for vertical alignment and as the advance between
    * wrapped lines.
    */
   public int lineHeight = 0;
   /**
    * Maps each text byte (0 to 255) to a glyph index; nothing in this class assigns it, so it must
    * be set before any text method runs.
    */
   public static byte[] charMap;
   /**
    * ANDed into the alignment of every wrapped line; -35 is ~34, so it clears the vertical-centre
    * (2) and bottom (32) bits, which drawWrappedText applies once to the whole block.
    */
   public static int anchorMask = -35;
   /**
    * One-shot flag: the next drawLine measures the line, fills a box behind it and clears the
    * flag.
    */
   public static boolean highlight = false;
   /**
    * Per-colour rectangle counts of the glyph being drawn, filled two nibbles at a time.
    */
   public static byte[] rectCounts = new byte[16];
   /**
    * Extra pixels between wrapped lines, added to lineHeight for each line after the first.
    */
   public static int spacing;
   public int letterSpacing = 1;
   /**
    * Set by measureWidth to the number of lines it counted (newlines plus one).
    */
   public static int lineNumber = 0;
   /**
    * Decode target for decodeGlyph, which returns this array itself, so an uncached result is
    * overwritten by the next decode; cacheGlyphs swaps in a fresh array to keep one.
    */
   public static short[] scratch = new short[4096];
   /**
    * Scale state set by drawGlyphScaled for the duration of one composite and read by drawPiece
    * and renderGlyph; scaleFactor is in 1/4096 units.
    */
   public static boolean scaling;
   public static int scaleFactor;
   public static int scaledWidth;
   public static int scaledHeight;
   public int glyphCount;
   /**
    * Glyph sizes are read back unsigned, so each ranges from 0 to 255; a zero in either makes the
    * glyph undrawn.
    */
   public byte[] glyphWidths;
   public byte[] glyphHeights;
   public byte[] pieceCounts;
   /**
    * Index of each composite's first piece, counted in pieces; multiplied by 4 to address
    * pieceData.
    */
   public short[] pieceOffsets;
   /**
    * Four bytes per piece: glyph index, signed x offset, signed y offset, and flags whose low
    * nibble toggles the anchor flips.
    */
   public byte[] pieceData;
   public byte[] sequenceLengths;
   /**
    * Running sums of sequenceLengths, giving each sequence's first frame record.
    */
   public short[] sequenceOffsets;
   /**
    * Five bytes per frame record: byte 0 is the composite and the low nibble of byte 4 the anchor
    * flags.
    */
   public byte[] frames;
   /**
    * Colours in 4444 ARGB, indexed [palette][entry].
    */
   public short[][] palettes;
   public int paletteCount;
   public int paletteLength;
   public int currentPalette;
   public boolean hasAlpha;
   /**
    * Format tag that selects the decoder branch in decodeGlyph.
    */
   public short compression;
   /**
    * For run-coded pixels, decodeMask selects the palette index bits and decodeShift moves the
    * repeat count down.
    */
   public int decodeMask;
   public int decodeShift;
   public byte[] pixelData;
   /**
    * Start of each glyph inside pixelData, read back with & 0xffff so values up to 65535 work.
    */
   public short[] glyphOffsets;
   private static DirectGraphics directGraphics = null;
   /**
    * Decoded pixels indexed [palette][glyph]; renderGlyph uses an entry only when not scaling.
    */
   public short[][][] glyphCache;
   public static Graphics graphics;
   /**
    * Shared cursors: cursor is used by loadFontBlob and measureWidth, columnIndex by loadFontBlob
    * and drawLine, position by drawLine.
    */
   public static int cursor;
   public static int columnIndex;
   public static int position;

   /**
    * Reads sections in a fixed order from pos, each preceded by a little-endian 16-bit count. Any
    * exception is printed and leaves the fields as far as they got.
    */
   public final void loadFontData(byte[] data, int pos)
   {
      try
      {
         System.gc();
         // skip the six-byte header
         pos += 6;
         // Little-endian: bytes 0x2C, 0x01 give 300.
         this.glyphCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
         if(this.glyphCount > 0)
         {
            this.glyphWidths = new byte[this.glyphCount];
            this.glyphHeights = new byte[this.glyphCount];

            for(int i = 0; i < this.glyphCount; ++i)
            {
               this.glyphWidths[i] = data[pos++];
               this.glyphHeights[i] = data[pos++];
            }
         }

         int pieceTotal;
         if((pieceTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0)
         {
            // Four bytes per piece, matching drawPiece's << 2.
            this.pieceData = new byte[pieceTotal << 2];
            System.arraycopy(data, pos, this.pieceData, 0, this.pieceData.length);
            pos += this.pieceData.length;
         }

         int compositeCount;
         if((compositeCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0)
         {
            this.pieceCounts = new byte[compositeCount];
            this.pieceOffsets = new short[compositeCount];
            short offset = 0;

            // Offsets are running totals: counts 3 and 2 give offsets 0 and 3.
            for(int i = 0; i < compositeCount; ++i)
            {
               this.pieceCounts[i] = data[pos++];
               this.pieceOffsets[i] = offset;
               offset += this.pieceCounts[i] & 255;
            }
         }

         int frameTotal;
         if((frameTotal = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0)
         {
            this.frames = new byte[frameTotal * 5];
            System.arraycopy(data, pos, this.frames, 0, this.frames.length);
            pos += this.frames.length;
         }

         int sequenceCount;
         if((sequenceCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0)
         {
            this.sequenceLengths = new byte[sequenceCount];
            this.sequenceOffsets = new short[sequenceCount];
            short offset = 0;

            for(int i = 0; i < sequenceCount; ++i)
            {
               this.sequenceLengths[i] = data[pos++];
               this.sequenceOffsets[i] = offset;
               offset = (short)(offset + (this.sequenceLengths[i] & 255));
            }
         }

         // Without glyphs there is no palette or pixel section, so composite and frame data may be
         // loaded while nothing can be drawn.
         if(this.glyphCount <= 0)
         {
            System.gc();
            return;
         }

         short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         this.paletteCount = data[pos++] & 255;
         this.paletteLength = data[pos++] & 255;
         // A count byte cannot hold 256, so 0 stands for it.
         if(this.paletteLength == 0)
            this.paletteLength = 256;

         // Sixteen slots regardless of paletteCount; slots past paletteCount stay null.
         this.palettes = new short[16][];
         for(int i = 0; i < this.paletteCount; ++i)
         {
            this.palettes[i] = new short[this.paletteLength];
            if(paletteFormat == -30584)
            {
               // four bytes per entry, high nibble of each
               for(int entry = 0; entry < this.paletteLength; ++entry)
               {
                  // Takes the high nibble of four bytes and places them at bits 0-3, 4-7, 8-11 and
                  // 12-15 in read order.
                  int color = ((data[pos++] & 240) >> 4) + (data[pos++] & 240);
                  color += (data[pos++] & 240) << 4;
                  color += (data[pos++] & 240) << 8;
                  // The top nibble is alpha; any entry that is not fully opaque sets hasAlpha,
                  // which drawPixels receives.
                  if((color & '\uf000') != '\uf000')
                     this.hasAlpha = true;

                  this.palettes[i][entry] = (short)(color & '\uffff');
               }
            } else if(paletteFormat == 17476)
            {
               for(int entry = 0; entry < this.paletteLength; ++entry)
               {
                  int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                  if((color & '\uf000') != '\uf000')
                     this.hasAlpha = true;

                  this.palettes[i][entry] = (short)(color & '\uffff');
               }
            } else if(paletteFormat == 21781)
            {
               // 1555 entries, converted to 4444
               for(int entry = 0; entry < this.paletteLength; ++entry)
               {
                  int value = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                  int color = -16777216;
                  // Bit 15 clear marks a transparent entry, which keeps alpha 0.
                  if((value & 0x8000) != 0x8000)
                  {
                     color = 0;
                     this.hasAlpha = true;
                  }

                  // Spreads the 5-bit channels into the top of each byte of a 32-bit ARGB value,
                  // and the next line keeps the top nibble of each byte. 0xFFFF gives 0xFFF8F8F8
                  // and then 0xFFFF.
                  color |= (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                  this.palettes[i][entry] = (short)((color >> 24 & 240) << 8 | (color >> 16 & 240) << 4 | color >> 8 & 240 | (color & 240) >> 4);
               }
            } else if(paletteFormat == 25861)
            {
               // 565 entries with magenta as transparent, converted to 4444
               for(int entry = 0; entry < this.paletteLength; ++entry)
               {
                  int value = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                  int color = -16777216;
                  // Only this exact 16-bit value is transparent; every other entry is opaque.
                  if(value == '\uf81f')
                  {
                     color = 0;
                     this.hasAlpha = true;
                  }

                  color |= (value & 0xf800) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                  this.palettes[i][entry] = (short)((color >> 24 & 240) << 8 | (color >> 16 & 240) << 4 | color >> 8 & 240 | (color & 240) >> 4);
               }
            }
         }

         this.compression = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         // For paletteLength 16, remaining starts at 15 and shifts four times, giving decodeMask
         // 15 and decodeShift 4.
         if(this.compression == 25840)
         {
            // mask and shift wide enough to hold a palette index
            int remaining = this.paletteLength - 1;
            this.decodeMask = 1;
            this.decodeShift = 0;

            while(remaining != 0)
            {
               remaining >>= 1;
               this.decodeMask <<= 1;
               ++this.decodeShift;
            }

            --this.decodeMask;
         }
         if(this.glyphCount > 0)
         {
            this.glyphOffsets = new short[this.glyphCount];
            int totalSize = 0;
            // The first pass only totals the sizes so that pixelData can be allocated once. The
            // second pass then copies each block to its offset.
            int readPos = pos;
            for(int i = 0; i < this.glyphCount; ++i)
            {
               int size = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
               this.glyphOffsets[i] = (short)totalSize;
               readPos += size;
               totalSize += size;
            }

            this.pixelData = new byte[totalSize];

            for(int i = 0; i < this.glyphCount; ++i)
            {
               int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
               System.arraycopy(data, pos, this.pixelData, this.glyphOffsets[i] & '\uffff', size);
               pos += size;
            }
         }
         System.gc();
      } catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Fills the cache slot of palette cacheIndex for glyphs startGlyph..endGlyph (-1 means through
    * the last). With sourceCache >= 0 it shares that palette's arrays by reference. Otherwise it
    * decodes with currentPalette switched to cacheIndex and then restored.
    */
   public final void cacheGlyphs(int cacheIndex, int startGlyph, int endGlyph, int sourceCache)
   {
      if(this.glyphCount != 0)
      {
         if(endGlyph == -1)
            endGlyph = this.glyphCount - 1;

         // The outer array has paletteCount slots, so cacheIndex and sourceCache must be below it.
         if(this.glyphCache == null)
            this.glyphCache = new short[this.paletteCount][][];

         if(this.glyphCache[cacheIndex] == null)
            this.glyphCache[cacheIndex] = new short[this.glyphCount][];

         if(sourceCache >= 0)
         {
            for(int i = startGlyph; i <= endGlyph; ++i)
               this.glyphCache[cacheIndex][i] = this.glyphCache[sourceCache][i];
         } else
         {
            int previousPalette = this.currentPalette;
            this.currentPalette = cacheIndex;
            System.gc();
            for(int i = startGlyph; i <= endGlyph; ++i)
            {
               int glyphWidth = this.glyphWidths[i] & 255;
               int glyphHeight = this.glyphHeights[i] & 255;
               if(glyphWidth > 0 && glyphHeight > 0)
               {
                  short[] tmp = scratch;
                  try
                  {
                     // A fresh buffer makes decodeGlyph return an array owned by this cache entry.
                     // The slack covers decoders that write whole runs or bytes past width*height.
                     // The finally block restores the shared buffer even if decoding throws.
                     scratch = new short[glyphWidth * (glyphHeight + 1) + 10];
                     this.glyphCache[cacheIndex][i] = this.decodeGlyph(i);
                  } catch(Exception e)
                  {
                     e.printStackTrace();
                  } finally
                  {
                     scratch = tmp;
                  }
               }
            }

            System.gc();
            this.currentPalette = previousPalette;
         }

         System.gc();
      }
   }

   private int getSequenceLength(int sequence)
   {
      return sequenceLengths[sequence] & 255;
   }

   public final void drawGlyph(int sequence, int frame, int dstX, int dstY)
   {
      this.drawFrame(sequence, frame, dstX, dstY);
   }

   /**
    * The result depends on sequenceOffsets, so frame is not checked against the sequence length
    * here.
    */
   private void drawFrame(int sequence, int frame, int dstX, int dstY)
   {
      // sequenceOffsets gives the first frame record of the sequence; frame is counted from there.
      int frameOffset = (this.sequenceOffsets[sequence] + frame) * 5;
      // Only bytes 0 and 4 of the record are read; the frame is drawn unscaled.
      this.drawGlyphScaled(this.frames[frameOffset] & 255, dstX, dstY, this.frames[frameOffset + 4] & 15, 0);
   }

   /**
    * scale is in 1/4096 units: 2048 halves the composite, and 0 or anything from 4096 up draws at
    * full size. The flags are reset afterwards so later draws are unaffected.
    */
   public final void drawGlyphScaled(int composite, int dstX, int dstY, int anchor, int scale)
   {
      int pieceCount = this.pieceCounts[composite] & 255;
      if(scale > 0 && scale < 4096)
      {
         scaling = true;
         scaleFactor = scale;
      } else
      {
         scaling = false;
      }

      for(int i = 0; i < pieceCount; ++i)
      {
         this.drawPiece(composite, i, dstX, dstY, anchor);
      }

      scaling = false;
   }

   public final void drawPieces(int composite, int dstX, int dstY, int anchor)
   {
      this.drawGlyphScaled(composite, dstX, dstY, anchor, 0);
   }

   /**
    * Computes valueA*valueB/4096, floored: 20 with 2048 gives 81920*2048>>12 = 40960, then >>12 =
    * 10.
    */
   private static int scaleValue(int valueA, int valueB)
   {
      return ((valueA << 12) * valueB >> 12) >> 12;
   }

   /**
    * Anchor bit 1 mirrors horizontally: a piece at x 4 with width 10 at dstX 100 lands at 104
    * normally, but at 100-14 = 86 when mirrored. Bit 2 does the same vertically.
    */
   private void drawPiece(int composite, int pieceIndex, int dstX, int dstY, int anchor)
   {
      int dataIndex = (this.pieceOffsets[composite] + pieceIndex) << 2;
      int pieceFlags = this.pieceData[dataIndex + 3] & 255;
      int pieceGlyph = this.pieceData[dataIndex] & 255;
      int pieceDstX = this.pieceData[dataIndex + 1];
      int pieceDstY = this.pieceData[dataIndex + 2];
      int pieceRight = pieceDstX + (this.glyphWidths[pieceGlyph] & 255);
      int pieceBottom = pieceDstY + (this.glyphHeights[pieceGlyph] & 255);
      if(scaling)
      {
         pieceDstX = scaleValue(pieceDstX, scaleFactor);
         pieceDstY = scaleValue(pieceDstY, scaleFactor);
         pieceRight = scaleValue(pieceRight, scaleFactor);
         pieceBottom = scaleValue(pieceBottom, scaleFactor);
      }

      if((anchor & 1) != 0)
         pieceDstX = dstX - pieceRight;
      else
         pieceDstX += dstX;

      if((anchor & 2) != 0)
         pieceDstY = dstY - pieceBottom;
      else
         pieceDstY += dstY;

      // & binds tighter than ^, so the piece's low flag nibble toggles the composite's anchor
      // bits.
      this.renderGlyph(pieceGlyph, pieceDstX, pieceDstY, anchor ^ pieceFlags & 15);
   }

   /**
    * Nearest-neighbour shrink. Columns are picked by stepping only when dstWidth < srcWidth;
    * otherwise a row is copied unchanged, so dstWidth must not exceed srcWidth. Rows are stepped
    * likewise when dstHeight < srcHeight.
    */
   private static short[] resample(short[] srcPixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight)
   {
      short[] destPixels = new short[dstWidth * dstHeight];
      short[] tmp = new short[dstWidth];
      int xMode = 0;
      int yMode = 0;

      if(dstWidth < srcWidth)
         xMode = 1;

      if(dstHeight < srcHeight)
         yMode = 1;

      int srcY = 0;
      int dstOff = 0;
      int srcOff = 0;
      int fyu = 0;
      int i = 0;

      // 20.12 fixed-point source steps per destination pixel
      int xStep = SoundArchive.fixedDivide(srcWidth << 12, dstWidth << 12);
      // With a step of 8192 (2.0), five destination columns read source columns 0, 2, 4, 6 and 8.
      int yStep = SoundArchive.fixedDivide(srcHeight << 12, dstHeight << 12);

      do
      {
         if(xMode == 1)
         {
            int fx = 0;
            for(int x = 0; x < dstWidth; ++x)
            {
               int srcX = fx >> 12;
               if(srcX >= srcWidth)
                  srcX = srcWidth - 1;
               tmp[x] = srcPixels[srcOff + srcX];
               fx += xStep;
            }
         } else
         {
            System.arraycopy(srcPixels, srcOff, tmp, 0, dstWidth);
         }
         if(yMode == 1)
         {
            System.arraycopy(tmp, 0, destPixels, dstOff, dstWidth);
            fyu += yStep;
            srcY = fyu >> 12;
            if(srcY >= srcHeight)
               srcY = srcHeight - 1;
            srcOff = srcY * srcWidth;
            dstOff += dstWidth;
            ++i;
         } else
         {
            System.arraycopy(tmp, 0, destPixels, dstOff, dstWidth);
            ++srcY;
            ++i;
            dstOff += dstWidth;
            srcOff += srcWidth;
         }
      }
      while(srcY < srcHeight && i < dstHeight);

      return destPixels;
   }

   /**
    * The clip rejection runs only unscaled, because the drawn size is known only after resampling.
    */
   private void renderGlyph(int glyph, int dstX, int dstY, int anchor)
   {
      int glyphWidth = this.glyphWidths[glyph] & 255;
      int glyphHeight = this.glyphHeights[glyph] & 255;
      if(glyphWidth > 0 && glyphHeight > 0)
      {
         if(!scaling)
         {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if(dstX + glyphWidth < clipX || dstY + glyphHeight < clipY || dstX >= clipX + clipWidth || dstY >= clipY + clipHeight)
               return;
         }
         short[] pixels = null;
         if(this.glyphCache != null && this.glyphCache[this.currentPalette] != null)
         {
            pixels = this.glyphCache[this.currentPalette][glyph];
         }

         // Scaling always decodes fresh, bypassing the cache; a null decode (no pixel data or
         // empty palette slot) draws nothing.
         if(pixels == null || scaling)
         {
            pixels = this.decodeGlyph(glyph);
            if(pixels == null)
               return;

            if(scaling)
            {
               // Width 10 at scale 2048 gives 5+1 = 6, clamped to the original width; a result
               // below 1 in either size skips the glyph.
               scaledWidth = scaleValue(glyphWidth, scaleFactor) + 1;
               scaledHeight = scaleValue(glyphHeight, scaleFactor);
               if(scaledWidth > glyphWidth)
                  scaledWidth = glyphWidth;

               if(scaledWidth < 1 || scaledHeight < 1)
                  return;

               pixels = resample(pixels, glyphWidth, glyphHeight, scaledWidth, scaledHeight);
               // The flip below mirrors the scaled pixels, so it takes their size.
               glyphWidth = scaledWidth;
               glyphHeight = scaledHeight;
            }
         }

         // Fetched on every draw, because the static graphics field may be replaced between calls.
         directGraphics = DirectUtils.getDirectGraphics(graphics);

         // Flip both X and Y: mirror the rows here, leave the horizontal flip to drawPixels
         if ((anchor & 3) == 3) {
            anchor &= ~2;  // clear Y-axis flip from anchor
            short[] flipped = new short[glyphWidth * glyphHeight];
            for (int y = 0; y < glyphHeight; y++) {
               int srcIndex = (glyphHeight - y - 1) * glyphWidth;
               int dstIndex = y * glyphWidth;
               for (int x = 0; x < glyphWidth; x++) {
                  flipped[x + dstIndex] = pixels[x + srcIndex];
               }
            }
            pixels = flipped;
         }


         // The flip bits map onto DirectGraphics transforms, which drawPixels applies.
         int transform = 0;
         if((anchor & 1) != 0)
            transform += DirectGraphics.FLIP_HORIZONTAL;

         if((anchor & 2) != 0)
            transform += DirectGraphics.FLIP_VERTICAL;

         // Scaled pixels come here with glyphWidth and glyphHeight already set to their size.
         directGraphics.drawPixels(pixels, this.hasAlpha, 0, glyphWidth, dstX, dstY, glyphWidth, glyphHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
   }

   /**
    * Expands one glyph into width*height 4444 ARGB values through the current palette and returns
    * the scratch array. It returns null if pixel data is missing or the palette slot is null.
    */
   private short[] decodeGlyph(int glyph)
   {
      if(this.pixelData != null && this.glyphOffsets != null)
      {
         int width = this.glyphWidths[glyph] & 255;
         int height = this.glyphHeights[glyph] & 255;
         byte[] pixelData = this.pixelData;
         int readPos = this.glyphOffsets[glyph] & '\uffff';
         int writePos = 0;
         int total = width * height;
         short[] output = scratch;
         short[] pal;
         if((pal = this.palettes[this.currentPalette]) != null)
         {
            int code;
            if(this.compression == 25840)
            {
               // low bits index the palette, high bits hold the repeat count minus one
               while(writePos < total)
               {
                  code = pixelData[readPos++] & 255;
                  short color = pal[code & this.decodeMask];
                  code >>= this.decodeShift;

                  while(code-- >= 0)
                  {
                     output[writePos++] = color;
                  }
               }
            } else if(this.compression == 10225)
            {
               while(writePos < total)
               {
                  code = pixelData[readPos++] & 255;
                  // Bytes above 127 start a run: 0x85 0x07 writes palette entry 7 five times.
                  // Smaller bytes are a single palette index.
                  if(code > 127)
                  {
                     short color = pal[pixelData[readPos++] & 255];

                     for(int count = code - 128; count > 0; --count)
                     {
                        output[writePos++] = color;
                     }
                  } else
                  {
                     output[writePos++] = pal[code];
                  }
               }
            } else if(this.compression == 22258)
            {
               while(writePos < total)
               {
                  code = pixelData[readPos++] & 255;
                  // Above 127, code-128 literal indices follow (0x82 a b writes a then b);
                  // otherwise code copies of the next index follow, so 0x03 0x09 writes entry 9
                  // three times.
                  if(code > 127)
                  {
                     for(int count = code - 128; count > 0; --count)
                     {
                        output[writePos++] = pal[pixelData[readPos++] & 255];
                     }
                  } else
                  {
                     short paletteValue = pal[pixelData[readPos++] & 255];

                     for(int counter = code; counter > 0; --counter)
                     {
                        output[writePos++] = paletteValue;
                     }
                  }
               }
            } else
            {
               if(this.compression == 5632)
               {
                  while(writePos < total)
                  {
                     // Two 4-bit indices per byte, high nibble first; the 2-bit and 1-bit branches
                     // below likewise read from the most significant bits down.
                     output[writePos++] = pal[pixelData[readPos] >> 4 & 15];
                     output[writePos++] = pal[pixelData[readPos] & 15];
                     readPos++;
                  }
               } else if(this.compression == 1024)
               {
                  while(writePos < total)
                  {
                     output[writePos++] = pal[pixelData[readPos] >> 6 & 3];
                     output[writePos++] = pal[pixelData[readPos] >> 4 & 3];
                     output[writePos++] = pal[pixelData[readPos] >> 2 & 3];
                     output[writePos++] = pal[pixelData[readPos] & 3];
                     readPos++;
                  }
               } else if(this.compression == 512)
               {
                  while(writePos < total)
                  {
                     output[writePos++] = pal[pixelData[readPos] >> 7 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 6 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 5 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 4 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 3 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 2 & 1];
                     output[writePos++] = pal[pixelData[readPos] >> 1 & 1];
                     output[writePos++] = pal[pixelData[readPos] & 1];
                     readPos++;
                  }
               } else if(this.compression == 22018)
               {
                  while(writePos < total)
                  {
                     // One palette index per byte.
                     output[writePos++] = pal[pixelData[readPos++] & 255];
                  }
               }

            }
            return output;
         }
      }

      return null;
   }

   public static void setSpacing(int value)
   {
      spacing = value;
   }

   /**
    * Parses the rectangle font and records where each glyph record starts; loadFontData's fields
    * other than palettes, glyphCount, pixelData and glyphOffsets are left as they were.
    */
   public final void loadFontBlob(byte[] data)
   {
      // header: palette count and colours per palette
      this.paletteCount = (data[0] & 0xF0) >> 4;
      this.columns = data[0] & 0x0F;
      this.palettes = new short[paletteCount][columns];

      cursor = 0;
      while(cursor < paletteCount)
      {
         columnIndex = 0;
         while(columnIndex < columns)
         {
            // Two bytes per colour after the header byte: palette 1, colour 2 with 3 columns reads
            // from ((1*3+2)<<1)+1 = 11.
            int dataIndex = ((cursor * columns + columnIndex) << 1) + 1;
            int alpha = (data[dataIndex] & 0xF0) >> 4;
            int red   = data[dataIndex] & 0x0F;
            int green = (data[dataIndex + 1] & 0xF0) >> 4;
            int blue  = data[dataIndex + 1] & 0x0F;
            // The nibbles are packed as alpha, red, green and blue into 4444 ARGB.
            this.palettes[cursor][columnIndex] = (short)(alpha << 12 | red << 8 | green << 4 | blue);
            columnIndex++;
         }
         cursor++;
      }

      // Skips the header byte and all colour bytes: 2 palettes of 3 colours put it at 1+12 = 13.
      cursor = 1 + ((paletteCount * columns) << 1);
      this.glyphCount = data[cursor++] & 0xFF;
      this.lineHeight = data[cursor++];

      this.pixelData = new byte[data.length - cursor];
      System.arraycopy(data, cursor, this.pixelData, 0, this.pixelData.length);

      this.glyphOffsets = new short[this.glyphCount];
      short glyphStart = 0;
      cursor = 0;
      // Each record has one header byte, ceil(columns/2) bytes of count nibbles and two bytes per
      // rectangle.
      while(cursor < this.glyphCount)
      {
         this.glyphOffsets[cursor] = glyphStart;
         short countsStart = (short)(glyphStart + 1);

         int rectCount = 0;
         for(int column = 0; column < this.columns; column += 2)
         {
            // Both nibbles of every count byte are summed, so with odd columns the last byte's low
            // nibble counts too.
            rectCount = rectCount + ((this.pixelData[countsStart + (column >> 1)] & 0xF0) >> 4) + (this.pixelData[countsStart + (column >> 1)] & 0x0F);
         }

         // one header byte, a nibble of rectangle count per column, two bytes per rectangle
         glyphStart = (short)(countsStart + ((rectCount << 1) + (columns >> 1) + columns % 2));
         cursor++;
      }

   }


   /**
    * Returns the widest line in pixels, adding each glyph's high-nibble advance plus letterSpacing
    * and dropping one trailing letterSpacing. Two glyphs of width 5 with spacing 1 give 11, and an
    * empty range gives -letterSpacing.
    */
   private int measureWidth(byte[] text, int start, int end)
   {
      int currentWidth = 0;
      int maxWidth = 0;
      lineNumber = 1;

      for(cursor = start; cursor < end; ++cursor)
      {
         int currentChar;
         if((currentChar = text[cursor] & 255) != 92 && currentChar != 12)
         {
            if(currentChar == 10)
            {
               if(currentWidth > maxWidth)
                  maxWidth = currentWidth;

               currentWidth = 0;
               ++lineNumber;
            } else
            {
               byte mappedChar = charMap[currentChar];
               currentWidth += ((pixelData[glyphOffsets[mappedChar]] & 240) >> 4) + letterSpacing;
            }
         } else
         {
            // A backslash or form feed and the palette digit after it take no width.
            ++cursor;
         }
      }

      if(currentWidth > maxWidth)
         maxWidth = currentWidth;

      return maxWidth - letterSpacing;
   }
   /**
    * Align bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically and 32
    * bottom-aligns, each relative to (x, y).
    */
   private void drawLine(byte[] text, int x, int y, int start, int end, int align)
   {
      int drawX = x;
      int drawY = y;

      // If alignment or highlight requires width, measure the line
      int lineWidth = 0;
      // 9 is 1|8, so the line is measured only when a horizontal alignment or the highlight needs
      // its width.
      if ((align & 9) != 0 || highlight)
      {
         lineWidth = measureWidth(text, start, end);

         // Horizontal centre
         if ((align & 1) != 0)
            drawX -= lineWidth >> 1;

         // Right align
         if ((align & 8) != 0)
            drawX -= lineWidth;
      }

      // Bottom align
      if ((align & 32) != 0)
         drawY -= lineHeight;

      // Vertical centre
      if ((align & 2) != 0)
         drawY -= lineHeight >> 1;

      if (highlight)
      {
         graphics.setColor(-16776961);
         // The box starts one pixel up and left of the text.
         graphics.fillRect(drawX - 1, drawY - 1, lineWidth + 1, lineHeight);
         highlight = false;
      }

      // Loop through each char
      for (position = start; position < end; ++position)
      {
         int currentChar = text[position] & 255;

         // '\\' (92) or form feed (12) is followed by a palette digit
         if (currentChar != 92 && currentChar != 12)
         {
            // Map char to font index
            byte charIndex = charMap[currentChar];

            // Offset of glyph data
            int glyphOffset = glyphOffsets[charIndex];

            // Character width/spacing in pixels
            int charWidth = (pixelData[glyphOffset] & 0xF0) >> 4;

            // Vertical offset, bit 3 is its sign
            int cellHeight = pixelData[glyphOffset] & 7;

            // Bits 0-2 are the vertical offset of the glyph and bit 3 makes it negative.
            if ((pixelData[glyphOffset] & 8) != 0)
               cellHeight = -cellHeight;

            ++glyphOffset;

            // Number of rectangles drawn in each palette colour
            for (int i = 0; i < columns; i += 2)
            {
               // Rectangle counts per palette colour, two per byte. rectCounts holds 16, enough
               // for at most 15 columns.
               rectCounts[i] = (byte) ((pixelData[glyphOffset] & 0xF0) >> 4);
               rectCounts[i + 1] = (byte)(pixelData[glyphOffset++] & 0xF);
            }

            // Each colour's rectangles follow in colour order, so the byte cursor must advance
            // exactly as loadFontBlob assumed.
            for (int i = 0; i < columns; i++)
            {
               // Each 4444 nibble is moved to the top of an 8-bit channel and alpha is dropped:
               // 0xF8C4 gives red 0x80, green 0xC0, blue 0x40.
               int red = (palettes[currentPalette][i] & 0xF00) >> 4;
               int green = palettes[currentPalette][i] & 0xF0;
               int blue = (palettes[currentPalette][i] & 0xF) << 4;
               graphics.setColor(red, green, blue);
               for (columnIndex = 0; columnIndex < rectCounts[i]; columnIndex++)
               {
                  // Draw rect for each char
                  int rX = (pixelData[glyphOffset] & 0xF0) >> 4;
                  int rY = pixelData[glyphOffset++] & 0xF;
                  int rW = (pixelData[glyphOffset] & 0xF0) >> 4;
                  int rH = pixelData[glyphOffset++] & 0xF;
                  graphics.fillRect(drawX + rX, drawY + rY + cellHeight, rW, rH);
               }
            }
            drawX += charWidth + letterSpacing;
         } else
         {
            ++position;
            // The following byte is read as a digit character, so '2' selects palette 2;
            // setPalette ignores indices from paletteCount up.
            setPalette((text[position] & 0xff) - 48);
         }
      }
   }

   public final void drawText(byte[] text, int x, int y, int align)
   {
      this.drawLine(text, x, y, 0, text.length, align);
   }

   /**
    * Runs the same line breaking as drawWrappedText without drawing and returns the block height.
    * For 3 lines with lineHeight 10 and spacing 2 that is 3*12-2 = 34.
    */
   public final int measureWrappedHeight(byte[] text, int maxWidth)
   {
      int nextX = 0;
      int breakIndex = -1;
      int lineCount = 0;
      int i = 0;

      int currentChar;
      byte mappedChar;
      int glyphOffset;
      while(i < text.length)
      {
         // skip the escape character itself
         if((currentChar = text[i] & 255) == 92)
         {
            ++i;
            continue;
         }

         // Remembers the last space or newline seen while the line still had room, as the place to
         // break.
         if(nextX < maxWidth && (currentChar == 32 || currentChar == 10))
         {
            breakIndex = i;
         }

         if(nextX >= maxWidth || currentChar == 10)
         {
            nextX = 0;
            ++lineCount;
            // With no break point the line is cut at the current character, splitting the word.
            if(breakIndex == -1)
            {
               breakIndex = i;
            }

            // Scanning restarts at the break, so the space or newline there is measured on the new
            // line.
            i = breakIndex;
            breakIndex = -1;
         }

         mappedChar = charMap[currentChar];
         glyphOffset = glyphOffsets[mappedChar];
         nextX += ((pixelData[glyphOffset] & 240) >> 4) + letterSpacing;
         ++i;
      }

      return (lineCount + 1) * (lineHeight + spacing) - spacing;
   }

   /**
    * Draws each line as the break logic closes it, and the rest after the loop. It returns the
    * height from measureWrappedHeight, which was computed first so that vertical centring can
    * shift the start.
    */
   public final int drawWrappedText(byte[] text, int x, int y, int maxWidth, int align)
   {
      int lineStartX = x;
      int currentY = y;
      int startIndex = 0;
      int currentX = 0;
      int breakIndex = -1;
      int totalHeight = measureWrappedHeight(text, maxWidth);
      if((align & 2) != 0)
      {
         currentY -= totalHeight >> 1;
      }

      int currentChar;
      byte mappedChar;
      int charOffset;

      int i = 0;
      while(i < text.length)
      {
         // skip the escape character itself
         if((currentChar = text[i] & 255) == 92)
         {
            ++i;
            continue;
         }

         if(currentX < maxWidth && (currentChar == 32 || currentChar == 10))
         {
            breakIndex = i;
         }

         if(currentX >= maxWidth || currentChar == 10)
         {
            currentX = 0;
            if(breakIndex == -1)
               breakIndex = i;

            // Draws from the line start up to, but not including, the break character.
            drawLine(text, lineStartX, currentY, startIndex, breakIndex, align & anchorMask);
            i = breakIndex;
            breakIndex = -1;
            // The next line starts after the break character.
            startIndex = i + 1;
            currentY += lineHeight + spacing;
         }

         mappedChar = charMap[currentChar];
         charOffset = glyphOffsets[mappedChar];
         currentX += ((pixelData[charOffset] & 240) >> 4) + letterSpacing;
         ++i;
      }

      drawLine(text, lineStartX, currentY, startIndex, text.length, align & anchorMask);
      return totalHeight;
   }

   /**
    * Measures the bytes returned by SoundArchive.getBankEntry as text.
    */
   public final int measureResource(int resourceId)
   {
      byte[] resourceData = SoundArchive.getBankEntry(resourceId);
      return this.measureWidth(resourceData, 0, resourceData.length);
   }

   /**
    * getBytes uses the platform default encoding, and each resulting byte is looked up in charMap.
    */
   public final void drawString(String text, int x, int y, int align)
   {
      this.drawText(text.getBytes(), x, y, align);
   }

   public final int drawWrappedString(String text, int x, int y, int maxWidth, int align)
   {
      return this.drawWrappedText(text.getBytes(), x, y, maxWidth, align);
   }

   public final int getStringWidth(String text)
   {
      byte[] textBytes = text.getBytes();
      return this.measureWidth(textBytes, 0, textBytes.length);
   }

   /**
    * The frame is current/total of the sequence length, computed in integers.
    */
   public final void drawProgress(int sequence, int dstX, int dstY, int current, int total, int alignment)
   {
      // pick the frame proportional to current / total
      int frameCount = this.getSequenceLength(sequence);
      int frame;
      // 8 frames with current 3 and total 4 give frame 6. Results past the end clamp to the
      // last frame, and total 0 throws.
      if((frame = frameCount * current / total) > frameCount - 1)
      {
         frame = frameCount - 1;
      }

      this.drawFrame(sequence, frame, dstX, dstY);
   }

   /**
    * An index from paletteCount up leaves the palette unchanged.
    */
   private void setPalette(int index)
   {
      if(index < paletteCount)
      {
         currentPalette = index;
      }

   }
}
