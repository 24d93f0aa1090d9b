// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a view showing one annotation over its page.
package com.pspdfkit.framework;

import android.view.View;

import com.pspdfkit.annotations.Annotation;

public interface AnnotationView<T extends Annotation> {
    /** Null while the view shows none. */
    T getAnnotation();

    void setAnnotation(T annotation);

    default View asView() {
        return (View) this;
    }

    /** The stand-in's views hold no bitmaps. */
    default int getApproximateMemoryUsage() {
        return 0;
    }
}
