/*
 * Brightens the source by adding a processed copy of it. The inherited split-gaussian passes
 * produce u_texture, and the shader adds four times u_amount of its rgb to the source rgb while
 * keeping the source alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;

public class GlowFilter extends SplitGaussianFilter {
	// --- SERIALIZABLE
	private static final long serialVersionUID = 6470180506296763238L;
	
	/**
	 * With u_amount 0.5, a u_texture channel of 0.2 adds 0.5 * 4 * 0.2 = 0.4 to the source
	 * channel, and the shader does not clamp the sum.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + FilterProgram.CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    \n"
			+ "    vec4 c1 = texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss( "coordXC_uu") + ");\n"
			+ "    vec4 c2 = texture2D(u_texture, coordXC_uu);\n"
			+ "    \n"
			+ "    gl_FragColor = vec4(c1.rgb + u_amount * 4.0 * c2.rgb, c1.a);\n"
					+ "}\n";

	// ------------------------- METHODS
	
	// --- LIFECYCLE
	public GlowFilter(float amount) {
		// Passes a fixed 2 in the position where GlintFilter passes its own blur_c.
		super(FRAGMENT_SHADER_MOLD, amount, 2);
	}
	@Keep
	private GlowFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GlowFilter> {
		private static final long serialVersionUID = -7586104423763065998L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float amount) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GlowFilter>() {
				private static final long serialVersionUID = -3675764113620347740L;
				// Ignores the bitmap rectangle and builds the filter from the captured amount
				// alone.
				@Override public GlowFilter generate(@NonNull Rect bitmapRect) {
					return new GlowFilter(amount);
				}
			});
		}

	}

}
