/*
 * Builds a filter without parameters whose shader multiplies rgb by alpha for every pixel. Preset
 * only makes new instances and ignores the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Multiplies the colors by their alpha once more, as if they were not premultiplied: translucent
 * pixels darken.
 */
public class PremultiplyFilter extends Filter {
	private static final long serialVersionUID = -7615729739010095062L;

	/**
	 * For example, (0.4, 0.2, 0, 0.5) becomes (0.2, 0.1, 0, 0.5). Opaque pixels stay unchanged,
	 * and each further run darkens translucent pixels again.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n"
			+ "    gl_FragColor = vec4(c.rgb * c.a, c.a);\n"
			+ "}\n";

	@Keep
	private PremultiplyFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<PremultiplyFilter> {
		private static final long serialVersionUID = -2271247878518562208L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<PremultiplyFilter>() {
				private static final long serialVersionUID = 8783847373492576113L;
				@Override public PremultiplyFilter generate(@NonNull Rect bitmapRect) {
					return new PremultiplyFilter();
				}
			});
		}
	}
}
