/*
 * Rotates pixels inside a circle by an angle that falls linearly from the centre to the rim.
 * Samples that land outside the image become transparent. The centre is kept in the same
 * coordinates as u_loc_cc and moved into the shader's local frame by subtracting it. The Preset
 * turns fractions of the bitmap bounds into those coordinates.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Twirls the image about u_center_cc: turned by u_angle (radians) at the centre, less further out,
 * and not at all from u_radius_c on. Points turned in from past the image are transparent.
 */
public class TwirlFilter extends Filter {
	private static final long serialVersionUID = -5616857769178092155L;

	/**
	 * a is the full u_angle at the centre and 0 at u_radius_c. Example: u_angle π, radius 100 and
	 * dist 50 give π/2. A radius of 0 fails dist < u_radius_c everywhere, so nothing turns and the
	 * division is never reached. q == clamp(q, 0., 1.) holds only when both components of q lie in
	 * 0..1; otherwise the output is transparent black.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 center_c = u_center_cc - u_loc_cc;\n"
			+ "    vec2 d = " + CODE_coordXC_cu("v_coord_uu") + " - center_c;\n"
			+ "    float dist = length(d);\n"
			+ "    if (dist < u_radius_c) {\n"
			+ "        float a = u_angle * (u_radius_c - dist) / u_radius_c;\n"
			+ "        d = vec2(cos(a) * d.x - sin(a) * d.y, sin(a) * d.x + cos(a) * d.y);\n"
			+ "    }\n"
			+ "    vec2 q = " + CODE_coordFromC_u("center_c + d") + ";\n"
			+ "    gl_FragColor = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	public TUniformFloat u_angle = new TUniformFloat();
	public TUniformFloat u_radius_c = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();

	@Keep
	private TwirlFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The centre is given in the same coordinates as u_loc_cc, the radius in pixels and the angle
	 * in radians.
	 */
	public TwirlFilter(float centerX_cc, float centerY_cc, float radius_c, float angleRad) {
		this();
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
		u_angle.set(angleRad);
	}

	// ------------------------- INTERNAL CLASSES

	/** Center as fractions of the bounds, radius as a fraction of their shorter side */
	public static class Preset extends Filter.PresetBase<TwirlFilter> {
		private static final long serialVersionUID = -848192600615682079L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float centerX_uu, final float centerY_uu, final float radius, final float angleDeg) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<TwirlFilter>() {
				private static final long serialVersionUID = 3371770000585268532L;
				@Override public TwirlFilter generate(@NonNull Rect bitmapRect) {
					// Example: bounds with left 100 and width 400 and centerX_uu 0.5 give a centre
					// x of 300. The radius fraction is taken of the shorter side.
					return new TwirlFilter(bitmapRect.left + bitmapRect.width() * centerX_uu, bitmapRect.top + bitmapRect.height() * centerY_uu,
							Math.min(bitmapRect.width(), bitmapRect.height()) * radius, MH.radFromDeg(angleDeg));
				}
			});
		}
	}
}
