/*
 * Builds a despeckle filter whose fragment shader clamps each pixel between the per-channel
 * minimum and maximum of its eight neighbours. Preset supplies a generator that takes no
 * parameters, since nothing depends on the bitmap size.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Removes specks: each channel is held within the range of its 8 neighbours.
 */
public class DespeckleFilter extends Filter {
	private static final long serialVersionUID = -7208741482517577630L;

	/**
	 * lo and hi start at opposite ends of [0, 1], so the first neighbour sets both. A lone pixel
	 * brighter than all its neighbours drops to the brightest of them: red .9 among neighbours
	 * from .2 to .4 becomes .4. Channels are clamped separately and could end up above alpha, so
	 * the final min keeps rgb no greater than alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 lo = vec4(1.);\n"
			+ "    vec4 hi = vec4(0.);\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            if (i == 0 && j == 0) continue;\n"
			+ "            vec4 n = texture2D(u_texture, coordXC_uu + vec2(float(i), float(j)) * px_u);\n"
			+ "            lo = min(lo, n);\n"
			+ "            hi = max(hi, n);\n"
			+ "        }\n"
			+ "    }\n"
			+ "    vec4 c = clamp(texture2D(u_texture, coordXC_uu), lo, hi);\n"
			+ "    gl_FragColor = vec4(min(c.rgb, c.a), c.a);\n"
			+ "}\n";

	@Keep
	private DespeckleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<DespeckleFilter> {
		private static final long serialVersionUID = -3290903570930020618L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<DespeckleFilter>() {
				private static final long serialVersionUID = 422215261606013046L;
				@Override public DespeckleFilter generate(@NonNull Rect bitmapRect) {
					return new DespeckleFilter();
				}
			});
		}
	}
}
