// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a line, shape or ink annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;

public class ShapeAnnotationView extends PlainAnnotationView {
    public ShapeAnnotationView(Context context, PdfConfiguration configuration) {
        super(context);
    }
}
