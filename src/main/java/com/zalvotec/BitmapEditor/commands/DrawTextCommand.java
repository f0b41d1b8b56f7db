/*
 * Renders a block of styled, optionally shadowed text into a bitmap and places it on a layer;
 * preview runs do nothing. The bitmap is the selection's size plus the shadow padding from
 * getTextExtendedPadding, and the text is laid out in the unpadded area inside it. Text layers
 * among the targets receive the bitmap; otherwise a new layer is added. The chosen layer is moved
 * so the text area lands on the selection, and it gets a TextProp recording the settings.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.F;
import com.zalvotec.BitmapEditor.TextProp;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;

public class DrawTextCommand extends AbstractCommand
{
	public static final String NAME = "text";
	
	
	protected Rect pSelection;
	protected String pText;
	
	protected String pFontName;
	protected int pColor; 
	protected float pSize;
	protected boolean pBold;
	protected boolean pItalic;
	protected boolean pStrikethru;
	protected boolean pUnderline;
  protected int pAlignment;
  protected boolean pAutofit;
  protected float pLineSpacing;
	
  protected boolean pShadowCast;
	protected float pShadowRadius;
  protected float pShadowOffsetX;
	protected float pShadowOffsetY;
	protected int pShadowColor;
	
	
	public DrawTextCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		
		pSelection = (Rect) params[0];
		pText = (String) params[1];
		pFontName = (String) params[2];
		pColor = (int) params[3];
		pSize = (float) params[4];
		pBold = (boolean) params[5];
		pItalic = (boolean) params[6];
		// Parameters 0 to 6 are required. The rest are optional and default to no strike-through
		// or underline, alignment 3, no autofit, line spacing 1 and no shadow.
		pStrikethru = params.length > 7 ? (boolean) params[7] : false; 
		pUnderline = params.length > 8 ? (boolean) params[8] : false; 
  	pAlignment = params.length > 9 ? (int) params[9] : 3;
  	pAutofit = params.length > 10 ? (boolean) params[10] : false;
  	pLineSpacing = params.length > 11 ? (float) params[11] : 1f;
  	
  	pShadowCast = params.length > 12 ? (boolean) params[12] : false;
  	pShadowRadius = params.length > 13 ? (float) params[13] : 0f;
  	pShadowOffsetX = params.length > 14 ? (float) params[14] : 0f;
  	pShadowOffsetY = params.length > 15 ? (float) params[15] : 0f;
  	pShadowColor = params.length > 16 ? (int) params[16] : 0;
	}
	
	
	
	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		if (!preview)
		{
			Rect rect = Geom.sort(pSelection);

			Rect pad = getTextExtendedPadding(pSize, pShadowRadius, pShadowOffsetX, pShadowOffsetY);

			// the text bitmap has a padding around the text area
			LogBitmap bmp = LogBitmap.createBitmap(
				pad.left + rect.width() + pad.right
				, pad.top + rect.height() + pad.bottom
				, Bitmap.Config.ARGB_8888
	    );

			Rect lRect = new Rect(pad.left, pad.top, pad.left + rect.width(), pad.top + rect.height());

			// The renderer is passed the inverse of the autofit flag.
			doc.worker.drawMultilineText(
				null, bmp, lRect, pText, pFontName, pColor, pSize
				, pBold, pItalic, pStrikethru, pUnderline
				, pAlignment, !pAutofit, pLineSpacing
				, pShadowCast, pShadowRadius, pShadowOffsetX, pShadowOffsetY, pShadowColor
			);

			BufferedImage bi = new BufferedImage(bmp, doc.worker);

			BELayer workingLayer = null;

			if (!applyGlobally())
			{
				// Every text layer among the targets gets the same bitmap, but only the last one
				// found is moved and given the TextProp below.
				for (BELayer l : getTargetLayers())
				{
					if (!l.isTextLayer()) continue;
					workingLayer = l;
					workingLayer.setBitmap(bi);
				}
			}

			if (workingLayer != null)
			{
				// Subtracting the padding puts the bitmap's text area, not its corner, on the
				// selection.
				workingLayer.setX(rect.left - pad.left);
				workingLayer.setY(rect.top - pad.top);
			}
			else
			{
				workingLayer = doc.worker.addLayer(
					bi, false
					, rect.left - pad.left, rect.top - pad.top
					, F.shrink(pText,10)
				);
			}

			workingLayer.textProp = new TextProp(
				lRect, pText, pFontName, pColor, pSize, pBold, pItalic
				, pStrikethru, pUnderline, pAlignment, pAutofit, pLineSpacing
				, pShadowCast, pShadowRadius, pShadowOffsetX, pShadowOffsetY, pShadowColor
			);
		}
	}
	
	
	
	/**
	 * Shadow radius and offsets are in units of font size, and the returned Rect holds the four
	 * padding widths rather than coordinates. Each side is the shadow's reach past that side and
	 * is never negative. With size 20, radius 0.25, offsetX 0.5 and offsetY 0: left is max(-0.25,
	 * 0) = 0, right is 0.75 * 20 = 15, and top and bottom are 5 each.
	 */
	public static Rect getTextExtendedPadding(float fontSize, float shadowRadius, float shadowOffsetX, float shadowOffsetY)
	{
		int p_l = (int) Math.ceil(
				Math.max(-shadowOffsetX + shadowRadius, 0) * fontSize
			);
			int p_t = (int) Math.ceil(
				Math.max(-shadowOffsetY + shadowRadius, 0) * fontSize
			);
			int p_r = (int) Math.ceil(
				Math.max(shadowOffsetX + shadowRadius, 0) * fontSize
			);
			int p_b = (int) Math.ceil(
				Math.max(shadowOffsetY + shadowRadius, 0) * fontSize
			);
		return new Rect(p_l, p_t, p_r, p_b);
	}

	
}
