/*
 * Adds a sticker image as a new layer placed inside a target rectangle. The image is decoded from
 * a resource chosen by name and shrunk by BEPainter.getZoomFit's factor when either side exceeds
 * the rectangle. It is then centered in the rectangle and added to the layer history, and
 * lastExecutionInfo keeps the new layer.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.IOException;

public class StickersCommand extends AbstractCommand {
	
	public static final String NAME = "sticker";
	
	public class ExecutionInfo {
		public BELayer stickerLayer;
	}
	protected String pFrame;
	protected RectF pRect;
	public StickersCommand.ExecutionInfo lastExecutionInfo;

	public StickersCommand(BEDocument doc, Object... params) {
		super(doc, NAME, params);
		pFrame = (String) params[0];
		pRect = (RectF) params[1];
	}

	@Override
	public void execute(boolean preview, Object... params) throws IOException {
		lastExecutionInfo = new ExecutionInfo();
		LogBitmap bmp = LogBitmapFactory.decodeResource(doc.frag.getResources(), doc.frag.stickerR(pFrame));
		BufferedImage bi = new BufferedImage(bmp, doc.worker);
		// Stickers that already fit are never enlarged; the unscaled image is recycled once its
		// scaled copy replaces it.
		if (bi.getWidth() > pRect.width() || bi.getHeight() > pRect.height()) {
			float p = BEPainter.getZoomFit(bi.getWidth(), bi.getHeight(), (int)pRect.width(), (int)pRect.height());
			BufferedImage scaledBi = bi.scaleForced(
				(int)(bi.getWidth() * p), 
				(int)(bi.getHeight() * p)
			);
			bi.recycle();
			bi = scaledBi;
		}
		// Centering: an 80x60 sticker in a 200x100 rectangle at (10,10) lands at (70,30).
		int x = (int) (pRect.left + (pRect.width() - bi.getWidth()) / 2f);
		int y = (int) (pRect.top + (pRect.height() - bi.getHeight()) / 2f);
		BELayer newLayer = new BELayer(x, y, bi, doc);
		doc.layersHistory.addLayer(newLayer);
		lastExecutionInfo.stickerLayer = newLayer;
	}

}
