/*
 * A split filter whose secondary passes are the gaussian's. Its own shader therefore gets the
 * blurred pixels as u_texture and the unblurred ones as u_sourceTexture, with u_amount left for
 * the mold to use. The gaussian's hash feeds the secondary hash, so filters that differ only in
 * blur are unequal.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.filters.GaussianFilter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/** A split filter whose secondary pass is a gaussian blur (growing the rect unless told otherwise) */
public abstract class SplitGaussianFilter extends SplitFilter {
	private static final long serialVersionUID = -1706419451290521010L;

	@NonNull public GaussianFilter gaussian = new GaussianFilter(0);
	public TUniformFloat u_amount = new TUniformFloat();

	protected SplitGaussianFilter(@NonNull String fragmentMold) {
		super(fragmentMold);
	}

	protected SplitGaussianFilter(@NonNull String fragmentMold, float amount, float blur_c) {
		super(fragmentMold);
		u_amount.set(amount);
		gaussian.setSigma(blur_c);
	}

	@Override protected int _getSecondaryFiltersHash() {
		return OH.hash(super._getSecondaryFiltersHash(), gaussian.hashCode());
	}

	@Override protected void _queueSecondaryPasses(@NonNull FilterPassQueue passQueue) {
		// Calling super first keeps any passes from classes above this one ahead of the blur.
		super._queueSecondaryPasses(passQueue);
		gaussian.queuePasses(passQueue);
	}
}
