/*
 * Produces a new ReaderActivityDelegateImpl tied to the given reader activity each time it is
 * invoked.
 */
package com.elvavia.pdfreader

internal class ReaderActivityDelegateFactory(private val activity: ReaderActivity) :
        () -> ReaderActivityDelegateImpl {
    override fun invoke(): ReaderActivityDelegateImpl {
        return ReaderActivityDelegateImpl(activity)
    }
}
