/*
 * Shifts an image by a fraction of its size on the GPU. The shader samples each output point at
 * its own position minus u_offset_uu. The constructor and Preset only fill the two uniforms, and
 * Preset ignores the bitmap bounds.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Moves the image right and down by u_offset_uu (fractions of its size); with u_wrap what leaves
 * one side comes back at the other, else the uncovered part is transparent.
 */
public class OffsetFilter extends Filter {
	private static final long serialVersionUID = -3898141032338002632L;

	/**
	 * Subtracting the offset moves content right and down for positive values. For example, with
	 * offset 0.25, output x 0.1 gives q = -0.15. With u_wrap, fract turns that into 0.85 and
	 * samples the opposite edge. Without it the point lies outside 0..1 and the pixel is
	 * transparent. The q == clamp(q, 0., 1.) test holds only when both components lie in 0..1.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 q = " + CODE_coordXC_uu("v_coord_uu") + " - u_offset_uu;\n"
			+ "    if (u_wrap) q = fract(q);\n"
			+ "    gl_FragColor = (q == clamp(q, 0., 1.) ? texture2D(u_texture, q) : vec4(0.));\n"
			+ "}\n";

	public TUniformVec2 u_offset_uu = new TUniformVec2();
	public TUniformBool u_wrap = new TUniformBool();

	@Keep
	private OffsetFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public OffsetFilter(float x_uu, float y_uu, boolean wrap) {
		this();
		u_offset_uu.set(x_uu, y_uu);
		u_wrap.set(wrap);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<OffsetFilter> {
		private static final long serialVersionUID = -2463792379011241053L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float x_uu, final float y_uu, final boolean wrap) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<OffsetFilter>() {
				private static final long serialVersionUID = 5234758088143889350L;
				@Override public OffsetFilter generate(@NonNull Rect bitmapRect) {
					return new OffsetFilter(x_uu, y_uu, wrap);
				}
			});
		}
	}
}
