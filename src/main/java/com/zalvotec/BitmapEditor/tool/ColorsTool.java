/*
 * Holds a brightness, contrast and saturation triple and previews it: setColors stores the three
 * values and asks for a fast refresh, and draw wraps them in a ColorsCommand passed as a fast
 * preview before drawing every layer.
 */
package com.zalvotec.BitmapEditor.tool;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;

import java.io.IOException;

/**
 * Temporarily modifies Brightness/Contrast/Saturation
 */
public class ColorsTool extends Tool {
	
	private float bri, con, sat;
	
	protected ColorsTool() {
		super(null);
	}
	
	public void setColors(BEDocument doc, float newBri, float newCon, float newSat) {
		bri = newBri;
		con = newCon;
		sat = newSat;
		doc.refreshFast();
	}
	
	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		// preview colors on all the layers
		args.fastPreview(new ColorsCommand(doc, bri, con, sat));
		args.draw(doc.getLayers());
	}
	
}
