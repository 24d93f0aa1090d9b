/*
 * Turns purchase and restore results into logger context updates and analytics events. context is
 * the entry point: it first calls analyticsData, then sets the logger context with define and
 * hands any error to send. analyticsData builds a map of category, action, name and an optional
 * value, and leaves restored, valueFor and purchaseActionFor to emit per-product restore events,
 * encode an exception as a number and build purchase action keys. The private constants below are
 * shared by all of them.
 */
package com.elvavia.purchasemanager.utils

import android.util.Log
import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.SyncParam
import java.util.HashMap

/**
 * Each prefix is joined with an id to form an action key, e.g. "product++" plus the product id
 * gives "product++<id>".
 */
private const val PREFIX_PRODUCT = "product++"
private const val PREFIX_PURCHASE = "purchase++"
private const val PREFIX_RESTORE = "restore++"

private const val ACTION_RESTORE = "restore"
private const val categorie = "kiosk"

private const val NAME_SUCCESS = "success"
private const val NAME_INVALID = "invalid"
private const val NAME_ERROR_MSG = "errorMsg"

/**
 * Analytics runs before define, so events are sent before the context changes; Cancelled results
 * reach only analyticsData, which returns early, so nothing is logged for them.
 */
fun Logger.Companion.context(result: ProductResult, type: ContextType) {
    analyticsData(result, type)
    when (result) {
        is ProductResult.Progress -> define(result.product.id, type.type)
        is ProductResult.Success -> define("", type.type)
        is ProductResult.Error -> {
            define("", type.type)
            send(result.error)
        }
        is ProductResult.Invalid -> {
            define("", type.type)
            log(Log.ERROR, "INVALID ${result.product.id}")
        }
        is ProductResult.RestoreProgress -> define("Restore_all_purchased", type.type)
        is ProductResult.Restored -> define("", type.type)
        is ProductResult.ErrorRestore -> {
            define("", type.type)
            send(result.error)
        }
        is ProductResult.Cancelled -> {

        }
    }
}

/**
 * Sends at most one event, and returns without sending for progress and cancelled results, for
 * Success in Checking or PurchaseStore, and whenever a needed syncParam is null. name stays
 * errorMsg unless a branch replaces it.
 */
private fun Logger.Companion.analyticsData(result: ProductResult, type: ContextType) {
    var action: String
    var name = NAME_ERROR_MSG
    var value: Float? = null

    when (result) {
        is ProductResult.Progress -> return
        is ProductResult.RestoreProgress -> return
        is ProductResult.Success -> {
            action =
                when (type) {
                    // A success while checking or purchasing from the store produces no event;
                    // only the synchro step reports success.
                    ContextType.Checking, ContextType.PurchaseStore -> return
                    ContextType.PurchaseSynchro ->
                        result.product.syncParam?.let {
                            purchaseActionFor(it)
                        } ?: return
                    ContextType.Restore -> "$PREFIX_RESTORE${result.product.id}"
                }
            name = NAME_SUCCESS
        }
        is ProductResult.Cancelled -> return
        is ProductResult.Error -> {
            // Only the error branches set value, so the VALUE key below appears for Error and
            // ErrorRestore only.
            value = valueFor(result.error)
            action =
                when (type) {
                    ContextType.Checking -> "$PREFIX_PRODUCT${result.product.id}"
                    ContextType.PurchaseStore ->
                        result.product.syncParam?.let {
                            purchaseActionFor(it)
                        } ?: return
                    ContextType.PurchaseSynchro ->
                        result.product.syncParam?.let {
                            purchaseActionFor(it)
                        } ?: return
                    ContextType.Restore -> "$PREFIX_RESTORE${result.product.id}"
                }
        }
        is ProductResult.Invalid -> {
            action = "$PREFIX_PRODUCT${result.product.id}"
            name = NAME_INVALID
        }
        is ProductResult.Restored -> {
            // Restored results send one event per product from restored and return here, skipping
            // the shared map below.
            restored(result.products)
            return
        }
        is ProductResult.ErrorRestore -> {
            value = valueFor(result.error)
            action = ACTION_RESTORE
        }
    }

    val valuesMap = HashMap<String, String>()
    valuesMap[DataKey.CATEGORY.name] = categorie
    valuesMap[DataKey.ACTION.name] = action
    valuesMap[DataKey.NAME.name] = name
    value?.let {
        valuesMap[DataKey.VALUE.name] = it.toString()
    }

    // print writes to standard output, not to the Android log.
    print("Debug ANALYTIC DATA : $valuesMap")

    sendData(valuesMap)
}

/**
 * Returns a base for the error source plus an offset for the code; any exception that is not a
 * ProductException gives 1000. Example: Google with BAD_RESPONSE_ERROR gives 1100 + 20 = 1120, and
 * Phenix with HTTP_ERROR and no apiCode gives 1200 + 30 = 1230.
 */
fun Logger.Companion.valueFor(error: Exception): Float {
    val productError = error as? ProductException ?: return 1000F
    // Base value depends on the error source, offset on the error code
    val base: Float = when (productError) {
        is ProductException.Internal -> 1000F
        is ProductException.Google -> 1100F
        is ProductException.Phenix -> 1200F
    }
    val code: Float = when (productError.code) {
        ProductErrorCode.UNKNOWN_ERROR -> 10F
        ProductErrorCode.BAD_RESPONSE_ERROR -> 20F
        // When apiCode is present it replaces the fixed offset, so Phenix with apiCode 404 gives
        // 1200 + 404 = 1604 and the value can leave its source's hundred range.
        ProductErrorCode.HTTP_ERROR -> productError.apiCode?.toFloat() ?: 30F
        ProductErrorCode.API_ERROR -> productError.apiCode?.toFloat() ?: 40F
        ProductErrorCode.UNDEFINE_PRODUCT_TYPE -> 50F
        ProductErrorCode.OTHER_PURCHASE_PENDING -> 60F
    }
    return base + code
}

/**
 * Every product gets its own success event with a "restore++" action; an empty list sends nothing.
 */
fun Logger.Companion.restored(products: List<Product>) {
    products.forEach { product ->
        val valuesMap = HashMap<String, String>()
        valuesMap[DataKey.CATEGORY.name] = categorie
        valuesMap[DataKey.ACTION.name] = "$PREFIX_RESTORE${product.id}"
        valuesMap[DataKey.NAME.name] = NAME_SUCCESS

        sendData(valuesMap)
    }
}

/**
 * Example: id 7 and offer "m" give "purchase++7++m", and issue 3 adds "++3" to make
 * "purchase++7++m++3".
 */
fun Logger.Companion.purchaseActionFor(purchase: SyncParam): String {
    val action = "$PREFIX_PURCHASE${purchase.id}++${purchase.offer}"
    val issue = purchase.issue
    return if (issue != null) "$action++$issue" else action
}
