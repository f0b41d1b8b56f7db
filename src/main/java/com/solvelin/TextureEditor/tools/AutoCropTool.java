/*
 * Computes a crop rectangle and applies it with a CROP SelectCommand. Without a layer it takes the
 * union of all layers' bounds right away. With one it rasterizes the layer on a worker, scans the
 * pixels for any non-zero alpha, shifts that box into canvas coordinates and crops back on the UI
 * thread. onPrepare returns false on every path, and a toast reports whether anything was cropped.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.helper.AH;

/**
 * One-shot: crops the layer to its non-transparent pixels; without a layer, fits the canvas to
 * the layers' bounds.
 */
public class AutoCropTool extends Tool<Layer, Tool.Info<Layer>> {

	private static final long serialVersionUID = -4493317712630185446L;

	public static Info<Layer> getNewInfo() {
		return new Info<Layer>(R.string.Autocrop, R.drawable.ic_autocrop_black_24dp, "AutoCrop", "layer menu") {
			private static final long serialVersionUID = 3551693616839290736L;

			@NonNull
			@Override
			public Tool createTool(@Nullable Layer layer) {
				return new AutoCropTool(layer);
			}
		};
	}

	/**
	 * Null means the canvas is cropped rather than a layer.
	 */
	@Nullable
	private final Layer layer;

	public AutoCropTool(@Nullable Layer layer) {
		super(getNewInfo());
		this.layer = layer;
	}

	@Override
	public boolean onPrepare() {
		final Document doc = getDocument();
		if (layer == null) {
			Rect fit = null;
			for (Layer l : doc.getLayers())
				if (fit == null)
					fit = l.getBounds();
				else
					fit.union(l.getBounds());
			// No layers, or a union that already equals the canvas, leaves nothing to do.
			if (fit == null || fit.equals(doc.getCanvasRect()))
				TEApplication.getEditor().toast(R.string.t_Nothing_to_crop);
			else {
				_crop(doc, fit);
				TEApplication.getEditor().toast(R.string.autofit_layers_fitted_dialog_message);
			}
			return false;
		}
		final Layer target = layer;
		doc.runInWorkerAsync(new Runnable() {
			@Override
			public void run() {
				ImageLayer r = target.rasterize();
				Bitmap b = r.getTexture().readPixels(false);
				r.getTexture().deleteLocalIfAny();
				final Rect opaque = _getOpaqueBounds(b);
				// The scan gives bitmap coordinates. Offsetting by the raster's location makes
				// them canvas coordinates, comparable with the target's bounds.
				if (opaque != null)
					opaque.offset(r.getX(), r.getY());
				// A fully transparent layer (null) or one already tight only gets the toast.
				// Otherwise the command runs on the UI thread while the scan stayed on the worker.
				if (opaque == null || opaque.equals(target.getBounds()))
					TEApplication.getEditor().toast(R.string.t_Nothing_to_crop);
				else
					AH.runOnUI(new Runnable() {
						@Override
						public void run() {
							_crop(doc, opaque);
							TEApplication.getEditor().toast(R.string.autofit_layers_cropped_dialog_message);
						}
					});
			}
		});
		return false;
	}

	private void _crop(@NonNull Document doc, @NonNull Rect rect) {
		// the command works on the selection: the layer, or the whole canvas
		if (doc.getSelectedLayer() != layer)
			doc.setSelectedLayer(layer);
		executeUsync(new SelectCommand(rect, SelectCommand.Type.CROP));
	}

	/** The bounds of the pixels that are not fully transparent; null if there are none */
	@Nullable
	static Rect _getOpaqueBounds(@NonNull Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		int[] row = new int[w];
		Rect r = null;
		for (int y = 0; y < h; y++) {
			b.getPixels(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++)
				if (row[x] >>> 24 != 0) {
					// Example: visible pixels at (2,3) and (5,1) give Rect(2,1,6,4), with right
					// and bottom exclusive. A bitmap with no width or height returns null.
					if (r == null)
						r = new Rect(x, y, x + 1, y + 1);
					else
						r.union(x, y, x + 1, y + 1);
				}
		}
		return r;
	}
}
