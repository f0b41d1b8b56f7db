/*
 * Blurs in two passes that share one fragment mold. A HorizontalPass, queued first, blurs along x,
 * and this filter then blurs that result along y. queuePasses copies sigma and the bounds flag
 * into the horizontal pass every time and gives each pass its margin, so settings made on the
 * filter reach both passes. Each fragment weights up to 97 samples along its axis and divides by
 * the weight total.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Gaussian blur of standard deviation u_sigma_c (pixels, per axis): a horizontal then a vertical
 * pass, each over 3 sigma on both sides (sampled every few pixels past 48 samples a side). Unless
 * it preserves bounds, the rect grows by those 3 sigma, outside the pixels being transparent.
 */
public class GaussianFilter extends Filter {
	private static final long serialVersionUID = 2914367306458806718L;

	/**
	 * The area holds a margin on both sides, so the input size is u_res_c minus twice the margin,
	 * and the pixel is shifted by the margin. Example: sigma 2 gives margin 6, so a 100 pixel
	 * input gets a 112 pixel area whose first pixel maps to -5.5, outside the input and cleared
	 * unless bounds are preserved. The step stays 1 up to radius 48, so sigma 40 (radius 120)
	 * samples every 2.5 pixels, and sigma 0 keeps only the centre sample, a copy.
	 */
	private static final String FRAGMENT_SHADER_MOLD = ""
			+ "varying vec2 v_coord_uu;\n"
			+ "\n"
			+ "vec4 sampleInput(vec2 p_c, vec2 res_c) {\n"
			+ "    vec2 p_uu = p_c / res_c;\n"
			+ "    return (u_preserveBounds || p_uu == clamp(p_uu, 0., 1.) ? texture2D(u_texture, p_uu) : vec4(0.));\n"
			+ "}\n"
			+ "\n"
			+ "void main() {\n"
			+ "    vec2 dir = (u_horizontal ? vec2(1., 0.) : vec2(0., 1.));\n"
			+ "    float sigma = dot(u_sigma_c, dir);\n"
			+ "    vec2 res_c = u_res_c - 2. * u_margin_c;\n"
			+ "    vec2 p_c = " + CODE_coordXC_cu("v_coord_uu") + " - u_margin_c;\n"
			+ "    float radius = ceil(3. * sigma);\n"
			+ "    float step = max(1., radius / 48.);\n"
			+ "    vec4 sum = vec4(0.);\n"
			+ "    float weights = 0.;\n"
			+ "    for (int i = -48; i <= 48; i++) {\n"
			+ "        float x = float(i) * step;\n"
			+ "        if (abs(x) > radius) continue;\n"
			+ "        float w = (sigma > 0. ? exp(-x * x / (2. * sigma * sigma)) : 1.);\n"
			+ "        sum += w * sampleInput(p_c + dir * x, res_c);\n"
			+ "        weights += w;\n"
			+ "    }\n"
			+ "    gl_FragColor = sum / weights;\n"
			+ "}\n";

	/**
	 * Per axis, in canvas pixels; x drives the horizontal pass and y this one.
	 */
	public TUniformVec2 u_sigma_c = new TUniformVec2();
	/**
	 * When true, samples outside the input are read from the texture rather than cleared, and no
	 * margin is added.
	 */
	public TUniformBool u_preserveBounds = new TUniformBool();
	// the vertical pass; the horizontal one runs first
	private final TUniformBool u_horizontal = new TUniformBool();
	/**
	 * Set by queuePasses; as a DrawVec2 it is no part of the filter's value.
	 */
	private final DrawVec2 u_margin_c = new DrawVec2();
	/**
	 * Carries its own copies of the uniforms, refreshed on every queuePasses.
	 */
	private final HorizontalPass horizontalPass = new HorizontalPass();

	@Keep
	private GaussianFilter() {
		super(FRAGMENT_SHADER_MOLD);
	}

	public GaussianFilter(float sigma) {
		this();
		setSigma(sigma);
	}

	public float getSigmaX_c() {
		return u_sigma_c.getX();
	}

	public void setSigma(float sigma) {
		setSigma(sigma, sigma);
	}

	public void setSigma(float sigmaX, float sigmaY) {
		u_sigma_c.set(sigmaX, sigmaY);
	}

	/** False: the rect grows by the blur's reach */
	public void setPreserveBounds(boolean preserveBounds) {
		u_preserveBounds.set(preserveBounds);
	}

	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		boolean preserve = u_preserveBounds.get();
		// Margins are 3 sigma rounded up, so sigma 2.2 gives 7; preserved bounds need none.
		int marginX = preserve ? 0 : (int) Math.ceil(3 * u_sigma_c.getX());
		int marginY = preserve ? 0 : (int) Math.ceil(3 * u_sigma_c.getY());
		horizontalPass.u_sigma_c.set(u_sigma_c.getX(), u_sigma_c.getY());
		horizontalPass.u_preserveBounds.set(preserve);
		horizontalPass.u_margin_c.set(marginX, 0);
		// Horizontal first: its margin widens x only, and the vertical pass then reads its output
		// and adds the y margin.
		passQueue.add(horizontalPass, marginX, 0, -1);
		u_margin_c.set(0, marginY);
		passQueue.add(this, 0, marginY, -1);
	}

	// ------------------------- INTERNAL CLASSES

	public static class Preset extends Filter.PresetBase<GaussianFilter> {
		private static final long serialVersionUID = -1796585437208573212L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, final float sigma) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GaussianFilter>() {
				private static final long serialVersionUID = 4409838007221958117L;
				@Override public GaussianFilter generate(@NonNull Rect bitmapRect) {
					return new GaussianFilter(sigma);
				}
			});
		}
	}

	/**
	 * Runs the same shader with u_horizontal fixed to true; its fields share the outer filter's
	 * names, so it has its own values for the same uniforms.
	 */
	private static class HorizontalPass extends FilterProgram {
		private static final long serialVersionUID = -5452961862302452591L;

		final TUniformVec2 u_sigma_c = new TUniformVec2();
		final DrawVec2 u_margin_c = new DrawVec2();
		final TUniformBool u_preserveBounds = new TUniformBool(), u_horizontal = new TUniformBool();

		HorizontalPass() {
			super(FRAGMENT_SHADER_MOLD);
			u_horizontal.set(true);
		}
	}
}
