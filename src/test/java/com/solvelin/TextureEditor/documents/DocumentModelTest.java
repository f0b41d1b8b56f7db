/*
 * Tests document rules through a real editor tab on a 100×80 image, opened afresh before each
 * test. Commands go through tab.executeUsync followed by settle, matching how the editor runs
 * them. layers() turns the layer stack into a string, so whole states can be recorded after each
 * step and compared after undo and redo. The tests cover stepping through history, the history
 * limit, the changed flag following the history position, and shallow duplicates.
 */
package com.solvelin.TextureEditor.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvelin.TextureEditor.EditorDriver;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.commands.DeleteCommand;
import com.solvelin.TextureEditor.commands.DuplicateCommand;
import com.solvelin.TextureEditor.commands.MergeDownCommand;
import com.solvelin.TextureEditor.commands.ReorderCommand;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The document rules the editor's jobs rest on, through the Document of an editor tab as TEApplicationTab runs it */
@RunWith(RobolectricTestRunner.class)
public class DocumentModelTest {
	private TEEditorActivity editor;
	private TEApplicationTab tab;
	/**
	 * The document of the selected tab; the tests call undo and redo on it directly.
	 */
	private Document doc;

	@Before
	public void open() throws Exception {
		editor = EditorDriver.open(100, 80);
		tab = editor.getSelectedTab();
		doc = tab.getDocument();
	}

	private void execute(Command cmd) throws Exception {
		tab.executeUsync(cmd);
		EditorDriver.settle(editor);
	}

	/**
	 * Each layer is written as its id, the first letter of its class name and a space. Equal
	 * strings therefore mean the same ids, classes and order.
	 */
	private String layers() {
		StringBuilder sb = new StringBuilder();
		for (Layer l : doc.getLayers())
			sb.append(l.getId()).append(l.getClass().getSimpleName().charAt(0)).append(' ');
		return sb.toString();
	}

	@Test
	public void layerOperationsUndoAndRedoStepByStep() throws Exception {
		// steps.get(k) is the state after the k-th command, and steps.get(0) the state before any.
		List<String> steps = new ArrayList<>();
		steps.add(layers());
		Command[] commands = {
				new AddLayerCommand<>(new ColorLayer(10, 10, 0xffff0000)),
				new AddLayerCommand<>(new ColorLayer(20, 20, 0xff00ff00)),
				new ReorderCommand(ReorderCommand.Reorder.SEND_BACKWARD),
				new MergeDownCommand(),
				new DuplicateCommand(50, 50),
				new DeleteCommand()};
		for (Command c : commands) {
			execute(c);
			steps.add(layers());
		}
		// the image, a red and a green layer; green, sent below red, merged into the image, which keeps its id
		String[] ids = steps.get(2).split(" ");
		assertEquals(3, ids.length);
		assertEquals(ids[0] + " " + ids[1] + " ", steps.get(4));
		// The duplicate adds a third layer, and the delete returns exactly to the state after the
		// merge. Because ids are compared, the deleted layer is the duplicate and not an earlier
		// one.
		assertEquals(3, steps.get(5).split(" ").length);
		assertEquals(steps.get(4), steps.get(6));
		// Undoing from the last state, the i-th undo must reach steps.get(i), down to the initial
		// state; the redos then walk forward through the same states.
		for (int i = steps.size() - 2; i >= 0; i--) {
			doc.undo();
			assertEquals(steps.get(i), layers());
		}
		for (int i = 1; i < steps.size(); i++) {
			doc.redo();
			assertEquals(steps.get(i), layers());
		}
	}

	@Test
	public void historyLimitDropsTheOldestSteps() throws Exception {
		// 12 added plus the image makes 13 layers. The 20 undos go past what history holds, and
		// the ones beyond it leave the layers as they are.
		for (int i = 0; i < 12; i++)
			execute(new AddLayerCommand<>(new ColorLayer(1, 1, i)));
		for (int i = 0; i < 20; i++)
			doc.undo();
		// the image and the first two added: TEApplication.DEFAULT_HISTORY_ENTRIES (10) undos
		assertEquals(3, doc.getLayers().size());
	}

	@Test
	public void changedSinceSaveFollowsTheStepAndShallowDuplicateSharesLayersNotHistory() throws Exception {
		// The changed flag follows the history position: undoing back to the state it opened with
		// clears it, and redo sets it again.
		assertFalse(tab.isChanged());
		execute(new AddLayerCommand<>(new ColorLayer(1, 1, 0)));
		assertTrue(tab.isChanged());
		doc.undo();
		assertFalse(tab.isChanged());
		doc.redo();
		assertTrue(tab.isChanged());

		// The copy shares the layer objects, but its history is its own and lacks the add, so undo
		// on the copy leaves it at 2 layers. Undo on the original then drops its own list to 1
		// while the copy's list stays at 2.
		Document copy = doc.shallowDuplicate(false);
		assertSame(doc.getLayers().get(1), copy.getLayers().get(1));
		assertNotSame(doc.getHistory(), copy.getHistory());
		copy.undo();
		assertEquals(2, copy.getLayers().size());
		doc.undo();
		assertEquals(1, doc.getLayers().size());
		assertEquals(2, copy.getLayers().size());
	}
}
