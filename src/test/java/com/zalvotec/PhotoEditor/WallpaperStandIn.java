package com.zalvotec.PhotoEditor;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's wallpaper service: keeps the bitmap set. Robolectric 4.18's own shadow loads
 * SDK 36 classes, which the SDK 35 host does not have.
 */
@Implements(WallpaperManager.class)
public class WallpaperStandIn
{
	static Bitmap bitmap;

	@Implementation
	protected void setBitmap(Bitmap b)
	{
		bitmap = b;
	}

	@Implementation
	protected int getDesiredMinimumWidth()
	{
		return 0;
	}

	@Implementation
	protected int getDesiredMinimumHeight()
	{
		return 0;
	}
}
