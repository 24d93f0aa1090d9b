/*
 * Returns a new ArticleJsImpl bound to the reader activity on each call.
 */
package com.elvavia.pdfreader

internal class ArticleJsFactory(private val activity: ReaderActivity) : () -> ArticleJsImpl {
    override fun invoke(): ArticleJsImpl {
        return ArticleJsImpl(activity)
    }
}
