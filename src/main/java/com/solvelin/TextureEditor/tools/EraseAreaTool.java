/*
 * Reuses FillTool's whole fill and preview flow and changes only the starting state: erasing is
 * on, toleration is lower and the fill point is fixed.
 */
package com.solvelin.TextureEditor.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

/**
 * Fill tool that clears the area: it starts erasing from the top-left pixel, at half toleration.
 */
public class EraseAreaTool extends FillTool {

	private static final long serialVersionUID = -3196410526930474262L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Erase_Area, R.drawable.ic_erase_black_24dp, "EraseArea", "layer menu") {
			private static final long serialVersionUID = 5066212350312741936L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new EraseAreaTool(layer);
			}
		};
	}

	/**
	 * These are set after super, so they replace FillTool's defaults. A pointX of 0 is not
	 * negative, so _onBaseRead keeps the top-left corner, and toleration .5 gives a channel
	 * tolerance of 31.
	 */
	public EraseAreaTool(@Nullable Layer layer) {
		super(getNewInfo(), layer);
		erase = true;
		toleration = .5f;
		pointX = pointY = 0;
	}
}
