// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a straight line with a border style (drawn without line ends).
package com.pspdfkit.framework;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;

public class LineShape {
    private final float[] line = new float[4];
    private int color;
    private float borderWidth;
    private float density = 1f;
    private BorderStylePreset preset;

    public void setColor(int color) {
        this.color = color;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    /** The pixels per dp the border width is given in. */
    public void setDensity(float density) {
        this.density = density;
    }

    public void setBorderStylePreset(BorderStylePreset preset) {
        this.preset = preset;
    }

    public void setLineEnds(Pair<LineEndType, LineEndType> lineEnds) {
    }

    public float getBorderEffectIntensity() {
        return preset == null ? 0f : preset.getBorderEffectIntensity();
    }

    public void setLine(float x1, float y1, float x2, float y2) {
        line[0] = x1;
        line[1] = y1;
        line[2] = x2;
        line[3] = y2;
    }

    /** Draws the line mapped by matrix with strokePaint, its width times scale. */
    public void draw(Canvas canvas, Paint strokePaint, Paint fillPaint, Matrix matrix, float scale) {
        float[] p = line.clone();
        matrix.mapPoints(p);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(borderWidth * density * scale);
        canvas.drawLine(p[0], p[1], p[2], p[3], strokePaint);
    }
}
