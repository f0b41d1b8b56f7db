/*
 * Adds the layer last copied from the layer menu (editor.copyLayerRef) back into the document
 * through an AddLayerCommand. All the work happens in onPrepare, which always returns false. When
 * nothing was copied, or when the copied layer is gone or invalid, it shows a toast instead.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.TEA;

import java.lang.ref.WeakReference;

public class PasteTool extends Tool<Layer, Tool.Info<Layer>> {

	public static final long serialVersionUID = 5452312213985666525L;

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Paste, R.drawable.ic_content_paste_black_24dp, "$labelOpt_Paste",
				"main menu") {

			public static final long serialVersionUID = -6042849623241809186L;

			@NonNull
			@Override
			public PasteTool createTool(@Nullable Layer layer) {
				return new PasteTool();
			}
		};
	}

	// -----------

	private PasteTool() {
		super(getNewInfo());
	}

	@Override
	public boolean onPrepare() {
		TEEditorActivity editor = TEApplication.getEditor();
		WeakReference<Layer> copyLayerRef = editor.copyLayerRef;

		if(copyLayerRef != null) {
			Layer layer = copyLayerRef.get();

			// A cleared weak reference gives null here, which isValidLayer rejects, so that case
			// ends in the missing toast plus a debug event.
			if (isValidLayer(layer)) {
				AddLayerCommand cmd = new AddLayerCommand(layer, true);
				executeUsync(cmd);
			} else {
				editor.toastNow(R.string.t_paste_missing_toast);
				TEA.sendDebugEvent("paste missing", "layer=" + layer);
			}
		} else {
			editor.toastNow(R.string.t_paste_nothing_toast);
		}

		return false;
	}

	// -------

	private boolean isValidLayer(@Nullable Layer l) {
		// An ImageLayer also needs a valid texture, and any other non-null layer passes.
		if(l instanceof ImageLayer) {
			return ((ImageLayer)l).getTexture().isValid();
		}
		return l != null;
	}
}
