/*
 * Inverts red, green and blue in one shader pass while leaving alpha alone; the Preset's generator
 * ignores the bounds it is given and always builds the same parameterless filter.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Inverts the colors, keeping the alpha.
 */
public class InvertFilter extends Filter {
	private static final long serialVersionUID = 7540527196147165908L;

	/**
	 * The texel is unpremultiplied before 1 - rgb and premultiplied again after, so partly
	 * transparent pixels invert their true color: premultiplied (0.25, 0, 0, 0.5) becomes (0.5, 0,
	 * 0) straight, inverts to (0.5, 1, 1) and is written as (0.25, 0.5, 0.5, 0.5).
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(1. - c.rgb, c.a));\n"
			+ "}\n";

	@Keep
	private InvertFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<InvertFilter> {
		private static final long serialVersionUID = -6054450371695793833L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<InvertFilter>() {
				private static final long serialVersionUID = -1505351489404825553L;
				@Override public InvertFilter generate(@NonNull Rect bitmapRect) {
					return new InvertFilter();
				}
			});
		}
	}
}
