/*
 * Extends the base view manager so that stamp annotations carrying a bitmap get pooled image stamp
 * views. Every other annotation goes through the base creation, matching and recycling. The three
 * overrides agree with each other: a stamp with a bitmap is created, matched and released here, so
 * the base pools and type checks never see an image stamp view.
 */
package com.pspdfkit.framework

import android.content.Context
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.StampAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.instant.ui.InstantPdfFragment
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy

/**
 * Extended annotation view manager that handles image stamps.
 */
internal class InstantAnnotationViewManager(context: Context, fragment: InstantPdfFragment, configuration: PdfConfiguration) : AnnotationViewManager(context, fragment, configuration) {
    /**
     * This pool is separate from the base pools because the base recycling has no branch for this
     * view class.
     */
    private val imageStampViewPool = ObjectPool<ImageStampAnnotationView>(3)

    override fun createAnnotationView(annotation: Annotation, annotationRenderStrategy: AnnotationOverlayRenderStrategy.Strategy): AnnotationView<*> {
        // This throws before any pool is touched, the same way the base does.
        val document = pdfFragment.document ?: throw IllegalStateException("Annotation view can be created only while document is loaded!")

        // A stamp without a bitmap falls through to the base, which has no stamp case and so gives
        // it a fallback view.
        if (annotation.type == AnnotationType.STAMP) {
            val stamp = annotation as StampAnnotation
            if (stamp.hasBitmap()) {
                val annotationView = imageStampViewPool.acquire(object : ObjectPool.Factory {
                    override fun create(): ImageStampAnnotationView {
                        return ImageStampAnnotationView(context, configuration, document)
                    }
                })

                // For bitmap stamps the render strategy plays no part; the reused view only gets
                // its annotation rebound.
                annotationView.annotation = annotation

                // The base check is true only for fallback and shape views, so as it stands no
                // image stamp view is added here.
                if (isTrackedView(annotationView)) {
                    annotationViews.add(annotationView)
                }

                return annotationView
            }
        }

        return super.createAnnotationView(annotation, annotationRenderStrategy)
    }

    /**
     * Checks to see if an existing view already supports the given annotation.
     */
    override fun matchesAnnotation(annotationView: AnnotationView<*>): Boolean {
        val annotation = annotationView.annotation
        if (annotation != null) {
            // A stamp with a bitmap matches only an ImageStampAnnotationView; the base manager
            // created the view of a stamp without one.
            if (annotation.type == AnnotationType.STAMP && (annotation as StampAnnotation).hasBitmap()) {
                return annotationView is ImageStampAnnotationView
            } else {
                return super.matchesAnnotation(annotationView)
            }
        }
        // A view without an annotation never matches.
        return false
    }

    /**
     * Recycles the specified annotation view.
     */
    override fun recycleAnnotationView(annotationView: AnnotationView<*>) {
        if (annotationView is ImageStampAnnotationView) {
            // The view goes back to this class's own pool, and the remove call changes nothing
            // unless the list holds the view.
            imageStampViewPool.release(annotationView)
            annotationViews.remove(annotationView)
        } else {
            super.recycleAnnotationView(annotationView)
        }
    }
}
