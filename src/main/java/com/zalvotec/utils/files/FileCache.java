/*
 * Opens a named subfolder of the app's cache directory, creating it if needed, and turns names
 * into File objects inside it.
 */
package com.zalvotec.utils.files;

import android.content.Context;

import java.io.File;

/**
 * A named folder in the app's cache directory; files in it may be removed by the system when
 * storage runs low.
 */
public class FileCache
	{
	private final File cacheDir;

	public FileCache(Context context, String cacheDirName)
		{
		cacheDir = new File(context.getCacheDir(), cacheDirName);
		cacheDir.mkdirs();
		}

	public File getFile(String name)
		{
		// Only builds the path; the file itself is not created.
		return new File(cacheDir, name);
		}
	}
