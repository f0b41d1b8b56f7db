/*
 * Draws a small overlay map in the view's top-left corner, but only while the view shows part of
 * the canvas and not all of it. Two translucent rectangles are painted with one scale factor: one
 * for the whole canvas and one for the visible part. Map positions are worked out in view pixels
 * and converted back to canvas coordinates, because Painter draws in canvas coordinates.
 */
package com.solvelin.TextureEditor.documents.drawables;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.renderer.TRenderer;

/** While part of the canvas is out of view, a map of the canvas in a corner of the view with the part in view marked */
public class MiniMap extends TDrawable<TProgram> {
	private static final long serialVersionUID = 7464776537353978041L;

	/** Size of the map's longer side, as a part of the view's shorter side */
	private static final float SIZE = .25f;
	/** Distance of the map from the view's top-left corner, in view pixels */
	private static final float MARGIN_V = 16;
	/**
	 * ARGB colors with half alpha: a dark rectangle for the canvas and a light one for the visible
	 * part.
	 */
	private static final int CANVAS_COLOR = 0x80000000, VIEW_COLOR = 0x80ffffff;

	@GLThread
	@Override
	public void draw(@Nullable TRenderer r) {
		if (r == null || r.getViewWidth_v() <= 0 || r.getViewHeight_v() <= 0)
			return;
		Rect canvas = r.getCanvasRect();
		Rect view = r.getViewRect();
		// Rect.intersect also shrinks view to the overlap, so the second rectangle marks only the
		// part of the canvas that is actually visible.
		if (view.contains(canvas) || !view.intersect(canvas))
			return;
		// For example, a 1000x600 view over a 2000x1000 canvas gives s = 600 * .25 / 2000 = .075,
		// so the map is 150x75 view pixels.
		float s = Math.min(r.getViewWidth_v(), r.getViewHeight_v()) * SIZE / Math.max(canvas.width(), canvas.height());
		_fill(r, new RectF(0, 0, canvas.width(), canvas.height()), s, CANVAS_COLOR);
		_fill(r, new RectF(view), s, VIEW_COLOR);
	}

	/** Fills the map part showing rect (canvas coordinates), s view pixels a canvas pixel */
	private static void _fill(@NonNull TRenderer r, @NonNull RectF rect, float s, int color) {
		// A canvas coordinate of 1000 with s = .075 lands at 16 + 75 = 91 view pixels, which
		// getCanvasX then turns back into canvas space for Painter.
		RectF c = new RectF(
				r.getCanvasX(MARGIN_V + rect.left * s), r.getCanvasY(MARGIN_V + rect.top * s),
				r.getCanvasX(MARGIN_V + rect.right * s), r.getCanvasY(MARGIN_V + rect.bottom * s));
		Painter.drawColor(color, c, 1, r);
	}
}
