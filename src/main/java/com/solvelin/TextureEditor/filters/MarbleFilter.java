/*
 * Displaces each pixel by two fractal-noise fields, one per axis, and samples the image at the
 * moved point in one shader pass. The Preset converts fractional scales into pixels of the bounds
 * it receives, while amount and turbulence stay as given.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Marbles the image: each pixel moves by fractal noise whose grain is u_scale_c (pixels, per axis),
 * up to u_amount times the grain on each axis; u_turbulence is the number of noise octaves.
 * Edges are clamped.
 */
public class MarbleFilter extends Filter {
	private static final long serialVersionUID = -3900073383712698721L;

	/**
	 * fbm(p, octaves): the sum of noise over octaves (up to 10) halving in size and weight, the
	 * last weighed by its fraction; about -1..1. Needs CODE_FUNCTIONS_NOISE.
	 */
	static final String CODE_FUNCTION_FBM = ""
			+ "float fbm(vec2 p, float octaves) {\n"
			+ "    float t = 0.;\n"
			+ "    float f = 1.;\n"
			+ "    for (int i = 0; i < 10; i++) {\n"
			+ "        if (float(i) >= octaves) break;\n"
			+ "        t += noise(p * f) * min(1., octaves - float(i)) / f;\n"
			+ "        f *= 2.;\n"
			+ "    }\n"
			+ "    return t;\n"
			+ "}\n";

	/**
	 * The fbm loop has the constant bound 10 that GLSL ES loops need and breaks at octaves; with
	 * octaves 2.5 the weights are 1, 1/2 and .5/4 = .125. In main, dividing by u_scale_c sets the
	 * noise grain, and the scale is held at least 1e-3 so zero does not divide. The shifted second
	 * fbm gives y a displacement unlike x's. With u_scale_c 20, u_amount .5 and fbm .4, a pixel
	 * reads 4 pixels away; the clamp keeps reads inside the texture.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ CODE_FUNCTIONS_NOISE
			+ CODE_FUNCTION_FBM
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
			+ "    vec2 u = p_c / max(u_scale_c, vec2(1e-3));\n"
			+ "    vec2 q_c = p_c + u_amount * u_scale_c * vec2(fbm(u, u_turbulence), fbm(u + vec2(5.3, 9.1), u_turbulence));\n"
			+ "    gl_FragColor = texture2D(u_texture, clamp(" + CODE_coordFromC_u("q_c") + ", 0., 1.));\n"
			+ "}\n";

	public TUniformVec2 u_scale_c = new TUniformVec2();
	public TUniformFloat u_amount = new TUniformFloat();
	public TUniformFloat u_turbulence = new TUniformFloat();

	@Keep
	private MarbleFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public MarbleFilter(float xScale_c, float yScale_c, float amount, float turbulence) {
		this();
		u_scale_c.set(xScale_c, yScale_c);
		u_amount.set(amount);
		u_turbulence.set(turbulence);
	}

	// ------------------------- INTERNAL CLASSES

	/** Scales as fractions of the width and of the height of the bounds */
	public static class Preset extends Filter.PresetBase<MarbleFilter> {
		private static final long serialVersionUID = 31892128082115467L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix,
				final float xScale, final float yScale, final float amount, final float turbulence) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<MarbleFilter>() {
				private static final long serialVersionUID = 6007731697541009176L;
				@Override public MarbleFilter generate(@NonNull Rect bitmapRect) {
					// An xScale of .1 on bounds 500 pixels wide gives a grain of 50 pixels.
					return new MarbleFilter(xScale * bitmapRect.width(), yScale * bitmapRect.height(), amount, turbulence);
				}
			});
		}
	}
}
