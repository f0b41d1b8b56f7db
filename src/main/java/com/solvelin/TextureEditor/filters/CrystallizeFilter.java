/*
 * Crystallize: the plane is cut into square cells, each holding one point placed by rand. A pixel
 * takes the color under its nearest point, searched for in its own cell and the eight around it.
 * The gap between the nearest and second-nearest distances shows where cell borders lie, and those
 * borders are painted in the edge color.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Voronoi cells around a point set at random in each square of twice u_pointRadius_c, each of the
 * color at its point; where the two nearest points are about as near (within u_edgeThickness,
 * fading over u_edgeFade), u_edgeColor.
 */
public class CrystallizeFilter extends Filter {
	private static final long serialVersionUID = 2005537530849087861L;

	/**
	 * The cell size is twice the radius and at least 2 pixels. f1 and f2 start at 10000 so the
	 * first points found replace them, and a new nearest point moves the old f1 into f2. f = (f2 -
	 * f1) / (f2 + f1) is 0 on a border and near 1 at a point; distances 4 and 6 give 0.2. A
	 * thickness of 0 draws no border. Otherwise smoothstep blends from the edge color at f up to
	 * the thickness to the cell color over the fade width, which is floored at 0.001. The sample
	 * point is clamped because points in neighboring cells can fall outside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float size = max(2. * u_pointRadius_c, 2.);\n"
			+ "    vec2 cell = floor(p_c / size);\n"
			+ "    float f1 = 10000.;\n"
			+ "    float f2 = 10000.;\n"
			+ "    vec2 nearest_c = p_c;\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            vec2 n = cell + vec2(float(i), float(j));\n"
			+ "            vec2 point_c = (n + vec2(rand(n), rand(n + vec2(101.7, 37.3)))) * size;\n"
			+ "            float d = length(point_c - p_c);\n"
			+ "            if (d < f1) {\n"
			+ "                f2 = f1;\n"
			+ "                f1 = d;\n"
			+ "                nearest_c = point_c;\n"
			+ "            } else if (d < f2) {\n"
			+ "                f2 = d;\n"
			+ "            }\n"
			+ "        }\n"
			+ "    }\n"
			+ "    vec4 c = texture2D(u_texture, clamp(" + CODE_coordFromC_u("nearest_c") + ", 0., 1.));\n"
			+ "    float f = (f2 - f1) / max(f2 + f1, .001);\n"
			+ "    float t = (u_edgeThickness > 0. ? smoothstep(u_edgeThickness, u_edgeThickness + max(u_edgeFade, .001), f) : 1.);\n"
			+ "    gl_FragColor = mix(premultiply(u_edgeColor) * c.a, c, t);\n"
			+ "}\n";

	public TUniformFloat u_pointRadius_c = new TUniformFloat();
	public TUniformFloat u_edgeThickness = new TUniformFloat();
	public TUniformFloat u_edgeFade = new TUniformFloat();
	public TUniformVec4 u_edgeColor = new TUniformVec4();

	@Keep
	private CrystallizeFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public CrystallizeFilter(float pointRadius_c, float edgeThickness, float edgeFade, @ColorInt int edgeColor) {
		this();
		u_pointRadius_c.set(pointRadius_c);
		u_edgeThickness.set(edgeThickness);
		u_edgeFade.set(edgeFade);
		u_edgeColor.set(edgeColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<CrystallizeFilter> {
		private static final long serialVersionUID = -5260447428043313499L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float pointRadius_c,
				final float edgeThickness,
				final float edgeFade,
				final @ColorInt int edgeColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<CrystallizeFilter>() {
				private static final long serialVersionUID = -4226878470805671431L;
				@Override public CrystallizeFilter generate(@NonNull Rect bitmapRect) {
					// The radius is in pixels and is not scaled to the area.
					return new CrystallizeFilter(pointRadius_c, edgeThickness, edgeFade, edgeColor);
				}
			});
		}
	}
}
