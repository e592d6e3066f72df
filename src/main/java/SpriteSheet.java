/*
 * Draws sprite frames built from rectangles cut out of one sheet image, described by a binary
 * layout read in load. Each frame is a list of parts that name a region, an orientation mode and
 * an offset. paintFrame turns that list into clipped drawRegion calls, mirrored on request.
 * Sequences list (frame, duration) pairs, read through getFrameId and getFrameDuration. The sheet
 * can instead be a recoloured copy of a PNG: loadRecoloredImage swaps palette entries and re-signs
 * the palette chunk with the CRC-32 from buildCrcTable and computeCrc.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   Image sheet = null;
   short[] regionData = null;
   /**
    * Per frame, a flat run of parts, 4 shorts each: region index, orientation mode, dx, dy.
    */
   short[][] frameParts = null;
   /**
    * Per sequence, a flat run of (frame id, duration) pairs; sequenceLengths holds the pair count.
    */
   short[][] sequenceFrames = null;
   short[] sequenceLengths = null;
   short[][] partOffsets = null;
   short[][] altPartRects = null;
   int[][] frameTints = null;
   private static int[] crcTable = buildCrcTable();
   /**
    * Two rows of replacement colours; the palette argument of load picks a row, and the two
    * entries replace the two matched colours.
    */
   private int[][] palettes = new int[][]{{16748181, 12545394}, {10420110, 7978861}};

   /**
    * Reads the big-endian .bin layout: 2 skipped bytes, then regions of 4 shorts each (x, y, w,
    * h). Next come frames, each with 4 signed bytes, a flag with 4 optional shorts, and parts of 4
    * shorts each. Last come entries, each with a flag and 4 optional ints, then (frame, duration)
    * pairs.
    */
   public void load(Image image, String name, byte palette) throws Exception {
      // -1 uses the given image; any other value loads name.png from resources and recolours it
      // with that palette row.
      if (palette == -1) {
         this.sheet = image;
      } else {
         this.sheet = this.loadRecoloredImage("/" + name + ".png", palette);
      }

      int offset = 0;
      InputStream input = this.getClass().getResourceAsStream("/" + name + ".bin");
      DataInputStream stream = new DataInputStream(input);
      // DataInputStream reads big-endian values, so the .bin must be written high byte first.
      stream.skip(2L);
      offset += 2;
      short regionCount = stream.readShort();
      offset += 2;
      this.regionData = new short[regionCount * 4];

      short value;
      for(int i = 0; i < regionCount * 4; ++i) {
         value = stream.readShort();
         this.regionData[i] = value;
      }

      offset += regionCount * 4 * 2;
      short frameCount = stream.readShort();
      offset += 2;
      this.partOffsets = new short[frameCount][4];
      this.altPartRects = new short[frameCount][4];
      this.frameParts = new short[frameCount][];

      for(int frame = 0; frame < frameCount; ++frame) {
         for(int k = 0; k < 4; ++k) {
            // readByte is signed, so these offsets range from -128 to 127.
            value = stream.readByte();
            this.partOffsets[frame][k] = value;
         }

         offset += 4;
         byte hasRect = stream.readByte();
         ++offset;
         // Frames without the flag keep an all-zero rectangle; tints likewise stay zero when their
         // flag is absent.
         if (hasRect == 1) {
            for(int k = 0; k < 4; ++k) {
               value = stream.readShort();
               this.altPartRects[frame][k] = value;
            }

            offset += 8;
         }

         short partCount = stream.readShort();
         offset += 2;
         this.frameParts[frame] = new short[partCount * 4];

         for(int k = 0; k < partCount * 4; ++k) {
            value = stream.readShort();
            this.frameParts[frame][k] = value;
         }

         offset += partCount * 4 * 2;
      }

      short entryCount = stream.readShort();
      this.frameTints = new int[entryCount][4];
      this.sequenceFrames = new short[entryCount][];
      this.sequenceLengths = new short[entryCount];
      offset += 2;

      for(int entry = 0; entry < entryCount; ++entry) {
         byte hasTint = stream.readByte();
         ++offset;
         if (hasTint == 1) {
            for(int k = 0; k < 4; ++k) {
               int tint = stream.readInt();
               this.frameTints[entry][k] = tint;
            }

            offset += 4 * 4;
         }

         short offsetCount = stream.readShort();
         this.sequenceLengths[entry] = offsetCount;
         offset += 2;
         this.sequenceFrames[entry] = new short[offsetCount * 2];

         for(int k = 0; k < offsetCount * 2; ++k) {
            value = stream.readShort();
            this.sequenceFrames[entry][k] = value;
         }

         offset += offsetCount * 2 * 2;
      }

      stream.close();
   }

   public int getFrameDuration(int sequence, int index) {
      // Returns -1 when either the sequence or the index is out of range.
      return sequence >= 0 && sequence < this.sequenceLengths.length ? (index >= 0 && index < this.sequenceLengths[sequence] ? this.sequenceFrames[sequence][index * 2 + 1] : -1) : -1;
   }

   /**
    * Reads the even slot of the pair; like getFrameDuration, it returns -1 for an out-of-range
    * sequence or index.
    */
   public int getFrameId(int sequence, int index) {
      return sequence >= 0 && sequence < this.sequenceLengths.length ? (index >= 0 && index < this.sequenceLengths[sequence] ? this.sequenceFrames[sequence][index * 2] : -1) : -1;
   }

   /**
    * Each part is drawn at (x + dx, y + dy). mirrorX or mirrorY negate the offset and flip the
    * part, and mode 1, 2 or 3 flips it further.
    */
   public void paintFrame(Graphics graphics, int x, int y, int frame, boolean mirrorX, boolean mirrorY) {
      if (frame < 0 || frame >= this.frameParts.length) {
         System.out.println(" frameIndex error");
         return;
      }

      short[] parts = this.frameParts[frame];

      for(int p = 0; p < parts.length; p += 4) {
         int region = parts[p];
         int dx = parts[p + 2];
         int dy = parts[p + 3];
         int srcX = this.regionData[region * 4];
         int srcY = this.regionData[region * 4 + 1];
         int width = this.regionData[region * 4 + 2];
         int height = this.regionData[region * 4 + 3];
         boolean flipX = mirrorX;
         boolean flipY = mirrorY;
         // Mirroring negates the offset, and subtracting the width below lands the far edge on it.
         // For example, dx 10, width 20 and mirrorX give x-30 to x-10, the mirror image of x+10 to
         // x+30.
         int drawX = x + (flipX ? -dx : dx);
         int drawY = y + (flipY ? -dy : dy);
         int transform = 0;
         if (parts[p + 1] == 1) {
            flipX = !flipX;
         }

         if (parts[p + 1] == 2) {
            flipY = !flipY;
         }

         if (parts[p + 1] == 3) {
            flipX = !flipX;
            flipY = !flipY;
         }

         // Transform 5 is TRANS_ROT90; the rotated part is height wide, so it is shifted left by
         // that amount.
         if (parts[p + 1] == 4) {
            transform = 5;
            drawX -= height;
         }

         // MIDP transforms: 3 is TRANS_ROT180 (both flips), 2 is TRANS_MIRROR (horizontal) and 1
         // is TRANS_MIRROR_ROT180 (vertical). Any flip here replaces a mode-4 rotation.
         if (flipX && flipY) {
            transform = 3;
            drawX -= width;
            drawY -= height;
         } else if (flipX) {
            transform = 2;
            drawX -= width;
         } else if (flipY) {
            transform = 1;
            drawY -= height;
         }

         // The clip matches the drawn size, with width and height swapped for the rotation.
         graphics.setClip(drawX, drawY, transform == 5 ? height : width, transform == 5 ? width : height);
         graphics.drawRegion(this.sheet, srcX, srcY, width, height, transform, drawX, drawY, 20);
      }

   }

   /**
    * Builds the 256-entry table for a byte-at-a-time CRC-32; each entry is its index passed
    * through eight shift-and-xor rounds.
    */
   private static int[] buildCrcTable() {
      int[] table = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int bit = 0; bit < 8; ++bit) {
            if ((c & 1) == 0) {
               c >>>= 1;
            } else {
               c = -306674912 ^ c >>> 1;
            }
         }

         table[n] = c;
      }

      return table;
   }

   // Swaps two key colours in the PNG palette chunk and rewrites that chunk's CRC.
   private Image loadRecoloredImage(String path, int palette) {
      byte[] data = this.readResource(path);
      // Following the PNG layout, this assumes the palette chunk directly follows the 13-byte
      // header chunk. The low byte of its length is then at byte 36, and its entries start at byte
      // 41, after the 4-byte type.
      int pos = 41;
      int paletteLength = data[36];
      int chunkStart = 0;

      for(int i = 0; i < paletteLength; i += 3) {
         if (data[pos] == -114 && data[pos + 1] == -105 && data[pos + 2] == -1) {
            data[pos] = (byte)(this.palettes[palette][0] >> 16 & 255);
            data[pos + 1] = (byte)(this.palettes[palette][0] >> 8 & 255);
            data[pos + 2] = (byte)(this.palettes[palette][0] & 255);
         }

         if (data[pos] == 109 && data[pos + 1] == 115 && data[pos + 2] == -65) {
            data[pos] = (byte)(this.palettes[palette][1] >> 16 & 255);
            data[pos + 1] = (byte)(this.palettes[palette][1] >> 8 & 255);
            data[pos + 2] = (byte)(this.palettes[palette][1] & 255);
         }

         pos += 3;
      }

      // chunkStart works back to the chunk type, which is always byte 37, and the CRC covers type
      // plus data. For example, a 48-byte palette leaves pos at 89, so the CRC is taken over 52
      // bytes from 37 and written at 89.
      chunkStart = pos - (paletteLength + 4);
      writeBigEndianInt(data, chunkStart + (paletteLength + 4), computeCrc(data, chunkStart, paletteLength + 4));
      return Image.createImage(data, 0, data.length);
   }

   /**
    * Takes what a single read returns, at most 10240 bytes; any exception, including a negative
    * count from read, yields null.
    */
   public byte[] readResource(String path) {
      byte[] result = null;

      try {
         try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            byte[] buffer = new byte[10240];
            int read = stream.read(buffer);
            result = new byte[read];
            System.arraycopy(buffer, 0, result, 0, read);
            stream.close();
            System.gc();
         } catch (Exception ex) {
            System.out.println("ERROR: " + ex);
            return result;
         }
      } catch (Exception ex) {
         return result;
      }

      return result;
   }

   /**
    * Writes the value high byte first, as PNG requires.
    */
   private static void writeBigEndianInt(byte[] data, int pos, int value) {
      data[pos + 3] = (byte)(value & 255);
      value >>>= 8;
      data[pos + 2] = (byte)(value & 255);
      value >>>= 8;
      data[pos + 1] = (byte)(value & 255);
      value >>>= 8;
      data[pos] = (byte)value;
   }

   // CRC-32 over length bytes of data starting at start.
   private static int computeCrc(byte[] data, int start, int length) {
      int current;
      int crc;
      // Starts from all ones and folds in one byte per step through the table; the result is
      // inverted at the end.
      for(crc = -1; length-- > 0; crc = crcTable[(crc ^ current) & 255] ^ crc >>> 8) {
         current = data[start++] & 255;
      }

      crc = ~crc;
      return crc;
   }
}
