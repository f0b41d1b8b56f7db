/*
 * Inserts a copy of each recorded target directly above it, moved by the fixed offsets, and
 * selects the last copy made.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.util.List;

/** Puts a copy of the selected layer, moved by the offset, above it and selects the copy */
public class DuplicateCommand extends Command<Command.Log> {
	private static final long serialVersionUID = -9119499542878074654L;

	private final int offsetX, offsetY;

	public DuplicateCommand(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		for (Layer l : log.getTargets(doc, false)) {
			// Uses duplicate(false), not the deep duplicate(true) used by AddLayerCommand.
			Layer copy = l.duplicate(false);
			// Example: a layer at (10, 20) with offsets (5, -3) gives a copy at (15, 17).
			copy.setLocation(l.getX() + offsetX, l.getY() + offsetY);
			List<Layer> layers = doc.getLayers();
			// Edits the live list, bottom first, so index + 1 is just above the original; this
			// bypasses addLayers, and Document.execute sends the layers-changed notice afterwards.
			layers.add(layers.indexOf(l) + 1, copy);
			log.newSelection = copy;
		}
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Duplicate);
	}
}
