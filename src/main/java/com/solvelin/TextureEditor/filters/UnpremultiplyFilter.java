/*
 * Runs a one-line shader that divides each pixel's color channels by its alpha. It has no
 * uniforms, so the filter and its Preset take no parameters.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Divides the colors by their alpha, as if they were premultiplied once more: translucent pixels
 * lighten (up to white).
 */
public class UnpremultiplyFilter extends Filter {
	private static final long serialVersionUID = 7077868772377511746L;

	/**
	 * Each channel becomes the smaller of c.rgb / c.a and c.a. Example: (0.2, 0.2, 0.2, 0.5) gives
	 * 0.4 per channel. The c.a > 0 test keeps fully transparent pixels from dividing by zero and
	 * leaves them black with zero alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n"
			+ "    gl_FragColor = vec4(c.a > 0. ? min(c.rgb / c.a, c.a) : vec3(0.), c.a);\n"
			+ "}\n";

	@Keep
	private UnpremultiplyFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<UnpremultiplyFilter> {
		private static final long serialVersionUID = 6674062132144398142L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<UnpremultiplyFilter>() {
				private static final long serialVersionUID = -5376599603779971363L;
				@Override public UnpremultiplyFilter generate(@NonNull Rect bitmapRect) {
					// Uses the private constructor, since there are no values to set.
					return new UnpremultiplyFilter();
				}
			});
		}
	}
}
