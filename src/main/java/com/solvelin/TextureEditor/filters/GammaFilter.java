/*
 * Gamma-corrects each channel separately in one pass, working on straight color and keeping alpha.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Gamma correction per channel: v^(1 / gamma).
 */
public class GammaFilter extends Filter {
	private static final long serialVersionUID = -820142970220719782L;

	/**
	 * Each gamma is floored at .001 so 1 / gamma stays finite. Gamma 2 turns .25 into .5, while
	 * gamma .5 turns it into .0625.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    gl_FragColor = premultiply(vec4(pow(c.rgb, 1. / max(vec3(u_rGamma, u_gGamma, u_bGamma), .001)), c.a));\n"
			+ "}\n";

	public TUniformFloat u_rGamma = new TUniformFloat();
	public TUniformFloat u_gGamma = new TUniformFloat();
	public TUniformFloat u_bGamma = new TUniformFloat();

	@Keep
	private GammaFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * 1 is neutral for every channel.
	 */
	public GammaFilter(float rGamma, float gGamma, float bGamma) {
		this();
		u_rGamma.set(rGamma);
		u_gGamma.set(gGamma);
		u_bGamma.set(bGamma);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GammaFilter> {
		private static final long serialVersionUID = 1115377096290290303L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float rGamma,
				final float gGamma,
				final float bGamma) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GammaFilter>() {
				private static final long serialVersionUID = -6826120620219273022L;
				@Override public GammaFilter generate(@NonNull Rect bitmapRect) {
					// The rect is ignored: the gammas do not depend on the image size.
					return new GammaFilter(rGamma, gGamma, bGamma);
				}
			});
		}
	}
}
