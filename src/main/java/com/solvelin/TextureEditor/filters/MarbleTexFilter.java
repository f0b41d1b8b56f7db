/*
 * Darkens the image along noise-bent stripes to make marble veins, in one shader pass that keeps
 * alpha. The constructor takes the angle in radians, while the Preset takes degrees and converts
 * them with MH.radFromDeg. Scale and the other values pass through unchanged and do not depend on
 * the bounds.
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
 * Marble veins shaded into the image: dark veins run across the direction u_angleRad, u_scale
 * pixels apart (stretched by u_stretch along them), bent by u_turbulence octaves of noise,
 * u_turbulenceFactor (0..1) strong. Alpha is kept.
 */
public class MarbleTexFilter extends Filter {
	private static final long serialVersionUID = 6116387520254517739L;

	/**
	 * n.x is the distance along the direction (cos, sin) of u_angleRad in units of u_scale. So
	 * phase crosses an integer, where sin is zero and the vein is darkest, every u_scale pixels.
	 * The 1e-3 floor keeps a zero scale or stretch from dividing by zero. The .3 power lifts most
	 * of the band towards 1, keeping veins thin: a sine of .1 still gives about .5. Scaling
	 * premultiplied rgb by shade darkens the color and leaves alpha as read.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float cs = cos(u_angleRad);\n"
			+ "    float sn = sin(u_angleRad);\n"
			+ "    vec2 n = vec2(p_c.x * cs + p_c.y * sn, p_c.y * cs - p_c.x * sn) / max(vec2(u_scale, u_scale * u_stretch), vec2(1e-3));\n"
			+ "    float phase = n.x + 4. * u_turbulenceFactor * turbulence(n, u_turbulence);\n"
			+ "    float shade = pow(abs(sin(phase * 3.1415927)), .3);\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ "    gl_FragColor = vec4(c.rgb * shade, c.a);\n"
			+ "}\n";

	public TUniformFloat u_scale = new TUniformFloat();
	public TUniformFloat u_stretch = new TUniformFloat();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformFloat u_turbulence = new TUniformFloat();
	public TUniformFloat u_turbulenceFactor = new TUniformFloat();

	@Keep
	private MarbleTexFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public MarbleTexFilter(float scale, float stretch, float angleRad, float turbulence, float turbulenceFactor) {
		this();
		u_scale.set(scale);
		u_stretch.set(stretch);
		u_angleRad.set(angleRad);
		u_turbulence.set(turbulence);
		u_turbulenceFactor.set(turbulenceFactor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MarbleTexFilter> {
		private static final long serialVersionUID = -5317786882133971443L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float scale, final float stretch,
				final float angleDeg, final float turbulence, final float turbulenceFactor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MarbleTexFilter>() {
				private static final long serialVersionUID = 2765426938270390707L;
				@Override public MarbleTexFilter generate(@NonNull Rect bitmapRect) {
					return new MarbleTexFilter(scale, stretch, MH.radFromDeg(angleDeg), turbulence, turbulenceFactor);
				}
			});
		}
	}
}
