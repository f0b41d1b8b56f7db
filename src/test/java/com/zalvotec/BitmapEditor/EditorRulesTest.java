/*
 * Checks the rules the editor's commands rest on, each on a freshly opened BEDocument. The history
 * tests store the history-entries preference, run FlipCommands, then step back and forth with undo
 * and redo while reading pixels and BELayersHistory's entries. Before any flip, the tests expect
 * the image to hold red at (0,0). The blend tests draw a one-pixel BufferedImage onto another
 * through BEDocument.getOverlayComposite. The save-format test needs no document and calls
 * BEWorker.SaveFormat's static lookup and extension rewriting.
 */
package com.zalvotec.BitmapEditor;

import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.zalvotec.BitmapEditor.BEWorker.SaveFormat.JPG;
import static com.zalvotec.BitmapEditor.BEWorker.SaveFormat.PNG;
import static com.zalvotec.BitmapEditor.BEWorker.SaveFormat.WEBP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** the rules the editor's jobs rest on: history, save formats, blending */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest
{
	static final int RED = 0xffff0000, BLUE = 0xff0000ff;

	/**
	 * with 3 history entries set, 5 states stay awake; after ten flips, horizontal and vertical in turn, the older
	 * states but the first sleep, undo rebuilds each of them, and a new command after undoing drops the redos and
	 * keeps the commands in their order
	 */
	@Test
	public void historySleepsOldStatesReplaysThemAndDropsRedos() throws Exception
	{
		// The value is stored as a string, and commit() writes it synchronously before the
		// document is opened.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sett_historyentries", "3").commit();
		BEDocument d = Ed.open(Ed.png("a.png", 40, 30, BLUE, RED));
		BELayersHistory h = d.layersHistory;
		for (int i = 0; i < 10; i++)
			Ed.run(d, new FlipCommand(d, 1 + i % 2));
		// One entry for the opened image plus one per flip: 1 + 10 = 11.
		assertEquals(11, h.history.size());
		assertFalse(h.history.get(0).sleeping);
		// Entry 0 and the four newest, 7 to 10, stay awake; entry 6 is the newest one that sleeps.
		assertTrue(h.history.get(6).sleeping);
		assertFalse(h.history.get(7).sleeping);
		// Example for k = 3: x is (4 / 2) % 2 * 39 = 0 and y is (3 / 2) % 2 * 29 = 29, so red is
		// expected at the bottom left.
		for (int k = 9; k >= 0; k--)
		{
			d.undo(1);
			Ed.sync(d);
			// after k flips, x has flipped (k + 1) / 2 times and y k / 2 times
			assertEquals("state " + k, RED, Ed.px(d.getLayers().get(0), (k + 1) / 2 % 2 * 39, k / 2 % 2 * 29));
		}
		// Two redos from the start leave the position at 2, so the next command replaces the eight
		// flips that could still be redone.
		d.redo();
		d.redo();
		Ed.sync(d);
		AbstractCommand third = new FlipCommand(d, 3);
		Ed.run(d, third);
		AbstractCommand[] run = h.getAllRunCommands();
		assertEquals(3, run.length);
		// The opened state, the two kept flips and the new command.
		assertEquals(4, h.history.size());
		// params[0] holds the flip argument, 1 then 2, so the kept commands are still in run
		// order.
		assertEquals(1, ((FlipCommand) run[0]).params[0]);
		assertEquals(2, ((FlipCommand) run[1]).params[0]);
		assertSame(third, run[2]);
		assertFalse(h.canRedo(1));
	}

	/** with the layer selected, undo into a state put to sleep rebuilds it: after three flips, red is top right */
	@Test
	public void undoesIntoSleepingStateWithLayerSelected() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sett_historyentries", "3").commit();
		BEDocument d = Ed.open(Ed.png("c.png", 40, 30, BLUE, RED));
		d.selectLayer(d.getLayers().get(0));
		for (int i = 0; i < 8; i++)
			Ed.run(d, new FlipCommand(d, 1));
		assertTrue(d.layersHistory.history.get(3).sleeping);
		// Eight flips minus five undos lands on position 3, an entry that was asleep, so undo must
		// rebuild it; three horizontal flips leave red at the top right.
		d.undo(5);
		Ed.sync(d);
		assertEquals(3, d.layersHistory.getCurrentHistoryPosition());
		assertEquals(RED, Ed.px(d.getLayers().get(0), 39, 0));
	}

	@Test
	public void saveFormatFollowsExtension()
	{
		// Lookup ignores case and takes JPEG for JPG; an extension with no format gives null.
		assertSame(JPG, BEWorker.SaveFormat.getByExtension("JPEG"));
		assertSame(WEBP, BEWorker.SaveFormat.getByExtension("webp"));
		assertNull(BEWorker.SaveFormat.getByExtension("gif"));
		// A different extension is replaced, a matching one is kept in its own case, and a missing
		// one is appended.
		assertEquals("/a/b.png", PNG.fixExtension("/a/b.jpeg"));
		assertEquals("/a/b.JPG", JPG.fixExtension("/a/b.JPG"));
		assertEquals("/a/b.webp", WEBP.fixExtension("/a/b"));
	}

	/** a half transparent red pixel keeps its colour on a transparent canvas, and mixes half and half with opaque blue */
	@Test
	public void overlayBlendsHalfTransparentPixel() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("b.png", 1, 1, BLUE, BLUE));
		BufferedImage src = new BufferedImage(1, 1, d.worker), clear = new BufferedImage(1, 1, d.worker);
		src.fillRect(0x80ff0000, 0, 0, 1, 1);
		// On a transparent target the half transparent red is expected unchanged, alpha 0x80
		// included.
		clear.drawImage(src, 0, 0, BEDocument.getOverlayComposite(Overlay.OVERLAY_DEFAULT, 1f, d.worker));
		BufferedImage blue = d.getLayers().get(0).getBitmap();
		blue.drawImage(src, 0, 0, BEDocument.getOverlayComposite(Overlay.OVERLAY_DEFAULT, 1f, d.worker));
		assertArgb(0x80ff0000, Ed.px(clear, 0, 0));
		// Source-over arithmetic: red 0xff × 0x80/0xff = 0x80, blue 0xff × (1 − 0x80/0xff) = 0x7f,
		// alpha 0xff.
		assertArgb(0xff80007f, Ed.px(blue, 0, 0));
	}

	/** subtracting opaque red from opaque grey takes the red channel down to 0, not below */
	@Test
	public void subtractBlendStopsAtZero() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("e.png", 1, 1, 0xff808080, 0xff808080));
		BufferedImage red = new BufferedImage(1, 1, d.worker);
		red.fillRect(RED, 0, 0, 1, 1);
		BufferedImage grey = d.getLayers().get(0).getBitmap();
		grey.drawImage(red, 0, 0, BEDocument.getOverlayComposite(Overlay.OVERLAY_SUBTRACT, 1f, d.worker));
		// In red, 0x80 − 0xff is clamped at 0; green and blue have 0 taken away and stay 0x80.
		assertArgb(0xff008080, Ed.px(grey, 0, 0));
	}

	/**
	 * Compares the four 8-bit channels one by one, from blue at bit 0 to alpha at bit 24, allowing
	 * a difference of 1 each for rounding; the failure message shows the actual colour in hex.
	 */
	static void assertArgb(int expected, int actual)
	{
		for (int s = 0; s < 32; s += 8)
			assertEquals(Integer.toHexString(actual), expected >>> s & 0xff, actual >>> s & 0xff, 1);
	}
}
