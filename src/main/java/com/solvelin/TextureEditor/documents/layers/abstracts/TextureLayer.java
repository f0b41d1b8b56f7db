/*
 * Layer whose size and content come from one TTexture held in its State, so width, height and
 * texture are all read through that shared state. State.duplicate gives either a shallow copy that
 * shares the texture or a deep copy whose texture is filled from a bitmap of the current pixels.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.tengine.textures.TTexture;

/** A layer showing a texture, which is auto-persisted and saved into IEF projects */
public abstract class TextureLayer extends Layer<TextureLayer.State> {
	private static final long serialVersionUID = 8613984908724574365L;

	protected TextureLayer(@NonNull State state) {
		super(state);
	}

	@NonNull
	public TTexture getTexture() {
		return state.texture;
	}

	@Override
	public int getWidth() {
		return state.texture.getWidth();
	}

	@Override
	public int getHeight() {
		return state.texture.getHeight();
	}

	public static class State extends Layer.State {
		private static final long serialVersionUID = -4006694468476314473L;

		/** Not drawn into once shown: a writable copy replaces it (Command._makeWritableRasterizedLayer) */
		@NonNull
		public TTexture texture;

		public State(@NonNull TTexture texture) {
			this.texture = texture;
		}

		@NonNull
		@Override
		public State duplicate(boolean deep, @Nullable TTexture reuse) {
			State s = (State) super.duplicate(deep, reuse);
			if (deep) {
				// through a bitmap, so the copy can be used in any context share
				s.texture = reuse != null ? reuse : new TTexture(texture.getWidth(), texture.getHeight(), true);
				s.texture.setBitmapLoader(new MemoryBitmapLoadable(texture.readPixels(false)));
			}
			return s;
		}

		@Override
		protected int _contentHash() {
			// The hash is based on identity, not on the pixels. Replacing the texture object
			// changes it, while drawing into the same texture leaves it as it was.
			return System.identityHashCode(texture);
		}
	}
}
