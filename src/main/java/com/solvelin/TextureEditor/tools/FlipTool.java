/*
 * Registers a layer-menu entry that opens the transform tool in its flip mode only. The Info made
 * by getNewInfo is the factory for a FlipTool on the chosen layer, and each FlipTool builds its
 * own Info through the same method.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

/**
 * A transform tool that only mirrors the layer horizontally and vertically.
 */
public class FlipTool extends TransformTool {

	private static final long serialVersionUID = 7781290316557164102L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Flip, R.drawable.ic_flip_black_24dp, "Flip", "layer menu") {
			private static final long serialVersionUID = -2093781733629400529L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new FlipTool(layer);
			}
		};
	}

	public FlipTool(@Nullable Layer layer) {
		// The layer may be null here; it is passed on to TransformTool without a check.
		super(getNewInfo(), layer, Mode.FLIP, false);
	}
}
