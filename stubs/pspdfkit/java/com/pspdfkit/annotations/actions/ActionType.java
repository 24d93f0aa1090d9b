// Stand-in for the PSPDFKit PDF SDK (not to be had): the kinds of link action.
package com.pspdfkit.annotations.actions;

public enum ActionType {
    URI, GOTO
}
