// Stand-in for the PSPDFKit PDF SDK (not to be had): what the search view tells its listener.
package com.pspdfkit.ui.search;

import com.pspdfkit.document.search.SearchResult;

public class SimpleSearchResultListener {
    public void onSearchStarted(String searchTerm) {
    }

    public void onSearchResultSelected(SearchResult result) {
    }

    public void onSearchCleared() {
    }
}
