/*
 * Brightens or darkens a pixel's color by a single factor held in one uniform. The preset keeps
 * that factor and builds a new filter for each generate call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Multiplies red, green and blue (not premultiplied) by u_scale, clamped: 2 doubles the brightness.
 */
public class RescaleFilter extends Filter {
	private static final long serialVersionUID = 3335117330023157177L;

	/**
	 * The scaling works on unpremultiplied values, so alpha is not affected. For example, .7 times
	 * 2 gives 1 rather than 1.4. A negative scale clamps to black and keeps alpha.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(c.rgb * u_scale, 0., 1.), c.a));\n"
			+ "}\n";

	public TUniformFloat u_scale = new TUniformFloat();

	@Keep
	private RescaleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * A scale of 1 leaves colors unchanged, and 0 turns them black while keeping alpha.
	 */
	public RescaleFilter(float scale) {
		this();
		u_scale.set(scale);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<RescaleFilter> {
		private static final long serialVersionUID = 1384778221862024496L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float scale) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<RescaleFilter>() {
				private static final long serialVersionUID = 3191095619987269727L;
				// The scale is absolute, so the bitmap rect is not used.
				@Override public RescaleFilter generate(@NonNull Rect bitmapRect) {
					return new RescaleFilter(scale);
				}
			});
		}
	}
}
