/*
 * Decodes TGA images in two steps. load reads the 18-byte header and the pixel data of
 * uncompressed true-colour, greyscale or run-length true-colour files into an ImageTGA, swapping
 * each pixel's first and third bytes, and reports problems through status. loadTGAFromStream then
 * turns those bytes into an ARGB Bitmap. load flips a top-first file and always leaves flipped at
 * 0, and loadTGAFromStream flips again, so a bottom-first file is flipped once and a top-first one
 * twice. loadTGAFromFile adds opening and closing the file and turns every failure into null.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// TGA image loader
public class TargaReader
{
	private static final String TAG = "TGA";

	/**
	 * Returns null on any failure. The file stream is closed in every case.
	 */
	public static Bitmap loadTGAFromFile(String fname)
	{
		// s stays null if the constructor throws, so finally closes only a stream that was
		// actually opened.
		InputStream s = null;
		try
		{
			s = new FileInputStream(fname);
			return loadTGAFromStream(s);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (s != null)
				try
				{
					// A failing close is ignored because the result is already decided.
					s.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/**
	 * Convenience function for loading a TGA from a stream to a bitmap
	 * object
	 */
	public static Bitmap loadTGAFromStream(InputStream s)
	{
		Bitmap bmp = null;
		ImageTGA myImageTGA;

		try
		{
			// load reports most problems through status; an IOException it lets through, such as
			// from closing the stream, ends here as a null return.
			myImageTGA = load(s);
			if (myImageTGA == null)
				return null;
		}
		catch (Exception e)
		{
			// bmp is still null here, so this returns null.
			return bmp;
		}

		// A status other than TGA_OK is only logged; the caller just sees null.
		if (myImageTGA.status != TGAError.TGA_OK)
		{
			Log.e(TAG, "ERROR loading TGA: status=" + myImageTGA.status);
			return null;
		}

		// Only 3 or 4 bytes per pixel get past this check. A 4th byte is the alpha.
		int bytesPerPixel = myImageTGA.pixelDepth / 8;
		if (bytesPerPixel < 3)
		{
			Log.e(TAG, "ERROR loading TGA: unsupported pixelDepth=" + myImageTGA.pixelDepth);
			return null;
		}

		if (myImageTGA.pixelDepth >= 24)
			bmp = Bitmap.createBitmap(myImageTGA.width, myImageTGA.height, Bitmap.Config.ARGB_8888);
		else
			bmp = Bitmap.createBitmap(myImageTGA.width, myImageTGA.height, Bitmap.Config.RGB_565);

		// flip image
		if (myImageTGA.flipped == 0)
			flipImage(myImageTGA);

		// convert byte data to int data
		int[] pixels = new int[myImageTGA.width * myImageTGA.height];
		Log.e(TAG, "pixels.length=" + pixels.length);

		for (int y = 0; y < myImageTGA.height; y++)
		{
			for (int x = 0; x < myImageTGA.width; x++)
			{
				// imageData holds bytesPerPixel bytes per pixel in row order, so pixel i starts at
				// i*bytesPerPixel; a 3-byte pixel is made opaque.
				int i = y * myImageTGA.width + x;
				// The loaders have already reordered the first three bytes of each pixel to R, G,
				// B.
				pixels[i] = Color.argb(bytesPerPixel == 4 ? myImageTGA.imageData[i * 4 + 3] & 0xFF : 0xFF,
						myImageTGA.imageData[i * bytesPerPixel + 0] & 0xFF,
						myImageTGA.imageData[i * bytesPerPixel + 1] & 0xFF,
						myImageTGA.imageData[i * bytesPerPixel + 2] & 0xFF);
			}
		}

		// The stride equals width because pixels has no padding between rows.
		bmp.setPixels(pixels,
				0,
				myImageTGA.width,
				0,
				0,
				myImageTGA.width,
				myImageTGA.height);

		Log.e(TAG, "(bmp==null)=" + (bmp == null));
		return bmp;
	}

	/**
	 * Just decode the TGA header not any image data
	 */
	public static ImageTGA inJustDecodeBounds(InputStream s) throws IOException
	{
		ImageTGA info = new ImageTGA();
		// Only the header is read, leaving the stream just after the image id field.
		return loadHeader(s, info);
	}

	/**
	 * Load the image header field from stream
	 */
	private static ImageTGA loadHeader(InputStream s, ImageTGA info) throws IOException
	{
		// 0 (1) id length: the image id field after the header is skipped
		int idLength = 0xFF & s.read();

		// 1 (1) color map type-- ignored
		s.read();

		// 2 (1) image type
		info.type = (byte) s.read();

		// 3 (5) color map specification-- ignored
		s.read();
		// Every byte is read in order, even the ignored ones, because the stream only moves
		// forward.
		s.read();
		s.read();
		s.read();
		s.read();

		// 8 (2) x origin-- ignored
		s.read();
		s.read();
		// 10 (2) y origin-- ignored
		s.read();
		s.read();

		// 12 (2) width low-high order
		info.width = (0xFF & s.read()) | ((0xFF & s.read()) << 8);

		// 14 (2) height low-high order
		info.height = (0xFF & s.read()) | ((0xFF & s.read()) << 8);

		// 16 (1) bits per pixel 24 or 32
		info.pixelDepth = (0xFF & s.read());

		// 17 (1) image descriptor
		info.attr = s.read();
		// bit 5 set means the image data starts at the top
		info.flipped = 0;

		// Bit 5 of the image descriptor marks top-first row order.
		if ((info.attr & 0x20) != 0)
			info.flipped = 1;

		// Moves past the image id so the stream sits where the data that follows it starts.
		s.skip(idLength);
		return info;
	}

	private static void loadImageData(InputStream s, ImageTGA info) throws IOException
	{
		int mode, total, i, temp;

		// mode will equal to 3 or 4 bytes 24 or 32 bit
		mode = info.pixelDepth / 8;
		// total counts bytes, not pixels; 640x480 at 24 bits gives 921600.
		total = info.height * info.width * mode;
		s.read(info.imageData, 0, total);

		// Swaps bytes 0 and 2 of each pixel, turning the file's B, G, R order into R, G, B.
		if (mode >= 3) // does not run on greyscale or 16 bit images
		{
			for (i = 0; i < total; i = i + mode)
			{
				temp = info.imageData[i];
				info.imageData[i] = info.imageData[i + 2];
				info.imageData[i + 2] = (byte) temp;
			}
		}
	}

	/**
	 * Each packet starts with a header byte. With the high bit set, one pixel follows and is
	 * repeated count+1 times; otherwise count+1 raw pixels follow. For example, 0x83 gives 4
	 * copies and 0x02 gives 3 literal pixels. At EOF the remaining pixels stay zero.
	 */
	private static void loadRLEImageData(InputStream s, ImageTGA info) throws IOException
	{
		// temp holds one pixel of up to 4 bytes and keeps it between iterations for run packets.
		byte[] temp = new byte[4];
		int pos = 0, mode, total;
		mode = info.pixelDepth / 8;
		total = info.height * info.width;

		// pixels left in the current packet after the one being read
		int runlength = 0;
		// non-zero when the current packet repeats a single pixel
		int rlebit = 0;

		// Counts pixels; pos is the byte offset of the next pixel in imageData.
		for (int currentpixel = 0; currentpixel < total; currentpixel++)
		{
			boolean repeat;
			if (runlength != 0)
			{
				runlength--;
				// A repeated pixel reuses the bytes still held in temp from the packet's first
				// pixel.
				repeat = rlebit != 0;
			}
			else
			{
				// A new packet header; after the high bit is removed, runlength is the number of
				// pixels that follow the first one in this packet.
				runlength = s.read();
				if (runlength == -1) // EOF
					return;
				rlebit = runlength & 0x80;
				if (rlebit != 0)
					runlength -= 128;
				// The first pixel of either kind of packet is always read from the stream.
				repeat = false;
			}

			if (!repeat)
			{
				// A short read ends decoding, and the rest of imageData stays zero.
				if (s.read(temp, 0, mode) != mode)
					return;
				if (mode >= 3) // does not run on greyscale or 16 bit images
				{
					byte b = temp[0];
					temp[0] = temp[2];
					temp[2] = b;
				}
			}

			// New and repeated pixels alike are copied into their slot.
			memcpy(info.imageData, pos, temp, 0, mode);
			pos += mode;
		}
	}

	// Flips the image vertically
	private static void flipImage(ImageTGA info)
	{
		byte temp[];
		// One row is bytesPerPixel * width bytes. Row i is swapped with row height-1-i, and the
		// middle row of an odd height stays in place.
		temp = new byte[info.pixelDepth / 8 * info.width];

		// height / 2 swaps: height 5 swaps rows 0 and 4, then 1 and 3, and leaves row 2.
		for (int i = 0; i < info.height / 2; i++)
		{
			// A three-copy swap through temp: row i into temp, the mirror row into row i, then
			// temp into the mirror row.
			memcpy(temp, 0, info.imageData, i * (info.pixelDepth / 8 * info.width), info.pixelDepth / 8 * info.width);

			memcpy(info.imageData,
					i * (info.pixelDepth / 8 * info.width),
					info.imageData,
					(info.height - (i + 1)) * (info.pixelDepth / 8 * info.width),
					info.pixelDepth / 8 * info.width);

			memcpy(info.imageData,
					(info.height - (i + 1)) * (info.pixelDepth / 8 * info.width),
					temp,
					0,
					info.pixelDepth / 8 * info.width);
		}
		info.flipped = 0;
	}

	private static void memcpy(byte[] dst, int start_dst, byte[] src, int start_src, int length)
	{
		// The arguments come destination first, unlike System.arraycopy.
		System.arraycopy(src, start_src, dst, start_dst, length);
	}

	// Loads the image header and data
	public static ImageTGA load(InputStream str) throws IOException
	{
		BufferedInputStream s;
		int mode;
		ImageTGA info = new ImageTGA();

		try
		{ s = new BufferedInputStream(str); }
		catch (Exception e)
		{
			info.status = TGAError.TGA_ERROR_FILE_OPEN;
			return info;
		}

		try
		{ loadHeader(s, info); }
		catch (Exception e)
		{
			info.status = TGAError.TGA_ERROR_READING_FILE;
			// Closing the BufferedInputStream also closes str, so from here on every path of load
			// closes the caller's stream.
			s.close();
			return info;
		}

		// Accepts only type 2 (true-color), 3 (greyscale) and 10 (RLE true-color). Type 1 is
		// reported as indexed, and any other type is reported as compressed.
		if (info.type == 1)
		{
			info.status = TGAError.TGA_ERROR_INDEXED_COLOR;
			s.close();
			return info;
		}
		else if (info.type != 2 && info.type != 3 && info.type != 10) // only true-color, greyscale and RLE true-color
		{
			info.status = TGAError.TGA_ERROR_COMPRESSED_FILE;
			s.close();
			return info;
		}

		// Bytes per pixel; a depth under 8 bits gives 0, which is rejected below.
		mode = info.pixelDepth / 8;

		// Computed as a long so that a header like 65535 x 65535 x 4 (about 1.7e10 bytes) is
		// rejected instead of overflowing the array size.
		long dataSize = (long) info.height * info.width * mode;
		if (info.width <= 0 || info.height <= 0 || mode <= 0 || dataSize > Integer.MAX_VALUE)
		{
			info.status = TGAError.TGA_ERROR_READING_FILE;
			s.close();
			return info;
		}

		// The array starts zero-filled, which is what pixels keep when RLE data ends early.
		info.imageData = new byte[(int) dataSize];

		try
		{
			// Type 10 is run-length encoded; types 2 and 3 are read raw.
			if (info.type == 10)
				loadRLEImageData(s, info);
			else
				loadImageData(s, info);
		}
		catch (Exception e)
		{
			info.status = TGAError.TGA_ERROR_READING_FILE;
			s.close();
			return info;
		}

		s.close();

		info.status = TGAError.TGA_OK;

		// call flip function here
		if (info.flipped != 0)
		{
			// A top-first file is flipped to bottom-first here; loadTGAFromStream flips every
			// image whose flipped is 0.
			flipImage(info);

			if (info.flipped != 0)
				info.status = TGAError.TGA_ERROR_MEMORY;
		}

		return info;
	}

	/**
	 * converts RGB to grey scale
	 */
	public static void RGBtogreyscale(ImageTGA info)
	{
		// Replaces imageData with one byte per pixel and marks the image as type 3, 8-bit.
		if (info.pixelDepth == 8) // image already in greyscale
			return;

		int mode = info.pixelDepth / 8;

		byte[] greyData = new byte[info.height * info.width];

		int pos = 0;
		// Weights 0.30, 0.59 and 0.11 give pure red 255 a grey of 76; the byte cast keeps the low
		// 8 bits, so values over 127 read back correctly with & 0xFF.
		for (int i = 0; i < info.width * info.height; i++)
		{
			//assuming data the first byte is "R" second "G" third "B"
			greyData[i] = (byte) ((info.imageData[pos] & 0xFF) * 0.30 + (info.imageData[pos + 1] & 0xFF) * 0.59 + (info.imageData[pos + 2] & 0xFF) * 0.11);
			// pos steps through the source by bytes per pixel while i counts output pixels.
			pos += mode;
		}
		info.imageData = null;
		info.pixelDepth = 8;

		info.type = 3; //  set image type to 3 greyscale

		info.imageData = greyData;
	}

	// Manual like memory management
	public static void destroy(ImageTGA info)
	{

		// Only drops the pixel array; info stays usable with a null imageData.
		if (info != null)
		{
			if (info.imageData != null)
				info.imageData = null;
		}

	}

	// Loader errors
	public enum TGAError
	{
		TGA_OK,
		TGA_ERROR_FILE_OPEN,
		TGA_ERROR_READING_FILE,
		TGA_ERROR_INDEXED_COLOR,
		TGA_ERROR_MEMORY,
		TGA_ERROR_COMPRESSED_FILE,

	}

	// Image Information
	public static class ImageTGA
	{
		/**
		 * As load treats it: 2 true-colour, 3 greyscale, 10 run-length true-colour; 1 is rejected
		 * as indexed.
		 */
		public int type;
		/**
		 * Stays null until load() sets it.
		 */
		TGAError status;

		/**
		 * Bits per pixel from the header; pixelDepth / 8 is used everywhere as bytes per pixel.
		 */
		public int pixelDepth;

		public int width;

		public int height;

		/**
		 * width*height*bytesPerPixel bytes; once load has finished, the first three bytes of each
		 * pixel are R, G, B.
		 */
		public byte[] imageData;

		/**
		 * 1 when the header's bit 5 was set. flipImage() resets it to 0.
		 */
		public int flipped;
		/**
		 * The raw image descriptor byte; only bit 5 is used.
		 */
		public int attr;
	}
}
