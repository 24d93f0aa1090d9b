// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the native engine's handle of an annotation.
package com.pspdfkit.framework.jni;

public class NativeAnnotation {
}
