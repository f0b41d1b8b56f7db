/*
 * Crops target layers to a selection rectangle, given as a Rect or as a RectF that gets rounded.
 * When the second parameter is true, the canvas itself is cropped: layers are clipped to the
 * selection, layers outside it are removed, and positions become relative to the selection's
 * corner. The document is then resized and its view scrolled by that corner. Otherwise each
 * layer's bitmap takes the selection's exact size and position, and an empty selection removes
 * every target layer.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class CropCommand extends AbstractCommand
{
	public static final String NAME = "crop";
	
	protected Rect pSelection;
	protected boolean pRelativeToCanvas;
	
	public CropCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		
		pSelection = params[0] instanceof Rect
			? (Rect) params[0]
			: Geom.round((RectF) params[0])
		;
		pRelativeToCanvas = (boolean) params[1];
	}



	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		Rect selRect = Geom.sort(pSelection);
		
		D.w("selRect="+selRect);
		
		if (Geom.area(selRect) > 0)
		{
			for (BELayer layer : getTargetLayers())
			{
				Rect rect = new Rect(selRect);
				
				if (pRelativeToCanvas)
				{
					Rect layerCanvasRect = layer.getCanvasRect();
					
					D.w("layerCanvasRect="+layerCanvasRect);
					
					boolean intersectsCanvas = rect.intersect(layerCanvasRect);

					D.w("rect="+rect);
					D.w("intersectsCanvas="+intersectsCanvas);
					
					if (!intersectsCanvas)
					{
						doc.layersHistory.removeLayer(layer);
						continue;
					}
				}

				BufferedImage bmp = layer.getBitmap();
				
				BufferedImage croppedBitmap 
					= new BufferedImage(rect.width(), rect.height(), doc.worker);
				croppedBitmap.fillRect(0, 0, 0, rect.width(), rect.height());

				croppedBitmap.drawImageReplace(
					bmp
					, layer.getX() - rect.left
					, layer.getY() - rect.top
				);
				
				layer.setBitmap(croppedBitmap);
				// Take a selection at (10,10)-(110,60) and a layer at x = 50 that is 100 wide. The
				// clipped rect spans x 50 to 110, the old bitmap is drawn at 50 - 50 = 0, and the
				// new x is 50 - 10 = 40.
				layer.setX(pRelativeToCanvas ? rect.left - selRect.left : rect.left);
				layer.setY(pRelativeToCanvas ? rect.top - selRect.top : rect.top);
			}
			
			if (pRelativeToCanvas)
			{
				doc.setSize(selRect.width(), selRect.height());
				doc.getPainter().scrollCanvasBy(selRect.left, selRect.top);
			}
		}
		else
		{
			// remove all the layers
			for (BELayer layer : getTargetLayers())
			{
				doc.layersHistory.removeLayer(layer);
			}
		}
	}
}
