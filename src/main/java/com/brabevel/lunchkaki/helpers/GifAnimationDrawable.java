/*
 * Reads a whole GIF stream into memory, walks its blocks once and adds each image as a full-canvas
 * frame. The constructor keeps one canvas array across images: each image paints its
 * non-transparent pixels onto it, is copied into a bitmap, and is then disposed as its control
 * block asks before the next image. mData and mPos are the shared read cursor for u8, u16, colors,
 * blocks and lzw, and they are only valid during construction. Short or malformed input throws
 * IOException.
 */
package com.brabevel.lunchkaki.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The frames of a GIF (decoded here: LZW, global/local colour tables, transparency, disposal), each shown for its delay.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	private byte[] mData;
	private int mPos;

	public GifAnimationDrawable(File file) throws IOException {
		this(new FileInputStream(file));
	}

	public GifAnimationDrawable(InputStream in) throws IOException {
		this(in, false);
	}

	/** circle: each frame is cut to the largest centred circle. */
	protected GifAnimationDrawable(InputStream in, boolean circle) throws IOException {
		// The finally block closes the stream even when reading fails.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		} finally {
			in.close();
		}
		mData = out.toByteArray();
		// The 13-byte minimum covers the 6-byte signature and version plus the 7-byte screen
		// descriptor.
		if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F') throw new IOException("Not a GIF");
		mPos = 6;
		int width = u16(), height = u16(), flags = u8();
		// Skips the background colour index and the aspect-ratio byte.
		mPos += 2;
		// The table has 2 << (flags & 7) entries: low bits 7 give 256 and 0 gives 2. colors always
		// allocates 256 slots, so any index byte stays in bounds.
		int[] globalColors = (flags & 0x80) != 0 ? colors(2 << (flags & 7)) : null;
		int[] pixels = new int[width * height];
		int delay = 0, transparent = -1, disposal = 0;
		for (int block; (block = u8()) != 0x3B; ) {
			// The label byte is consumed by this test, so for other extensions the next branch
			// starts right at their sub-blocks; the delay is in hundredths of a second, and 5
			// becomes 50 ms.
			if (block == 0x21 && u8() == 0xF9) {
				u8();
				int packed = u8();
				delay = u16() * 10;
				int index = u8();
				transparent = (packed & 1) != 0 ? index : -1;
				disposal = (packed >> 2) & 7;
				// The four fields were read by hand above; this call only consumes the zero
				// terminator.
				blocks();
			} else if (block == 0x21) {
				blocks();
			} else if (block == 0x2C) {
				int x0 = u16(), y0 = u16(), w = u16(), h = u16(), f = u8();
				int[] colors = (f & 0x80) != 0 ? colors(2 << (f & 7)) : globalColors;
				byte[] indexes = lzw(w * h);
				// Disposal 3 needs the canvas as it was before this image, so it is copied before
				// drawing.
				int[] previous = disposal == 3 ? pixels.clone() : null;
				int pass = 0, line = 0;
				for (int row = 0, k = 0; row < h; row++) {
					int y = row;
					// Interlaced rows arrive in four passes; for h = 10 the rows are filled in the
					// order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
					if ((f & 0x40) != 0) {
						y = line;
						line += pass == 0 ? 8 : 16 >> pass;
						while (line >= h && pass < 3) line = 4 >> pass++;
					}
					for (int x = 0; x < w; x++, k++) {
						int index = indexes[k] & 0xFF;
						if (index != transparent && x0 + x < width && y0 + y < height) pixels[(y0 + y) * width + x0 + x] = colors[index];
					}
				}
				// The bitmap holds its own pixel copy, so later edits to pixels leave earlier
				// frames unchanged.
				Bitmap frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
				// A delay under 20 ms, including 0 when no control block came first, is shown for
				// 100 ms.
				addFrame(new BitmapDrawable(Resources.getSystem(), circle ? circle(frame) : frame), delay < 20 ? 100 : delay);
				if (disposal == 2) {
					for (int y = y0; y < Math.min(y0 + h, height); y++)
						for (int x = x0; x < Math.min(x0 + w, width); x++) pixels[y * width + x] = 0;
				} else if (disposal == 3) {
					pixels = previous;
				}
				// Resetting here makes each control block apply only to the image that follows it.
				delay = 0;
				transparent = -1;
				disposal = 0;
			} else {
				throw new IOException("Bad GIF block " + block);
			}
		}
		mData = null;
	}

	private int u8() throws IOException {
		if (mPos >= mData.length) throw new IOException("Truncated GIF");
		return mData[mPos++] & 0xFF;
	}

	private int u16() throws IOException {
		// Little-endian: the bytes 0x40 0x01 give 320.
		return u8() | u8() << 8;
	}

	private int[] colors(int count) throws IOException {
		int[] colors = new int[256];
		for (int i = 0; i < count; i++) colors[i] = 0xFF000000 | u8() << 16 | u8() << 8 | u8();
		return colors;
	}

	/** The data sub-blocks that follow, joined. */
	private byte[] blocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each sub-block is a length byte followed by that many bytes; a zero length ends the
		// chain.
		for (int n; (n = u8()) > 0; mPos += n) {
			if (mPos + n > mData.length) throw new IOException("Truncated GIF");
			out.write(mData, mPos, n);
		}
		return out.toByteArray();
	}

	/** LZW-decodes the image data into count colour indexes. */
	private byte[] lzw(int count) throws IOException {
		int minSize = u8();
		byte[] data = blocks(), out = new byte[count], stack = new byte[4097], suffix = new byte[4096];
		int[] prefix = new int[4096];
		// With minSize 8, the clear code is 256, the end code is 257, the first new code is 258,
		// and codes start 9 bits wide.
		int clear = 1 << minSize, size = minSize + 1, next = clear + 2, previous = -1, first = 0, bit = 0, n = 0;
		for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
		while (n < count && bit + size <= data.length * 8) {
			int code = 0;
			// Codes are packed least-significant bit first.
			for (int i = 0; i < size; i++, bit++) code |= (data[bit >> 3] >> (bit & 7) & 1) << i;
			if (code == clear) {
				size = minSize + 1;
				next = clear + 2;
				previous = -1;
				continue;
			}
			if (code == clear + 1) break;
			if (previous == -1) {
				out[n++] = suffix[code];
				previous = first = code;
				continue;
			}
			int sp = 0, c = code;
			// The code is not in the table yet, so it stands for the previous string plus that
			// string's own first index.
			if (code >= next) {
				stack[sp++] = (byte) first;
				c = previous;
			}
			// Walking the prefix chain yields indexes last-first; the stack reverses them back
			// into order.
			while (c >= clear) {
				stack[sp++] = suffix[c];
				c = prefix[c];
			}
			first = suffix[c] & 0xFF;
			stack[sp++] = (byte) first;
			if (next < 4096) {
				prefix[next] = previous;
				suffix[next++] = (byte) first;
				// Code width grows once next reaches 2^size, up to 12 bits; after 4096 entries the
				// table stops growing until a clear code.
				if (next == 1 << size && size < 12) size++;
			}
			while (sp > 0 && n < count) out[n++] = stack[--sp];
			previous = code;
		}
		return out;
	}

	private static Bitmap circle(Bitmap frame) {
		Bitmap out = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(frame, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(out).drawCircle(frame.getWidth() / 2f, frame.getHeight() / 2f, Math.min(frame.getWidth(), frame.getHeight()) / 2f, paint);
		return out;
	}
}
