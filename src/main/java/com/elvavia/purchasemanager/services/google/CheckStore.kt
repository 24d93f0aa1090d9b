/*
 * Checks one product against the Google Play billing store and reports each outcome through the
 * product's checkCallback. check first reports progress, then makes sure the connector is
 * connected and, on success, querySkuDetails asks the store for details of that single SKU. The
 * asynchronous answer goes to onSkuDetailsResult, which dispatches on the response code to one of
 * three private handlers. Each handler looks products up again by SKU through
 * ProductManager.getProduct and delivers their results through triggerCheckCallback.
 */
package com.elvavia.purchasemanager.services.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.utils.getNonNullMessage

open class CheckStore(internal val connector: BillingConnector){

    /**
     * Query Store for [product] and update status
     */
    internal open fun check(product: Product) {
        // Progress is reported before the connection check, so the caller sees it even when
        // connecting then fails.
        product.checkCallback?.invoke(ProductResult.Progress(product))

        connector.checkConnection { result ->

            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                // A failed connection ends the check here with an API_ERROR that carries the
                // billing response code; no store query is made.
                val error = ProductResult.Error(product, ProductException.Google(ProductErrorCode.API_ERROR,
                    "Billing API code : " + result.debugMessage,
                    result.responseCode
                ))
                product.checkCallback?.invoke(error)

            } else {
                querySkuDetails(product)
            }
        }
    }

    protected open fun querySkuDetails(product: Product) {
        // Only this product's id is requested; the ids are read back from params and passed along
        // so the result handler knows which SKUs were asked for.
        val skuList: MutableList<String> = ArrayList()
        skuList.add(product.id)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList).setType(product.type.skuType)
            .build()

        connector.querySkuDetailsAsync(params) { billingResult, listSkuDetails ->
            onSkuDetailsResult(billingResult, listSkuDetails, params.skusList)
        }
    }

    /**
     * Every result produced by the result handlers is delivered through this overridable method.
     */
    protected open fun triggerCheckCallback(product: Product, result: ProductResult) {
        product.checkCallback?.invoke(result)
    }
    
    /**
     * Response code OK goes to list handling, and any other code becomes an API error for every
     * requested SKU. Any Throwable raised while handling becomes UNKNOWN_ERROR for the SKUs still
     * in skuList.
     */
    protected fun onSkuDetailsResult(
        billingResult: BillingResult,
        listSkuDetails: List<SkuDetails>?,
        skuList: MutableList<String>
    ) {

        try {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    handleSkuDetailsList(listSkuDetails, skuList)
                }
                else -> {
                    handleAPIError(billingResult, skuList)
                }
            }
        } catch (e: Throwable) {

            e.printStackTrace()
            handleUnknownError(e, billingResult, skuList)

        }
    }

    private fun handleSkuDetailsList(listSkuDetails: List<SkuDetails>?, skuList: MutableList<String>) {
        listSkuDetails?.forEach { skuDetails ->
            val product: Product = ProductManager.getProduct(skuDetails.sku)

            // Example: if ["a"] is requested and the store returns "a" with an empty price, "a"
            // gets BAD_RESPONSE_ERROR and no Invalid result.
            val result = when {
                skuDetails.price.isNullOrEmpty() ->
                    ProductResult.Error(
                        product, ProductException.Internal(
                            ProductErrorCode.BAD_RESPONSE_ERROR,
                            "Price unknown"
                        )
                    )
                else -> {
                    // The store details are attached only when a price is present.
                    product.storeProduct = skuDetails
                    ProductResult.Success(product)
                }
            }

            triggerCheckCallback(product, result)
            // Removing the SKU marks it as handled, so the loop below reports only SKUs the store
            // left out; a null list leaves all of them to be reported as Invalid.
            skuList.remove(skuDetails.sku)
        }

        // SKUs the store did not return any details for are invalid
        skuList.forEach { skuId ->
            ProductManager.getProduct(skuId).apply {
                triggerCheckCallback(this, ProductResult.Invalid(this))
            }
        }
    }

    private fun handleAPIError(billingResult: BillingResult, skuList: List<String>) {
        skuList.forEach { skuId ->
            val product: Product = ProductManager.getProduct(skuId)
            triggerCheckCallback(product, ProductResult.Error(product, ProductException.Google(
                ProductErrorCode.API_ERROR,
                "Billing API code : " + billingResult.debugMessage,
                billingResult.responseCode
            )))
        }
    }

    private fun handleUnknownError(e: Throwable, billingResult: BillingResult, skuList: List<String>) {
        skuList.forEach { skuId ->
            val product: Product = ProductManager.getProduct(skuId)
            // Any details attached earlier are cleared, so a failed product carries no store data.
            product.storeProduct = null
            triggerCheckCallback(
                product,
                ProductResult.Error(
                    product, ProductException.Google(
                        ProductErrorCode.UNKNOWN_ERROR, e.getNonNullMessage(), billingResult.responseCode
                    )
                )
            )
        }
    }
}
