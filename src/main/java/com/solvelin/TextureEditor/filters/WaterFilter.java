/*
 * Pushes pixels in or out along the radius from a centre by a damped sine and reads the texture at
 * the moved point. The centre is stored in the same coordinates as u_loc_cc and offset by it in
 * the shader. The Preset scales wavelength and radius by the bitmap's shorter side and places the
 * centre within the bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Circular water ripples from u_center_cc: pixels move along the radius by a sine wave of
 * u_wavelength_c pixels, u_amplitude pixels high and shifted by u_phase_c (radians), fading out at
 * u_radius_c. Edges are clamped.
 */
public class WaterFilter extends Filter {
	private static final long serialVersionUID = -335433020170044287L;

	/**
	 * The dist > 0 test avoids dividing by zero in d / dist at the centre pixel. The wave is
	 * u_amplitude times sin(2π·dist / u_wavelength_c − u_phase_c), scaled by 1 − dist / u_radius_c
	 * so it fades linearly to nothing at the rim. Example: wavelength 40, phase 0, dist 10 and
	 * radius 100 give a shift of 0.9·u_amplitude; a positive shift samples further out. Clamping
	 * repeats edge pixels instead of reading outside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d = p_c - (u_center_cc - u_loc_cc);\n"
			+ "    float dist = length(d);\n"
			+ "    if (dist > 0. && dist < u_radius_c) {\n"
			+ "        float shift = u_amplitude * sin(dist / u_wavelength_c * 6.2831853 - u_phase_c) * (1. - dist / u_radius_c);\n"
			+ "        p_c += d / dist * shift;\n"
			+ "    }\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("p_c") + ", 0., 1.));\n"
			+ "}\n";

	public TUniformFloat u_wavelength_c = new TUniformFloat();
	public TUniformFloat u_amplitude = new TUniformFloat();
	public TUniformFloat u_phase_c = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();

	@Keep
	private WaterFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The centre is given in the same coordinates as u_loc_cc; wavelength and radius are in
	 * pixels.
	 */
	public WaterFilter(float wavelength_c, float amplitude, float phase, float centerX_cc, float centerY_cc, float radius_c) {
		this();
		u_wavelength_c.set(wavelength_c);
		u_amplitude.set(amplitude);
		u_phase_c.set(phase);
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	/** Wavelength and radius as fractions of the shorter side of the bounds, center as fractions of them */
	public static class Preset extends Filter.PresetBase<WaterFilter> {
		private static final long serialVersionUID = -786024934896701977L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float wavelength, final float amplitude,
				final float phase, final float centerX_uu, final float centerY_uu, final float radius) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<WaterFilter>() {
				private static final long serialVersionUID = -5822354699374217019L;
				@Override public WaterFilter generate(@NonNull Rect bitmapRect) {
					// Example: 800 x 600 bounds give m = 600, so wavelength 0.1 becomes 60 pixels;
					// amplitude and phase are not scaled.
					float m = Math.min(bitmapRect.width(), bitmapRect.height());
					return new WaterFilter(wavelength * m, amplitude, phase,
							bitmapRect.left + bitmapRect.width() * centerX_uu, bitmapRect.top + bitmapRect.height() * centerY_uu, radius * m);
				}
			});
		}
	}
}
