// Stand-in for the PSPDFKit PDF SDK (not to be had): what a text field takes.
package com.pspdfkit.forms;

public enum TextInputFormat {
    NORMAL, NUMBER
}
