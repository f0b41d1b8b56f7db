/*
 * Builds a posterize filter with one integer uniform. The shader quantises unpremultiplied red,
 * green and blue, then premultiplies again. Preset captures the level count, ignores the bitmap
 * bounds and returns the new filter cast to F.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Reduces each of red, green and blue (not premultiplied) to u_noLevels evenly spaced levels from
 * 0 to 1 (a single level is black).
 */
public class PosterizeFilter extends Filter {
	private static final long serialVersionUID = 7469217835733106532L;

	/**
	 * With n = 4, a channel of 0.6 gives floor(2.4) = 2, so 2/3 ≈ 0.667. A channel of 1 gives
	 * floor(4), which min caps at 3, so it stays 1. With n = 1, min caps everything at 0, and
	 * max(n - 1., 1.) keeps the divisor at 1.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    float n = float(u_noLevels);\n"
			+ "    c.rgb = min(floor(c.rgb * n), n - 1.) / max(n - 1., 1.);\n"
			+ "    gl_FragColor = premultiply(c);\n"
			+ "}\n";

	/**
	 * Number of levels per channel; 2 gives pure 0 or 1 channels.
	 */
	public TUniformInt u_noLevels = new TUniformInt();

	@Keep
	private PosterizeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public PosterizeFilter(int noLevels) {
		this();
		u_noLevels.set(noLevels);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset<F extends PosterizeFilter> extends Filter.PresetBase<F> {
		private static final long serialVersionUID = 3646681930351587513L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final int noLevels) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<F>() {
				private static final long serialVersionUID = -989691592347099687L;
				@SuppressWarnings("unchecked")
				@Override public F generate(@NonNull Rect bitmapRect) {
					return (F) new PosterizeFilter(noLevels);
				}
			});
		}
	}
}
