/*
 * Builds a new DLYDataProvider on each call, holding only a weak reference to the delegate's
 * current file URI.
 */
package com.elvavia.pdfreader

import com.elvavia.pdfreader.provider.DLYDataProvider
import java.lang.ref.WeakReference

internal class DlyDataProviderFactory(private val activity: ReaderActivityDelegateImpl) :
        () -> DLYDataProvider {
    override fun invoke(): DLYDataProvider {
        return DLYDataProvider(WeakReference(activity.fileUri()))
    }
}
