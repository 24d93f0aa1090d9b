// Stand-in for the PSPDFKit PDF SDK (not to be had): what a link does.
package com.pspdfkit.annotations.actions;

public abstract class Action {
    public abstract ActionType getType();
}
