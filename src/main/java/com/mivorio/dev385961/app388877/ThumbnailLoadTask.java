package com.mivorio.dev385961.app388877;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes one photo for a grid thumbnail and shows it, unless the view has since been bound to
 * another photo: the view's tag names the photo it waits for.
 */
public class ThumbnailLoadTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {

	private final ImageView target;
	private final String imageName;

	public ThumbnailLoadTask(ImageView target, String imageName) {
		this.target = target;
		this.imageName = imageName;
	}

	@Override
	protected BitmapDrawable doInBackground(ImageLoader... loaders) {
		return loaders[0].decode(imageName);
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		if (drawable != null && imageName.equals(target.getTag())) {
			target.setImageDrawable(drawable);
			target.setTag(null);
		}
	}
}
