/*
 * Bridges web-page requests for prices, purchases and restores to FidjiStoreKit, and sends each
 * store answer back through the JavaScript callback that asked. Each ask first echoes its JSON to
 * the callback. It then parks a pending object in askingPrice or askingPurchase, keyed by product
 * id or by the fixed key restore, before starting the store call. The callbacks registered in init
 * find that object by product id. They push intermediate "..." text without removing the object
 * and remove it on a final answer, so a second ask for the same id is ignored while one is
 * pending. The store gets its token and store id only through updateSettings.
 */
package com.elvavia.hybridwebapp.webkit

import android.app.Activity

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.FidjiSetting
import com.elvavia.purchasemanager.models.FidjiToken
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.TokenMode

import java.net.URL

import org.json.JSONObject

/**
 * Store Handler (manage InApp Purchasement)
 */
class HybridStoreHandler (private val nativeInterface: HybridNativeInterface) {

    /**
     * Ask Price association[productId: askingOperation]
     */
    private val askingPrice = HashMap<String, PricingObject>()
    /**
     * Maps check results to price text: Progress shows "..." and keeps the request pending, while
     * Success sends the localized price, Error its message and Invalid "invalide", each ending the
     * request; other results are ignored.
     */
    private val checkCallback: (result: ProductResult) -> Unit = { checkResult ->
        when (checkResult) {
            is ProductResult.Progress -> askingPriceCompletion(checkResult.product.id,"...", false)
            is ProductResult.Success -> askingPriceCompletion(checkResult.product)
            is ProductResult.Error -> askingPriceCompletion(checkResult.product.id, checkResult.error.localizedMessage)
            is ProductResult.Invalid -> askingPriceCompletion(checkResult.product.id, "invalide")
            else -> {}
        }
    }

    /**
     * Ask Purchase association[productId: askingOperation]
     */
    private val askingPurchase = HashMap<String, PurchaseObject>()
    /**
     * Handles both purchase and restore results, since init registers it for both; purchase
     * outcomes resolve the entry under the product id, restore outcomes resolve the entry under
     * the restore key, and errors and restore outcomes also show a toast.
     */
    private val purchaseCallback: (result: ProductResult) -> Unit = { purchaseResult ->
        when (purchaseResult) {
            is ProductResult.Progress -> askingPurchaseCompletion(purchaseResult.product.id, "..." , false)
            is ProductResult.Success -> askingPurchaseCompletion(purchaseResult.product.id, "success")
            is ProductResult.Cancelled -> askingPurchaseCompletion(purchaseResult.product.id, "cancelled")
            is ProductResult.Error -> {
                askingPurchaseCompletion(purchaseResult.product.id, purchaseResult.error.localizedMessage)
                nativeInterface.toastMessage("Erreur : ${purchaseResult.error.localizedMessage}")
            }
            is ProductResult.Invalid -> askingPurchaseCompletion(purchaseResult.product.id, "invalide")
            is ProductResult.RestoreProgress -> askingRestoreCompletion("...", false)
            is ProductResult.Restored -> {
                askingRestoreCompletion("success")
                nativeInterface.toastMessage(R.string.restorationSuccess)
            }
            is ProductResult.ErrorRestore -> {
                val message = purchaseResult.error.localizedMessage
                askingRestoreCompletion(message)
                nativeInterface.toastMessage(R.string.restorationFailure)
            }
            else -> {}
        }
    }

    /**
     * key for Restore Objet org the askingPurchase association
     */
    private val restore = "restore"

    /**
     * Define Fidji store Setting
     */
    internal var fidjiSetting: FidjiSetting

    init {
        // These are assignments to FidjiStoreKit's own properties, so the most recently created
        // handler receives all store results.
        FidjiStoreKit.checkCallback = checkCallback
        FidjiStoreKit.purchaseCallback = purchaseCallback
        FidjiStoreKit.restoreCallback = purchaseCallback

        fidjiSetting = FidjiSetting(AppSetting.appId, URL(AppSetting.phenixUrl), AppSetting.apiKey)
    }

    /**
     * Pricing Completion
     */
    private fun askingPriceCompletion(product: Product) {
        // With a null localPrice nothing is sent and the entry is not removed.
        product.localPrice?.let { price ->
            askingPriceCompletion(product.id, price)
        }
    }

    /**
     * Only products with a pending entry get the text; finish false keeps the entry so later
     * results still reach it.
     */
    private fun askingPriceCompletion(productId: String, response: String, finish: Boolean = true) {
        askingPrice[productId]?.let {
            it.setPrice(response)
            if (finish)
                askingPrice.remove(productId)
        }
    }

    /**
     * General Purchase Completion
     */
    private fun askingPurchaseCompletion(productId: String, response: String, finish: Boolean = true) {
        // The entry's type picks the setter: a PricingObject gets setPurchase and the
        // RestoreObject under the restore key gets setRestore; on finish the key is removed even
        // when no entry matched.
        when(val obj = askingPurchase[productId]) {
            is PricingObject -> obj.setPurchase(response)
            is RestoreObject -> obj.setRestore(response)
        }
        if (finish)
            askingPurchase.remove(productId)
    }

    private fun askingRestoreCompletion(response: String, finish: Boolean = true) {
        askingPurchaseCompletion(restore, response, finish)
    }


    /**
     * Authenticated tokens are synchronized and others anonymous; the store id comes from the
     * selected store, and defineSetting hands the updated shared fidjiSetting to the kit.
     */
    internal fun updateSettings(token: Token){
        val type =
            if (token.isAuthentified)
                TokenMode.SYNCHRONIZED
            else TokenMode.ANONYMOUS

        fidjiSetting.token = FidjiToken(token.token, type)
        fidjiSetting.store = token.storeSelected.id
        FidjiStoreKit.defineSetting(fidjiSetting)

    }

    /**
     * Ask Price for Check
     */
    fun askPriceFor(pricingJson: JSONObject, callback: (returnValue: JSONObject) -> Unit) {
        // The caller gets its own JSON back at once, before any parsing or store call.
        callback(pricingJson)

        val pricing : PricingObject
        // Unparsable JSON ends the ask after logging, with no answer beyond the echo.
        try {
            pricing = PricingObject(pricingJson, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val productId: String
        try {
            productId = pricing.productId
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing product id is answered with the localized productNotDeclared text without
            // registering the ask.
            pricing.setPrice(nativeInterface.activity.getString(R.string.productNotDeclared))
            return
        }
        // Only the first pending ask per product gets answers; the callback of a repeat ask is
        // dropped.
        if (askingPrice.containsKey(productId))
            return

        // Registered before the call so that a callback fired during check can already find it.
        askingPrice[productId] = pricing

        try {
            FidjiStoreKit.check(productId = productId, type = pricing.productType)
        } catch (e: Exception) {
            e.printStackTrace()
            // A throwing check is answered with its message, and the entry is removed.
            askingPriceCompletion(pricing.productId, e.localizedMessage)
        }
    }

    /**
     * Purchase Ask
     */
    fun askPurchaseFor(purchaseJson: JSONObject, activity: Activity, callback: (returnValue: JSONObject) -> Unit) {

        callback(purchaseJson)

        val pricing : PricingObject
        try {
            pricing = PricingObject(purchaseJson, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        if (askingPurchase.containsKey(pricing.productId))
            return

        askingPurchase[pricing.productId] = pricing

        try {
            // issueId decides whether an issue id string or null is passed to the purchase.
            if (pricing.issueId == null) {
                FidjiStoreKit.purchase(pricing.productId, pricing.productType, "${pricing.offerId}", null, activity)
            } else {
                FidjiStoreKit.purchase(pricing.productId, pricing.productType, "${pricing.offerId}", "${pricing.issueId}", activity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            askingPurchaseCompletion(pricing.productId, e.localizedMessage)
        }
    }

    /**
     * Restore Purchase Ask
     */
    fun askRestorePurchased(callback: (returnValue: JSONObject) -> Unit) {
        // Only one restore can be pending at a time, under the restore key in askingPurchase.
        if (askingPurchase.containsKey(restore))
            return

        askingPurchase[restore] = RestoreObject(callback)

        try {
            FidjiStoreKit.restorePurchases()
        } catch (e: Exception) {
            e.printStackTrace()
            askingPurchaseCompletion(restore, e.localizedMessage)
        }
    }
}
