/*
 * Flips coverage in one pass: alpha becomes 1 - alpha while the straight color is kept.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Inverts the alpha, keeping the colors.
 */
public class InvertAlphaFilter extends Filter {
	private static final long serialVersionUID = 3551158689387075559L;

	/**
	 * A transparent pixel unpremultiplies to all zeros and so becomes opaque black. An opaque
	 * pixel becomes fully transparent, its color lost once premultiplied by 0. Alpha .25 becomes
	 * .75 with the same straight color.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(c.rgb, 1. - c.a));\n"
			+ "}\n";

	@Keep
	private InvertAlphaFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<InvertAlphaFilter> {
		private static final long serialVersionUID = 9209599033282363690L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<InvertAlphaFilter>() {
				private static final long serialVersionUID = -2467087505068870458L;
				@Override public InvertAlphaFilter generate(@NonNull Rect bitmapRect) {
					// Takes no parameters, so the rect is ignored.
					return new InvertAlphaFilter();
				}
			});
		}
	}
}
