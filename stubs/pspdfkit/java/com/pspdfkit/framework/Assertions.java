// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): checks, and colours read from styled attributes.
package com.pspdfkit.framework;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public final class Assertions {
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /** The colour at index, else the theme's themeAttr colour, else defaultColorRes. */
    public static int getThemeColor(TypedArray array, Context context, int index, int themeAttr, int defaultColorRes) {
        TypedValue value = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(themeAttr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        return array.getColor(index, found ? value.data : ContextCompat.getColor(context, defaultColorRes));
    }

    /** The colour at index, else defaultColorRes. */
    public static int getColor(TypedArray array, Context context, int index, int defaultColorRes) {
        return array.getColor(index, ContextCompat.getColor(context, defaultColorRes));
    }
}
