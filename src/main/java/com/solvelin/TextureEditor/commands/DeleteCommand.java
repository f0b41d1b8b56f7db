/*
 * Removes the layers the log recorded, which is the selection at execute time. With nothing
 * selected, allIfEmpty is false, so no layer is removed.
 */
package com.solvelin.TextureEditor.commands;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;

/** Removes the selected layer */
public class DeleteCommand extends Command<Command.Log> {
	private static final long serialVersionUID = 5541770296069175092L;

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		doc.removeLayers(log.getTargets(doc, false));
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Delete);
	}
}
