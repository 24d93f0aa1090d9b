// Stand-in for the PSPDFKit PDF SDK (not to be had): adds annotations to a document's pages.
package com.pspdfkit.annotations;

import io.reactivex.Completable;

public interface AnnotationProvider {
    /** Completes once the annotation is on its page. */
    Completable addAnnotationToPageAsync(Annotation annotation);
}
