// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a sound annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;
import android.view.View;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;

public class SoundAnnotationView extends View implements AnnotationView<Annotation> {
    private Annotation annotation;

    public SoundAnnotationView(Context context, PdfConfiguration configuration) {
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
