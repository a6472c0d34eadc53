package com.mivorio.dev385961.app388877;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(final GlideBuilder builder) {
		// Decodes at 4 bytes per pixel instead of the 2 used by RGB_565.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
