// Stand-in for the PSPDFKit PDF SDK (not to be had): the area of a form element on a page.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.forms.FormElement;

public class WidgetAnnotation extends Annotation {
    private final FormElement formElement;

    public WidgetAnnotation(int pageIndex, RectF boundingBox, FormElement formElement) {
        super(pageIndex, boundingBox);
        this.formElement = formElement;
    }

    /** Null when the widget belongs to no form element. */
    public FormElement getFormElement() {
        return formElement;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.WIDGET;
    }
}
