/*
 * Reads the whole stream into a little-endian buffer and checks the 128-byte header. It then
 * either decodes 4x4 compressed blocks or unpacks uncompressed pixels by their channel masks into
 * packed ARGB ints for an ARGB_8888 Bitmap. Header fields are read by absolute offset, while pixel
 * data is read through the buffer's position, starting at offset 128. Each block decode consumes
 * exactly its block's bytes, so blocks must be decoded in file order.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DirectDraw Surface decoder: the first mipmap level of DXT1, DXT3 and DXT5 files and of
 * uncompressed files with RGB(A) bit masks (16, 24 or 32 bits per pixel).
 */
public class DDSLoader
	{
	private static final int MAGIC = 0x20534444; // "DDS "
	private static final int DDPF_ALPHAPIXELS = 0x1;
	private static final int DDPF_FOURCC = 0x4;
	private static final int DDPF_RGB = 0x40;
	/**
	 * The 4-byte magic plus the 124-byte header; pixel data starts here.
	 */
	private static final int HEADER_SIZE = 128;

	/**
	 * @return null for a file that is not a DDS or is of an unsupported kind
	 */
	public Bitmap loadFromStream(InputStream is) throws IOException
		{
		// Reading everything first lets header fields be fetched by absolute offset; DDS fields
		// are little-endian.
		ByteBuffer b = ByteBuffer.wrap(_readAll(is)).order(ByteOrder.LITTLE_ENDIAN);
		if (b.limit() < HEADER_SIZE || b.getInt(0) != MAGIC)
			return null;
		// Offsets count from the start of the file, magic included; height comes before width in
		// this header.
		int height = b.getInt(12), width = b.getInt(16);
		int pfFlags = b.getInt(80), fourCC = b.getInt(84), bitCount = b.getInt(88);
		if (width <= 0 || height <= 0)
			return null;

		int[] pixels = new int[width * height];
		b.position(HEADER_SIZE);
		if ((pfFlags & DDPF_FOURCC) != 0)
			{
			// The FourCC is four characters stored first character lowest, so it is rebuilt low
			// byte first.
			String format = new String(new char[]{(char) (fourCC & 0xFF), (char) (fourCC >> 8 & 0xFF), (char) (fourCC >> 16 & 0xFF), (char) (fourCC >>> 24)});
			int kind = format.equals("DXT1") ? 1 : format.equals("DXT3") ? 3 : format.equals("DXT5") ? 5 : 0;
			if (kind == 0)
				return null;
			// Blocks are read in row order. At edges that are not a multiple of 4, a whole block
			// is still read and _decodeBlock drops the pixels outside the image.
			for (int by = 0; by < height; by += 4)
				for (int bx = 0; bx < width; bx += 4)
					_decodeBlock(b, kind, pixels, width, height, bx, by);
			}
		else if ((pfFlags & DDPF_RGB) != 0 && (bitCount == 16 || bitCount == 24 || bitCount == 32))
			{
			// Red, green, blue and alpha masks; the alpha mask is used only with the alpha-pixels
			// flag, and otherwise 0 makes every pixel opaque.
			int[] masks = {b.getInt(92), b.getInt(96), b.getInt(100), (pfFlags & DDPF_ALPHAPIXELS) != 0 ? b.getInt(104) : 0};
			int bytesPerPixel = bitCount / 8;
			for (int i = 0; i < pixels.length; i++)
				{
				int v = 0;
				for (int k = 0; k < bytesPerPixel; k++)
					v |= (b.get() & 0xFF) << (8 * k);
				int a = masks[3] != 0 ? _channel(v, masks[3]) : 0xFF;
				pixels[i] = a << 24 | _channel(v, masks[0]) << 16 | _channel(v, masks[1]) << 8 | _channel(v, masks[2]);
				}
			}
		else
			return null;

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}

	private static int _channel(int value, int mask)
		{
		if (mask == 0)
			return 0;
		// Scales the masked field to 0..255: mask 0xF800 gives shift 11 and max 31, so field 31
		// becomes 255 and 16 becomes 131.
		int shift = Integer.numberOfTrailingZeros(mask);
		// Long arithmetic keeps a mask with the top bit set, such as 0xFF000000, from turning
		// negative.
		long max = (mask & 0xFFFFFFFFL) >>> shift;
		return (int) ((((value & mask) & 0xFFFFFFFFL) >>> shift) * 255 / max);
		}

	private static void _decodeBlock(ByteBuffer b, int kind, int[] pixels, int width, int height, int bx, int by)
		{
		int[] alpha = new int[16];
		// DXT3 alpha is 64 bits at 4 bits per pixel, scaled by 17 so 15 maps to 255.
		if (kind == 3)
			{
			long bits = b.getLong();
			for (int i = 0; i < 16; i++)
				alpha[i] = (int) (bits >>> (4 * i) & 0xF) * 17;
			}
		else if (kind == 5)
			{
			// DXT5 alpha is two endpoint bytes, then 48 bits of 3-bit indices into an 8-entry
			// table.
			int a0 = b.get() & 0xFF, a1 = b.get() & 0xFF;
			long bits = 0;
			for (int k = 0; k < 6; k++)
				bits |= (long) (b.get() & 0xFF) << (8 * k);
			int[] table = {a0, a1, 0, 0, 0, 0, 0, 255};
			// With a0 > a1 the six inner entries are interpolated in sevenths; otherwise four are
			// interpolated in fifths and the last two stay 0 and 255. Example: a0 200, a1 60 gives
			// table[2] = (6*200 + 60)/7 = 180.
			for (int i = 2; i < 8; i++)
				if (a0 > a1)
					table[i] = ((8 - i) * a0 + (i - 1) * a1) / 7;
				else if (i < 6)
					table[i] = ((6 - i) * a0 + (i - 1) * a1) / 5;
			for (int i = 0; i < 16; i++)
				alpha[i] = table[(int) (bits >>> (3 * i) & 7)];
			}

		// The colour part (two RGB565 endpoints, then 32 bits of 2-bit indices) follows any alpha
		// part, so these reads must come after it.
		int c0 = b.getShort() & 0xFFFF, c1 = b.getShort() & 0xFFFF;
		int bits = b.getInt();
		int[] rgb0 = _rgb565(c0), rgb1 = _rgb565(c1);
		int[] colors = new int[4];
		// DXT1 with c0 <= c1 uses three colours plus transparent black; DXT3 and DXT5 always use
		// four colours.
		boolean fourColors = kind != 1 || c0 > c1;
		for (int n = 0; n < 4; n++)
			{
			int c = 0;
			for (int ch = 0; ch < 3; ch++)
				{
				// Entries 2 and 3 lie one and two thirds of the way from colour 0 to colour 1; in
				// three-colour mode entry 2 is the midpoint and entry 3 is black. With channel
				// values 255 and 0 the four-colour entries are 170 and 85.
				int v = n == 0 ? rgb0[ch] : n == 1 ? rgb1[ch]
						: fourColors ? (n == 2 ? (2 * rgb0[ch] + rgb1[ch]) / 3 : (rgb0[ch] + 2 * rgb1[ch]) / 3)
						: n == 2 ? (rgb0[ch] + rgb1[ch]) / 2 : 0;
				// Channels are shifted in red first, giving 0xRRGGBB.
				c = c << 8 | v;
				}
			colors[n] = (kind == 1 && !fourColors && n == 3 ? 0 : 0xFF000000) | c;
			}

		for (int i = 0; i < 16; i++)
			{
			// Pixel i of the block is at row i/4, column i%4, and its colour index sits in bits 2i
			// and 2i+1.
			int x = bx + (i & 3), y = by + (i >> 2);
			if (x >= width || y >= height)
				continue;
			int c = colors[bits >>> (2 * i) & 3];
			// DXT1 keeps the colour's own alpha; DXT3 and DXT5 take it from the alpha part.
			pixels[y * width + x] = kind == 1 ? c : alpha[i] << 24 | (c & 0xFFFFFF);
			}
		}

	private static int[] _rgb565(int c)
		{
		// Expands 5- and 6-bit fields to 0..255; a 5-bit 31 gives 255 and 16 gives 131.
		return new int[]{(c >> 11 & 31) * 255 / 31, (c >> 5 & 63) * 255 / 63, (c & 31) * 255 / 31};
		}

	private static byte[] _readAll(InputStream is) throws IOException
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		// The stream is read to its end but not closed; the caller keeps it.
		while ((n = is.read(buf)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
		}
	}
