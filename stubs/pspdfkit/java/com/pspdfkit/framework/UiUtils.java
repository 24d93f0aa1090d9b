// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): sizes, colours, icons and free text boxes.
package com.pspdfkit.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.utils.FreeTextAnnotationUtils;
import com.pspdfkit.utils.Size;

public final class UiUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int tint) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }

    /** A colour that stands out on color. */
    public static int getSelectionColor(Context context, int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static boolean exceedsTouchSlop(Context context, int x1, int y1, int x2, int y2) {
        return Math.hypot(x2 - x1, y2 - y1) > ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static float calculateMinimumFreeTextHeight(float borderWidth, float textSize) {
        return textSize + 2 * borderWidth;
    }

    /** Moves rect inside bounds, both in PDF coordinates (top above bottom). */
    public static void constrainRect(RectF rect, RectF bounds) {
        rect.offset(Math.min(0, bounds.right - rect.right), Math.min(0, bounds.top - rect.top));
        rect.offset(Math.max(0, bounds.left - rect.left), Math.max(0, bounds.bottom - rect.bottom));
    }

    /** The stand-in lays out no text: the box keeps its size. */
    public static void resizeToFitText(FreeTextAnnotation annotation, Size pageSize, FreeTextAnnotationUtils.ScaleMode widthMode,
                                       FreeTextAnnotationUtils.ScaleMode heightMode, Size maxSize) {
    }

    /** The stand-in draws no callouts: their points stay as set. */
    public static void updateCallOutPoints(FreeTextAnnotation annotation) {
    }
}
