/*
 * Drags the selected layer or, when no layer is selected, scrolls the view. touchStart records the
 * raw touch point and the layer's origin. touchMove turns the finger's travel into canvas units,
 * clamps it, and previews a LayerPropertiesCommand that keeps the layer's alpha and overlay.
 * touchUp treats a touch without movement as a tap that selects the topmost layer under it. After
 * a drag, it commits the preview as an undo point when executeEachMove is set.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.SelectionListener;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.helpers.Num;

public class MoveTool extends Tool {
	int ix;
	int iy;

	private boolean moved = false;
	float touchStartX = 0;
	float touchStartY = 0;
	protected boolean executeEachMove = true;
	protected SelectionListener lis;

	public MoveTool(BEDocument doc) {
		super(doc);
	}

	public MoveTool(BEDocument doc, SelectionListener lis) {
		super(doc);

		this.lis = lis;
	}

	@Override
	public void touchMove(BEDocument doc, MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();
		BELayer layer = doc.getSelectedLayer();
		if(layer != null) {
			// The offset is always measured from the touch start and added to the origin saved
			// then: with ix at 100, a drag of 50 raw pixels right at zoom 2 gives 125.
			int nx = ix;
			int ny = iy;
			// zoom compensation
			nx += Math.round((x - touchStartX) / doc.getViewZoom());
			ny += Math.round((y - touchStartY) / doc.getViewZoom());

			// limits >>>
			// prevent user from moving layer completely outside the canvas
			nx = Num.clamp(nx, -layer.getWidth(), doc.getWidth());
			ny = Num.clamp(ny, -layer.getHeight(), doc.getHeight());
			// <<< limits

			doc.previewCommand(new LayerPropertiesCommand(doc, nx, ny, layer.getAlpha(), layer.getOverlay()));

			// update seekbars
			if(lis != null)
				lis.onSelectionChanged(new Rect(nx, ny, nx, ny));
		} else {
			// Scrolling resets the start point after each step, so each move scrolls only by the
			// travel since the previous event.
			doc.scrollSurfaceBy(x - touchStartX, y - touchStartY);
			doc.refreshDraft();

			touchStartX = x;
			touchStartY = y;
		}

		moved = true;
	}

	@Override
	public void touchStart(BEDocument doc, MotionEvent event) {
		touchStartX = event.getRawX();
		touchStartY = event.getRawY();
		if(doc.getSelectedLayer() != null) {
			ix = doc.getSelectedLayer().getX();
			iy = doc.getSelectedLayer().getY();
		}
		moved = false;
	}

	@Override
	public void touchUp(BEDocument doc, MotionEvent event) {
		if(!moved) {
			if(allowLayerMouseSelectionChange()) {
				PointF pos = doc.getCanvasPosition(new PointF(event.getX(), event.getY()));

				// layer selection
				BELayer layer = doc.getTopmostLayerContainingPoint(pos);
				if(layer != null)
					doc.selectLayer(layer);
				else {
					if(doc.hasSelectedLayer()) {
						doc.selectLayer(null);// deselect
					}
				}
			}
		} else {
			if(executeEachMove && doc.hasSelectedLayer()) {
				if(doc.layersHistory.lastPreviewCommand != null)
					doc.applyPreviewCommand();// save as Undo point

				touchStartX = 0;
				touchStartY = 0;
			}
		}
	}

	protected boolean allowLayerMouseSelectionChange() {
		if(doc.activity.menu == null) {// menu not created yet
			BEA.sendDebugEvent("canvas click before menu creation", "trace=" + ErrorDescriptor.getTrace());
			return false;
		}

		return true;
	}

	@Override
	public void touchSingleToMultiple(BEDocument doc, MotionEvent event) {
		// A second finger ends the drag, so a pending move is committed before the gesture
		// changes.
		if(moved) {
			if(executeEachMove && doc.hasSelectedLayer())
				doc.applyPreviewCommand();
		}
	}

	@Override
	public void execute(BEDocument doc, boolean fastRender, Object[] params) {
		doc.executeCommand(new LayerPropertiesCommand(doc, params));
	}

	@Override
	public String getDebugInfo() {
		return "(painter=" + (doc != null && doc.getPainter() != null ? doc.getPainter().getDebugInfo() : "?") + ")";
	}
}
