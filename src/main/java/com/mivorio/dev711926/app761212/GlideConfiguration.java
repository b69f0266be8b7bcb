package com.mivorio.dev711926.app761212;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Custom Glide configuration class.
 */

public class GlideConfiguration implements GlideModule {
    /**
     * Affects whatever this builder goes on to build. ARGB_8888 uses four bytes per pixel.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Prefer ARGB_8888 when decoding images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The default components serve.
    }
}
