/*
 * Snapshots a document after a command: it keeps the layer objects themselves with a duplicate of
 * each one's state, plus the canvas size. restore hands each layer a fresh duplicate rather than
 * the stored one, so later edits to a layer can't change the snapshot, and the same step can be
 * restored more than once.
 */
package com.solvelin.TextureEditor.documents.history;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A document as a command left it: its layers, duplicates of their states, and the canvas size */
public class HistoryStep implements Serializable {
	private static final long serialVersionUID = -7990301520537832103L;

	@NonNull
	private final Layer[] layers;
	@NonNull
	private final Layer.State[] states;
	private final int canvasWidth, canvasHeight;

	public HistoryStep(@NonNull List<Layer> layers, int canvasWidth, int canvasHeight) {
		this.layers = layers.toArray(new Layer[0]);
		states = new Layer.State[this.layers.length];
		for (int i = 0; i < states.length; i++)
			states[i] = this.layers[i].getState().duplicate(false, null);
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
	}

	/** Gives the layers back their states of this step; returns the layers, bottom first */
	@SuppressWarnings("unchecked")
	@NonNull
	public List<Layer> restore() {
		for (int i = 0; i < layers.length; i++)
			layers[i].setState(states[i].duplicate(false, null));
		// A new list, so callers can add or remove layers without touching the array.
		return new ArrayList<>(Arrays.asList(layers));
	}

	public int getCanvasWidth() {
		return canvasWidth;
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}
}
