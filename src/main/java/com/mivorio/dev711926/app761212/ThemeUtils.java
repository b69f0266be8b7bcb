/*
 * Reads styles and colours from themes through obtainStyledAttributes, always recycling each
 * TypedArray. It mixes and contrasts colours with integer arithmetic on each ARGB channel. It
 * finds an activity's theme through the package manager. getThemeStyle builds a theme from a style
 * alone; getThemeColor, blendColor and resolveAttribute read from such themes.
 */
package com.mivorio.dev711926.app761212;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Theme look-ups: the styles and colours that a theme attribute names, an activity's theme from
 * the manifest, and the colour steps the audio screens use for their controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource that attr names in context's theme, or 0 when it names none.
     */
    public static int resolveThemeStyleId(Context context, int attr) {
        // The array holds the one attribute asked for, at index 0.
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int styleId = values.getResourceId(0, 0);
        // TypedArrays are pooled, so each is recycled once its value has been read.
        values.recycle();
        return styleId;
    }

    /**
     * A theme made of that style alone, to read its colours.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleId) {
        Resources.Theme style = context.getResources().newTheme();
        // force true lets the style's values override any already in the new, empty theme.
        style.applyStyle(styleId, true);
        return style;
    }

    /**
     * The style's primary text colour (white when it has none).
     */
    public static int getStyleColor(Resources.Theme style) {
        return getColor(style, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * An even mix of the style's primary colour and color (color alone when it has none).
     */
    public static int blendColor(Resources.Theme style, int color) {
        // When the style has no colorPrimary, color is mixed with itself, which gives color
        // unchanged.
        return mix(getColor(style, R.attr.colorPrimary, color), color);
    }

    /**
     * The primary colour of the style themeId (black when it has none).
     */
    public static int getThemeColor(Context context, int themeId) {
        return getColor(getThemeStyle(context, themeId), R.attr.colorPrimary, Color.BLACK);
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getContrastColor(int color) {
        // Weights the channels by how bright each looks (299, 587, 114 per thousand). Pure red
        // gives 255*299/1000 = 76, which is below 128, so the text is white.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Mid grey 0x808080 gives brightness 128, so the contrast colour is black.
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * An even mix of the toolbar colour and the active colour.
     */
    public static int getMutedColor(int toolbarColor, int activeColor) {
        return mix(toolbarColor, activeColor);
    }

    /**
     * The colour that attr gives in context's theme (0 when none).
     */
    public static int resolveColor(Context context, int attr) {
        // Returns 0, which is transparent black, when the theme has no value for attr.
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The theme of the activity className as the manifest gives it (its own, or else the app's).
     */
    public static int getThemeForClass(Context context, String className) {
        try {
            // getThemeResource gives the activity's own theme, or the application's when the
            // activity sets none.
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest falls back to the application's theme.
            return context.getApplicationInfo().theme;
        }
    }

    /**
     * The resource that attr names in the theme themeId, or 0 when it names none. Uses the
     * application context.
     */
    public static int resolveAttribute(int themeId, int attr) {
        // Uses the application context, so callers need no Context. The result does not depend on
        // any activity's theme.
        Resources.Theme theme = getThemeStyle(MivorioApplication.getContext(), themeId);
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        // defaultColor is used when the attribute is missing or is not a colour.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }

    private static int mix(int first, int second) {
        // Each channel is averaged with integer division. Opaque black and opaque white give alpha
        // 255 and 127 for red, green and blue.
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2,
                (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }
}
