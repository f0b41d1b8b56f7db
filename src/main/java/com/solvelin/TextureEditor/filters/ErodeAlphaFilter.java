/*
 * Builds an alpha-erosion filter on top of SplitGaussianFilter, whose gaussian sigma is set from
 * the radius. The shader reads alpha from u_texture and the pixel from u_sourceTexture. It
 * thresholds that alpha softly and keeps the smaller of the result and the source alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Erodes the alpha: it is blurred (gaussian sigma), then cut at u_threshold over a band u_softness
 * wide; pixels keep the lower of their alpha and that.
 */
public class ErodeAlphaFilter extends SplitGaussianFilter {
	private static final long serialVersionUID = 136389331177583811L;

	/**
	 * With threshold .5 and softness .2 the cut runs from .4 to .6, so an alpha of .45 in
	 * u_texture gives about .16, and an opaque source pixel there becomes mostly clear. Taking the
	 * min means the result is never more opaque than the source pixel.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 s = unpremultiply(texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss("coordXC_uu") + "));\n"
			+ "    float b = texture2D(u_texture, coordXC_uu).a;\n"
			+ "    float soft = max(u_softness, .001) * .5;\n"
			+ "    float a = smoothstep(u_threshold - soft, u_threshold + soft, b);\n"
			+ "    gl_FragColor = premultiply(vec4(s.rgb, min(s.a, a)));\n"
			+ "}\n";

	public TUniformFloat u_threshold = new TUniformFloat();
	public TUniformFloat u_softness = new TUniformFloat();

	@Keep
	private ErodeAlphaFilter() {
		super(FRAGMENT_SHADER_MOLD);
		// Applied in the private constructor, so the public one gets it through this() before the
		// sigma is set.
		gaussian.setPreserveBounds(true);
	}

	public ErodeAlphaFilter(float radius, float threshold, float softness) {
		this();
		gaussian.setSigma(radius);
		u_threshold.set(threshold);
		u_softness.set(softness);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ErodeAlphaFilter> {
		private static final long serialVersionUID = 651282729582558670L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float radius,
				final float threshold,
				final float softness) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ErodeAlphaFilter>() {
				private static final long serialVersionUID = -2906778758307631949L;
				@Override public ErodeAlphaFilter generate(@NonNull Rect bitmapRect) {
					return new ErodeAlphaFilter(radius, threshold, softness);
				}
			});
		}
	}
}
