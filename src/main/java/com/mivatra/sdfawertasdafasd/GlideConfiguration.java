package com.mivatra.sdfawertasdafasd;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide settings for using PREFER_ARGB_8888.
 *
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// PREFER_ARGB_8888 keeps four bytes per pixel, so a 100x100 bitmap takes 40,000 bytes.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
