package com.zalvotec.BitmapEditor;

import com.solvelin.appsupport.runnables.Event1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.classes.java.awt.image.DataBuffer;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * History of layer states, with undo/redo support.
 */
public class BELayersHistory {

	private int currentPos;

	public BEDocument doc;

	public BEWorker worker;

	public Event1<BELayer> onLayerAdd = new Event1<BELayer>();

	public Event1<HistoryState> onStateChanged = new Event1<HistoryState>();

	public Event1<AbstractCommand> onCommandInvoked = new Event1<AbstractCommand>();

	public Event1<BELayer> onSelectedLayerChanged = new Event1<BELayer>();

	public HistoryStates history = new HistoryStates();

	/**
	 * The command currently shown as preview, or null if not in preview mode.
	 */
	public AbstractCommand lastPreviewCommand;

	protected BELayer selectedLayer;

	/** leave this many states awake in the history */
	public static int maxAwakeHistoryStates = 7;

	/**
	 * History always starts with a single state at position 0, so it is never empty. Position 0 is
	 * never put to sleep, and replaying a sleeping state depends on that.
	 */
	public BELayersHistory(BEDocument doc) {
		super();

		this.doc = doc;
		this.worker = doc.worker;

		// initial document
		history.add(new HistoryState());
		currentPos = 0;
	}

	/*
	 * Executes a command and records it as a new history state
	 */
	public void executeNewCommand(AbstractCommand command)
			throws IOException {
		__debug("executeNewCommand(" + command + ")");

		// Before the first preview the layers still hold the real state, so snapshot them. After a
		// preview they hold preview output, so restore the snapshot taken before it.
		if (lastPreviewCommand != null) {
			// there is already a preview command, discard current layer state
			getCurrentState().restoreLayerStates();
		} else {
			// there is no preview command yet, save current layer state
			getCurrentState().saveLayerStates();
		}
		_executeCommand(command);
		// Executing a command ends preview mode, even if it was not applied through
		// applyPreviewCommand().
		if (lastPreviewCommand != null) {
			D.e("a command was run while a previous command preview was not done");
			lastPreviewCommand = null;
		}
	}

	/*
	 * Runs a preview of the command on the current layers,
	 * no history add, no onStateChanged event
	 */
	public void previewCommand(AbstractCommand command) throws IOException {
		__debug("previewCommand(" + command + ")");

		// The snapshot is taken only for the first preview, so later previews keep the state from
		// before any preview was shown.
		if (lastPreviewCommand == null) {
			// save current layer states
			getCurrentState().saveLayerStates();
		} else {
			// optional replacing check
			if (command.getClass() != lastPreviewCommand.getClass())
				D.e("replaceLastCommand() should only replace another command of the same type");
		}
		lastPreviewCommand = command;
		command.invokePreviewOnly();
		__debugHistory("previewCommand(" + command + ")");

	}

	/*
	 * Discards the pending preview command.
	 */
	public void cancelPreviewCommand() {
		// Restores the layer states saved before the preview and leaves preview mode.
		if (lastPreviewCommand != null)
			getCurrentState().restoreLayerStates();
		lastPreviewCommand = null;
	}

	/*
	 * If in preview mode, runs the preview command as a regular history command
	 */
	public void applyPreviewCommand() {
		__debug("applyPreviewCommand()");

		if (lastPreviewCommand == null)
			D.e("No preview-command to apply");
		else {
			// apply on top of the states saved before the preview
			getCurrentState().restoreLayerStates();
			_executeCommand(lastPreviewCommand);
			lastPreviewCommand = null;
		}
	}

	
	/** Adds a layer on top */
	public void addLayer(BELayer layer) {
		// The default name counts the layer being added, e.g. with 2 layers the new one becomes
		// "Layer 3" (in the translated word).
		if (Str.isEmpty(layer.getName()))
			layer.setName(worker.t(R.string.Layer) + " "
					+ (getCurrentLayers().size() + 1));
		getCurrentLayers().add(layer);
		onLayerAdd.call(layer);
		onStateChanged.call(getCurrentState());
	}

	/** Deletes an existing layer */
	public void removeLayer(BELayer layer) throws IOException {
		// Only the current state loses the layer. Earlier states still list it, so undo can bring
		// it back through setDeleted(false).
		getCurrentLayers().remove(layer);
		layer.setDeleted(true);
		if (selectedLayer == layer)
			setSelectedLayer(null);
		onStateChanged.call(getCurrentState());
	}

	public void removeLayers(Iterable<BELayer> layers)
			throws IOException {
		for (BELayer layer : layers) {
			getCurrentLayers().remove(layer);
			layer.setDeleted(true);
			if (selectedLayer == layer)
				setSelectedLayer(null);
		}
		onStateChanged.call(getCurrentState());
	}

	public BELayer getSelectedLayer() {
		return selectedLayer;
	}

	/**
	 * Returns the selected layer's index, or null if nothing is selected or the layer is missing
	 * from the current state.
	 */
	public List<Integer> getSelectedLayerIds() {
		if (selectedLayer != null) {
			int pos = getCurrentLayers().indexOf(selectedLayer);
			if (pos >= 0)
				return Arrays.asList(pos);
			else {
				BEA.sendDebugEvent(
						"BELayersHistory.getSelectedLayerIds() selectedLayer not in current-layers",
						"selectedLayer=" + selectedLayer + ", getCurrentLayers()="
								+ Str.join(";", getCurrentLayers(), "[", "]")
								+ ", trace=" + ErrorDescriptor.getTrace()
								+ ", pos=" + currentPos
								+ ", history=" + history
						);
			}

		}
		return null;
	}

	public List<BELayer> getSelectedLayers() {
		if (selectedLayer != null) {
			int pos = getCurrentLayers().indexOf(selectedLayer);
			if (pos >= 0)
				return Arrays.asList(selectedLayer);
			else {
				BEA.sendDebugEvent(
						"BELayersHistory.getSelectedLayers() selectedLayer not in current-layers",
						"selectedLayer=" + selectedLayer + ", getCurrentLayers()="
							+ Str.join(";", getCurrentLayers(), "[", "]")
							+ ", trace=" + ErrorDescriptor.getTrace()
							+ ", pos=" + currentPos
							+ ", history=" + history
						);
			}
		}
		return null;
	}

	public void setSelectedLayer(int pos) {
		// Negative positions count from the end, e.g. -1 selects the top (last) layer.
		if (pos < 0)
			pos += getCurrentLayers().size();
		setSelectedLayer(getCurrentLayers().get(pos));
	}

	public void setSelectedLayer(BELayer layerToSelect) {
		selectedLayer = layerToSelect;
		for (BELayer layer : getCurrentLayers())
			layer.setSelected(layer == layerToSelect);
		onSelectedLayerChanged.call(layerToSelect);
	}

	// -------------

	public CopyOnWriteArrayList<BELayer> getCurrentLayers() {
		return getCurrentState().layers;
	}

	public HistoryState getCurrentState() {
		return history.get(currentPos);
	}

	public int getCurrentHistoryPosition() {
		return currentPos;
	}

	public void undo(int steps) {
		// Out-of-range steps are ignored without error.
		if (canUndo(steps))
			_applyHistoryPosition(currentPos - steps);
	}

	public void redo(int steps) {
		if (canRedo(steps))
			_applyHistoryPosition(currentPos + steps);
	}

	public boolean canUndo(int steps) {
		return currentPos - steps >= 0;
	}

	public boolean canRedo(int steps) {
		return currentPos + steps < history.size();
	}

	/** Truncates history between current pos and end */
	public void clearRedos() {
		if (currentPos < history.size())
			history.subList(currentPos + 1, history.size()).clear();
	}

	public BELayersHistory setMaxUndoStates(int max) {
		// max back states to keep awake, plus two more
		maxAwakeHistoryStates = Math.max(max, 0) + 2;
		return this;
	}

	public AbstractCommand[] getAllRunCommands() {
		// State i holds the command leading to state i+1, so states 0..currentPos-1 hold the
		// commands that produced the current state. E.g. currentPos 3 gives 3 commands.
		int len = Math.max(0, currentPos);
		AbstractCommand[] commands = new AbstractCommand[len];
		for (int hi = 0; hi < len; hi++)
			commands[hi] = history.get(hi).transitionCommand;
		return commands;
	}

	// ---------------------- PROTECTED

	/**
	 * Executes the command that leads to a new state.
	 */
	protected void _executeCommand(AbstractCommand command) {
		__debug("_executeCommand(" + command + "), currentPos=" + currentPos
				+ ", history.size()=" + history.size());

		// clear "redos"
		if (currentPos < (history.size() - 1)) {
			__debug("clear history");
			history.subList(currentPos + 1, history.size()).clear();
		}

		// the command is the transition from the current state to the new one
		getCurrentState().transitionCommand = command;
		// The new state's layerStates stays null until saveLayerStates() is called on a later
		// execute or move.
		history.add(getCurrentState().clone());
		_setCurrentPos(currentPos + 1);

		// process the current command
		try {
			// The position has already advanced, so an interrupted command leaves the new state in
			// place.
			command.invoke();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} catch (BEProgressInterruptedError pie) {
			// processing was interrupted, drop the buffers and rethrow
			doc.clearBuffers();
			throw pie;
		}

		// Candidate for sleeping is the state maxAwakeHistoryStates behind the end, e.g. size 10
		// and max 7 gives position 3.
		_sleepAndRecycleIfNeeded(history.size() - maxAwakeHistoryStates);

		onCommandInvoked.call(command);
		onStateChanged.call(getCurrentState());
		__debugHistory("_executeCommand()");
	}

	/** Moves to the given history position */
	protected void _applyHistoryPosition(int newPos) {
		__debug("_applyHistoryPosition(" + newPos + "), currentPos="
				+ currentPos);

		// save old position for recycling afterwards
		int oldPos = currentPos;

		// States added by _executeCommand have no snapshot yet. Save one so this position can be
		// returned to.
		if (getCurrentState().layerStates == null)
			getCurrentState().saveLayerStates();

		try {
			if (!history.get(newPos).sleeping) {
				_updateLayerStates(newPos, false);
				_setCurrentPos(newPos);
			}
			// awake state
			else {
				__debugHistory("_applyHistoryPosition() 1");
				// A sleeping state has no layers. Rebuild it from the newest awake state before
				// it, then replay the commands in between.
				int startPos = history.getNewestUnrecycledStatePosBefore(newPos);
				// Read-only, so the replayed commands work on clones and leave the snapshot of
				// startPos intact.
				_updateLayerStates(startPos, true);
				// set history[newPos] as awaken
				history.get(newPos).awake(history.get(startPos));
				_setCurrentPos(newPos);
				// re-run the commands from startPos to newPos
				__debugHistory("_applyHistoryPosition() 2");
				for (int hi = startPos; hi < newPos; hi++) {
					__debug("history[" + hi + "].command.invoke()");
					history.get(hi).transitionCommand.invoke();
				}
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

		// The state just left may now be far enough back to sleep.
		_sleepAndRecycleIfNeeded(oldPos);

		onStateChanged.call(getCurrentState());
		__debugHistory("_applyHistoryPosition()");
	}

	protected void _setCurrentPos(int newPos) {
		if (selectedLayer != null) {
			// Deselects the layer if it does not exist in the target state.
			if (history.get(newPos).layers.indexOf(selectedLayer) == -1)
				selectedLayer = null;
		}
		currentPos = newPos;
	}

	protected void _sleepAndRecycleIfNeeded(int pos) {
		__debug("_sleepAndRecycleIfNeeded(" + pos + "), history.size()="
				+ history.size() + ", maxAwakeHistoryStates="
				+ maxAwakeHistoryStates);
		// Position 0 must never sleep.
		if (pos <= 0)
			return;
		// only states far enough behind the end are put to sleep
		if (pos <= history.size() - maxAwakeHistoryStates) {
			HistoryState historyState = history.get(pos);
			if (!historyState.sleeping) {
				__debug("sleep(" + pos + ")");

				// collect the buffers used by the other awake states
				Set<DataBuffer> inuseDataBuffers = new HashSet<DataBuffer>();
				for (HistoryState hs : history)
					if (hs != historyState && !hs.sleeping && (hs.layerStates != null))
						for (BELayer.State layerState : hs.layerStates.values())
							inuseDataBuffers.add(layerState.bmp.getBuffer());

				for (BELayer.State layerState : historyState.layerStates.values()) {
					__debug("in use? state.dbID=" +
							layerState.bmp.getBuffer().dataBufferId + " = " + inuseDataBuffers.contains(layerState.bmp.getBuffer()));
					if (!inuseDataBuffers.contains(layerState.bmp.getBuffer()))
						layerState.recycle();
				}

				history.get(pos).sleep();
			}
		}
	}

	protected void _updateLayerStates(int historyPos, boolean readonly)
			throws IOException {
		__debug("_updateLayerStates(" + historyPos + ", " + readonly
				+ "), currentHistoryPos=" + currentPos);

		if (historyPos == currentPos)
			return;

		// added or removed layers ?

		List<BELayer> oldLayers = history.get(currentPos).layers;
		List<BELayer> newLayers = history.get(historyPos).layers;
		HashMap<BELayer, BELayer.State> newLayerStates = history.get(historyPos).layerStates;

		// delete removed layers
		for (BELayer layer : oldLayers) {
			// Layers are only marked deleted, not recycled, because other states still reference
			// them.
			if (!newLayers.contains(layer)) {
				layer.setDeleted(true);
				__debug("delete layer " + layer + " (text=" + layer.listItem.getText() + ")");
			}
		}

		for (BELayer layer : newLayers) {
			// A layer absent from the old state was deleted earlier and is revived.
			boolean addLayer = !oldLayers.contains(layer);
			// restore added layers
			if (addLayer) {
				layer.setDeleted(false);
				__debug("add layer " + layer);
			}

			// link newState
			BELayer.State ns = newLayerStates.get(layer);
			if (readonly)
				ns = ns.clone();
			layer.setState(ns);
			// move the buffer back to RAM if it fits
			if (!addLayer && (ns.bmp != null) &&
					(ns.bmp.getDataBufferType() == 2) &&
					ns.bmp.getBuffer().fitsInRAM())
				ns.bmp.getBuffer().tryUseRAM();
		}
	}

	// ---------------------

	public void recycle() {
		// Leaves the history unusable: every field, including history itself, becomes null.
		doc = null;
		worker = null;
		onLayerAdd = null;
		onStateChanged = null;
		onCommandInvoked = null;
		onSelectedLayerChanged = null;
		lastPreviewCommand = null;
		selectedLayer = null;
		if (history != null) {
			// recycle all states
			for (int hi = 0; hi < history.size(); hi++)
				history.get(hi).recycle();
			history.clear();
			history = null;
		}
		selectedLayer = null;
	}

	public String getMemoryInfo() {
		StringBuffer sb = new StringBuffer();
		// 1-based position, e.g. "3/5" at position 2 of 5 states. toString() shows it 0-based.
		sb.append((currentPos + 1) + "/" + history.size());
		return sb.toString();
	}

	// ----------------------

	protected class HistoryState {
		public int canvasWidth, canvasHeight;

		public CopyOnWriteArrayList<BELayer> layers = new CopyOnWriteArrayList<BELayer>();

		/**
		 * Null until saveLayerStates() or awake() fills it.
		 */
		public HashMap<BELayer, BELayer.State> layerStates = null;

		public boolean sleeping = false;

		public AbstractCommand transitionCommand;

		/** snapshots the current layer states */
		protected void saveLayerStates() {
			layerStates = new HashMap<BELayer, BELayer.State>(layers.size());
			for (BELayer layer : layers)
				layerStates.put(layer, layer.getState().clone());
		}

		/** restores the saved layer states to the layers */
		protected void restoreLayerStates() {
			for (Map.Entry<BELayer, BELayer.State> kv : layerStates.entrySet())
				kv.getKey().setState(kv.getValue().clone());
		}

		/*
		 * Copies layer references and canvas size, not the layer states
		 */
		@Override
		public HistoryState clone() {
			HistoryState newHistoryState = new HistoryState();
			// The new list shares the same BELayer objects. Only the list is copied.
			newHistoryState.layers = new CopyOnWriteArrayList<BELayer>(layers);
			newHistoryState.canvasWidth = canvasWidth;
			newHistoryState.canvasHeight = canvasHeight;
			return newHistoryState;
		}

		/** renews layers and layer states */
		public void awake(HistoryState historyState) throws IOException {
			awake(historyState.layers, historyState.layerStates);
		}

		public void awake(CopyOnWriteArrayList<BELayer> layers, HashMap<BELayer, BELayer.State> layerStates) throws IOException {
			this.layers = new CopyOnWriteArrayList<BELayer>(layers);
			this.layerStates = new HashMap<BELayer, BELayer.State>(layerStates.size());
			for (Map.Entry<BELayer, BELayer.State> kv : layerStates.entrySet()) {
				BELayer layer = kv.getKey();
				BELayer.State newState = kv.getValue().clone();
				// The layer and this state's snapshot share the same State object after waking.
				layer.setState(newState);
				this.layerStates.put(layer, newState);
			}

			sleeping = false;
		}

		public void sleep() {
			// only drops the references, buffers are recycled by the caller
			layers = null;
			layerStates = null;
			sleeping = true;
		}

		// can be called more than once
		public void recycle() {
			if (layers != null) {
				for (int li = 0; li < layers.size(); li++) {
					BELayer layer = layers.get(li);
					if (layer != null)
						try {
							layer.recycle();
						} catch (Throwable e) {
						}
				}
				layers = null;
			}
			if (layerStates != null) {
				for (BELayer.State layerState : layerStates.values())
					layerState.recycle();
				layerStates = null;
			}
			transitionCommand = null;
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH,
					"{HistoryState layers=%s tcom=%s%s}",
					Str.join(",", layers, "[", "]"),
					transitionCommand != null ? transitionCommand.getClass().getSimpleName() : "?",
					sleeping ? " SLEEPING" : ""
			);
		}
	}

	protected class HistoryStates extends ArrayList<HistoryState> {
		private static final long serialVersionUID = 1L;

		public int getNewestUnrecycledStatePosBefore(int beforePos) {
			// Searches strictly before beforePos, newest first.
			for (int i = beforePos - 1; i >= 0; i--)
				if (!get(i).sleeping)
					return i;
			throw new Error("The first state of history should never be recycled");
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH,
					"{HistoryStates states=%s}",
					Str.join("|", this, "[", "]"));
		}
	}

	// --------------------

	@Override
	public String toString() {
		return String.format("{BELayersHistory %d/%d}", currentPos, history.size());
	}

	// --------------------

	public void __debug(String msg) {
	}

	public void __debugHistory(String state) {
	}

}
