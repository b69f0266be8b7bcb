package com.mivorio.dev711926.app761212;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom Glide configuration class.
 */

public class GlideConfiguration implements a {
    /**
     * Affects whatever this builder goes on to build. ARGB_8888 uses four bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder)
    {
        // Prefer ARGB_8888 when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
