/*
 * Takes a per-channel 3x3 minimum in one shader pass, spreading dark and transparent values; the
 * Preset builds the same parameterless filter for any bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Each channel (premultiplied) becomes its minimum over the 3x3 pixels around.
 */
public class MinimumFilter extends Filter {
	private static final long serialVersionUID = 4328200037044869898L;

	/**
	 * px_u is one pixel in texture units, and the repeated center sample does not change the
	 * minimum. Channels are taken separately, but the pixel with the lowest alpha has rgb at most
	 * that alpha. So the minimum rgb never exceeds the minimum alpha, and the output stays a valid
	 * premultiplied color.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, p_uu);\n"
			+ "    for (int y = -1; y <= 1; y++)\n"
			+ "        for (int x = -1; x <= 1; x++)\n"
			+ "            c = min(c, texture2D(u_texture, p_uu + vec2(float(x), float(y)) * px_u));\n"
			+ "    gl_FragColor = c;\n"
			+ "}\n";

	@Keep
	private MinimumFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MinimumFilter> {
		private static final long serialVersionUID = 3263932238754405492L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MinimumFilter>() {
				private static final long serialVersionUID = 152456122409060987L;
				@Override public MinimumFilter generate(@NonNull Rect bitmapRect) {
					return new MinimumFilter();
				}
			});
		}
	}
}
