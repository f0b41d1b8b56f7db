/*
 * Builds an ordered-dither filter. The shader derives a threshold from the pixel's place in a 4 x
 * 4 pattern and adds it before rounding each channel down to one of u_levels evenly spaced values.
 * It works on unpremultiplied color so that alpha does not skew the levels. Preset stores the two
 * flags and the level count and builds the same filter for any bitmap.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Dithers to u_levels levels per channel (gray ones unless u_colorDither), with a 4 x 4 ordered
 * pattern in place of sequential error diffusion; serpentine mirrors the pattern on every other row.
 */
public class DiffusionFilter extends Filter {
	private static final long serialVersionUID = 1268967647041739152L;

	/**
	 * bayer2 maps a 2 x 2 cell to 0, 2, 3, 1 for (0,0), (1,0), (0,1), (1,1), and nesting it gives
	 * sixteen thresholds of the form (k + .5) / 16. For p = (1, 0), t = (4 * 2 + 0 + .5) / 16 ≈
	 * .53, so with 2 levels a value of .5 rounds to 1 and .4 rounds to 0. On odd rows serpentine
	 * mirrors x within each 4-wide block. Levels below 2 act as 2, so n never reaches 0.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "float bayer2(vec2 a) {\n"
			+ "    return mod(2. * a.x + 3. * a.y, 4.);\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 p = floor(p_c);\n"
			+ "    if (u_serpentine && mod(p.y, 2.) >= 1.) p.x = 3. - mod(p.x, 4.);\n"
			+ "    float t = (4. * bayer2(mod(p, 2.)) + bayer2(mod(floor(p / 2.), 2.)) + .5) / 16.;\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 v = (u_colorDither ? c.rgb : vec3(luminance(c.rgb)));\n"
			+ "    float n = max(u_levels, 2.) - 1.;\n"
			+ "    v = floor(v * n + t) / n;\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(v, 0., 1.), c.a));\n"
			+ "}\n";

	public TUniformBool u_serpentine = new TUniformBool();
	public TUniformBool u_colorDither = new TUniformBool();
	public TUniformFloat u_levels = new TUniformFloat();

	@Keep
	private DiffusionFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public DiffusionFilter(boolean serpentine, boolean colorDither, float levels) {
		this();
		u_serpentine.set(serpentine);
		u_colorDither.set(colorDither);
		u_levels.set(levels);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<DiffusionFilter> {
		private static final long serialVersionUID = 6661430991848823987L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final boolean serpentine,
				final boolean colorDither,
				final float levels) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<DiffusionFilter>() {
				private static final long serialVersionUID = -6631955501177273796L;
				@Override public DiffusionFilter generate(@NonNull Rect bitmapRect) {
					return new DiffusionFilter(serpentine, colorDither, levels);
				}
			});
		}
	}
}
