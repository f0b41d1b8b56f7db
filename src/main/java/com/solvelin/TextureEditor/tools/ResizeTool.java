/*
 * A TransformTool fixed to Mode.SCALE that LayerTool starts from the layer menu; it differs from
 * its base only in its Info and its mode.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class ResizeTool extends TransformTool {

	private static final long serialVersionUID = 1166979671663770881L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_Resize, R.drawable.ic_action_full_screen_black_32dp, "Resize",
				"layer menu") {

			private static final long serialVersionUID = -9164345111510121517L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				// The layer is passed through unchecked, null included.
				return new ResizeTool(layer);
			}
		};
	}

	// -------------


	public ResizeTool(@Nullable Layer layer) {
		// Mode.SCALE is what makes this transform a resize; the other arguments match RotateTool.
		super(getNewInfo(), layer, Mode.SCALE, false);
	}
}
