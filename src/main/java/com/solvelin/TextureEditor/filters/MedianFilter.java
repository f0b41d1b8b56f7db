/*
 * Reduces noise with a per-channel 3x3 median in one shader pass; the Preset builds the same
 * parameterless filter for any bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Each channel (premultiplied) becomes its median over the 3x3 pixels around.
 */
public class MedianFilter extends Filter {
	private static final long serialVersionUID = 8051163920056099746L;

	/**
	 * Index i maps to the offset (i mod 3 - 1, i / 3 - 1), so i = 5 reads (1, 0). The j < 8 - k
	 * test sits inside a constant-bound loop, as GLSL ES loops require. Per-channel medians can
	 * come from different pixels and leave rgb above alpha, so rgb is capped at v[4].a to stay a
	 * valid premultiplied color.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 v[9];\n"
			+ "    for (int i = 0; i < 9; i++)\n"
			+ "        v[i] = texture2D(u_texture, p_uu + vec2(float(i - 3 * (i / 3)) - 1., float(i / 3) - 1.) * px_u);\n"
			// 5 bubble passes move the 5 largest values, in order, to the end: v[4] is the median
			+ "    for (int k = 0; k < 5; k++)\n"
			+ "        for (int j = 0; j < 8; j++)\n"
			+ "            if (j < 8 - k) {\n"
			+ "                vec4 lo = min(v[j], v[j + 1]);\n"
			+ "                v[j + 1] = max(v[j], v[j + 1]);\n"
			+ "                v[j] = lo;\n"
			+ "            }\n"
			+ "    gl_FragColor = vec4(min(v[4].rgb, v[4].a), v[4].a);\n"
			+ "}\n";

	@Keep
	private MedianFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MedianFilter> {
		private static final long serialVersionUID = -5586503624545388005L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MedianFilter>() {
				private static final long serialVersionUID = -3285554381164426326L;
				@Override public MedianFilter generate(@NonNull Rect bitmapRect) {
					return new MedianFilter();
				}
			});
		}
	}
}
