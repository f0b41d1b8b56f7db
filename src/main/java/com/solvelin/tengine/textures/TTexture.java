/*
 * Wraps one GL texture that can move between context shares and outlive its context by keeping its
 * pixels in a file. getGLName is the entry point: it checks that the texture can be used in the
 * current share and otherwise calls _create. _create first deletes that share's orphaned names,
 * then uploads the loader's pixels, else the persisted ones, else leaves the storage
 * uninitialised. autoPersist reads the pixels back on the document's worker and writes them
 * through BitmapLoaderPersistable; onModified and setBitmapLoader clear the persisted flag. Names
 * freed from another share wait as orphans until that share next creates a texture.
 */
package com.solvelin.tengine.textures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.exceptions.XGLException;
import com.solvelin.tengine.gl.GLThread;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.renderer.TRenderer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * An RGBA texture (premultiplied) of a fixed size. Its GL storage is created on first use in the
 * current context's share, from its bitmap loader or its persisted pixels if it has them.
 * Serializable: the pixels themselves are kept in the persist file (see autoPersist).
 */
public class TTexture implements TTextureSection {
	private static final long serialVersionUID = -7384260528119573641L;

	/** Textures that hold GL storage; synchronize on the list */
	public static final List<WeakReference<TTexture>> allTexturesRefs = new ArrayList<>();
	/** Run when GL storage is created or freed */
	@Nullable public static Runnable onVRAMInfoChanged;
	/** GL names of collected textures, deleted when their share next creates a texture */
	private static final WeakHashMap<TContextShare, List<Integer>> orphans = new WeakHashMap<>();

	public enum Interpolation {
		LINEAR(GLES20.GL_LINEAR), NEAREST(GLES20.GL_NEAREST);

		final int glFilter;

		Interpolation(int glFilter) {
			this.glFilter = glFilter;
		}
	}

	/** Source of a texture's initial pixels */
	public interface BitmapLoadable extends Serializable {
		@NonNull Bitmap loadBitmap() throws IOException;
	}

	private final int width, height;
	private final boolean readOnly;
	/**
	 * Random per instance, fixed at construction and kept by serialization, so a restored texture
	 * finds its own file.
	 */
	@NonNull private final String persistFileName = "T" + UUID.randomUUID() + ".obj";
	@NonNull private final BitmapLoaderPersistable persistable = new BitmapLoaderPersistable();
	@Nullable private BitmapLoadable bitmapLoader;
	@Nullable private String name;
	/** persisted: the persist file holds the current pixels (once persisting ends) */
	private boolean persisted, deleted, clampToEdge = true;
	@NonNull private Interpolation minFilter = Interpolation.LINEAR, magFilter = Interpolation.LINEAR;

	/**
	 * 0 means no GL storage yet; transient, so a deserialized texture recreates its storage on
	 * first use.
	 */
	private transient int glName;
	@Nullable private transient TContextShare share;
	/**
	 * Set by setProperties; bindTo applies the change at the next bind, because GL parameters act
	 * on the bound texture.
	 */
	private transient boolean propertiesChanged;
	/** The persist file is still being written: its pixels cannot be loaded yet */
	private transient volatile boolean persisting;

	/** @param readOnly held by a document layer: persisted with it and never recycled by a pool */
	public TTexture(int width, int height, boolean readOnly) {
		this.width = width;
		this.height = height;
		this.readOnly = readOnly;
	}

	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	public boolean isReadOnly() { return readOnly; }
	@Nullable public TContextShare getShare() { return share; }
	public void setName(@Nullable String name) { this.name = name; }
	@NonNull public String getPersistFileName() { return persistFileName; }
	@NonNull public BitmapLoaderPersistable getBitmapLoaderPersistable() { return persistable; }

	/** Pixels to start from, used when the GL storage is (re)created until the texture is drawn into */
	public void setBitmapLoader(@Nullable BitmapLoadable bitmapLoader) {
		this.bitmapLoader = bitmapLoader;
		// New loader pixels make the persist file out of date.
		persisted = false;
	}

	/** False once deleted, or when its pixels went with their context and were never persisted */
	public boolean isValid() {
		// A dead share is fine when the pixels can come back from the file or the loader; a dead
		// share with no file and no loader leaves the texture invalid.
		return !deleted && (share == null || share.isAlive() || persisted || bitmapLoader != null);
	}

	/** Sampling: filters when minified and magnified, and clamp to edge (or repeat) */
	public void setProperties(@NonNull Interpolation min, @NonNull Interpolation mag, boolean clampToEdge) {
		minFilter = min;
		magFilter = mag;
		this.clampToEdge = clampToEdge;
		propertiesChanged = true;
	}

	/** The GL texture, created in the current context's share if needed */
	@GLThread
	public int getGLName() {
		if (deleted)
			throw new IllegalStateException("Deleted texture used: " + this);
		TContextShare current = TEgl.contextShare();
		// The texture has storage, but in a different share from the current one.
		if (glName != 0 && share != current) {
			// Throws only when the old storage is alive and holds the only copy of the pixels: not
			// fully persisted (or still being written) and no loader.
			if (share != null && share.isAlive() && (!persisted || persisting) && bitmapLoader == null)
				throw new IllegalStateException("Texture used outside of its context share: " + this);
			glName = 0; // the storage went with its share, or stays there: reloaded in this one
		}
		if (glName == 0)
			_create(current);
		return glName;
	}

	/** Binds the texture for sampling on the texture unit */
	@GLThread
	public void bindTo(int unit) {
		// getGLName may create the texture and bind it on whatever unit is active, so the unit is
		// chosen afterwards and the explicit bind lands on it.
		int n = getGLName();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, n);
		// _applyProperties acts on the bound texture, so it must follow the bind.
		if (propertiesChanged)
			_applyProperties();
	}

	/** Draws into the texture, limited to textureRect (whole texture if null), in a compatible context */
	@GLThread
	public void drawCalls(@Nullable Rect textureRect, @Nullable TContext.BlendMode blendMode, @NonNull Runnable drawCalls) {
		TFramebuffer.quickDrawTo(this, 0, textureRect, null, blendMode, true, drawCalls);
	}

	@GLThread
	@Override public void drawCalls(@NonNull Runnable drawCalls) {
		drawCalls(null, null, drawCalls);
	}

	/** Called after the pixels were drawn into: the persisted and loader pixels are out of date */
	public void onModified() {
		// The new pixels now exist only in GL: autoPersist will write them again, and _create will
		// not reload stale loader pixels.
		persisted = false;
		bitmapLoader = null;
	}

	/** @param flip rows in reverse order; unflipped, bitmap row 0 is texture row 0 (as GLUtils uploads a bitmap) */
	@GLThread @NonNull
	public Bitmap readPixels(boolean flip) {
		// Four bytes a pixel for RGBA with unsigned bytes.
		final ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
		boolean wasPersisted = persisted;
		BitmapLoadable loader = bitmapLoader;
		TFramebuffer.quickDrawTo(this, 0, null, null, null, true, new Runnable() {
			@Override public void run() {
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
			}
		});
		// reading leaves the pixels as they were
		persisted = wasPersisted;
		bitmapLoader = loader;

		byte[] px = new byte[width * height * 4];
		buffer.get(px);
		if (flip) {
			int stride = width * 4;
			byte[] row = new byte[stride];
			// Swaps row pairs from the outside in and stops at the middle: with height 3, rows 0
			// and 2 swap and row 1 stays.
			for (int top = 0, bottom = (height - 1) * stride; top < bottom; top += stride, bottom -= stride) {
				System.arraycopy(px, top, row, 0, stride);
				System.arraycopy(px, bottom, px, top, stride);
				System.arraycopy(row, 0, px, bottom, stride);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The GL bytes go straight into the bitmap, premultiplied as the texture stores them.
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(px));
		return bitmap;
	}

	/** Writes the pixels to the persist file, in the document's worker, unless it holds them already */
	@AnyThread
	public void autoPersist(@NonNull TRenderer document) {
		// && binds tighter than ||, so the last case is no storage and no loader: nothing to
		// write.
		if (persisted || deleted || glName == 0 && bitmapLoader == null)
			return;
		// Resolves the directory now, before the worker runs.
		persistable.getFile();
		// Set before the worker starts, so a second call returns early; persisting meanwhile keeps
		// _create and getGLName from relying on the unfinished file.
		persisted = true;
		persisting = true;
		document.runInWorkerAsync(new Runnable() {
			@Override public void run() {
				try {
					// Unflipped rows, the same order loadBitmap reads back, so a reload reproduces
					// the texture.
					persistable.write(readPixels(false));
					// Rechecked because onModified or setBitmapLoader may have cleared it during
					// the write; then the file is stale and any new loader is kept.
					if (persisted)
						bitmapLoader = null;
				} catch (IOException | RuntimeException e) {
					// Cleared so a later autoPersist tries again before the error reaches the
					// worker.
					persisted = false;
					throw new RuntimeException("Could not persist " + TTexture.this, e);
				} finally {
					persisting = false;
				}
			}
		});
	}

	/** Frees the GL storage and the persist file, if any; the texture is no longer valid */
	@GLThread
	public void deleteLocalIfAny() {
		// Marked first, so the texture reads invalid even when it has no GL storage.
		deleted = true;
		if (glName != 0) {
			// Only the share that is current here can delete the name directly; a name of another
			// share waits in orphans.
			if (share == TEgl.contextShareIfAny())
				GLES20.glDeleteTextures(1, new int[]{glName}, 0);
			else
				_orphan(share, glName);
			glName = 0;
			share = null;
			synchronized (allTexturesRefs) {
				for (int i = allTexturesRefs.size() - 1; i >= 0; i--)
					if (allTexturesRefs.get(i).get() == this)
						allTexturesRefs.remove(i);
			}
			_onVRAMInfoChanged();
		}
		// Only a persisted texture has a file to remove.
		if (persisted)
			persistable.getFile().delete();
		bitmapLoader = null;
	}

	@Override protected void finalize() throws Throwable {
		// Finalizers run outside GL threads, so the name is only queued; that share's next _create
		// deletes it.
		if (glName != 0)
			_orphan(share, glName);
		super.finalize();
	}

	@Override public String toString() {
		return OH.format(this, "%s %dx%d gl=%d", name, width, height, glName);
	}

	@GLThread
	private void _create(@NonNull TContextShare current) {
		_deleteOrphans(current);
		Point max = TEgl.getMaxImageSize();
		if (width > max.x || height > max.y)
			throw new TextureSizeTooLargeException(width, height);

		Bitmap pixels;
		try {
			// The loader comes first, then the persist file once its write has finished; otherwise
			// the storage starts uninitialised.
			pixels = bitmapLoader != null ? bitmapLoader.loadBitmap() : persisted && !persisting ? persistable.loadBitmap() : null;
		} catch (IOException e) {
			throw new RuntimeException("Could not load the pixels of " + this, e);
		}
		int[] n = new int[1];
		GLES20.glGenTextures(1, n, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, n[0]);
		if (pixels != null)
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pixels, 0);
		else
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		glName = n[0];
		share = current;
		// The new texture is still bound, as _applyProperties needs; this also clears
		// propertiesChanged.
		_applyProperties();
		XGLH.checkErrors("creating " + this, true);

		synchronized (allTexturesRefs) {
			// Pruning cleared references before adding keeps the list from growing with collected
			// textures.
			for (int i = allTexturesRefs.size() - 1; i >= 0; i--)
				if (allTexturesRefs.get(i).get() == null)
					allTexturesRefs.remove(i);
			allTexturesRefs.add(new WeakReference<>(this));
		}
		_onVRAMInfoChanged();
	}

	/** Applies the sampling properties to the bound texture */
	private void _applyProperties() {
		int wrap = clampToEdge ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter.glFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter.glFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		propertiesChanged = false;
	}

	private static void _orphan(@Nullable TContextShare share, int glName) {
		// A missing or dead share took its textures with it, so there is nothing to delete later.
		if (share == null || !share.isAlive())
			return;
		synchronized (orphans) {
			List<Integer> names = orphans.get(share);
			if (names == null)
				orphans.put(share, names = new ArrayList<>());
			names.add(glName);
		}
	}

	private static void _deleteOrphans(@NonNull TContextShare share) {
		List<Integer> names;
		synchronized (orphans) {
			// The list is taken out under the lock and deleted outside it, so GL calls never run
			// while holding orphans.
			names = orphans.remove(share);
		}
		if (names == null)
			return;
		int[] n = new int[names.size()];
		for (int i = 0; i < n.length; i++)
			n[i] = names.get(i);
		GLES20.glDeleteTextures(n.length, n, 0);
		_onVRAMInfoChanged();
	}

	private static void _onVRAMInfoChanged() {
		Runnable r = onVRAMInfoChanged;
		if (r != null)
			r.run();
	}

	/** The texture's persist file: raw RGBA rows, as readPixels(false) gives them */
	public class BitmapLoaderPersistable implements BitmapLoadable {
		private static final long serialVersionUID = 1932587304621195408L;

		@Nullable private String dirPath;

		/** Places the persist file in the app's files dir */
		public void updatePersistFilePath(@NonNull Context context) {
			dirPath = context.getFilesDir().getAbsolutePath();
		}

		@NonNull
		File getFile() {
			// Falls back to the application's files dir when updatePersistFilePath was never
			// called.
			if (dirPath == null)
				updatePersistFilePath(TEApplication.getApp());
			return new File(dirPath, persistFileName);
		}

		void write(@NonNull Bitmap bitmap) throws IOException {
			// For ARGB_8888, getByteCount is width × height × 4 (16 bytes at 2×2), the length
			// loadBitmap reads back.
			ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(pixels);
			// Written to a .tmp sibling and then renamed, so the real name never holds a
			// half-written file.
			File file = getFile(), tmp = new File(file.getPath() + ".tmp");
			try (FileOutputStream out = new FileOutputStream(tmp)) {
				out.write(pixels.array());
			}
			if (!tmp.renameTo(file))
				throw new IOException("Could not write " + file);
		}

		@NonNull @Override public Bitmap loadBitmap() throws IOException {
			// readFully throws EOFException when the file is shorter than width × height × 4
			// bytes.
			byte[] px = new byte[width * height * 4];
			try (DataInputStream in = new DataInputStream(new FileInputStream(getFile()))) {
				in.readFully(px);
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(px));
			return bitmap;
		}
	}

	/** Carries the requested size that exceeded TEgl.getMaxImageSize() */
	public static class TextureSizeTooLargeException extends XGLException {
		private static final long serialVersionUID = 2268935117719294431L;

		public final int width, height;

		TextureSizeTooLargeException(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
