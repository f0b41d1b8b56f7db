/*
 * Keeps a crop rectangle as four canvas ints, edited three ways: corner handles set two edges
 * each, dragging shifts it at a fixed size, and the width and height options move the right and
 * bottom edges. Every change goes through refresh. onRefresh sorts the edges, sizes four dim
 * strips around the rectangle and sets them, after the layers, as the document's draw override
 * list. onConclusion clears that override and, on accept with a non-empty rectangle, selects the
 * target and runs a SelectCommand of the held type.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.tengine.drawables.TDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A rectangle with corner handles over the target layer (none: the canvas), moved by dragging;
 * outside it is dimmed. Apply crops to it: the canvas is resized, or the layer cut to it.
 */
public class CropTool extends RasterizedLayerTool {

	private static final long serialVersionUID = 3187765081092650380L;

	/**
	 * Color of the four strips outside the rectangle.
	 */
	private static final int DIM_COLOR = 0x88000000;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Crop, R.drawable.ic_crop_black_24dp, "Crop", "layer menu") {
			private static final long serialVersionUID = -6811407925062838410L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new CropTool(layer);
			}
		};
	}

	/**
	 * Subclasses may set another command type here.
	 */
	@NonNull
	protected SelectCommand.Type type = SelectCommand.Type.CROP;
	/** The rectangle, canvas coordinates; right < left while unset */
	protected int rectL, rectT, rectR = -1, rectB;
	/**
	 * Float position during a drag, NaN when no drag is in progress.
	 */
	private float dragL = Float.NaN, dragT;
	/**
	 * Transient: rebuilt along with the bottom menu.
	 */
	private transient PixelsOpt widthOpt, heightOpt;
	/** Above, below, left and right of the rectangle */
	private transient ColorLayer[] dims;

	public CropTool(@Nullable Layer layer) {
		this(getNewInfo(), layer);
	}

	protected CropTool(@NonNull Info<Layer> info, @Nullable Layer layer) {
		super(info, layer);
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		// The unset state is rectL 0 and rectR -1, so a rectangle kept in the tool state survives
		// another onCreate. Example: target bounds 0,0,1000,500 with divisor 10 are inset by 100
		// and 50, giving 100,50,900,450.
		if (rectR < rectL) {
			Rect b = _getTargetBounds();
			b.inset(b.width() / _getInsetDivisor(), b.height() / _getInsetDivisor());
			rectL = b.left;
			rectT = b.top;
			rectR = b.right;
			rectB = b.bottom;
		}
		// The strips are transient, so they are rebuilt on every create.
		dims = new ColorLayer[4];
		for (int i = 0; i < dims.length; i++)
			dims[i] = new ColorLayer(0, 0, DIM_COLOR);
		super.onCreate(reason);
		// Handles are replaced so a repeated onCreate doesn't stack extra ones.
		_removeAllHandles();
		addHandle(new CornerHandle(true, true));
		addHandle(new CornerHandle(true, false));
		addHandle(new CornerHandle(false, true));
		addHandle(new CornerHandle(false, false));
		refresh();
	}

	@Override
	public void onDestroy(@NonNull DestroyReason reason) {
		// Also cleared here, so a tool destroyed without a conclusion leaves no dim strips drawn.
		getDocument().setDrawOverrideLayers(null);
		super.onDestroy(reason);
		requestRender();
	}

	@Nullable
	@Override
	public MenuBuilder onCreateBottomMenu(@NonNull MenuBuilder mb) {
		Document doc = getDocument();
		return mb
				.add(widthOpt = new PixelsOpt(getString(R.string.t_Width), R.drawable.ic_swap_horiz_black_24dp, rectR - rectL, 1,
						doc.getCanvasWidth() * 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						rectR = rectL + Math.round(value);
						refresh();
					}
				}))
				.add(heightOpt = new PixelsOpt(getString(R.string.t_Height), R.drawable.ic_swap_vert_black_24dp, rectB - rectT, 1,
						doc.getCanvasHeight() * 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value) {
						rectB = rectT + Math.round(value);
						refresh();
					}
				}));
	}

	/** Dims the canvas around the rectangle and puts the handles on its corners */
	@Override
	public void onRefresh(@Nullable ToolHandle responsible) {
		Document doc = getDocument();
		// The edges are sorted because a handle can drag a corner past the opposite one.
		int l = Math.min(rectL, rectR), r = Math.max(rectL, rectR), t = Math.min(rectT, rectB), b = Math.max(rectT, rectB);
		int w = doc.getCanvasWidth(), h = doc.getCanvasHeight();
		// Example: on a 100x80 canvas with rectangle 10,20,60,50, the strips are 0,0,100,20 and
		// 0,50,100,80 across, and 0,20,10,50 and 60,20,100,50 beside it.
		_setDim(dims[0], 0, 0, w, t);
		_setDim(dims[1], 0, b, w, h);
		_setDim(dims[2], 0, t, l, b);
		_setDim(dims[3], r, t, w, b);
		List<TDrawable> list = new ArrayList<TDrawable>(doc.getLayers());
		list.addAll(Arrays.asList(dims));
		drawOverrideLayers = list;
		doc.setDrawOverrideLayers(list);
		// Only a refresh caused by a handle writes the size back into the options. widthOpt is
		// null until the menu is built.
		if (widthOpt != null && responsible != null) {
			widthOpt.setValue(r - l);
			heightOpt.setValue(b - t);
		}
		super.onRefresh(responsible);
	}

	/** Dragging moves the rectangle */
	@Override
	public void onDrag(float dx, float dy) {
		Document doc = getDocument();
		// First move of a drag: start from the rectangle's current corner.
		if (Float.isNaN(dragL)) {
			dragL = rectL;
			dragT = rectT;
		}
		// Accumulating in floats keeps small moves: two drags of 0.4 pixel each would round to
		// nothing apart, but together they reach 0.8 and move the rectangle by 1.
		dragL += doc.getCanvasSizeX(dx);
		dragT += doc.getCanvasSizeY(dy);
		int w = rectR - rectL, h = rectB - rectT;
		rectL = Math.round(dragL);
		rectT = Math.round(dragT);
		rectR = rectL + w;
		rectB = rectT + h;
		refresh();
	}

	@Override
	public void onDragEnd() {
		// The next drag starts from the rectangle as it is then.
		dragL = Float.NaN;
	}

	@Override
	public void onConclusion(boolean accept) {
		Document doc = getDocument();
		doc.setDrawOverrideLayers(null);
		Rect rect = new Rect(rectL, rectT, rectR, rectB);
		// Sorting undoes crossed corners. isEmpty then skips a rectangle with zero width or
		// height.
		rect.sort();
		if (accept && !rect.isEmpty()) {
			// the command works on the selection: the target, or the whole canvas
			if (doc.getSelectedLayer() != targetLayer)
				doc.setSelectedLayer(targetLayer);
			executeUsync(new SelectCommand(rect, type));
		}
		requestRender();
	}

	/** The rectangle starts inset by its size divided by this */
	protected int _getInsetDivisor() {
		return 10;
	}

	private static void _setDim(@NonNull ColorLayer dim, int l, int t, int r, int b) {
		dim.setLocation(l, t);
		// Negative extents clamp to zero, so a rectangle reaching past the canvas leaves that
		// strip empty.
		dim.getState().width = Math.max(0, r - l);
		dim.getState().height = Math.max(0, b - t);
	}

	private class CornerHandle extends ToolHandle {
		private static final long serialVersionUID = -3977360380226466455L;

		private final boolean left, top;

		CornerHandle(boolean left, boolean top) {
			this.left = left;
			this.top = top;
		}

		@Override
		public void onUpdateConstraints(float x, float y) {
			// Sets the two edges that meet at this corner, without keeping them in order.
			if (left)
				rectL = Math.round(x);
			else
				rectR = Math.round(x);
			if (top)
				rectT = Math.round(y);
			else
				rectB = Math.round(y);
		}

		@Override
		public void onApplyConstraints() {
			// Puts the handle back on its corner, wherever the edges ended up.
			_setXY(left ? rectL : rectR, top ? rectT : rectB);
		}
	}
}
