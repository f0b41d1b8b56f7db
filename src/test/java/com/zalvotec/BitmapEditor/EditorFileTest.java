/*
 * Each test gives the editor a file as another app would, or asks it for output (save, share,
 * wallpaper), and then checks sizes and pixels. The last two tests move layers into files with a
 * critical memory trim and check that the pixels survive. PSD and TGA inputs are built byte by
 * byte, since Bitmap encodes only PNG, JPEG and WebP.
 */
package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalvotec.PhotoEditor.PEActivity;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.classes.java.awt.image.DataBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFileTest
{
	@Test
	public void opensImageAsTheGalleryDoes() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("a.png", 40, 30, 0xff0000ff, 0xffff0000));
		assertEquals(40, d.getWidth());
		assertEquals(30, d.getHeight());
		assertEquals(1, d.getLayers().size());
		assertEquals(0xffff0000, Ed.px(d.getLayers().get(0), 0, 0));
		assertEquals(0xff0000ff, Ed.px(d.getLayers().get(0), 5, 5));
	}

	/** a PSD (RGB, 8 bit, raw channels) of 4 x 4: a red layer, over it a 2 x 2 green one at (1,1), multiply, opacity 128 */
	@Test
	public void opensPsdLayersByViewIntent() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// PSD header fields follow: signature, version 1, six reserved bytes, 3 channels, height,
		// width, depth 8, colour mode 3 (RGB), then empty colour and resource sections.
		o.writeBytes("8BPS");
		o.writeShort(1);
		o.write(new byte[6]);
		o.writeShort(3);
		o.writeInt(4);
		o.writeInt(4);
		o.writeShort(8);
		o.writeShort(3);
		o.writeInt(0);
		o.writeInt(0);
		// Each row is left, top, right, bottom, opacity and colour; the record below writes top
		// before left and bottom before right, as PSD orders them.
		int[][] layers = {{0, 0, 4, 4, 255, 0xff0000}, {1, 1, 3, 3, 128, 0x00ff00}};
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		DataOutputStream r = new DataOutputStream(info);
		r.writeShort(2);
		for (int[] l : layers)
		{
			r.writeInt(l[1]);
			r.writeInt(l[0]);
			r.writeInt(l[3]);
			r.writeInt(l[2]);
			r.writeShort(4);
			// The pixel count of the layer's box: 16 for red and 4 for the 2 x 2 green layer.
			int n = (l[2] - l[0]) * (l[3] - l[1]);
			// Channel ids -1 (alpha), 0, 1 and 2; each length is a 2-byte compression field plus
			// one byte per pixel.
			for (int c = -1; c < 3; c++)
			{
				r.writeShort(c);
				r.writeInt(2 + n);
			}
			r.writeBytes("8BIM");
			// Full opacity gets the normal blend key and the other layer gets multiply; the next
			// four bytes are opacity, clipping, flags and filler.
			r.writeBytes(l[4] == 255 ? "norm" : "mul ");
			r.write(new byte[]{(byte) l[4], 0, 0, 0});
			r.writeInt(12);
			r.write(new byte[12]);
		}
		for (int[] l : layers)
		{
			int n = (l[2] - l[0]) * (l[3] - l[1]);
			for (int c = -1; c < 3; c++)
			{
				r.writeShort(0);
				// Alpha is 255. Colour channels shift by 16, 8 and 0, and write keeps the low
				// byte, so 0x00ff00 gives 0, 255, 0.
				for (int i = 0; i < n; i++)
					r.write(c < 0 ? 255 : l[5] >> (16 - 8 * c));
			}
		}
		// The section length counts the 4-byte layer-info length plus its content.
		o.writeInt(info.size() + 4);
		o.writeInt(info.size());
		o.write(info.toByteArray());
		BEDocument d = Ed.doc(Ed.start(Ed.intent(Ed.file("two.psd", bytes.toByteArray())).setAction(Intent.ACTION_VIEW)));
		// The second layer may still be loading after doc returns with the first.
		Ed.until(() -> d.getLayers().size() == 2);
		assertEquals(4, d.getWidth());
		BELayer top = d.getLayers().get(1);
		assertEquals(0xffff0000, Ed.px(d.getLayers().get(0), 0, 0));
		// The green layer's own (0,0), which is canvas (1,1).
		assertEquals(0xff00ff00, Ed.px(top, 0, 0));
		assertEquals(2, top.getWidth());
		assertEquals(1, top.getX());
		assertEquals(1, top.getY());
		assertEquals(128 / 255f, top.getAlpha(), 1e-6);
		// The multiply key is expected to come back as overlay 9.
		assertEquals(9, top.getOverlay());
	}

	/** a 2 x 1 TGA (true colour, 24 bit, top-left origin) shared to the editor */
	@Test
	public void opensTgaBySendIntent() throws Exception
	{
		// The first stored pixel must read blue and the second red, which pins the loader's
		// channel order.
		byte[] tga = {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 24, 0x20, (byte) 255, 0, 0, 0, 0, (byte) 255};
		Intent i = new Intent(Intent.ACTION_SEND).setClass(org.robolectric.RuntimeEnvironment.getApplication(), PEActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Ed.file("b.tga", tga)));
		// The file comes as EXTRA_STREAM rather than as the intent's data.
		BEDocument d = Ed.doc(Ed.start(i));
		assertEquals(2, d.getWidth());
		assertEquals(0xff0000ff, Ed.px(d.getLayers().get(0), 0, 0));
		assertEquals(0xffff0000, Ed.px(d.getLayers().get(0), 1, 0));
	}

	/** the hidden white layer over the image is not exported */
	@Test
	public void savesPngJpgWebpOfCanvasSize() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("c.png", 40, 30, 0xff0000ff, 0xff0000ff));
		BufferedImage white = new BufferedImage(40, 30, d.worker);
		white.fillRect(0xffffffff, 0, 0, 40, 30);
		d.addLayer(white, false, 0, 0);
		Ed.until(() -> d.getLayers().size() == 2);
		// Hidden after loading; if it were visible, the white layer would cover the whole image.
		d.getLayers().get(1).setVisibility(false);
		for (BEWorker.SaveFormat f : BEWorker.SaveFormat.values())
		{
			File out = new File(BESettings.STORAGE_PATH, "s." + f.getDefaultExtension());
			AtomicBoolean ok = new AtomicBoolean();
			d.save(out.getPath(), f, 90, false, ok::set);
			Ed.until(ok::get);
			Bitmap b = BitmapFactory.decodeFile(out.getPath());
			assertEquals(40, b.getWidth());
			assertEquals(30, b.getHeight());
			// JPEG and WebP may shift colours slightly, so the low four bits of each channel are
			// masked: 0xff0000ff becomes 0xff0000f0.
			assertEquals(0xff0000f0, b.getPixel(20, 15) & 0xfff0f0f0);
		}
	}

	@Test
	public void sharesPngThroughChooser() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("d.png", 40, 30, 0xff00ff00, 0xff00ff00));
		d.share();
		Activity a = d.activity;
		Ed.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The chooser's EXTRA_INTENT holds the SEND intent with the image file as EXTRA_STREAM.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Bitmap b = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The last pixel, showing the whole 40 x 30 canvas was written.
		assertEquals(0xff00ff00, b.getPixel(39, 29));
	}

	/** a picture larger than the screen (320 x 470) is scaled down to fill it */
	@Test
	public void setsWallpaperScaledToScreen() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("e.png", 800, 600, 0xffff0000, 0xffff0000));
		d.setAsWallpaper();
		WallpaperManager wm = WallpaperManager.getInstance(d.activity);
		Ed.until(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
		Bitmap b = shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(470, b.getHeight());
		// Height 600 scales to 470, a factor of 470 / 600; width 800 times that is 626.7, rounded
		// to 627.
		assertEquals(627, b.getWidth());
	}

	/** the activity's trim passes a critical level: every layer goes to its file, and the save is unchanged */
	@Test
	public void trimsMemoryAndStillSaves() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("f.png", 40, 30, 0xff0000ff, 0xffff0000));
		((PEActivity) d.activity).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		Ed.sync(d);
		// The layer's pixels now live in its file.
		assertEquals(DataBuffer.TYPE_VM, d.getLayers().get(0).getBitmap().getBuffer().type);
		File out = new File(BESettings.STORAGE_PATH, "t.png");
		AtomicBoolean ok = new AtomicBoolean();
		d.save(out.getPath(), BEWorker.SaveFormat.PNG, 100, false, ok::set);
		Ed.until(ok::get);
		Bitmap b = BitmapFactory.decodeFile(out.getPath());
		assertEquals(0xffff0000, b.getPixel(0, 0));
		assertEquals(0xff0000ff, b.getPixel(1, 1));
	}

	/** with too little free space for a file of its own, a buffer made from a layer's file holds its pixels in memory */
	@Test
	public void bufferFromLayerFileKeepsPixelsWhenSpaceIsShort() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("g.png", 40, 30, 0xff0000ff, 0xffff0000));
		((PEActivity) d.activity).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		Ed.sync(d);
		DataBuffer layer = d.getLayers().get(0).getBitmap().getBuffer();
		// Free and available blocks drop to 0 only after the layer already has its file.
		ShadowStatFs.registerStats(BESettings.STORAGE_VM_PATH, 100000, 0, 0);
		DataBuffer copy = new DataBuffer(layer.length, layer.getFile(), d.worker);
		assertEquals(DataBuffer.TYPE_RAM, copy.type);
		assertEquals(0xffff0000, copy.getElem(0));
		// Element 41 is (1,1) in a 40-wide image: 1 * 40 + 1.
		assertEquals(0xff0000ff, copy.getElem(41));
	}
}
