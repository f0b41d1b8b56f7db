/*
 * Remaps each color channel linearly from an input range to an output range in one shader pass. It
 * works on straight (unpremultiplied) color and premultiplies again at the end; the Preset passes
 * its four values through unchanged.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Maps the input range u_low..u_high of each channel to the output range u_lowOut..u_highOut.
 */
public class LevelsFilter extends Filter {
	private static final long serialVersionUID = 9167075578826560399L;

	/**
	 * Example: low .2, high .6, lowOut .1, highOut .9; a channel of .4 gives (.4 - .2) / .4 = .5,
	 * and mix(.1, .9, .5) = .5. When u_high is at or below u_low the divisor is held at .001, so
	 * the mapping becomes a hard step at u_low. Alpha is not remapped.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 v = clamp((c.rgb - u_low) / max(u_high - u_low, .001), 0., 1.);\n"
			+ "    gl_FragColor = premultiply(vec4(mix(vec3(u_lowOut), vec3(u_highOut), v), c.a));\n"
			+ "}\n";

	public TUniformFloat u_low = new TUniformFloat();
	public TUniformFloat u_high = new TUniformFloat();
	public TUniformFloat u_lowOut = new TUniformFloat();
	public TUniformFloat u_highOut = new TUniformFloat();

	@Keep
	private LevelsFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public LevelsFilter(float low, float high, float lowOut, float highOut) {
		this();
		u_low.set(low);
		u_high.set(high);
		u_lowOut.set(lowOut);
		u_highOut.set(highOut);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<LevelsFilter> {
		private static final long serialVersionUID = 5990111765341195954L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float low,
				final float high,
				final float lowOut,
				final float highOut) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<LevelsFilter>() {
				private static final long serialVersionUID = 6262394665105716933L;
				@Override public LevelsFilter generate(@NonNull Rect bitmapRect) {
					return new LevelsFilter(low, high, lowOut, highOut);
				}
			});
		}
	}
}
