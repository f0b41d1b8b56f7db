package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** the pixel rules of the image filters, each a case a wrong implementation fails */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterRulesTest
{
	static final int RED = 0xffff0000, BLUE = 0xff0000ff;
	/** progress goes nowhere and never asks to stop */
	static final ProgressEvents EV = (ProgressEvents) Proxy.newProxyInstance(ProgressEvents.class.getClassLoader(),
			new Class<?>[]{ProgressEvents.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);

	static BufferedImage img(int w, int h, int... p) throws Exception
	{
		return new BufferedImage(w, h, p.clone(), EV);
	}

	static int at(BufferedImage b, int x, int y)
	{
		return b.getPixels(x, y, 1, 1, null)[0];
	}

	@Test
	public void pointFiltersOnKnownPixels() throws Exception
	{
		int[] in = {0xff102030, 0x80ffffff, 0xff000000, 0xffc0c0c0};
		assertArrayEquals(new int[]{0xffefdfcf, 0x80000000, 0xffffffff, 0xff3f3f3f}, new InvertFilter(EV).filter(img(4, 1, in), null).getPixels());
		assertArrayEquals(in, new BriConSatFilter(1, 1, 1, EV).filter(img(4, 1, in), null).getPixels());
		// at half brightness: light white, dark black, with the source's alpha
		assertArrayEquals(new int[]{0xff000000, 0x80ffffff, 0xff000000, 0xffffffff},
				new ThresholdFilter(.5f, 0xffffffff, 0xff000000, EV).filter(img(4, 1, in), null).getPixels());
		// overlay with no destination gives a new image: red over blue at full opacity
		assertArrayEquals(new int[]{RED}, new InvertFilter(EV).overlay(null, img(1, 1, BLUE), img(1, 1, RED), PixelUtils.NORMAL, 1).getPixels());
	}

	/** one white pixel in the middle of 15 x 15 black: mirrored and transposed alike, and the same total (each pixel rounds by up to a half) */
	@Test
	public void blurSpreadsWhitePixelSymmetrically() throws Exception
	{
		int[] p = new int[225];
		Arrays.fill(p, 0xff000000);
		p[112] = 0xffffffff;
		int[] q = new GaussianFilter(2, EV).filter(img(15, 15, p), null).getPixels();
		int sum = 0;
		for (int y = 0; y < 15; y++)
			for (int x = 0; x < 15; x++)
			{
				int v = q[y * 15 + x] & 0xff;
				sum += v;
				assertEquals(v, q[y * 15 + 14 - x] & 0xff);
				assertEquals(v, q[(14 - y) * 15 + x] & 0xff);
				assertEquals(v, q[x * 15 + y] & 0xff);
			}
		assertTrue((q[112] & 0xff) < 255 && (q[113] & 0xff) > 0);
		assertEquals(255, sum, 225 / 2);
	}

	/** a 4 x 3 image, red in its top left corner (scaling: red on its left half) */
	@Test
	public void flipRotateAndScaleSizesAndCorner() throws Exception
	{
		int[] p = new int[12];
		Arrays.fill(p, BLUE);
		p[0] = RED;
		BufferedImage turned = new FlipFilter(4, EV).filter(img(4, 3, p), null);
		assertEquals(3, turned.getWidth());
		assertEquals(4, turned.getHeight());
		assertEquals(RED, at(turned, 2, 0));
		BufferedImage half = new RotateFilter((float) Math.PI, EV).filter(img(4, 3, p), null);
		assertEquals(4, half.getWidth());
		assertEquals(3, half.getHeight());
		assertEquals(RED, at(half, 3, 2));
		for (int i = 0; i < 12; i++)
			p[i] = i % 4 < 2 ? RED : BLUE;
		BufferedImage big = new BicubicScaleFilter(8, 6, EV).filter(img(4, 3, p), null);
		assertEquals(8, big.getWidth());
		assertEquals(6, big.getHeight());
		assertEquals(RED, at(big, 0, 0));
		assertEquals(BLUE, at(big, 7, 5));
	}

	/** 0xff804020 above 0xff40c0ff, and half transparent red above blue */
	@Test
	public void pixelModesOnTwoColours()
	{
		int a = 0xff804020, b = 0xff40c0ff;
		int[] modes = {PixelUtils.REPLACE, PixelUtils.MIN, PixelUtils.MAX, PixelUtils.ADD, PixelUtils.SUBTRACT, PixelUtils.DIFFERENCE, PixelUtils.MULTIPLY, PixelUtils.AVERAGE};
		int[] out = {a, 0xff404020, 0xff80c0ff, 0xffc0ffff, 0xff0080df, 0xff4080df, 0xff203020, 0xff60808f};
		for (int i = 0; i < modes.length; i++)
			assertEquals("mode " + modes[i], Integer.toHexString(out[i]), Integer.toHexString(PixelUtils.combinePixels(a, b, modes[i])));
		int n = PixelUtils.combinePixels(0x80ff0000, BLUE, PixelUtils.NORMAL);
		assertEquals(0xff, n >>> 24);
		assertEquals(0x80, n >> 16 & 0xff, 1);
		assertEquals(0x7f, n & 0xff, 1);
	}

	/** 6 x 4, opaque only at (1,0) and (2,0): a quarter turn clockwise puts them in the right column of the 4 x 6 box */
	@Test
	public void matrixAutocropForQuarterTurn() throws Exception
	{
		int[] p = new int[24];
		p[1] = p[2] = RED;
		Matrix m = new Matrix();
		m.setRotate(90);
		MatrixFilter f = new MatrixFilter(m, true, EV);
		BufferedImage out = f.filter(img(6, 4, p), null);
		assertEquals(new Rect(0, 0, 4, 6), f.getUncroppedRect());
		assertEquals(new Rect(3, 1, 4, 3), f.getAutocropRect());
		assertEquals(1, out.getWidth());
		assertEquals(RED, at(out, 0, 1));
	}
}
