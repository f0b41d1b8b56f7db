/*
 * Pixelating filter: the shader finds each pixel's block, averages an 8 by 8 grid of samples over
 * that block and writes the mean, so every pixel of a block gets the same color. The block size is
 * one float uniform, and the Preset scales it to the area it is applied to.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Pixelates: each square block of u_blockSize_c pixels (from the area's corner) takes the mean of
 * 8 x 8 samples over it.
 */
public class BlockFilter extends Filter {
	private static final long serialVersionUID = 6383333673916498046L;

	/**
	 * The size is floored at 1 pixel, which keeps zero out of the division. b1_c is cut at
	 * u_res_c, so blocks at the edge average only what lies inside. Example with size 10: a pixel
	 * at (23, 7) lies in the block from (20, 0) to (30, 10), which is sampled at 20.625, 21.875
	 * and so on up to 29.375 on each axis.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float size = max(u_blockSize_c, 1.);\n"
			+ "    vec2 b0_c = floor(p_c / size) * size;\n"
			+ "    vec2 b1_c = min(b0_c + size, u_res_c);\n"
			+ "    vec4 sum = vec4(0.);\n"
			+ "    for (int i = 0; i < 8; i++) {\n"
			+ "        for (int j = 0; j < 8; j++) {\n"
			+ "            vec2 q_c = mix(b0_c, b1_c, (vec2(float(i), float(j)) + .5) / 8.);\n"
			+ "            sum += texture2D(u_texture, " + CODE_coordFromC_u("q_c") + ");\n"
			+ "        }\n"
			+ "    }\n"
			+ "    gl_FragColor = sum / 64.;\n"
			+ "}\n";

	public TUniformFloat u_blockSize_c = new TUniformFloat();

	@Keep
	private BlockFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public BlockFilter(float blockSize_c) {
		this();
		u_blockSize_c.set(blockSize_c);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<BlockFilter> {
		private static final long serialVersionUID = -3660726529383980124L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float blockSize) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<BlockFilter>() {
				private static final long serialVersionUID = 738875595687466973L;
				// Example: a preset block size of 0.05 on a 200 by 100 area gives 5-pixel blocks.
				@Override public BlockFilter generate(@NonNull Rect bitmapRect) {
					// the block size is a fraction of the shorter side
					return new BlockFilter(blockSize * Math.min(bitmapRect.width(), bitmapRect.height()));
				}
			});
		}
	}
}
