/*
 * Replaces each pixel with one of two colors by comparing its straight-color brightness with a
 * threshold uniform. The Preset rebuilds the filter from its stored values and ignores the bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Pixels whose brightness (mean of red, green and blue) reaches u_threshold (0..1) become
 * u_thresholdWhite, the others u_thresholdBlack; the pixel's alpha scales the color's.
 */
public class ThresholdFilter extends Filter {
	private static final long serialVersionUID = 1622310345119921991L;

	/**
	 * Unpremultiplying first makes the test see the pixel's own color, not a color darkened by its
	 * alpha. Example: straight color (0.6, 0.3, 0.3) averages 0.4, so with u_threshold 0.5 it
	 * takes u_thresholdBlack. The chosen color's alpha is multiplied by the pixel's, and the
	 * result is premultiplied again for output. A threshold of 0 sends every pixel to
	 * u_thresholdWhite.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    vec4 t = ((c.r + c.g + c.b) / 3. >= u_threshold ? u_thresholdWhite : u_thresholdBlack);\n"
			+ "    gl_FragColor = premultiply(vec4(t.rgb, t.a * c.a));\n"
			+ "}\n";

	public TUniformFloat u_threshold = new TUniformFloat();
	public TUniformVec4 u_thresholdWhite = new TUniformVec4();
	public TUniformVec4 u_thresholdBlack = new TUniformVec4();

	@Keep
	private ThresholdFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * lightColor fills u_thresholdWhite and darkColor fills u_thresholdBlack.
	 */
	public ThresholdFilter(float threshold, @ColorInt int lightColor, @ColorInt int darkColor) {
		this();
		u_threshold.set(threshold);
		u_thresholdWhite.set(lightColor);
		u_thresholdBlack.set(darkColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ThresholdFilter> {
		private static final long serialVersionUID = -8829951087865378357L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float threshold, final @ColorInt int lightColor, final @ColorInt int darkColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ThresholdFilter>() {
				private static final long serialVersionUID = 5963981288666048216L;
				@Override public ThresholdFilter generate(@NonNull Rect bitmapRect) {
					// The bitmap bounds are unused, because the threshold and colors do not depend
					// on image size.
					return new ThresholdFilter(threshold, lightColor, darkColor);
				}
			});
		}
	}
}
