package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in of the Glide library's obfuscated GlideModule interface: a module applies its options
 * to the builder.
 */
public interface a {

    /**
     * Applies this module's options to the builder.
     */
    void a(GlideBuilder builder);
}
