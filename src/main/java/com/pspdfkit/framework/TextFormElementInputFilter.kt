package com.pspdfkit.framework

import android.text.InputFilter
import android.text.Spanned
import com.pspdfkit.datastructures.Range
import com.pspdfkit.forms.TextFormElement

/**
 * Takes care of formatting text to be used with TextFormElement.
 */
internal class TextFormElementInputFilter(private val formElement: TextFormElement) : InputFilter {
    /**
     * Returning null accepts the typed text as it is. Returning the replaced range of dest leaves
     * the field unchanged.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val newText = source.subSequence(start, end).toString()
        // The range is given as start and length, so replacing characters 2 to 5 gives Range(2,
        // 3).
        val newTextResult = TextInputValidator.validateAndFormat(formElement, dest.toString(), newText, Range(dstart, dend - dstart), false)
        val formattedText = newTextResult.formattedText
        // When formatting changes the result, the formatted text goes straight to the form element
        // and the keystroke is discarded. A null result also rejects the edit.
        if (formattedText != null) {
            // Check if we didn't actually change that much from users perspective.
            val actualNewText = dest.replaceRange(dstart, dend, newText).toString()
            if (formattedText == actualNewText) {
                // Return null to not change anything.
                return null
            }
            // Apply formatted text.
            formElement.setText(formattedText)
        }
        // Returning the replaced range unchanged rejects the edit in the text field.
        return dest.subSequence(dstart, dend)
    }
}
