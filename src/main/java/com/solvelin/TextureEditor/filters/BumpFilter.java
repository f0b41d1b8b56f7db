/*
 * Relief filter: each pixel's color is pushed by the difference between its neighbors on one
 * diagonal side and those on the opposite side. Alpha is kept.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Adds u_amount / 4 times the difference between the pixels below right and above left of each pixel:
 * a relief lit from the top left.
 */
public class BumpFilter extends Filter {
	private static final long serialVersionUID = -1243705890923762235L;

	/**
	 * e adds the neighbors at +x, +y and +x+y and subtracts those at -x, -y and -x-y, each one
	 * pixel away, so a flat area gives zero and the pixel is left as it is. The result is clamped
	 * to 0..alpha so the color stays valid when premultiplied. Example: amount 2 on an edge where
	 * e.r is 0.6 raises red by 0.3.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 c = texture2D(u_texture, coordXC_uu);\n"
			+ "    vec4 e = texture2D(u_texture, coordXC_uu + px_u)\n"
			+ "            + texture2D(u_texture, coordXC_uu + vec2(px_u.x, 0.))\n"
			+ "            + texture2D(u_texture, coordXC_uu + vec2(0., px_u.y))\n"
			+ "            - texture2D(u_texture, coordXC_uu - px_u)\n"
			+ "            - texture2D(u_texture, coordXC_uu - vec2(px_u.x, 0.))\n"
			+ "            - texture2D(u_texture, coordXC_uu - vec2(0., px_u.y));\n"
			+ "    gl_FragColor = vec4(clamp(c.rgb + u_amount * .25 * e.rgb, 0., c.a), c.a);\n"
			+ "}\n";

	public TUniformFloat u_amount = new TUniformFloat();

	@Keep
	private BumpFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public BumpFilter(float amount) {
		this();
		u_amount.set(amount);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<BumpFilter> {
		private static final long serialVersionUID = -8402017624200645560L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float amount) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<BumpFilter>() {
				private static final long serialVersionUID = -6139407160369163577L;
				@Override public BumpFilter generate(@NonNull Rect bitmapRect) {
					// The amount is used as given and does not depend on the area's size.
					return new BumpFilter(amount);
				}
			});
		}
	}
}
