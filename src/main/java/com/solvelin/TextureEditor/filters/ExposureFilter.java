/*
 * Builds an exposure filter. Its shader unpremultiplies each pixel, remaps every channel through 1
 * - e^(-v * u_exposure) and premultiplies again, so alpha is kept. Preset stores the single factor
 * and builds the filter for any bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Exposure curve 1 - e^(-v u_exposure) on each channel.
 */
public class ExposureFilter extends Filter {
	private static final long serialVersionUID = -4293766105694173486L;

	/**
	 * The curve maps 0 to 0 and, for positive exposure, approaches 1 without reaching it. Exposure
	 * 2 lifts .5 to about .63 and 1 to about .86. Exposure 0 turns every channel black.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(1. - exp(-c.rgb * u_exposure), c.a));\n"
			+ "}\n";

	public TUniformFloat u_exposure = new TUniformFloat();

	@Keep
	private ExposureFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ExposureFilter(float exposure) {
		this();
		u_exposure.set(exposure);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ExposureFilter> {
		private static final long serialVersionUID = 7489756956567457725L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float exposure) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ExposureFilter>() {
				private static final long serialVersionUID = 498218389738223463L;
				@Override public ExposureFilter generate(@NonNull Rect bitmapRect) {
					return new ExposureFilter(exposure);
				}
			});
		}
	}
}
