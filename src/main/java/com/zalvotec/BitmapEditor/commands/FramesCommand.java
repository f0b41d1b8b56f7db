/*
 * Loads a frame image named by the first execute parameter, stretches it to the document's size
 * and adds it as a new layer at the canvas origin. The name is turned into a resource through the
 * document's fragment, decoded, wrapped in a BufferedImage, scaled, and then handed to the worker.
 */
package com.zalvotec.BitmapEditor.commands;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class FramesCommand extends AbstractCommand
{
	// load frame ///////////////////////////////////////////////////////////////////////////

	public static final String NAME = "frame";

	public FramesCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
	}

	/**
	 * The frame name comes from the params passed to execute, not the constructor's, and must be a
	 * String or an IllegalArgumentException is thrown.
	 */
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException
	{
		D.i("()");

		// validate ////////////

		if (!(params[0] instanceof String))
			throw new IllegalArgumentException("String expected but was " + params[0].getClass());

		// load ///////////////

		String frame = (String) params[0];
		D.w("frame=" + frame);
		LogBitmap bmp = LogBitmapFactory.decodeResource(doc.frag.getResources(), doc.frag.bigFrameR(frame));
		BufferedImage bi = new BufferedImage(bmp, doc.worker);

		// scale ////////////////

		BufferedImage scaledBi = bi.scaleForced(doc.getWidth(), doc.getHeight());
		// The unscaled image is recycled once scaleForced has produced its own copy, so only
		// scaledBi is used from here on.
		bi.recycle();

		// save //////////////////

		doc.worker.addLayer(scaledBi, false, 0, 0);
	}

}
