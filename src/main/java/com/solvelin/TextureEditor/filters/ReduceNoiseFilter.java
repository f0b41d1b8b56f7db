/*
 * Removes isolated outliers. Each output channel is the source channel clamped between the lowest
 * and highest values of that channel among the eight neighbours. Edges and gradients pass almost
 * unchanged, because their neighbours span the centre value. There are no parameters, so the
 * preset's generator just builds a new instance.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Smooths out single-pixel noise: each channel is kept within the range of its 8 neighbours.
 */
public class ReduceNoiseFilter extends Filter {
	private static final long serialVersionUID = -5575540346985417792L;

	/**
	 * lo starts at 1 and hi at 0, so the first neighbour sets both bounds. px_u is one pixel in
	 * texture units. For example, neighbours whose red lies between .2 and .4, around a centre red
	 * of .9, give .4. The channels are clamped separately, so one color channel can end up above
	 * alpha. The final min pulls the color back to alpha or below, as premultiplied values need.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    vec4 lo = vec4(1.);\n"
			+ "    vec4 hi = vec4(0.);\n"
			+ "    for (int y = -1; y <= 1; y++)\n"
			+ "        for (int x = -1; x <= 1; x++)\n"
			+ "            if (x != 0 || y != 0) {\n"
			+ "                vec4 n = texture2D(u_texture, p_uu + vec2(float(x), float(y)) * px_u);\n"
			+ "                lo = min(lo, n);\n"
			+ "                hi = max(hi, n);\n"
			+ "            }\n"
			+ "    vec4 c = clamp(texture2D(u_texture, p_uu), lo, hi);\n"
			+ "    gl_FragColor = vec4(min(c.rgb, c.a), c.a);\n"
			+ "}\n";

	@Keep
	private ReduceNoiseFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ReduceNoiseFilter> {
		private static final long serialVersionUID = -5873308576373246656L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ReduceNoiseFilter>() {
				private static final long serialVersionUID = -2275524725416099314L;
				// There is nothing to scale to the image, so the bitmap rect is ignored.
				@Override public ReduceNoiseFilter generate(@NonNull Rect bitmapRect) {
					return new ReduceNoiseFilter();
				}
			});
		}
	}
}
