/*
 * Keeps a tab's layer list and selected layer, records a history step after each command, and
 * draws the layers clipped to the canvas. execute runs under the object's lock: the command builds
 * its log from the selected layer and applies it, then a step is captured from the current layers
 * and canvas size, and the selection is found again by layer id. undo and redo swap in a copy of a
 * step's layers and resize the canvas to match. Layer and selection changes reach listeners on the
 * UI thread, and a complete memory trim cuts the history down to its current step.
 */
package com.solvelin.TextureEditor.documents;

import android.content.ComponentCallbacks2;
import android.graphics.Rect;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.history.History;
import com.solvelin.TextureEditor.documents.history.HistoryStep;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TStoreTexturePool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The image of a tab: its layers (bottom first), the selected layer, and the history of the
 * commands run on it. It renders the layers, clipped to the canvas, under its other drawables.
 */
public class Document extends TRenderer {
	private static final long serialVersionUID = 6172435104738895141L;

	@NonNull
	private volatile List<Layer> layers = new CopyOnWriteArrayList<>();
	@Nullable
	private volatile Layer selectedLayer;
	@Nullable
	private TDrawable canvasBackground;
	@NonNull
	private History history;
	@Nullable
	private transient volatile List<? extends TDrawable> drawOverrideLayers;
	@Nullable
	private transient List<OnLayersChangedListener> layersChangedListeners;
	@Nullable
	private transient List<OnSelectedLayerChangedListener> selectedLayerChangedListeners;

	public Document(@IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight) {
		this(canvasWidth, canvasHeight, null);
	}

	public Document(@IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight, @Nullable TContextShare contextShare) {
		super(canvasWidth, canvasHeight, contextShare);
		// The first step holds the empty layer list and this canvas size, so undoing the first
		// command has a state to return to.
		history = new History(_newStep());
	}

	/**
	 * Used only by shallowDuplicate, which sets history itself; the list and the other fields keep
	 * their initializer values until it does.
	 */
	private Document() {
	}

	// layers

	/** The layers, bottom first; commands may change the list */
	@NonNull
	public List<Layer> getLayers() {
		return layers;
	}

	public void addLayers(@NonNull Layer... added) {
		// Duplicates are not refused. Listeners get one notification for the whole batch, sent
		// after all layers are added.
		for (Layer l : added)
			layers.add(l);
		_notifyLayersChanged();
	}

	public void removeLayers(@NonNull Layer... removed) {
		// remove takes only the first equal entry; a layer not in the list is skipped, yet
		// listeners are still told.
		for (Layer l : removed)
			layers.remove(l);
		_notifyLayersChanged();
	}

	public void replaceLayer(@NonNull Layer old, @NonNull Layer neu) {
		// When old is absent nothing is replaced, but listeners are notified all the same.
		int i = layers.indexOf(old);
		if (i >= 0)
			layers.set(i, neu);
		_notifyLayersChanged();
	}

	@Nullable
	public Layer getSelectedLayer() {
		return selectedLayer;
	}

	public void setSelectedLayer(@Nullable final Layer layer) {
		// Identity check: a different object carrying the same id still counts as a change and is
		// posted.
		if (layer == selectedLayer)
			return;
		selectedLayer = layer;
		// The field is read once, so the runnable loops over the listener list present at the time
		// of the change.
		final List<OnSelectedLayerChangedListener> listeners = selectedLayerChangedListeners;
		if (listeners != null)
			AH.runOnUI(new Runnable() {
				@Override
				public void run() {
					for (OnSelectedLayerChangedListener l : listeners)
						l.onSelectedLayerChanged(layer);
				}
			});
	}

	/** Drawn instead of the layers (tool previews); null draws the layers */
	public void setDrawOverrideLayers(@Nullable List<? extends TDrawable> drawOverrideLayers) {
		this.drawOverrideLayers = drawOverrideLayers;
	}

	/** Drawn under the layers, inside the canvas */
	public void setCanvasBackground(@Nullable TDrawable canvasBackground) {
		this.canvasBackground = canvasBackground;
	}

	/** Makes the canvas rect (in current canvas coordinates) the canvas; the layers stay where they are */
	public void setCanvasBounds(@NonNull Rect rect) {
		setCanvasSize(rect.width(), rect.height());
		// The centre moves by (-left, -top) because the new canvas origin is the rect's corner.
		// Example: rect (10, 20, 60, 70) gives a 50x50 canvas, and a centre at (50, 40) becomes
		// (40, 20).
		setViewCenter(getViewCenterX() - rect.left, getViewCenterY() - rect.top);
	}

	// history

	/**
	 * Runs the command on the selected layer (none: the whole canvas) and makes the result a new
	 * history step; the command's new selection, else the layer of the selected one's id, is selected
	 */
	public synchronized void execute(@NonNull Command cmd) {
		// The volatile field is read once so the same layer is handed to the command and later
		// used to restore the selection.
		Layer selected = selectedLayer;
		Command.Log log = cmd.createLog(this, selected != null ? new Layer[]{selected} : new Layer[0]);
		cmd.applyLog(this, log);
		// The step is taken after applyLog, so it holds the command's result. The entry limit
		// comes from the open editor's setting, or from the default when no editor exists.
		history.add(_newStep(), _getHistoryEntries());
		// Reselecting by id keeps a selection when the command replaced the layer object. If no
		// layer carries that id any more, the selection becomes null.
		_select(log.newSelection != null ? log.newSelection : selected);
		_notifyLayersChanged();
	}

	public synchronized void undo() {
		// A null step (nothing left to undo or redo) leaves the document as it is.
		_restore(history.undo());
	}

	public synchronized void redo() {
		_restore(history.redo());
	}

	/** Forgets the steps: the document as it is becomes the only one */
	public synchronized void clearHistory() {
		history.clear(_newStep());
	}

	@NonNull
	public History getHistory() {
		return history;
	}

	public void trimMemory(int level) {
		// Painter.pools is a view of a map, and its comment requires holding it while iterating.
		// The filter pools are emptied at every trim level.
		synchronized (Painter.pools) {
			for (TStoreTexturePool pool : Painter.pools)
				pool.clear();
		}
		// Only the complete level drops the history. It runs under the document's lock so it
		// cannot interleave with execute, undo or redo.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
			synchronized (this) {
				history.clear(history.getCurrentStep());
			}
	}

	// listeners

	public void addOnLayersChangedListener(@NonNull OnLayersChangedListener listener) {
		if (layersChangedListeners == null)
			layersChangedListeners = new CopyOnWriteArrayList<>();
		layersChangedListeners.add(listener);
	}

	public void addOnSelectedLayerChangedListener(@NonNull OnSelectedLayerChangedListener listener) {
		if (selectedLayerChangedListeners == null)
			selectedLayerChangedListeners = new CopyOnWriteArrayList<>();
		selectedLayerChangedListeners.add(listener);
	}

	public interface OnSelectedLayerChangedListener {
		void onSelectedLayerChanged(@Nullable Layer selected);
	}

	public interface OnLayersChangedListener {
		void onLayersChanged(@NonNull List<Layer> layers, @NonNull Document doc);
	}

	// renderer

	@Override
	public int getVisualHash() {
		// Layer hashes are folded in list order, so reordering changes the result. With a base
		// hash h and layers a then b, the result is 31*(31*h + a) + b.
		int hash = super.getVisualHash();
		for (Layer l : layers)
			hash = 31 * hash + l.getVisualHash();
		return hash;
	}

	/** Shares the layers, not the history, selection nor listeners */
	@NonNull
	@Override
	public Document shallowDuplicate(boolean copyDrawables) {
		Document d = _duplicateFieldsTo(new Document(), copyDrawables);
		// A new list that holds the same layer objects, so later adds and removes on either
		// document leave the other unaffected.
		d.layers = new CopyOnWriteArrayList<>(layers);
		d.canvasBackground = canvasBackground;
		// The duplicate's history starts from its own layers; its selection and listeners stay
		// null.
		d.history = new History(d._newStep());
		return d;
	}

	@GLThread
	@Override
	protected void _draw() {
		TContext c = getContext();
		// Without a context there is no scissor to set, so the layers are drawn unclipped.
		boolean clip = getClippingEnabled() && c != null;
		Rect oldScissor = null;
		boolean oldScissorEnabled = false;
		if (clip) {
			// The values returned by both setters are put back in the finally block, so the
			// drawables drawn by super._draw are not clipped to the canvas.
			oldScissor = c.setScissor(_getCanvasScissor());
			oldScissorEnabled = c.setScissorTestEnabled(true);
		}
		try {
			TDrawable background = canvasBackground;
			if (background != null)
				background.draw(this);
			// Read once so a tool cannot switch lists halfway through a frame.
			List<? extends TDrawable> override = drawOverrideLayers;
			_drawDrawableList(override != null ? override : layers);
		} finally {
			if (clip) {
				c.setScissorTestEnabled(oldScissorEnabled);
				c.setScissor(oldScissor);
			}
		}
		// This call comes after the scissor is restored, so the renderer's own drawables paint
		// over the layers and outside the canvas.
		super._draw();
	}

	/** The canvas in framebuffer pixels (origin bottom-left) */
	@NonNull
	private Rect _getCanvasScissor() {
		int left = Math.round(getViewX_vv(0)), right = Math.round(getViewX_vv(getCanvasWidth()));
		int top = Math.round(getViewY_vv(0)), bottom = Math.round(getViewY_vv(getCanvasHeight()));
		int h = getViewHeight_v();
		// Framebuffer rows count from the bottom when flipped. Example: with a view height of 100
		// and canvas top 10 and bottom 60, the scissor spans y 40 to 90.
		return getDrawYFlipped() ? new Rect(left, h - bottom, right, h - top) : new Rect(left, top, right, bottom);
	}

	@NonNull
	private HistoryStep _newStep() {
		return new HistoryStep(layers, getCanvasWidth(), getCanvasHeight());
	}

	private void _restore(@Nullable HistoryStep step) {
		if (step == null)
			return;
		// A fresh list, so later edits cannot change the list the step restored.
		layers = new CopyOnWriteArrayList<>(step.restore());
		setCanvasSize(step.getCanvasWidth(), step.getCanvasHeight());
		// The restored layers may be different objects, so the selected layer is looked up by id
		// again.
		_select(selectedLayer);
		_notifyLayersChanged();
		// Undo and redo change pixels without a command, so a frame is requested here.
		requestRender();
	}

	/** Selects the layer holding the id of wanted, if any */
	private void _select(@Nullable Layer wanted) {
		Layer found = null;
		// Every layer is scanned and the last one with a matching id wins.
		if (wanted != null)
			for (Layer l : layers)
				if (l.getId() == wanted.getId())
					found = l;
		setSelectedLayer(found);
	}

	private void _notifyLayersChanged() {
		final List<OnLayersChangedListener> listeners = layersChangedListeners;
		if (listeners == null)
			return;
		// A snapshot copy, so listeners see the list as it was at this change even if more changes
		// land before the UI thread runs.
		final List<Layer> list = new ArrayList<>(layers);
		AH.runOnUI(new Runnable() {
			@Override
			public void run() {
				for (OnLayersChangedListener l : listeners)
					l.onLayersChanged(list, Document.this);
			}
		});
	}

	private static int _getHistoryEntries() {
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		return editor != null ? editor.app.getHistoryEntries() : TEApplication.DEFAULT_HISTORY_ENTRIES;
	}
}
