/*
 * Lets a filter's own pass read both its input pixels and its secondary passes' output.
 * queuePasses records the index of the input result before queuing the secondaries, then adds its
 * own pass with that index as sourceResult.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;

/**
 * A filter whose own pass sees both the pixels filtered (u_sourceTexture, transparent past their
 * rect) and the result of its secondary passes (u_texture), over the latter's rect.
 */
public abstract class SplitFilter extends Filter {
	private static final long serialVersionUID = 4931771876127255263L;

	protected SplitFilter(@NonNull String fragmentMold) {
		super(fragmentMold);
	}

	/** The GLSL expression of the coordinate uuExpr of the area as a coordinate of u_sourceTexture */
	@NonNull
	public static String CODE_coordFromUu_ss(@NonNull String uuExpr) {
		// Maps area coordinates to canvas pixels and then into the source's rect. Example: an area
		// 100 px wide at x 10 and a source 200 px wide at x 0 turn uu 0.5 into pixel 60, which is
		// 0.3 of the source.
		return "(((" + uuExpr + ") * u_res_c + u_loc_cc - u_sourceLoc_cc) / u_sourceRes_c)";
	}

	@Override
	public void queuePasses(@NonNull FilterPassQueue passQueue) {
		// With nothing queued before this filter, source is 0: the filter's own input.
		int source = passQueue.size();
		_queueSecondaryPasses(passQueue);
		// Zero margins, so the own pass keeps the rect of the secondaries' result.
		passQueue.add(this, 0, 0, source);
	}
}
