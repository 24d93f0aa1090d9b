// Stand-in for the PSPDFKit PDF SDK (not to be had): the fragment that shows a PDF document. It
// loads the document (from a Uri, or read from a DataProvider) in the background and shows the
// current page, or two pages side by side in a double layout, as a bitmap rendered by PDFBox. A
// fling turns the page in the configured scroll direction, a tap is told to the listeners (with
// the link under it, followed by the fragment when no listener handles it). The stand-in does not
// zoom and shows one page (or spread) at a time in both scroll modes.
package com.pspdfkit.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.annotations.configuration.AnnotationConfigurationRegistry;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.search.PdfSearchView;
import com.pspdfkit.ui.search.PdfSearchViewModular;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.pspdfkit.utils.Size;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PdfFragment extends Fragment implements DocumentListener {
    private static final int READ_BLOCK = 1 << 20;
    private static final int HIGHLIGHT = 0x66FFD600;

    private final List<DocumentListener> listeners = new ArrayList<>();
    private final List<SearchResultHighlighter> highlighters = new ArrayList<>();
    private final SearchResultHighlighter.SearchResultHighlighterListener redraw = results -> showPage();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri documentUri;
    private DataProvider dataProvider;
    private String password;
    private PdfDocument document;
    private PdfConfiguration configuration;
    private OnDocumentLongPressListener longPressListener;
    private int pageIndex;
    private boolean destroyed;
    private ImageView pageView;
    private Spread spread;
    private Disposable loading;
    private Disposable rendering;

    public static PdfFragment newInstance(Uri documentUri, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.documentUri = documentUri;
        fragment.configuration = configuration;
        return fragment;
    }

    public static PdfFragment newInstance(DataProvider dataProvider, String password, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.dataProvider = dataProvider;
        fragment.password = password;
        fragment.configuration = configuration;
        return fragment;
    }

    /** Shows a document already loaded by another fragment; they share it. */
    public static PdfFragment newInstance(PdfDocument document, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.document = document;
        fragment.configuration = configuration;
        document.hold();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PdfDocument loaded = document;
        if (loaded != null) {
            handler.post(() -> show(loaded));
            return;
        }
        Context context = requireContext().getApplicationContext();
        loading = Single.fromCallable(() -> open(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(opened -> {
                    opened.hold();
                    document = opened;
                    show(opened);
                }, this::onDocumentLoadFailed);
    }

    private PdfDocument open(Context context) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (dataProvider != null) {
            long size = dataProvider.getSize();
            long offset = 0;
            while (offset < size) {
                byte[] block = dataProvider.read(Math.min(READ_BLOCK, size - offset), offset);
                if (block.length == 0) {
                    throw new IOException("The data provider gave no data at " + offset + " of " + size);
                }
                data.write(block);
                offset += block.length;
            }
        } else {
            String scheme = documentUri.getScheme();
            ContentResolver resolver = context.getContentResolver();
            try (InputStream in = scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)
                    ? new FileInputStream(documentUri.getPath()) : resolver.openInputStream(documentUri)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    data.write(buffer, 0, n);
                }
            }
        }
        return new PdfDocument(data.toByteArray(), password, dataProvider);
    }

    private void show(PdfDocument loaded) {
        if (destroyed) {
            return;
        }
        pageIndex = Math.max(0, Math.min(pageIndex, loaded.getPageCount() - 1));
        showPage();
        onDocumentLoaded(loaded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.LTGRAY);
        pageView = new ImageView(inflater.getContext());
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (configuration.isInvertColors()) {
            pageView.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})));
        }
        GestureDetector gestures = new GestureDetector(inflater.getContext(), new Gestures());
        pageView.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                showPage();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rendering != null) {
            rendering.dispose();
        }
        pageView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (destroyed) {
            return;
        }
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (loading != null) {
            loading.dispose();
        }
        if (rendering != null) {
            rendering.dispose();
        }
        for (SearchResultHighlighter highlighter : highlighters) {
            highlighter.removeSearchResultHighlighterListener(redraw);
        }
        if (document != null) {
            try {
                document.letGo();
            } catch (IOException e) {
                onDocumentLoadFailed(e);
            }
        }
    }

    /** Tells the listeners that the document is loaded. */
    @Override
    public void onDocumentLoaded(PdfDocument document) {
        for (DocumentListener listener : new ArrayList<>(listeners)) {
            listener.onDocumentLoaded(document);
        }
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
        for (DocumentListener listener : new ArrayList<>(listeners)) {
            listener.onDocumentLoadFailed(exception);
        }
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    /** The search results of the highlighter are marked on the pages shown. */
    public void addDrawableProvider(SearchResultHighlighter highlighter) {
        // Only search highlighters can be added here, and only their results are drawn; PSPDFKit's
        // fragment takes any drawable provider.
        highlighters.add(highlighter);
        highlighter.addSearchResultHighlighterListener(redraw);
    }

    public void removeDrawableProvider(SearchResultHighlighter highlighter) {
        highlighters.remove(highlighter);
        highlighter.removeSearchResultHighlighterListener(redraw);
        showPage();
    }

    public void setOnDocumentLongPressListener(OnDocumentLongPressListener listener) {
        longPressListener = listener;
    }

    /** Null until the document is loaded. */
    public PdfDocument getDocument() {
        return document;
    }

    public AnnotationConfigurationRegistry getAnnotationConfiguration() {
        // Returns a fresh registry on every call, so nothing set on it is kept or read by this
        // fragment, unlike PSPDFKit, whose fragment keeps one registry that its annotation tools
        // use.
        return new AnnotationConfigurationRegistry();
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /** Pages are always shown fitted: the stand-in does not zoom. */
    public float getZoomScale(int pageIndex) {
        return 1f;
    }

    /**
     * Shows the page (before the document is loaded, the page it will open on); listeners are
     * told when it changes.
     */
    public void setPageIndex(int pageIndex, boolean animated) {
        // animated is never read here, so the new page replaces the old one at once; PSPDFKit
        // scrolls to the page with an animation when it is true.
        if (document == null) {
            this.pageIndex = pageIndex;
            return;
        }
        int page = Math.max(0, Math.min(pageIndex, document.getPageCount() - 1));
        if (page == this.pageIndex) {
            return;
        }
        this.pageIndex = page;
        showPage();
        for (DocumentListener listener : new ArrayList<>(listeners)) {
            listener.onPageChanged(document, page);
        }
    }

    /** The page shown, to give to another fragment showing the same document. */
    public Bundle getState() {
        Bundle state = new Bundle();
        state.putInt("pageIndex", pageIndex);
        return state;
    }

    public void setState(Bundle state) {
        if (state != null) {
            setPageIndex(state.getInt("pageIndex"), false);
        }
    }

    /** The search view in this fragment's window that searches its document. */
    public PdfSearchView getSearchView() {
        PdfSearchViewModular found = getActivity() == null ? null : findSearchView(getActivity().getWindow().getDecorView());
        return found != null ? found : () -> { };
    }

    private PdfSearchViewModular findSearchView(View view) {
        if (view instanceof PdfSearchViewModular && ((PdfSearchViewModular) view).getDocument() == document) {
            return (PdfSearchViewModular) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PdfSearchViewModular found = findSearchView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean isDoubleLayout() {
        PageLayoutMode mode = configuration.getLayoutMode();
        return mode == PageLayoutMode.DOUBLE || (mode == PageLayoutMode.AUTO
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** The current page, and the next one beside it in a double layout. */
    private int[] shownPages() {
        boolean single = !isDoubleLayout() || (configuration.isFirstPageAlwaysSingle() && pageIndex == 0)
                || pageIndex + 1 >= document.getPageCount();
        return single ? new int[]{pageIndex} : new int[]{pageIndex, pageIndex + 1};
    }

    private void showPage() {
        if (pageView == null || document == null || destroyed) {
            return;
        }
        if (rendering != null) {
            rendering.dispose();
        }
        int width = pageView.getWidth() > 0 ? pageView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = pageView.getHeight() > 0 ? pageView.getHeight() : getResources().getDisplayMetrics().heightPixels;
        List<SearchResult> marks = new ArrayList<>();
        for (SearchResultHighlighter highlighter : highlighters) {
            marks.addAll(highlighter.getSearchResults());
        }
        PdfDocument shown = document;
        int[] pages = shownPages();
        int padding = configuration.getPagePadding();
        ImageView view = pageView;
        rendering = Single.fromCallable(() -> new Spread(shown, pages, width, height, padding, marks))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawn -> {
                    spread = drawn;
                    view.setImageBitmap(drawn.bitmap);
                }, this::onDocumentLoadFailed);
    }

    private void turnPage(boolean forward) {
        int step = forward ? shownPages().length : (isDoubleLayout() ? 2 : 1);
        setPageIndex(pageIndex + (forward ? step : -step), true);
    }

    private void follow(LinkAnnotation link) {
        Action action = link.getAction();
        // Only go-to and URI actions are carried out; any other link action does nothing here,
        // whereas PSPDFKit also runs others, such as named actions.
        if (action instanceof GoToAction) {
            setPageIndex(((GoToAction) action).getPageIndex(), true);
        } else if (action instanceof UriAction) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((UriAction) action).getUri())));
            } catch (ActivityNotFoundException e) {
                // Nothing on the device opens such an address.
            }
        }
    }

    /** Pages rendered side by side, the search results on them marked. */
    private static final class Spread {
        final int[] pages;
        final float[] scales;
        final int[] lefts;
        final Bitmap bitmap;

        Spread(PdfDocument document, int[] pages, int width, int height, int padding, List<SearchResult> marks) throws IOException {
            this.pages = pages;
            scales = new float[pages.length];
            lefts = new int[pages.length];
            int pageWidth = (width - padding * (pages.length - 1)) / pages.length;
            Bitmap[] rendered = new Bitmap[pages.length];
            int totalWidth = 0;
            int totalHeight = 0;
            for (int i = 0; i < pages.length; i++) {
                rendered[i] = document.renderPage(pages[i], pageWidth, height);
                scales[i] = rendered[i].getWidth() / document.getPageSize(pages[i]).width;
                lefts[i] = totalWidth;
                totalWidth += rendered[i].getWidth() + padding;
                totalHeight = Math.max(totalHeight, rendered[i].getHeight());
            }
            bitmap = pages.length == 1 ? rendered[0] : Bitmap.createBitmap(totalWidth - padding, totalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            for (int i = 0; i < pages.length; i++) {
                if (pages.length > 1) {
                    canvas.drawBitmap(rendered[i], lefts[i], 0, null);
                }
                paint.setColor(HIGHLIGHT);
                for (SearchResult mark : marks) {
                    if (mark.pageIndex != pages[i]) {
                        continue;
                    }
                    for (RectF rect : mark.textBlock.pageRects) {
                        canvas.drawRect(lefts[i] + rect.left * scales[i], rect.top * scales[i],
                                lefts[i] + rect.right * scales[i], rect.bottom * scales[i], paint);
                    }
                }
            }
        }
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        private int tappedPage;
        private PointF tappedPoint;
        private LinkAnnotation tappedLink;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!locate(e)) {
                return false;
            }
            boolean handled = false;
            for (DocumentListener listener : new ArrayList<>(listeners)) {
                handled |= listener.onPageClick(document, tappedPage, e, tappedPoint, tappedLink);
            }
            if (!handled && tappedLink != null) {
                follow(tappedLink);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressListener != null && locate(e)) {
                // The listener's result is ignored here; in PSPDFKit, a false result lets the
                // fragment go on with its own long-press handling, such as text selection.
                longPressListener.onDocumentLongPress(document, tappedPage, e, tappedPoint, tappedLink);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (document == null) {
                return false;
            }
            boolean horizontal = configuration.getScrollDirection() == PageScrollDirection.HORIZONTAL;
            float along = horizontal ? velocityX : velocityY;
            float across = horizontal ? velocityY : velocityX;
            if (Math.abs(along) <= Math.abs(across)) {
                return false;
            }
            turnPage(along < 0);
            return true;
        }

        /** Finds the page, the point in PDF coordinates and the link under the event. */
        private boolean locate(MotionEvent e) {
            Spread shown = spread;
            if (document == null || pageView == null || shown == null) {
                return false;
            }
            Matrix toBitmap = new Matrix();
            pageView.getImageMatrix().invert(toBitmap);
            float[] point = {e.getX() - pageView.getPaddingLeft(), e.getY() - pageView.getPaddingTop()};
            toBitmap.mapPoints(point);
            int i = shown.pages.length - 1;
            while (i > 0 && point[0] < shown.lefts[i]) {
                i--;
            }
            tappedPage = shown.pages[i];
            Size size = document.getPageSize(tappedPage);
            tappedPoint = new PointF((point[0] - shown.lefts[i]) / shown.scales[i], size.height - point[1] / shown.scales[i]);
            tappedLink = null;
            try {
                // Only link annotations are looked up, so a tap on any other annotation passes
                // null; PSPDFKit passes whichever annotation was tapped.
                for (LinkAnnotation link : document.getLinkAnnotations(tappedPage)) {
                    RectF box = link.getBoundingBox();
                    if (tappedPoint.x >= box.left && tappedPoint.x <= box.right && tappedPoint.y <= box.top && tappedPoint.y >= box.bottom) {
                        tappedLink = link;
                    }
                }
            } catch (IOException ex) {
                onDocumentLoadFailed(ex);
            }
            return true;
        }
    }

    public interface OnDocumentLongPressListener {
        boolean onDocumentLongPress(PdfDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation longPressedAnnotation);
    }
}
