/*
 * Resolves four toolbar colors once, at construction, and keeps them read-only afterwards. When
 * the context has a theme, the values are read from the toolbar's styled attributes through
 * helpers that are also handed a theme attribute or a color resource for each one. Without a
 * theme, all four come straight from fixed color resources.
 */
package com.pspdfkit.framework

import android.content.Context
import android.content.res.TypedArray
import androidx.core.content.ContextCompat
import com.pspdfkit.R

internal class ContextualToolbarColors(private val context: Context) {
    val backgroundColor: Int
    val submenuBackgroundColor: Int
    val iconsColor: Int
    val iconsColorActivated: Int

    init {
        val theme = context.theme
        var array: TypedArray? = null
        if (theme != null) {
            // With a null attribute set, values come only from the theme's default style attribute
            // or, failing that, the default style resource.
            array = theme.obtainStyledAttributes(null,
                R.styleable.pspdf__ContextualToolbar,
                R.attr.pspdf__contextualToolbarStyle,
                R.style.PSPDFKit_ContextualToolbar)
        }
        if (array != null) {
            backgroundColor = Assertions.getThemeColor(array, context,
                R.styleable.pspdf__ContextualToolbar_pspdf__backgroundColor,
                R.attr.colorPrimaryDark,
                R.color.pspdf__color_dark)
            submenuBackgroundColor = Assertions.getThemeColor(array, context,
                R.styleable.pspdf__ContextualToolbar_pspdf__submenuBackgroundColor,
                R.attr.colorPrimary,
                R.color.pspdf__color)
            iconsColor = Assertions.getColor(array, context,
                R.styleable.pspdf__ContextualToolbar_pspdf__iconsColor,
                R.color.pspdf__color_white)
            iconsColorActivated = Assertions.getColor(array, context,
                R.styleable.pspdf__ContextualToolbar_pspdf__iconsColorActivated,
                R.color.pspdf__color_white)
            // Recycling must come after every read, because a recycled TypedArray can no longer be
            // read.
            array.recycle()
        } else {
            // These are the same color resources that the styled branch passes to its helpers.
            backgroundColor = ContextCompat.getColor(context, R.color.pspdf__color_dark)
            submenuBackgroundColor = ContextCompat.getColor(context, R.color.pspdf__color)
            iconsColor = ContextCompat.getColor(context, R.color.pspdf__color_white)
            iconsColorActivated = ContextCompat.getColor(context, R.color.pspdf__color_white)
        }
    }
}
