/*
 * Loads the undo, redo and delete icons for the annotation editing toolbar from the current theme,
 * falling back to built-in drawables, and tints each one once at construction so the getters only
 * return the stored drawables.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.pspdfkit.R;

class AnnotationEditingIcons {
    private final Drawable undoIcon;
    private final Drawable deleteIcon;
    private final Drawable redoIcon;

    AnnotationEditingIcons(Context context) {
        // No attribute set is passed, so the values come only from the theme style referenced by
        // the toolbar icons style attribute.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(null, R.styleable.pspdf__AnnotationEditingToolbarIcons,
                                                                          R.attr.pspdf__annotationEditingToolbarIconsStyle, 0);
        int undoIconId = typedArray.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__undoIcon, R.drawable.pspdf__ic_undo);
        int redoIconId = typedArray.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__redoIcon, R.drawable.pspdf__ic_redo);
        int deleteIconId = typedArray.getResourceId(R.styleable.pspdf__AnnotationEditingToolbarIcons_pspdf__deleteIcon, R.drawable.pspdf__ic_delete);

        // Only resource ids were read, so the array can be recycled before the drawables are
        // loaded.
        typedArray.recycle();

        undoIcon = UiUtils.getTintedDrawable(context, undoIconId, -1);
        redoIcon = UiUtils.getTintedDrawable(context, redoIconId, -1);
        deleteIcon = UiUtils.getTintedDrawable(context, deleteIconId, -1);
    }

    Drawable getDeleteIcon() {
        return deleteIcon;
    }

    Drawable getRedoIcon() {
        return redoIcon;
    }

    Drawable getUndoIcon() {
        return undoIcon;
    }
}
