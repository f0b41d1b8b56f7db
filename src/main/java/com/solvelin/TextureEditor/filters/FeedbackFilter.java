/*
 * Builds a feedback filter. For each copy from the first to the u_iterations-th, the shader maps
 * the pixel back through that copy's move, turn and zoom to a source point, fades the sample and
 * composites it over what has built up so far. Preset stores all nine settings and builds the same
 * filter for any bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Draws u_iterations copies over the image, the i-th moved i times by u_distance_u along u_angleDeg,
 * turned i times by u_rotationDeg and grown (1 + u_zoom)^i times about u_center_uu, its alpha going
 * from u_startAlpha to u_endAlpha.
 */
public class FeedbackFilter extends Filter {
	private static final long serialVersionUID = -799680389151636974L;

	/**
	 * The loop has a fixed bound of 10 because GLSL ES loops need constant limits, and it breaks
	 * at u_iterations, so counts above 10 still draw only 10 copies. The inverse transform
	 * subtracts k moves, rotates by minus k turns about the center and divides by (1 + u_zoom)^k.
	 * Alpha runs linearly from start to end: with 5 copies, start 1 and end .2, copy 3 is scaled
	 * by .6. A single copy uses the start alpha alone. Later copies go over earlier ones, and all
	 * of them go over the image.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_SAMPLE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 center_c = u_center_uu * u_res_c;\n"
			+ "    float angle = radians(u_angleDeg);\n"
			+ "    vec2 move_c = u_distance_u * vec2(cos(angle), sin(angle)) * u_res_c;\n"
			+ "    float n = float(u_iterations);\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    for (int i = 1; i <= 10; i++) {\n"
			+ "        if (i > u_iterations) break;\n"
			+ "        float k = float(i);\n"
			+ "        float turn = -radians(u_rotationDeg) * k;\n"
			+ "        vec2 q_c = p_c - k * move_c - center_c;\n"
			+ "        q_c = vec2(q_c.x * cos(turn) - q_c.y * sin(turn), q_c.x * sin(turn) + q_c.y * cos(turn)) / pow(1. + u_zoom, k);\n"
			+ "        vec4 s = sampleOrClear(" + CODE_coordFromC_u("q_c + center_c") + ") * mix(u_startAlpha, u_endAlpha, n > 1. ? (k - 1.) / (n - 1.) : 0.);\n"
			+ "        c = s + c * (1. - s.a);\n"
			+ "    }\n"
			+ "    gl_FragColor = c;\n"
			+ "}\n";

	public TUniformFloat u_distance_u = new TUniformFloat();
	public TUniformFloat u_angleDeg = new TUniformFloat();
	public TUniformFloat u_rotationDeg = new TUniformFloat();
	public TUniformFloat u_zoom = new TUniformFloat();
	public TUniformFloat u_startAlpha = new TUniformFloat();
	public TUniformFloat u_endAlpha = new TUniformFloat();
	/**
	 * The shader multiplies this and u_distance_u by u_res_c, so a center of (.5, .5) lands at
	 * half of u_res_c on each axis. Preset passes both unchanged for every bitmap.
	 */
	public TUniformVec2 u_center_uu = new TUniformVec2();
	public TUniformInt u_iterations = new TUniformInt();

	@Keep
	private FeedbackFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public FeedbackFilter(float distance_u, float angleDeg, float rotationDeg, float zoom, float startAlpha, float endAlpha, float centerX_uu, float centerY_uu, int iterations) {
		this();
		u_distance_u.set(distance_u);
		u_angleDeg.set(angleDeg);
		u_rotationDeg.set(rotationDeg);
		u_zoom.set(zoom);
		u_startAlpha.set(startAlpha);
		u_endAlpha.set(endAlpha);
		u_center_uu.set(centerX_uu, centerY_uu);
		u_iterations.set(iterations);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<FeedbackFilter> {
		private static final long serialVersionUID = -421139183016513630L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float distance_u,
				final float angleDeg,
				final float rotationDeg,
				final float zoom,
				final float startAlpha,
				final float endAlpha,
				final float centerX_uu,
				final float centerY_uu,
				final int iterations) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<FeedbackFilter>() {
				private static final long serialVersionUID = -8888866638623709544L;
				@Override public FeedbackFilter generate(@NonNull Rect bitmapRect) {
					return new FeedbackFilter(distance_u, angleDeg, rotationDeg, zoom, startAlpha, endAlpha, centerX_uu, centerY_uu, iterations);
				}
			});
		}
	}
}
