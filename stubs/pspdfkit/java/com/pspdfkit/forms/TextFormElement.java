// Stand-in for the PSPDFKit PDF SDK (not to be had): a form's text field.
package com.pspdfkit.forms;

public interface TextFormElement extends FormElement {
    boolean isSpellCheckEnabled();

    boolean isMultiLine();

    boolean isPassword();

    TextInputFormat getInputFormat();

    void setText(String text);
}
