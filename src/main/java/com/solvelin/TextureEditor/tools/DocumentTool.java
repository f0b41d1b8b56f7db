/*
 * Turns the document's main menu into the base tool of the toolchain. onCreate builds the top
 * toolbar from the document menu and sends each click, wrapped in the selected tab's
 * interactHandled, to _onMenuItem, which calls the matching helper or document method by id and
 * reports a main-menu event. Selecting a layer hands control to a LayerTool started as an extra.
 * That happens when the selection changes, and again when this tool comes back on top with a layer
 * still selected.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.tools.abstracts.ShortcutsTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.TEA;

/**
 * The base tool, current while no layer is selected: the main menu (save, quick save, share,
 * details, undo, redo, zoom) and the shortcuts bar. Selecting a layer opens its layer menu over it.
 */
public class DocumentTool extends ShortcutsTool {

	private static final long serialVersionUID = 2719925468364390812L;

	/**
	 * createTool ignores the layer it is given and always returns a new DocumentTool.
	 */
	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_app_title, R.drawable.ic_photo_black_24dp, "Document", "main menu") {
			private static final long serialVersionUID = -4617829136411630950L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new DocumentTool();
			}
		};
	}

	public DocumentTool() {
		super(getNewInfo());
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		_createTopToolbar(getTitle(), R.menu.document, reason == CreateReason.ADD);
		topToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				// The editor and tab are read at click time, so the action goes to the tab
				// selected then; with no tab the click is still reported as handled but nothing
				// runs.
				final TEEditorActivity editor = TEApplication.getEditor();
				final TEApplicationTab tab = editor.getSelectedTab();
				if (tab != null)
					tab.interactHandled(new Runnable() {
						@Override
						public void run() {
							_onMenuItem(editor, tab, item.getItemId());
						}
					});
				return true;
			}
		});
		_recreateBottomView();
	}

	/**
	 * Ids not listed here do nothing and send no event; each handled id sends its event right
	 * after starting its action.
	 */
	private void _onMenuItem(@NonNull TEEditorActivity editor, @NonNull TEApplicationTab tab, int id) {
		if (id == R.id.actionSave) {
			WidgetHelper.showSaveDialog(tab, null);
			TEA.sendMainMenuEvent("Save");
		} else if (id == R.id.actionQuickSave) {
			WidgetHelper.quickSave(tab);
			TEA.sendMainMenuEvent("Quick_save");
		} else if (id == R.id.actionShare) {
			EditorHelper.shareAsync(editor, tab);
			TEA.sendMainMenuEvent("Share");
		} else if (id == R.id.actionDetails) {
			WidgetHelper.showDetailsDialog(tab);
			TEA.sendMainMenuEvent("Details");
		} else if (id == R.id.actionZoom) {
			ZoomTool.getNewInfo().open(tab.getDocument());
			TEA.sendMainMenuEvent("Zoom");
		} else if (id == R.id.actionUndo || id == R.id.actionRedo) {
			if (id == R.id.actionUndo)
				tab.getDocument().undo();
			else
				tab.getDocument().redo();
			// Both undo and redo change the document, so onAfterExecute follows either one.
			tab.onAfterExecute();
			TEA.sendMainMenuEvent(id == R.id.actionUndo ? "Undo" : "Redo");
		}
	}

	/** A layer selected while this tool is current gets its layer menu */
	@Override
	public void onSelectedLayerChanged(@Nullable Layer layer) {
		// A null layer, meaning a deselection, starts nothing.
		if (layer != null)
			getToolchain().startExtra(LayerTool.getNewInfo().createTool(layer));
	}

	/** Back on top with a layer still selected (e.g. one just added): its layer menu opens */
	@Override
	public void onToolchainChanged(@NonNull Toolchain toolchain) {
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		Document doc = editor != null ? editor.getSelectedDocument() : null;
		// Acts only while this tool is current and a document with a selected layer exists;
		// getEditorIfAny may give null, so each step is checked.
		if (toolchain.getCurrentTool() == this && doc != null && doc.getSelectedLayer() != null)
			onSelectedLayerChanged(doc.getSelectedLayer());
	}

	@Override
	public boolean isModal() {
		return false;
	}

	/**
	 * Left empty, so this tool's toolbar gets no apply item.
	 */
	@Override
	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
	}

	@Override
	protected int _getCloseIconRes() {
		return 0;
	}
}
