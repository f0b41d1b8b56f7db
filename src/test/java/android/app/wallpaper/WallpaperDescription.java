// Stand-in for the API 36 class that Robolectric's ShadowWallpaperManager names in its methods;
// the SDK 35 host lacks it, and WallpaperManager cannot load without it.
package android.app.wallpaper;

/**
 * Empty and final: the type only has to resolve when WallpaperManager is loaded.
 */
public final class WallpaperDescription
{
}
