/*
 * Shows a layer's context toolbar while a layer is selected. Each menu choice becomes a command,
 * an extra tool started on the toolchain, or a direct change to the document, and most choices
 * also send an analytics event. Menu clicks read the document's selected layer at click time, not
 * the layer held by this tool. Pending drags from the LayerDragTool base are flushed with
 * applyLayerDrags before conclusion, before toolchain changes and before most commands. A change
 * of selection closes this tool and, for a non-null layer, starts a fresh LayerTool unless one is
 * already current.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.DeleteCommand;
import com.solvelin.TextureEditor.commands.DuplicateCommand;
import com.solvelin.TextureEditor.commands.MergeDownCommand;
import com.solvelin.TextureEditor.commands.MoveToCommand;
import com.solvelin.TextureEditor.commands.ReorderCommand;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ShapeLayer;
import com.solvelin.TextureEditor.documents.layers.TextLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.EditableLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.NoiseFilter;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.abstracts.LayerDragTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.helper.DH;

import java.lang.ref.WeakReference;

public class LayerTool extends LayerDragTool {

	private static final long serialVersionUID = -4352900518007143003L;

	/**
	 * The layer this tool was opened for; onBeforeCommandExecution closes the tool once this layer
	 * is no longer among the document's layers.
	 */
	@NonNull
	protected Layer layer;

	// -------------

	LayerTool(@NonNull Layer layer) {
		// Every LayerTool gets a fresh Info from getNewInfo; onSelectedLayerChanged uses that same
		// info to create replacement tools.
		super(getNewInfo());

		this.layer = layer;
	}

	public static final Tool.Info<Layer> getNewInfo() {
		// Built with id 0, the layers icon and empty strings; createTool throws
		// IllegalArgumentException for a null layer, so a LayerTool always holds a layer.
		return new Tool.Info<Layer>(0, R.drawable.ic_layers_black_24dp, "", "") {

			private static final long serialVersionUID = -7321397358962976716L;

			@NonNull
			@Override
			public LayerTool createTool(@Nullable Layer layer) {
				if(layer == null) throw new IllegalArgumentException();

				return new LayerTool(layer);
			}
		};
	}

	// Init --------------------------------------------------------------------

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		TEEditorActivity editor = TEApplication.getEditor();

		// The title falls back to an empty string when the layer has no name; the last argument is
		// true only when the reason is CreateReason.ADD.
		_createTopToolbar(layer.getName() != null ? layer.getName() : "",
				R.menu.layer, reason == CreateReason.ADD);

		// Prepare menu items
		Menu menu = topToolbar.getMenu();
		MenuItem editItem = menu.findItem(R.id.actionEdit);
		// The Edit item stays only for an EditableLayer, shown with the icon of that layer's own
		// edit tool; the tint attribute depends on whether the editor is in advanced mode.
		Layer l = getDocument().getSelectedLayer();
		if(l instanceof EditableLayer) {
			EditableLayer el = (EditableLayer)l;
			Tool.Info bEditToolInfo = el.getEditToolInfo();
			int attr = editor.isAdvanced() ? R.attr.drawableTintMenuDropdown : R.attr.drawableTintMenuAction;
			Drawable editIcon = DH.getAttrTintedDrawable(editor, bEditToolInfo.getIconRes(), attr);
			editItem.setIcon(editIcon);
		} else {
			editItem.setVisible(false);
		}

		// Hide DEBUG items
		int[] itemIDs = {R.id.actionDebug1, R.id.actionDebug2, R.id.actionDebug3};
		// Debug items are hidden every time; the null check lets a menu that lacks one of them
		// pass.
		for(int itemID : itemIDs) {
			MenuItem mi = menu.findItem(itemID);
			if(mi != null)
				mi.setVisible(false);
		}

		topToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				// Each click runs inside runHandled, and the listener returns true for every item,
				// so every click counts as consumed.
				TEApplication.getEditor().runHandled(new Runnable() {
					@Override
					public void run() {
						// Editor, document and selected layer are fetched again on each click, so
						// the actions follow the current selection even if it changed since
						// onCreate.
						TEEditorActivity editor = TEApplication.getEditor();
						Document document = getDocument();
						Layer l = document.getSelectedLayer();

						// Only ShapeLayer and TextLayer open an edit tool; for any other layer
						// nothing starts here, yet a render is still requested.
						if(item.getItemId() == R.id.actionEdit) {
							if(l instanceof ShapeLayer) {
								ShapeTool t = new ShapeTool((ShapeLayer)l);
								getToolchain().startExtra(t);

								TEA.sendLayerMenuEvent("Shape_tool");
							} else if(l instanceof TextLayer) {
								TextTool t = new TextTool((TextLayer)l);
								getToolchain().startExtra(t);

								TEA.sendLayerMenuEvent("Text_tool");
							}
							requestRender();
						} else

						if(item.getItemId() == R.id.actionDelete) {
							delete();
							TEA.sendLayerMenuEvent("Delete");
						} else

						if(item.getItemId() == R.id.actionBringToFront) {
							// The four reorder items differ only in the Reorder value given to
							// ReorderCommand, and each runs through executeUsync.
							ReorderCommand cmd = new ReorderCommand(ReorderCommand.Reorder.BRING_TO_FRONT);
							executeUsync(cmd);

							TEA.sendLayerMenuEvent("Bring_to_front");
						} else

						if(item.getItemId() == R.id.actionBringForward) {
							ReorderCommand cmd = new ReorderCommand(ReorderCommand.Reorder.BRING_FORWARD);
							executeUsync(cmd);

							TEA.sendLayerMenuEvent("Bring_forward");
						} else

						if(item.getItemId() == R.id.actionSendBackward) {
							ReorderCommand cmd = new ReorderCommand(ReorderCommand.Reorder.SEND_BACKWARD);
							executeUsync(cmd);

							TEA.sendLayerMenuEvent("Send_backward");
						} else

						if(item.getItemId() == R.id.actionSendToBack) {
							ReorderCommand cmd = new ReorderCommand(ReorderCommand.Reorder.SEND_TO_BACK);
							executeUsync(cmd);

							TEA.sendLayerMenuEvent("Send_to_back");
						} else

						if(item.getItemId() == R.id.actionMergeLayers) {
							mergeDown();
							TEA.sendLayerMenuEvent("Merge_down");
						} else

						if(item.getItemId() == R.id.actionDuplicate) {
							duplicate();
							TEA.sendLayerMenuEvent("Duplicate");
						} else

						if(item.getItemId() == R.id.actionDuplicateInNewProject) {
							duplicateInNewProject();
						} else

						if(item.getItemId() == R.id.actionCopy) {
							// Copy keeps only a weak reference in editor.copyLayerRef; PasteTool
							// later reads it and shows a missing-layer toast if the reference has
							// been cleared.
							editor.copyLayerRef = new WeakReference<Layer>(l);
							editor.toast(R.string.t_tool_Copy_copied);
						} else

						if(item.getItemId() == R.id.actionToggleVisibility) {
							document.toggleLayerVisibility(l);
							TEA.sendLayerMenuEvent("Toggle_visibility");
						} else

						if(item.getItemId() == R.id.actionAlign) {
							// The option items from here on share one pattern: build the matching
							// tool for the selected layer, start it as an extra tool on the
							// toolchain, then send the menu and options-screen analytics events.
							AlignTool t = new AlignTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Align");
							TEA.sendLayerMenuEvent("OpenOptions Align");
							TEA.sendOptionsScreen("Align");
						} else

						if(item.getItemId() == R.id.actionProperties) {
							LayerPropertiesTool t = new LayerPropertiesTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("LayerProperties");
							TEA.sendLayerMenuEvent("OpenOptions LayerProperties");
							TEA.sendOptionsScreen("LayerProperties");
						} else

						if(item.getItemId() == R.id.actionFillArea) {
							FillTool t = new FillTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("FillArea");
							TEA.sendLayerMenuEvent("OpenOptions FillArea");
							TEA.sendOptionsScreen("FillArea");
						} else

						if(item.getItemId() == R.id.actionCrop) {
							CropTool t = new CropTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Crop");
							TEA.sendLayerMenuEvent("OpenOptions Crop");
							TEA.sendOptionsScreen("Crop");
						} else

						if(item.getItemId() == R.id.actionSelect) {
							SelectTool t = new SelectTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Crop");
							TEA.sendLayerMenuEvent("OpenOptions Crop");
							TEA.sendOptionsScreen("Crop");
						} else

						if(item.getItemId() == R.id.actionResize) {
							ResizeTool t = new ResizeTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Resize");
							TEA.sendLayerMenuEvent("OpenOptions Resize");
							TEA.sendOptionsScreen("Resize");
						} else

						if(item.getItemId() == R.id.actionTransform) {
							TransformTool t = new TransformTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Transform");
							TEA.sendLayerMenuEvent("OpenOptions Transform");
							TEA.sendOptionsScreen("Transform");
						} else

						if(item.getItemId() == R.id.actionFlip) {
							FlipTool t = new FlipTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Flip");
							TEA.sendLayerMenuEvent("OpenOptions Flip");
							TEA.sendOptionsScreen("Flip");
						} else

						if(item.getItemId() == R.id.actionAutoCrop) {
							AutoCropTool t = new AutoCropTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("AutoCrop");
							TEA.sendLayerMenuEvent("OpenOptions AutoCrop");
							TEA.sendOptionsScreen("AutoCrop");
						} else

						if(item.getItemId() == R.id.actionFilters) {
							// FiltersTool is the one option tool created without the layer
							// argument.
							FiltersTool t = new FiltersTool();
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Filters");
							TEA.sendLayerMenuEvent("OpenOptions Filters");
							TEA.sendOptionsScreen("Filters");
						} else

						if(item.getItemId() == R.id.actionDraw) {
							DrawTool t = new DrawTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Draw");
							TEA.sendLayerMenuEvent("OpenOptions Draw");
							TEA.sendOptionsScreen("Draw");
						} else

						if(item.getItemId() == R.id.actionRotate) {
							RotateTool t = new RotateTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Rotate");
							TEA.sendLayerMenuEvent("OpenOptions Rotate");
							TEA.sendOptionsScreen("Rotate");
						} else

						if(item.getItemId() == R.id.actionEraser) {
							EraserTool t = new EraserTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("Eraser");
							TEA.sendLayerMenuEvent("OpenOptions Eraser");
							TEA.sendOptionsScreen("Eraser");
						} else

						if(item.getItemId() == R.id.actionEraseArea) {
							EraseAreaTool t = new EraseAreaTool(l);
							getToolchain().startExtra(t);
							// for analytics
							TEA.sendLayerMenuEvent("EraseArea");
							TEA.sendLayerMenuEvent("OpenOptions EraseArea");
							TEA.sendOptionsScreen("EraseArea");
						} else

						// ------- DEBUG ---------------------------------------------------------------

						if(item.getItemId() == R.id.actionDebug1) {
							int i = 1/0; // will crash
						} else

						if(item.getItemId() == R.id.actionDebug2) {
							l.addFilter(new NoiseFilter(0.25f, NoiseFilter.Distribution.UNIFORM.getId(), false, 1));
							document.requestRender();
							_updateAddFiltersTitle(l);
						} else

						if(item.getItemId() == R.id.actionDebug3) {
							l.clearFilters();
							document.requestRender();
							_updateAddFiltersTitle(l);
						} else

						if(item.getItemId() == R.id.actionMore) {
							// Opening the overflow menu refreshes the debug filter title for the
							// selected layer.
							_updateAddFiltersTitle(l);
						}
					}
				});
				return true;
			}
		});
	}

	// -------

	public void duplicateInNewProject() {
		// The selected layer is captured now, so the scheduled work copies this layer even if the
		// selection changes before it runs; a selected layer must exist, because sel is used
		// without a null check.
		final Document document = getDocument();
		final Layer sel = document.getSelectedLayer();

		document.scheduleRunnable(new Runnable() {
			@Override
			public void run() {
				// The copy is made inside the document's scheduled runnable and moved to the
				// origin. The new tab is then added on the UI thread through runOnUiThreadHandled.
				final Layer dup = sel.duplicate(true);
				dup.setLocation(0, 0);

				TEApplication.getEditor().runOnUiThreadHandled(new Runnable() {
					@Override
					public void run() {
						EditorHelper.addTab(dup);
					}
				});
			}
		});
		
		document.requestRender();
	}
	
	// -------

	public void duplicate() {
		// Runs through executeUsync like the other layer commands; the fixed 50, 50 values go to
		// DuplicateCommand unchanged.
		DuplicateCommand cmd = new DuplicateCommand(50, 50);
		executeUsync(cmd);
	}

	// -------

	public void mergeDown() {
		Document document = getDocument();
		Layer l = document.getSelectedLayer();

		// indexOf gives 0 for the bottom layer and -1 for a layer missing from the list, and both
		// lead to the toast. For example, a selected layer at index 2 runs MergeDownCommand, while
		// one at index 0 only gets the toast.
		if(document.getLayers().indexOf(l) > 0) { // beneath not background
			MergeDownCommand cmd = new MergeDownCommand();
			executeUsync(cmd);
		} else {
			TEEditorActivity editor = TEApplication.getEditor();
			editor.toast(R.string.t_tool_MergeDown_no_layers_beneath_toast);
		}
	}

	// -------

	public void delete() {
		DeleteCommand cmd = new DeleteCommand();
		executeUsync(cmd);
	}

	// Conclude --------------------------------------------------------------------

	@Override
	public void onConclusion(boolean accepted) {
		// Pending drags are applied before the selection is cleared, whether or not the tool was
		// accepted.
		this.applyLayerDrags();

		Document document = getDocument();
		document.setSelectedLayer(null);

		Tool.requestRender();
	}

	@Override
	public void onBeforeCommandExecution(@NonNull Command cmd) {
		// MoveToCommand is the one command that runs without first applying pending drags.
		if( ! (cmd instanceof MoveToCommand) ) {
			this.applyLayerDrags();
		}

		Document document = getDocument();
		// After the drags are handled, the tool checks that its own layer is still in the document
		// and closes itself if it is not.
		if( ! document.getLayers().contains(layer)) {
			close(); // layer is no longer in the document
		}
	}

	@Override
	public void onToolchainChanged(@NonNull Toolchain toolchain) {
		// Drags are applied before the base class handles the toolchain change.
		this.applyLayerDrags();
		super.onToolchainChanged(toolchain);
	}

	@Override
	public void onSelectedLayerChanged(@Nullable Layer layer) {
		// The tool closes on any selection change, including a change to null. A new LayerTool
		// starts only for a non-null layer and only when the current tool is not already a
		// LayerTool, so a second one is not stacked.
		close();

		if(layer != null && !(getToolchain().getCurrentTool() instanceof LayerTool)) { // the base may have opened it
			Tool newTool = info.createTool(layer);
			getToolchain().startExtra(newTool);
		}
	}

	/**
	 * Left empty, so the toolbar gets no apply item; the user leaves through the close icon, which
	 * _getCloseIconRes sets to a back arrow.
	 */
	@Override
	protected void _addApplyMenuItem(@NonNull Toolbar toolbar) {
		// NOOP - NO Apply/Check item for this tool
	}

	@DrawableRes
	@Override
	protected int _getCloseIconRes() {
		return R.drawable.ic_arrow_back_black_24dp;
	}
	
	/**
	 * Sets the debug filter item's title from the layer's debug filter text. It does nothing when
	 * the toolbar does not exist yet, when the item is absent or when the layer is null.
	 */
	private void _updateAddFiltersTitle(@Nullable Layer l) {
		if(topToolbar != null) {
			MenuItem mi = topToolbar.getMenu().findItem(R.id.actionDebug2);
			if(mi != null && l != null)
				mi.setTitle("[DEBUG] Add Filters (" + l.__getFiltersDebug() + ")");
		}
	}

	@Override
	public boolean isModal() { return false; }

}
