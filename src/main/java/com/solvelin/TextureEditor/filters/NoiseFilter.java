/*
 * Builds a GPU noise filter. The fragment shader text is assembled once from the shared color and
 * noise snippets plus its own main, and handed to the Filter base constructor. Four uniforms drive
 * it, and the public constructor sets them. Preset keeps the same four values in a serializable
 * generator, so a labelled preset can create a fresh NoiseFilter on each call. The Distribution
 * ids are spliced into the shader text, so the enum and the shader branch stay in step.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Adds random noise to the fraction u_density of the pixels (chosen at random per canvas pixel):
 * uniform in -1..1 or gaussian (standard deviation 1) by u_distribution, times u_amount * 100/255
 * on each channel, or the same on all three when u_isMonochrome.
 */
public class NoiseFilter extends Filter {
	private static final long serialVersionUID = -8968660095620299142L;

	/** The ids are shader constants and ordinals (getById) */
	public enum Distribution implements LabeledIdEnum {
		UNIFORM(0, R.string.t_Uniform),
		GAUSSIAN(1, R.string.t_Gaussian);

		/**
		 * Indexes values() directly, so it holds only while each id equals its ordinal; an id
		 * outside 0..1 throws ArrayIndexOutOfBoundsException.
		 */
		public static Distribution getById(int id) {
			return values()[id];
		}

		private final int id;
		@StringRes private final int labelRes;

		Distribution(int id, @StringRes int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		@Override public int getId() { return id; }
		@Override public @StringRes int getLabelRes() { return labelRes; }
	}

	/**
	 * Noise is seeded by the canvas pixel p_cc (floor of p_c + u_loc_cc), not by the texture
	 * coordinate, so a canvas pixel gets the same noise wherever the image sits. Each random call
	 * uses its own k: 0 for the density test, 1..3 for the values, 4..6 for the Gaussian angle, so
	 * the streams stay apart. The Gaussian branch turns two uniforms into a normal value, and
	 * max(n, 1e-4) keeps log away from 0. For example, u_amount 0.5 with n = 1 shifts a channel by
	 * 0.5 * 100/255 ≈ 0.196. Noise is added to the unpremultiplied color and premultiplied again
	 * afterwards.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			// rand repeats every 256 pixels; a random shift per 256-pixel block breaks the pattern
			+ "float random(vec2 p, float k) {\n"
			+ "    return rand(p + vec2(rand(floor(p / 256.) + k) * 256., k * 37.));\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordFromC_u("p_c") + "));\n"
			+ "    vec2 p_cc = floor(p_c + u_loc_cc);\n"
			+ "    if (random(p_cc, 0.) < u_density) {\n"
			+ "        vec3 n = vec3(random(p_cc, 1.), random(p_cc, 2.), random(p_cc, 3.));\n"
			+ "        if (u_distribution == " + Distribution.GAUSSIAN.getId() + ") {\n"
			+ "            vec3 m = vec3(random(p_cc, 4.), random(p_cc, 5.), random(p_cc, 6.));\n"
			+ "            n = sqrt(-2. * log(max(n, 1e-4))) * cos(6.2831853 * m);\n"
			+ "        } else {\n"
			+ "            n = 2. * n - 1.;\n"
			+ "        }\n"
			+ "        if (u_isMonochrome) n = vec3(n.r);\n"
			+ "        c.rgb = clamp(c.rgb + n * u_amount * (100. / 255.), 0., 1.);\n"
			+ "    }\n"
			+ "    gl_FragColor = premultiply(c);\n"
			+ "}\n";

	public TUniformFloat u_amount = new TUniformFloat();
	/**
	 * Compared in the shader with GAUSSIAN's id only; any other value takes the uniform branch.
	 */
	public TUniformInt u_distribution = new TUniformInt();
	public TUniformBool u_isMonochrome = new TUniformBool();
	/**
	 * Threshold against the per-pixel random(p_cc, 0.); at 0 no pixel passes the strict < test
	 * unless random can go negative.
	 */
	public TUniformFloat u_density = new TUniformFloat();

	@Keep
	private NoiseFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public NoiseFilter(float amount, int distributionId, boolean monochrome, float density) {
		this();
		u_amount.set(amount);
		u_distribution.set(distributionId);
		u_isMonochrome.set(monochrome);
		u_density.set(density);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<NoiseFilter> {
		private static final long serialVersionUID = -2843838130486451550L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float amount, final int distributionId, final boolean monochrome, final float density) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<NoiseFilter>() {
				private static final long serialVersionUID = -6014443878211705977L;
				// bitmapRect is not used; every call builds a new filter from the captured values.
				@Override public NoiseFilter generate(@NonNull Rect bitmapRect) {
					return new NoiseFilter(amount, distributionId, monochrome, density);
				}
			});
		}
	}
}
