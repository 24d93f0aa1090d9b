// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a note or file annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;

public class NoteAnnotationView extends PlainAnnotationView {
    public NoteAnnotationView(Context context, PdfConfiguration configuration) {
        super(context);
    }
}
