/*
 * Creates a DlyPdfDataProvider around a weak reference to the delegate's dlyDataProvider, which is
 * read again at each call.
 */
package com.elvavia.pdfreader

import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import java.lang.ref.WeakReference

internal class DlyPdfDataProviderFactory(private val activity: ReaderActivityDelegateImpl) :
        () -> DlyPdfDataProvider {
    override fun invoke(): DlyPdfDataProvider {
        return DlyPdfDataProvider(WeakReference(activity.dlyDataProvider))
    }
}
