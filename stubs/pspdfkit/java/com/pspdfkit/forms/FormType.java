// Stand-in for the PSPDFKit PDF SDK (not to be had): the kinds of form element.
package com.pspdfkit.forms;

public enum FormType {
    /**
     * The SDK's FormType also has check box, radio button, list box and undefined kinds, which
     * this stub lacks.
     */
    PUSHBUTTON, TEXT, COMBOBOX, SIGNATURE
}
