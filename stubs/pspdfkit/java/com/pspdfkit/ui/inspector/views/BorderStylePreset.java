// Stand-in for the PSPDFKit PDF SDK (not to be had): a border style offered in the annotation inspector.
package com.pspdfkit.ui.inspector.views;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;

import java.util.List;

public class BorderStylePreset {
    private final BorderStyle borderStyle;
    private final BorderEffect borderEffect;
    private final float borderEffectIntensity;
    private final List<Integer> dashArray;

    public BorderStylePreset(BorderStyle borderStyle, BorderEffect borderEffect, float borderEffectIntensity, List<Integer> dashArray) {
        this.borderStyle = borderStyle;
        this.borderEffect = borderEffect;
        this.borderEffectIntensity = borderEffectIntensity;
        this.dashArray = dashArray;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public BorderEffect getBorderEffect() {
        return borderEffect;
    }

    public float getBorderEffectIntensity() {
        return borderEffectIntensity;
    }

    public List<Integer> getDashArray() {
        return dashArray;
    }

    public boolean hasBorder() {
        return borderStyle != BorderStyle.NONE;
    }
}
