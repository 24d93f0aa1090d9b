/*
 * Sends one purchase to Fidji for synchronisation and reports Progress, then Success or Error,
 * through the product's purchaseCallback. The first syncPurchase checks that the product has a
 * syncParam and a receipt, and the second builds the store and offer path and calls send. Results
 * from the send callback go to the product returned by ProductManager.getProduct(param.id).
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.SyncParam

internal open class SyncHandler : FidjiWebServiceHandler() {
    //region SYNCHRO

    /**
     * Send request to fidji to synchronized this purchase
     */
    internal open fun syncPurchase(product : Product) {
        // A missing syncParam or receipt is reported as Error with its own message, and no request
        // is sent.
        product.syncParam?.let {syncParam ->
            product.receipt?.let { receipt ->
                triggerSyncCallback(product, ProductResult.Progress(product))
                syncPurchase(syncParam, receipt)
            } ?: triggerSyncCallback(product,
                ProductResult.Error(product,
                    ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "no purchase receipt for synchro!")))
        } ?: triggerSyncCallback(product,
            ProductResult.Error(product,
                ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "no information for synchro!")))
    }

    internal fun syncPurchase(param: SyncParam, receipt: String) {
        val product = ProductManager.getProduct(param.id)
        val callback: (ProductException?) -> Unit = {
            if (it != null) {
                triggerSyncCallback(product, ProductResult.Error(product, it))
            } else {
                // le produit est reconnu valide par Fidji
                triggerSyncCallback(product, ProductResult.Success(product))
            }
        }
        // For store "s" and offer "o", the URL path is "/store/s/purchase/google/offer/o" after
        // the base URL.
        send(arrayOf("store", param.store, "purchase", "google", "offer", param.offer), receipt, param.issue, callback)
    }

    protected open fun triggerSyncCallback(product: Product, result: ProductResult) {
        // Does nothing when the product has no purchaseCallback.
        product.purchaseCallback?.invoke(result)
    }

    //endregion
}
