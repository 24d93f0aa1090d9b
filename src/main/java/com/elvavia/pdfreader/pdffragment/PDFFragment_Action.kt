/*
 * Logs an annotation's web link together with the fragment's current page converted by toBase1.
 * getLink returns a URI only for a link annotation whose action has type URI and returns null
 * otherwise, in which case nothing is logged.
 */
package com.elvavia.pdfreader.pdffragment

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.toBase1
import com.elvavia.pdfreader.webLink
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.annotations.LinkAnnotation
import com.pspdfkit.annotations.actions.ActionType
import com.pspdfkit.annotations.actions.UriAction

fun PDFFragment.action(annotation: Annotation) {
    getLink(annotation)?.let {
        Logger.webLink(it, this.pspdffragment.pageIndex.toBase1())
    }
}

fun getLink(annotation: Annotation): String? {
    return when (annotation) {
        is LinkAnnotation -> annotation.action
            ?.takeIf { it.type == ActionType.URI }
            ?.let { (it as UriAction).uri }
        else -> null
    }
}
