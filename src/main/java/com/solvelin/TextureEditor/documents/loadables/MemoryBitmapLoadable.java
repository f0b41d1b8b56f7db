/*
 * Hands a held Bitmap to a TTexture as its pixel source. It survives Java serialization by writing
 * the bitmap as PNG bytes after the default fields and decoding them back on read.
 */
package com.solvelin.TextureEditor.documents.loadables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.solvelin.tengine.textures.TTexture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Pixels of a texture, kept in memory until the texture holds them; serialized as PNG */
public class MemoryBitmapLoadable implements TTexture.BitmapLoadable {
	private static final long serialVersionUID = -3117915713097535490L;

	@NonNull
	private transient Bitmap bitmap;

	public MemoryBitmapLoadable(@NonNull Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@NonNull
	@Override
	public Bitmap loadBitmap() {
		return bitmap;
	}

	/**
	 * The bitmap field is transient, so its pixels travel as one byte array written after the
	 * default fields. PNG keeps them lossless, and the quality of 100 has no effect for that
	 * format.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		out.writeObject(png.toByteArray());
	}

	/**
	 * Reads in the same order writeObject wrote. A decode that fails throws, so the non-null field
	 * is never left empty.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] png = (byte[]) in.readObject();
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		if (b == null)
			throw new InvalidObjectException("Unreadable bitmap");
		bitmap = b;
	}
}
