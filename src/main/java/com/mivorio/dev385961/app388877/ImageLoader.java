package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the asset photos of the grid. A decoded photo stays in a memory cache, so it is handed back
 * at once the next time; otherwise it is decoded off the main thread by the given task.
 */
public final class ImageLoader {

	private static ImageLoader instance;

	private final Resources resources;
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			return value.getBitmap().getByteCount();
		}
	};

	private ImageLoader(Context context) {
		resources = context.getApplicationContext().getResources();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/** The cached photo at assetPath, or null while the task decodes it. */
	public BitmapDrawable loadDrawable(String assetPath, ThumbnailLoadTask task) {
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable == null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		return drawable;
	}

	/** Decodes the asset and caches it; null when it cannot be read. Runs off the main thread. */
	BitmapDrawable decode(String assetPath) {
		BitmapDrawable drawable = null;
		try {
			InputStream in = resources.getAssets().open(assetPath);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					drawable = new BitmapDrawable(resources, bitmap);
					cache.put(assetPath, drawable);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}
}
