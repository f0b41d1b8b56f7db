/*
 * Either fits the canvas to the union of all layer bounds, when no target layers are set, or trims
 * transparent borders off each target layer, and then reports the outcome in a message. In the
 * global case, with the optional fit flag set, every layer is trimmed first. The union is then
 * measured, all layers are shifted so its top-left corner becomes the origin, and the document is
 * resized. If the union already equals the canvas, nothing changes, and a dialog instead offers to
 * run a new AutocropCommand with the flag set.
 */
package com.zalvotec.BitmapEditor.commands;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class AutocropCommand extends AbstractCommand
{
	public static final String NAME = "autocrop";
	
	
	protected boolean pAutocropAndFit = false;
	
	public AutocropCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);

		// The fit flag is optional and defaults to false.
		if (params.length >= 1) pAutocropAndFit = (boolean) params[0];
	}



	@Override
	public void execute(boolean preview, Object... params) throws IOException
	{
		if (applyGlobally())	// global command will apply to whole canvas
		{
			if (pAutocropAndFit)
			{
				_autocropLayers(getTargetLayers());
			}
			int x1 = Integer.MAX_VALUE
				, y1 = Integer.MAX_VALUE;
			int x2 = Integer.MIN_VALUE
				, y2 = Integer.MIN_VALUE;
			
			// Layers are fetched again here so the bounds reflect any trimming done just above.
			for (BELayer l : getTargetLayers())
			{
				x1 = Math.min(x1, l.getX());
				y1 = Math.min(y1, l.getY());
				int l_r = l.getRight();
				int l_b = l.getBottom();
				x2 = Math.max(x2, l_r);
				y2 = Math.max(y2, l_b);
			}
			if (x1 > x2) return;	// no layers left, so there are no bounds to fit the canvas to
			// getRight() and getBottom() are one past the last pixel: x1=0 and x2=100 give w=100.
			int w = x2 - x1
				, h = y2 - y1;
			
			D.e("lt="+x1+"x"+y1);
			D.e("rb="+x2+"x"+y2);
			D.e("wh="+w+"x"+h);
			D.e("doc.wh="+doc.getWidth()+"x"+doc.getHeight());

			
			if (
				x1 == 0
				&& y1 == 0
				&& w == doc.getWidth()
				&& h == doc.getHeight()
			)
			{
				new AlertDialog.Builder(doc.frag.activity)
					.setTitle(t(R.string.autofit_layers_autocrop_dialog_title))
					.setMessage(t(R.string.autofit_layers_autocrop_dialog_message))
					.setPositiveButton(
						t(R.string.Ok)
						, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								doc.executeCommand(new AutocropCommand(doc, true));
								dialog.dismiss();
							}
						})
					.setNegativeButton(
						doc.frag.t(R.string.Cancel)
						, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
					.show();
				
			}
			else
			{
				for (BELayer l : getTargetLayers())
				{
					// Shifting every layer by the union's top-left keeps the layers in place
					// relative to each other: with x1 = 20, a layer at x = 35 moves to x = 15.
					l.setX(l.getX() - x1);
					l.setY(l.getY() - y1);
				}
				doc.setSize(w, h);
				
				if (pAutocropAndFit)
					doc.frag.msg(t(R.string.autofit_layers_cropped_and_fitted_dialog_message));
				else
					doc.frag.msg(t(R.string.autofit_layers_fitted_dialog_message));
			}
		}
		else
		{
			// if not applied to canvas, remove empty (transparent) pixels on each layer
			
			_autocropLayers(getTargetLayers());
			doc.frag.msg(t(R.string.autofit_layers_cropped_dialog_message));
		}
	}
	
	
	protected String t(int resource)
	{
		return doc.frag.t(resource);
	}
	
	protected void _autocropLayers(Iterable<BELayer> layers) throws IOException
	{
		for (BELayer l : layers)
		{
			BufferedImage bmp = l.getBitmap();
			Rect bounds = bmp.getAutocropBounds();
			// A layer whose autocrop bounds have no width or no height is deleted rather than
			// cropped.
			if (bounds.width() == 0 || bounds.height() == 0)
			{
				doc.worker.deleteLayer(l);
				continue;
			}
			if (bounds.width() >= l.getWidth() && bounds.height() >= l.getHeight()) continue;		// layer is not in need of cropping
			
			BufferedImage newBmp = bmp.getRectangleImage(bounds);
			
			l.setBitmap(newBmp);
			// The kept pixels start at the new bitmap's origin, so the layer moves by the bounds'
			// offset to keep them at the same canvas position: x = 10 with bounds.left = 4 becomes
			// 14.
			l.setX(l.getX() + bounds.left);
			l.setY(l.getY() + bounds.top);
		}
	}
}
