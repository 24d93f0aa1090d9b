// Stand-in for the PSPDFKit PDF SDK (not to be had): an open PDF document. The PDF work (pages,
// sizes, labels, text, links and page bitmaps) is handed on to Apache PDFBox.
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.utils.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class PdfDocument {
    private final PDDocument pdf;
    private final DataProvider dataProvider;
    private final PDFRenderer renderer;
    private final String uid;
    private final String[] labels;
    private final BookmarkProvider bookmarkProvider = new BookmarkProvider();
    private final List<PageText> texts;
    private final List<List<LinkAnnotation>> links;
    private int users;

    /**
     * Opens the PDF held in data, read from dataProvider if not null: its uid is then the
     * provider's one, else (or when that is empty) the MD5 of the data.
     */
    public PdfDocument(byte[] data, String password, DataProvider dataProvider) throws IOException {
        pdf = password == null ? Loader.loadPDF(data) : Loader.loadPDF(data, password);
        renderer = new PDFRenderer(pdf);
        this.dataProvider = dataProvider;
        String providerUid = dataProvider == null ? null : dataProvider.getUid();
        uid = providerUid == null || providerUid.isEmpty() ? md5(data) : providerUid;
        PDPageLabels pageLabels = pdf.getDocumentCatalog().getPageLabels();
        labels = pageLabels == null ? null : pageLabels.getLabelsByPageIndices();
        texts = new ArrayList<>(Collections.nCopies(getPageCount(), (PageText) null));
        links = new ArrayList<>(Collections.nCopies(getPageCount(), (List<LinkAnnotation>) null));
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return uid;
    }

    public BookmarkProvider getBookmarkProvider() {
        return bookmarkProvider;
    }

    /** The stand-in adds no annotations to a document: adding one fails. */
    public AnnotationProvider getAnnotationProvider() {
        return annotation -> Completable.error(new UnsupportedOperationException("The PDF stand-in adds no annotations"));
    }

    public int getPageCount() {
        return pdf.getNumberOfPages();
    }

    /**
     * The page's own label, else (with substitute) its number counted from 1, else null; null too
     * for an index outside the document.
     */
    public String getPageLabel(int pageIndex, boolean substituteWithPlainLabel) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            return null;
        }
        if (labels != null && pageIndex < labels.length && labels[pageIndex] != null) {
            return labels[pageIndex];
        }
        return substituteWithPlainLabel ? String.valueOf(pageIndex + 1) : null;
    }

    /** The visible page size in points, rotation applied. */
    public Size getPageSize(int pageIndex) {
        PDPage page = pdf.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return new Size(turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
    }

    /**
     * The context is not used here, and the bitmap keeps the page's proportions, so it can be
     * narrower or shorter than width x height, while PSPDFKit gives a bitmap of the size asked.
     */
    public Single<Bitmap> renderPageToBitmapAsync(Context context, int pageIndex, int width, int height) {
        return Single.fromCallable(() -> renderPage(pageIndex, width, height)).subscribeOn(Schedulers.computation());
    }

    /** Renders the page to fit in width x height, keeping its proportions. */
    public Bitmap renderPage(int pageIndex, int width, int height) throws IOException {
        Size size = getPageSize(pageIndex);
        float scale = Math.min(width / size.width, height / size.height);
        BufferedImage image;
        synchronized (this) {
            image = renderer.renderImage(pageIndex, Math.max(scale, 0.01f), ImageType.RGB);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** The page's text, in reading order (the stand-in's own, for search). */
    public String getPageText(int pageIndex) throws IOException {
        return pageText(pageIndex).text.toString();
    }

    /**
     * Where the characters start..end of the page's text are, in points from the page's top left
     * (the stand-in's own, for search highlights).
     */
    public List<RectF> getTextRects(int pageIndex, int start, int end) throws IOException {
        PageText text = pageText(pageIndex);
        List<RectF> rects = new ArrayList<>();
        for (int i = start; i < end && i < text.boxes.size(); i++) {
            RectF box = text.boxes.get(i);
            if (box == null) {
                continue;
            }
            RectF last = rects.isEmpty() ? null : rects.get(rects.size() - 1);
            if (last != null && Math.abs(last.top - box.top) < 1f) {
                last.union(box);
            } else {
                rects.add(new RectF(box));
            }
        }
        return rects;
    }

    private synchronized PageText pageText(int pageIndex) throws IOException {
        PageText text = texts.get(pageIndex);
        if (text == null) {
            text = new PageText();
            text.setSortByPosition(true);
            text.setStartPage(pageIndex + 1);
            text.setEndPage(pageIndex + 1);
            text.writeText(pdf, new StringWriter());
            texts.set(pageIndex, text);
        }
        return text;
    }

    /**
     * The page's links, with their areas in PDF coordinates from the visible page's bottom left
     * (the stand-in's own, for taps on the page).
     */
    public synchronized List<LinkAnnotation> getLinkAnnotations(int pageIndex) throws IOException {
        List<LinkAnnotation> pageLinks = links.get(pageIndex);
        if (pageLinks == null) {
            pageLinks = new ArrayList<>();
            for (PDAnnotation annotation : pdf.getPage(pageIndex).getAnnotations()) {
                if (annotation instanceof PDAnnotationLink) {
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDRectangle r = link.getRectangle();
                    PDRectangle crop = pdf.getPage(pageIndex).getCropBox();
                    float x = crop.getLowerLeftX();
                    float y = crop.getLowerLeftY();
                    RectF bounds = new RectF(r.getLowerLeftX() - x, r.getUpperRightY() - y, r.getUpperRightX() - x, r.getLowerLeftY() - y);
                    pageLinks.add(new LinkAnnotation(pageIndex, bounds, action(link)));
                }
            }
            links.set(pageIndex, pageLinks);
        }
        return pageLinks;
    }

    private static Action action(PDAnnotationLink link) throws IOException {
        PDAction action = link.getAction();
        if (action instanceof PDActionURI) {
            return new UriAction(((PDActionURI) action).getURI());
        }
        PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
        if (destination instanceof PDPageDestination) {
            return new GoToAction(((PDPageDestination) destination).retrievePageNumber());
        }
        return null;
    }

    /** Each fragment showing the document holds it; the last one to let go closes it. */
    public synchronized void hold() {
        users++;
    }

    /** The last holder to let go closes the PDF and releases the data provider. */
    public synchronized void letGo() throws IOException {
        users--;
        if (users == 0) {
            pdf.close();
            if (dataProvider != null) {
                dataProvider.release();
            }
        }
    }

    /** Collects the page's characters and where each one is drawn. */
    private static final class PageText extends PDFTextStripper {
        final StringBuilder text = new StringBuilder();
        final List<RectF> boxes = new ArrayList<>();

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition p : positions) {
                String unicode = p.getUnicode();
                RectF box = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                        p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                for (int i = 0; i < unicode.length(); i++) {
                    text.append(unicode.charAt(i));
                    boxes.add(box);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            separator(' ');
        }

        @Override
        protected void writeLineSeparator() {
            separator('\n');
        }

        private void separator(char c) {
            text.append(c);
            boxes.add(null);
        }
    }
}
