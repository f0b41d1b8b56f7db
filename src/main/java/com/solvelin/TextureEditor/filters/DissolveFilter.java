/*
 * Builds a dissolve filter whose shader scales each pixel, color and alpha alike, by a smooth step
 * of a random value drawn per pixel. Pixels whose value lies above 1 - u_density are kept. Preset
 * builds the filter from the same two numbers for any bitmap size.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Keeps the fraction u_density of the pixels, chosen at random, clearing the others; u_softness
 * makes a part of them see-through.
 */
public class DissolveFilter extends Filter {
	private static final long serialVersionUID = 1118059098532363544L;

	/**
	 * The step runs from edge - soft to edge + soft. With density .7 and softness .2, edge is .3,
	 * so random values below .2 clear the pixel, values above .4 keep it and values in between
	 * fade it. Softness is raised to at least .001 so smoothstep never gets equal edges, for which
	 * its result is undefined.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    float r = rand(u_loc_cc + p_c);\n"
			+ "    float soft = max(u_softness, .001) * .5;\n"
			+ "    float edge = 1. - u_density;\n"
			+ "    gl_FragColor = texture2D(u_texture, coordXC_uu) * smoothstep(edge - soft, edge + soft, r);\n"
			+ "}\n";

	public TUniformFloat u_density = new TUniformFloat();
	public TUniformFloat u_softness = new TUniformFloat();

	@Keep
	private DissolveFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public DissolveFilter(float density, float softness) {
		this();
		u_density.set(density);
		u_softness.set(softness);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<DissolveFilter> {
		private static final long serialVersionUID = -3664890645963709992L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float density,
				final float softness) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<DissolveFilter>() {
				private static final long serialVersionUID = -4855069169394124108L;
				@Override public DissolveFilter generate(@NonNull Rect bitmapRect) {
					return new DissolveFilter(density, softness);
				}
			});
		}
	}
}
