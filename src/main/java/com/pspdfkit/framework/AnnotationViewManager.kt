package com.pspdfkit.framework

import android.content.Context
import android.view.ViewGroup
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.AnnotationType
import com.pspdfkit.annotations.WidgetAnnotation
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.forms.FormType
import com.pspdfkit.forms.PushButtonFormElement
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy
import java.util.ArrayList

/**
 * Provides class based strategy for views used to back the annotations of implemented annotation types.
 */
internal open class AnnotationViewManager(
    protected val context: Context,
    protected val pdfFragment: PdfFragment,
    protected val configuration: PdfConfiguration
) : AnnotationViewProvider {

    /**
     * Determines render strategy.
     */
    private var overlayRenderStrategy: AnnotationOverlayRenderStrategy = defaultStrategy

    /**
     * Each view class has its own pool, created with a size of 3. createAnnotationView acquires
     * from the pool of the view class it picks, and recycleAnnotationView releases back into the
     * pool of the view's class.
     */
    private val noteViewPool = ObjectPool<NoteAnnotationView>(3)
    private val soundViewPool = ObjectPool<SoundAnnotationView>(3)
    private val textMarkupViewPool = ObjectPool<TextMarkupAnnotationView>(3)
    private val fallbackViewPool = ObjectPool<FallbackAnnotationView>(3)
    private val freeTextViewPool = ObjectPool<FreeTextAnnotationView>(3)
    private val shapeViewPool: ObjectPool<ShapeAnnotationView> = ObjectPool<ShapeAnnotationView>(3)
    private val redactViewPool = ObjectPool<RedactAnnotationView>(3)

    /**
     * Holds only the views that isTrackedView accepts. canAddAnnotation sums their approximate
     * memory usage.
     */
    protected val annotationViews: MutableList<AnnotationView<*>> = ArrayList()

    /**
     * Asks the current overlay strategy about each annotation. A null answer fails the assertion
     * instead of falling back to a default.
     */
    private fun getRenderStrategy(annotation: Annotation): AnnotationOverlayRenderStrategy.Strategy {
        val strategy = overlayRenderStrategy.getOverlayRenderStrategy(annotation)
        Assertions.check(strategy != null, "Overlay render strategy my not be null!")
        return strategy
    }

    /**
     * A view is focusable only if the annotation is selectable and its type allows editing in the
     * configuration. Widgets also need form editing enabled and an interactive form element.
     */
    private fun isFocusable(annotation: Annotation): Boolean {
        val isSelectable = AnnotationUtils.isSelectable(annotation)
        val isEditable = isSelectable && Modules.getFeatures().isAnnotationEditingEnabled(configuration, annotation.type)
        val isFormEditingEnabled = Modules.getFeatures().isFormEditingEnabled(configuration)
        return if (annotation is WidgetAnnotation) {
            // We only enable this for widget annotations if the interaction will do something we support.
            // So push buttons with actions and any other element except signatures.
            isEditable && isFormEditingEnabled && isInteractiveWidget(annotation)
        } else isEditable
    }

    /**
     * Throws IllegalStateException while the fragment has no document. Every returned view is
     * bound to the given annotation, and it belongs to the caller until recycleAnnotationView is
     * called.
     */
    override fun createAnnotationView(annotation: Annotation, annotationRenderStrategy: AnnotationOverlayRenderStrategy.Strategy): AnnotationView<*> {
        // Make sure that we have a valid document being handled by the PDF fragment.
        val document = pdfFragment.document ?: throw IllegalStateException("Annotation view can be created only while document is loaded!")

        // Annotations with an appearance stream generator always use the fallback view.
        // Otherwise we try to find view based on annotation type and render strategy.
        // Fallback is used when no matching runtime view is found for annotation.
        // Fallback creates bitmap representation of the underlying annotation to display.
        var annotationView: AnnotationView<*>? = null

        // An appearance stream generator always leads to the fallback view, whatever the strategy.
        if (annotation.appearanceStreamGenerator == null) {
            // Under AP stream rendering, only sound, text markup and redact annotations get
            // runtime views. Notes, files, free text and shapes fall through to the fallback view.
            if (annotationRenderStrategy == AnnotationOverlayRenderStrategy.Strategy.AP_STREAM_RENDERING) {
                when (annotation.type) {
                    AnnotationType.SOUND -> annotationView = soundViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return SoundAnnotationView(context, configuration)
                        }
                    })
                    AnnotationType.STRIKEOUT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY, AnnotationType.HIGHLIGHT -> annotationView = textMarkupViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return TextMarkupAnnotationView(context, configuration, document)
                        }
                    })
                    AnnotationType.REDACT -> annotationView = redactViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return RedactAnnotationView(context, configuration, pdfFragment)
                        }
                    })
                    else -> {
                    }
                }
            } else {
                // Any other strategy gives a runtime view to every type listed here. Unlisted
                // types get the fallback view.
                when (annotation.type) {
                    AnnotationType.NOTE, AnnotationType.FILE -> annotationView = noteViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return NoteAnnotationView(context, configuration)
                        }
                    })
                    AnnotationType.SOUND -> annotationView = soundViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return SoundAnnotationView(context, configuration)
                        }
                    })
                    AnnotationType.STRIKEOUT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY, AnnotationType.HIGHLIGHT -> annotationView = textMarkupViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return TextMarkupAnnotationView(context, configuration, document)
                        }
                    })
                    AnnotationType.REDACT -> annotationView = redactViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return RedactAnnotationView(context, configuration, pdfFragment)
                        }
                    })
                    AnnotationType.FREETEXT -> annotationView = freeTextViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            // The annotation configuration is read only when the pool has to build
                            // a new free text view.
                            val annotationConfiguration = pdfFragment.annotationConfiguration
                            return FreeTextAnnotationView(context, document, configuration, annotationConfiguration)
                        }
                    })
                    AnnotationType.LINE, AnnotationType.POLYGON, AnnotationType.POLYLINE, AnnotationType.CIRCLE, AnnotationType.SQUARE, AnnotationType.INK -> annotationView = shapeViewPool.acquire(object : ObjectPool.Factory {
                        override fun create(): Any {
                            return ShapeAnnotationView(context, configuration)
                        }
                    })
                    else -> {
                    }
                }
            }
        }

        // If we didn't find a runtime view, fall back to the rasterized representation.
        if (annotationView == null) {
            // The fallback covers every case not handled above, so this method never returns
            // without a view.
            annotationView = fallbackViewPool.acquire(object : ObjectPool.Factory {
                override fun create(): Any {
                    return FallbackAnnotationView(context, configuration, document)
                }
            })
        }

        // There is 1 to 1 relationship between AnnotationView and Annotation instance.
        // When we reuse a view we need to set its underlying model to a new annotation instance.
        (annotationView as AnnotationView<Annotation>).annotation = annotation
        val view = annotationView.asView()

        // Check if the annotation view should be able to accept focus.
        view.isFocusable = isFocusable(annotation)

        // Only fallback and shape views are added, so the memory sum in canAddAnnotation counts
        // only these.
        if (isTrackedView(annotationView)) {
            annotationViews.add(annotationView)
        }

        return annotationView
    }

    /**
     * Resolves the strategy first, then goes through createAnnotationView so that a subclass
     * override is used.
     */
    fun getAnnotationView(annotation: Annotation): AnnotationView<*> {
        return createAnnotationView(annotation, getRenderStrategy(annotation))
    }

    /**
     * A view with no annotation never matches. Types not listed below match any view.
     */
    override fun matchesAnnotation(annotationView: AnnotationView<*>): Boolean {
        val annotation = annotationView.annotation
        if (annotation != null) {
            val strategy = getRenderStrategy(annotation)

            // Checks whether the view type still matches the annotation type and the render strategy.
            return when (annotation.type) {
                AnnotationType.NOTE, AnnotationType.FILE -> {
                    if (strategy == AnnotationOverlayRenderStrategy.Strategy.AP_STREAM_RENDERING) {
                        annotationView is FallbackAnnotationView
                    } else {
                        annotationView is NoteAnnotationView
                    }
                }
                // Sound views are created under every strategy, so they match only their own class.
                AnnotationType.SOUND -> {
                    annotationView is SoundAnnotationView
                }
                AnnotationType.FREETEXT -> {
                    if (strategy == AnnotationOverlayRenderStrategy.Strategy.AP_STREAM_RENDERING) {
                        annotationView is FallbackAnnotationView
                    } else {
                        annotationView is FreeTextAnnotationView
                    }
                }
                AnnotationType.LINE, AnnotationType.POLYGON, AnnotationType.POLYLINE, AnnotationType.CIRCLE, AnnotationType.SQUARE, AnnotationType.INK -> {
                    if (strategy == AnnotationOverlayRenderStrategy.Strategy.AP_STREAM_RENDERING) {
                        annotationView is FallbackAnnotationView
                    } else {
                        annotationView is ShapeAnnotationView
                    }
                }
                // Text markup and redact views match only their own class, whatever the strategy.
                AnnotationType.HIGHLIGHT, AnnotationType.STRIKEOUT, AnnotationType.UNDERLINE, AnnotationType.SQUIGGLY -> {
                    annotationView is TextMarkupAnnotationView
                }
                AnnotationType.REDACT -> {
                    annotationView is RedactAnnotationView
                }
                else -> {
                    true
                }
            }
        }
        return false
    }

    /**
     * Subclasses call this as well, so views they add to annotationViews follow the same rule.
     */
    protected fun isTrackedView(annotationView: AnnotationView<*>): Boolean {
        // Fallback and shape views are tracked so their memory usage can be summed up.
        return annotationView is FallbackAnnotationView || annotationView is ShapeAnnotationView
    }

    /**
     * Widgets with no form element, push buttons with no action, and signature fields are not
     * interactive. Every other form element is interactive.
     */
    private fun isInteractiveWidget(annotation: WidgetAnnotation): Boolean {
        val element = annotation.formElement
        return if (element == null || (element.type == FormType.PUSHBUTTON) && (element as PushButtonFormElement).action == null) {
            false
        } else element.type != FormType.SIGNATURE
    }

    /**
     * The view is detached from its parent before pooling, so a reused view can be added to a new
     * parent. A view of an unlisted class is only detached and untracked.
     */
    override fun recycleAnnotationView(annotationView: AnnotationView<*>) {
        val view = annotationView.asView()
        val parent = view.parent as ViewGroup?
        parent?.removeView(view)
        when (annotationView) {
            is NoteAnnotationView -> {
                noteViewPool.release(annotationView)
            }
            is SoundAnnotationView -> {
                soundViewPool.release(annotationView)
            }
            is FreeTextAnnotationView -> {
                freeTextViewPool.release(annotationView)
            }
            is ShapeAnnotationView -> {
                shapeViewPool.release(annotationView)
            }
            is TextMarkupAnnotationView -> {
                textMarkupViewPool.release(annotationView)
            }
            is RedactAnnotationView -> {
                redactViewPool.release(annotationView)
            }
            is FallbackAnnotationView -> {
                fallbackViewPool.release(annotationView)
            }
        }
        // Untracking keeps the memory sum in canAddAnnotation limited to views still in use.
        if (isTrackedView(annotationView)) {
            annotationViews.remove(annotationView)
        }
    }

    /**
     * Annotations with neither an appearance stream generator nor a supported type are always
     * allowed. Other annotations are refused once the tracked views together report the rendering
     * policy's annotation memory limit or more.
     */
    open fun canAddAnnotation(annotation: Annotation): Boolean {
        if (hasAppearanceOrSupportedType(annotation)) {
            var memoryUsage = 0
            for (annotationView in annotationViews) {
                memoryUsage += annotationView.getApproximateMemoryUsage()
            }
            val renderingPolicy = Modules.getRenderingPolicy()
            if (memoryUsage >= renderingPolicy.getAnnotationMemoryLimit()) {
                return false
            }
        }
        return true
    }

    /**
     * Passing null makes every annotation use platform rendering.
     */
    open fun setOverlayRenderStrategy(strategy: AnnotationOverlayRenderStrategy?) {
        if (strategy != null) {
            overlayRenderStrategy = strategy
        } else {
            overlayRenderStrategy = PlatformRenderStrategy
        }
    }

    /**
     * Returns PLATFORM_RENDERING for every annotation, so under this strategy no annotation takes
     * the AP stream branch.
     */
    private object PlatformRenderStrategy : AnnotationOverlayRenderStrategy {
        override fun getOverlayRenderStrategy(annotation: Annotation): AnnotationOverlayRenderStrategy.Strategy {
            return AnnotationOverlayRenderStrategy.Strategy.PLATFORM_RENDERING
        }
    }

    companion object {
        private fun hasAppearanceOrSupportedType(annotation: Annotation): Boolean {
            // True for annotations with an appearance stream generator or a type supported by AnnotationTypes.
            return annotation.appearanceStreamGenerator != null || AnnotationTypes.isSupportedType(annotation.type)
        }

        // Default strategy will be used if not overriden
        private val defaultStrategy = AnnotationViewManager.PlatformRenderStrategy
    }
}
