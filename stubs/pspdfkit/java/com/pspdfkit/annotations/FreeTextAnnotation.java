// Stand-in for the PSPDFKit PDF SDK (not to be had): a text box on a page, or a callout pointing at something.
package com.pspdfkit.annotations;

import android.graphics.PointF;
import android.graphics.RectF;

import com.pspdfkit.utils.Size;

import java.util.List;

/**
 * Keeps the text box's contents and whatever each setter is given, but has no getters for any of
 * them, so nothing in this stub reads the values back. PSPDFKit's FreeTextAnnotation, by contrast,
 * returns such properties from getters like getColor and getTextSize.
 */
public class FreeTextAnnotation extends Annotation {
    private final String contents;
    private int color;
    private int fillColor;
    private float alpha = 1f;
    private float textSize;
    private String fontName;
    private BorderStyle borderStyle;
    private BorderEffect borderEffect;
    private float borderEffectIntensity;
    private List<Integer> borderDashArray;
    private float borderWidth;
    private FreeTextAnnotationIntent intent = FreeTextAnnotationIntent.FREE_TEXT;
    private LineEndType lineEnd;
    private List<PointF> callOutPoints;
    private int rotation;
    private Size unrotatedSize;

    public FreeTextAnnotation(int pageIndex, RectF boundingBox, String contents) {
        super(pageIndex, boundingBox);
        this.contents = contents;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.FREETEXT;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public void setBorderEffect(BorderEffect borderEffect) {
        this.borderEffect = borderEffect;
    }

    public void setBorderEffectIntensity(float borderEffectIntensity) {
        this.borderEffectIntensity = borderEffectIntensity;
    }

    public void setBorderDashArray(List<Integer> borderDashArray) {
        this.borderDashArray = borderDashArray;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setIntent(FreeTextAnnotationIntent intent) {
        this.intent = intent;
    }

    /** The end drawn where a callout points. */
    public void setLineEnd(LineEndType lineEnd) {
        this.lineEnd = lineEnd;
    }

    public void setCallOutPoints(List<PointF> callOutPoints) {
        this.callOutPoints = callOutPoints;
    }

    /** The rotation in degrees, and the box's size before it is turned. */
    public void setRotation(int rotation, Size unrotatedSize) {
        this.rotation = rotation;
        this.unrotatedSize = unrotatedSize;
    }

    public enum FreeTextAnnotationIntent {
        FREE_TEXT, FREE_TEXT_CALLOUT
    }
}
