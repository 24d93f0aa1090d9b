package com.pspdfkit.framework;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Utility class that helps with hit-testing annotations.
 */
public class AnnotationHitTester {

    /**
     * Supplies the annotations under a touch point and decides which annotations it knows.
     */
    private final AnnotationHitSource annotationSource;

    /**
     * Null means no custom filter.
     */
    private AnnotationFilter filter;

    /**
     * All annotation types are selectable by default.
     */
    private EnumSet<AnnotationType> annotationTypes = EnumSet.allOf(AnnotationType.class);

    public AnnotationHitTester(AnnotationHitSource annotationSource) {
        this.annotationSource = annotationSource;
    }

    /**
     * Returns the first annotation that is both selectable and hit at the point specified
     * by the provided {@link MotionEvent}. "Selectable" means if it passes all AnnotationHitTester filters.
     *
     * @param event              The {@link MotionEvent} to get the coordinates from.
     * @param toPdfCoordinates   A matrix that can transform coordinates from "screen coordinates" to "pdf coordinates"
     * @param ignoreLockedStates Pass true if want to get locked annotations too, false is only getting unlocked ones.
     * @return The first annotation that matches the search criteria or {@code null} if none.
     */
    public Annotation findFirstAnnotation(MotionEvent event, Matrix toPdfCoordinates, boolean ignoreLockedStates) {
        // Returns the first match in source order, so the source's ordering decides which
        // overlapping annotation wins.
        for (Annotation annotation : annotationSource.getAnnotationsAt(event, toPdfCoordinates)) {
            if (matches(annotation, ignoreLockedStates)) {
                return annotation;
            }
        }

        return null;
    }

    /**
     * Returns all annotations that are both selectable and hit at the point specified by the provided
     * {@link MotionEvent}. "Selectable" means if it passes all AnnotationHitTester filters.
     *
     * @param event              The {@link MotionEvent} to get the coordinates from.
     * @param toPdfCoordinates   A matrix that can transform coordinates from "screen coordinates" to "pdf coordinates"
     * @param ignoreLockedStates Pass true if want to get locked annotations too, false is only getting unlocked ones.
     * @return A list containing all annotations passing the filters of this class, in the order of the source.
     */
    public List<Annotation> findAnnotations(MotionEvent event, Matrix toPdfCoordinates, boolean ignoreLockedStates) {
        final List<Annotation> annotations = annotationSource.getAnnotationsAt(event, toPdfCoordinates);
        final List<Annotation> result = new ArrayList<>(annotations.size());
        for (Annotation annotation : annotations) {
            if (matches(annotation, ignoreLockedStates)) {
                result.add(annotation);
            }
        }
        return result;
    }

    /**
     * Returns if the annotation can be selected.
     */
    public boolean isSelectable(Annotation annotation) {
        final AnnotationType type = annotation.getType();
        // Selectable means the type is allowed, the annotation is unlocked, and it is attached.
        return annotationTypes.contains(type) && AnnotationUtils.isUnlocked(annotation) && annotation.isAttached();
    }

    /**
     * Returns if the annotation is known by the source of the hit-tester.
     */
    public boolean isAcceptedBySource(Annotation annotation) {
        return annotationSource.containsAnnotation(annotation);
    }

    public void setAnnotationTypes(EnumSet<AnnotationType> annotationTypes) {
        // Stores the set as given. Later changes the caller makes to that set affect hit-testing.
        this.annotationTypes = annotationTypes;
    }

    /**
     * Installs a custom annotation filter that can further narrow down the selection.
     */
    public void setFilter(AnnotationFilter filter) {
        this.filter = filter;
    }

    /**
     * When ignoreLockedStates is true, the type set and attached check are skipped along with the
     * lock check. The custom filter and the source check always apply.
     */
    private boolean matches(Annotation annotation, boolean ignoreLockedStates) {
        return (filter == null || filter.accept(annotation))
                && isAcceptedBySource(annotation)
                && (ignoreLockedStates || isSelectable(annotation));
    }

    /**
     * Filter that can be used to narrow down the list of annotations that are returned from hit-testing.
     */
    public interface AnnotationFilter {

        /**
         * @return true if the filter accepts the annotation or false if it does not.
         */
        boolean accept(Annotation annotation);
    }
}
