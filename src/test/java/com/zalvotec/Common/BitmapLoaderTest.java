/*
 * Writes small images to temporary files and reads them back through
 * BitmapLoader.getBitmapFromFile, checking sizes and exact pixel colours. The PNG comes from
 * Bitmap.compress, while the TGA and DDS files are built by hand, byte by byte.
 */
package com.zalvotec.Common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BitmapLoaderTest
{
	private static File write(String ext, byte[] data) throws Exception
	{
		// The suffix passed in becomes the temporary file's extension, matching the format the
		// bytes hold.
		File f = File.createTempFile("img", ext);
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(data); }
		return f;
	}

	@Test
	public void pngLoadsWholeAndShrunk() throws Exception
	{
		Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		src.eraseColor(0xff123456);
		File f = File.createTempFile("img", ".png");
		try (FileOutputStream o = new FileOutputStream(f)) { src.compress(Bitmap.CompressFormat.PNG, 100, o); }

		Bitmap b = BitmapLoader.getBitmapFromFile(f.getPath(), null);
		assertEquals(40, b.getWidth());
		assertEquals(0xff123456, b.getPixel(3, 3));
		BitmapLoader.LoadOptions lo = new BitmapLoader.LoadOptions();
		lo.shrinkRect = new Rect(0, 0, 10, 10);
		// A 10 x 10 shrink rect is expected to bring the 40 x 20 image down to width 10.
		assertEquals(10, BitmapLoader.getBitmapFromFile(f.getPath(), lo).getWidth());
	}

	@Test
	public void tga32BottomUpWithIdFieldKeepsAlpha() throws Exception
	{
		// In TGA terms the first byte, 3, is the length of the ID field "abc" after the 18-byte
		// header, which must be skipped; width and height are 2, at 32 bits per pixel.
		byte[] header = {3, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 32, 8, 'a', 'b', 'c'};
		// rows bottom-up, BGRA: blue at half alpha, green; then red, white
		byte[] pixels = {(byte) 255, 0, 0, (byte) 128, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255};
		ByteBuffer bb = ByteBuffer.allocate(header.length + pixels.length).put(header).put(pixels);
		Bitmap b = BitmapLoader.getBitmapFromFile(write(".tga", bb.array()).getPath(), null);
		assertEquals(0xffff0000, b.getPixel(0, 0));
		assertEquals(0xffffffff, b.getPixel(1, 0));
		// The first row in the file is the bottom row, y = 1, so the half transparent blue ends up
		// at (0,1).
		assertEquals(0x800000ff, b.getPixel(0, 1));
		assertEquals(0xff00ff00, b.getPixel(1, 1));
	}

	@Test
	public void ddsDxt1Block() throws Exception
	{
		ByteBuffer bb = ByteBuffer.allocate(128 + 8).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0, 0x20534444).putInt(4, 124).putInt(12, 4).putInt(16, 4).putInt(76, 32).putInt(80, 4);
		bb.put(84, (byte) 'D').put(85, (byte) 'X').put(86, (byte) 'T').put(87, (byte) '1');
		// colour0 red, colour1 blue, every index 1
		bb.putShort(128, (short) 0xF800).putShort(130, (short) 0x001F).putInt(132, 0x55555555);
		Bitmap b = BitmapLoader.getBitmapFromFile(write(".dds", bb.array()).getPath(), null);
		// In RGB565, 0xF800 is pure red and 0x001F pure blue; 0x55555555 sets every 2-bit index to
		// 01, which picks colour1, so every pixel, (2,2) included, is opaque blue.
		assertEquals(0xff0000ff, b.getPixel(2, 2));
	}
}
