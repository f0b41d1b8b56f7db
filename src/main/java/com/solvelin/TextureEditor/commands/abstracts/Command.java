/*
 * The base of every undoable edit. Document.execute calls createLog with the selection, then
 * applyLog, then records a history step. The Log stores target ids rather than layer references.
 * Targets are therefore resolved against the current list on each apply, and a layer replaced by
 * another with the same id still matches. Subclasses override createLog to choose targets
 * themselves, and return true from requiresGLContext when they draw.
 */
package com.solvelin.TextureEditor.commands.abstracts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.tengine.gl.GLThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A change of a document, run by Document.execute: createLog records what it applies to (the
 * target layers, by id), applyLog changes the document. A command changes a layer's pixels only
 * in a writable copy (_makeWritableRasterizedLayer), so the history keeps the old ones.
 */
public abstract class Command<LOG extends Command.Log> implements Serializable {
	private static final long serialVersionUID = 6332700380652910396L;

	/** @param targetLayers the selected layer, or none for the whole canvas */
	@SuppressWarnings("unchecked")
	@NonNull
	public LOG createLog(@NonNull Document doc, @NonNull Layer[] targetLayers) {
		// The cast only holds when LOG is Command.Log itself; a subclass with its own Log type
		// must override this.
		return (LOG) new Log(targetLayers);
	}

	public abstract void applyLog(@NonNull Document doc, @NonNull LOG log);

	@NonNull
	public abstract String getDescription();

	/** True if applyLog draws with GL: it then runs in the document's worker */
	public boolean requiresGLContext() {
		return false;
	}

	@NonNull
	protected static String getString(@StringRes int resId, Object... args) {
		return TEApplication.getApp().getString(resId, args);
	}

	/** Ids for count new layers */
	@NonNull
	protected static int[] _generateLayerIds(int count) {
		// count 0 gives an empty array; otherwise the ids are successive values taken from the
		// shared Layer.nextId counter.
		int[] ids = new int[count];
		for (int i = 0; i < count; i++)
			ids[i] = Layer.nextId.getAndIncrement();
		return ids;
	}

	/** Replaces layer in doc with an image layer of its pixels and id, whose texture may be drawn into */
	@GLThread
	@NonNull
	protected static ImageLayer _makeWritableRasterizedLayer(@NonNull Document doc, @NonNull Layer layer) {
		ImageLayer writable = layer.rasterize();
		// Keeping the id lets logs, history and selection that name the old layer find the
		// writable one.
		writable.setId(layer.getId());
		doc.replaceLayer(layer, writable);
		return writable;
	}

	public static class Log implements Serializable {
		private static final long serialVersionUID = 7444039777642348411L;

		/**
		 * Ids rather than references, so the log keeps no layer objects alive and still matches
		 * layers replaced under the same id.
		 */
		@NonNull
		public final int[] targetIds;
		/** Selected after the command, if set */
		@Nullable
		public Layer newSelection;

		public Log(@NonNull Layer[] targetLayers) {
			targetIds = new int[targetLayers.length];
			for (int i = 0; i < targetLayers.length; i++)
				targetIds[i] = targetLayers[i].getId();
		}

		/** The target layers still in doc; with no targets and allIfEmpty, all of its layers */
		@NonNull
		public Layer[] getTargets(@NonNull Document doc, boolean allIfEmpty) {
			List<Layer> layers = doc.getLayers();
			// Only callers passing true, such as RasterizeCommand, turn an empty selection into
			// every layer.
			if (targetIds.length == 0 && allIfEmpty)
				return layers.toArray(new Layer[0]);
			List<Layer> targets = new ArrayList<>();
			// Keeps the order of targetIds; ids with no layer in doc are dropped, and every layer
			// sharing an id is included.
			for (int id : targetIds)
				for (Layer l : layers)
					if (l.getId() == id)
						targets.add(l);
			return targets.toArray(new Layer[0]);
		}
	}
}
