/*
 * Restores purchase history, one request at a time. getHistory stores the RestoreParam as the
 * marker of a restore in flight, checks the connection and then queries history for the type's SKU
 * type. onPurchaseHistory attaches each returned record to its product and appends that product to
 * the param's list. finishRestore clears the marker and invokes the param's completion once, with
 * either an error or the filled param.
 */
package com.elvavia.purchasemanager.services.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.GoogleProductType
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.RestoreParam

open class HistoryStore(internal val connector: BillingConnector){

    private var restoreParam: RestoreParam? = null

    internal open fun getHistory(type: GoogleProductType, restoreParam: RestoreParam) {

        // A call made while a restore is pending returns here, and the completion it passed is
        // never invoked.
        if(this.restoreParam != null) {
            // A restore is already in progress
            return
        }

        this.restoreParam = restoreParam

        connector.checkConnection { result ->

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = ProductException.Google(ProductErrorCode.API_ERROR,
                    "Billing API error : " + result.debugMessage,
                    result.responseCode
                )

                finishRestore(error)

            } else {
                queryHistory(type)
            }
        }
    }

    protected open fun queryHistory(type: GoogleProductType) {
        // The product type must have a SKU type; if it is null, the !! throws
        // NullPointerException.
        connector.queryPurchaseHistoryAsync(type.skuType!!) { billingResult, purchases ->
            onPurchaseHistory(billingResult, purchases)
        }
    }

    protected fun onPurchaseHistory(billingResult: BillingResult, purchases: List<PurchaseHistoryRecord>?) {

        val error: ProductException? = if(billingResult.responseCode != BillingClient.BillingResponseCode.OK) {

            ProductException.Google(ProductErrorCode.API_ERROR,
                "Billing API error : " + billingResult.debugMessage,
                billingResult.responseCode
            )

        } else {
            // A null purchase list adds nothing but still finishes as a successful restore.
            purchases?.forEach { purchase ->

                val product: Product = ProductManager.getProduct(purchase.sku)
                product.purchase = purchase
                restoreParam?.products?.add(product)
            }
            null
        }

        finishRestore(error)
    }

    private fun finishRestore(error: ProductException?) {

        // If no restore is pending, nothing happens. The marker is cleared before completion runs,
        // so the completion can start a new restore.
        restoreParam?.let { restoreParam ->

            this.restoreParam = null

            val result =
                if (error != null) ProductResult.ErrorRestore(error)
                else ProductResult.RestoreProgress(restoreParam)

            restoreParam.completion.invoke(result)
        }
    }
}
