/*
 * Bulge or pinch distortion: each output pixel inside the disk samples from a point moved toward
 * or away from the center along its radius, while pixels outside the disk sample from themselves.
 * The Preset places the disk using fractions of the area.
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
 * Magnifies (u_scale above 0) or shrinks (down to -1) the disk of radius u_radius_c around
 * u_center_cc, most at its center and not at its rim.
 */
public class BulgeFilter extends Filter {
	private static final long serialVersionUID = -6335578786064600516L;

	/**
	 * t is the distance from the center as a fraction of the radius, with the radius floored at 1.
	 * Inside the disk the offset is scaled by t raised to u_scale times (1 - t), which is 1 at the
	 * rim. Example: scale 1 at t = 0.5 samples at 0.707 of the distance, which magnifies, and
	 * scale -1 samples at 1.414, which shrinks. t is kept above zero so that pow never gets a zero
	 * base. u_loc_cc is added to the pixel and taken off the sample point again.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_SAMPLE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d_c = u_loc_cc + p_c - u_center_cc;\n"
			+ "    float t = length(d_c) / max(u_radius_c, 1.);\n"
			+ "    if (t < 1.) {\n"
			+ "        t = max(t, .0001);\n"
			+ "        d_c *= pow(t, u_scale * (1. - t));\n"
			+ "    }\n"
			+ "    gl_FragColor = sampleOrClear(" + CODE_coordFromC_u("u_center_cc + d_c - u_loc_cc") + ");\n"
			+ "}\n";

	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();
	public TUniformFloat u_scale = new TUniformFloat();

	@Keep
	private BulgeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public BulgeFilter(float centerX_cc, float centerY_cc, float radius_c, float scale) {
		this();
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
		u_scale.set(scale);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<BulgeFilter> {
		private static final long serialVersionUID = -7659337926121659690L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float centerX,
				final float centerY,
				final float radius,
				final float scale) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<BulgeFilter>() {
				private static final long serialVersionUID = -6389384877950035413L;
				// Example: centerX 0.5 on an area with left 10 and width 200 gives x = 110, and
				// radius 0.25 on a 200 by 100 area gives 25 pixels.
				@Override public BulgeFilter generate(@NonNull Rect bitmapRect) {
					// the center is a fraction of the bounds, the radius of the shorter side
					return new BulgeFilter(bitmapRect.left + centerX * bitmapRect.width(), bitmapRect.top + centerY * bitmapRect.height(),
							radius * Math.min(bitmapRect.width(), bitmapRect.height()), scale);
				}
			});
		}
	}
}
