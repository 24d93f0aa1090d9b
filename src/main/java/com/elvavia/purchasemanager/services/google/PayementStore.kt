/*
 * Runs Google Play purchases one product at a time. purchase() checks that the device can handle
 * the product and that the connection is up, stores the product id in currentProductId, then
 * launches the billing flow. The native result comes back through onPurchasesUpdated. There the
 * purchase is cancelled, looked up in the purchase history when already owned, or checked by
 * applyPurchase and then consumed or acknowledged through the connector. Every asynchronous
 * callback finds its product again through ProductManager using currentProductId, and only
 * triggerPurchaseCallback clears that id, which frees the store for the next purchase.
 */
package com.elvavia.purchasemanager.services.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.utils.getNonNullMessage

/**
 * PayementStore (Google)
 * Handles purchases through Google API
 */
open class PayementStore(context: Context, internal var connector: BillingConnector) : PurchasesUpdatedListener {

	/**
	 * Id of the product whose purchase is in flight, with null meaning idle. Each callback below
	 * returns silently when it is null or when ProductManager has no matching product.
	 */
	internal var currentProductId: String? = null

	/**
	 * Registers this object as the connector's purchase listener at construction, so native
	 * purchase results reach onPurchasesUpdated.
	 */
	init {
		connector.init(context, this)
	}

    /*****************************************************************************************
    * PURCHASE
    *****************************************************************************************/

	internal open fun purchase(product: Product, activity: Activity?)
	{
		// While a purchase is in flight, a different product gets OTHER_PURCHASE_PENDING and the
		// same product is ignored. Both return without clearing currentProductId, because the
		// error goes straight to the product callback and not through triggerPurchaseCallback.
		currentProductId?.also{
			if( it != product.id ) {
				val exception =
					ProductException.Internal(ProductErrorCode.OTHER_PURCHASE_PENDING, "Already purchasing $currentProductId")
				product.purchaseCallback?.invoke( ProductResult.Error(product, exception) )
			}
			return
		}

		product.purchaseCallback?.invoke(ProductResult.Progress(product))

		// code stays 0, which is BillingResponseCode.OK, for every type except subscriptions, so
		// only subscriptions get the feature-support check.
		var code = 0
		val result = if (product.type == ProductType.SUBSCRIPTION) {
			connector.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).apply {
				code = responseCode
			}
		} else null

		// This failure returns before currentProductId is set, so no state needs releasing.
		if (code != 0) {
			val exception = ProductException.Google(
				ProductErrorCode.API_ERROR,
				"Device does not support ${product.type.skuType} transactions.\nBilling API error : ${result?.debugMessage}",
				code
			)
			product.purchaseCallback?.invoke( ProductResult.Error(product, exception) )
			return
		}

		// Keeping in memory which product we are trying to purchase so that
		// it can be identified after purchase native process is complete
		currentProductId = product.id

		// Check connection before launching the purchase flow
		connector.checkConnection { result->
			if(result.responseCode == BillingClient.BillingResponseCode.OK) {
				// Google API ready. Query purchase.
				queryPurchase(product, activity)
			} else {
				// Connection error
				val exception = ProductResult.Error(
					product,
					ProductException.Google(ProductErrorCode.API_ERROR, "Billing API error : ${result.debugMessage}", result.responseCode)
				)
				// Goes through triggerPurchaseCallback so the id stored just above is cleared
				// after a connection failure.
				triggerPurchaseCallback(product, exception)
			}
		}
	}

	/**
	 * Builds the flow from the product's store details and launches it. The outcome arrives later
	 * in onPurchasesUpdated, not as a return value.
	 */
	protected open fun queryPurchase( product: Product, activity: Activity? )
	{
		val flowParams = BillingFlowParams.newBuilder()
			.setSkuDetails(product.storeProduct)
			.build()

		// Native purchase output will be sent through listener
		try {
			connector.launchBillingFlow(activity, flowParams)
		}
		catch( t : Throwable ) {
			// Any throwable from the launch is reported with this message, and the purchase slot
			// is released.
			triggerPurchaseCallback(product, ProductResult.Error(product, ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Activity must not be null")))
		}
	}

	/**
	 * Triggered by previous purchase() method, once native purchase process is finished
	 */
	// implements PurchasesUpdatedListener
	override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
	{
		// Recovers the purchased product from the stored id, because the listener receives only
		// Google purchases.
		val product = currentProductId?.let{ ProductManager.getProduct(it)} ?: return

		var exception: ProductException? = null
		try {
			when (billingResult.responseCode) {
				// Cancellation reports Cancelled and returns, skipping the error dispatch at the
				// end.
				BillingClient.BillingResponseCode.USER_CANCELED -> {
					// Triggered "grecefully"
					triggerPurchaseCallback(product, ProductResult.Cancelled(product))
					return
				}
				// Sends no callback yet. The history query continues asynchronously, and
				// onPurchaseHistory reports the outcome.
				BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
					// Look up the owned purchase in the purchase history
					restoreCurrentPurchase(product.type)
				}
				// Accepted only when exactly one purchase arrives and its sku equals the stored
				// id. For example, two purchases or a different sku give BAD_RESPONSE_ERROR.
				BillingClient.BillingResponseCode.OK -> {
					// Check purchase list
					if(purchases != null && purchases.size == 1 && purchases.first().sku == currentProductId )
						// Everything's fine here :)
						acknowledgePurchase(product, purchases.first())
					else
						exception = ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Purchase not found")
				}
				else -> exception = ProductException.Google(
					ProductErrorCode.API_ERROR,
					"Billing API code : ${billingResult.debugMessage}",
					billingResult.responseCode
				)
			}
		}
		catch (t: Throwable) {
			// A throwable from any branch, including the skuType assertion in
			// restoreCurrentPurchase, clears the stored purchase and becomes UNKNOWN_ERROR.
			t.printStackTrace()
			product.purchase = null
			exception = ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, t.getNonNullMessage())
		}

		// Only failures are dispatched here, because success is reported further along the
		// acknowledgePurchase chain.
		exception?.also{ triggerPurchaseCallback(product, ProductResult.Error(product, it)) }
	}

	/**
	 * This method is called when Google API already registered a past purchase for this user
	 */
	protected open fun restoreCurrentPurchase(type: ProductType) {
		// Queries history for the product type's sku type. Only the first record whose sku matches
		// is used.
		connector.queryPurchaseHistoryAsync(type.skuType!!) { billingResult, list ->
			onPurchaseHistory(billingResult, list)
		}
	}

	protected fun onPurchaseHistory(billingResult: BillingResult, purchaseList: List<PurchaseHistoryRecord>?)
	{
		val product = currentProductId?.let{ ProductManager.getProduct(it)} ?: return

		val exception: ProductException? = try {
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				// Records for other skus are ignored. If none matches, an "already owned" answer
				// is treated as inconsistent.
				val record = purchaseList?.firstOrNull{ it.sku == currentProductId }
				if (record != null) {
					// History records pass applyPurchase on their purchase token alone, without
					// any state check.
					acknowledgePurchase(product, record)
					null
				} else {
					ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Product deemed as \"already owned\", but not mentioned in purchase history")
				}
			} else {
				ProductException.Google(ProductErrorCode.API_ERROR, "[In-Purchase Restore] Billing API error : ${billingResult.debugMessage}", billingResult.responseCode)
			}
		} catch (t: Throwable) {
			t.printStackTrace()
			product.purchase = null
			// The failing billing code is kept with the error even though the cause here is an
			// exception.
			ProductException.Google(ProductErrorCode.UNKNOWN_ERROR, t.getNonNullMessage(), billingResult.responseCode)
		}

		exception?.also{ triggerPurchaseCallback(product, ProductResult.Error(product, it)) }
	}


	//*****************************************************************************************

	@Throws(Throwable::class)
	protected open fun acknowledgePurchase(currentProduct: Product, purchase: Any) {
		// Has three outcomes. A rejected purchase becomes an Error and is cleared from the
		// product. A purchase that needs acknowledgement gets its result later in
		// handleAcknowledgeResult. Otherwise Success is reported at once.
		if (applyPurchase(currentProduct, purchase)) {
			if (needAcknowledgement(currentProduct)) {
				// Consumables are consumed instead of acknowledged. The token and payload are read
				// from the product after applyPurchase has stored the purchase on it, so that
				// order must hold.
				if (currentProduct.type == ProductType.CONSUMABLE_ITEM) {
					val consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(currentProduct.purchaseToken)
						.setDeveloperPayload(currentProduct.developerPayload)
						.build()
					connector.consumeAsync(consumeParams, onConsumeResult)
				} else {
					val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(currentProduct.purchaseToken)
						.build()

					// Acknowledge purchase
					connector.acknowledgePurchase(acknowledgeParams, onAcknowledgeResult)
				}
			} else {
				// Consider that purchase is finished
				triggerPurchaseCallback(currentProduct, ProductResult.Success(currentProduct))
			}
		} else {
			// Purchase details are not good on intern data
			// If we can't trust the purchase, we can't trust acknowledgement
			currentProduct.purchase = null
			triggerPurchaseCallback(
				currentProduct,
				ProductResult.Error(
					currentProduct,
					ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Invalid purchase state")
				)
			)
		}
	}

	/**
	 * Delegates to Product and stays open so subclasses can decide differently.
	 */
	@Throws(Throwable::class)
	protected open fun needAcknowledgement( currentProduct: Product ) = currentProduct.needAcknowledgement()

	/**
	 * Tries registering purchase, checks its value and assign it to its associated Product object
	 */
	@Suppress("DEPRECATION")
	protected open fun applyPurchase( currentProduct: Product, purchase: Any ) : Boolean
	{
		// A Purchase needs a token and the PURCHASED state, so pending purchases are rejected. A
		// history record needs only a token. Any other object returns false.
		when(purchase)
		{
			is Purchase ->
			{
				// Check if purchase was successful
				if (purchase.purchaseToken != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
					currentProduct.purchase = purchase
					return true
				}
			}
			is PurchaseHistoryRecord ->
			{
				if (purchase.purchaseToken != null) {
					currentProduct.purchase = purchase
					return true
				}
			}
		}

		return false
	}

	//*****************************************************************************************

	private val onConsumeResult = { billingResult: BillingResult, purchaseToken: String? -> handleAcknowledgeResult(billingResult, purchaseToken, true) }
	/**
	 * Both results go to the same handler. Consume passes the token Google returns for comparison,
	 * while acknowledgement has no token to check.
	 */
	private val onAcknowledgeResult = { billingResult: BillingResult -> handleAcknowledgeResult(billingResult, null, false) }

	/**
	 * Unless the product lookup fails, this always ends in triggerPurchaseCallback, so each
	 * consume or acknowledge finishes and frees the purchase.
	 */
	private fun handleAcknowledgeResult(billingResult: BillingResult, purchaseToken: String?, modeConsume: Boolean) {
		val product = currentProductId?.let{ ProductManager.getProduct(it)} ?: return

		var exception: ProductException? = null

		try {
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				if (modeConsume) {
					// Consume: check purchase token
					if (product.purchaseToken != purchaseToken)
						exception = ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Bad purchase token")
				}
			} else {
				val message = if (modeConsume) "Could not consume purchase" else "Could not acknowledge purchase"
				exception = ProductException.Google(ProductErrorCode.API_ERROR, message, billingResult.responseCode)
			}
		} catch (t: Throwable) {
			t.printStackTrace()
			exception = ProductException.Google(ProductErrorCode.UNKNOWN_ERROR, t.getNonNullMessage(), billingResult.responseCode)
		}

		// Success is reported only when no step set an exception.
		triggerPurchaseCallback(
			product,
			exception?.let { ProductResult.Error(product, it) } ?: ProductResult.Success(product)
		)
	}

	/**
	 * Should be(ONLY) called when the final result of purchase is available :
	 * (i.e. in case of success, only if acknowledgement, unless there is no acknowledgement mechanism)
	 * unless forced (i.e. in case of failure)
	 *
	 * This method will free the payment process
	 * All further purchases will depend on its result
	 */
	protected open fun triggerPurchaseCallback(product: Product, result: ProductResult)
	{
		// The callback runs before the id is cleared. So a purchase started from inside the
		// callback still sees the old id and is rejected, or ignored if it is the same product.
		product.purchaseCallback?.invoke(result)
		currentProductId = null
	}
}
