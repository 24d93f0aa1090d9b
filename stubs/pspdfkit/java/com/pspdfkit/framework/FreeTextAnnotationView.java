// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a free text annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.annotations.configuration.AnnotationConfigurationRegistry;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public class FreeTextAnnotationView extends PlainAnnotationView {
    public FreeTextAnnotationView(Context context, PdfDocument document, PdfConfiguration configuration, AnnotationConfigurationRegistry annotationConfiguration) {
        super(context);
    }
}
