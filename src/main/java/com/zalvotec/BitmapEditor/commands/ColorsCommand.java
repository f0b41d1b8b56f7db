/*
 * Applies a brightness, contrast and saturation filter to each target layer. In preview it only
 * attaches the filter to the layer's fast rendering and leaves the pixels untouched; otherwise it
 * replaces the layer bitmap with a filtered copy.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.BriConSatFilter;

import java.io.IOException;

public class ColorsCommand
extends AbstractCommand
{
	public static final String NAME = "colors";
	
	
	protected float pBrightness;
	protected float pContrast;
	protected float pSaturation;

	public ColorsCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		
		pBrightness = (float) params[0];
		pContrast = (float) params[1];
		pSaturation = (float) params[2];
	}
	
	
	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		// Each parameter is added to 1, so a parameter of 0 gives a factor of 1 and -0.5 gives
		// 0.5.
		float bri = pBrightness + 1f;
		float con = pContrast + 1f;
		float sat = pSaturation + 1f;
		final BriConSatFilter bcsFilter = new BriConSatFilter(
			bri, con, sat
			, doc.worker
		);
		
		for (BELayer l : getTargetLayers())
		{
			if (preview)
			{
				BEPainter.FilterableRendering lc = doc.getLayerVisRendering(l, BELayer.RenderType.FAST);
				if (lc != null)
				{
					lc.setFilter(bcsFilter);
				}
			}
			else
			{
				l.setBitmap(bcsFilter.filter(l.getBitmap()));
			}
		}
	}
	

	
	
	
}
