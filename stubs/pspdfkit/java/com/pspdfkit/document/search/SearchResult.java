// Stand-in for the PSPDFKit PDF SDK (not to be had): one place where a searched text was found.
package com.pspdfkit.document.search;

import android.graphics.RectF;

import java.util.List;

public class SearchResult {
    public final int pageIndex;
    public final TextBlock textBlock;
    /** The found text with some of the text around it, as the search view lists it. */
    public final String snippet;

    public SearchResult(int pageIndex, TextBlock textBlock, String snippet) {
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
        this.snippet = snippet;
    }

    /** The found text and where it is on the page, in points from the page's top left. */
    public static class TextBlock {
        public final String text;
        public final List<RectF> pageRects;

        public TextBlock(String text, List<RectF> pageRects) {
            this.text = text;
            this.pageRects = pageRects;
        }
    }
}
