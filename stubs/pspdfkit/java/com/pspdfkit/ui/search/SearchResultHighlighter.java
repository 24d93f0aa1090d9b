// Stand-in for the PSPDFKit PDF SDK (not to be had): the search results a PdfFragment marks on its
// pages, once added to it with addDrawableProvider.
package com.pspdfkit.ui.search;

import android.content.Context;

import com.pspdfkit.document.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchResultHighlighter {
    private final List<SearchResult> results = new ArrayList<>();
    private final List<SearchResultHighlighterListener> listeners = new ArrayList<>();

    /**
     * The context is never used and nothing is drawn here, unlike PSPDFKit's highlighter, which
     * draws the results as highlights on the pages it is added to.
     */
    public SearchResultHighlighter(Context context) {
    }

    public List<SearchResult> getSearchResults() {
        return new ArrayList<>(results);
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        results.clear();
        results.addAll(searchResults);
        changed();
    }

    public void clearSearchResults() {
        results.clear();
        changed();
    }

    private void changed() {
        for (SearchResultHighlighterListener listener : new ArrayList<>(listeners)) {
            listener.onSearchResultsChanged(getSearchResults());
        }
    }

    public void addSearchResultHighlighterListener(SearchResultHighlighterListener listener) {
        listeners.add(listener);
    }

    public void removeSearchResultHighlighterListener(SearchResultHighlighterListener listener) {
        listeners.remove(listener);
    }

    /** Told whenever the results change (a PdfFragment showing them redraws its page). */
    public interface SearchResultHighlighterListener {
        void onSearchResultsChanged(List<SearchResult> results);
    }
}
