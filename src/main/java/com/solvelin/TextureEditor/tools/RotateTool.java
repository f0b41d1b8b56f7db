/*
 * A TransformTool fixed to Mode.ROTATE that turns the layer's pending rotation by a quarter turn
 * when it is first opened.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class RotateTool extends TransformTool {

	private static final long serialVersionUID = -5296096363784008352L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.t_Rotate, R.drawable.ic_action_rotate_right_black_32dp, "Rotate",
				"layer menu") {

			private static final long serialVersionUID = 8268818753036283521L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new RotateTool(layer);
			}
		};
	}

	// -------------


	public RotateTool(@Nullable Layer layer) {
		super(getNewInfo(), layer, Mode.ROTATE, false);
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		// The base onCreate runs first. After it, only CreateReason.ADD adds 90 to rotationDeg, so
		// an interface rebuilt with another reason keeps a value of 90 instead of reaching 180.
		super.onCreate(reason);

		// Rotate by 90 degrees
		if (reason == CreateReason.ADD) // the changes are kept when the interface is recreated
			getChanges().rotationDeg += 90.0f;
	}
}
