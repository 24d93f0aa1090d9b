// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): hears whether a tool's new annotation was added.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

public class AnnotationAddedHandler implements CompletableObserver {
    public AnnotationAddedHandler(AnnotationCreationTool tool, Annotation annotation) {
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable error) {
    }
}
