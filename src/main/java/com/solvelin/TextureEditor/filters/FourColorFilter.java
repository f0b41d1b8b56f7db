/*
 * Fills the area with a gradient mixed from four corner colors and combines it with the input
 * through the blend operation given at construction. The mold leaves fc (the gradient) and tc (the
 * input) in scope before {MARKER_BLEND}, and _c1Var and _c2Var name those two variables for
 * BlendFilter.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * The bilinear gradient between the corner colors, blended with the image.
 */
public class FourColorFilter extends BlendFilter {
	private static final long serialVersionUID = 2222071656549226510L;

	/**
	 * The gradient is taken at the pixel centre, and v_coord_uu.y 0 is the area's first row, so NW
	 * and NE weigh most there. Example: at (.25, .75) the color is .75 of the south mix and .25 of
	 * the north mix, each three parts west to one part east.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 fc = mix(mix(u_colorNW, u_colorNE, coordXC_uu.x), mix(u_colorSW, u_colorSE, coordXC_uu.x), coordXC_uu.y);\n"
			+ "    vec4 tc = texture2D(u_texture, coordXC_uu);\n"
			+ "{MARKER_BLEND}}\n";

	public TUniformVec4 u_colorNW = new TUniformVec4();
	public TUniformVec4 u_colorNE = new TUniformVec4();
	public TUniformVec4 u_colorSW = new TUniformVec4();
	public TUniformVec4 u_colorSE = new TUniformVec4();

	@Keep
	private FourColorFilter() {
		// Kept for construction without arguments; it sets no colors.
		super(FRAGMENT_SHADER_MOLD);
	}

	public FourColorFilter(@ColorInt int colorNW, @ColorInt int colorNE, @ColorInt int colorSW, @ColorInt int colorSE, @NonNull BlendOperation operation) {
		super(FRAGMENT_SHADER_MOLD, operation);
		u_colorNW.set(colorNW);
		u_colorNE.set(colorNE);
		u_colorSW.set(colorSW);
		u_colorSE.set(colorSE);
	}

	/**
	 * fc is the blend's first operand and tc its second; swapping them changes the result of any
	 * non-symmetric operation.
	 */
	@NonNull @Override protected String _c1Var() {
		return "fc";
	}

	@NonNull @Override protected String _c2Var() {
		return "tc";
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<FourColorFilter> {
		private static final long serialVersionUID = 389531401756217490L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @ColorInt int colorNW,
				final @ColorInt int colorNE,
				final @ColorInt int colorSW,
				final @ColorInt int colorSE,
				final @NonNull BlendOperation operation) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<FourColorFilter>() {
				private static final long serialVersionUID = 898486833555007087L;
				@Override public FourColorFilter generate(@NonNull Rect bitmapRect) {
					// The rect is ignored: the colors do not depend on the image size.
					return new FourColorFilter(colorNW, colorNE, colorSW, colorSE, operation);
				}
			});
		}
	}
}
