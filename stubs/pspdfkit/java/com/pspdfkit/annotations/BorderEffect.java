// Stand-in for the PSPDFKit PDF SDK (not to be had): an effect drawn on an annotation's border.
package com.pspdfkit.annotations;

public enum BorderEffect {
    NO_EFFECT, CLOUDY
}
