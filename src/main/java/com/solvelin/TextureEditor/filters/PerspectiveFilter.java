/*
 * Builds a four-corner perspective warp. The constructor stores the corners as vec2 uniforms. For
 * every pixel the shader rebuilds the projective matrix from them, then uses its adjugate to find
 * the source point to sample. Preset stores fixed corners and makes a new filter on each call,
 * returning it as F and ignoring the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Projects the image onto the quadrilateral of corners u_TL, u_TR, u_BR, u_BL (fractions of its
 * size, the unchanged image being (0, 0), (1, 0), (1, 1), (0, 1)); outside it is transparent.
 */
public class PerspectiveFilter extends Filter {
	private static final long serialVersionUID = 3524179825574401100L;

	/**
	 * The projective map of the unit square onto the corners is the 3x3 matrix of columns m0, m1,
	 * m2 (u, v, 1 to x, y, w); each output point is sent back through its inverse (adjugate).
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 s = u_TL - u_TR + u_BR - u_BL;\n"
			+ "    vec2 d1 = u_TR - u_BR;\n"
			+ "    vec2 d2 = u_BL - u_BR;\n"
			+ "    float det = d1.x * d2.y - d2.x * d1.y;\n"
			+ "    float g = (s.x * d2.y - d2.x * s.y) / det;\n"
			+ "    float h = (d1.x * s.y - s.x * d1.y) / det;\n"
			+ "    vec3 m0 = vec3(u_TR - u_TL + g * u_TR, g);\n"
			+ "    vec3 m1 = vec3(u_BL - u_TL + h * u_BL, h);\n"
			+ "    vec3 m2 = vec3(u_TL, 1.);\n"
			+ "    vec3 p = vec3(" + CODE_coordXC_uu("v_coord_uu") + ", 1.);\n"
			+ "    vec3 q = vec3(dot(cross(m1, m2), p), dot(cross(m2, m0), p), dot(cross(m0, m1), p));\n"
			+ "    vec2 uv = q.xy / q.z;\n"
			+ "    gl_FragColor = (det != 0. && q.z != 0. && uv == clamp(uv, 0., 1.) ? texture2D(u_texture, uv) : vec4(0.));\n"
			+ "}\n";

	/**
	 * Corners in texture units. With the unchanged corners (0,0), (1,0), (1,1), (0,1), s is 0 and
	 * det is -1, so g = h = 0. That makes m0, m1 and m2 the unit columns and q = p, leaving the
	 * image as it was. Any parallelogram also has s = 0, giving an affine map. det is 0 when TR,
	 * BR and BL are collinear. Such quads, and points where q.z is 0, come out transparent through
	 * the guard in the final line.
	 */
	public TUniformVec2 u_TL = new TUniformVec2();
	public TUniformVec2 u_TR = new TUniformVec2();
	public TUniformVec2 u_BR = new TUniformVec2();
	public TUniformVec2 u_BL = new TUniformVec2();

	@Keep
	private PerspectiveFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/** The corners top-left, top-right, bottom-right, bottom-left */
	public PerspectiveFilter(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
		this();
		u_TL.set(x0, y0);
		u_TR.set(x1, y1);
		u_BR.set(x2, y2);
		u_BL.set(x3, y3);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset<F extends PerspectiveFilter> extends Filter.PresetBase<F> {
		private static final long serialVersionUID = 2671799728981674589L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float x0, final float y0, final float x1, final float y1,
				final float x2, final float y2, final float x3, final float y3) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<F>() {
				private static final long serialVersionUID = 2841722030338083551L;
				@SuppressWarnings("unchecked")
				@Override public F generate(@NonNull Rect bitmapRect) {
					// The generator always builds a plain PerspectiveFilter and returns it cast to
					// F.
					return (F) new PerspectiveFilter(x0, y0, x1, y1, x2, y2, x3, y3);
				}
			});
		}
	}
}
