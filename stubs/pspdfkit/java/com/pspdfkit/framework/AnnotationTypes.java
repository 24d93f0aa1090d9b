// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the annotation types drawn over their pages.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.AnnotationType;

public final class AnnotationTypes {
    /** Every type but links, which are only followed. */
    public static boolean isSupportedType(AnnotationType type) {
        return type != AnnotationType.LINK;
    }
}
