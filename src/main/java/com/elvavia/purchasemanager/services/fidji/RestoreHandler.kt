/*
 * Restores purchases one receipt at a time by sending each one to the "restore" path.
 * restorePurchases copies the products' non-null receipts into restoreParam.receipts, and
 * restoreNext then sends the head of that list. Each send callback records any error and calls
 * restoreNext again until the list is empty. It then builds a single ProductResult and passes it
 * to restoreParam.completion. The RestoreParam holds all state between the asynchronous calls, so
 * only one request is in flight at a time.
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.RestoreParam
import com.elvavia.purchasemanager.utils.ContextType
import com.elvavia.purchasemanager.utils.context

internal open class RestoreHandler : FidjiWebServiceHandler() {
    //region RESTORE

    internal open fun restorePurchases(restoreParam: RestoreParam) {
        // With no products, completion gets Restored with the empty list and no request is made.
        if (restoreParam.products.size == 0) {
            triggerRestoreCallback(restoreParam, ProductResult.Restored(restoreParam.products))
        } else {
            //get all receipt from product
            val receipts = ArrayList<String>()
            restoreParam.products.forEach {
                // Products without a receipt are skipped, so there can be fewer receipts than
                // products.
                it.receipt?.apply {
                    receipts.add(this)
                }
            }

            restoreParam.receipts = ArrayList(receipts)

            //initiate restorations
            restoreNext(restoreParam)
        }
    }

    private fun restoreNext(restoreParam: RestoreParam) {
        val callback: (ProductException?) -> Unit = {
            it?.apply {
                // An error is logged and collected, but the remaining receipts are still sent.
                restoreParam.errors.add(it)
                Logger.context(ProductResult.ErrorRestore(it), ContextType.Restore)
            }

            restoreParam.receipts?.let {restorations ->
                if (restorations.size > 0) {
                    restoreNext(restoreParam)
                } else {
                    if (restoreParam.errors.size == 0) {
                        triggerRestoreCallback(restoreParam, ProductResult.Restored(restoreParam.products))
                    } else if (restoreParam.errors.size == 1 && restoreParam.products.size == 1) {
                        triggerRestoreCallback(restoreParam, ProductResult.ErrorRestore(restoreParam.errors[0]))
                    } else {
                        val error = ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, errorsToString(restoreParam))
                        triggerRestoreCallback(restoreParam, ProductResult.ErrorRestore(error))
                    }
                }
            }
        }

        restoreParam.receipts?.let {restorations ->
            if (restorations.size > 0) {
                // removeAt(0) shrinks the shared list, and that shrinking list is how the callback
                // knows when to stop.
                send(arrayOf("restore"), restorations.removeAt(0), null, callback)
            }
        }
    }

    private fun errorsToString(restoreParam: RestoreParam): String {
        return "Out of ${restoreParam.receipts?.size} restorations, " +
                "${restoreParam.errors.size} failed"
    }

    /**
     * TRIGGER FIDJI CALLBACK AT THE END
     */
    protected open fun triggerRestoreCallback(restoreParam: RestoreParam, result: ProductResult) {
        // Open so subclasses can redirect the final result.
        restoreParam.completion(result)
    }

    //endregion
}
