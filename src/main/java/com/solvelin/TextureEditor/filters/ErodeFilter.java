/*
 * Builds an erode filter that reuses DilateFilter's neighbour-counting prologue and appends the
 * opposite decision. Any change to that shared string affects both filters.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Shrinks black: a black pixel turns white when at least u_threshold of its 8 neighbours are not black.
 */
public class ErodeFilter extends Filter {
	private static final long serialVersionUID = 7684661669543964981L;

	/**
	 * 8 - n is the number of neighbours that are not black. A black pixel that reaches the
	 * threshold becomes vec4(c.a), which is premultiplied white at its own alpha. For example,
	 * threshold 5 whitens a black pixel with three black neighbours, since 8 - 3 = 5.
	 */
	private static final String FRAGMENT_SHADER_MOLD = DilateFilter.CODE_MAIN_COUNT_BLACK_NEIGHBOURS
			+ "    gl_FragColor = (isBlack(c) && 8 - n >= u_threshold ? vec4(c.a) : c);\n"
			+ "}\n";

	public TUniformInt u_threshold = new TUniformInt();

	@Keep
	private ErodeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ErodeFilter(int threshold) {
		this();
		u_threshold.set(threshold);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ErodeFilter> {
		private static final long serialVersionUID = 2839206026516600503L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final int threshold) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ErodeFilter>() {
				private static final long serialVersionUID = 1205213300378173254L;
				@Override public ErodeFilter generate(@NonNull Rect bitmapRect) {
					return new ErodeFilter(threshold);
				}
			});
		}
	}
}
