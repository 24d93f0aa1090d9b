// Stand-in for the PSPDFKit PDF SDK (not to be had): a link to a page of the same document.
package com.pspdfkit.annotations.actions;

public class GoToAction extends Action {
    private final int pageIndex;

    public GoToAction(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public ActionType getType() {
        return ActionType.GOTO;
    }
}
