// Stand-in for the PSPDFKit PDF SDK (not to be had): a field of a PDF form (the stand-in reads no forms).
package com.pspdfkit.forms;

public interface FormElement {
    FormType getType();
}
