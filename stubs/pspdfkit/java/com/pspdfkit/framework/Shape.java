// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a shape drawn while an annotation is edited.
package com.pspdfkit.framework;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.LineEndType;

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

    /** The line ends at the start and at the end; null for a shape without them. */
    Pair<LineEndType, LineEndType> getLineEnds();

    /** Rebuilds the shape from the values set. */
    void applyChanges();

    /** Told of the shape's changes. */
    interface Callback {
    }
}
