package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager declares methods taking this API 36 type, which the
 * SDK 35 android-all lacks, so WallpaperManager fails to load under the host; this empty stand-in
 * lets the shadow load. It is never used at SDK 35.
 */
public final class WallpaperDescription {
}
