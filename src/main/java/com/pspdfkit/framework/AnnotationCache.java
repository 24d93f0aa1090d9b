package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.framework.jni.NativeAnnotation;

import java.util.List;
import java.util.Set;

public interface AnnotationCache extends AnnotationProvider {

    /**
     * Both constants are null Integers. Test them with == null, because unboxing either one throws
     * a NullPointerException.
     */
    Integer NO_INDEX = null;
    Integer NO_ID    = null;

    /**
     * Initializes the annotation cache with empty content.
     */
    void invalidateCache();

    /**
     * Releases the annotation cache.
     */
    void release();

    /**
     * Adds a new annotation to the overlay. This is used whenever a new annotation is created.
     */
    void addAnnotation(Annotation annotation);

    /**
     * Looks up an annotation by ID. Returns null if the annotation was excluded or there is no cache entry.
     */
    Annotation getAnnotation(NativeAnnotation nativeAnnotation);

    /**
     * Looks up a list of annotations by IDs. Removes all annotations from the list that were excluded or not in the cache.
     */
    List<Annotation> getAnnotations(Set<Integer> candidateIds);
}
