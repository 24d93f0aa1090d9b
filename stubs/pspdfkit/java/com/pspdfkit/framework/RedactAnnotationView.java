// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a redaction annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.ui.PdfFragment;

public class RedactAnnotationView extends View implements AnnotationView<Annotation> {
    private Annotation annotation;

    public RedactAnnotationView(Context context, PdfConfiguration configuration, PdfFragment fragment) {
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
