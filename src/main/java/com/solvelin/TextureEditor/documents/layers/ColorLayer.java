/*
 * A layer whose state holds its size and one color. It draws by filling its bounds with that color
 * through Painter. duplicate copies the state and the filters into a new layer.
 */
package com.solvelin.TextureEditor.documents.layers;

import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;

/** A rectangle of one color, e.g. the background of a new image */
public class ColorLayer extends Layer<ColorLayer.State> {
	private static final long serialVersionUID = -4714300293127693758L;

	public ColorLayer(int width, int height, @ColorInt int color) {
		// Chains to the private constructor with a default State (x and y are 0), then fills in
		// the size and color.
		this(new State());
		state.width = width;
		state.height = height;
		state.color = color;
	}

	private ColorLayer(@NonNull State state) {
		super(state);
	}

	@Override
	public int getWidth() {
		return state.width;
	}

	@Override
	public int getHeight() {
		return state.height;
	}

	@GLThread
	@Override
	protected void _drawFiltered(@Nullable TRenderer r) {
		// getBounds gives canvas coordinates, so the fill sits at the layer's location.
		Painter.drawColor(state.color, new RectF(getBounds()), 1, r);
	}

	@NonNull
	@Override
	public ColorLayer duplicate(boolean deep) {
		return _copyFiltersTo(new ColorLayer((State) state.duplicate(deep, null)));
	}

	public static class State extends Layer.State {
		private static final long serialVersionUID = 4400613008104516733L;

		public int width, height;
		@ColorInt
		public int color;

		@Override
		protected int _contentHash() {
			// Only the color is hashed here; getVisualHash and the other hash users add width and
			// height themselves.
			return color;
		}
	}
}
