// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a stamp annotation with a bitmap (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

public class ImageStampAnnotationView extends PlainAnnotationView {
    public ImageStampAnnotationView(Context context, PdfConfiguration configuration, PdfDocument document) {
        super(context);
    }
}
