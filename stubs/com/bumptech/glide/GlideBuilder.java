package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in of the Glide library's GlideBuilder, reduced to the decode format field that the app's
 * Glide module sets (obfuscated as g).
 */
public class GlideBuilder {

    /**
     * The decode format; RGB_565 until a module changes it.
     */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
