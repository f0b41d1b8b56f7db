package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.filters.image.FlipFilter;

import java.io.IOException;

/**
 * pType 1 and 2 flip one axis, 3 flips both, and 4 and 5 swap width and height. params 1 and 2 are
 * an optional translation, read only when at least 3 params are given.
 */
public class FlipCommand extends AbstractCommand
{

	/////////////////////////////////////////////////////////////////////////////
	////////////////// FlipCommand ///////////////////////////
	/////////////////////////////////////////////////////////////////////////////

	public final static String NAME = "flip";

	protected int pType;
	protected Float pTranslateX = null;
	protected Float pTranslateY = null;

	public FlipCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);

		pType = (int) params[0];
		if (params.length >= 3)
		{
			pTranslateX = (float) params[1];
			pTranslateY = (float) params[2];
		}
	}

	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		boolean is90Rotation = pType == 4 || pType == 5;
		int canvasWidth = doc.getWidth();
		int canvasHeight = doc.getHeight();

		FlipFilter flipFilter = new FlipFilter(pType, doc.worker);
		for (BELayer layer : getTargetLayers())
		{
			// Captured before the filter runs, because types 4 and 5 change the layer size.
			int origLayerWidth = layer.getWidth();
			int origLayerHeight = layer.getHeight();
			int origLayerX = layer.getX();
			int origLayerY = layer.getY();

			// apply the filter
			if (preview)
				doc.getPainter().renderLayer(layer, doc.getPainter().getCanvasRectF(), new BEPainter.RenderOpts(BELayer.RenderType.FAST, false, false)).setFilter(flipFilter);
			else
				layer.applyFilter(flipFilter);

			// reposition on non directional rotations 
			if (applyGlobally())
			{
				if (pType == 4)
				{
					// Lx = canvasHeight - Ly - h
					// Ly = Lx
					layer.setX(canvasHeight - origLayerY - origLayerHeight);
					layer.setY(origLayerX);
				}
				else if (pType == 5)
				{
					// Lx = Ly
					// Ly = canvasWidth - Lx - w
					layer.setX(origLayerY);
					layer.setY(canvasWidth - origLayerX - origLayerWidth);
				}
				else
				{
					// horizontal
					if (pType == 1 || pType == 3)
						layer.setX(canvasWidth - layer.getRight());
					// vertical
					if (pType == 2 || pType == 3)
						layer.setY(canvasHeight - layer.getBottom());
				}
			}

			// rotate and rescale on center
			if (!applyGlobally())
			{
				// rotating rectangs on center but scaling on it's top-left corner, so the position need tobe recompensent for the difference in size
				if (is90Rotation)
				{
					// Shifting by half the size change keeps the center fixed: 200x100 becoming
					// 100x200 moves x by +50 and y by -50.
					float posShiftX = (layer.getWidth() - origLayerWidth) / 2f;
					float posShiftY = (layer.getHeight() - origLayerHeight) / 2f;
					layer.setX((int) (layer.getX() - posShiftX));
					layer.setY((int) (layer.getY() - posShiftY));
				}

				// field translation?
				if (pTranslateX != null)
					layer.setX(layer.getX() + (int) (float) pTranslateX);
				if (pTranslateY != null)
					layer.setY(layer.getY() + (int) (float) pTranslateY);
			}
		}

		// rescale canvas; a preview leaves it, as the layer states it restores do not hold its size
		if (applyGlobally() && is90Rotation && !preview)
			doc.setSize(canvasHeight, canvasWidth, true);
	}

}
