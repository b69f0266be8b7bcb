/*
 * Records the canvas's maximum bitmap width and height into the static TextureLimits fields on a
 * hardware-accelerated first draw, then stops drawing itself.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so drawing is turned on to get at least one
        // onDraw call.
        setWillNotDraw(false);
    }
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // getMaximumBitmapWidth and getMaximumBitmapHeight need API 14, which is the reason for
        // this version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (canvas.isHardwareAccelerated())
            {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();

            }
        }
        // Drawing is turned off after one pass, so later frames skip onDraw.
        setWillNotDraw(true);
    }
}
