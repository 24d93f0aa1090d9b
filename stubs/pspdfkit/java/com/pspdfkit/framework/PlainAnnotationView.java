// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): what every annotation view here does, holding its annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;
import android.view.View;

import com.pspdfkit.annotations.Annotation;

class PlainAnnotationView extends View implements AnnotationView<Annotation> {
    private Annotation annotation;

    PlainAnnotationView(Context context) {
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
