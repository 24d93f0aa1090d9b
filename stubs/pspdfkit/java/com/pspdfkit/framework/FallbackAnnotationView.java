// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of any other annotation, as a picture of it (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public class FallbackAnnotationView extends PlainAnnotationView {
    public FallbackAnnotationView(Context context, PdfConfiguration configuration, PdfDocument document) {
        super(context);
    }
}
