/*
 * Applies two tone curves to each color channel in one pass. The straight color is recovered from
 * the premultiplied input and passed through gain and then bias. It is then clamped and
 * premultiplied again with the original alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Perlin's gain (contrast of the curve, .5 neutral) then bias (its midpoint, .5 neutral) on each
 * channel.
 */
public class GainFilter extends Filter {
	private static final long serialVersionUID = -7892844053911069975L;

	/**
	 * bias raises v to log b / log .5, so it maps .5 to b and is the identity at b = .5; for
	 * example, bias(.5, .8) gives .8. b is floored at .0001 to keep the log finite. gain mirrors
	 * bias around .5, so .5 stays .5 for any g.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "float bias(float v, float b) {\n"
			+ "    return pow(v, log(max(b, .0001)) / log(.5));\n"
			+ "}\n"
			+ "float gain(float v, float g) {\n"
			+ "    return (v < .5 ? bias(2. * v, 1. - g) * .5 : 1. - bias(2. - 2. * v, 1. - g) * .5);\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 v = vec3(gain(c.r, u_gain), gain(c.g, u_gain), gain(c.b, u_gain));\n"
			+ "    v = vec3(bias(v.r, u_bias), bias(v.g, u_bias), bias(v.b, u_bias));\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(v, 0., 1.), c.a));\n"
			+ "}\n";

	/**
	 * Used as 1 - u_gain inside gain, so .5 is neutral.
	 */
	public TUniformFloat u_gain = new TUniformFloat();
	public TUniformFloat u_bias = new TUniformFloat();

	@Keep
	private GainFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Both at .5 leave the image unchanged.
	 */
	public GainFilter(float gain, float bias) {
		this();
		u_gain.set(gain);
		u_bias.set(bias);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GainFilter> {
		private static final long serialVersionUID = -2020152465983163468L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float gain,
				final float bias) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GainFilter>() {
				private static final long serialVersionUID = 1637563022240226667L;
				@Override public GainFilter generate(@NonNull Rect bitmapRect) {
					return new GainFilter(gain, bias);
				}
			});
		}
	}
}
