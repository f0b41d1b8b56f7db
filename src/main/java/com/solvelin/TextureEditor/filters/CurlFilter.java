/*
 * Builds a page-curl filter whose fragment shader is put together once from shared shader
 * snippets. The public constructor sets the three uniforms the shader reads. Preset wraps a
 * serializable generator that scales a size-relative radius to each bitmap before building the
 * filter.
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
 * Curls the page over a cylinder of radius u_radius_c from the side u_angleRad points away from;
 * u_transition moves the fold across the area (0 flat, 1 all curled). The back of the page shows
 * lightened; where the page lifted off is clear.
 */
public class CurlFilter extends Filter {
	private static final long serialVersionUID = -2617550432175734899L;

	/**
	 * The fold lies at mix(lo, hi, u_transition) along dir, where lo and hi are the lowest and
	 * highest projections of the area's four corners, and x is how far the pixel sits before the
	 * fold. For x <= 0 the flat image shows, overlaid by page carried πr - x round the cylinder.
	 * For 0 < x < r both sides of the cylinder show: with r 10 and x 5, the shader samples 5.24
	 * and 26.18 back from the fold. For x >= r nothing is left. The back is pulled 60% toward its
	 * alpha, scaled by .9 and laid over the front.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_SAMPLE
			+ "#define M_PI 3.14159265\n"
			+ "vec4 pageAt(vec2 p_c, vec2 dir, float x, float s) {\n"
			+ "    return sampleOrClear(" + CODE_coordFromC_u("p_c + dir * (x - s)") + ");\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 dir = vec2(cos(u_angleRad), sin(u_angleRad));\n"
			+ "    vec2 e = dir * u_res_c;\n"
			+ "    float lo = min(min(0., e.x), min(e.y, e.x + e.y));\n"
			+ "    float hi = max(max(0., e.x), max(e.y, e.x + e.y));\n"
			+ "    float x = mix(lo, hi, u_transition) - dot(p_c, dir);\n"
			+ "    float r = max(u_radius_c, 1.);\n"
			+ "    vec4 front = vec4(0.);\n"
			+ "    vec4 back = vec4(0.);\n"
			+ "    if (x <= 0.) {\n"
			+ "        front = texture2D(u_texture, coordXC_uu);\n"
			+ "        back = pageAt(p_c, dir, x, M_PI * r - x);\n"
			+ "    } else if (x < r) {\n"
			+ "        front = pageAt(p_c, dir, x, r * asin(x / r));\n"
			+ "        back = pageAt(p_c, dir, x, r * (M_PI - asin(x / r)));\n"
			+ "    }\n"
			+ "    back = vec4(mix(back.rgb, vec3(back.a), .6) * .9, back.a);\n"
			+ "    gl_FragColor = back + front * (1. - back.a);\n"
			+ "}\n";

	public TUniformFloat u_transition = new TUniformFloat();
	public TUniformFloat u_angleRad = new TUniformFloat();
	/**
	 * The shader reads this through max(u_radius_c, 1.), so a zero or negative radius acts as 1
	 * and x / r never divides by zero.
	 */
	public TUniformFloat u_radius_c = new TUniformFloat();

	@Keep
	private CurlFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public CurlFilter(float transition, float angleDeg, float radius_c) {
		this();
		u_transition.set(transition);
		u_angleRad.set(MH.radFromDeg(angleDeg));
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<CurlFilter> {
		private static final long serialVersionUID = 8215570001449524816L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float transition,
				final float angleDeg,
				final float radius) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<CurlFilter>() {
				private static final long serialVersionUID = -6782630609848660547L;
				// With radius 0.1 and an 800 x 600 bitmap the filter gets 0.1 * 600 = 60; the
				// generator runs for each bitmap, so one preset scales to every size.
				@Override public CurlFilter generate(@NonNull Rect bitmapRect) {
					// the radius is a fraction of the shorter side
					return new CurlFilter(transition, angleDeg, radius * Math.min(bitmapRect.width(), bitmapRect.height()));
				}
			});
		}
	}
}
