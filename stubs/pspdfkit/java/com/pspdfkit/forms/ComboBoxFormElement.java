// Stand-in for the PSPDFKit PDF SDK (not to be had): a form's combo box.
package com.pspdfkit.forms;

public interface ComboBoxFormElement extends FormElement {
    boolean isSpellCheckEnabled();
}
