/*
 * Sets position, alpha and overlay on each target layer from optional constructor params, where
 * null or missing means leave unchanged. A fifth param switches x and y from absolute values to
 * offsets added to the layer's current position.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.utils.BEA;

public class LayerPropertiesCommand extends AbstractCommand
{
	public static final String NAME = "layer_properties";

	// edited

	protected Integer pX = null;
	/**
	 * Each field stays null unless its param is present and non-null, and execute only touches
	 * properties whose field is set.
	 */
	protected Integer pY = null;
	protected Float pAlpha = null;
	protected Integer pOverlay = null;

	// params

	protected Boolean pRelativeTranslation = null;

	// execute //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public LayerPropertiesCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);

		// the preview is rendered at draft quality
		previewRefreshType = BELayer.RenderType.DRAFT;

		// A float[] first param is only reported as a debug event and is not used as the X value.
		if (params != null && params.length > 0 && params[0] instanceof float[])
			BEA.sendDebugEvent("LayerPropertiesCommand() called with float[]", "doc.__setToolTrace=" + doc.__setToolTrace);

		// command fields are OPTIONAL
		else if (params.length > 0 && params[0] != null)
			pX = (Integer) params[0];
		// The later params are read whatever happened to the first one, so y, alpha, overlay and
		// the relative flag still apply when params[0] was a float[].
		if (params.length > 1 && params[1] != null)
			pY = (Integer) params[1];
		if (params.length > 2 && params[2] != null)
			pAlpha = (Float) params[2];
		if (params.length > 3 && params[3] != null)
			pOverlay = (Integer) params[3];
		if (params.length > 4 && params[4] != null)
			pRelativeTranslation = (Boolean) params[4];
	}

	@Override
	public void execute(boolean useBuffer, Object... params)
	{
		// A missing relative flag counts as false, so x and y are absolute by default.
		boolean relativeTranslation = pRelativeTranslation != null && pRelativeTranslation == true;

		for (BELayer layer : getTargetLayers())
		{
			// Example: with a layer at x 10 and pX 5, relative mode gives 15 and absolute mode
			// gives 5.
			if (pX != null)
				layer.setX(relativeTranslation ? layer.getX() + pX : pX);
			if (pY != null)
				layer.setY(relativeTranslation ? layer.getY() + pY : pY);
			if (pAlpha != null)
				layer.setAlpha(pAlpha);
			if (pOverlay != null)
				layer.setOverlay(pOverlay);
		}
	}

}
