/*
 * Rescales target layers with bicubic filtering, driven by a selection rectangle. In
 * canvas-relative mode the selection's size becomes the new canvas size, and each layer's size and
 * position are scaled by the same per-axis ratio. Otherwise each layer is stretched to exactly the
 * selection's size and moved to its top-left.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.filters.image.BicubicScaleFilter;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class ResizeCommand extends AbstractCommand {
	
	public static final String NAME = "resize";
	
	protected Rect pSelection;
	protected boolean pRelativeToCanvas;

	public ResizeCommand(BEDocument doc, Object ...params) {
		super(doc, NAME, params);
		pSelection = (Rect) params[0];
		pRelativeToCanvas = (Boolean) params[1];
	}

	@Override
	public void execute(boolean preview, Object... params) throws IOException {
		int left = pSelection.left;
		int top = pSelection.top;
		int w = pSelection.width();
		int h = pSelection.height();

		float px = 0, py = 0;
		// Ratio of new to old canvas size: a 200x100 canvas and a 100x100 selection give 0.5 and
		// 1, so an 80x40 layer at (20,10) becomes 40x40 at (10,10).
		if (pRelativeToCanvas) {
			px = (float)w / doc.getWidth();
			py = (float)h / doc.getHeight();
		}
		for (BELayer layer: getTargetLayers()) {
			BufferedImage bmp = layer.getBitmap();
			int iw = bmp.getWidth();
			int ih = bmp.getHeight();

			if (w > bmp.getWidth() && h > bmp.getHeight() && w <= 0 && h <= 0) {
				D.e("ERROR!!! crop data incorrect!");
				continue;
			}
			if (pRelativeToCanvas) {
				BufferedImage newBitmap = new BicubicScaleFilter(
					(int)(iw * px), (int)(ih * py), doc.worker
				).filter(bmp, null);
				layer.setBitmap(newBitmap);
				layer.setX((int)(layer.getX() * px));
				layer.setY((int)(layer.getY() * py));
			} else {
				BufferedImage newBitmap = new BicubicScaleFilter(w, h, doc.worker).filter(bmp, null);
				layer.setBitmap(newBitmap);
				layer.setX(left);
				layer.setY(top);
			}
		}
		// The canvas takes the selection's size only in relative mode; in the other mode only the
		// layers change.
		if (pRelativeToCanvas)
			doc.setSize(w, h);
	}

}
