// Stand-in for the PSPDFKit PDF SDK (not to be had): how a PdfFragment shows its document. The
// stand-in has no text selection, copy, editing, autosave or link detection: those settings are
// accepted and have nothing to act on.
package com.pspdfkit.configuration;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;

public class PdfConfiguration {
    private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
    private PageLayoutMode layoutMode = PageLayoutMode.AUTO;
    private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
    private PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;
    private boolean invertColors;
    private boolean firstPageAlwaysSingle;
    private int pagePadding;

    public PageScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public PageLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public PageScrollMode getScrollMode() {
        return scrollMode;
    }

    public PageFitMode getFitMode() {
        return fitMode;
    }

    public boolean isInvertColors() {
        return invertColors;
    }

    public boolean isFirstPageAlwaysSingle() {
        return firstPageAlwaysSingle;
    }

    /** The gap between two pages shown side by side, in pixels. */
    public int getPagePadding() {
        return pagePadding;
    }

    public static class Builder {
        private final PdfConfiguration configuration = new PdfConfiguration();

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            configuration.scrollDirection = scrollDirection;
            return this;
        }

        public Builder layoutMode(PageLayoutMode layoutMode) {
            configuration.layoutMode = layoutMode;
            return this;
        }

        public Builder scrollMode(PageScrollMode scrollMode) {
            configuration.scrollMode = scrollMode;
            return this;
        }

        public Builder fitMode(PageFitMode fitMode) {
            configuration.fitMode = fitMode;
            return this;
        }

        public Builder invertColors(boolean invertColors) {
            configuration.invertColors = invertColors;
            return this;
        }

        public Builder firstPageAlwaysSingle(boolean firstPageAlwaysSingle) {
            configuration.firstPageAlwaysSingle = firstPageAlwaysSingle;
            return this;
        }

        public Builder pagePadding(int pagePadding) {
            configuration.pagePadding = pagePadding;
            return this;
        }

        public Builder disableCopyPaste() {
            return this;
        }

        public Builder automaticallyGenerateLinks(boolean automaticallyGenerateLinks) {
            return this;
        }

        public Builder disableAnnotationEditing() {
            return this;
        }

        public Builder disableFormEditing() {
            return this;
        }

        public Builder disableAnnotationRotation() {
            return this;
        }

        public Builder textSelectionEnabled(boolean textSelectionEnabled) {
            return this;
        }

        public Builder autosaveEnabled(boolean autosaveEnabled) {
            return this;
        }

        /**
         * Ignored in this stub, while in PSPDFKit true makes the fragment reopen a document at the
         * page last viewed.
         */
        public Builder restoreLastViewedPage(boolean restoreLastViewedPage) {
            return this;
        }

        public PdfConfiguration build() {
            return configuration;
        }
    }
}
