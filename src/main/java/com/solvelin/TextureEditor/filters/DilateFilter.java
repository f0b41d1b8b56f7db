/*
 * Builds a dilate filter whose shader counts the black neighbours of each pixel and blackens
 * pixels that reach u_threshold. The counting prologue is a package-level constant that
 * ErodeFilter also uses, so each shader appends only its own decision and the closing brace.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

/**
 * Grows black: a pixel not black turns black when at least u_threshold of its 8 neighbours are.
 */
public class DilateFilter extends Filter {
	private static final long serialVersionUID = -4473704756951457680L;

	/** Start of main() with c the pixel and n the count of its black neighbours (also for ErodeFilter, LifeFilter) */
	static final String CODE_MAIN_COUNT_BLACK_NEIGHBOURS = ""
			+ CODE_FUNCTIONS_COLOR
			+ "bool isBlack(vec4 c) {\n"
			+ "    return c.a > 0. && luminance(c.rgb / c.a) < .5;\n"
			+ "}\n"
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    int n = 0;\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            if ((i != 0 || j != 0) && isBlack(texture2D(u_texture, coordXC_uu + vec2(float(i), float(j)) * px_u))) n++;\n"
			+ "        }\n"
			+ "    }\n";

	/**
	 * isBlack unpremultiplies before taking luminance, so dark translucent pixels count as black
	 * and fully clear ones never do. With u_threshold 3, a white pixel beside three black ones
	 * turns black and keeps its alpha, written as premultiplied (0, 0, 0, a). A threshold of 0
	 * blackens every pixel not already black; a threshold above 8 changes nothing.
	 */
	private static final String FRAGMENT_SHADER_MOLD = CODE_MAIN_COUNT_BLACK_NEIGHBOURS
			+ "    gl_FragColor = (!isBlack(c) && n >= u_threshold ? vec4(0., 0., 0., c.a) : c);\n"
			+ "}\n";

	public TUniformInt u_threshold = new TUniformInt();

	@Keep
	private DilateFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public DilateFilter(int threshold) {
		this();
		u_threshold.set(threshold);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<DilateFilter> {
		private static final long serialVersionUID = 4336542844686307848L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final int threshold) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<DilateFilter>() {
				private static final long serialVersionUID = -2315489363760032280L;
				@Override public DilateFilter generate(@NonNull Rect bitmapRect) {
					return new DilateFilter(threshold);
				}
			});
		}
	}
}
