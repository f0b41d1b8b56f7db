/*
 * Applies a filter to each target and bakes it into pixels. A copy of the layer gets the filter,
 * is rasterized, and the resulting image layer takes the original's place and id. With nothing
 * selected, every layer is processed.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

/** Bakes a filter into the selected layer (none: every layer), which becomes an image layer of the filtered pixels */
public class RasterizeCommand extends Command<Command.Log> {
	private static final long serialVersionUID = -4192965325421138074L;

	@NonNull
	private final Filter filter;

	public RasterizeCommand(@NonNull Filter filter) {
		this.filter = filter;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		// allIfEmpty is true, so an empty selection targets every layer in the document.
		for (Layer l : log.getTargets(doc, true)) {
			// The filter goes on a copy, so the original layer object, which history steps may
			// still hold, keeps its filters.
			Layer filtered = l.duplicate(false);
			filtered.addFilter(filter);
			ImageLayer baked = filtered.rasterize();
			// Same id, so the current selection follows the baked layer.
			baked.setId(l.getId());
			doc.replaceLayer(l, baked);
		}
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Effects);
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}
}
