/*
 * Draws a woven grid of threads over the image. For each fragment it decides whether it is in a
 * gap, on one thread or at a crossing, and which thread lies on top there. Thread colors come
 * either from two color uniforms or from the image itself. Optional shading runs across each
 * thread and darkens it near the crossings where it dips under. The Preset scales all gaps and
 * widths by the bitmap's shorter side.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Weaves threads over the image: vertical threads u_size_c.x pixels wide with u_gap_c.x between
 * them in u_xColor, horizontal ones u_size_c.y wide and u_gap_c.y apart in u_yColor (or both in
 * the image's colors), crossing over and under in turn; the gaps show the image. u_roundThreads
 * shades each thread across its width, u_shadeCrossings darkens a thread where it goes under.
 */
public class WeaveFilter extends Filter {
	private static final long serialVersionUID = 1381152606537991352L;

	/**
	 * Each cell is period = gap + size pixels, and f is the position within it, with the thread
	 * bands at its low edge; the 1e-3 floor avoids dividing by zero. Crossings alternate like a
	 * checkerboard: vTop is true when cell.x + cell.y is even. Rounding maps the thread width to
	 * -1..1 and shades from 0.4 at the edges to 1 in the middle. Crossing shade uses d, the
	 * distance along the thread to the crossing where it passes under; it halves the brightness
	 * there and recovers over half the gap. Example: gap 20 and d 5 give 0.75.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordFromC_u("p_c") + ");\n"
			+ "    vec2 period = u_gap_c + u_size_c;\n"
			+ "    vec2 cell = floor(p_c / max(period, vec2(1e-3)));\n"
			+ "    vec2 f = p_c - cell * period;\n"
			+ "    bool onV = f.x < u_size_c.x;\n"
			+ "    bool onH = f.y < u_size_c.y;\n"
			+ "    if (period.x <= 0. || period.y <= 0. || !(onV || onH)) {\n"
			+ "        gl_FragColor = c;\n"
			+ "        return;\n"
			+ "    }\n"
			+ "    bool vTop = mod(cell.x + cell.y, 2.) < .5;\n"
			+ "    bool vertical = onV && (!onH || vTop);\n"
			+ "    vec4 t = (u_useImageColors ? unpremultiply(c) : (vertical ? u_xColor : u_yColor));\n"
			+ "    float shade = 1.;\n"
			+ "    if (u_roundThreads) {\n"
			+ "        float across = 2. * (vertical ? f.x / u_size_c.x : f.y / u_size_c.y) - 1.;\n"
			+ "        shade = .4 + .6 * sqrt(max(0., 1. - across * across));\n"
			+ "    }\n"
			+ "    if (u_shadeCrossings && !(onV && onH)) {\n"
			+ "        float d = (vertical ? (vTop ? period.y - f.y : f.y - u_size_c.y) : (vTop ? f.x - u_size_c.x : period.x - f.x));\n"
			+ "        shade *= .5 + .5 * min(1., d / max(1., (vertical ? u_gap_c.y : u_gap_c.x) * .5));\n"
			+ "    }\n"
			+ "    gl_FragColor = premultiply(vec4(t.rgb * shade, t.a));\n"
			+ "}\n";

	/**
	 * Gap and thread width are in pixels, x for the vertical threads and y for the horizontal
	 * ones. A zero or negative period leaves the image unchanged.
	 */
	public TUniformVec2 u_gap_c = new TUniformVec2();
	public TUniformVec2 u_size_c = new TUniformVec2();
	/**
	 * When set, threads take the unpremultiplied image color and ignore u_xColor and u_yColor.
	 */
	public TUniformBool u_useImageColors = new TUniformBool();
	public TUniformBool u_roundThreads = new TUniformBool();
	public TUniformBool u_shadeCrossings = new TUniformBool();
	public TUniformVec4 u_xColor = new TUniformVec4();
	public TUniformVec4 u_yColor = new TUniformVec4();

	@Keep
	private WeaveFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public WeaveFilter(float xGap_c, float yGap_c, float xWidth_c, float yWidth_c, boolean useImageColors,
			boolean roundThreads, boolean shadeCrossings, @ColorInt int xColor, @ColorInt int yColor) {
		this();
		u_gap_c.set(xGap_c, yGap_c);
		u_size_c.set(xWidth_c, yWidth_c);
		u_useImageColors.set(useImageColors);
		u_roundThreads.set(roundThreads);
		u_shadeCrossings.set(shadeCrossings);
		u_xColor.set(xColor);
		u_yColor.set(yColor);
	}

	// ------------------------- INTERNAL CLASSES

	/** Gaps and widths as fractions of the shorter side of the bounds */
	public static class Preset extends Filter.PresetBase<WeaveFilter> {
		private static final long serialVersionUID = 9161197815205416858L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float xGap, final float yGap, final float xWidth, final float yWidth, final boolean useImageColors,
				final boolean roundThreads, final boolean shadeCrossings, final @ColorInt int xColor, final @ColorInt int yColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<WeaveFilter>() {
				private static final long serialVersionUID = 6572498146535498815L;
				@Override public WeaveFilter generate(@NonNull Rect bitmapRect) {
					float m = Math.min(bitmapRect.width(), bitmapRect.height());
					// Example: 1000 x 500 bounds give m = 500, so xGap 0.02 becomes 10 pixels;
					// colors and flags pass through unchanged.
					return new WeaveFilter(xGap * m, yGap * m, xWidth * m, yWidth * m, useImageColors, roundThreads, shadeCrossings, xColor, yColor);
				}
			});
		}
	}
}
