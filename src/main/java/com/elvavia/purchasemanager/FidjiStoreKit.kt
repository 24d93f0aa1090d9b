/*
 * Entry point for in-app purchases: the companion object keeps one shared instance, built by
 * define(), and static calls forward to it. A check asks the store for a product's details, and a
 * purchase runs a check first when those details are missing, then pays, then syncs through
 * SyncHandler. A restore walks three steps: in-app history, subscription history, then a sync
 * through RestoreHandler. Each flow keeps its pending callback on the Product, which
 * ProductManager hands back by id, so the private redirect lambdas clear those fields once a
 * result is final. Results reach the public callbacks on the main thread through mainHandler, so
 * define() must run before any other call.
 */
package com.elvavia.purchasemanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.FidjiStoreKitException
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.FidjiSetting
import com.elvavia.purchasemanager.models.GoogleProductType
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.models.RestoreParam
import com.elvavia.purchasemanager.models.RestoreStep
import com.elvavia.purchasemanager.models.SyncParam
import com.elvavia.purchasemanager.services.fidji.RestoreHandler
import com.elvavia.purchasemanager.services.fidji.SyncHandler
import com.elvavia.purchasemanager.services.google.CheckStore
import com.elvavia.purchasemanager.services.google.HistoryStore
import com.elvavia.purchasemanager.services.google.PayementStore
import com.elvavia.purchasemanager.utils.ContextType
import com.elvavia.purchasemanager.utils.context

/**
 * Holds the store and handler services and drives each flow through the callbacks it sets on the
 * Product.
 */
class FidjiStoreKit
internal constructor(
        internal val checkStore: CheckStore,
        internal val payementStore: PayementStore,
        internal val syncHandler: SyncHandler,
        internal val historyStore: HistoryStore,
        internal val restoreHandler: RestoreHandler
) {

    // State shared across the whole process: the single instance, the current setting, and the
    // main-thread handler used to deliver results.
    companion object {
        internal var setting: FidjiSetting? = null
        internal var instance: FidjiStoreKit? = null

        internal var mainHandler: Handler? = null
        internal var packageName: String? = null

        /**
         * Builds the instance only on the first call, so later calls keep the same services and
         * only replace the setting. CheckStore, PayementStore and HistoryStore share one
         * BillingConnector. The handler and the package name are also taken only from the first
         * context passed in.
         */
        fun define(context: Context, setting: FidjiSetting) {
            if (FidjiStoreKit.instance == null) {
                val billingConnector = BillingConnector()
                instance = FidjiStoreKit(
                        CheckStore(billingConnector),
                        PayementStore(context, billingConnector),
                        SyncHandler(),
                        HistoryStore(billingConnector),
                        RestoreHandler())
            }
            this.setting = setting
            if (mainHandler == null) {
                mainHandler = Handler(context.mainLooper)
            }
            if (packageName == null) {
                packageName = context.packageName
            }
        }

        fun defineSetting(setting: FidjiSetting) {
            this.setting = setting
        }

        /**
         * Every public static call goes through here, so each one throws FidjiStoreKitException
         * until define() has run.
         */
        internal fun default(): FidjiStoreKit {
            return instance ?: throw FidjiStoreKitException("FidjiStoreKit not set. Please call init() first.")
        }

        /**
         * Routes the result through checkCallbackRedirect, which posts it to checkCallback on the
         * main thread.
         */
        fun check(productId: String, type: ProductType) {
            default().check(productId, type, checkCallbackRedirect)
        }

        fun purchase(productId: String, type: ProductType, offer: String, issue: String?, activity: Activity) {
            default().purchase(productId, type, offer, issue, activity)
        }

        fun restorePurchases() {
            default().restorePurchases()
        }

        /// Callback that allow the check of Product
        var checkCallback: ((ProductResult) -> Unit)? = null
        /**
         * Clears the product's checkCallback on Success or Error so a later check can set a new
         * one. Progress results leave it set because more results follow.
         */
        private val checkCallbackRedirect: ((ProductResult) -> Unit) = { result ->
            mainHandler!!.post {
                Logger.context(result, ContextType.Checking)
                when (result) {
                    is ProductResult.Success -> result.product.checkCallback = null
                    is ProductResult.Error -> result.product.checkCallback = null
                    else -> {}
                }
                checkCallback?.invoke(result)
            }
        }

        /// Callback that allow the purchase of Product
        var purchaseCallback: ((ProductResult) -> Unit)? = null
        /**
         * Receives results from the payment step. A Success is not sent to purchaseCallback here;
         * it starts the sync, and only the sync's result reaches the caller.
         */
        private val purchaseCallbackRedirect: ((ProductResult) -> Unit) = { purchaseResult ->
            Logger.context(purchaseResult, ContextType.PurchaseStore)
            when (purchaseResult) {
                is ProductResult.Success -> {
                    // Runs on the thread that delivered the payment result. Only
                    // syncCallbackRedirect later switches to the main thread.
                    default().syncPurchase(purchaseResult.product)
                }
                is ProductResult.Error -> {
                    // A failed payment ends the flow, so the pending sync data and callback are
                    // dropped.
                    purchaseResult.product.syncParam = null
                    purchaseResult.product.purchaseCallback = null
                    mainHandler!!.post {
                        purchaseCallback?.invoke(purchaseResult)
                    }
                }
                else -> mainHandler!!.post {
                    purchaseCallback?.invoke(purchaseResult)
                }
            }
        }
        /**
         * Ends the purchase flow: the product's sync data and callback are cleared on Success or
         * Error before the caller is told.
         */
        private val syncCallbackRedirect: ((ProductResult) -> Unit) = { purchaseResult ->
            mainHandler!!.post {
                Logger.context(purchaseResult, ContextType.PurchaseSynchro)
                when (purchaseResult) {
                    is ProductResult.Success -> {
                        purchaseResult.product.syncParam = null
                        purchaseResult.product.purchaseCallback = null
                    }
                    is ProductResult.Error -> {
                        purchaseResult.product.syncParam = null
                        purchaseResult.product.purchaseCallback = null
                    }
                    else -> {}
                }
                purchaseCallback?.invoke(purchaseResult)
            }
        }

        /// Callback that allow you to restore all user buying Product
        var restoreCallback: ((ProductResult) -> Unit)? = null

        /**
         * Forwards every restore result to restoreCallback on the main thread. Moving to the next
         * step is done by restoreCompletion.
         */
        private val restoreCallbackRedirect: ((ProductResult) -> Unit) = { restoreResults ->
            mainHandler!!.post {
                Logger.context(restoreResults, ContextType.Restore)
                restoreCallback?.invoke(restoreResults)
            }
        }
    }

    // Throws for UNKNOWN before any lookup. If the product already has a price, it reports Success
    // at once and does not call the store.
    internal fun check(productId: String, type: ProductType, callback: (ProductResult) -> Unit) {
        if (type == ProductType.UNKNOWN) {
            throw ProductException.Internal(ProductErrorCode.UNDEFINE_PRODUCT_TYPE, "Product type must not be unknown")
        }

        val product = ProductManager.getProduct(productId)
        if (product.storeProduct?.price != null) {
            callback.invoke(ProductResult.Success(product))
            return
        }
        product.type = type
        // The callback is stored on the product so that CheckStore can report back to it later.
        product.checkCallback = callback

        checkStore.check(product)
    }

    // Needs both a setting and its store, or it throws before the product is touched.
    internal fun purchase(productId: String, type: ProductType, offer: String, issue: String?, activity: Activity?) {
        if (type == ProductType.UNKNOWN) {
            throw ProductException.Internal(ProductErrorCode.UNDEFINE_PRODUCT_TYPE, "Product type must not be unknown")
        }

        val setting = setting ?: throw FidjiStoreKitException("Undefine setting")
        val store = setting.store ?: throw FidjiStoreKitException("Undefine store in setting")

        val product = ProductManager.getProduct(productId)
        product.type = type
        product.purchaseCallback = purchaseCallbackRedirect
        // SyncParam records what the sync step will need after the payment succeeds.
        product.syncParam = SyncParam(productId, offer, store, issue, type)
        // With no store details yet, a check runs first. Its results go to this inline callback
        // instead of checkCallback, so the public check callback is not fired during a purchase.
        if (product.storeProduct == null) {
            this.check(productId, type) { result ->
                when (result) {
                    is ProductResult.Progress -> product.purchaseCallback?.invoke(result)
                    is ProductResult.Success -> payementStore.purchase(product, activity)
                    else -> {
                        // A check Error, or any other result, ends the purchase: it is reported,
                        // then the callback is dropped.
                        product.purchaseCallback?.invoke(result)
                        product.purchaseCallback = null
                    }
                }
            }
        } else {
            payementStore.purchase(product, activity)
        }

    }

    // Swaps the product's callback so that the result from SyncHandler goes to
    // syncCallbackRedirect and not back into the payment redirect.
    internal fun syncPurchase(product: Product) {
        product.purchaseCallback = syncCallbackRedirect
        syncHandler.syncPurchase(product)
    }


    // Starts with an empty product list. Each history step adds to that same list, and each step's
    // param carries the list forward.
    internal fun restorePurchases() {
        restorePurchaseNextStep(RestoreParam(emptyList<Product>().toMutableList(),
                RestoreStep.GET_HISTORY_INAPP_ITEM,
                restoreCompletion))

    }

    // Moves the step forward: in-app history, then subscription history, then SYNCHRO_FIDJI. From
    // SYNCHRO_FIDJI it stays at SYNCHRO_FIDJI, so the chain stops only when a Restored or
    // ErrorRestore result arrives.
    private fun nextRestoreParamFor(previousParam: RestoreParam): RestoreParam {
        val names = previousParam.products.joinToString(separator = "\n") { p -> p.id }
        return when (previousParam.step) {
            RestoreStep.GET_HISTORY_INAPP_ITEM -> RestoreParam(previousParam.products, RestoreStep.GET_HISTORY_SUBSCRIPTION, restoreCompletion)
            RestoreStep.GET_HISTORY_SUBSCRIPTION -> RestoreParam(previousParam.products, RestoreStep.SYNCHRO_FIDJI, restoreCompletion)
            RestoreStep.SYNCHRO_FIDJI -> RestoreParam(previousParam.products, RestoreStep.SYNCHRO_FIDJI, restoreCompletion)
        }
    }

    // Each step reports RestoreProgress to continue. Restored and ErrorRestore end the chain. Any
    // other result type is ignored and stops the restore without telling the caller.
    private val restoreCompletion: ((ProductResult) -> Unit) = { restoreResult ->
        when (restoreResult) {
            is ProductResult.Restored -> restoreCallbackRedirect.invoke(restoreResult)
            is ProductResult.ErrorRestore -> restoreCallbackRedirect.invoke(restoreResult)
            is ProductResult.RestoreProgress -> {
                // The caller gets the progress result before the next step starts.
                restoreCallbackRedirect.invoke(restoreResult)
                val param = nextRestoreParamFor(restoreResult.restore)
                restorePurchaseNextStep(param)
            }
            else -> {}
        }
    }

    // Runs one restore step. Each handler reports back through restoreCompletion, which is held in
    // the param.
    private fun restorePurchaseNextStep(restoreParam: RestoreParam) {
        val names = restoreParam.products.joinToString(separator = "\n") { p -> p.id }
        when (restoreParam.step) {
            RestoreStep.GET_HISTORY_INAPP_ITEM -> historyStore.getHistory(GoogleProductType.INAPP_ITEM, restoreParam)
            RestoreStep.GET_HISTORY_SUBSCRIPTION -> historyStore.getHistory(GoogleProductType.SUBSCRIPTION, restoreParam)
            RestoreStep.SYNCHRO_FIDJI -> restoreHandler.restorePurchases(restoreParam)
        }
    }

}
