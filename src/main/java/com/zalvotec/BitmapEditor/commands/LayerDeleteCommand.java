/*
 * Removes the command's target layers from the document through its layers history, passing any
 * IOException to the document's error handler.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;

import java.io.IOException;

public class LayerDeleteCommand extends AbstractCommand
{
	public static final String NAME = "layer_delete";

	// execute //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public LayerDeleteCommand(BEDocument doc)
	{
		super(doc, NAME, (Object[]) null);
	}

	@Override
	public void execute(boolean useBuffer, Object... params)
	{
		try
		{
			doc.layersHistory.removeLayers(getTargetLayers());
		}
		catch (IOException e)
		{
			// The error is handed to the document rather than thrown, so callers of execute never
			// see it.
			doc.handleProcessError(e);
		}
	}
}
