/*
 * Tiles the texture by multiplying its coordinates by a count uniform and folding them back into
 * 0..1, either repeating or mirroring. The Preset passes its values through unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Repeats the image u_count times across and down, each copy shrunk to fit; with u_mirror every
 * other copy is mirrored so neighbours meet seamlessly.
 */
public class TileFilter extends Filter {
	private static final long serialVersionUID = -8451464857929164091L;

	/**
	 * Mirror mode folds q into a triangle wave by taking mod 2 and then min(q, 2 - q). Example
	 * with u_count 3 at x 0.4: q = 1.2, mirroring gives 0.8 (a flipped copy) and plain fract gives
	 * 0.2. A count that is not a whole number leaves a partial copy at the far edge. A count of 0
	 * gives q = 0 everywhere, so one texel fills the image.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 q = " + CODE_coordXC_uu("v_coord_uu") + " * u_count;\n"
			+ "    if (u_mirror) {\n"
			+ "        q = mod(q, 2.);\n"
			+ "        q = min(q, 2. - q);\n"
			+ "    } else {\n"
			+ "        q = fract(q);\n"
			+ "    }\n"
			+ "    gl_FragColor = texture2D(u_texture, q);\n"
			+ "}\n";

	public TUniformFloat u_count = new TUniformFloat();
	public TUniformBool u_mirror = new TUniformBool();

	@Keep
	private TileFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * count can be fractional; mirror picks the folding branch in the shader.
	 */
	public TileFilter(float count, boolean mirror) {
		this();
		u_count.set(count);
		u_mirror.set(mirror);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<TileFilter> {
		private static final long serialVersionUID = 8937500448849162247L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float count, final boolean mirror) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<TileFilter>() {
				private static final long serialVersionUID = 8035249878061248439L;
				@Override public TileFilter generate(@NonNull Rect bitmapRect) {
					// The bounds are unused, because the count is relative to the image, not
					// measured in pixels.
					return new TileFilter(count, mirror);
				}
			});
		}
	}
}
