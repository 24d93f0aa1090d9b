// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a shape made of points, in view coordinates.
package com.pspdfkit.framework;

import android.graphics.PointF;

import java.util.List;

public interface PointsShape extends Shape {
    List<PointF> getPoints();

    void setPoints(List<PointF> points);

    void setEditing(boolean editing);

    void commitPoints();
}
