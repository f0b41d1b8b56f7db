/*
 * A texture-backed layer. The public constructors chain from Bitmap to MemoryBitmapLoadable to
 * TTexture to State, so every path ends with a texture in the state. Drawing paints that texture
 * over the layer's bounds, and duplicate copies the state, deep or not, plus the filters.
 */
package com.solvelin.TextureEditor.documents.layers;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

/** A bitmap layer */
public class ImageLayer extends TextureLayer {
	private static final long serialVersionUID = 8159721720981884611L;

	public ImageLayer(@NonNull Bitmap bitmap) {
		this(new MemoryBitmapLoadable(bitmap));
	}

	public ImageLayer(@NonNull MemoryBitmapLoadable bitmap) {
		this(_newTexture(bitmap));
	}

	public ImageLayer(@NonNull TTexture texture) {
		this(new State(texture));
	}

	private ImageLayer(@NonNull State state) {
		super(state);
	}

	public void setTexture(@NonNull TTexture texture) {
		// Replaces the field only in this layer's current state object; states held by history
		// steps are separate duplicates and keep their texture.
		state.texture = texture;
	}

	@GLThread
	@Override
	protected void _drawFiltered(@Nullable TRenderer r) {
		RectF bounds = new RectF(getBounds());
		Painter.drawTexture(state.texture, bounds, bounds, 1, r);
	}

	@NonNull
	@Override
	public ImageLayer duplicate(boolean deep) {
		// A null reuse lets a deep duplicate make new textures for the copied pixels.
		return _copyFiltersTo(new ImageLayer(state.duplicate(deep, null)));
	}

	@NonNull
	private static TTexture _newTexture(@NonNull MemoryBitmapLoadable bitmap) {
		// The bitmap is loaded here only to read its size; the texture keeps the loadable as its
		// bitmap loader.
		Bitmap b = bitmap.loadBitmap();
		TTexture t = new TTexture(b.getWidth(), b.getHeight(), true);
		t.setBitmapLoader(bitmap);
		return t;
	}
}
