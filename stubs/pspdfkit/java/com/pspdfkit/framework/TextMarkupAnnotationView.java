// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a highlight, underline, strikeout or squiggly annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public class TextMarkupAnnotationView extends PlainAnnotationView {
    public TextMarkupAnnotationView(Context context, PdfConfiguration configuration, PdfDocument document) {
        super(context);
    }
}
