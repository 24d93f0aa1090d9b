// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a redaction annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.ui.PdfFragment;

public class RedactAnnotationView extends PlainAnnotationView {
    public RedactAnnotationView(Context context, PdfConfiguration configuration, PdfFragment fragment) {
        super(context);
    }
}
