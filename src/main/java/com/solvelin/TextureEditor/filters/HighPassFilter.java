/*
 * Keeps the detail of the image. A gaussian blur runs first, then this pass subtracts each blurred
 * pixel from the matching source pixel and adds mid gray. u_texture holds the blur and
 * u_sourceTexture the unblurred image.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.TextureEditor.filters.abstracts.SplitGaussianFilter;

/**
 * High pass: the difference between the image and its gaussian blur, around mid gray.
 */
public class HighPassFilter extends SplitGaussianFilter {
	private static final long serialVersionUID = -2365392874380496106L;

	/**
	 * The source is read at the pixel centre as SplitFilter.CODE_coordFromUu_ss maps it. For
	 * example, source .6 over blur .5 gives .6, and flat areas give .5. The result is clamped and
	 * takes the source's alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 s = unpremultiply(texture2D(u_sourceTexture, " + SplitFilter.CODE_coordFromUu_ss("coordXC_uu") + "));\n"
			+ "    vec4 b = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(s.rgb - b.rgb + .5, 0., 1.), s.a));\n"
			+ "}\n";

	@Keep
	private HighPassFilter() {
		super(FRAGMENT_SHADER_MOLD);
		// With bounds preserved, the blur keeps the image's rect instead of growing by 3 sigma.
		gaussian.setPreserveBounds(true);
	}

	public HighPassFilter(float sigma) {
		this();
		gaussian.setSigma(sigma);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<HighPassFilter> {
		private static final long serialVersionUID = 6604477959287241234L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float sigma) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<HighPassFilter>() {
				private static final long serialVersionUID = -6562421223102167079L;
				@Override public HighPassFilter generate(@NonNull Rect bitmapRect) {
					return new HighPassFilter(sigma);
				}
			});
		}
	}
}
