/*
 * Builds Android InputType bit masks for editing form fields. Each element's settings OR flag bits
 * into a mask that starts at zero, and the element's input format then adds the class bits: a
 * number format gets the number class with decimals, and every other format gets the text class.
 */
package com.pspdfkit.framework

import android.text.InputType
import com.pspdfkit.forms.ComboBoxFormElement
import com.pspdfkit.forms.TextFormElement
import com.pspdfkit.forms.TextInputFormat

/**
 * Helps to determine InputType to apply on EditText based on form element settings.
 */
internal object InputTypeFlags {
    /**
     * Gets InputType flags that should be applied for text form field.
     */
    fun getTextInputFlags(formElement: TextFormElement): Int {
        var flags = 0
        // Exactly one of the auto correct and no suggestions bits is set, depending on spell
        // check.
        if (formElement.isSpellCheckEnabled) {
            flags = flags or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        } else {
            flags = flags or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Example: a multi-line field with spell check on and a non-number format gives
        // AUTO_CORRECT | MULTI_LINE | CLASS_TEXT.
        if (formElement.isMultiLine) {
            flags = flags or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // OR is idempotent, so a password field whose spell check is already off ends with the
        // same mask.
        if (formElement.isPassword) {
            flags = flags or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val inputFormat = formElement.inputFormat
        flags = flags or getInputFormatFlag(inputFormat)
        return flags
    }

    /**
     * Gets InputType flags for text form element with choices.
     */
    fun getComboBoxInputFlags(formElement: ComboBoxFormElement): Int {
        var flags = 0
        if (formElement.isSpellCheckEnabled) {
            flags = flags or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        } else {
            flags = flags or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // Combo boxes get no multi-line or password bits, and their format is looked up through
        // TextInputValidator rather than read from the element.
        flags = flags or getInputFormatFlag(TextInputValidator.getInputFormat(formElement))
        return flags
    }

    private fun getInputFormatFlag(inputFormat: TextInputFormat): Int {
        return when (inputFormat) {
            TextInputFormat.NUMBER -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> InputType.TYPE_CLASS_TEXT
        }
    }
}
