// Stand-in for the PSPDFKit PDF SDK (not to be had): a width and a height.
package com.pspdfkit.utils;

public class Size {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
