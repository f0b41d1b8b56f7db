/*
 * Runs a filter as a chain of GPU passes. Filters add passes, then run draws each pass into a pool
 * texture: result i feeds pass i as u_texture, and optionally an earlier result is read as
 * u_sourceTexture. Each pass grows the running rect by its margins, and a source result over a
 * different rect is first padded onto the pass's rect with Pad. Intermediate textures are released
 * as soon as no later pass reads them; the input stays the caller's and the last result is handed
 * over.
 */
package com.solvelin.TextureEditor.filters.helpers;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.abstracts.SplitFilter;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.textures.TTexture;
import com.solvelin.tengine.textures.TTexturePool;

import java.util.ArrayList;
import java.util.List;

/**
 * The passes of a filter, in order. Result 0 is the pixels filtered; pass i draws result i + 1
 * from result i (u_texture), each into a texture of the pool over its canvas rect.
 */
public class FilterPassQueue {
	@NonNull private final List<Pass> passes = new ArrayList<>();

	/** Index of the result the next pass reads */
	public int size() {
		return passes.size();
	}

	@NonNull
	public List<FilterProgram> getPrograms() {
		List<FilterProgram> programs = new ArrayList<>();
		for (Pass p : passes)
			programs.add(p.program);
		return programs;
	}

	/** Queues a pass over the rect of the result it reads */
	public void add(@NonNull FilterProgram program) {
		// Zero margins leave the rect unchanged.
		add(program, 0, 0, -1);
	}

	/**
	 * @param marginX pixels the pass grows the rect by on the left and on the right
	 * @param sourceResult an earlier result the pass reads as u_sourceTexture (transparent
	 *                     outside its rect), or -1
	 */
	public void add(@NonNull FilterProgram program, int marginX, int marginY, int sourceResult) {
		passes.add(new Pass(program, marginX, marginY, sourceResult));
	}

	/**
	 * Runs the passes over source, the pixels over rect (set to the rect of the result)
	 * @return the last result, from pool (a copy of source if there is no pass)
	 */
	@GLThread
	@NonNull
	public TTexture run(@NonNull TTexture source, @NonNull Rect rect, @NonNull TTexturePool pool) {
		// With no passes, a Pad copies source, so the caller always gets a pool texture it can
		// release and never source itself.
		if (passes.isEmpty())
			add(new Pad());
		int n = passes.size();
		TTexture[] results = new TTexture[n + 1];
		Rect[] rects = new Rect[n + 1];
		// lastUse[k] is the last pass that reads result k: pass k reads it as u_texture, and later
		// passes may read it as their source.
		int[] lastUse = new int[n + 1];
		for (int i = 0; i < n; i++) {
			lastUse[i] = i;
			if (passes.get(i).sourceResult >= 0)
				lastUse[passes.get(i).sourceResult] = Math.max(lastUse[passes.get(i).sourceResult], i);
		}
		results[0] = source;
		rects[0] = new Rect(rect);
		for (int i = 0; i < n; i++) {
			Pass p = passes.get(i);
			rects[i + 1] = new Rect(rects[i]);
			// A negative inset grows the rect: margin 5 turns 0,0,100,100 into -5,-5,105,105.
			rects[i + 1].inset(-p.marginX, -p.marginY);
			TTexture sourceTexture = null;
			if (p.sourceResult >= 0) {
				sourceTexture = results[p.sourceResult];
				// A source over another rect is padded onto this pass's rect so both textures
				// share coordinates. The padded copy is released right after the pass.
				if (!rects[p.sourceResult].equals(rects[i + 1]))
					sourceTexture = _draw(new Pad(), sourceTexture, rects[p.sourceResult], rects[i + 1], pool);
			}
			p.program.setSourceTexture(sourceTexture, rects[i + 1]);
			results[i + 1] = _draw(p.program, results[i], rects[i], rects[i + 1], pool);
			// Cleared so the program no longer refers to a texture that may go back to the pool.
			p.program.setSourceTexture(null, rects[i + 1]);
			if (sourceTexture != null && sourceTexture != results[p.sourceResult])
				pool.release(sourceTexture);
			// Example: a blur, then a split pass reading result 0, gives lastUse[1] = 1. Result 1
			// survives pass 0 and is released after pass 1. Starting at j 1 spares the caller's
			// source, and j ≤ i spares the result just drawn.
			for (int j = 1; j <= i; j++)
				if (results[j] != null && lastUse[j] <= i) {
					pool.release(results[j]);
					results[j] = null;
				}
		}
		rect.set(rects[n]);
		return results[n];
	}

	/** Draws program over out, u_texture being input over in, into a new texture of pool */
	@GLThread
	@NonNull
	private static TTexture _draw(@NonNull final FilterProgram program, @NonNull final TTexture input, @NonNull Rect in, @NonNull final Rect out, @NonNull TTexturePool pool) {
		TTexture t = pool.obtain(out.width(), out.height());
		// Linear interpolation for the input, so reads between texels blend them.
		input.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);
		// Pad reads u_sourceTexture, so the input is also bound as its source, over the input's
		// own rect.
		if (program instanceof Pad)
			program.setSourceTexture(input, in);
		t.drawCalls(null, null, new Runnable() {
			@Override public void run() {
				TContext c = TEgl.context();
				// Blending is off so the pass replaces the pool texture's pixels instead of mixing
				// with what it held. The finally block restores the old setting and unbinds the
				// input even if draw throws.
				boolean oldBlend = c.setBlendEnabled(false);
				try {
					program.setTexture(input);
					program.setResAlias(out.left, out.top, out.width(), out.height());
					program.draw();
				} finally {
					program.setTexture(null);
					c.setBlendEnabled(oldBlend);
				}
			}
		});
		return t;
	}

	private static class Pass {
		@NonNull final FilterProgram program;
		final int marginX, marginY, sourceResult;

		Pass(@NonNull FilterProgram program, int marginX, int marginY, int sourceResult) {
			this.program = program;
			this.marginX = marginX;
			this.marginY = marginY;
			this.sourceResult = sourceResult;
		}
	}

	/** Copies u_sourceTexture into the area, transparent outside the source's rect */
	private static class Pad extends FilterProgram {
		private static final long serialVersionUID = -4361542315850640519L;

		Pad() {
			// A vec2 equals its clamp only when both coordinates lie in 0..1, so every point
			// outside the source's rect turns transparent.
			super(""
					+ "varying vec2 v_coord_uu;\n"
					+ "\n"
					+ "void main() {\n"
					+ "    vec2 coord_ss = " + SplitFilter.CODE_coordFromUu_ss("v_coord_uu") + ";\n"
					+ "    gl_FragColor = (coord_ss == clamp(coord_ss, 0., 1.) ? texture2D(u_sourceTexture, coord_ss) : vec4(0.));\n"
					+ "}\n");
		}
	}
}
