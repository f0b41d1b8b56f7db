/*
 * Folds the angle and distance of each pixel around a center and samples the image at the folded
 * point, giving kaleidoscope wedges in one shader pass. The public constructor takes degrees and
 * converts them to radians for the uniforms. The Preset's generator turns a fractional center and
 * radius into pixels of the bitmap bounds it is given.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Mirrors the image into u_sides wedges around u_center_cc (turned by u_angleRad), and distances
 * back and forth within u_radius_c; u_angle2Rad turns what the wedges show.
 */
public class KaleidoscopeFilter extends Filter {
	private static final long serialVersionUID = -2760407714055734329L;

	/**
	 * At the exact center d_c is zero, and adding .0001 to x keeps atan from getting both
	 * arguments zero. The wedge fold maps theta into 0..wedge, mirroring every other wedge: with 3
	 * sides wedge is about 1.047, so 2.0 becomes |2.0 - 1.047| = 0.953 and 1.0 becomes 0.047. The
	 * radius fold is a triangle wave, so with u_radius_c 100 a distance of 150 reads at 50 and 200
	 * reads at 0. A u_sides or u_radius_c of zero or less skips its fold. The final clamp holds
	 * off-image samples at the texture border.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d_c = u_loc_cc + p_c - u_center_cc;\n"
			+ "    float r = length(d_c);\n"
			+ "    float theta = atan(d_c.y, d_c.x + .0001) - u_angleRad;\n"
			+ "    if (u_sides > 0) {\n"
			+ "        float wedge = 3.14159265 / float(u_sides);\n"
			+ "        theta = abs(mod(theta, 2. * wedge) - wedge);\n"
			+ "    }\n"
			+ "    if (u_radius_c > 0.) r = u_radius_c * (1. - abs(mod(r / u_radius_c, 2.) - 1.));\n"
			+ "    theta += u_angle2Rad;\n"
			+ "    vec2 q_c = u_center_cc + r * vec2(cos(theta), sin(theta)) - u_loc_cc;\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "}\n";

	public TUniformInt u_sides = new TUniformInt();
	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformFloat u_angle2Rad = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();

	@Keep
	private KaleidoscopeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public KaleidoscopeFilter(int sides, float angleDeg, float angle2Deg, float centerX_cc, float centerY_cc, float radius_c) {
		this();
		u_sides.set(sides);
		u_angleRad.set(MH.radFromDeg(angleDeg));
		u_angle2Rad.set(MH.radFromDeg(angle2Deg));
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<KaleidoscopeFilter> {
		private static final long serialVersionUID = 5019923133671076130L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final int sides,
				final float angleDeg,
				final float angle2Deg,
				final float centerX,
				final float centerY,
				final float radius) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<KaleidoscopeFilter>() {
				private static final long serialVersionUID = 8014582953781833256L;
				// For bounds with left 100, width 400 and height 200, centerX .5 gives a center x
				// of 100 + 200 = 300, and radius .25 gives .25 × 200 = 50 pixels.
				@Override public KaleidoscopeFilter generate(@NonNull Rect bitmapRect) {
					// the center is a fraction of the bounds, the radius of the shorter side
					return new KaleidoscopeFilter(sides, angleDeg, angle2Deg, bitmapRect.left + centerX * bitmapRect.width(),
							bitmapRect.top + centerY * bitmapRect.height(), radius * Math.min(bitmapRect.width(), bitmapRect.height()));
				}
			});
		}
	}
}
