/*
 * Turns a bitmap into layer pixels. The bitmap is kept in a MemoryBitmapLoadable, and each apply
 * builds a fresh ImageLayer from it at (x, y). An empty target list, recorded when no layer is
 * given, means add the pixels as a new layer. Otherwise the target is replaced in place by that
 * image layer. The command's label comes from the caller's string resource.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;

/**
 * Gives a layer new pixels (e.g. painted by a tool): it is replaced by an image layer of them, with
 * its id, visibility, opacity and blend mode. Without a layer the pixels are added as a new layer.
 */
public class PixelsCommand extends Command<Command.Log> {
	private static final long serialVersionUID = 2874410932616013541L;

	@Nullable
	private final Layer layer;
	@NonNull
	private final MemoryBitmapLoadable pixels;
	private final int x, y;
	@StringRes
	private final int descriptionRes;

	/** @param x, y canvas location of the pixels */
	public PixelsCommand(@Nullable Layer layer, @NonNull Bitmap pixels, int x, int y, @StringRes int descriptionRes) {
		this.layer = layer;
		// The command holds the pixels through the loadable, so each apply can create its layer
		// from them.
		this.pixels = new MemoryBitmapLoadable(pixels);
		this.x = x;
		this.y = y;
		this.descriptionRes = descriptionRes;
	}

	@NonNull
	@Override
	public Log createLog(@NonNull Document doc, @NonNull Layer[] targetLayers) {
		// With no layer the log records no ids, and applyLog reads that as a request to add a new
		// layer.
		return new Log(layer != null ? new Layer[]{layer} : new Layer[0]);
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		ImageLayer painted = new ImageLayer(pixels);
		painted.setLocation(x, y);
		// Tests the recorded ids, not the resolved layers: if the given layer has since been
		// removed, getTargets returns none and nothing is added.
		if (log.targetIds.length == 0) {
			doc.addLayers(painted);
			log.newSelection = painted;
			return;
		}
		for (Layer old : log.getTargets(doc, false)) {
			// Only visible, opacity and blendMode carry over; any other state of the old layer is
			// left behind with it.
			Layer.State from = old.getState(), to = painted.getState();
			to.visible = from.visible;
			to.opacity = from.opacity;
			to.blendMode = from.blendMode;
			// Keeping the id lets Document.execute reselect the painted layer in place of the old
			// one.
			painted.setId(old.getId());
			doc.replaceLayer(old, painted);
			log.newSelection = painted;
		}
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(descriptionRes);
	}
}
