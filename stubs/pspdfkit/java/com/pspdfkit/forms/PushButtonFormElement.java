// Stand-in for the PSPDFKit PDF SDK (not to be had): a form's push button.
package com.pspdfkit.forms;

import com.pspdfkit.annotations.actions.Action;

public interface PushButtonFormElement extends FormElement {
    /** What the button does, or null. */
    Action getAction();
}
