/*
 * Builds a pinch-and-twirl warp. Uniforms hold the centre in canvas coordinates, the radius in
 * canvas pixels, the strength and the angle. The shader moves each output pixel's sampling point
 * when it lies inside the radius. Preset converts fractional bounds and degrees into those units
 * from the bitmap rect it receives.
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
 * Within u_radius_c of u_center_cc, pinches the image towards the centre by u_amount (0..1) and
 * twists it by up to u_angleRad at the centre, both fading to nothing at the radius.
 */
public class PinchFilter extends Filter {
	private static final long serialVersionUID = 6713129688656141561L;

	/**
	 * Subtracting u_loc_cc puts the centre in the same frame as p_c. Scaling by sin(pi/2 *
	 * n)^-amount lengthens d near the centre, so output pixels sample from farther out. At n = 0.5
	 * with amount 1 the factor is 1/sin(pi/4) ≈ 1.414, and at n → 1 it goes to 1, leaving no seam
	 * at the radius. The twist angle falls off as (1 - n)², so at n = 0.5 it is u_angleRad / 4.
	 * dist > 0 skips the centre, where pow(0, negative) has no finite value.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 center_c = u_center_cc - u_loc_cc;\n"
			+ "    vec2 d = " + CODE_coordXC_cu("v_coord_uu") + " - center_c;\n"
			+ "    float dist = length(d);\n"
			+ "    if (dist > 0. && dist < u_radius_c) {\n"
			+ "        float n = dist / u_radius_c;\n"
			+ "        d *= pow(sin(1.5707963 * n), -u_amount);\n"
			+ "        float e = 1. - n;\n"
			+ "        float a = u_angleRad * e * e;\n"
			+ "        d = vec2(cos(a) * d.x - sin(a) * d.y, sin(a) * d.x + cos(a) * d.y);\n"
			+ "    }\n"
			+ "    vec2 q = " + CODE_coordFromC_u("center_c + d") + ";\n"
			+ "    gl_FragColor = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	public TUniformFloat u_angleRad = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();
	public TUniformFloat u_amount = new TUniformFloat();

	@Keep
	private PinchFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public PinchFilter(float angleRad, float centerX_cc, float centerY_cc, float radius_c, float amount) {
		this();
		u_angleRad.set(angleRad);
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
		u_amount.set(amount);
	}

	// ------------------------- INTERNAL CLASSES

	/** Center as fractions of the bounds, radius as a fraction of their shorter side */
	public static class Preset<F extends PinchFilter> extends Filter.PresetBase<F> {
		private static final long serialVersionUID = 8188766872363113703L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float angleDeg, final float centerX_uu, final float centerY_uu, final float radius, final float amount) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<F>() {
				private static final long serialVersionUID = 2269371932814485067L;
				@SuppressWarnings("unchecked")
				@Override public F generate(@NonNull Rect bitmapRect) {
					// For example, rect (100, 50, 300, 250) with centre fractions 0.5, 0.5 gives
					// (200, 150). A radius of 0.25 gives min(200, 200) * 0.25 = 50 pixels.
					return (F) new PinchFilter(MH.radFromDeg(angleDeg),
							bitmapRect.left + bitmapRect.width() * centerX_uu, bitmapRect.top + bitmapRect.height() * centerY_uu,
							Math.min(bitmapRect.width(), bitmapRect.height()) * radius, amount);
				}
			});
		}
	}
}
