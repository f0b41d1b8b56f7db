/*
 * Draws a list of recorded stroke paths, taken from the first parameter, onto each target layer,
 * or onto a new document-sized layer when no targets are set. Each path is drawn on a small patch.
 * The path's bounds, widened by the stroke width, are clipped to the layer, those layer pixels are
 * copied into a temporary bitmap, the path is stroked there with round joins and caps, and the
 * patch is written back. Erasing paths use the CLEAR transfer mode, which clears the pixels under
 * the stroke instead of painting them.
 */
package com.zalvotec.BitmapEditor.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.PathProp;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawPathCommand extends AbstractCommand
{
	public static final String NAME = "pencil";
	
	
	public DrawPathCommand(BEDocument doc, Object... params)
	{
		super(doc, NAME, params);
	}
	
	
	@Override
	public void execute(boolean useBuffer, Object... params) throws IOException
	{
		if (!(params[0] instanceof ArrayList<?>))
			throw new IllegalArgumentException("ArrayList expected but was "+params[0].getClass());
		
		
		@SuppressWarnings("unchecked")
		ArrayList<PathProp> actions = (ArrayList<PathProp>) params[0];
		
		
		List<BELayer> selectedLayers = getTargetLayers();
		
		if (applyGlobally())
		{
			// create new layer
			BufferedImage bi = new BufferedImage(doc.getWidth(), doc.getHeight(), doc.worker);
			BELayer l = doc.worker.addLayer(bi, false);
			// If no layer could be added, nothing is drawn.
			if (l == null) return;
			selectedLayers = new ArrayList<BELayer>();
			selectedLayers.add(l);
		}
		
		
		for (BELayer l : selectedLayers)
		{
			BufferedImage layerBmp = l.getBitmap(true);

			for (PathProp pathProp : actions)
			{
				Path path = new Path(pathProp.path);
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setColor(pathProp.color);
				paint.setStrokeWidth(pathProp.strokeWidth);

				if (pathProp.erase)
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				else
					paint.setXfermode(null);
				paint.setAntiAlias(pathProp.smooth);
				
				RectF pathBounds = new RectF();
				path.computeBounds(pathBounds, true);
				
				// Widening by the full stroke width on every side covers the part of the stroke
				// that extends past the path: bounds (10,10)-(50,20) with width 4 become
				// (6,6)-(54,24).
				Rect cPathRect = Geom.roundFit(Geom.inset(pathBounds, -pathProp.strokeWidth, -pathProp.strokeWidth));
				
				// calculate path's rectangle within layer (if outside layer, don't draw)
				Rect cVisPathRect = Geom.intersect(cPathRect, l.getCanvasRect());
				Rect lRect = Geom.relative(cVisPathRect, l.getCanvasRect());
				
				// A path lying wholly outside the layer gives an empty rect and is skipped.
				if (Geom.area(lRect) <= 0) continue;

				
				// The path moves into the patch's own coordinates, whose origin is the top-left
				// corner of the visible rect.
				path.offset(-cVisPathRect.left, -cVisPathRect.top);
				
				int w = lRect.width();
				int h = lRect.height();
				
				int[] cropPixels = layerBmp.getRGB(lRect.left, lRect.top,
					w, h, null, 0, w);
				
				// The patch starts with the layer's current pixels so that strokes blend over them
				// and CLEAR has something to remove.
				LogBitmap bmp = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bmp.setPixels(cropPixels, 0, w, 0, 0, w, h);
				
				Canvas canvas = LogBitmap.createCanvas(bmp);
				
				canvas.drawPath(path, paint);
				
				BufferedImage bi = new BufferedImage(bmp, doc.worker);
				layerBmp.drawImageReplace(bi, lRect.left, lRect.top);

			}

			l.setBitmap(layerBmp);
		}

	}
}
