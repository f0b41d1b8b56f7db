/*
 * Builds a fragment shader that moves each pixel by two fractal-noise samples and reads the
 * texture at the moved point, with its parameters held in uniform fields. The public constructor
 * fills every uniform. The Preset turns fractions of the bitmap bounds into pixel values each time
 * its generator is asked for a filter, so one preset scales with image size.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Seen through moving water: pixels move by up to u_amount_c pixels by fractal noise of grain
 * u_scale_c pixels, stretched by u_stretch along the direction u_angleRad; u_turbulence is the
 * number of noise octaves (at least 1) and u_time moves the noise. Edges are clamped.
 */
public class SwimFilter extends Filter {
	private static final long serialVersionUID = -8135942794552396763L;

	/**
	 * The noise and fbm function code comes before main because GLSL needs a function declared
	 * before it is called. The position is rotated by minus u_angleRad and then divided by the
	 * grain. The 1e-3 floor keeps a zero scale or stretch from dividing by zero. The two fbm
	 * samples use offsets (0, u_time) and (7.7, -u_time), so the x and y displacements differ and
	 * move in opposite directions over time. Clamping the sample point repeats edge pixels instead
	 * of reading outside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ MarbleFilter.CODE_FUNCTION_FBM
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float cs = cos(u_angleRad);\n"
			+ "    float sn = sin(u_angleRad);\n"
			+ "    vec2 n = vec2(p_c.x * cs + p_c.y * sn, p_c.y * cs - p_c.x * sn) / max(vec2(u_scale_c * u_stretch, u_scale_c), vec2(1e-3));\n"
			+ "    float octaves = max(u_turbulence, 1.);\n"
			+ "    vec2 q_c = p_c + u_amount_c * vec2(fbm(n + vec2(0., u_time), octaves), fbm(n + vec2(7.7, -u_time), octaves));\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "}\n";

	/**
	 * The field names match the uniform names the shader reads.
	 */
	public TUniformFloat u_amount_c = new TUniformFloat();
	public TUniformFloat u_scale_c = new TUniformFloat();
	public TUniformFloat u_stretch = new TUniformFloat();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformFloat u_turbulence = new TUniformFloat();
	public TUniformFloat u_time = new TUniformFloat();

	@Keep
	private SwimFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public SwimFilter(float amount_c, float scale_c, float stretch, float angleRad, float turbulence, float time) {
		this();
		u_amount_c.set(amount_c);
		u_scale_c.set(scale_c);
		u_stretch.set(stretch);
		u_angleRad.set(angleRad);
		u_turbulence.set(turbulence);
		u_time.set(time);
	}

	// ------------------------- INTERNAL CLASSES

	/** Amount and scale as fractions of the shorter side of the bounds */
	public static class Preset extends Filter.PresetBase<SwimFilter> {
		private static final long serialVersionUID = -4706046957359693067L;

		/**
		 * The captured final parameters are the generator's only state, so each generate call
		 * builds a new filter from the same values and the current bounds.
		 */
		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float amount, final float scale,
				final float stretch, final float angleDeg, final float turbulence, final float time) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<SwimFilter>() {
				private static final long serialVersionUID = -6549746467021215080L;
				@Override public SwimFilter generate(@NonNull Rect bitmapRect) {
					// Example: 800 x 600 bounds give m = 600, so amount 0.02 becomes 12 pixels and
					// scale 0.1 becomes 60 pixels; stretch, angle, turbulence and time are not
					// scaled.
					float m = Math.min(bitmapRect.width(), bitmapRect.height());
					return new SwimFilter(amount * m, scale * m, stretch, MH.radFromDeg(angleDeg), turbulence, time);
				}
			});
		}
	}
}
