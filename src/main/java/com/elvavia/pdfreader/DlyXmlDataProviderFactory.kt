/*
 * Creates a DlyXmlDataProvider around a weak reference to the delegate's dlyDataProvider, which is
 * read again at each call.
 */
package com.elvavia.pdfreader

import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.lang.ref.WeakReference

internal class DlyXmlDataProviderFactory(private val activity: ReaderActivityDelegateImpl) :
        () -> DlyXmlDataProvider {
    override fun invoke(): DlyXmlDataProvider {
        return DlyXmlDataProvider(WeakReference(activity.dlyDataProvider))
    }
}
