/*
 * Reports the wallpaper size the launcher asks for. For each dimension that the WallpaperManager
 * reports as zero or less, it uses the device size from AH instead.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.WallpaperManager;
import android.content.Context;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;

public class WallpaperHelper
{
	public static class WallpaperSizeInfo
	{
		/** the width of the whole (scrollable) wallpaper */
		public int idealWidthMax;
		public int idealHeight;
	}

	/** The size the launcher wants for the wallpaper, falling back to the device size. */
	public static WallpaperSizeInfo getWallpaperIdealSize(Context context)
	{
		WallpaperManager wm = WallpaperManager.getInstance(context);
		Size screenSize = AH.getDeviceSize(context);
		WallpaperSizeInfo info = new WallpaperSizeInfo();
		// A desired width of 0 or below falls back to the screen. For example, 0 on a 1080-wide
		// screen gives 1080, while 2160 is kept as it is.
		info.idealWidthMax = wm.getDesiredMinimumWidth() > 0 ? wm.getDesiredMinimumWidth() : screenSize.width;
		info.idealHeight = wm.getDesiredMinimumHeight() > 0 ? wm.getDesiredMinimumHeight() : screenSize.height;
		return info;
	}
}
