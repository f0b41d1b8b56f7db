/*
 * Base for layers that a tool edits again and that draw themselves with android.graphics. On each
 * GL draw it hashes the size and the state's content and compares the hash with the key of the
 * cached texture. When the key changes, or the texture belongs to another context share, it
 * redraws _drawOn into a new bitmap and wraps that in a new texture. Subclasses must put
 * everything that changes their drawing into _contentHash, or the stale texture is reused.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

/**
 * A layer a tool edits again (shape, text). Its content is drawn with android.graphics into a
 * texture, redrawn when the content or size changes.
 */
public abstract class EditableLayer<S extends Layer.State> extends Layer<S> {
	private static final long serialVersionUID = 8115473551463354246L;

	@Nullable
	private transient TTexture cache;
	/**
	 * The key of the texture in cache; both fields are transient, so a deserialized layer starts
	 * with no cache and rebuilds on its first draw.
	 */
	private transient int cacheKey;

	protected EditableLayer(@NonNull S state) {
		super(state);
	}

	/** Info of the tool that edits the layer */
	@NonNull
	public abstract Tool.Info<?> getEditToolInfo();

	/** Draws the content on a getWidth() x getHeight() canvas */
	protected abstract void _drawOn(@NonNull Canvas canvas);

	@GLThread
	@Override
	protected void _drawFiltered(@Nullable TRenderer r) {
		int w = getWidth(), h = getHeight();
		int key = OH.hash(new int[]{w, h, state._contentHash()});
		TContextShare share = TEgl.contextShare();
		TTexture t = cache;
		// A texture with a null share is kept; one tied to a share other than the current
		// context's is rebuilt.
		if (t == null || key != cacheKey || t.getShare() != null && t.getShare() != share) {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			_drawOn(new Canvas(bitmap));
			t = new TTexture(w, h, false);
			t.setBitmapLoader(new MemoryBitmapLoadable(bitmap));
			// Frees the old texture's local storage only when it belongs to the current share; one
			// from another share is just dropped.
			if (cache != null && cache.getShare() == share)
				cache.deleteLocalIfAny();
			cache = t;
			cacheKey = key;
		}
		RectF bounds = new RectF(getBounds());
		Painter.drawTexture(t, bounds, bounds, 1, r);
	}
}
