/*
 * Flattens the target layers into one new layer. The union of their rectangles sizes a fresh
 * image, and each layer is composited into it at its offset from the union's top-left, using its
 * own overlay mode and alpha, then deleted. The merged image is added as a layer at the union's
 * top-left, with progress reported through the document worker.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;
import java.util.List;

public class MergeCommand extends AbstractCommand {
	
	public static final String NAME = "merge";

	public MergeCommand(BEDocument doc, List<Integer> targetLayerIds) {
		super(doc, NAME, targetLayerIds, null);
	}

	@Override
	public void execute(boolean useBuffer, Object ...params) throws IOException {
		List<BELayer> selectedLayers = getTargetLayers();
		Rect bounds = _getBounds(selectedLayers);
		doc.worker.onStartProgress("Applying effect", 100);
		BufferedImage bi = new BufferedImage(bounds.width(), bounds.height(), doc.worker);
		doc.worker.onProgress(50);
		// Layers are drawn in list order, so later ones land over earlier ones.
		for (BELayer layer: selectedLayers) {
			bi.drawImage(
				layer.getBitmap(), 
				layer.getX() - bounds.left, 
				layer.getY() - bounds.top, 
				BEDocument.getOverlayComposite(layer.getOverlay(), layer.getAlpha(), doc.worker)
			);
			doc.worker.deleteLayer(layer);
		}
		doc.worker.onProgress(75);
		doc.worker.addLayer(bi, false, bounds.left, bounds.top);
		doc.worker.onEndProgress("Applying effect");
	}
	
	/**
	 * Union of the layer rectangles: layers at (10,20) 100x50 and (40,5) 30x30 give left 10, top
	 * 5, right 110, bottom 70, a 100x65 image with the second layer drawn at (30,0). With no
	 * layers the inverted start values come back unchanged.
	 */
	protected Rect _getBounds(Iterable<BELayer> layers) {
		Rect rect = new Rect(
			Integer.MAX_VALUE, Integer.MAX_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE
		);
		for (BELayer layer: layers) {
			if (layer.getX() < rect.left) rect.left = layer.getX();
			if (layer.getY() < rect.top) rect.top = layer.getY();
			if (layer.getRight() > rect.right) rect.right = layer.getRight();
			if (layer.getBottom() > rect.bottom) rect.bottom = layer.getBottom();
		}
		return rect;
	}

}
