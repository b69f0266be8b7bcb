package com.bumptech.glide.load;

/**
 * Stand-in of the Glide library's DecodeFormat: the bitmap format that decoding prefers.
 */
public enum DecodeFormat {
    /** Four bytes per pixel, with alpha. */
    PREFER_ARGB_8888,
    /** Two bytes per pixel, without alpha. */
    PREFER_RGB_565
}
