/*
 * Swaps one exact color for another in a single shader pass. Both colors are stored as
 * straight-color uniforms and premultiplied inside the shader, and the Preset passes them through
 * unchanged for any bounds.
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
 * Replaces the pixels of exactly u_oldColor (alpha included, within 8-bit rounding) by u_newColor.
 */
public class MapColorsFilter extends Filter {
	private static final long serialVersionUID = -1413287757723394636L;

	/**
	 * The texel is premultiplied, so u_oldColor is premultiplied before the compare: with alpha
	 * .5, its red of .8 is matched against .4. Every channel must lie within 1.5 / 255, which
	 * allows one 8-bit step of difference but not two. Pixels that do not match pass through
	 * unchanged.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ");\n"
			+ "    vec4 oldColor = vec4(u_oldColor.rgb * u_oldColor.a, u_oldColor.a);\n"
			+ "    bool same = all(lessThan(abs(c - oldColor), vec4(1.5 / 255.)));\n"
			+ "    gl_FragColor = (same ? vec4(u_newColor.rgb * u_newColor.a, u_newColor.a) : c);\n"
			+ "}\n";

	public TUniformVec4 u_oldColor = new TUniformVec4();
	public TUniformVec4 u_newColor = new TUniformVec4();

	@Keep
	private MapColorsFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * A fully transparent oldColor premultiplies to zero in every channel, so it matches only
	 * fully transparent pixels.
	 */
	public MapColorsFilter(@ColorInt int oldColor, @ColorInt int newColor) {
		this();
		u_oldColor.set(oldColor);
		u_newColor.set(newColor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MapColorsFilter> {
		private static final long serialVersionUID = 5689721850409299650L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final @ColorInt int oldColor, final @ColorInt int newColor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MapColorsFilter>() {
				private static final long serialVersionUID = 5701154648563700862L;
				@Override public MapColorsFilter generate(@NonNull Rect bitmapRect) {
					return new MapColorsFilter(oldColor, newColor);
				}
			});
		}
	}
}
