/*
 * Paints a star of rays over the image. The shader splits the angle around the centre into u_rays
 * sectors, gives each ray a length varied by rand, and blends the color by distance and by
 * position within the sector. The constructor takes a centre in the same coordinates as u_loc_cc,
 * and a radius in pixels. The preset takes fractions and converts them from the bitmap rect.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * A star of u_color at u_center_cc: u_rays rays evenly spaced round it, each u_radius_c long give
 * or take u_randomnessRatio of that at random. The color's weight at distance d along a ray of
 * length l is (l / d)^(4 (1 - u_amount)), so amount 1 covers everything and lower amounts fade
 * faster.
 */
public class SparkleFilter extends Filter {
	private static final long serialVersionUID = -2966846357638871943L;

	/**
	 * u maps the angle, -pi..pi, onto 0..u_rays. i is the sector, and f is the position within it,
	 * from -.5 to .5. rand is seeded with i mod the ray count, so sector u_rays wraps around to
	 * ray 0. len blends the lengths of the two rays bounding the sector. k drops with 1 - f^2,
	 * down to .75 at the sector's edges. Example: amount .5, len 100 and distance 50 give g = 2^2
	 * = 4, which is clamped to 1. At distance 200, g is .25. The .01 and 1e-4 floors avoid
	 * dividing by zero and raising zero to a power.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "#define M_PI 3.1415926535897932384626433832795\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "float rayLength(float i) {\n"
			+ "    float n = float(u_rays);\n"
			+ "    return u_radius_c * max(0., 1. + u_randomnessRatio * (2. * rand(vec2(mod(i, n), n)) - 1.));\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 d = p_c - (u_center_cc - u_loc_cc);\n"
			+ "    float u = (atan(d.y, d.x) + M_PI) / (2. * M_PI) * float(u_rays);\n"
			+ "    float i = floor(u);\n"
			+ "    float f = u - i - .5;\n"
			+ "    float len = mix(rayLength(i), rayLength(i + 1.), f + .5);\n"
			+ "    float g = pow(max(len / max(length(d), .01), 1e-4), 4. * (1. - u_amount));\n"
			+ "    float k = clamp((1. - f * f) * g, 0., 1.);\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ "    gl_FragColor = mix(c, vec4(u_color.rgb * u_color.a, u_color.a), k);\n"
			+ "}\n";

	public TUniformVec4 u_color = new TUniformVec4();
	public TUniformFloat u_randomnessRatio = new TUniformFloat();
	public TUniformFloat u_amount = new TUniformFloat();
	public TUniformInt u_rays = new TUniformInt();
	public TUniformVec2 u_center_cc = new TUniformVec2();
	public TUniformFloat u_radius_c = new TUniformFloat();

	@Keep
	private SparkleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The color is premultiplied by its own alpha in the shader before mixing.
	 */
	public SparkleFilter(@ColorInt int color, float randomnessRatio, float amount, int rays, float centerX_cc, float centerY_cc, float radius_c) {
		this();
		u_color.set(color);
		u_randomnessRatio.set(randomnessRatio);
		u_amount.set(amount);
		u_rays.set(rays);
		u_center_cc.set(centerX_cc, centerY_cc);
		u_radius_c.set(radius_c);
	}

	// ------------------------- INTERNAL CLASSES

	/** Center as fractions of the bounds, radius as a fraction of their shorter side */
	public static class Preset extends Filter.PresetBase<SparkleFilter> {
		private static final long serialVersionUID = -4179972616031434406L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final @ColorInt int color,
				final float randomnessRatio, final float amount, final int rays,
				final float centerX_uu, final float centerY_uu, final float radius) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<SparkleFilter>() {
				private static final long serialVersionUID = 8680260249352661141L;
				@Override public SparkleFilter generate(@NonNull Rect bitmapRect) {
					// Example: rect (100, 50)-(500, 350), centre fractions .5, .5 and radius .25
					// give a centre of (300, 200) and a radius of 300 * .25 = 75.
					return new SparkleFilter(color, randomnessRatio, amount, rays,
							bitmapRect.left + bitmapRect.width() * centerX_uu, bitmapRect.top + bitmapRect.height() * centerY_uu,
							Math.min(bitmapRect.width(), bitmapRect.height()) * radius);
				}
			});
		}
	}
}
