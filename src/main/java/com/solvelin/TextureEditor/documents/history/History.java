/*
 * Keeps the undo list of a document as an ArrayList of steps and an index to the current step. add
 * drops any redo steps, appends the new step and trims the oldest ones, while undo and redo only
 * move the index. Serialization writes only the current step, and reading rebuilds a one-step list
 * from it, so undo and redo are empty after a restore.
 */
package com.solvelin.TextureEditor.documents.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The steps of a document, the current one and those undo and redo go to. Only the current step
 * is serialized: the textures of older steps are not persisted.
 */
public class History implements Serializable {
	private static final long serialVersionUID = -6202665265750162315L;

	/**
	 * Both fields are transient because writeObject and readObject handle them; invariant: steps
	 * is never empty and 0 <= current < steps.size().
	 */
	private transient ArrayList<HistoryStep> steps;
	private transient int current;

	public History(@NonNull HistoryStep first) {
		clear(first);
	}

	@NonNull
	public HistoryStep getCurrentStep() {
		return steps.get(current);
	}

	/** Makes step the current one, after the current: the redo steps go, and the oldest ones beyond maxUndos */
	public void add(@NonNull HistoryStep step, int maxUndos) {
		// With steps A B C and current 0 (after two undos), adding D leaves A D.
		steps.subList(current + 1, steps.size()).clear();
		steps.add(step);
		// Keeps at most maxUndos + 1 steps, and a negative maxUndos counts as 0: with maxUndos 2,
		// A B C D becomes B C D.
		while (steps.size() > Math.max(maxUndos, 0) + 1)
			steps.remove(0);
		current = steps.size() - 1;
	}

	/** The step before the current one, now current; null if none */
	@Nullable
	public HistoryStep undo() {
		return current > 0 ? steps.get(--current) : null;
	}

	/** The step after the current one, now current; null if none */
	@Nullable
	public HistoryStep redo() {
		return current < steps.size() - 1 ? steps.get(++current) : null;
	}

	/** Forgets every step; first is the current one */
	public void clear(@NonNull HistoryStep first) {
		steps = new ArrayList<>();
		steps.add(first);
		current = 0;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes no fields (both are transient), but keeps the default stream format that
		// readObject expects.
		out.defaultWriteObject();
		out.writeObject(getCurrentStep());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Must read in the same order writeObject wrote: default data first, then the step.
		clear((HistoryStep) in.readObject());
	}
}
