// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of a sound annotation (it draws nothing).
package com.pspdfkit.framework;

import android.content.Context;

import com.pspdfkit.configuration.PdfConfiguration;

public class SoundAnnotationView extends PlainAnnotationView {
    public SoundAnnotationView(Context context, PdfConfiguration configuration) {
        super(context);
    }
}
