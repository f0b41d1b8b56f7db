package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.textures.TTexturePool;

/**
 * An effect a layer carries (Layer.addFilter) and RasterizeCommand bakes in. The layer's Painter
 * runs its filters in order over the layer's pixels.
 */
public abstract class Filter extends TProgram {
	private static final long serialVersionUID = -5277605315277938095L;

	protected Filter(@NonNull String vertexShader, @NonNull String fragmentShader) {
		super(vertexShader, fragmentShader);
	}

	/**
	 * Draws the filter's result for source: pixels (premultiplied, row 0 at the top) over the canvas rect rect.
	 * @param rect set to the canvas rect of the result, when the filter grows it (margins)
	 * @return a texture obtained from pool, which the caller releases; source stays the caller's
	 */
	@GLThread
	@NonNull
	public abstract TTexture apply(@NonNull TTexture source, @NonNull Rect rect, @NonNull TTexturePool pool);
}
