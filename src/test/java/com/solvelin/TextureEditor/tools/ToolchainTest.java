/*
 * Drives the editor's Toolchain the way a user would, against a fresh 40 x 30 editor for each
 * test. Menu taps, preset buttons, seek bars and dialogs stand in for touches. The filter, text,
 * shape, properties, layer menu, crop, resize, rotate and blend tools are each applied, and the
 * document's layers, canvas size or state are checked, often across an undo. Which tool is current
 * is always read back from the Toolchain after each action, because applying, pressing back or
 * starting an extra tool replaces it.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.EditorDriver;
import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BoxBlurFilter;
import com.solvelin.TextureEditor.filters.CurlFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.CurlTool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.tools.filters.ShadowTool;
import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.tengine.context.TContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** The tools' rules, each through the Toolchain of an editor with an image open, as its menus and bars drive it */
@RunWith(RobolectricTestRunner.class)
public class ToolchainTest {
	private TEEditorActivity editor;
	private Document doc;
	private Toolchain tools;

	/**
	 * Runs before each test, so every test begins on a newly opened 40 x 30 document with its own
	 * Toolchain.
	 */
	@Before
	public void open() throws Exception {
		editor = EditorDriver.open(40, 30);
		doc = editor.getSelectedDocument();
		tools = editor.getToolchain();
	}

	private Tool current() {
		return tools.getCurrentTool();
	}

	/** A tap on the item of the tool's top toolbar (menu id, or 0 for Apply) */
	private void click(Tool tool, int id) throws Exception {
		Toolbar tb = tool.topToolbar;
		// Apply is found by its localized title because it is looked up without a menu id; any
		// nonzero id is looked up directly.
		MenuItem item = id != 0 ? tb.getMenu().findItem(id) : _find(tb.getMenu(), editor.getString(R.string.Apply));
		EditorDriver.tap(editor, item);
	}

	/**
	 * Returns the first item whose title matches exactly, and fails the test with the missing
	 * title if none does.
	 */
	private static MenuItem _find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		throw new AssertionError(title);
	}

	@Test
	public void filterPresetAndApplyRasterizeTheLayerAndBackClosesTheExtraTools() throws Exception {
		Layer image = doc.getLayers().get(0);
		EditorDriver.select(editor, image);
		click(current(), R.id.actionFilters);
		assertTrue(current() instanceof FiltersTool);
		// the Blur of the Filters bar's "Focus" page (the bar over the main menu's shortcuts bar)
		View bar = editor.getBottomContainer().getChildAt(editor.getBottomContainer().getChildCount() - 1);
		EditorDriver.find(bar, TextView.class, editor.getString(R.string.fcat_Focus)).performClick();
		EditorDriver.settle(editor);
		((View) EditorDriver.find(bar, TextView.class, editor.getString(R.string.t_Blur)).getParent()).performClick();
		EditorDriver.settle(editor);
		FilterTool<?> blur = (FilterTool<?>) current();
		EditorDriver.find(editor.getBottomContainer(), Button.class, "Fog").performClick();
		// The filter is private to FilterTool, so reflection reads which radius the Fog preset
		// set.
		Field f = FilterTool.class.getDeclaredField("filter");
		f.setAccessible(true);
		assertEquals(10f, ((BoxBlurFilter) f.get(blur)).getRadiusX_c(), 0);

		// Applying a filter replaces the layer with a rasterized ImageLayer, a new object that
		// keeps the old id; the undo must put back the very same object.
		click(blur, 0);
		Layer baked = doc.getLayers().get(0);
		assertTrue(baked instanceof ImageLayer);
		assertNotSame(image, baked);
		assertEquals(image.getId(), baked.getId());
		doc.undo();
		assertSame(image, doc.getLayers().get(0));

		// Back is pressed at most three times, once per stacked tool, so a tool that ignores back
		// fails the assertion below instead of looping forever.
		for (int i = 0; i < 3 && !(current() instanceof DocumentTool); i++)
			editor.onBackPressed();
		EditorDriver.settle(editor);
		assertTrue(current() instanceof DocumentTool);
		assertFalse(tools.isExtra(current()));

		// the shadow's Radius starts at the preset's blur (Strong: 0), not at its x offset (50)
		FilterTool<?> shadow = ShadowTool.getNewInfo().createTool(image, ShadowTool.getNewInfo().getPresets()[2]);
		tools.startExtra(shadow);
		shadow.showOptions();
		EditorDriver.settle(editor);
		assertEquals(0, ((SeekbarMenu) shadow.menuBuilder.subitems.get(0)).getValue(), 0);
		// the right curl presets mirror the left ones: the angles of each pair add up alike
		Filter.PresetBase<CurlFilter>[] curls = CurlTool.getNewInfo().getPresets();
		Rect bounds = new Rect(0, 0, 40, 30);
		float[] angle = new float[curls.length];
		for (int i = 0; i < curls.length; i++)
			angle[i] = curls[i].createFilter(bounds).u_angleRad.get();
		// The sums are compared through cos and sin, so angles that differ by a full turn still
		// count as equal.
		assertEquals(Math.cos(angle[0] + angle[1]), Math.cos(angle[4] + angle[5]), 1e-5);
		assertEquals(Math.sin(angle[0] + angle[1]), Math.sin(angle[4] + angle[5]), 1e-5);
	}

	@Test
	public void textShapePropertiesAndTheLayerMenu() throws Exception {
		// The text tool first asks for the text in a dialog; the layer only appears after the
		// positive button and Apply.
		TextTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		EditorDriver.find(prompt.getWindow().getDecorView(), EditText.class, null).setText("Hello");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		List<FontInfo> fonts = editor.getFontInfosList();
		// The last font in the list is picked so the check shows a chosen font being stored, not
		// the default.
		String font = fonts.get(fonts.size() - 1).getName();
		((TextTool) current()).setFontName(font);
		click(current(), 0);
		// The image is at index 0, so the new text layer lands above it at index 1.
		TextLayer text = (TextLayer) doc.getLayers().get(1);
		assertEquals("Hello", text.getState().text);
		assertEquals(font, text.getState().fontName);

		ShapeTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		click(current(), 0);
		assertEquals(3, doc.getLayers().size());
		Layer shape = doc.getLayers().get(2);
		assertTrue(shape instanceof ShapeLayer);

		// properties: opacity typed into its bar, visibility toggled, then Apply
		EditorDriver.select(editor, shape);
		click(current(), R.id.actionProperties);
		LayerPropertiesTool props = (LayerPropertiesTool) current();
		SeekEdit opacity = ((SeekbarsSubMenu) props.menuBuilder.subitems.get(0)).subitems.get(0).createSeekEdit();
		EditText typed = EditorDriver.find(opacity, EditText.class, null);
		typed.setText("50");
		// The Done action commits the typed value, and 50 becomes the opacity 0.5.
		typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditorDriver.tap(editor, _find(props.bottomToolbar.getMenu(), editor.getString(R.string.t_Visible)));
		click(props, 0);
		assertEquals(0.5f, shape.getState().opacity, 1e-4);
		assertFalse(shape.getVisible());
		// A single undo reverts both the opacity and the visibility, so the properties tool
		// commits them as one step.
		doc.undo();
		assertEquals(1f, shape.getState().opacity, 1e-4);
		assertTrue(shape.getVisible());

		// the layer menu of the shape: duplicate, send to back, merge down, delete
		EditorDriver.select(editor, shape);
		click(current(), R.id.actionDuplicate);
		assertEquals(4, doc.getLayers().size());
		Layer copy = doc.getSelectedLayer();
		// The duplicate is selected and placed on top, at index 3 of 4.
		assertEquals(3, doc.getLayers().indexOf(copy));
		click(current(), R.id.actionSendBackward);
		assertEquals(2, doc.getLayers().indexOf(copy));
		// Merging down joins the copy at index 2 with the text layer below it; the result is an
		// ImageLayer that keeps the text layer's id.
		click(current(), R.id.actionMergeLayers);
		assertEquals(3, doc.getLayers().size());
		assertEquals(text.getId(), doc.getLayers().get(1).getId());
		assertTrue(doc.getLayers().get(1) instanceof ImageLayer);
		// This deletes the merged layer, which leaves the original shape at index 1.
		click(current(), R.id.actionDelete);
		assertEquals(2, doc.getLayers().size());
		assertSame(shape, doc.getLayers().get(1));

		// a line of positive slope keeps it when the shape tool opens on it again
		ShapeLayer line = (ShapeLayer) shape;
		line.setShape(ShapeLayer.Shape.LINE);
		line.setLineSlopePositive(true);
		EditorDriver.select(editor, line);
		ShapeTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		// Reopening the shape tool on the line must not reset its slope.
		assertTrue(line.getState().slopePositive);
		click(current(), 0);

		// a blend equation picked for a layer with no blend mode is the layer's; SRC_OVER stays
		tools.startExtra(__BlendFuncTool.getNewInfo().createTool(line));
		EditorDriver.settle(editor);
		// The first bottom item's submenu lists the blend equations, and the last one tapped here
		// is reverse subtract.
		android.view.SubMenu equations = current().bottomToolbar.getMenu().getItem(0).getSubMenu();
		EditorDriver.tap(editor, equations.getItem(equations.size() - 1));
		assertEquals(GLES20.GL_FUNC_REVERSE_SUBTRACT, line.getState().blendMode.equationRGB);
		// The shared SRC_OVER constant still has ADD, so picking an equation changed the layer's
		// own blend mode and not the constant.
		assertEquals(GLES20.GL_FUNC_ADD, TContext.BlendMode.SRC_OVER.equationRGB);
	}

	@Test
	public void cropAndResizeChangeTheCanvasSize() throws Exception {
		CropTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		click(current(), 0);
		// The crop applied with its defaults turns 40 x 30 into 32 x 24.
		assertEquals(32, doc.getCanvasWidth());
		assertEquals(24, doc.getCanvasHeight());

		ResizeTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		TransformTool resize = (TransformTool) current();
		resize.getChanges().scaleX = 2; // as its Scale option sets them
		resize.getChanges().scaleY = 2;
		// Scaling by 2 turns 32 x 24 into 64 x 48, and the undo brings the width back to 32.
		click(resize, 0);
		assertEquals(64, doc.getCanvasWidth());
		assertEquals(48, doc.getCanvasHeight());
		doc.undo();
		assertEquals(32, doc.getCanvasWidth());
	}

	@Test
	public void rotateKeepsItsQuarterTurnWhenTheEditorIsRecreated() throws Exception {
		RotateTool.getNewInfo().open(doc);
		EditorDriver.settle(editor);
		assertEquals(90f, ((RotateTool) current()).getChanges().rotationDeg, 0);
		EditorDriver.controller.recreate();
		// Recreation replaces the activity, so the field must point at the new instance before the
		// document is read.
		editor = EditorDriver.controller.get();
		// The tool is only read back once the new activity has a document with its context.
		EditorDriver.waitFor(() -> editor.getSelectedDocument() != null && editor.getSelectedDocument().getContext() != null);
		assertEquals(90f, ((RotateTool) editor.getCurrentTool()).getChanges().rotationDeg, 0);
	}
}
