/*
 * Adds the given layer at the top of the document's list and sets it as the new selection. With
 * duplicate set, it adds a deep copy made during applyLog instead, and requiresGLContext reports
 * true exactly when that copy is made.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

/** Adds a layer on top and selects it */
public class AddLayerCommand<L extends Layer> extends Command<Command.Log> {
	private static final long serialVersionUID = -5929010645075254691L;

	@NonNull
	private final L layer;
	private final boolean duplicate;

	public AddLayerCommand(@NonNull L layer) {
		this(layer, false);
	}

	/** @param duplicate adds a deep duplicate instead (e.g. of a layer of another document) */
	public AddLayerCommand(@NonNull L layer, boolean duplicate) {
		this.layer = layer;
		this.duplicate = duplicate;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		// Each apply builds its own copy, so with duplicate set the stored layer object itself
		// never enters the document.
		Layer added = duplicate ? layer.duplicate(true) : layer;
		doc.addLayers(added);
		log.newSelection = added;
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Add);
	}

	@Override
	public boolean requiresGLContext() {
		return duplicate;
	}
}
