// Stands in for android.app.wallpaper.WallpaperDescription (API 36), absent from android-all 35 but named by
// Robolectric 4.18.1's ShadowWallpaperManager, without which WallpaperManager cannot load on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
