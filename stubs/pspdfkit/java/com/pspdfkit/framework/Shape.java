// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a shape drawn while an annotation is edited.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;

import java.util.List;

public interface Shape {
    void setCallback(Callback callback);

    int getColor();

    int getFillColor();

    float getAlpha();

    BorderStyle getBorderStyle();

    BorderEffect getBorderEffect();

    float getBorderEffectIntensity();

    List<Integer> getDashArray();

    float getBorderWidth();

    /** Rebuilds the shape from the values set. */
    void applyChanges();

    /** Told of the shape's changes. */
    interface Callback {
    }
}
