/*
 * Reads the target's pixels on the document's worker once per create, passes them to the subclass
 * through _onBaseRead, then lets it show edited bitmaps in the target's place in the draw override
 * list and commit them as a PixelsCommand. A generation counter ties each read to the create that
 * started it, so a read that finishes after destroy or after a later create is dropped.
 */
package com.solvelin.TextureEditor.tools.abstracts;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.commands.PixelsCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.textures.TTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool that paints the target layer's pixels on the CPU: it reads them once (filters applied; a
 * blank canvas when there is no target), shows the painted copy in place of the target, and
 * applies it as a PixelsCommand.
 */
public abstract class PixelsLayerTool extends RasterizedLayerTool {

	private static final long serialVersionUID = 6512047792137415519L;

	/** The target's pixels, null until read */
	@Nullable
	protected transient Bitmap base;
	/** Canvas location of base */
	protected transient int baseX, baseY;
	@Nullable
	private transient ImageLayer preview;
	/** Changes on each create and destroy, so a pending read from an earlier run is dropped */
	private transient int readGeneration;

	public PixelsLayerTool(@NonNull Info<Layer> info, @Nullable Layer targetLayer) {
		super(info, targetLayer);
	}

	@Override
	public void onCreate(@NonNull CreateReason reason) {
		super.onCreate(reason);
		// Reset because destroy cleared the override list; a stale preview would not be found
		// there, and _showPreview must replace the target instead.
		preview = null;
		Document doc = getDocument();
		if (targetLayer == null) {
			// With no target the base is a blank canvas-sized bitmap, and _onBaseRead runs before
			// onCreate returns, unlike the path below.
			base = Bitmap.createBitmap(doc.getCanvasWidth(), doc.getCanvasHeight(), Bitmap.Config.ARGB_8888);
			_onBaseRead();
			return;
		}
		final Layer<?> target = targetLayer;
		// Captured so the UI callback can tell whether it still belongs to this run.
		final int gen = ++readGeneration;
		doc.runInWorkerAsync(new Runnable() {
			@Override
			public void run() {
				ImageLayer r = target.rasterize();
				final Bitmap b = r.getTexture().readPixels(false);
				r.getTexture().deleteLocalIfAny();
				// The position comes from the rasterized layer, so base covers that layer's rect.
				final int x = r.getX(), y = r.getY();
				AH.runOnUI(new Runnable() {
					@Override
					public void run() {
						if (gen != readGeneration)
							return;
						baseX = x;
						baseY = y;
						base = b;
						_onBaseRead();
					}
				});
			}
		});
	}

	@Override
	public void onDestroy(@NonNull DestroyReason reason) {
		// Bumped first, so a read still in flight finds a stale generation and is ignored.
		readGeneration++;
		getDocument().setDrawOverrideLayers(null);
		super.onDestroy(reason);
		requestRender();
	}

	/** Called on the UI thread once base is set */
	protected abstract void _onBaseRead();

	/** Shows pixels (over base's rect) in place of the target, or over the layers */
	protected void _showPreview(@NonNull Bitmap pixels) {
		ImageLayer p = new ImageLayer(pixels);
		p.setLocation(baseX, baseY);
		if (targetLayer != null) {
			// The preview takes the target's visibility and opacity so it looks like the layer it
			// covers.
			p.getState().visible = targetLayer.getVisible();
			p.getState().opacity = targetLayer.getState().opacity;
		}
		// a new list, as the GL thread may be drawing the old one
		List<TDrawable> list = new ArrayList<>(drawOverrideLayers);
		// Replaces the previous preview if there is one, otherwise the target; when neither is in
		// the list, as with no target, the preview is added on top.
		int i = list.indexOf(preview != null ? preview : targetLayer);
		if (i >= 0)
			list.set(i, p);
		else
			list.add(p);
		drawOverrideLayers = list;
		getDocument().setDrawOverrideLayers(list);
		// The old preview's texture is released on the worker after the new list is set.
		if (preview != null) {
			final TTexture old = preview.getTexture();
			getDocument().runInWorkerAsync(new Runnable() {
				@Override
				public void run() {
					old.deleteLocalIfAny();
				}
			});
		}
		preview = p;
		requestRender();
	}

	/** Gives the target the pixels (over base's rect), or adds them as a new layer */
	protected void _applyPixels(@NonNull Bitmap pixels, @StringRes int descriptionRes) {
		executeUsync(new PixelsCommand(targetLayer, pixels, baseX, baseY, descriptionRes));
	}
}
