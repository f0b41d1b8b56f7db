/*
 * Draws a refracting glass dome over the image. Pixels inside the dome's circle sample a shifted
 * point, and pixels outside sample themselves. The constructor takes the radius in pixels and the
 * centre in the coordinates that u_loc_cc is subtracted from. The preset derives both from the
 * bitmap rect.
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
 * A glass half-sphere of radius u_radius_c laid on the image at u_center_cc: seen from above, each
 * point shows the image refracted (index u_refractionIndex) through the surface above it.
 */
public class SphereFilter extends Filter {
	private static final long serialVersionUID = 4955811516074044088L;

	/** Per axis, in units of the radius: s the sine of incidence, Snell's law sin(r) = s / index */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 center_c = u_center_cc - u_loc_cc;\n"
			+ "    vec2 q_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d = (q_c - center_c) / max(u_radius_c, 1e-3);\n"
			+ "    float r2 = dot(d, d);\n"
			+ "    if (r2 < 1.) {\n"
			+ "        float z = sqrt(1. - r2);\n"
			+ "        vec2 s = d / sqrt(d * d + z * z);\n"
			+ "        d -= tan(asin(s) - asin(clamp(s / u_refractionIndex, -1., 1.))) * z;\n"
			+ "        q_c = center_c + d * u_radius_c;\n"
			+ "    }\n"
			+ "    vec2 q = " + CODE_coordFromC_u("q_c") + ";\n"
			+ "    gl_FragColor = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	public TUniformFloat u_refractionIndex = new TUniformFloat();
	public TUniformFloat u_radius_c = new TUniformFloat();
	public TUniformVec2 u_center_cc = new TUniformVec2();

	@Keep
	private SphereFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The shader floors the radius at 1e-3, so a radius of 0 leaves every pixel outside the dome.
	 */
	public SphereFilter(float refractionIndex, float radius_c, float centerX_cc, float centerY_cc) {
		this();
		u_refractionIndex.set(refractionIndex);
		u_radius_c.set(radius_c);
		u_center_cc.set(centerX_cc, centerY_cc);
	}

	// ------------------------- INTERNAL CLASSES

	/** Radius as a fraction of the shorter side of the bounds, center as fractions of them */
	public static class Preset extends Filter.PresetBase<SphereFilter> {
		private static final long serialVersionUID = 4323706663537108777L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float refractionIndex, final float radius, final float centerX_uu, final float centerY_uu) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<SphereFilter>() {
				private static final long serialVersionUID = -4494373317626010739L;
				@Override public SphereFilter generate(@NonNull Rect bitmapRect) {
					// Example: an 800 by 600 rect at the origin, with radius .5 and centre .5, .5,
					// gives a radius of 300 and a centre of (400, 300).
					return new SphereFilter(refractionIndex, Math.min(bitmapRect.width(), bitmapRect.height()) * radius,
							bitmapRect.left + bitmapRect.width() * centerX_uu, bitmapRect.top + bitmapRect.height() * centerY_uu);
				}
			});
		}
	}
}
