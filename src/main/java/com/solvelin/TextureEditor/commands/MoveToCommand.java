/*
 * Sets a given layer's location to fixed canvas coordinates. It finds that layer by id when it
 * runs, not through the selection.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

/** Moves a layer to a canvas location */
public class MoveToCommand extends Command<Command.Log> {
	private static final long serialVersionUID = -3092809522276634911L;

	@NonNull
	private final Layer layer;
	private final int x, y;

	public MoveToCommand(@NonNull Layer layer, int x, int y) {
		this.layer = layer;
		this.x = x;
		this.y = y;
	}

	@NonNull
	@Override
	public Log createLog(@NonNull Document doc, @NonNull Layer[] targetLayers) {
		// The target is the constructor's layer whatever is selected; if it no longer exists,
		// getTargets returns none and nothing moves.
		return new Log(new Layer[]{layer});
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		// The location is absolute, so applying again gives the same result.
		for (Layer l : log.getTargets(doc, false))
			l.setLocation(x, y);
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Position);
	}
}
