/*
 * Configures Glide when it starts so that decoded images prefer the 32-bit ARGB_8888 pixel format.
 */
package com.mivatra.sdfawertasdafasd;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide settings for using PREFER_ARGB_8888.
 *
 */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default component registry.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}

}
