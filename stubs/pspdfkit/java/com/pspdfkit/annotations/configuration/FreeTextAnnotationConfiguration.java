// Stand-in for the PSPDFKit PDF SDK (not to be had): how free text annotations are made.
package com.pspdfkit.annotations.configuration;

public interface FreeTextAnnotationConfiguration {
    boolean isHorizontalResizingEnabled();

    boolean isVerticalResizingEnabled();
}
