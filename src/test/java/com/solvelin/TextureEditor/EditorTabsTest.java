/*
 * Opens the editor through EditorDriver and drives its tabs, layer menu, main menu undo and redo,
 * and keyboard shortcuts, checking the selected document's layers, canvas and current tool after
 * each step. After each tap, back press or key, EditorDriver.settle lets posted work finish before
 * the assertions. doc() and current() read the editor's selection again on every call, because
 * switching tabs or tools changes both.
 */
package com.solvelin.TextureEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.AlignTool;
import com.solvelin.TextureEditor.tools.CropTool;
import com.solvelin.TextureEditor.tools.DocumentTool;
import com.solvelin.TextureEditor.tools.DrawTool;
import com.solvelin.TextureEditor.tools.EraseAreaTool;
import com.solvelin.TextureEditor.tools.EraserTool;
import com.solvelin.TextureEditor.tools.FillTool;
import com.solvelin.TextureEditor.tools.LayerPropertiesTool;
import com.solvelin.TextureEditor.tools.ResizeTool;
import com.solvelin.TextureEditor.tools.RotateTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.system.ScaleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The editor's tabs, layer menu, main menu undo/redo and keyboard shortcuts, each through PhotoEffects' editor */
@RunWith(RobolectricTestRunner.class)
public class EditorTabsTest {
	/**
	 * Set at the start of each test by EditorDriver.open.
	 */
	private TEEditorActivity editor;

	private Document doc() {
		return editor.getSelectedDocument();
	}

	private Tool current() {
		return editor.getCurrentTool();
	}

	/** A tap on the item of the current tool's top toolbar */
	private void click(int id) throws Exception {
		EditorDriver.tap(editor, current().topToolbar.getMenu().findItem(id));
	}

	/** The layer of the layers bar's top row */
	private Object layersBarTop() {
		// The layers bar's first row view carries its layer as a tag.
		return ((ViewGroup) editor.getLayersView().getChildAt(0)).getChildAt(0).getTag();
	}

	private void back() throws Exception {
		editor.onBackPressed();
		EditorDriver.settle(editor);
	}

	private void key(int code) throws Exception {
		// Shortcuts are sent as key-up events only.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		EditorDriver.settle(editor);
	}

	@Test
	public void sharedImagesOpenAsTabsThatSwitchAndCloseAskingOnlyWhenChanged() throws Exception {
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.fromFile(EditorDriver.png("a.png", 40, 30, 0xff3366cc)));
		uris.add(Uri.fromFile(EditorDriver.png("b.png", 20, 50, 0xffcc6633)));
		uris.add(Uri.fromFile(EditorDriver.png("c.png", 10, 10, 0xff33cc66)));
		// Granted before opening, so the editor can read the three shared files.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE);
		editor = EditorDriver.open(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		List<TEApplicationTab> tabs = editor.getTabs();
		// Only the first two tabs are waited on; the third is the one selected when the editor
		// opens.
		EditorDriver.waitFor(() -> tabs.get(0).getDocument().getLayers().size() == 1 && tabs.get(1).getDocument().getLayers().size() == 1);
		assertEquals(3, tabs.size());
		assertEquals(40, tabs.get(0).getDocument().getCanvasWidth());
		assertEquals(50, tabs.get(1).getDocument().getCanvasHeight());
		assertSame(tabs.get(2), editor.getSelectedTab());

		editor.selectTab(tabs.get(0)); // the editor shows no tab bar (its updateTabMenu is empty)
		assertSame(tabs.get(0).getDocument(), doc());
		assertSame(doc().getLayers().get(0), layersBarTop());
		editor.selectTab(tabs.get(2));
		assertSame(tabs.get(2).getDocument(), doc());
		assertSame(doc().getLayers().get(0), layersBarTop());

		// changed: back asks first; Cancel keeps it, Save to the gallery closes it once saved, Close closes it
		for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			TEApplicationTab tab = editor.getSelectedTab();
			tab.executeUsync(new AddLayerCommand<>(new ColorLayer(10, 10, 0xffff0000)));
			EditorDriver.settle(editor);
			back(); // the new layer's menu
			assertTrue(current() instanceof DocumentTool);
			doc().setViewUsync(ScaleMode.FIT); // a tab loaded while hidden may have been sized then; back would first fit it
			back();
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(editor.getString(R.string.dialog_close_doc_message), shadowOf(ask).getMessage().toString());
			ask.getButton(which).performClick();
			EditorDriver.waitFor(() -> true);
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
				assertNotNull(save.findViewById(R.id.format_png));
				save.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Gallery
				EditorDriver.waitFor(() -> !tabs.contains(tab));
			}
			// Only Cancel leaves the tab open.
			assertEquals(which == DialogInterface.BUTTON_NEGATIVE, tabs.contains(tab));
		}

		// the other tab, unchanged: back closes it at once, and the editor with it; its worker stops
		assertSame(tabs.get(0), editor.getSelectedTab());
		assertSame(doc().getLayers().get(0), layersBarTop());
		doc().setViewUsync(ScaleMode.FIT);
		// The worker is taken before closing, because the document stops being reachable through
		// the editor afterwards.
		Thread worker = doc().getWorker();
		editor.onBackPressed();
		// Closing the last tab finishes the editor without asking, since this tab was never
		// changed.
		assertEquals(0, tabs.size());
		assertTrue(editor.isFinishing());
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void layerMenuCopyPasteVisibilityOrderMergeAndDuplicateInNewProject() throws Exception {
		editor = EditorDriver.open(40, 30);
		Layer image = doc().getLayers().get(0);
		EditorDriver.select(editor, image);
		click(R.id.actionCopy);
		assertEquals(editor.getString(R.string.t_tool_Copy_copied), ShadowToast.getTextOfLatestToast());
		back();
		assertTrue(current() instanceof DocumentTool);

		// the Paste item of the shortcuts bar's "Add" group
		View bar = editor.getBottomContainer();
		// The Add group is opened first; the Paste label's parent row is what takes the click.
		EditorDriver.find(bar, TextView.class, editor.getString(R.string.Add)).performClick();
		EditorDriver.settle(editor);
		((View) EditorDriver.find(bar, TextView.class, editor.getString(R.string.t_Paste)).getParent()).performClick();
		EditorDriver.settle(editor);
		// The paste adds a second layer of the same class, a new object, and selects it.
		assertEquals(2, doc().getLayers().size());
		Layer pasted = doc().getLayers().get(1);
		assertNotSame(image, pasted);
		assertEquals(image.getClass(), pasted.getClass());
		assertSame(pasted, doc().getSelectedLayer());

		click(R.id.actionToggleVisibility);
		assertFalse(pasted.getVisible());
		click(R.id.actionSendToBack);
		assertEquals(0, doc().getLayers().indexOf(pasted));
		// With the pasted layer at the bottom, merging down has nothing to merge into, so the
		// count stays at two.
		click(R.id.actionMergeLayers);
		assertEquals(editor.getString(R.string.t_tool_MergeDown_no_layers_beneath_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(2, doc().getLayers().size());
		click(R.id.actionBringToFront);
		assertEquals(1, doc().getLayers().indexOf(pasted));

		click(R.id.actionDuplicateInNewProject);
		// The new project is a second tab holding one copy of the layer, with its canvas sized to
		// the layer's width.
		EditorDriver.waitFor(() -> editor.getTabs().size() == 2 && doc().getLayers().size() == 1);
		assertEquals(pasted.getWidth(), doc().getCanvasWidth());
		assertEquals(pasted.getClass(), doc().getLayers().get(0).getClass());

		// the new project has no file: its loading leaves it changed, so closing it asks first
		TEApplicationTab project = editor.getSelectedTab();
		project.resetDocument();
		assertTrue(project.isChanged());
	}

	@Test
	public void mainMenuUndoesAndRedoesTwoCommands() throws Exception {
		editor = EditorDriver.open(40, 30);
		TEApplicationTab tab = editor.getSelectedTab();
		tab.executeUsync(new AddLayerCommand<>(new ColorLayer(10, 10, 0xffff0000)));
		// Two commands on a one-layer document give three layers. Two undos step 3 to 2 to 1, and
		// two redos go back to 3.
		tab.executeUsync(new AddLayerCommand<>(new ColorLayer(5, 5, 0xff00ff00)));
		EditorDriver.settle(editor);
		back();
		assertTrue(current() instanceof DocumentTool);
		click(R.id.actionUndo);
		assertEquals(2, doc().getLayers().size());
		click(R.id.actionUndo);
		assertEquals(1, doc().getLayers().size());
		click(R.id.actionRedo);
		click(R.id.actionRedo);
		assertEquals(3, doc().getLayers().size());
	}

	@Test
	public void keysRunTheLayerCommandsUndoRedoAndDuplicateInNewProject() throws Exception {
		editor = EditorDriver.open(40, 30);
		EditorDriver.select(editor, doc().getLayers().get(0));
		// V adds a layer, [ undoes that and ] redoes it, so the count goes 2, 1, 2.
		key(KeyEvent.KEYCODE_V);
		assertEquals(2, doc().getLayers().size());
		key(KeyEvent.KEYCODE_LEFT_BRACKET);
		assertEquals(1, doc().getLayers().size());
		key(KeyEvent.KEYCODE_RIGHT_BRACKET);
		assertEquals(2, doc().getLayers().size());
		EditorDriver.select(editor, doc().getLayers().get(1));
		// With the top layer selected, G merges it into the layer below, leaving one layer, which
		// is then selected.
		key(KeyEvent.KEYCODE_G);
		assertEquals(1, doc().getLayers().size());
		Layer merged = doc().getSelectedLayer();
		key(KeyEvent.KEYCODE_H);
		assertFalse(merged.getVisible());
		key(KeyEvent.KEYCODE_V);
		assertEquals(2, doc().getLayers().size());
		key(KeyEvent.KEYCODE_DEL);
		assertEquals(1, doc().getLayers().size());
		EditorDriver.select(editor, merged);
		key(KeyEvent.KEYCODE_N);
		EditorDriver.waitFor(() -> editor.getTabs().size() == 2 && doc().getLayers().size() == 1);
		assertEquals(merged.getClass(), doc().getLayers().get(0).getClass());
	}

	@Test
	public void keysZoomAndOpenTheTools() throws Exception {
		editor = EditorDriver.open(40, 30);
		Document doc = doc();
		// 1 sets zoom 1, = doubles it to 2, - halves it back to 1, and 0 fits the canvas to the
		// view.
		key(KeyEvent.KEYCODE_1);
		assertEquals(1f, doc.getViewZoomX(), 0);
		key(KeyEvent.KEYCODE_EQUALS);
		assertEquals(2f, doc.getViewZoomX(), 0);
		key(KeyEvent.KEYCODE_MINUS);
		assertEquals(1f, doc.getViewZoomX(), 0);
		key(KeyEvent.KEYCODE_0);
		assertTrue(doc.hasViewMove(ScaleMode.FIT));

		// Each key opens its tool; back must then return to the very same tool instance that was
		// current before.
		Object[][] keys = {{KeyEvent.KEYCODE_S, ResizeTool.class}, {KeyEvent.KEYCODE_C, CropTool.class}, {KeyEvent.KEYCODE_R, RotateTool.class},
				{KeyEvent.KEYCODE_D, DrawTool.class}, {KeyEvent.KEYCODE_M, LayerPropertiesTool.class}, {KeyEvent.KEYCODE_A, AlignTool.class},
				{KeyEvent.KEYCODE_E, EraserTool.class}, {KeyEvent.KEYCODE_F, FillTool.class}, {KeyEvent.KEYCODE_B, EraseAreaTool.class}};
		for (Object[] k : keys) {
			// S, C, R and D come before M in the table and run with no layer selected; the
			// selection made here stays for the keys after M.
			if (k[0].equals(KeyEvent.KEYCODE_M))
				EditorDriver.select(editor, doc.getLayers().get(0)); // the rest need a selected layer
			Tool before = current();
			key((Integer) k[0]);
			assertEquals(k[1], current().getClass());
			back();
			assertSame(before, current());
		}
	}
}
