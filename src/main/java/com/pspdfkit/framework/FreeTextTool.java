/*
 * Creates free text annotations, plain or callout, from single taps on a page. attach binds the
 * tool to a page layout and registers settings, deselection and document listeners, which cancel,
 * detach and exit remove again. Touches go first to the page editor while an annotation is
 * pending, then to a gesture detector; a confirmed tap dismisses the pending annotation of every
 * free text tool of the host, builds a new one at the tap point, styles it from the host's
 * settings and adds it to the document. Settings changes restyle the pending annotation, and
 * deselecting it clears it.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.configuration.FreeTextAnnotationConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.framework.views.page.PageContentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.framework.views.utils.TouchGestureDetector;
import com.pspdfkit.listeners.SimpleDocumentListener;
import com.pspdfkit.ui.inspector.views.BorderStylePreset;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.utils.FreeTextAnnotationUtils;
import com.pspdfkit.utils.Size;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class FreeTextTool implements AnnotationCreationTool, AnnotationManager.OnAnnotationCreationModeSettingsChangeListener,
    AnnotationManager.OnAnnotationDeselectedListener {
    final AnnotationCreationModeHandler toolHost;
    /**
     * Set in attach; the settings and tap paths use it only once an annotation or the document
     * exists, and both follow attach.
     */
    PageLayout pageLayout;
    private final AnnotationTool tool;
    private final Context context;
    private final TouchGestureDetector gestureDetector;
    private final AnnotationToolVariant toolVariant;

    /**
     * The annotation this tool created and is still editing; set on a tap, cleared by dismissal or
     * by its deselection.
     */
    private FreeTextAnnotation freeTextAnnotation = null;
    private PdfDocument document;
    /**
     * Raw screen coordinates of the last down event; cleared once a tap is accepted, so one down
     * yields at most one annotation.
     */
    private Point lastTouchPoint;
    private SimpleDocumentListener documentListener;

    public FreeTextTool(AnnotationCreationModeHandler toolHost, AnnotationTool tool, AnnotationToolVariant toolVariant) {
        this.toolHost = toolHost;
        this.toolVariant = toolVariant;
        context = toolHost.getContext();
        this.tool = tool;
        gestureDetector = new TouchGestureDetector(toolHost.getContext(), new FreeTextGestureListener());
    }

    @Override
    public ToolType getToolType() {
        // Only the callout tool maps to the callout tool type; every other tool value is treated
        // as plain free text.
        if (tool == AnnotationTool.FREETEXT_CALLOUT) {
            return ToolType.FREETEXT_CALLOUT_ANNOTATIONS;
        } else {
            return ToolType.FREETEXT_ANNOTATIONS;
        }
    }

    @Override
    public boolean cancel() {
        // Unlike detach, this also tells the host that the tool was cancelled.
        removeListeners();
        toolHost.onToolCancelled(this);
        return false;
    }

    @Override
    public void onAnnotationCreationModeSettingsChange(AnnotationCreationController controller) {
        // Only a pending annotation is restyled; the page editor is refreshed so the new style
        // shows.
        if (freeTextAnnotation != null) {
            freeTextAnnotation.setColor(controller.getColor());
            freeTextAnnotation.setTextSize(controller.getTextSize());
            freeTextAnnotation.setFillColor(controller.getFillColor());
            freeTextAnnotation.setAlpha(controller.getAlpha());
            pageLayout.getPageEditor().refresh();
        }
    }

    @Override
    public void onAnnotationDeselected(Annotation annotation, boolean animate) {
        // Identity check: only the deselection of this tool's own annotation drops the reference.
        if (annotation == freeTextAnnotation) {
            freeTextAnnotation = null;
        }
    }

    @Override
    public void drawOverlay(Canvas canvas) {

    }

    @Override
    public void applyMatrix(Matrix matrix) {

    }

    @Override
    public boolean detach() {
        // Removes listeners without notifying the host; exit calls this and then reports the exit.
        removeListeners();
        return false;
    }

    @Override
    public AnnotationTool getAnnotationTool() {
        return tool;
    }

    @Override
    public AnnotationToolVariant getAnnotationToolVariant() {
        return toolVariant;
    }

    @Override
    public void attach(PageContentView pageView) {
        // The tool works on the page layout that owns the given content view and on that layout's
        // document.
        pageLayout = pageView.getParentView();
        document = pageLayout.getState().getDocument();

        toolHost.getAnnotationManager().addOnAnnotationCreationModeSettingsChangeListener(this);
        toolHost.getAnnotationManager().addOnAnnotationDeselectedListener(this);
        toolHost.onToolAttached(this);
        // A new listener is made on each attach and registered with the fragment; removeListeners
        // unregisters it.
        documentListener = new SimpleDocumentListener() {
            @Override
            public void onPageChanged(PdfDocument document, int pageIndex) {
                if (pageIndex != pageLayout.getState().getPageIndex()) {
                    // Dismiss the annotation once its page is no longer visible.
                    if (!pageLayout.getLocalVisibleRect(new Rect())) {
                        dismissAnnotation(false);
                    }
                }
            }
        };
        toolHost.getFragment().addDocumentListener(documentListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (freeTextAnnotation != null) {
            // The page editor sees the event first; the gesture detector gets it only when the
            // editor does not consume it.
            return pageLayout.getPageEditor().onTouchEvent(motionEvent) || gestureDetector.onTouchEvent(motionEvent);
        }

        return gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public boolean exit() {
        detach();
        toolHost.onToolExited(this);
        return false;
    }

    public void dismissAnnotation(boolean saveAnnotation) {
        // Does nothing without a pending annotation, so it can be called on every free text tool.
        if (freeTextAnnotation == null) {
            return;
        }
        pageLayout.getPageEditor().deselectAnnotations(false, saveAnnotation);
        freeTextAnnotation = null;
    }

    private void removeListeners() {
        toolHost.getAnnotationManager().removeOnAnnotationCreationModeSettingsChangeListener(this);
        toolHost.getAnnotationManager().removeOnAnnotationDeselectedListener(this);

        // The listener exists only after attach, so a cancel or detach before attach skips this
        // step.
        if (documentListener != null) {
            toolHost.getFragment().removeDocumentListener(documentListener);
        }
    }

    private class FreeTextGestureListener extends TouchGestureDetector.GestureListener {

        @Override
        public void onUp(MotionEvent event) {
            // The down point stays until the tap is confirmed, which comes after the finger is up.
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Raw coordinates, so the slop check at tap time compares positions in the same screen
            // space.
            lastTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // No preceding down event, or the finger moved too far.
            if (lastTouchPoint == null || UiUtils.exceedsTouchSlop(context, lastTouchPoint.x, lastTouchPoint.y, (int) e.getRawX(), (int) e.getRawY())) {
                return false;
            }
            lastTouchPoint = null;

            // Only this instance saves its annotation; other free text tools dismiss theirs
            // without saving.
            for (AnnotationCreationTool creationTool : toolHost.getTools()) {
                if (creationTool instanceof FreeTextTool) {
                    // Dismiss the annotations of all free text tools.
                    ((FreeTextTool) creationTool).dismissAnnotation(creationTool == FreeTextTool.this);
                }
            }

            // Without a document, which attach sets, nothing is created but the tap is still
            // reported as handled.
            if (document != null) {
                final Matrix pdfToViewTransformation = pageLayout.getPdfToViewTransformation(null);

                // Height is the larger of the minimum that fits the current border thickness and
                // text size and an 80dp box scaled by zoom and converted to PDF units; at density
                // 2 and zoom 1.5 that box is 240 view pixels before conversion. The box is square.
                final float minHeight = UiUtils.calculateMinimumFreeTextHeight(toolHost.getThickness(), toolHost.getTextSize());
                final float preferredHeight = UiUtils.dpToPx(pageLayout.getContext(), 80);
                final float height = Math.max(minHeight, TransformationUtils.convertViewLengthToPdf(preferredHeight * pageLayout.getState().getZoomScale(), pdfToViewTransformation));
                final float width = height;
                final float x = e.getX();
                final float y = e.getY();

                final PointF transformedPoint = new PointF(x, y);
                TransformationUtils.convertViewPointToPdf(transformedPoint, pdfToViewTransformation);

                // Top is the tap y and bottom lies height below it, matching the page bounds given
                // to constrainRect, where top is the page height and bottom is 0, so the box
                // extends right of and below the tap in PDF space.
                RectF boundingRect = new RectF(transformedPoint.x, transformedPoint.y, transformedPoint.x + width,
                                               transformedPoint.y - height);
                Size pageSize = document.getPageSize(pageLayout.getState().getPageIndex());
                UiUtils.constrainRect(boundingRect, new RectF(0, pageSize.height, pageSize.width, 0));
                // Scrolls the page so the new box is visible, over 200 milliseconds.
                pageLayout.getParentView().scrollToRect(boundingRect, pageLayout.getState().getPageIndex(), 200L, false);

                // Starts with empty text on the current page; the host is told of the annotation
                // before it is styled.
                freeTextAnnotation = new FreeTextAnnotation(pageLayout.getState().getPageIndex(), boundingRect, "");
                toolHost.onAnnotationCreated(freeTextAnnotation);

                freeTextAnnotation.setColor(toolHost.getColor());
                freeTextAnnotation.setTextSize(toolHost.getTextSize());
                freeTextAnnotation.setFillColor(toolHost.getFillColor());
                freeTextAnnotation.setAlpha(toolHost.getAlpha());

                // Set border style.
                final BorderStylePreset preset = toolHost.getBorderStylePreset();
                freeTextAnnotation.setBorderStyle(preset.getBorderStyle());
                freeTextAnnotation.setBorderEffect(preset.getBorderEffect());
                freeTextAnnotation.setBorderEffectIntensity(preset.getBorderEffectIntensity());
                freeTextAnnotation.setBorderDashArray(preset.getDashArray());

                // Set border.
                if (preset.hasBorder()) {
                    // Presets with a border take the host's thickness; otherwise the width is
                    // fixed at 1.
                    freeTextAnnotation.setBorderWidth(toolHost.getThickness());
                } else {
                    freeTextAnnotation.setBorderWidth(1f);
                }

                freeTextAnnotation.setFontName(toolHost.getFont().getName());

                if (tool == AnnotationTool.FREETEXT_CALLOUT) {
                    freeTextAnnotation.setIntent(FreeTextAnnotation.FreeTextAnnotationIntent.FREE_TEXT_CALLOUT);
                    // The callout takes the first line end of the host's pair.
                    freeTextAnnotation.setLineEnd(toolHost.getLineEnds().first);

                    // Resize the annotation to fit its text.
                    UiUtils.resizeToFitText(freeTextAnnotation, pageSize, FreeTextAnnotationUtils.ScaleMode.SCALE,
                                                                    FreeTextAnnotationUtils.ScaleMode.SCALE, null);

                    final RectF originRect = freeTextAnnotation.getBoundingBox(boundingRect);

                    final List<PointF> calloutPoints = new ArrayList<>();
                    // The first callout point sits 100 units left of the box and 50 below its
                    // vertical center, clamped at 0: with left 30 and centerY 200 it is (0, 150).
                    final PointF firstCalloutPoint = new PointF(Math.max(0f, originRect.left - 100f),
                                                                Math.max(0f, originRect.centerY() - 50f));
                    calloutPoints.add(firstCalloutPoint);
                    // Two placeholder points at the origin complete the three-point list handed to
                    // updateCallOutPoints.
                    calloutPoints.add(new PointF());
                    calloutPoints.add(new PointF());
                    freeTextAnnotation.setCallOutPoints(calloutPoints);
                    UiUtils.updateCallOutPoints(freeTextAnnotation);
                } else {
                    // The configuration may be null, and then no fit-to-text resize is done;
                    // boundingRect.height() is negative here since top exceeds bottom, so the size
                    // given to setRotation has a positive height.
                    final FreeTextAnnotationConfiguration configuration = toolHost.getFragment().getAnnotationConfiguration().get(tool,
                                                                                                                                  toolVariant,
                                                                                                                                  FreeTextAnnotationConfiguration.class);

                    // Reset rotation every time an annotation is added.
                    freeTextAnnotation.setRotation(0, new Size(boundingRect.width(), -boundingRect.height()));

                    // Horizontal resizing wins and scales both dimensions; only when it is off
                    // does vertical resizing scale the height with the width fixed.
                    if (configuration != null) {
                        if (configuration.isHorizontalResizingEnabled()) {
                            UiUtils.resizeToFitText(freeTextAnnotation, pageSize,
                                     FreeTextAnnotationUtils.ScaleMode.SCALE, FreeTextAnnotationUtils.ScaleMode.SCALE, null);
                        } else if (configuration.isVerticalResizingEnabled()) {
                            UiUtils.resizeToFitText(freeTextAnnotation, pageSize, FreeTextAnnotationUtils.ScaleMode.FIXED,
                                     FreeTextAnnotationUtils.ScaleMode.SCALE, null);
                        }
                    }
                }

                // Captured in a local so the completion handler gets this annotation even if the
                // field is cleared or replaced before the add finishes.
                final FreeTextAnnotation annotation = freeTextAnnotation;
                // The result is delivered on the Android main thread to an AnnotationAddedHandler
                // holding this tool and the annotation.
                document.getAnnotationProvider()
                        .addAnnotationToPageAsync(annotation)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new AnnotationAddedHandler(FreeTextTool.this, annotation));
            }
            return true;
        }
    }
}
