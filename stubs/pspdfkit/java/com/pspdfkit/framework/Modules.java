// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the features and rendering limits in force.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;

public final class Modules {
    public static Features getFeatures() {
        return new Features();
    }

    public static RenderingPolicy getRenderingPolicy() {
        return new RenderingPolicy();
    }

    /** The stand-in edits neither annotations nor forms. */
    public static final class Features {
        public boolean isAnnotationEditingEnabled(PdfConfiguration configuration, AnnotationType type) {
            return false;
        }

        public boolean isFormEditingEnabled(PdfConfiguration configuration) {
            return false;
        }
    }

    public static final class RenderingPolicy {
        /** Bytes the annotation views may hold together. */
        public long getAnnotationMemoryLimit() {
            return 512L * 1024 * 1024;
        }
    }
}
