/*
 * Defines the fixed set of formats an image can be saved in or opened from. Each format pairs a
 * MIME type with a Bitmap compress format, a minimum API level and its file extensions, and the
 * first extension is the default. Lookups by extension or by path walk VALUES in order, so the
 * first format that owns a matching extension wins. fixExtension uses the same lookup to decide
 * whether a name already fits. readResolve maps a deserialized instance back to the static
 * instance with the same default extension, so == comparisons still hold after deserialization.
 */
package com.solvelin.TextureEditor.documents;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.helper.SaveLocationHelper;

/**
 * The formats images are saved in and opened from, used like an enum: one instance each, also
 * after deserialization. IEF is the editor's project: a zip of the serialized tab and the
 * layers' textures (TEApplicationTab.saveInIefFormat).
 */
public class SaveFormat extends SaveLocationHelper.FileFormat {
	private static final long serialVersionUID = -2068828015663777366L;

	public static final SaveFormat PNG = new SaveFormat("image/png", Bitmap.CompressFormat.PNG, 1, "png");
	public static final SaveFormat JPG = new SaveFormat("image/jpeg", Bitmap.CompressFormat.JPEG, 1, "jpg", "jpeg");
	/**
	 * isSupported reports WEBP as unavailable when the running SDK level is below 14.
	 */
	public static final SaveFormat WEBP = new SaveFormat("image/webp", Bitmap.CompressFormat.WEBP, 14, "webp");
	/**
	 * IEF is told apart from PNG only by its MIME type and extension, because both use the PNG
	 * compress format.
	 */
	public static final SaveFormat IEF = new SaveFormat("image/ief", Bitmap.CompressFormat.PNG, 1, "ief");
	public static final SaveFormat DEFAULT = PNG;
	/**
	 * The order of VALUES decides which format wins a lookup; values() returns a clone, so callers
	 * can't change this array.
	 */
	private static final SaveFormat[] VALUES = {PNG, JPG, WEBP, IEF};

	@NonNull
	private final Bitmap.CompressFormat compressFormat;
	private final int minApiLevel;
	@NonNull
	private final String[] extensions;

	/**
	 * mimeType is not declared here and is assigned on the superclass; extensions must not be
	 * empty, because getDefaultExtension reads index 0.
	 */
	private SaveFormat(@NonNull String mimeType, @NonNull Bitmap.CompressFormat compressFormat, int minApiLevel, @NonNull String... extensions) {
		this.mimeType = mimeType;
		this.compressFormat = compressFormat;
		this.minApiLevel = minApiLevel;
		this.extensions = extensions;
	}

	@NonNull
	public static SaveFormat[] values() {
		return VALUES.clone();
	}

	/** Case-insensitive; null if no format has the extension */
	@Nullable
	public static SaveFormat getByExtension(@Nullable String extension) {
		// equalsIgnoreCase(null) is false, so a null extension matches nothing and falls through
		// to null.
		for (SaveFormat f : VALUES)
			for (String e : f.extensions)
				if (e.equalsIgnoreCase(extension))
					return f;
		return null;
	}

	@Nullable
	public static SaveFormat getFromFilePath(@Nullable String nameOrPath) {
		return getByExtension(getExtension(nameOrPath));
	}

	/** The text after the last dot; null if there is none */
	@Nullable
	public static String getExtension(@Nullable String filePath) {
		int p = filePath != null ? filePath.lastIndexOf('.') : -1;
		// A trailing dot gives null ("a." has p == length - 1), while ".png" gives "png".
		return p > -1 && p < filePath.length() - 1 ? filePath.substring(p + 1) : null;
	}

	@Override
	public String getDefaultExtension() {
		return extensions[0];
	}

	@NonNull
	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= minApiLevel;
	}

	/** Keeps an extension of this format, else puts the default one: for PNG "a.jpeg" gives "a.png", "a" gives "a.png" */
	@NonNull
	public String fixExtension(@NonNull String fileName) {
		String ext = getExtension(fileName);
		if (ext != null && getByExtension(ext) == this)
			return fileName;
		// Cuts the extension and its dot, e.g. "a.jpeg": 6 - 1 - 4 = 1, giving "a", then "a.png".
		String base = ext != null ? fileName.substring(0, fileName.length() - 1 - ext.length()) : fileName;
		return base + "." + getDefaultExtension();
	}

	private Object readResolve() {
		// The lookup goes through the default extension, so the deserialized copy is swapped for
		// the matching static instance; it only keeps itself when nothing matches.
		SaveFormat f = getByExtension(getDefaultExtension());
		return f != null ? f : this;
	}
}
