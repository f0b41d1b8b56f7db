/*
 * Splits a selection out of each target layer. The selection is normalized and intersected with
 * the layer's canvas rectangle, and the overlapping part can be cleared from the layer, copied
 * into a new layer, or both. New layers keep the source's alpha and overlay and go into the layer
 * history. lastExecutionInfo keeps the last layer made.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class SelectionSeparateCommand extends AbstractCommand {
	
	public static final String NAME = "separate";
	
	public class ExecutionInfo {
		public BELayer newLayer; // TODO: change to array of new layers to accommodate global separation
	}
	protected Rect pSelection;
	protected Boolean pDeleteSelection;
	protected Boolean pNewFromSelection;
	public ExecutionInfo lastExecutionInfo;

	public SelectionSeparateCommand(BEDocument doc, Object... params) {
		super(doc, NAME, params);
		pSelection = (Rect) params[0];
		pDeleteSelection = (Boolean) params[1];
		pNewFromSelection = (Boolean) params[2];
	}
	
	@Override
	public void execute(boolean useBuffer, Object ...params) throws IOException {
		lastExecutionInfo = new ExecutionInfo();
		for (BELayer layer: getTargetLayers()) {
			BufferedImage bmp = layer.getBitmap(pDeleteSelection);
			// A 100x100 layer at (50,50) with selection (120,30)-(200,80) gives canvas overlap
			// (120,50,150,80) and layer-local (70,0,100,30). Layers with no overlap are skipped.
			Rect cIntr = Geom.intersect(layer.getCanvasRect(), Geom.sort(pSelection));
			if (Geom.area(cIntr) > 0) {
				Rect lIntr = Geom.relative(cIntr, layer.getCanvasRect());
				BufferedImage selectedBitmap = null;
				// The copy is taken before the clear below, which would otherwise leave only
				// zeroed pixels to copy.
				if (pNewFromSelection)
					selectedBitmap = bmp.getRectangleImage(lIntr);
				if (pDeleteSelection) {
					bmp.fillRect(0, lIntr);
					layer.setBitmap(bmp);
				}
				if (pNewFromSelection) {
					BELayer newLayer = new BELayer(
						cIntr.left, cIntr.top,
						layer.getAlpha(),
						layer.getOverlay(),
						null,
						new BufferedImage(selectedBitmap, doc.worker),
						layer.doc
					);
					doc.layersHistory.addLayer(newLayer);
					lastExecutionInfo.newLayer = newLayer;
				}
			}
		}
	}
	
}
