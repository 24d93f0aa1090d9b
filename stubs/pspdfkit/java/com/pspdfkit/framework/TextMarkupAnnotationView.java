// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a highlight, underline, strikeout or squiggly annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public class TextMarkupAnnotationView extends View implements AnnotationView<Annotation> {
    private Annotation annotation;

    public TextMarkupAnnotationView(Context context, PdfConfiguration configuration, PdfDocument document) {
        super(context);
    }

    @Override
    public Annotation getAnnotation() {
        return annotation;
    }

    @Override
    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }
}
