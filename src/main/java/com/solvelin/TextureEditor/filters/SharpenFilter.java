/*
 * Sharpens with a four-neighbour high-pass controlled by one amount uniform. The preset keeps the
 * amount and builds a new filter on every generate call.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Sharpens: each pixel's color moves away from the mean of its four direct neighbours by u_amount
 * times their difference. Alpha is kept.
 */
public class SharpenFilter extends Filter {
	private static final long serialVersionUID = 3657932226682581659L;

	/**
	 * n adds up the four neighbours one pixel away, so n * .25 is their mean. With amount 1, a
	 * centre red of .6 among neighbours of .4 gives .6 + (.6 - .4) = .8. Clamping to c.a instead
	 * of 1 keeps the premultiplied color no larger than its alpha. A negative amount pulls the
	 * color toward the mean, which blurs instead of sharpening.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, p_uu);\n"
			+ "    vec4 n = texture2D(u_texture, p_uu - vec2(px_u.x, 0.)) + texture2D(u_texture, p_uu + vec2(px_u.x, 0.))\n"
			+ "            + texture2D(u_texture, p_uu - vec2(0., px_u.y)) + texture2D(u_texture, p_uu + vec2(0., px_u.y));\n"
			+ "    gl_FragColor = vec4(clamp(c.rgb + u_amount * (c.rgb - n.rgb * .25), 0., c.a), c.a);\n"
			+ "}\n";

	public TUniformFloat u_amount = new TUniformFloat();

	@Keep
	private SharpenFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * An amount of 0 leaves the image unchanged.
	 */
	public SharpenFilter(float amount) {
		this();
		u_amount.set(amount);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<SharpenFilter> {
		private static final long serialVersionUID = 3025329464200146636L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float amount) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<SharpenFilter>() {
				private static final long serialVersionUID = -6632317682765915472L;
				// The amount does not depend on image size, so the bitmap rect is unused.
				@Override public SharpenFilter generate(@NonNull Rect bitmapRect) {
					return new SharpenFilter(amount);
				}
			});
		}
	}
}
