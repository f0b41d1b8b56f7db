/*
 * Moves a single target layer one step or all the way along the document's layer list by removing
 * it and inserting it again. The end of the list is treated as the front: bringForward moves index
 * pos to pos+1 and bringToFront moves it to the last index.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.util.List;

public class LayerDepthCommand extends AbstractCommand
{
	public static final String NAME = "depth";

	// Types /////////

	public enum DepthChange
	{
		bringForward, sendToBack, bringToFront, sendBackward
	}

	// execute //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public LayerDepthCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		validate(params);
	}

	/**
	 * Runs both in the constructor and in execute, because execute reads the DepthChange from its
	 * own params.
	 */
	private void validate(Object[] params)
	{
		if (!(params[0] instanceof DepthChange))
			throw new IllegalArgumentException("DepthChange expected but was " + (params[0] == null ? "null" : params[0].getClass()));
	}

	@Override
	public void execute(boolean preview, Object... params)
	{
		validate(params);
		// With no target ids the command leaves the order unchanged.
		if (targetLayerIds != null)
		{
			if (targetLayerIds.size() != 1)
				throw new UnsupportedOperationException("Depth command only supports single layer change for now.");

			List<BELayer> layers = doc.getLayers();// should be pointer list

			BELayer layer = getTargetLayers().get(0);
			int pos = layers.indexOf(layer);

			DepthChange change = (DepthChange) params[0];

			if (change == DepthChange.bringForward)
			{
				// A layer already at the last index is left in place. Example with 4 layers and
				// pos 1: after removal the list has 3, and inserting at 2 puts the layer at index
				// 2.
				if (pos < layers.size() - 1)
				{
					layers.remove(pos);
					layers.add(pos + 1, layer);
				}
			}
			else if (change == DepthChange.bringToFront)
			{
				if (pos < layers.size() - 1)
				{
					layers.remove(pos);
					// Size is read after the removal, so the layer ends up at the last index.
					layers.add(layers.size(), layer);
				}
			}
			else if (change == DepthChange.sendBackward)
			{
				// A layer already at index 0 cannot move further back.
				if (pos > 0)
				{
					layers.remove(pos);
					layers.add(pos - 1, layer);
				}
			}
			else if (change == DepthChange.sendToBack)
				if (pos > 0)
				{
					layers.remove(pos);
					layers.add(0, layer);
				}
		}
	}
}
