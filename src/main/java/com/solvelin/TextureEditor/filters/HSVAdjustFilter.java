/*
 * Shifts the hue, saturation and value of the straight color in one pass and keeps alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Adds u_hFactor to the hue (turning round), u_sFactor to the saturation and u_vFactor to the value.
 */
public class HSVAdjustFilter extends Filter {
	private static final long serialVersionUID = 941614533377734462L;

	/**
	 * Hue turns with fract, so .9 plus .2 gives .1 and 0 shifted by -.1 gives .9. Saturation and
	 * value are added and then clamped to 0..1, so a saturation shift of -1 always yields gray.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 h = rgb2hsv(c.rgb);\n"
			+ "    h = vec3(fract(h.x + u_hFactor), clamp(h.yz + vec2(u_sFactor, u_vFactor), 0., 1.));\n"
			+ "    gl_FragColor = premultiply(vec4(hsv2rgb(h), c.a));\n"
			+ "}\n";

	public TUniformFloat u_hFactor = new TUniformFloat();
	public TUniformFloat u_sFactor = new TUniformFloat();
	public TUniformFloat u_vFactor = new TUniformFloat();

	@Keep
	private HSVAdjustFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * All zeros leave the color unchanged, up to rounding through HSV.
	 */
	public HSVAdjustFilter(float hFactor, float sFactor, float vFactor) {
		this();
		u_hFactor.set(hFactor);
		u_sFactor.set(sFactor);
		u_vFactor.set(vFactor);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<HSVAdjustFilter> {
		private static final long serialVersionUID = 6559997914927677221L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float hFactor,
				final float sFactor,
				final float vFactor) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<HSVAdjustFilter>() {
				private static final long serialVersionUID = 2574335422908864180L;
				@Override public HSVAdjustFilter generate(@NonNull Rect bitmapRect) {
					return new HSVAdjustFilter(hFactor, sFactor, vFactor);
				}
			});
		}
	}
}
