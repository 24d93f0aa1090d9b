// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a tool that creates annotations on a page.
package com.pspdfkit.framework;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.framework.views.page.PageContentView;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public interface AnnotationCreationTool {
    ToolType getToolType();

    AnnotationTool getAnnotationTool();

    AnnotationToolVariant getAnnotationToolVariant();

    void attach(PageContentView pageView);

    boolean onTouchEvent(MotionEvent motionEvent);

    void drawOverlay(Canvas canvas);

    void applyMatrix(Matrix matrix);

    boolean cancel();

    boolean detach();

    boolean exit();
}
