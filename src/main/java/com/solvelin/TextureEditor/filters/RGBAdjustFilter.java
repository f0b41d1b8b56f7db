/*
 * Recolors each pixel by scaling its red, green and blue channels separately. The public
 * constructor stores the three factors in the uniforms that the shader reads. The private
 * constructor only hands the shader source to Filter. The preset keeps the three numbers and
 * builds a new filter on every generate call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Scales red, green and blue (not premultiplied) by 1 + u_rFactor, 1 + u_gFactor, 1 + u_bFactor
 * (each -1..1, 0 leaving the channel), clamped.
 */
public class RGBAdjustFilter extends Filter {
	private static final long serialVersionUID = -3712258400097369006L;

	/**
	 * The color helpers come first so that unpremultiply and premultiply are defined before main
	 * uses them. For example, a channel of .6 with u_rFactor .5 becomes .6 * 1.5 = .9. With a
	 * factor of 1 the same channel would reach 1.2, and the clamp caps it at 1.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + "));\n"
			+ "    vec3 factors = 1. + vec3(u_rFactor, u_gFactor, u_bFactor);\n"
			+ "    gl_FragColor = premultiply(vec4(clamp(c.rgb * factors, 0., 1.), c.a));\n"
			+ "}\n";

	public TUniformFloat u_rFactor = new TUniformFloat();
	public TUniformFloat u_gFactor = new TUniformFloat();
	public TUniformFloat u_bFactor = new TUniformFloat();

	@Keep
	private RGBAdjustFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The values are not checked. A factor below -1 makes the scale negative, and the clamp then
	 * turns that channel to 0.
	 */
	public RGBAdjustFilter(float r, float g, float b) {
		this();
		u_rFactor.set(r);
		u_gFactor.set(g);
		u_bFactor.set(b);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<RGBAdjustFilter> {
		private static final long serialVersionUID = 1512452928219140807L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float r, final float g, final float b) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<RGBAdjustFilter>() {
				private static final long serialVersionUID = 7906324320997483050L;
				// The factors are absolute, so the bitmap rect is ignored.
				@Override public RGBAdjustFilter generate(@NonNull Rect bitmapRect) {
					return new RGBAdjustFilter(r, g, b);
				}
			});
		}
	}
}
