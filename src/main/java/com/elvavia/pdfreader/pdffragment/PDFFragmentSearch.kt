/*
 * Reacts to PSPDFKit search events for a PDFFragment. Starting a search shows the clear button and
 * wires it to SearchClearClickListener. Selecting a result logs its text, moves to its page and,
 * half a second later, highlights only that result through SearchSelectRunnable. Clearing hides
 * the button and drops the highlights. The three classes share state only through the fragment,
 * its highlighter and its activity's views, so each UI step does nothing while the fragment has no
 * activity or no highlighter.
 */
package com.elvavia.pdfreader.pdffragment

import android.os.Handler
import android.view.View
import android.widget.Button
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.search
import com.pspdfkit.document.search.SearchResult
import com.pspdfkit.ui.search.SimpleSearchResultListener

class PDFFragmentSearch(val fragment: PDFFragment) : SimpleSearchResultListener() {

    internal fun highlightResults(fragment: PDFFragment, list: List<SearchResult>): Unit? {
        return fragment.highlighter?.setSearchResults(list)
    }

    override fun onSearchStarted(searchTerm: String) {
        fragment.activity
            ?.findViewById<Button>(R.id.search_clear_btn)
            ?.apply {
                visibility = View.VISIBLE
                setOnClickListener(SearchClearClickListener(this@PDFFragmentSearch))
            }
    }

    override fun onSearchResultSelected(result: SearchResult?) {
        super.onSearchResultSelected(result)
        result?.let {
            Logger.search(it.textBlock.text)

            val pageIndexSelected = result.pageIndex
            fragment.setPageIndex(pageIndexSelected, false)
            // The highlight is applied 500 ms after the page change is requested, not at once;
            // Handler() takes the calling thread's looper, so the runnable later runs on that same
            // thread.
            Handler().postDelayed(SearchSelectRunnable(this, result), 500)
        }
    }

    override fun onSearchCleared() {
        super.onSearchCleared()
        val btn = fragment.activity?.findViewById<Button>(R.id.search_clear_btn)
        btn?.visibility = View.GONE
        fragment.highlighter?.clearSearchResults()
    }
}

private class SearchClearClickListener(val searchCallBack: PDFFragmentSearch) : View.OnClickListener {
    override fun onClick(v: View?) {
        searchCallBack.fragment.pspdffragment.searchView.clear()
        searchCallBack.fragment.mysearcheventlistener?.let {
            searchCallBack.fragment.highlighter?.removeSearchResultHighlighterListener(it)
        }
        (v as Button).visibility = View.INVISIBLE
    }
}

private class SearchSelectRunnable(val searchCallBack: PDFFragmentSearch, val result: SearchResult) : Runnable {
    override fun run() {
        val selectedResults = ArrayList<SearchResult>()
        selectedResults.add(result)
        searchCallBack.highlightResults(searchCallBack.fragment, selectedResults)
    }
}
