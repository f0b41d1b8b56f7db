/*
 * Applies a bitwise AND between each pixel's 8-bit channels and a mask color in one shader pass.
 * The mask is given as a @ColorInt and stored in u_mask, and the Preset passes it through
 * unchanged.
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
 * ANDs the 8-bit channels of each pixel (not premultiplied) with those of u_mask, keeping only the
 * bits set in the mask color: 0xff888888 leaves the bits 0x80 and 0x08 of red, green and blue.
 */
public class MaskFilter extends Filter {
	private static final long serialVersionUID = 8655943594817081635L;

	/**
	 * Both sides are rounded to integers 0..255. Each loop step tests one bit with mod(floor(x /
	 * bit), 2) and adds bit when both sides have it; eight steps cover every bit of 0..255.
	 * Example: 200 (bits 128, 64 and 8) AND 136 (bits 128 and 8) gives 136. Alpha is masked too,
	 * so a mask alpha below 0xff also clears alpha bits.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec4 a = floor(unpremultiply(texture2D(u_texture, " + CODE_coordXC_uu("v_coord_uu") + ")) * 255. + .5);\n"
			+ "    vec4 b = floor(u_mask * 255. + .5);\n"
			+ "    vec4 r = vec4(0.);\n"
			+ "    float bit = 1.;\n"
			+ "    for (int i = 0; i < 8; i++) {\n"
			+ "        r += bit * mod(floor(a / bit), 2.) * mod(floor(b / bit), 2.);\n"
			+ "        bit *= 2.;\n"
			+ "    }\n"
			+ "    gl_FragColor = premultiply(r / 255.);\n"
			+ "}\n";

	public TUniformVec4 u_mask = new TUniformVec4();

	@Keep
	private MaskFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public MaskFilter(@ColorInt int mask) {
		this();
		u_mask.set(mask);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<MaskFilter> {
		private static final long serialVersionUID = -243386149593904520L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final @ColorInt int mask) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MaskFilter>() {
				private static final long serialVersionUID = 8332019373392189115L;
				@Override public MaskFilter generate(@NonNull Rect bitmapRect) {
					return new MaskFilter(mask);
				}
			});
		}
	}
}
