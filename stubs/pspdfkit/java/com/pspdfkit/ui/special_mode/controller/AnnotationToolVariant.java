// Stand-in for the PSPDFKit PDF SDK (not to be had): a variant of an annotation tool with settings of its own.
package com.pspdfkit.ui.special_mode.controller;

/**
 * Has no members, unlike PSPDFKit's class, which offers defaultVariant().
 */
public final class AnnotationToolVariant {
}
