// Stand-in for the PSPDFKit PDF SDK (not to be had): a stretch of text, from its start and length.
package com.pspdfkit.datastructures;

public class Range {
    public final int startPosition;
    public final int length;

    public Range(int startPosition, int length) {
        this.startPosition = startPosition;
        this.length = length;
    }
}
