/*
 * Lets the user move, rotate, scale and flip the target layers, either by dragging box handles or
 * through toolbar menu inputs. When no selected-layer list exists, the canvas rectangle is used as
 * the box. The pending edit lives in cTransform as translate, rotation and scale values applied
 * around the box center. touchStart snapshots that transform and the transformed position of every
 * handle, touchMove rebuilds it from the drag delta, and touchUp or a second finger commits the
 * document's preview command. draw renders the targets through the matrix and overlays the handles
 * that the current transform type enables; menu listeners edit cTransform directly and
 * updateTransformInputs mirrors it back into the seekbars.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.SpinnerMenu;
import com.solvelin.appsupport.components.menu.SubMenu;
import com.solvelin.appsupport.graphics.SolidPaint;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import com.zalvotec.BitmapEditor.filters.image.MatrixFilter;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransformTool extends Tool {

	/**
	 * Kept so updateVisibilities can relayout the menu after items are shown or hidden.
	 */
	MenuBuilder mb;
	SubMenu resizeMnu;
	/**
	 * When true, every scale edit keeps the current scaleY/scaleX ratio, and handle drags are
	 * projected onto the box diagonal.
	 */
	public boolean scaleRatioLock = true;
	/**
	 * The live transform drawn and edited; touch and menu code replace or mutate it in place.
	 */
	public Transform cTransform = new Transform();
	/**
	 * Set by touchMove; touchUp and touchSingleToMultiple commit only when a drag actually moved.
	 */
	protected boolean moved = false;
	Matrix cTransformMatrix = new Matrix();
	Matrix cOpTransformMatrix = new Matrix();
	/**
	 * 180/π, converting the radian angle difference from Geom.atan2 into the degrees that
	 * Matrix.preRotate expects.
	 */
	float radToDeg = 57.29578f;
	TransformType transformType = TransformType.RotateAndScale;
	BEFragment.ToolType defaultType;


	BoxHandle handleTL, handleTR, handleBL, handleBR, handleL, handleT, handleR, handleB, handleCenter;
	BoxHandle[] handles;
	BoxHandle draggedHandle;
	float sTouchStartX, sTouchStartY;
	/**
	 * Snapshot taken at touch start; every touchMove derives the new transform from it plus the
	 * total drag delta, so the deltas never accumulate.
	 */
	Transform cDragStartTransform;


	public TransformTool(BEDocument doc, BEFragment.ToolType defaultType) {
		super(doc);
		this.defaultType = defaultType;
		// Box positions are in unit-square coordinates, where (0,0) is the top-left and (1,1) the
		// bottom-right of the target bounding box.
		this.handles = new BoxHandle[] {
			handleTL = new BoxHandle(BoxHandleType.TL, 0, 0),
			handleTR = new BoxHandle(BoxHandleType.TR, 1, 0),
			handleBL = new BoxHandle(BoxHandleType.BL, 0, 1),
			handleBR = new BoxHandle(BoxHandleType.BR, 1, 1),
			handleL = new BoxHandle(BoxHandleType.L, 0, .5f),
			handleT = new BoxHandle(BoxHandleType.T, .5f, 0),
			handleR = new BoxHandle(BoxHandleType.R, 1, .5f),
			handleB = new BoxHandle(BoxHandleType.B, .5f, 1),
			handleCenter = new BoxHandle(BoxHandleType.Center, .5f, .5f),
		};
	}

	@Override
	public void touchStart(BEDocument doc, MotionEvent event) {
		sTouchStartX = event.getX();
		sTouchStartY = event.getY();

		// check if we pressed one of the box handles
		this.draggedHandle = null;
		// Positions are computed for all nine handles, including disabled ones, because touchMove
		// reads the TL, TR, BL and Center start positions whatever the type is.
		Map<BoxHandle, PointF> cTransformPos = getHandlesTransformPos(doc.getPainter(), this.cTransform);
		for(int hi = 0; hi < this.handles.length; hi++) {
			BoxHandle handle = this.handles[hi];
			PointF cHandleTransformPos = cTransformPos.get(handle);
			// Stored before the mask check below, so disabled handles still get a current start
			// position.
			handle.cDragStartPos = new PointF(cHandleTransformPos.x, cHandleTransformPos.y);
			// only the first matching handle is dragged
			// and handles disabled by the transform type are skipped
			if(this.draggedHandle != null || (transformType.handleTypesMask & handle.type.bit) == 0)
				continue;
			// The hit test runs in surface (screen) pixels, so the handle radius is independent of
			// zoom.
			float sX = doc.getPainter().getSurfaceX(cHandleTransformPos.x);
			float sY = doc.getPainter().getSurfaceY(cHandleTransformPos.y);
			float sDx = sX - this.sTouchStartX;
			float sDy = sY - this.sTouchStartY;
			// Squared distances avoid a sqrt. With a 20 px radius, a touch 12 px right and 16 px
			// down of the handle gives 144+256=400 ≤ 400, which counts as a hit.
			if(sDx * sDx + sDy * sDy <= handle.design.sOuterRadius * handle.design.sOuterRadius)
				this.draggedHandle = handle;
		}

		this.cDragStartTransform = this.cTransform.clone();
		this.moved = false;
	}

	@Override
	public void touchMove(BEDocument doc, MotionEvent event) {
		float sX = event.getX();
		// Screen deltas are converted to canvas units so the translation matches the document
		// scale at any zoom.
		float cDx = doc.getPainter().getCanvasLength(sX - this.sTouchStartX);
		float sY = event.getY();
		float cDy = doc.getPainter().getCanvasLength(sY - this.sTouchStartY);
		PointF cDragDelta = new PointF(cDx, cDy);


		Transform cNewTransform = this.cTransform.clone();
		PointF oStart, oDrag;
		float angle, len;
		if(this.cDragStartTransform == null)
			this.cDragStartTransform = this.cTransform.clone();	// move without a preceding touch start

		// rotate
		if((transformType == TransformType.RotateAndScale || transformType == TransformType.Rotate) &&
			draggedHandle == handleBR) {
			// Rotation pivots on the box center: the angle between the center-to-BR vector at
			// start and that same vector plus the drag decides the new rotation.
			oStart = Geom.substract(handleBR.cDragStartPos, handleCenter.cDragStartPos);
			oDrag = Geom.add(oStart, cDragDelta);
			angle = - (Geom.atan2(oDrag) - Geom.atan2(oStart)) * radToDeg;
			cNewTransform.rotation = cDragStartTransform.rotation + angle;
			if(transformType == TransformType.RotateAndScale) {
				// also add proportional scaling
				float scale = Geom.length(oDrag) / Geom.length(oStart);
				cNewTransform.scaleX = cDragStartTransform.scaleX * scale;
				cNewTransform.scaleY = cDragStartTransform.scaleY * scale;
			}
		}							

		// scale
		if(transformType == TransformType.Scale) {
			BoxHandle originHandle = null;
			// Box edges as they appeared at touch start, already rotated; scale factors are
			// measured along them so the math also works on a rotated box.
			PointF oHorEdge = Geom.substract(handleTR.cDragStartPos, handleTL.cDragStartPos);
			PointF oVerEdge = Geom.substract(handleBL.cDragStartPos, handleTL.cDragStartPos);
			// The origin is the handle opposite the dragged one. Edges are negated so they point
			// from origin toward the dragged handle, which keeps the divisors positive; side
			// handles null out the edge they do not affect.
			if(draggedHandle == handleTL) {
				originHandle = handleBR;
				oHorEdge = Geom.negate(oHorEdge);
				oVerEdge = Geom.negate(oVerEdge);
			} else if(draggedHandle == handleTR) {
				originHandle = handleBL;
				oVerEdge = Geom.negate(oVerEdge);
			} else if(draggedHandle == handleBL) {
				originHandle = handleTR;
				oHorEdge = Geom.negate(oHorEdge);
			} else if(draggedHandle == handleBR) {
				originHandle = handleTL;
			} else if(draggedHandle == handleL) {
				originHandle = handleR;
				oVerEdge = null;
			} else if(draggedHandle == handleR) {
				originHandle = handleL;
				oVerEdge = null;
			} else if(draggedHandle == handleT) {
				originHandle = handleB;
				oHorEdge = null;
			} else if(draggedHandle == handleB) {
				originHandle = handleT;
				oHorEdge = null;
			}
			
			if(originHandle != null) {	// if scaling
				Map<BoxHandle, PointF> cTransformedHandlePos = getHandlesTransformPos(doc.getPainter(), cNewTransform);
				oStart = Geom.substract(draggedHandle.cDragStartPos, originHandle.cDragStartPos);
				oDrag = Geom.add(oStart, cDragDelta);
				if(scaleRatioLock) {
					len = Geom.length(oStart);
					// The drag point is projected onto the origin-to-handle line. For an unrotated
					// 100x50 box dragged at BR by (20,0): oStart=(100,50), oDrag=(120,50),
					// dot=14500 over len²=12500 gives 1.16, so oDrag=(116,58).
					oDrag = Geom.scale(oStart, Geom.dot(oDrag, oStart) / (len * len));	// project the drag point onto the oStart line
				}

				// Ratio of projections onto each edge. For the 100x50 box with oDrag=(120,60):
				// 120·100/(100·100)=1.2 and 60·50/(50·50)=1.2; unlocked, a drag of (20,0) gives
				// 1.2 and 1.
				float scaleX = oHorEdge == null ? 1 : Geom.dot(oDrag, oHorEdge) / Geom.dot(oStart, oHorEdge);
				float scaleY = oVerEdge == null ? 1 : Geom.dot(oDrag, oVerEdge) / Geom.dot(oStart, oVerEdge);
				cNewTransform.scaleX = cDragStartTransform.scaleX * scaleX;
				cNewTransform.scaleY = cDragStartTransform.scaleY * scaleY;

				// keep origin handle static, i.e. global transform matrix should map
				// the handle pre-transform position to same pos on post-transform

				Map<BoxHandle, PointF> cTransformedHandlePosNew = getHandlesTransformPos(doc.getPainter(), this.cDragStartTransform.clone().
						withScale(cNewTransform));
				PointF updateDelta = Geom.substract(cTransformedHandlePosNew.get(originHandle), originHandle.cDragStartPos);
				// Subtracting that shift keeps the origin handle fixed on the canvas, so the box
				// grows only toward the dragged handle.
				cNewTransform.translateX = cDragStartTransform.translateX - updateDelta.x;
				cNewTransform.translateY = cDragStartTransform.translateY - updateDelta.y;
			}
		}

		// move
		if(draggedHandle == null) {
			cNewTransform.translateX = cDragStartTransform.translateX + cDx;
			cNewTransform.translateY = cDragStartTransform.translateY + cDy;
		}

		this.cTransform = cNewTransform;

		// Only the seekbars and draft are refreshed here; nothing is committed until touchUp.
		updateTransformInputs();
		doc.refreshDraft();
		this.moved = true;
	}

	@Override
	public void touchUp(BEDocument doc, MotionEvent event) {
		// The early return also skips the state reset below.
		if(!moved || !doc.hasSelectedLayer()) 
			return;
		if(doc.layersHistory.lastPreviewCommand != null)
			doc.applyPreviewCommand();

		// reset state
		sTouchStartX = sTouchStartY = 0;
		draggedHandle = null;
	}

	@Override
	public void touchSingleToMultiple(BEDocument doc, MotionEvent event) {
		if(!moved || !doc.hasSelectedLayer()) 
			return;
		// A second finger commits the current preview so the multi-touch gesture starts from a
		// committed state.
		doc.applyPreviewCommand();
	}

	@Override
	public void execute(BEDocument doc, boolean fastRender, Object[] params) {
		// The command receives the raw params; the transform matrix is read elsewhere through
		// getTransformMatrixValues.
		TransformCommand command = new TransformCommand(doc, params);
		doc.executeCommand(command);
	}

	public void setTransformType(TransformType transformType) {
		this.transformType = transformType;
		// The BR handle is hit-tested with 16 dp in Scale mode, where it is one of eight handles,
		// and with 20 dp when it is the only handle.
		handleBR.design.sOuterRadius = doc.frag.pxFromDp(transformType == TransformType.Scale ? 16f : 20f);
	}

	public float[] getTransformMatrixValues() {
		float[] values = new float[9];
		// Uses the sanitized transform, so the nine values in Matrix.getValues order never hold
		// NaN, infinity or a sub-pixel scale.
		getTransformMatrix(this.getSafeTransform()).getValues(values);
		return values;
	}
	/**
	 * Matrix calls are pre-concatenated, so a point is first shifted so the box center is at the
	 * origin, then scaled, then rotated, then moved back plus translate. With bounds (0,0,100,50),
	 * center (50,25) and scale 2, point (100,25) maps to (50,0), then (100,0), then (150,25).
	 */
	Matrix getTransformMatrix(Transform transform) {
		Rect cBounds = getTargetBoundingBox();
		PointF cCenter = Geom.center(cBounds);

		Matrix m = new Matrix();
		m.preTranslate(cCenter.x + transform.translateX, cCenter.y + transform.translateY);
		if(transform.rotation != 0)
			m.preRotate(transform.rotation);
		if(transform.scaleX != 1 || transform.scaleY != 1)
			m.preScale(transform.scaleX, transform.scaleY);
		m.preTranslate(- cCenter.x, - cCenter.y);

		return m;
	}

	/**
	 * The ratio is read before scaleX changes, so locked edits keep the current aspect. The
	 * magnitude is clamped so the width stays at least one pixel: with a 200 px box, both 0.001
	 * and -0.001 become +0.005.
	 */
	public void updateScaleXLocked(float newScaleX) {
		float ratio = this.cTransform.scaleY / this.cTransform.scaleX;
		Rect bb = this.getTargetBoundingBox();
		if(Math.abs(newScaleX) < 1f / bb.width())
			newScaleX = 1f / bb.width();
		this.cTransform.scaleX = newScaleX;
		if(this.scaleRatioLock)
			this.cTransform.scaleY = newScaleX * ratio;
	}
	/**
	 * Mirror of updateScaleXLocked for the vertical axis, clamping against the box height.
	 */
	public void updateScaleYLocked(float newScaleY) {
		float ratio = this.cTransform.scaleX / this.cTransform.scaleY;
		Rect bb = this.getTargetBoundingBox();
		if(Math.abs(newScaleY) < 1f / bb.height())
			newScaleY = 1f / bb.height();
		this.cTransform.scaleY = newScaleY;
		if(this.scaleRatioLock)
			this.cTransform.scaleX = newScaleY * ratio;
	}

	/**
	 * Works on a clone, so cTransform keeps whatever the user entered.
	 */
	public Transform getSafeTransform() {
		// fix subpixel (ie near-zero scale) or "invalid" (infinite/NaN) values
		Transform t = this.cTransform.clone();
		Rect bb = this.getTargetBoundingBox();
		// NaN and infinity both fail the less-than test, so they are never counted as subpixel and
		// fall through to the reset to 1.
		boolean subpixelX = Math.abs(t.scaleX) < 1f / bb.width();
		boolean subpixelY = Math.abs(t.scaleY) < 1f / bb.height();
		boolean badX = subpixelX || Float.isInfinite(t.scaleX) || Float.isNaN(t.scaleX);
		boolean badY = subpixelY || Float.isInfinite(t.scaleY) || Float.isNaN(t.scaleY);
		if(badX || badY) {
			if(badX) t.scaleX = subpixelX ? 1f / bb.width() : 1;
			if(badY) t.scaleY = subpixelY ? 1f / bb.height() : 1;
		}
		return t;
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		BEPainter painter = args.painter;
		Canvas surface = args.surface;

		Transform drawTransform = this.cTransform.clone();
		Matrix drawMatrix = this.getTransformMatrix(drawTransform);

		// draw non-target layers normally
		painter.drawSurface(getNonTargetLayers(doc));

		// pre-calculate surface rendering matrix (avoid recomputing every iterated target layer)
		Matrix cPreMatrix = new Matrix();
		painter.applyCanvasToSurfaceMatrix(cPreMatrix);
		// The result maps canvas points through the pending transform first and then to the
		// surface.
		cPreMatrix.preConcat(drawMatrix);	// preConcat = premul(B) = AB = correct order

		// draw transformed bitmaps
		for(BELayer layer : getTargetLayers()) {
			BEPainter.RenderOpts opts = new BEPainter.RenderOpts(args.type, false, false);
			BEPainter.FilterableRendering rendering = null;
			LogBitmap bmp;

			try {
				// Layers that return no rendering are skipped rather than drawn.
				rendering = painter.renderLayer(layer, layer.getCanvasRectF(), opts);
				if(rendering == null)
					continue;
				bmp = rendering.getBitmap();
			} catch(NullPointerException npe) {
				// Logs layer, rendering and painter state for diagnosis, then rethrows so the
				// failure still surfaces.
				BEA.sendDebugEvent("TransformTool.draw() empty rendering", "layer=" + layer + ", layer.getCanvasRectF()=" +
					(layer != null ? layer.getCanvasRectF() : "?") + ", layer.isLastRenderingAvailable()=" +
					(layer != null ? layer.isLastRenderingAvailable() : "?") + ", getDebugInfo()=" + getDebugInfo() + ", rendering.getMemoryInfo()=" +
					(rendering != null ? rendering.getMemoryInfo() : "?") + ", trace=" + ErrorDescriptor.getExceptionInfo(npe));
				throw npe;
			}

			// layer to canvas.. to surface
			Matrix cLayerToSurfaceMatrix = new Matrix(cPreMatrix);
			layer.applyLayerToCanvasMatrix(cLayerToSurfaceMatrix);
			// The rendering may have a different pixel size than the layer; e.g. a 400 px wide
			// layer rendered into a 200 px bitmap is scaled by 2 back to layer units.
			cLayerToSurfaceMatrix.preScale((float) layer.getWidth() / bmp.getWidth(), (float) layer.getHeight() /
					bmp.getHeight());
			surface.drawBitmap(LogBitmap.getBitmap(bmp), cLayerToSurfaceMatrix, EMPTY_PAINT);
		}

		// With no selected layer the whole canvas is the target, so its transformed extent is
		// outlined.
		if(!doc.hasSelectedLayer()) {
			MatrixFilter matrixFilter = new MatrixFilter(cPreMatrix, true, doc.worker);
			Rect sNewCanvasRect = matrixFilter.getTransformedBoundingBox(painter.getCanvasRect());

			// render transformed border
			surface.drawRect(sNewCanvasRect, new SolidPaint(-7829368/* Gray */).setStroke(1).antialiased());

			// render transformed canvas outline
			int w = painter.getCanvasWidth(), h = painter.getCanvasHeight();
			// Eight points form four segments (top, left, bottom, right) of the canvas rectangle,
			// mapped through the same matrix as the bitmaps.
			float[] pts = new float[] {0, 0, /* */w, 0, /* */0, 0, /* */0, h, /* */w, h, /* */w, 0,
					/* */w, h, /* */0, h};
			cPreMatrix.mapPoints(pts);
			surface.drawLines(pts, new SolidPaint(-13388315).antialiased());
		}

		// draw handles
		Map<BoxHandle, PointF> cTransformPos = getHandlesTransformPos(painter, drawTransform);
		for(int hi = 0; hi < this.handles.length; hi++) {
			BoxHandle handle = this.handles[hi];

			// skip handles disabled by the transform type
			if((transformType.handleTypesMask & handle.type.bit) == 0)
				continue;
			// Handle positions are canvas coordinates and are converted to surface points for
			// drawing.
			handle.design.draw(surface, painter.getSurfacePointF(cTransformPos.get(handle)));
		}
	}
	
	/**
	 * For each handle
	 * @return Map of <BoxHandle, PointF> for each handle with
	 * their post_transform canvas coords
	 */
	protected Map<BoxHandle, PointF> getHandlesTransformPos(BEPainter painter, Transform transform) {
		// map the box-relative handle positions through the bounds and transform
		float[] handlesPts = new float[this.handles.length * 2];
		for(int hi = 0; hi < this.handles.length; hi++) {
			handlesPts[hi * 2 + 0] = this.handles[hi].boxPos.x;
			handlesPts[hi * 2 + 1] = this.handles[hi].boxPos.y;
		}
		Matrix cBoundsMatrix = new Matrix();
		Rect cBounds = getTargetBoundingBox();
		// Stretches the unit square onto the bounding box, so a boxPos of (1,0.5) lands on the
		// middle of the right edge before the transform is applied.
		cBoundsMatrix.setRectToRect(new RectF(0, 0, 1, 1), new RectF(cBounds), Matrix.ScaleToFit.FILL);
		Matrix m = new Matrix();
		m.preConcat(getTransformMatrix(transform));
		m.preConcat(cBoundsMatrix);
		m.mapPoints(handlesPts);
		Map<BoxHandle, PointF> cHandleTransformedPos = new HashMap<>();
		for(int hi = 0; hi < this.handles.length; hi++) {
			BoxHandle handle = this.handles[hi];
			cHandleTransformedPos.put(handle, new PointF(handlesPts[hi * 2 + 0], handlesPts[hi * 2 + 1]));
		}
		return cHandleTransformedPos;
	}

	public Rect getTargetBoundingBox() {
		List<BELayer> layers = doc.getSelectedLayers();
		// Returns the canvas rectangle when there is no selected-layer list, otherwise the union
		// of the target layers' canvas rectangles.
		return layers == null ? doc.getPainter().getCanvasRect() : getLayersBoundingBox(getTargetLayers());
	}
	/**
	 * Returns null for a null or empty list; otherwise the smallest rectangle that covers every
	 * layer's canvas rectangle.
	 */
	protected Rect getLayersBoundingBox(List<BELayer> layers) {
		Rect rect = null;
		if(layers != null && layers.size() != 0) {
			int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
			int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
			for(BELayer layer : layers) {
				Rect layerRect = layer.getCanvasRect();
				left = Math.min(left, layerRect.left);
				top = Math.min(top, layerRect.top);
				right = Math.max(right, layerRect.right);
				bottom = Math.max(bottom, layerRect.bottom);
			}
			rect = new Rect(left, top, right, bottom);
		}
		return rect;
	}

	@Override
	public String getDebugInfo() {
		return "(type=" + transformType + ", painter=" + doc.getPainter().getDebugInfo() + ")";
	}

	/**
	 * Each type enables only the listed handles; no type lists Center, so the center handle is
	 * never drawn or dragged and serves only as the rotation pivot.
	 */
	public static enum TransformType {
		RotateAndScale(BoxHandleType.BR),
		Rotate(BoxHandleType.BR),
		Scale(BoxHandleType.TL, BoxHandleType.TR, BoxHandleType.BL, BoxHandleType.BR, BoxHandleType.L,
				BoxHandleType.T, BoxHandleType.R, BoxHandleType.B);

		/**
		 * Bitmask combined from BoxHandle types
		 */
		public int handleTypesMask;

		/**
		 * ORs the bits of the listed handles; Scale yields 1+2+4+8+16+32+64+128=255 and both
		 * rotate types yield 8.
		 */
		TransformType(BoxHandleType... handleTypes) {
			for(BoxHandleType ht : handleTypes)
				this.handleTypesMask |= ht.bit;
		}
	}

	/**
	 * Maps a type to its localized spinner label; the overload below maps a label back, and both
	 * return null when nothing matches.
	 */
	String getTransformType(BEFragment frag, TransformType tt) {
		return tt == TransformType.RotateAndScale ? frag.getString(R.string.Rotate_and_scale) :
		tt == TransformType.Rotate ? frag.getString(R.string.Rotate) :
		tt == TransformType.Scale ? frag.getString(R.string.Scale) : null;
	}
	TransformType getTransformType(BEFragment frag, String alignment) {
		return frag.getString(R.string.Rotate_and_scale).equals(alignment) ? TransformType.RotateAndScale :
				frag.getString(R.string.Rotate).equals(alignment) ? TransformType.Rotate :
				frag.getString(R.string.Scale).equals(alignment) ? TransformType.Scale : null;
	}
	public void buildMenu(BEFragment frag, MenuToolbar tb, MenuBuilder mb, boolean isTabActivating) {
		BEDocument tab = frag.getCurTab();
		this.mb = mb;
		// A newly activated tab starts from the default type and transform for this tool.
		if(isTabActivating) this.reset(tab);
		final Transform t = this.getSafeTransform();
		Rect bb = this.getTargetBoundingBox();
		// The Size seekbars start at the scaled box size in pixels and range over twice that,
		// negative included so a flip can be entered as a width.
		int w = (int) Math.ceil(bb.width() * t.scaleX);
		int h = (int) Math.ceil(bb.height() * t.scaleY);
		mb
			.add(this.resizeMnu = new SubMenu(frag.t(R.string.Resize), R.drawable.ic_photo_size_select_large_black_24dp)
				.add(new CheckMenu(frag.t(R.string.Aspect_Ratio), R.drawable.ic_aspect_ratio_black_24dp,
						this.scaleRatioLock, new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								TransformTool.this.scaleRatioLock = item.isChecked();
								return false;
							}
						}, null
					)
				)
				.add(new SeekbarsSubMenu(frag.t(R.string.Scale), R.drawable.ic_photo_size_select_large_black_24dp)
					.add(this.scaleXMnu = new BeSeekbarMenu(frag.t(R.string.Scale_X), R.drawable.ic_swap_horiz_black_24dp, frag.activity,
							this.cTransform.scaleX, -2, 2, true, 0, null, new SeekbarMenu.OnChangedListener() {
								public void onChanged(double newValue) {
									// A zero seekbar value becomes 0.0001, which
									// updateScaleXLocked then raises to the one-pixel minimum;
									// passing this seekbar as skipView leaves its thumb where the
									// user dragged it.
									TransformTool.this.updateScaleXLocked((float) (newValue == 0 ? .0001 : newValue));
									TransformTool.this.updateTransformInputs(TransformTool.this.scaleXMnu);
								}
							})
					)
					.add(this.scaleYMnu = new BeSeekbarMenu(frag.t(R.string.Scale_Y), R.drawable.ic_swap_vert_black_24dp, frag.activity,
							this.cTransform.scaleY, -2, 2, true, 0, null, new SeekbarMenu.OnChangedListener() {
								public void onChanged(double newValue) {
									TransformTool.this.updateScaleYLocked((float) (newValue == 0 ? .0001 : newValue));
									TransformTool.this.updateTransformInputs(TransformTool.this.scaleYMnu);
								}
							})
					)
				)
				.add(new SeekbarsSubMenu(frag.t(R.string.Size), R.drawable.ic_photo_size_select_large_black_24dp)
					.add(this.widthMnu = new BeSeekbarMenu(frag.t(R.string.Width), R.drawable.ic_swap_horiz_black_24dp, frag.activity,
							w, -w * 2, w * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
								public void onChanged(double newValue) {
									Rect bb = TransformTool.this.getTargetBoundingBox();
									// A pixel width is turned into a scale factor, e.g. 300 px on
									// a 200 px box gives 1.5.
									TransformTool.this.updateScaleXLocked((float) (newValue / bb.width()));
									TransformTool.this.updateTransformInputs();
								}
							})
					)
					.add(this.heightMnu = new BeSeekbarMenu(frag.t(R.string.Height), R.drawable.ic_swap_vert_black_24dp, frag.activity,
							h, -h * 2, h * 2, false, 0, R.string.sign_px, new SeekbarMenu.OnChangedListener() {
								public void onChanged(double newValue) {
									Rect bb = TransformTool.this.getTargetBoundingBox();
									TransformTool.this.updateScaleYLocked((float) (newValue / bb.height()));
									TransformTool.this.updateTransformInputs();
								}
							})
					)
				)
			)
			.add(new ButtonMenu(frag.t(R.string.Rotate_90_CW), R.drawable.ic_rotate_90_degrees_cw_black_24dp, new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Adds to the current rotation, so repeated taps accumulate beyond 360; the
					// angle seekbar shows the value folded modulo 360.
					TransformTool.this.cTransform.rotation += 90;
					TransformTool.this.updateTransformInputs();
					tab.refreshFast();
					return false;
				}
			}, null))
			.add(this.rotationAngleMnu = new BeSeekbarMenu(frag.t(R.string.Rotation_Angle),
						R.drawable.ic_rotate_left_black_24dp, frag.activity,
						this.cTransform.rotation, 0, 360, false, 0, R.string.sign_degrees, new SeekbarMenu.OnChangedListener() {
							public void onChanged(double newValue) {
								// Writes the rotation directly, with no input sync or redraw here.
								TransformTool.this.cTransform.rotation = (float) newValue;
							}
						}))
			.add(new ButtonMenu(frag.t(R.string.Flip_horizontally), R.drawable.ic_flip_black_24dp, new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Negating a scale mirrors the box about its center, because scaling happens
					// around the center in getTransformMatrix.
					TransformTool.this.cTransform.scaleX *= -1;
					TransformTool.this.updateTransformInputs();
					tab.refreshFast();
					return false;
				}
			}, null))
			.add(new ButtonMenu(frag.t(R.string.Flip_vertically), R.drawable.ic_flip_vert_black_24dp, new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					TransformTool.this.cTransform.scaleY *= -1;
					TransformTool.this.updateTransformInputs();
					tab.refreshFast();
					return false;
				}
			}, null))
			.add(new SpinnerMenu(frag.t(R.string.Transform), getTransformType(frag, this.transformType))
				.add(frag.getString(R.string.Rotate_and_scale), R.drawable.transform_rotate_and_scale_black_32dp)
				.add(frag.getString(R.string.Rotate), R.drawable.ic_action_rotate_right_black_32dp)
				.add(frag.getString(R.string.Scale), R.drawable.ic_action_full_screen_black_32dp)
				.setOnItemSelectedListener(new com.solvelin.appsupport.components.menu.SpinnerMenu.OnItemSelectedListener() {
					public void onItemSelected(int position, String value) {
						// Selection changes are ignored while the fragment forbids new actions.
						if(frag.noNewActionAllowed()) return;
						TransformTool.this.setTransformType(getTransformType(frag, value));
						TransformTool.this.updateVisibilities();
						tab.refreshFast();
					}
				})
			)
			.add(new MoreSubMenu()
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu);
						return true;
					}
				}, null))
			)
		;
		// Must run after rotationAngleMnu and resizeMnu are assigned above.
		this.updateVisibilities();
	}
	protected void updateVisibilities() {
		// The angle seekbar appears only in Rotate mode and the resize submenu only in Scale mode.
		this.rotationAngleMnu.setVisible(this.transformType == TransformType.Rotate);
		this.resizeMnu.setVisible(this.transformType == TransformType.Scale);
		this.mb.updateAfterItemsToggledVisibility();
	}

	BeSeekbarMenu rotationAngleMnu, scaleXMnu, scaleYMnu, widthMnu, heightMnu;

	public void updateTransformInputs() { this.updateTransformInputs(null); }
	/**
	 * skipView is the seekbar currently being dragged, left untouched so its value is not
	 * overwritten. Nothing happens until buildMenu has created the seekbars.
	 */
	public void updateTransformInputs(ButtonMenu skipView) {
		D.w("skipView=" + skipView);
		D.printCallers(3);
		if(this.rotationAngleMnu != null) {
			final Transform t = this.getSafeTransform();
			// The rotation is truncated to whole degrees before the mod by 360.
			int rotation = Num.mod((int) t.rotation, 360);
			Rect bb = this.getTargetBoundingBox();
			this.rotationAngleMnu.setValue(rotation);
			if(skipView != this.scaleXMnu) this.scaleXMnu.setValue(t.scaleX);
			if(skipView != this.scaleYMnu) this.scaleYMnu.setValue(t.scaleY);
			// Sizes are rounded up, e.g. a 200 px box at scale 0.5 shows 100.
			if(skipView != this.widthMnu) this.widthMnu.setValue((int) Math.ceil(bb.width() * t.scaleX));
			if(skipView != this.heightMnu) this.heightMnu.setValue((int) Math.ceil(bb.height() * t.scaleY));
		}
	}

	/**
	 * The Rotate tool starts already turned 90 degrees, the Flip tool mirrored horizontally, and
	 * the Resize tool in Scale mode; any other tool starts in RotateAndScale with the identity
	 * transform.
	 */
	public void reset(BEDocument doc) {
		this.transformType = TransformType.RotateAndScale;
		if(defaultType == BEFragment.ToolType.Rotate) this.transformType = TransformType.Rotate;
		if(defaultType == BEFragment.ToolType.Resize) this.transformType = TransformType.Scale;
		this.cTransform.reset();
		if(defaultType == BEFragment.ToolType.Rotate) this.cTransform.rotation += 90;
		else if(defaultType == BEFragment.ToolType.Flip) this.cTransform.scaleX *= -1;
		this.updateTransformInputs();
		doc.refreshFast();
	}

	/**
	 * Plain value holder; the fields are public and mutable, so clone before keeping a snapshot.
	 */
	public class Transform {
		public float translateX = 0;
		public float translateY = 0;
		public float rotation = 0;
		public float scaleX = 1;
		public float scaleY = 1;

		@Override
		public Transform clone() {
			Transform c = new Transform();
			c.translateX = this.translateX;
			c.translateY = this.translateY;
			c.rotation = this.rotation;
			c.scaleX = this.scaleX;
			c.scaleY = this.scaleY;
			return c;
		}

		/**
		 * Mutates and returns this, copying only the two scale fields from the argument.
		 */
		public Transform withScale(Transform transform) {
			this.scaleX = transform.scaleX;
			this.scaleY = transform.scaleY;
			return this;
		}

		public void reset() {
			this.translateX = 0;
			this.translateY = 0;
			this.rotation = 0;
			this.scaleX = 1;
			this.scaleY = 1;
		}
		public boolean isIdentity() {
			return this.translateX == 0 && this.translateY == 0 && this.rotation == 0 &&
				this.scaleX == 1 && this.scaleY == 1;
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "{Transform T(%.2f, %.2f) R(%.2f) S(%.2f, %.2f)}",
				this.translateX, this.translateY, this.rotation, this.scaleX, this.scaleY);
		}
	}

	protected class BoxHandle {
		public BoxHandleType type;
		public PointF boxPos;	// position within the box: 0,0 is top-left, 1,1 is bottom-right
		public HandleDesign design = new HandleDesign();
		/**
		 * Refreshed for every handle on each touchStart; touchMove reads it as the fixed start of
		 * the drag.
		 */
		public PointF cDragStartPos;	// transformed position at touch start

		public BoxHandle(BoxHandleType type, float boxX, float boxY) {
			this.type = type;
			this.boxPos = new PointF(boxX, boxY);
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "{HandlePoint (%.2f, %.2f)}", this.boxPos.x, this.boxPos.y);
		}
	}
	/**
	 * Each type owns a distinct power-of-two bit, so sets of types fit in one int mask.
	 */
	public static enum BoxHandleType { TL(1), TR(2), BL(4), BR(8), L(16), T(32), R(64), B(128), Center(256);
		public int bit;
		BoxHandleType(int bit) { this.bit = bit; }
	}
}
