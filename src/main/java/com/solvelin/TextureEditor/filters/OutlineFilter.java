/*
 * Builds a filter without parameters. Its shader tests each pixel and its four direct neighbours
 * with isBlack, paints interior black pixels white and copies all others. Preset only creates new
 * instances, ignoring the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * Keeps the outline of the black areas (mostly opaque, darker than mid-grey): black pixels whose four
 * direct neighbours are black too (past the edge counts as black) turn white.
 */
public class OutlineFilter extends Filter {
	private static final long serialVersionUID = -5470673000845312139L;

	/**
	 * px_u, built by CODE_coordFromC_u from vec2(1.), is the step from the pixel to each
	 * neighbour. Points outside the image count as black, so a black region touching the border
	 * keeps no outline along that border. isBlack tests the unpremultiplied color, and pixels with
	 * alpha under .5 never count as black. Interior pixels become opaque white, not transparent.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "bool isBlack(vec2 p_uu) {\n"
			+ "    if (p_uu != clamp(p_uu, 0., 1.)) return true;\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, p_uu));\n"
			+ "    return c.a >= .5 && (c.r + c.g + c.b) / 3. < .5;\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 px_u = " + CODE_coordFromC_u("vec2(1.)") + ";\n"
			+ "    bool inner = isBlack(p_uu)\n"
			+ "            && isBlack(p_uu - vec2(px_u.x, 0.)) && isBlack(p_uu + vec2(px_u.x, 0.))\n"
			+ "            && isBlack(p_uu - vec2(0., px_u.y)) && isBlack(p_uu + vec2(0., px_u.y));\n"
			+ "    gl_FragColor = (inner ? vec4(1.) : texture2D(u_texture, p_uu));\n"
			+ "}\n";

	@Keep
	private OutlineFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<OutlineFilter> {
		private static final long serialVersionUID = -3668964817640021468L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<OutlineFilter>() {
				private static final long serialVersionUID = -7440863143045255524L;
				@Override public OutlineFilter generate(@NonNull Rect bitmapRect) {
					return new OutlineFilter();
				}
			});
		}
	}
}
