package com.zalvotec.BitmapEditor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalvotec.BitmapEditor.commands.ColorsCommand;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.PhotoEditor.PEActivity;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import static com.zalvotec.BitmapEditor.BEFragment.MenuType.MainMenu;
import static com.zalvotec.BitmapEditor.BEFragment.ToolAction.CloseOptionsOk;
import static com.zalvotec.BitmapEditor.BEFragment.ToolAction.OpenOptions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCommandTest
{
	static final int RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

	/** flip horizontally, then vertically: the red corner pixel walks back and forth with undo and redo */
	@Test
	public void undoesAndRedoesTwoCommands() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("a.png", 40, 30, BLUE, RED));
		Ed.run(d, new FlipCommand(d, 1));
		Ed.run(d, new FlipCommand(d, 2));
		assertEquals(RED, Ed.px(d.getLayers().get(0), 39, 29));
		int[][] corners = {{39, 0}, {0, 0}, {39, 0}, {39, 29}};
		for (int i = 0; i < 4; i++)
		{
			if (i < 2)
				d.undo(1);
			else
				d.redo();
			Ed.sync(d);
			assertEquals(RED, Ed.px(d.getLayers().get(0), corners[i][0], corners[i][1]));
		}
	}

	/** a quarter turn of the whole picture, previewed, leaves the canvas size; applied, it turns it once */
	@Test
	public void previewedQuarterTurnTurnsTheCanvasOnlyWhenApplied() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("t.png", 40, 30, BLUE, RED));
		d.previewCommand(new FlipCommand(d, 4));
		Ed.sync(d);
		assertEquals(40, d.getWidth());
		d.applyPreviewCommand();
		Ed.sync(d);
		assertEquals(30, d.getWidth());
		assertEquals(40, d.getHeight());
	}

	/** a saved action holding a colours command (brightness +50%) runs from the Actions tool */
	@Test
	public void replaysSavedColoursAction() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("b.png", 4, 4, 0xff404040, 0xff404040));
		BEFragment f = d.frag;
		f.doAction(OpenOptions, BEFragment.ToolType.Actions, MainMenu);
		ContentValues cv = new ContentValues();
		cv.put("name", "A");
		f.saveCommandToAction(f.db.insert("actions", cv), new ColorsCommand(d, 0.5f, 0f, 0f));
		f.refresh_saved_actions();
		f.select_action(f.saved_actions.getTabAt(1));
		f.doAction(CloseOptionsOk, BEFragment.ToolType.Actions, MainMenu);
		Ed.sync(d);
		assertEquals(0xff606060, Ed.px(d.getLayers().get(0), 1, 1));
	}

	/** a half transparent fill keeping alpha, from the top left of a red 4 x 2 image with one blue pixel: every red pixel once */
	@Test
	public void fillsEachSimilarPixelOnce() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("f.png", 4, 2, RED, RED));
		d.getLayers().get(0).getBitmap().setRGB(2, 0, 1, 1, new int[] {BLUE}, 0, 1);
		Ed.run(d, new FillCommand(d, Arrays.asList(0), 0, 0, 0x8000ff00, 0f, true));
		for (int i = 0; i < 8; i++)
			assertEquals("pixel " + i, i == 2 ? BLUE : 0x8000ff00, Ed.px(d.getLayers().get(0), i % 4, i / 4));
	}

	/** a layer over the bottom right edge: the canvas grows to hold both layers */
	@Test
	public void autocropsCanvasToLayers() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("c.png", 40, 30, BLUE, BLUE));
		d.addLayer(new BufferedImage(10, 10, d.worker), false, 35, 25);
		Ed.until(() -> d.getLayers().size() == 2);
		d.selectCanvas(false);
		d.frag.actionAutocrop();
		Ed.sync(d);
		assertEquals(45, d.getWidth());
		assertEquals(35, d.getHeight());
	}

	/** empty layer, duplicate, copy and paste, delete */
	@Test
	public void addsDuplicatesPastesAndDeletesLayers() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("d.png", 20, 10, BLUE, RED));
		BEFragment f = d.frag;
		f.actionNewLayer();
		Ed.sync(d);
		assertEquals(2, d.getLayers().size());
		assertEquals(0, Ed.px(d.getLayers().get(1), 0, 0));
		d.selectLayer(d.getLayers().get(0));
		Ed.layerMenu(f, R.string.Duplicate);
		Ed.layerMenu(f, R.string.Copy);
		f.actionPasteLayer();
		Ed.sync(d);
		assertEquals(4, d.getLayers().size());
		assertEquals(RED, Ed.px(d.getLayers().get(2), 0, 0));
		assertEquals(RED, Ed.px(d.getLayers().get(3), 0, 0));
		// the paste's completion selects the new layer on the main thread after the worker, once a frame has lifted the layout's barrier
		Ed.until(() -> d.getSelectedLayer() == d.getLayers().get(3));
		assertSame(d.getLayers().get(3), d.getSelectedLayer());
		Ed.layerMenu(f, R.string.Delete);
		Ed.sync(d);
		assertEquals(3, d.getLayers().size());
	}

	/** a green layer over the red image: send backward, bring forward, hide, merge down */
	@Test
	public void ordersHidesAndMergesLayers() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("e.png", 10, 10, RED, RED));
		BufferedImage green = new BufferedImage(10, 10, d.worker);
		green.fillRect(GREEN, 0, 0, 10, 10);
		d.addLayer(green, false, 0, 0);
		Ed.until(() -> d.getLayers().size() == 2);
		Ed.sync(d); // the added layer gets selected
		BELayer top = d.getSelectedLayer();
		Ed.layerMenu(d.frag, R.string.Send_backward);
		Ed.sync(d);
		assertSame(top, d.getLayers().get(0));
		Ed.layerMenu(d.frag, R.string.Bring_forward);
		Ed.sync(d);
		assertSame(top, d.getLayers().get(1));
		Ed.layerMenu(d.frag, R.string.Toggle_visibility);
		assertFalse(top.isVisible());
		assertEquals(RED, Ed.px(d.getPainter().renderCanvasOptimized(), 5, 5));
		Ed.layerMenu(d.frag, R.string.Toggle_visibility);
		Ed.layerMenu(d.frag, R.string.Merge_layers);
		Ed.sync(d);
		assertEquals(1, d.getLayers().size());
		assertEquals(GREEN, Ed.px(d.getLayers().get(0), 5, 5));
	}

	/** the picture chosen for import (request 3) becomes a layer over the image */
	@Test
	public void importsLayerFromFile() throws Exception
	{
		BEDocument d = Ed.open(Ed.png("f.png", 20, 10, BLUE, BLUE));
		BEFragment.showImageImportActivityChooser(d.activity);
		Ed.result(d.activity, new Intent().setData(Uri.fromFile(Ed.png("g.png", 5, 5, GREEN, GREEN))));
		Ed.until(() -> d.getLayers().size() == 2);
		Ed.sync(d);
		assertEquals(5, d.getLayers().get(1).getWidth());
		assertEquals(GREEN, Ed.px(d.getLayers().get(1), 2, 2));
	}

	/** two pictures of a folder, laid out in a row on a canvas of the dialog's size (the screen's), saved as collage.png */
	@Test
	public void makesCollageOfFolder() throws Exception
	{
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pics");
		dir.mkdirs();
		Ed.png("pics/1.png", 10, 10, RED, RED);
		Ed.png("pics/2.png", 10, 10, GREEN, GREEN);
		PEActivity a = Ed.start(new Intent("com.zalvotec.PhotoEditor.action.COLLAGE_DIALOG").setClass(RuntimeEnvironment.getApplication(), PEActivity.class));
		Ed.until(() -> a.frag.collageDialog != null && a.frag.collageDialog.getDialog() != null);
		BEFragment.showFolderSelectionActivityChooser(a);
		Ed.result(a, new Intent().setData(Uri.fromFile(dir)));
		((AlertDialog) a.frag.collageDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File out = new File(dir, "collage.png");
		Ed.until(out::exists);
		Ed.sync(a.frag.getCurTab());
		Bitmap b = BitmapFactory.decodeFile(out.getPath());
		assertEquals(320, b.getWidth());
		assertEquals(470, b.getHeight());
		assertEquals(new HashSet<>(Arrays.asList(RED, GREEN)), new HashSet<>(Arrays.asList(b.getPixel(5, 5), b.getPixel(15, 5))));
	}
}
