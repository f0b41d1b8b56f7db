/*
 * Per-pixel channel mixer working on unpremultiplied color. Each channel is pulled toward a blend
 * of the other two: three weights choose the blends and three amounts say how far each channel
 * moves. Alpha is kept and the color is premultiplied again.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Mixes each channel toward a blend of the other two: red by u_intoR toward green and blue
 * (u_blueGreen of green), green by u_intoG toward blue and red (u_redBlue of blue), blue by u_intoB
 * toward red and green (u_greenRed of red).
 */
public class ChannelMixFilter extends Filter {
	private static final long serialVersionUID = -1794547478665607454L;

	/**
	 * A weight of 0 keeps the channel unchanged, or picks the first color of its pair, and 1 moves
	 * fully. Values outside 0..1 extrapolate. Example: u_intoR 1 with u_blueGreen 0 replaces red
	 * by blue, while u_intoR 0.5 with u_blueGreen 0.5 gives half red plus a quarter each of green
	 * and blue.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_COLOR
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n"
			+ "    vec4 c = unpremultiply(texture2D(u_texture, coordXC_uu));\n"
			+ "    vec3 m = vec3(mix(c.r, mix(c.b, c.g, u_blueGreen), u_intoR),\n"
			+ "            mix(c.g, mix(c.r, c.b, u_redBlue), u_intoG),\n"
			+ "            mix(c.b, mix(c.g, c.r, u_greenRed), u_intoB));\n"
			+ "    gl_FragColor = premultiply(vec4(m, c.a));\n"
			+ "}\n";

	public TUniformFloat u_blueGreen = new TUniformFloat();
	public TUniformFloat u_redBlue = new TUniformFloat();
	public TUniformFloat u_greenRed = new TUniformFloat();
	public TUniformFloat u_intoR = new TUniformFloat();
	public TUniformFloat u_intoG = new TUniformFloat();
	public TUniformFloat u_intoB = new TUniformFloat();

	@Keep
	private ChannelMixFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	/**
	 * The three blend weights come first, then the three amounts.
	 */
	public ChannelMixFilter(float blueGreen, float redBlue, float greenRed, float intoR, float intoG, float intoB) {
		this();
		u_blueGreen.set(blueGreen);
		u_redBlue.set(redBlue);
		u_greenRed.set(greenRed);
		u_intoR.set(intoR);
		u_intoG.set(intoG);
		u_intoB.set(intoB);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<ChannelMixFilter> {
		private static final long serialVersionUID = -8927661312452794950L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float blueGreen,
				final float redBlue,
				final float greenRed,
				final float intoR,
				final float intoG,
				final float intoB) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<ChannelMixFilter>() {
				private static final long serialVersionUID = 2458897396984830041L;
				@Override public ChannelMixFilter generate(@NonNull Rect bitmapRect) {
					// The values are passed on unchanged and do not depend on the area.
					return new ChannelMixFilter(blueGreen, redBlue, greenRed, intoR, intoG, intoB);
				}
			});
		}
	}
}
