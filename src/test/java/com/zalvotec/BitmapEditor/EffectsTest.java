package com.zalvotec.BitmapEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalvotec.BitmapEditor.commands.FiltersCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** the Effects tool and the filters it applies, on a small picture with a colour gradient */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest
{
	/** a 16 x 12 colour gradient with a white and a black speck, its bottom row half transparent */
	static BEDocument gradient() throws Exception
	{
		Bitmap b = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 16; x++)
				b.setPixel(x, y, (y == 11 ? 0x800000c0 : 0xff0000c0) | x * 8 << 16 | y * 20 << 8);
		b.setPixel(8, 6, 0xffffffff);
		b.setPixel(13, 9, 0xff000000);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.png");
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
		return Ed.open(f);
	}

	/**
	 * every effect of the list, at its default preset, keeps the layer's size (Shadow adds margins: 1.5 x its radius 5,
	 * plus its offset 5) and changes its pixels; undo brings the picture back
	 */
	@Test
	public void everyEffectRunsThroughFiltersCommand() throws Exception
	{
		BEDocument d = gradient();
		int[] before = d.getLayers().get(0).getBitmap().getPixels();
		List<String> unchanged = new ArrayList<>();
		for (Filter f : Filter.getFilters(d.activity))
		{
			Ed.run(d, new FiltersCommand(d, f.getDefaultPresetParams()));
			BELayer l = d.getLayers().get(0);
			int grow = f.name.equals("Shadow") ? 13 : 0;
			assertEquals(f.name, 16 + grow, l.getWidth());
			assertEquals(f.name, 12 + grow, l.getHeight());
			if (Arrays.equals(before, l.getBitmap().getPixels()))
				unchanged.add(f.name);
			d.undo(1);
			Ed.sync(d);
			assertTrue(f.name, Arrays.equals(before, d.getLayers().get(0).getBitmap().getPixels()));
		}
		assertEquals(new ArrayList<String>(), unchanged);
	}

	/** Median and Minimum, over each pixel's 3x3 neighbourhood: the white speck goes, the darkest neighbour spreads */
	@Test
	public void medianAndMinimumTakeTheirValueOfTheNeighbourhood() throws Exception
	{
		BEDocument d = gradient();
		int[] before = d.getLayers().get(0).getBitmap().getPixels();
		Ed.run(d, new FiltersCommand(d, "Median"));
		assertEquals(0xff000000 | 64 << 16 | 120 << 8 | 0xc0, d.getLayers().get(0).getBitmap().getPixels()[6 * 16 + 8]);
		d.undo(1);
		Ed.sync(d);
		Ed.run(d, new FiltersCommand(d, "Minimum"));
		assertEquals(before[5 * 16 + 8], d.getLayers().get(0).getBitmap().getPixels()[6 * 16 + 9]);
	}

	/**
	 * the Effects list's "Correct", its second preset picked: the screen shows the preview, OK applies it, and the result
	 * is that of the preset's values run through FiltersCommand
	 */
	@Test
	public void effectsToolPreviewsPresetAndAppliesItOnOk() throws Exception
	{
		BEDocument d = gradient();
		BEFragment f = d.frag;
		int id = 0;
		while (!f.allFilters.get(id).name.equals("Correct"))
			id++;
		int[] before = d.getLayers().get(0).getBitmap().getPixels();
		f.selectFilter(id, 0);
		f._selectEffectPreset(1);
		Ed.sync(d);
		// the window's draw of the surface view hands its redraw requests to the worker
		BEPainter p = d.getPainter();
		p.getSurfaceView().draw(new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888)));
		Ed.sync(d);
		int shown = p.getScreenPixelAt((int) p.getSurfaceX(5.5f), (int) p.getSurfaceY(4.5f));
		Ed.ok(f);
		int[] applied = d.getLayers().get(0).getBitmap().getPixels();
		assertEquals(applied[4 * 16 + 5], shown);
		assertTrue(applied[4 * 16 + 5] != before[4 * 16 + 5]);
		d.undo(1);
		Ed.run(d, new FiltersCommand(d, f.allFilters.get(id).getPresetParams(1)));
		assertArrayEquals(applied, d.getLayers().get(0).getBitmap().getPixels());
	}
}
