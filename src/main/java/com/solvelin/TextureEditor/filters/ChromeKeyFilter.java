/*
 * Color key: pixels whose HSV lies near that of the key color become fully transparent. All other
 * pixels are written back unchanged after an unpremultiply and premultiply round trip. The key
 * color and the three tolerances are uniforms set at construction.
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
 * Makes transparent the pixels whose hue, saturation and value each lie within their tolerance of
 * those of u_backColor (hue difference taken round the circle).
 */
public class ChromeKeyFilter extends Filter {
	private static final long serialVersionUID = -4797760357186708341L;

	/**
	 * The hue difference is folded around the circle, with hue measured in fractions of one turn,
	 * so hues 0.95 and 0.05 differ by 0.1, not 0.9. The tests are inclusive, so a tolerance of 0
	 * keys only an exact match of that component, and a pixel is keyed only when all three tests
	 * pass.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 d = abs(rgb2hsv(c.rgb) - rgb2hsv(u_backColor.rgb));\n"
			+ "    d.x = min(d.x, 1. - d.x);\n"
			+ "    bool keyed = (d.x <= u_hTolerance && d.y <= u_sTolerance && d.z <= u_vTolerance);\n"
			+ "    gl_FragColor = (keyed ? vec4(0.) : premultiply(c));\n"
			+ "}\n";

	public TUniformFloat u_hTolerance = new TUniformFloat();
	public TUniformFloat u_sTolerance = new TUniformFloat();
	public TUniformFloat u_vTolerance = new TUniformFloat();
	public TUniformVec4 u_backColor = new TUniformVec4();

	@Keep
	private ChromeKeyFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public ChromeKeyFilter(float hTolerance, float sTolerance, float vTolerance, @ColorInt int backColor) {
		this();
		u_hTolerance.set(hTolerance);
		u_sTolerance.set(sTolerance);
		u_vTolerance.set(vTolerance);
		// backColor is a color int; the shader uses only its rgb.
		u_backColor.set(backColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ChromeKeyFilter> {
		private static final long serialVersionUID = -4356915487225223720L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float hTolerance,
				final float sTolerance,
				final float vTolerance,
				final @ColorInt int backColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ChromeKeyFilter>() {
				private static final long serialVersionUID = 3966073448717197944L;
				@Override public ChromeKeyFilter generate(@NonNull Rect bitmapRect) {
					// The tolerances and color are passed on unchanged, whatever the area.
					return new ChromeKeyFilter(hTolerance, sTolerance, vTolerance, backColor);
				}
			});
		}
	}
}
