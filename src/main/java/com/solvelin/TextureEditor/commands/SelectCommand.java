/*
 * Applies a rectangular selection to a document's layers. CROP cuts the targeted layers to the
 * selection, and with no targets it also makes the selection the canvas. DELETE clears the
 * selected area, DUPLICATE copies it into new layers, and SEPARATE copies it and then clears it.
 * For the two copying types, createLog reserves new layer ids in the log, and applyLog reads the
 * copies' ids from there. The selection rect is transient and serialized by hand.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.SerializableHelper;
import com.solvelin.system.In;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGLH;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SelectCommand extends Command<SelectCommand.Log> {

	private static final long serialVersionUID = 6492489455291009551L;



	public enum Type {
		CROP, DELETE, SEPARATE, DUPLICATE
	}


	@NonNull
	private transient Rect selection;
	@NonNull
	protected final Type type;

	public SelectCommand(@NonNull @In Rect selection, @NonNull Type type) {
		this.selection = selection;
		this.type = type;
	}

	@Override
	public Log createLog(@NonNull Document doc, @NonNull Layer[] targetLayers) {
		// With no targets, ids are reserved for the document's full layer count, because applyLog
		// indexes copyLayerIds by loop position.
		Log log = new Log(targetLayers);
		if (_needsCopy())
			log.copyLayerIds = _generateLayerIds(
					targetLayers.length > 0 ? targetLayers.length : doc.getLayers().size());
		return log;
	}

	@Override
	public void applyLog(@NonNull Document doc, @NonNull Log log) {
		// Normalizes a reversed rect, so a drag from (50,50) to (10,10) becomes (10,10,50,50)
		// before any intersecting.
		selection.sort();
		Rect mainCanvasRect = doc.getCanvasRect();
		// Only a crop with no targets takes the selection as the new canvas, and the layer
		// locations set below are relative to whichever rect is chosen here.
		Rect newCanvasRect = (type == Type.CROP && log.targetIds.length == 0) ? selection : mainCanvasRect;
		if (newCanvasRect == null)
			throw new IllegalStateException("In crop mode, selection must intersect with canvas");

		Layer[] layers = log.getTargets(doc, true);
		for (int i = 0; i < layers.length; i++) {
			Layer layer = layers[i];
			Rect b = layer.getBounds();
			if (type == Type.CROP) {
				// With exactly one target the selection is used whole, not clipped to the layer's
				// bounds.
				Rect inter = log.targetIds.length == 1 ? selection : Geom.intersect(selection, b);
				if (inter != null && !inter.isEmpty()) {
					// A layer lying wholly inside the selection only moves. For example, bounds
					// (20,20,40,40) with selection and new canvas (10,10,50,50) give location
					// (10,10).
					if (inter.equals(b)) {
						// copy location only
						layer.setLocation(inter.left - newCanvasRect.left,
								inter.top - newCanvasRect.top);
					} else {
						// copy location+image
						Rect local = new Rect(inter);
						local.offset(-layer.getX(), -layer.getY());
						Layer newLayer = layer.rasterize(local);
						newLayer.setId(layer.getId());
						newLayer.setLocation(inter.left - newCanvasRect.left,
								inter.top - newCanvasRect.top);
						doc.replaceLayer(layer, newLayer);
					}
				} else {
					doc.removeLayers(layer);
				}
			} else {
				Rect inter = Geom.intersect(selection, b);
				if (inter != null && !inter.isEmpty()) {
					// create "copy"
					Rect i2 = new Rect(inter);
					i2.offset(-layer.getX(), -layer.getY());
					// In SEPARATE the copy is rasterized before the erase below, so it gets the
					// pixels that are then cleared from the source.
					if (_needsCopy()) {
						Layer newLayer = layer.rasterize(i2);
						newLayer.setId(log.copyLayerIds[i]);
						newLayer.setLocation(inter.left, inter.top);
						doc.addLayers(newLayer);
						log.newSelection = newLayer;
					}
					if (_needsErase()) {
						// clear the selected area of the layer's texture
						TFramebuffer.quickDrawTo(_makeWritableRasterizedLayer(doc, layer).getTexture(), 0, null,
								null, null, true, new Runnable() {
									@Override
									public void run() {
										TContext context = TEgl.context();
										// The scissor limits the clear to i2, and both scissor
										// settings are restored so that later drawing on this
										// context is not clipped.
										boolean oldScissor = context.setScissorTestEnabled(true);
										Rect oldRect = context.setScissor(i2);
										XGLH.clear(Color.TRANSPARENT);
										context.setScissor(oldRect);
										context.setScissorTestEnabled(oldScissor);
									}
								});
					}
				}
			}
		}
		doc.setCanvasBounds(newCanvasRect);
	}

	@NonNull
	@Override
	public String getDescription() {
		return getString(R.string.t_command_select, type, selection.toShortString());
	}

	/** make Rect serializable */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject must read the rect after the default fields, in this same order.
		out.defaultWriteObject();
		SerializableHelper.writeRect(out, selection);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		selection = SerializableHelper.readRect(in);
	}

	private boolean _needsCopy() {
		return type == Type.DUPLICATE || type == Type.SEPARATE;
	}

	private boolean _needsErase() {
		return type == Type.DELETE || type == Type.SEPARATE;
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}


	public static final class Log extends Command.Log {

		public static final long serialVersionUID = -8857184212183439591L;

		/**
		 * Null for CROP and DELETE.
		 */
		@Nullable
		int[] copyLayerIds;

		public Log(@NonNull Layer[] targetLayers) {
			super(targetLayers);
		}
	}


}
