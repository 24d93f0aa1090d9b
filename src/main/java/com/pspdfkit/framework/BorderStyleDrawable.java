/*
 * Draws a small preview of a border style preset: a horizontal line rendered by a LineShape with
 * the preset's style, width and line ends, or, when the preset has no border, a circle crossed by
 * a diagonal. Bounds changes lay out the line and a rounded outline path, and state changes track
 * whether the drawable is selected. draw then recolors the shared renderer and stroke paint and,
 * while selected, fills the outline as a background.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

public class BorderStyleDrawable extends Drawable {

    // Matrix which doesn't transform coordinates.
    private static final Matrix IDENTITY_MATRIX = new Matrix();
    private final Context context;
    private final float borderWidth;
    private final int color;
    private final BorderStylePreset preset;
    private final LineEndType startLineEnd;
    private final LineEndType endLineEnd;
    private final LineShape borderRenderer;

    /**
     * Pixel insets taken from dp values: the line keeps 8dp from each side, and the 2dp inset pads
     * the outline and, multiplied by eight, shrinks the circle.
     */
    private final int dotInset;
    private final int lineInset;

    // Rounded background drawn while the drawable is selected.
    private final Path outlinePath;

    private Paint strokePaint;
    private final Paint fillPaint;

    private boolean selected;

    public BorderStyleDrawable(Context context, int color, float borderWidth, BorderStylePreset preset, LineEndType startLineEnd, LineEndType endLineEnd) {
        this.context = context;
        this.color = color;
        this.borderWidth = borderWidth;
        this.preset = preset;
        this.startLineEnd = startLineEnd;
        this.endLineEnd = endLineEnd;

        strokePaint = PaintFactory.createStrokePaint();

        // Init border renderer.
        borderRenderer = new LineShape();
        borderRenderer.setColor(color);
        borderRenderer.setBorderWidth(borderWidth);
        borderRenderer.setLineEnds(new Pair<LineEndType, LineEndType>(startLineEnd, endLineEnd));
        borderRenderer.setBorderStylePreset(preset);
        // The density passed is pixels per dp, e.g. 2 on a screen where 1dp spans two pixels.
        borderRenderer.setDensity(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));

        outlinePath = new Path();

        lineInset = UiUtils.dpToPx(context, 8);
        dotInset = UiUtils.dpToPx(context, 2);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        if (selected) {
            // The renderer and the paint keep their color between draws, so both branches must set
            // it every time.
            final int selectedColor = UiUtils.getSelectionColor(context, color);
            borderRenderer.setColor(selectedColor);
            strokePaint.setColor(selectedColor);
            // Draw background.
            canvas.drawPath(outlinePath, fillPaint);
        } else {
            strokePaint.setColor(color);
            borderRenderer.setColor(color);
        }

        // Draw icon.
        if (preset.getBorderStyle() == BorderStyle.NONE) {
            strokePaint.setStrokeWidth(borderWidth * 2);
            // Draw circle.
            final float cx = getBounds().width() / 2;
            final float cy = getBounds().height() / 2;
            // With a 100px wide box and a 4px dot inset, cx is 50 and r is 50 - 32 = 18; the width
            // is halved as an int before the float conversion.
            final float r = getBounds().width() / 2 - dotInset * 4 * 2;
            canvas.drawCircle(cx, cy, r, strokePaint);

            // Draw diagonal line.
            final float offs = (float) (Math.sin(0.25 * Math.PI) * r);
            // offs is r times the sine of 45 degrees, so both ends of the line lie on the circle:
            // r = 18 gives offs of about 12.7.
            canvas.drawLine(cx - offs, cy - offs, cx + offs, cy + offs, strokePaint);
        } else {
            // The line coordinates are already in drawable pixels, so the identity matrix and a
            // scale of 1 are used.
            borderRenderer.draw(canvas, strokePaint, null, IDENTITY_MATRIX, 1);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Must return true for the framework to deliver state changes to onStateChange.
        return true;
    }

    @Override
    public Drawable mutate() {
        // Builds a fresh instance from the constructor arguments; the selected flag and the bounds
        // start over.
        return new BorderStyleDrawable(context, color, borderWidth, preset, startLineEnd, endLineEnd);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Empty bounds leave the previous line and outline unchanged.
        if (bounds.width() > 0 && bounds.height() > 0) {
            float lineY = bounds.height() / 2f;

            if (preset.getBorderEffect() == BorderEffect.CLOUDY) {
                // Offset the line for the cloudy border effect.
                lineY += 4.25f * borderRenderer.getBorderEffectIntensity();
            }
            // With height 40 and a cloudy effect of intensity 2, lineY becomes 20 + 8.5 = 28.5;
            // the line then runs from lineInset to the width minus lineInset.
            borderRenderer.setLine(lineInset, lineY, bounds.width() - lineInset, lineY);

            outlinePath.reset();
            outlinePath.addRoundRect(new RectF(dotInset, dotInset, bounds.width() - dotInset, bounds.height() - dotInset), 4f, 4f,
                                              Path.Direction.CW);
            outlinePath.setFillType(Path.FillType.EVEN_ODD);
            invalidateSelf();
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean isSelected = false;
        for (int value : state) {
            if (value == android.R.attr.state_selected) {
                isSelected = true;
                break;
            }
        }

        // Only if state changed.
        final boolean wasSelected = selected;

        selected = isSelected;

        // True only when the flag flipped, which tells the framework to redraw.
        return isSelected != wasSelected;
    }
}
