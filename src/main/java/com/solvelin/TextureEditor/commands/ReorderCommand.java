/*
 * Moves each target layer within the bottom-first list: to the top or bottom end, or one place up
 * or down, with clamping at the ends. Each value's string resource serves both as the menu label
 * and as the command description.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;

import java.util.List;

/** Moves the selected layer up or down the layers */
public class ReorderCommand extends Command<Command.Log> {
	private static final long serialVersionUID = -7146902035570136271L;

	public enum Reorder {
		BRING_TO_FRONT(R.string.Bring_to_front), BRING_FORWARD(R.string.Bring_forward),
		SEND_BACKWARD(R.string.Send_backward), SEND_TO_BACK(R.string.Send_to_back);

		@StringRes
		final int labelRes;

		Reorder(@StringRes int labelRes) {
			this.labelRes = labelRes;
		}
	}

	@NonNull
	private final Reorder reorder;

	public ReorderCommand(@NonNull Reorder reorder) {
		this.reorder = reorder;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		for (Layer l : log.getTargets(doc, false)) {
			List<Layer> layers = doc.getLayers();
			// The list is bottom first, so the last index, size - 1, is the front.
			int from = layers.indexOf(l), top = layers.size() - 1;
			// Example with 4 layers and the target at 1: front gives 3, forward gives 2, backward
			// gives 0, back gives 0. At index 3, forward clamps to 3 and the layer stays.
			int to = reorder == Reorder.BRING_TO_FRONT ? top
					: reorder == Reorder.BRING_FORWARD ? Math.min(from + 1, top)
					: reorder == Reorder.SEND_BACKWARD ? Math.max(from - 1, 0)
					: 0;
			// from is -1 if the layer isn't in the list. After the removal, index to is still
			// valid in the shorter list, since to is at most size - 1.
			if (from >= 0 && to != from) {
				layers.remove(from);
				layers.add(to, l);
			}
		}
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(reorder.labelRes);
	}
}
