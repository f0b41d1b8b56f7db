/*
 * Adds a copy of a given layer to the document through its layers history, and keeps the copy in
 * lastExecutionInfo so callers can reach it after execute.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;

import java.io.IOException;

public class LayerPasteCommand extends AbstractCommand
{
	// vars

	public static final String NAME = "layer_paste";
	/**
	 * Replaced on every execute, so it only holds the result of the latest run.
	 */
	public ExecutionInfo lastExecutionInfo;
	protected BELayer pLayer;

	// construct

	public LayerPasteCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
		pLayer = (BELayer) params[0];
	}

	// execute

	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException
	{
		// init
		lastExecutionInfo = new ExecutionInfo();

		// clone layer form pLayer
		BELayer newLayer = pLayer.cloneLayer(false);

		// add it to doc
		doc.layersHistory.addLayer(newLayer);
		// Assigned after addLayer returns, so a failing add leaves newLayer null.
		lastExecutionInfo.newLayer = newLayer;
	}

	/////////////////////////////////////////////////////////////////////////////
	////////////////// ExecutionInfo //////////////////
	/////////////////////////////////////////////////////////////////////////////

	public class ExecutionInfo
	{
		public BELayer newLayer;
	}

}
