/*
 * Merges the selected layer with the layer under it. Both are drawn, lower first, into a new
 * texture sized to the union of their bounds. The result becomes an image layer that replaces the
 * lower layer, keeps that layer's id, and becomes the selection, and the upper layer is removed.
 * Because it draws, requiresGLContext is always true.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

import java.util.List;

/**
 * Draws the selected layer and the one below it, as shown, into one image layer over both their
 * bounds; it takes the lower layer's place and id, and is selected
 */
public class MergeDownCommand extends Command<Command.Log> {
	private static final long serialVersionUID = 7029145823025357215L;

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		for (final Layer top : log.getTargets(doc, false)) {
			List<Layer> layers = doc.getLayers();
			int i = layers.indexOf(top);
			// Index 0, the bottom layer, has nothing under it, and -1 means the target isn't in
			// the list, so both are skipped.
			if (i < 1)
				continue;
			final Layer below = layers.get(i - 1);
			Rect bounds = below.getBounds();
			// Example: below at (0,0,10,10) and top at (5,5,20,15) union to (0,0,20,15), giving a
			// 20x15 texture.
			bounds.union(top.getBounds());
			TTexture t = new TTexture(bounds.width(), bounds.height(), true);
			// The bounds rect on the canvas maps onto the whole texture; drawing below first lets
			// top blend over it as it would on screen.
			Painter.drawTo(t, new RectF(bounds), new Rect(0, 0, bounds.width(), bounds.height()), new Runnable1<TRenderer>() {
				@Override
				public void run(TRenderer r) {
					below.draw(r);
					top.draw(r);
				}
			});
			ImageLayer merged = new ImageLayer(t);
			// Reusing the lower layer's id means selection and any other lookup by id find the
			// merged layer.
			merged.setId(below.getId());
			// Texture pixel (0, 0) matches the union's top-left corner, so the merged layer sits
			// where the pair was.
			merged.setLocation(bounds.left, bounds.top);
			doc.replaceLayer(below, merged);
			doc.removeLayers(top);
			log.newSelection = merged;
		}
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.Merge_layers);
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}
}
