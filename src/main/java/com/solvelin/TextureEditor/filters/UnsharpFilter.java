/*
 * Sharpens by comparing each pixel of u_sourceTexture with the same point of u_texture, the
 * gaussian pass that SplitGaussianFilter sets up, and adding back the scaled difference. Both
 * constructors make the gaussian preserve bounds, so a filter made either way gets that setting.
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
 * Unsharp mask: where a channel differs from the image blurred by gaussian (sigma 2) by at least
 * u_threshold, the difference is added u_amount times over. Alpha is kept.
 */
public class UnsharpFilter extends SplitGaussianFilter {
	private static final long serialVersionUID = -1353721945391495101L;

	/**
	 * The source is sampled at coordXC_uu after conversion by SplitFilter.CODE_coordFromUu_ss,
	 * while u_texture uses coordXC_uu as is. step gives 1 per channel only where the absolute
	 * difference is at least u_threshold. Example with alpha 1: source 0.6, blur 0.5, threshold
	 * 0.05 and u_amount 2 give 0.8. Clamping to 0..c.a keeps the color no larger than its
	 * premultiplied alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss("coordXC_uu") + ");\n"
			+ "    vec3 d = c.rgb - texture2D(u_texture, coordXC_uu).rgb;\n"
			+ "    gl_FragColor = vec4(clamp(c.rgb + u_amount * d * step(u_threshold, abs(d)), 0., c.a), c.a);\n"
			+ "}\n";

	/**
	 * u_amount is not declared here; the amount goes to the SplitGaussianFilter constructor.
	 */
	public TUniformFloat u_threshold = new TUniformFloat();

	@Keep
	private UnsharpFilter() {
		super(FRAGMENT_SHADER_MOLD);
		gaussian.setPreserveBounds(true);
	}

	public UnsharpFilter(float threshold, float amount) {
		// The amount and the fixed 2 both go to SplitGaussianFilter.
		super(FRAGMENT_SHADER_MOLD, amount, 2);
		gaussian.setPreserveBounds(true);
		u_threshold.set(threshold);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<UnsharpFilter> {
		private static final long serialVersionUID = -7235008360286042111L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float threshold, final float amount) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<UnsharpFilter>() {
				private static final long serialVersionUID = 8509848726295419068L;
				@Override public UnsharpFilter generate(@NonNull Rect bitmapRect) {
					// The bounds are unused, because threshold and amount are not measured in
					// pixels.
					return new UnsharpFilter(threshold, amount);
				}
			});
		}
	}
}
