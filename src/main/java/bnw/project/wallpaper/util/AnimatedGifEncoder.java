/*
 * Encodes a series of Bitmaps as a GIF89a stream. start writes the signature. The first addFrame
 * writes the screen size, a global table of 216 colours padded to 256 entries and, when repeat is
 * 0 or more, a NETSCAPE2.0 loop block. Each frame then gets a control block with the delay, an
 * image descriptor covering the whole screen and its LZW data, and finish writes the trailer. The
 * size comes from setSize or from the first frame, and later frames of another size are scaled to
 * it.
 */
package bnw.project.wallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes Bitmaps as an animated GIF89a: start, then addFrame for each frame, then finish. Colours
 * are quantised to a fixed 6x6x6 palette and each frame is LZW-compressed.
 */
public class AnimatedGifEncoder {
	private int width, height;
	private int delay; // between frames, in hundredths of a second
	private int repeat = -1; // -1 plays once, 0 loops forever
	private OutputStream out;
	private boolean started, firstFrame;

	public void setFrameRate(float fps) {
		// Rounded to hundredths: 15 fps gives round(6.67) = 7, that is 70 ms; an fps of 0 or less
		// keeps the old delay.
		if (fps > 0) delay = Math.round(100f / fps);
	}

	public void setRepeat(int iter) {
		repeat = iter;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public boolean start(OutputStream os) {
		out = os;
		try {
			writeString("GIF89a");
			started = firstFrame = true;
		} catch (IOException e) {
			started = false;
		}
		return started;
	}

	public boolean addFrame(Bitmap im) {
		if (!started || im == null) return false;
		try {
			// setSize only has effect before the first frame; while width is 0, the first frame's
			// size is used.
			if (width == 0) setSize(im.getWidth(), im.getHeight());
			if (firstFrame) {
				writeShort(width);
				writeShort(height);
				out.write(0x80 | 0x70 | 7); // global colour table of 256 entries, 8 bit colour
				// Background colour index 0 and no pixel aspect ratio.
				out.write(0);
				out.write(0);
				writePalette();
				if (repeat >= 0) {
					out.write(new byte[] { 0x21, (byte) 0xff, 11 });
					writeString("NETSCAPE2.0");
					out.write(new byte[] { 3, 1 });
					writeShort(repeat);
					out.write(0);
				}
				firstFrame = false;
			}
			// Graphic control extension with no disposal or transparency flags, then the delay,
			// transparent index 0 and the block terminator.
			out.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
			writeShort(delay);
			out.write(new byte[] { 0, 0 });
			// Image descriptor at 0,0 spanning the screen, with no local colour table and no
			// interlace.
			out.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			out.write(0);
			writeLzw(indexedPixels(im));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (!started) return false;
		started = false;
		try {
			out.write(0x3b);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Entry r*36 + g*6 + b holds the levels 0, 51 ... 255; the rest stay black. */
	private void writePalette() throws IOException {
		byte[] table = new byte[256 * 3];
		for (int i = 0; i < 216; i++) {
			// Index i splits as r = i/36, g = i/6%6, b = i%6; i = 100 gives 2, 4, 4 and the colour
			// 102, 204, 204.
			table[i * 3] = (byte) (i / 36 * 51);
			table[i * 3 + 1] = (byte) (i / 6 % 6 * 51);
			table[i * 3 + 2] = (byte) (i % 6 * 51);
		}
		out.write(table);
	}

	private byte[] indexedPixels(Bitmap im) {
		Bitmap frame = im;
		if (im.getWidth() != width || im.getHeight() != height) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(frame).drawBitmap(im, null, new Rect(0, 0, width, height), null);
		}
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Each channel is rounded to the nearest of six levels, and alpha is ignored. A
			// channel of 200 gives (200+25)/51 = 4, that is 204, and the three levels form the
			// palette index.
			int r = ((p >> 16 & 0xff) + 25) / 51, g = ((p >> 8 & 0xff) + 25) / 51, b = ((p & 0xff) + 25) / 51;
			indexed[i] = (byte) (r * 36 + g * 6 + b);
		}
		// Only the scaled copy is recycled; the caller's bitmap is left alone.
		if (frame != im) frame.recycle();
		return indexed;
	}

	// LZW as GIF wants it: 8 bit codes grow from 9 bits up to 12, a clear code resets the table
	private int bitBuffer, bitCount, codeSize;
	private final byte[] block = new byte[255];
	private int blockLength;

	private void writeLzw(byte[] data) throws IOException {
		final int clear = 256, end = 257;
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		// Minimum code size 8, so 256 is the clear code and 257 the end code.
		out.write(8);
		bitBuffer = bitCount = blockLength = 0;
		codeSize = 9;
		int next = 258;
		writeCode(clear);
		// Needs a frame of at least one pixel.
		int prefix = data[0] & 0xff;
		for (int i = 1; i < data.length; i++) {
			int c = data[i] & 0xff;
			// The key packs the prefix code and the next byte: 258<<8|5 gives 66053.
			Integer known = table.get(prefix << 8 | c);
			if (known != null) {
				prefix = known;
				continue;
			}
			writeCode(prefix);
			if (next < 4096) {
				table.put(prefix << 8 | c, next++);
				// With codeSize 9, assigning code 512 makes next 513, and codes grow to 10 bits.
				if (next > (1 << codeSize) && codeSize < 12) codeSize++;
			} else {
				// Once all 4096 codes are used, a clear code at the current width resets the
				// table.
				writeCode(clear);
				table.clear();
				next = 258;
				codeSize = 9;
			}
			prefix = c;
		}
		writeCode(prefix);
		writeCode(end);
		// Leftover bits are padded with zeros to a whole byte.
		if (bitCount > 0) writeByte(bitBuffer & 0xff);
		flushBlock();
		// A zero-length block ends the image data.
		out.write(0);
	}

	private void writeCode(int code) throws IOException {
		// Codes are packed least significant bit first.
		bitBuffer |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8) {
			writeByte(bitBuffer & 0xff);
			bitBuffer >>= 8;
			bitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockLength++] = (byte) b;
		// GIF data sub-blocks hold at most 255 bytes, each preceded by its length.
		if (blockLength == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		if (blockLength > 0) {
			out.write(blockLength);
			out.write(block, 0, blockLength);
			blockLength = 0;
		}
	}

	/**
	 * Little-endian, as GIF stores every 16 bit value.
	 */
	private void writeShort(int v) throws IOException {
		out.write(v & 0xff);
		out.write(v >> 8 & 0xff);
	}

	private void writeString(String s) throws IOException {
		out.write(s.getBytes("US-ASCII"));
	}
}
