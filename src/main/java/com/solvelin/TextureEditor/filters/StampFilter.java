/*
 * Turns the image into two flat colors, like a rubber stamp. The inherited gaussian blurs the
 * image first. This shader then thresholds the brightness of the blurred result, read from
 * u_texture, and takes its alpha from the unblurred image, read from u_sourceTexture. A larger
 * radius therefore rounds the boundary between the colors while the outline keeps the source's
 * alpha. The preset passes its values through unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Rubber stamp: the brightness of the image blurred by gaussian is thresholded at u_threshold,
 * over a soft step u_softness wide, into u_lightColor and u_darkColor; the image's alpha scales
 * the color's.
 */
public class StampFilter extends SplitGaussianFilter {
	private static final long serialVersionUID = 4905551371635072325L;

	/**
	 * Example with threshold .5 and softness .2: brightness below .4 gives the dark color, above
	 * .6 the light color, and .5 an even mix. When softness is 0 or less, step switches hard at
	 * the threshold, which avoids smoothstep with equal edges, where GLSL leaves the result
	 * undefined. The colors are mixed unpremultiplied. The color's alpha is then multiplied by the
	 * source alpha and premultiplied.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 b = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    float l = (b.r + b.g + b.b) / 3.;\n"
			+ "    float t = (u_softness > 0. ? smoothstep(u_threshold - u_softness * .5, u_threshold + u_softness * .5, l) : step(u_threshold, l));\n"
			+ "    vec4 c = mix(u_darkColor, u_lightColor, t);\n"
			+ "    float a = texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss("coordXC_uu") + ").a;\n"
			+ "    gl_FragColor = premultiply(vec4(c.rgb, c.a * a));\n"
			+ "}\n";

	public TUniformFloat u_threshold = new TUniformFloat();
	public TUniformFloat u_softness = new TUniformFloat();
	public TUniformVec4 u_lightColor = new TUniformVec4();
	public TUniformVec4 u_darkColor = new TUniformVec4();

	@Keep
	private StampFilter() {
		super(FRAGMENT_SHADER_MOLD);
		// Nothing in this class changes this setting later, so the blur always keeps the image
		// bounds.
		gaussian.setPreserveBounds(true);
	}

	/**
	 * radius_c becomes the gaussian's sigma, in pixels.
	 */
	public StampFilter(float threshold, float radius_c, float softness, @ColorInt int lightColor, @ColorInt int darkColor) {
		this();
		gaussian.setSigma(radius_c);
		u_threshold.set(threshold);
		u_softness.set(softness);
		u_lightColor.set(lightColor);
		u_darkColor.set(darkColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<StampFilter> {
		private static final long serialVersionUID = 6040876685736200723L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float threshold, final float radius_c,
				final float softness, final @ColorInt int lightColor, final @ColorInt int darkColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<StampFilter>() {
				private static final long serialVersionUID = 6450854978136577435L;
				// The bitmap rect is not used, because radius_c is already in pixels.
				@Override public StampFilter generate(@NonNull Rect bitmapRect) {
					return new StampFilter(threshold, radius_c, softness, lightColor, darkColor);
				}
			});
		}
	}
}
