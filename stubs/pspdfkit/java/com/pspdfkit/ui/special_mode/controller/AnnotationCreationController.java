// Stand-in for the PSPDFKit PDF SDK (not to be had): the settings new annotations are made with.
package com.pspdfkit.ui.special_mode.controller;

/**
 * Has only four getters, where PSPDFKit's controller has more, such as getThickness.
 */
public interface AnnotationCreationController {
    int getColor();

    int getFillColor();

    float getAlpha();

    float getTextSize();
}
