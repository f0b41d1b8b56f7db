package com.zalvotec.BitmapEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MotionEvent;

import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.PhotoEditor.AppDriver;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.zalvotec.BitmapEditor.BEFragment.ToolType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** each tool opened as its menu entry does, set as its options bar does, and applied by its OK */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolTest
{
	static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

	/** a 40 x 30 blue image with a 10 x 10 green layer at (5,5), selected */
	static BEDocument twoLayers() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("a.png", 40, 30, BLUE, RED));
		BufferedImage green = new BufferedImage(10, 10, d.worker);
		green.fillRect(GREEN, 0, 0, 10, 10);
		d.addLayer(green, false, 5, 5);
		// the added layer, selected, brings up the layers' action mode
		Ed.until(() -> d.frag.layersAM.actionMode != null);
		return d;
	}

	@Test
	public void moveToolSelectsByTapAndDrags() throws Exception
	{
		BEDocument d = twoLayers();
		d.selectCanvas(false);
		Ed.touch(d, 10, 10, 10, 10);
		BELayer green = d.getLayers().get(1);
		assertSame(green, d.getSelectedLayer());
		Ed.touch(d, 10, 10, 25, 22, 25, 22);
		assertEquals(20, green.getX());
		assertEquals(17, green.getY());
	}

	@Test
	public void layerPropertiesToolSetsPositionAlphaAndOverlay() throws Exception
	{
		BEDocument d = twoLayers();
		Menu m = Ed.tool(d.frag, LayerProperties);
		d.frag.toolLayerProperties.x = 7;
		d.frag.toolLayerProperties.y = 3;
		d.frag.toolLayerProperties.alpha = .5f;
		assertTrue(AppDriver.choose(m, "Multiply"));
		Ed.ok(d.frag);
		BELayer l = d.getLayers().get(1);
		assertEquals(7, l.getX());
		assertEquals(3, l.getY());
		assertEquals(.5f, l.getAlpha(), 0);
		assertEquals(9, l.getOverlay());
	}

	@Test
	public void alignToolMovesLayerToBottomRight() throws Exception
	{
		BEDocument d = twoLayers();
		Menu m = Ed.tool(d.frag, Align);
		Ed.click(m, d.frag, R.string.align_hor_right);
		assertEquals(30, d.getLayers().get(1).getX()); // the preview
		Ed.click(m, d.frag, R.string.Reset);
		assertEquals(5, d.getLayers().get(1).getX());
		Ed.click(m, d.frag, R.string.align_hor_right);
		Ed.click(m, d.frag, R.string.align_ver_bottom);
		Ed.ok(d.frag);
		assertEquals(30, d.getLayers().get(1).getX());
		assertEquals(20, d.getLayers().get(1).getY());
	}

	@Test
	public void zoomToolShowsActualSize() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("b.png", 40, 30, BLUE, RED));
		assertTrue(AppDriver.choose(Ed.tool(d.frag, Zoom), "100%"));
		Ed.ok(d.frag);
		assertEquals(1f, d.getViewZoom(), 0);
	}

	/** the Rotate tool starts at 90 degrees clockwise: the canvas turns, the top left pixel goes top right */
	@Test
	public void rotateToolTurnsCanvas() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("c.png", 40, 30, BLUE, RED));
		Ed.tool(d.frag, Rotate);
		Ed.ok(d.frag);
		assertEquals(30, d.getWidth());
		assertEquals(40, d.getHeight());
		assertEquals(RED, Ed.px(d.getLayers().get(0), 29, 0));
	}

	@Test
	public void flipToolMirrors() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("d.png", 40, 30, BLUE, RED));
		Ed.tool(d.frag, Flip);
		Ed.ok(d.frag);
		assertEquals(RED, Ed.px(d.getLayers().get(0), 39, 0));
	}

	/** half the width with the ratio locked, as the Scale X seekbar sets it */
	@Test
	public void resizeToolScalesLayer() throws Exception
	{
		BEDocument d = twoLayers();
		Ed.tool(d.frag, Resize);
		d.frag.toolTransform.updateScaleXLocked(.5f);
		Ed.ok(d.frag);
		BELayer l = d.getLayers().get(1);
		assertEquals(5, l.getWidth());
		assertEquals(5, l.getHeight());
		assertEquals(GREEN, Ed.px(l, 2, 2));
	}

	/** a free 45 degree turn goes through the matrix: the 10 x 10 layer's box grows to about 14 x 14 around the same centre */
	@Test
	public void transformToolRotatesFreely() throws Exception
	{
		BEDocument d = twoLayers();
		Ed.tool(d.frag, Transform);
		d.frag.toolTransform.cTransform.rotation = 45;
		Ed.ok(d.frag);
		BELayer l = d.getLayers().get(1);
		assertEquals(14, l.getWidth(), 1);
		assertEquals(10, l.getX() + l.getWidth() / 2f, 1);
		assertEquals(GREEN, Ed.px(l, l.getWidth() / 2, l.getHeight() / 2));
		assertEquals(0, Ed.px(l, 0, 0) >>> 24);
	}

	@Test
	public void cropToolCropsCanvas() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("e.png", 40, 30, BLUE, RED));
		Ed.tool(d.frag, Crop);
		d.frag.toolCrop.setSelection(d, new Rect(0, 0, 20, 10));
		Ed.ok(d.frag);
		assertEquals(20, d.getWidth());
		assertEquals(10, d.getHeight());
		assertEquals(RED, Ed.px(d.getLayers().get(0), 0, 0));
	}

	/** the Select tool deletes a selection, then duplicates and separates others into new layers */
	@Test
	public void selectToolDeletesDuplicatesAndSeparates() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("f.png", 40, 30, BLUE, RED));
		BELayer image = d.getLayers().get(0);
		String[] types = {null, "Duplicate", "Separate"};
		Rect[] rects = {new Rect(0, 0, 10, 10), new Rect(20, 0, 30, 10), new Rect(30, 20, 40, 30)};
		for (int i = 0; i < 3; i++)
		{
			d.selectCanvas(false);
			Menu m = Ed.tool(d.frag, Select);
			if (types[i] != null)
				assertTrue(AppDriver.choose(m, types[i]));
			d.frag.toolCrop.setSelection(d, rects[i]);
			Ed.ok(d.frag);
		}
		assertEquals(3, d.getLayers().size());
		assertEquals(0, Ed.px(image, 0, 0));
		assertEquals(BLUE, Ed.px(image, 25, 5));
		assertEquals(0, Ed.px(image, 35, 25));
		for (int i = 1; i < 3; i++)
		{
			BELayer l = d.getLayers().get(i);
			assertEquals(rects[i].left, l.getX());
			assertEquals(rects[i].top, l.getY());
			assertEquals(BLUE, Ed.px(l, 5, 5));
		}
	}

	/** a red pencil stroke along y = 15, then an eraser stroke along x = 30 */
	@Test
	public void pencilAndEraserChangeCrossedPixels() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("g.png", 40, 30, BLUE, BLUE));
		BELayer l = d.getLayers().get(0);
		d.selectLayer(l);
		Ed.tool(d.frag, Pencil);
		d.frag.toolPencil.setColor(RED);
		d.frag.toolPencil.setActiveStrokeWidth(4);
		Ed.touch(d, 5, 15, 20, 15, 35, 15, 35, 15);
		Ed.ok(d.frag);
		assertEquals(RED, Ed.px(l, 20, 15));
		assertEquals(BLUE, Ed.px(l, 20, 5));
		Ed.tool(d.frag, Eraser);
		d.frag.toolPencil.setActiveStrokeWidth(4);
		Ed.touch(d, 30, 2, 30, 10, 30, 28, 30, 28);
		Ed.ok(d.frag);
		assertEquals(1, d.getLayers().size());
		assertEquals(0, Ed.px(l, 30, 5) >>> 24);
		assertEquals(BLUE, Ed.px(l, 20, 5));
	}

	/**
	 * a red pencil stroke along y = 15 that the screen shows while it grows keeps its points: its saved copy, as the
	 * stored history holds it, paints the same line
	 */
	@Test
	public void pencilStrokeShownWhileDrawnReplaysFromItsSavedCopy() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("g.png", 40, 30, BLUE, BLUE));
		d.selectLayer(d.getLayers().get(0));
		Ed.tool(d.frag, Pencil);
		d.frag.toolPencil.setColor(RED);
		d.frag.toolPencil.setActiveStrokeWidth(4);
		BEPainter p = d.getPainter();
		float[] xs = {5, 10, 15, 20, 25, 35};
		for (int i = 0; i < xs.length; i++)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			p.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, i, action, p.getSurfaceX(xs[i]), p.getSurfaceY(15), 0));
			Ed.sync(d);
			p.getSurfaceView().draw(new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888)));
			Ed.sync(d);
		}
		Ed.ok(d.frag);
		AbstractCommand[] run = d.layersHistory.getAllRunCommands();
		Object saved = d.frag.unser(d.frag.ser(run[run.length - 1].params[0]));
		d.undo(1);
		Ed.sync(d);
		assertEquals(BLUE, Ed.px(d.getLayers().get(0), 8, 15));
		Ed.run(d, new DrawPathCommand(d, saved));
		assertEquals(RED, Ed.px(d.getLayers().get(0), 8, 15));
	}

	/** a low tolerance fill from (5,5) leaves the red corner pixel; erasing from there clears the filled area */
	@Test
	public void fillAndEraseAreaFloodWithTolerance() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("h.png", 20, 10, BLUE, RED));
		d.selectLayer(d.getLayers().get(0));
		Ed.tool(d.frag, FillArea);
		Ed.touch(d, 5, 5, 5, 5);
		d.frag.toolFill.setColor(GREEN);
		d.frag.toolFill.setToleration(.1f);
		Ed.ok(d.frag);
		assertEquals(GREEN, Ed.px(d.getLayers().get(0), 15, 8));
		assertEquals(RED, Ed.px(d.getLayers().get(0), 0, 0));
		d.selectLayer(d.getLayers().get(0));
		Ed.tool(d.frag, EraseArea);
		Ed.touch(d, 5, 5, 5, 5);
		d.frag.toolFill.setToleration(.1f);
		Ed.ok(d.frag);
		assertEquals(0, Ed.px(d.getLayers().get(0), 15, 8));
		assertEquals(RED, Ed.px(d.getLayers().get(0), 0, 0));
	}

	/** each shape in red over (10,5)-(30,25), as a new layer */
	@Test
	public void shapesToolDrawsRectangleOvalAndLine() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("i.png", 40, 30, BLUE, BLUE));
		String[] shapes = {"Rectangle", "Oval", "Line"};
		// a pixel inside each shape, and one outside it but inside the rectangle
		int[][] in = {{11, 6}, {20, 15}, {20, 15}}, out = {{-1, -1}, {10, 5}, {12, 22}};
		for (int i = 0; i < 3; i++)
		{
			d.selectCanvas(false);
			Menu m = Ed.tool(d.frag, Shapes);
			assertTrue(AppDriver.choose(m, shapes[i]));
			d.frag.toolShape.setSelection(d, new Rect(10, 5, 30, 25));
			d.frag.toolShape.color = RED;
			d.frag.toolShape.strokeColor = RED;
			Ed.ok(d.frag);
			BELayer l = d.getLayers().get(i + 1);
			assertEquals(RED, Ed.px(l, in[i][0] - l.getX(), in[i][1] - l.getY()));
			if (out[i][0] >= 0)
				assertEquals(0, Ed.px(l, out[i][0] - l.getX(), out[i][1] - l.getY()) >>> 24);
		}
	}

	@Test
	public void textToolAddsTextLayerInAssetFont() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("j.png", 200, 100, BLUE, BLUE));
		Ed.tool(d.frag, Text);
		d.frag.toolText.text = "Hello";
		d.frag.toolText.fontName = "DejaVuSerif";
		d.frag.toolText.setColor(RED);
		Ed.ok(d.frag);
		BELayer l = d.getLayers().get(1);
		assertTrue(l.isTextLayer());
		assertEquals("DejaVuSerif", l.textProp.fontName);
		assertEquals("Hello", l.textProp.text);
		int[] p = l.getBitmap().getPixels();
		int red = 0;
		for (int c : p)
			if (c == RED)
				red++;
		assertTrue(red > 20);
	}

	/** the first frame, stretched over the canvas as a new layer */
	@Test
	public void framesToolAddsFrameLayer() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("k.png", 40, 30, BLUE, BLUE));
		Ed.tool(d.frag, Frames);
		d.frag.frames_holder.getChildAt(0).performClick();
		Ed.ok(d.frag);
		BELayer l = d.getLayers().get(1);
		assertEquals(40, l.getWidth());
		assertEquals(30, l.getHeight());
	}

	/** picking the first sticker commits it: a new layer with the sticker's pixels, and the Transform tool opens */
	@Test
	public void stickersToolAddsStickerLayer() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("l.png", 40, 30, BLUE, BLUE));
		Ed.tool(d.frag, Stickers);
		d.frag.stickers_holder.getChildAt(0).performClick();
		Ed.until(() -> d.getLayers().size() == 2);
		Ed.sync(d);
		int opaque = 0;
		for (int c : d.getLayers().get(1).getBitmap().getPixels())
			if (c >>> 24 == 255)
				opaque++;
		assertTrue(opaque > 0);
		Ed.until(() -> d.frag.curAType == Transform);
		assertEquals(Transform, d.frag.curAType);
	}
}
