// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a line, shape or ink annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;

public class ShapeAnnotationView extends View implements AnnotationView<Annotation> {
    private Annotation annotation;

    public ShapeAnnotationView(Context context, PdfConfiguration configuration) {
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
