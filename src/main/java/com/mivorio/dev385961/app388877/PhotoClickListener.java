package com.mivorio.dev385961.app388877;

/** Told of a tap on a photo of the grid, by its position. */
public interface PhotoClickListener {

	void onPhotoClick(int photoIndex);
}
