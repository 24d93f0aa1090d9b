// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): checks and formats what is typed in form fields.
package com.pspdfkit.framework;

import com.pspdfkit.datastructures.Range;
import com.pspdfkit.forms.ComboBoxFormElement;
import com.pspdfkit.forms.TextFormElement;
import com.pspdfkit.forms.TextInputFormat;

public final class TextInputValidator {
    /** Combo boxes take any text. */
    public static TextInputFormat getInputFormat(ComboBoxFormElement formElement) {
        return TextInputFormat.NORMAL;
    }

    /** The text with range replaced by newText: the stand-in rejects and reformats nothing. */
    public static Result validateAndFormat(TextFormElement formElement, String text, String newText, Range range, boolean commit) {
        return new Result(new StringBuilder(text).replace(range.startPosition, range.startPosition + range.length, newText).toString());
    }

    public static final class Result {
        private final String formattedText;

        Result(String formattedText) {
            this.formattedText = formattedText;
        }

        /** The field's new text, or null when the edit is rejected. */
        public String getFormattedText() {
            return formattedText;
        }
    }
}
