/*
 * Four-ink halftone: main runs inkCover once per ink, each with its own screen angle, and combines
 * the coverages subtractively while keeping the source alpha. inkCover rotates the pixel into the
 * screen's frame, finds its cell and checks the dots of that cell and its eight neighbors, since a
 * large dot can reach across a cell edge.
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
 * CMYK halftone: for each ink a screen of dots turned by its angle, cells twice the dot radius
 * (u_pointSize percent of the shorter side), each dot's area that ink's share at the cell center.
 */
public class ColorHalftoneFilter extends Filter {
	private static final long serialVersionUID = 8498680101185502648L;

	/**
	 * At each dot center the color is read, split into CMYK with K = 1 - max(r, g, b), and scaled
	 * by alpha. The ink's share sets the dot radius: a share of 1 gives 0.7071 of the cell, half
	 * its diagonal, which fills it to the corners. Coverage fades over one pixel at the dot edge,
	 * and the strongest dot wins. The K test keeps pure black out of a division by zero. Example:
	 * u_pointSize 5 on a 400-pixel short side gives 40-pixel cells, and a cell is never smaller
	 * than 2 pixels.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "float inkCover(vec2 p_c, float angle, vec4 ink, float cell_c) {\n"
			+ "    vec2 u = vec2(cos(angle), sin(angle));\n"
			+ "    vec2 v = vec2(-u.y, u.x);\n"
			+ "    vec2 q = vec2(dot(p_c, u), dot(p_c, v));\n"
			+ "    vec2 cell = floor(q / cell_c);\n"
			+ "    float cover = 0.;\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            vec2 center = (cell + vec2(float(i), float(j)) + .5) * cell_c;\n"
			+ "            vec4 c = unpremultiply(texture2D(u_texture, clamp(" + CODE_coordFromC_u("center.x * u + center.y * v") + ", 0., 1.)));\n"
			+ "            float k = 1. - max(c.r, max(c.g, c.b));\n"
			+ "            vec4 cmyk = vec4(k < 1. ? (1. - c.rgb - k) / (1. - k) : vec3(0.), k) * c.a;\n"
			+ "            float radius = cell_c * .7071 * sqrt(dot(cmyk, ink));\n"
			+ "            cover = max(cover, clamp(radius - length(q - center) + .5, 0., 1.));\n"
			+ "        }\n"
			+ "    }\n"
			+ "    return cover;\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float cell_c = max(u_pointSize * .02 * min(u_res_c.x, u_res_c.y), 2.);\n"
			+ "    float k = inkCover(p_c, u_keyAngleRad, vec4(0., 0., 0., 1.), cell_c);\n"
			+ "    vec3 cmy = vec3(inkCover(p_c, u_cyanAngleRad, vec4(1., 0., 0., 0.), cell_c),\n"
			+ "            inkCover(p_c, u_magentaAngleRad, vec4(0., 1., 0., 0.), cell_c),\n"
			+ "            inkCover(p_c, u_yellowAngleRad, vec4(0., 0., 1., 0.), cell_c));\n"
			+ "    float a = texture2D(u_texture, coordXC_uu).a;\n"
			+ "    gl_FragColor = vec4((1. - cmy) * (1. - k) * a, a);\n"
			+ "}\n";

	public TUniformFloat u_pointSize = new TUniformFloat();
	public TUniformFloat u_cyanAngleRad = new TUniformFloat();
	public TUniformFloat u_magentaAngleRad = new TUniformFloat();
	public TUniformFloat u_yellowAngleRad = new TUniformFloat();
	public TUniformFloat u_keyAngleRad = new TUniformFloat();

	@Keep
	private ColorHalftoneFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ColorHalftoneFilter(float pointSize, float cyanAngleDeg, float magentaAngleDeg, float yellowAngleDeg, float keyAngleDeg) {
		this();
		// The angles are stored in radians, as the shader's cos and sin expect.
		u_pointSize.set(pointSize);
		u_cyanAngleRad.set(MH.radFromDeg(cyanAngleDeg));
		u_magentaAngleRad.set(MH.radFromDeg(magentaAngleDeg));
		u_yellowAngleRad.set(MH.radFromDeg(yellowAngleDeg));
		u_keyAngleRad.set(MH.radFromDeg(keyAngleDeg));
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ColorHalftoneFilter> {
		private static final long serialVersionUID = -6968598125384542731L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float pointSize,
				final float cyanAngleDeg,
				final float magentaAngleDeg,
				final float yellowAngleDeg,
				final float keyAngleDeg) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ColorHalftoneFilter>() {
				private static final long serialVersionUID = 6084845912479995314L;
				// The values are passed on unchanged; the dot size is scaled in the shader, not
				// here.
				@Override public ColorHalftoneFilter generate(@NonNull Rect bitmapRect) {
					return new ColorHalftoneFilter(pointSize, cyanAngleDeg, magentaAngleDeg, yellowAngleDeg, keyAngleDeg);
				}
			});
		}
	}
}
