/*
 * Recolors each pixel from a three-stop gradient indexed by its straight-color brightness. The
 * Preset rebuilds the filter from its stored colors and ignores the bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Maps brightness (mean of red, green and blue) onto a gradient from u_shadowColor (black) through
 * u_midColor (mid-grey) to u_highColor (white); the pixel's alpha scales the color's.
 */
public class TritoneFilter extends Filter {
	private static final long serialVersionUID = 5959740581981159173L;

	/**
	 * Below 0.5 the brightness is doubled to run from shadow to mid; from 0.5 up, 2b - 1 runs from
	 * mid to high. Both branches give u_midColor at b = 0.5, so the gradient has no jump. Example:
	 * b = 0.75 gives 0.5, halfway between u_midColor and u_highColor. Unpremultiplying first keeps
	 * translucent pixels from reading as darker, and the output is premultiplied again.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    float b = (c.r + c.g + c.b) / 3.;\n"
			+ "    vec4 t = (b < .5 ? mix(u_shadowColor, u_midColor, b * 2.) : mix(u_midColor, u_highColor, b * 2. - 1.));\n"
			+ "    gl_FragColor = premultiply(vec4(t.rgb, t.a * c.a));\n"
			+ "}\n";

	public TUniformVec4 u_shadowColor = new TUniformVec4();
	public TUniformVec4 u_midColor = new TUniformVec4();
	public TUniformVec4 u_highColor = new TUniformVec4();

	@Keep
	private TritoneFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * Colors arrive as packed ints in shadow, mid, high order.
	 */
	public TritoneFilter(@ColorInt int shadowColor, @ColorInt int midColor, @ColorInt int highColor) {
		this();
		u_shadowColor.set(shadowColor);
		u_midColor.set(midColor);
		u_highColor.set(highColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<TritoneFilter> {
		private static final long serialVersionUID = -210327099507325670L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @ColorInt int shadowColor, final @ColorInt int midColor, final @ColorInt int highColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<TritoneFilter>() {
				private static final long serialVersionUID = -3314375250918453280L;
				@Override public TritoneFilter generate(@NonNull Rect bitmapRect) {
					return new TritoneFilter(shadowColor, midColor, highColor);
				}
			});
		}
	}
}
