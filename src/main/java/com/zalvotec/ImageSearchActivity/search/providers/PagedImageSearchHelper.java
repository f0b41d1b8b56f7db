/*
 * Maps provider ids to search implementations, caches a device id string for the process, and
 * keeps the process-wide URL-to-path map that Result.getFile fills and consults. That map lets
 * each URL be downloaded once while its file survives.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.utils.DeviceUuidFactory;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PagedImageSearchHelper
{

	public static AbstractPagedImageSearch create(Activity activity, String id, Map<String, String> params)
	{
		// Only "mediaquery" is known; any other id, null included, throws.
		if ("mediaquery".equals(id))
			return new MediaQueryPagedImageSearch(activity, params);

		throw new RuntimeException("Search provider could not be found: " + id);
	}

	public static AbstractPagedImageSearch create(Activity activity, String id, String params)
	{
		if ("mediaquery".equals(id))
			return new MediaQueryPagedImageSearch(activity, params);

		throw new RuntimeException("Search provider could not be found: " + id);
	}

	protected static String deviceUuid = null;

	public static String _getDeviceUuid(Activity activity)
	{
		if (deviceUuid == null) {
			// Computed on first use, prefixed with "user-", then reused until the process ends.
			deviceUuid = "user-" + DeviceUuidFactory.getDeviceUuid(activity).toString();
		}
		return deviceUuid;
	}

	/**
	 * Kept only in memory, holding absolute paths rather than File objects.
	 */
	protected static Map<URL, String> downloadsCacheFilepaths = new HashMap<URL, String>();

	public static File getCachedDownload(URL url)
	{
		String filePath = downloadsCacheFilepaths.get(url);
		if (filePath != null) {
			File file = new File(filePath);
			// Deleted or empty files are ignored but their entries stay until putCachedDownload
			// replaces them.
			if (file.exists() && file.length() > 0)
				return file;
		}
		return null;
	}

	public static void putCachedDownload(URL url, File file)
	{
		downloadsCacheFilepaths.put(url, file.getAbsolutePath());
	}
}
