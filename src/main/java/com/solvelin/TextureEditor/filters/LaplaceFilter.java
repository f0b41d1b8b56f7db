/*
 * Detects edges in two shader passes: the main pass writes the clamped laplacian magnitude as
 * gray, and RangePass then reads that result to apply contrast and inversion. queuePasses keeps
 * that order, and the secondary hash folds in RangePass so both passes count.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Edges: the magnitude of the laplacian of the luminance (8 neighbours), then rangePass scales it
 * by u_contrast and inverts it with u_invert (dark edges on white).
 */
public class LaplaceFilter extends Filter {
	private static final long serialVersionUID = -4450193265545980381L;

	/**
	 * px_u is one pixel in texture units, so the loops read the eight neighbours around the texel.
	 * A flat area gives 8 × L - 8 × L = 0; a white pixel among black ones gives 8, clamped to 1.
	 * The gray is written with the source alpha but not scaled by it; RangePass multiplies by
	 * alpha afterwards.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    float sum = 0.;\n"
			+ "    for (int i = -1; i <= 1; i++) {\n"
			+ "        for (int j = -1; j <= 1; j++) {\n"
			+ "            if (i != 0 || j != 0) sum += luminance(texture2D(u_texture, coordXC_uu + vec2(float(i), float(j)) * px_u).rgb);\n"
			+ "        }\n"
			+ "    }\n"
			+ "    gl_FragColor = vec4(vec3(min(abs(8. * luminance(c.rgb) - sum), 1.)), c.a);\n"
			+ "}\n";

	/**
	 * Owned by this filter and filled by the public constructor; its uniforms carry the contrast
	 * and invert settings.
	 */
	@NonNull public RangePass rangePass = new RangePass();

	@Keep
	private LaplaceFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public LaplaceFilter(float contrast, boolean invert) {
		this();
		rangePass.u_contrast.set(contrast);
		rangePass.u_invert.set(invert);
	}

	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// The base pass must be queued first, since RangePass reads the edge image it produces.
		super.queuePasses(passQueue);
		rangePass.queuePasses(passQueue);
	}

	@Override protected int _getSecondaryFiltersHash() {
		// Combines the base hash with rangePass's hash through OH.hash, so the second pass takes
		// part in this filter's hash.
		return OH.hash(super._getSecondaryFiltersHash(), rangePass.hashCode());
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<LaplaceFilter> {
		private static final long serialVersionUID = -2240821035532148964L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float contrast,
				final boolean invert) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<LaplaceFilter>() {
				private static final long serialVersionUID = 6152135885386483787L;
				@Override public LaplaceFilter generate(@NonNull Rect bitmapRect) {
					return new LaplaceFilter(contrast, invert);
				}
			});
		}
	}

	/** The edge strength (gray, alpha apart) times u_contrast, inverted with u_invert */
	public static class RangePass extends FilterProgram {
		private static final long serialVersionUID = 5617209381622650718L;

		/**
		 * Example: an edge of .3 with contrast 2 gives .6, or .4 when inverted. The gray is then
		 * multiplied by e.a so the output is premultiplied, and transparent pixels stay
		 * transparent whatever u_invert is.
		 */
		private static final String FRAGMENT_SHADER_MOLD = ""
				+ "varying vec2 v_coord_uu;\n"
				+ "\n"
				+ "void main() {\n"
				+ "    vec4 e = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n"
				+ "    vec3 v = clamp(e.rgb * u_contrast, 0., 1.);\n"
				+ "    if (u_invert) v = 1. - v;\n"
				+ "    gl_FragColor = vec4(v * e.a, e.a);\n"
				+ "}\n";

		public TUniformFloat u_contrast = new TUniformFloat();
		public TUniformBool u_invert = new TUniformBool();

		@Keep
		RangePass() {
			super(FRAGMENT_SHADER_MOLD);
		}
	}
}
