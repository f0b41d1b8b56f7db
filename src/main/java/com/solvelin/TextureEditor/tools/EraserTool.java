/*
 * Opens a DrawTool in erase mode through its protected constructor, with its own menu entry and a
 * wider default stroke.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

/**
 * Draw tool whose strokes clear the pixels of the selected layer.
 */
public class EraserTool extends DrawTool {

	private static final long serialVersionUID = 4403127620979418006L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Eraser, R.drawable.ic_erase_black_24dp, "Eraser", "layer menu") {
			private static final long serialVersionUID = -4286121785434839617L;

			@Override
			public boolean validate(@NonNull Document document) {
				if (document.getSelectedLayer() != null)
					return true;
				TEApplication.getEditor().toast(R.string.alert_select_layer_to_erase);
				return false;
			}

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new EraserTool(layer);
			}
		};
	}

	public EraserTool(@Nullable Layer layer) {
		super(getNewInfo(), layer, true);
		// Runs after DrawTool's field initializer, so this width replaces that default.
		setWidth(TEApplication.getEditor().px(30));
	}
}
