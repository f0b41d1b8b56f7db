/*
 * Overlays a frame picture on the document. draw paints the unselected layers, then, if a frame
 * name is set, decodes that frame's resource and stretches it over the document area at the
 * current view zoom. setValues sets the name and refreshes; an empty name draws no frame.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Matrix;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;

import java.io.IOException;

public class FramesTool extends Tool {
	AbstractCommand amtc;

	private String filterName = "";

	public FramesTool(BEDocument doc)
	{
		super(doc);
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		args.painter.drawSurface(doc.getUnselectedLayers());

		if(filterName.length() > 0) {
			LogBitmap bmp = LogBitmapFactory.decodeResource(doc.frag.getResources(), doc.frag.bigFrameR(filterName));

			Matrix mtx = new Matrix();
			// Scales the frame to the zoomed document size: a 1000-pixel-wide document at zoom 0.5
			// over a 2000-pixel frame gives an x scale of 0.25.
			mtx.setScale(doc.getWidth() * doc.getViewZoom() / bmp.getWidth(), doc.getHeight() * doc.getViewZoom() / bmp.getHeight());
			mtx.postTranslate(doc.getPainter().getSurfaceCanvasX(), doc.getPainter().getSurfaceCanvasY());
			args.surface.drawBitmap(LogBitmap.getBitmap(bmp), mtx, EMPTY_PAINT);
		}
	}

	public void setValues(BEDocument doc, String filterName) {
		this.filterName = filterName;
		doc.refreshFast();
	}

}
