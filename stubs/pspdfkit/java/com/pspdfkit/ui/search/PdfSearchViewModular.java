// Stand-in for the PSPDFKit PDF SDK (not to be had): a search view over a document. Children put
// in it by a layout stay on top; below them come a query field and the list of results. A search
// runs when the query is sent from the keyboard, over the document's text (from PDFBox).
package com.pspdfkit.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Builds its query field and result list once, whichever of inflate, show or clear comes first. A
 * blank term or a missing document starts no search. Otherwise the running search is disposed of
 * and a new one runs on an io thread. It collects non-overlapping matches, case ignored, each with
 * up to 30 characters of context on each side, and shows them on the main thread; an error shows
 * none. Unlike the SDK's view, which runs the SDK's own text search, this stub matches plain
 * lowercased substrings of each page's text and ignores the configuration given to setDocument.
 */
public class PdfSearchViewModular extends LinearLayout implements PdfSearchView {
    private static final int SNIPPET_CONTEXT = 30;

    private final List<SearchResult> results = new ArrayList<>();
    private EditText query;
    private ArrayAdapter<String> adapter;
    private PdfDocument document;
    private SimpleSearchResultListener listener;
    private Disposable search;

    public PdfSearchViewModular(Context context) {
        this(context, null);
    }

    public PdfSearchViewModular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        build();
    }

    private void build() {
        if (query != null) {
            return;
        }
        query = new EditText(getContext());
        query.setHint(R.string.pspdf__search_hint);
        query.setSingleLine(true);
        query.setTextColor(Color.BLACK);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((view, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                search(view.getText().toString());
                return true;
            }
            return false;
        });
        addView(query, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onSearchResultSelected(results.get(position));
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDocument(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public void setSearchViewListener(SimpleSearchResultListener listener) {
        this.listener = listener;
    }

    public void show() {
        build();
        setVisibility(VISIBLE);
        query.requestFocus();
    }

    public void hide() {
        setVisibility(GONE);
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void clear() {
        if (search != null) {
            search.dispose();
        }
        build();
        query.setText("");
        showResults(new ArrayList<>());
        if (listener != null) {
            listener.onSearchCleared();
        }
    }

    private void search(String term) {
        if (document == null || term.trim().isEmpty()) {
            return;
        }
        if (search != null) {
            search.dispose();
        }
        if (listener != null) {
            listener.onSearchStarted(term);
        }
        PdfDocument searched = document;
        search = Single.fromCallable(() -> find(searched, term))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, error -> showResults(new ArrayList<>()));
    }

    /** Every place the term is on a page, case ignored, in page order. */
    private static List<SearchResult> find(PdfDocument document, String term) throws Exception {
        List<SearchResult> found = new ArrayList<>();
        String wanted = term.toLowerCase(Locale.ROOT);
        for (int page = 0; page < document.getPageCount(); page++) {
            String text = document.getPageText(page);
            String lower = text.toLowerCase(Locale.ROOT);
            for (int at = lower.indexOf(wanted); at >= 0; at = lower.indexOf(wanted, at + wanted.length())) {
                int end = at + wanted.length();
                SearchResult.TextBlock block = new SearchResult.TextBlock(text.substring(at, end), document.getTextRects(page, at, end));
                String snippet = text.substring(Math.max(0, at - SNIPPET_CONTEXT), Math.min(text.length(), end + SNIPPET_CONTEXT));
                found.add(new SearchResult(page, block, snippet.replaceAll("\\s+", " ").trim()));
            }
        }
        return found;
    }

    private void showResults(List<SearchResult> found) {
        results.clear();
        results.addAll(found);
        adapter.clear();
        for (SearchResult result : found) {
            adapter.add(document.getPageLabel(result.pageIndex, true) + "  " + result.snippet);
        }
    }
}
