/*
 * Holds the largest bitmap size a hardware canvas allows in two static fields; 0 means it has not
 * been measured yet.
 */
package com.mivorio.dev711926.app761212;

/**
 * The largest bitmap a hardware-accelerated canvas draws, as MaxTextureSizeLinearLayout reads it
 * on its first draw (0 until then).
 */
public final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
