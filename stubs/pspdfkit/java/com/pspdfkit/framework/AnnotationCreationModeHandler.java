// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): hosts the annotation creation tools and their settings.
package com.pspdfkit.framework;

import android.content.Context;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LineEndType;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.fonts.Font;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.List;

public interface AnnotationCreationModeHandler {
    Context getContext();

    PdfFragment getFragment();

    AnnotationManager getAnnotationManager();

    List<AnnotationCreationTool> getTools();

    int getColor();

    int getFillColor();

    float getAlpha();

    float getThickness();

    float getTextSize();

    BorderStylePreset getBorderStylePreset();

    Font getFont();

    /** The line ends at the start and at the end. */
    Pair<LineEndType, LineEndType> getLineEnds();

    void onToolAttached(AnnotationCreationTool tool);

    void onToolCancelled(AnnotationCreationTool tool);

    void onToolExited(AnnotationCreationTool tool);

    void onAnnotationCreated(Annotation annotation);
}
