/*
 * Builds a diffuse filter in which each output pixel reads the source at a point moved by a random
 * angle and by a random distance of up to u_scale_c. Preset takes the scale as a fraction of the
 * bitmap's shorter side and turns it into an absolute value for each bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Moves each pixel in a random direction by up to u_scale_c pixels.
 */
public class DiffuseFilter extends Filter {
	private static final long serialVersionUID = -3154631711803864652L;

	/**
	 * Angle and distance both come from rand at u_loc_cc + p_c, with the second call shifted by a
	 * fixed vector so that the two draws differ for the same pixel. The moved coordinate is
	 * clamped to [0, 1], so points pushed past an edge repeat the edge pixel instead of sampling
	 * outside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 p_cc = u_loc_cc + p_c;\n"
			+ "    float angle = 6.2831853 * rand(p_cc);\n"
			+ "    float distance_c = u_scale_c * rand(p_cc + vec2(57.31, 11.13));\n"
			+ "    vec2 q_c = p_c + distance_c * vec2(cos(angle), sin(angle));\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "}\n";

	public TUniformFloat u_scale_c = new TUniformFloat();

	@Keep
	private DiffuseFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public DiffuseFilter(float scale_c) {
		this();
		u_scale_c.set(scale_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<DiffuseFilter> {
		private static final long serialVersionUID = -8547059794315659977L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float scale) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<DiffuseFilter>() {
				private static final long serialVersionUID = -9142204741938544704L;
				@Override public DiffuseFilter generate(@NonNull Rect bitmapRect) {
					// the scale is a fraction of the shorter side
					return new DiffuseFilter(scale * Math.min(bitmapRect.width(), bitmapRect.height()));
				}
			});
		}
	}
}
