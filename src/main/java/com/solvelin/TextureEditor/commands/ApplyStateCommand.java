/*
 * Replaces the state of one given layer with a copy of a state captured at construction. The layer
 * is found again by id each time the command runs. The selected layer plays no part, so a tool can
 * change any layer.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

/** Gives a layer a state, e.g. the one a tool edited */
public class ApplyStateCommand<S extends Layer.State> extends Command<Command.Log> {
	private static final long serialVersionUID = 6736151231706595037L;

	@NonNull
	private final Layer<S> layer;
	@NonNull
	private final S state;

	@SuppressWarnings("unchecked")
	public ApplyStateCommand(@NonNull Layer<S> layer, @NonNull S newState) {
		this.layer = layer;
		// Copying here means later edits to the caller's state object can't change what this
		// command applies.
		state = (S) newState.duplicate(false, null);
	}

	@NonNull
	@Override
	public Log createLog(@NonNull Document doc, @NonNull Layer[] targetLayers) {
		// Ignores the selection passed in: the log always names the layer given to the
		// constructor.
		return new Log(new Layer[]{layer});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		for (Layer l : log.getTargets(doc, false))
			l.setState(state.duplicate(false, null));
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Properties);
	}
}
