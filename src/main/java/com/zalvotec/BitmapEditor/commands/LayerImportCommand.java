/*
 * Imports an image file as a layer by passing the stored path, flags and name to the worker's
 * asynchronous loader. When loading finishes, the success flag is handed to the stored action on
 * the main thread. execute returns as soon as the load has been started, not when it ends.
 */
package com.zalvotec.BitmapEditor.commands;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.utils.BEAction;

import java.io.IOException;

public class LayerImportCommand extends AbstractCommand
{
	public static final String NAME = "layer_import";

	/**
	 * All five values come from the constructor params in fixed order: path, new-image flag,
	 * stretch flag, layer name, then the completion action.
	 */
	protected String pFilepath;
	protected boolean pNewImage, pStretchToCanvas;
	protected String pLayerName;
	protected BEAction pFunc;

	// construct //////////////////////////////////////////////////////////////////////////////////

	public LayerImportCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);

		// save a copy of the params
		pFilepath = (String) params[0];
		pNewImage = (boolean) params[1];
		pStretchToCanvas = (boolean) params[2];
		pLayerName = (String) params[3];
		pFunc = (BEAction) params[4];
	}

	// execute //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		// The work runs asynchronously, so the layer may not exist yet when execute returns.
		doc.worker.addLayerFromFileAsync(pFilepath, pNewImage, pStretchToCanvas, pLayerName, new Runnable1<Boolean>()
		{
			@Override
			public void run(final Boolean success)
			{
				// The callback may run off the main thread, so the action is posted back to it
				// together with the success flag.
				doc.runOnMainThread(pFunc, success);
			}
		});
	}

}
