package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

/**
 * Approximates a gaussian blur with three successive box blur passes.
 */
@Deprecated
public class GaussianFilter__3PassBoxBlur extends BoxBlurFilter {
	// ------------------------- VARS
	public final static long serialVersionUID = -7674126048904574601L;
	
	/**
	 * _getBoxRadius divides by this count, so changing it changes every derived box radius too.
	 */
	private static final int BOX_BLUR_ITERATIONS = 3;
	
	// --- SERIALIZABLE
	public TUniformVec2 u_sigma_c = new TUniformVec2(); 

	// ------------------------- METHODS
	
	// --- LIFECYCLE
	@Keep
	GaussianFilter__3PassBoxBlur() {
		super();
		u_iterations.set(BOX_BLUR_ITERATIONS);
	}
	public GaussianFilter__3PassBoxBlur(float sigma) {
		this();
		u_sigma_c.set(sigma, sigma);
	}

	// --- EXTERNAL
	public static float getMaxBlurRadius(float sigma) {
		float boxBlurRadius = _getBoxRadius(sigma);
		// Each of the three passes can spread up to the rounded-up radius, so sigma 3 gives
		// ceil(2.541) * 3 = 9.
		return (float) Math.ceil(boxBlurRadius) * BOX_BLUR_ITERATIONS;
	}
	
	// --- UTILS
	private static float _getBoxRadius(float sigma) { // TODO cache
		// Example with sigma 3: sqrt(12*9/3 + 1) = sqrt(37) ≈ 6.083, minus 1, halved, gives a box
		// radius of about 2.541.
		return ((float) Math.sqrt( (12 * sigma * sigma / BOX_BLUR_ITERATIONS) + 1) - 1) / 2;
	}

	// --- SETTERS
	public void setSigma(float sigma) {
		setSigma(sigma, sigma);
	}
	public void setSigma(float sigmaX, float sigmaY) {
		u_sigma_c.set(sigmaX, sigmaY);
	}

	// --- MODIFIERS
	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// The radii are derived from sigma here, at queue time, so a setSigma call takes effect on
		// the next run.
		u_boxRadius_c.set(_getBoxRadius(u_sigma_c.getX()), _getBoxRadius(u_sigma_c.getY()));
		super.queuePasses(passQueue);
	}


	// ------------------------- INTERNAL CLASSES
	public static class Preset extends Filter.PresetBase<GaussianFilter> {
		public final static long serialVersionUID = -5583335953746941389L;

		public Preset(@StringRes int labelRes, @NonNull String filterSignatureSuffix, float sigma) {
			super(labelRes, filterSignatureSuffix, new FilterProgram.FilterGenerator<GaussianFilter>() {
				private final static long serialVersionUID = 7491717039573807863L;

				@Override public GaussianFilter generate(@NonNull Rect bitmapRect) {
					return new GaussianFilter(sigma);
				}
			});
		}

	}

}
