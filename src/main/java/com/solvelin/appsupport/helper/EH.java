/*
 * Builds ordered lists of candidate directories for files and for cache data, for a caller to try
 * in turn with tryMakeWritableDir until one works.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * External storage helper: candidate directories, best first.
 */
public final class EH {

	public static final String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;

	private EH() {
	}

	/** the public dir of that name on the primary storage, the app's own dirs on each storage, the app's files dir */
	public static File[] getPossibleStorageDirs(Context context, String parentDirName) {
		ArrayList<File> dirs = new ArrayList<>();
		dirs.add(Environment.getExternalStoragePublicDirectory(parentDirName));
		// getExternalFilesDirs returns one entry per storage volume, with a null entry for a
		// volume that is not available, so nulls are skipped.
		for (File dir : context.getExternalFilesDirs(parentDirName))
			if (dir != null)
				dirs.add(dir);
		dirs.add(context.getFilesDir());
		return dirs.toArray(new File[0]);
	}

	/** the app's cache dirs on each storage, then the internal cache dir */
	public static File[] getPossibleCacheDirs(Context context) {
		ArrayList<File> dirs = new ArrayList<>();
		for (File dir : context.getExternalCacheDirs())
			if (dir != null)
				dirs.add(dir);
		dirs.add(context.getCacheDir());
		return dirs.toArray(new File[0]);
	}

	/** makes the dir if missing; true when it is a writable dir */
	public static boolean tryMakeWritableDir(File dir) {
		// Short-circuits: mkdirs runs only when the path is not already a directory, and canWrite
		// is checked only once a directory exists; a null dir gives false.
		return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	public static boolean tryMakeWriteableDir(File dir) {
		return tryMakeWritableDir(dir);
	}
}
