/*
 * Wraps a Play Billing client and queues connection callbacks, so that while a connection attempt
 * is pending, further calls only add their callback instead of starting another. init must run
 * before any other member, since client is lateinit. The remaining methods forward to the client
 * and adapt its listener interfaces to Kotlin lambdas.
 */
package com.elvavia.purchasemanager

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

open class BillingConnector : BillingClientStateListener
{
	internal lateinit var client: BillingClient
	// Set from startConnection until onBillingSetupFinished, so repeated checkConnection calls do
	// not start another connection attempt.
	private var checkingClient = false
	// Callbacks waiting for the next setup or disconnect result; emptied after each delivery.
	private val connectionCallbacks = ArrayList<(BillingResult) -> Unit>()

	// Reading this before init throws, because client is lateinit.
	internal val isConnected get() = client.isReady

	internal fun init(context: Context, purchaseListener: PurchasesUpdatedListener)
	{
		// Using the application context keeps the client from holding a reference to an Activity.
		client = BillingClient.newBuilder(context.applicationContext)
			.enablePendingPurchases()
			.setListener(purchaseListener)
			.build()
	}

	// When ready, the callback gets a built OK result at once; otherwise it is queued for the
	// setup result. A null callback only triggers the connection.
	internal open fun checkConnection(callback: ((BillingResult) -> Unit)? = null)
	{
		if (!client.isReady)
		{
			if (callback != null)
			{
				connectionCallbacks.add(callback)
			}
			if (!checkingClient)
			{
				checkingClient = true
				client.startConnection(this)
			}
		}
		else {
			callback?.invoke(
				BillingResult.newBuilder()
					.setDebugMessage("Connected")
					.setResponseCode(BillingClient.BillingResponseCode.OK)
					.build())
		}
	}

	override fun onBillingSetupFinished(billingResult: BillingResult)
	{
		// Reset before the callbacks run, so a callback that calls checkConnection again can start
		// a fresh attempt.
		checkingClient = false
		triggerCallbacks(billingResult)
	}

	override fun onBillingServiceDisconnected()
	{
		// Every queued callback receives SERVICE_DISCONNECTED instead of a setup result.
		triggerCallbacks(BillingResult.newBuilder()
			.setDebugMessage("Service disconnected")
			.setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
			.build())
	}

	private fun triggerCallbacks(billingResult: BillingResult)
	{
		connectionCallbacks.forEach {
			it.invoke(billingResult)
		}
		// Clearing after the loop makes each queued callback fire for one result only.
		connectionCallbacks.clear()
	}

	internal open fun querySkuDetailsAsync(queryParams: SkuDetailsParams, callback: (BillingResult, List<SkuDetails>?) -> Unit)
		= client.querySkuDetailsAsync(queryParams, SkuDetailsResponseListener { billingResult, skuDetailsList -> callback(billingResult, skuDetailsList) })

	internal open fun isFeatureSupported(skuType: String?): BillingResult = client.isFeatureSupported(skuType)

	internal open fun launchBillingFlow(activity: Activity?, queryParams: BillingFlowParams): BillingResult
	{
		// A null Activity fails here with a message, before the client is reached.
		if (activity == null)
		{
			throw NullPointerException("Activity must not be null")
		}
		return client.launchBillingFlow(activity, queryParams)
	}

	internal open fun consumeAsync(queryParams: ConsumeParams, callback: (BillingResult, String?) -> Unit)
		= client.consumeAsync(queryParams, ConsumeResponseListener { billingResult, purchaseToken -> callback(billingResult, purchaseToken) })

	internal open fun acknowledgePurchase(queryParams: AcknowledgePurchaseParams, callback: (BillingResult) -> Unit)
		= client.acknowledgePurchase(queryParams, AcknowledgePurchaseResponseListener { result -> callback(result) })

	internal open fun queryPurchaseHistoryAsync(skuType: String, callback: (BillingResult, List<PurchaseHistoryRecord>?) -> Unit)
		= client.queryPurchaseHistoryAsync(skuType, PurchaseHistoryResponseListener { billingResult, purchaseHistoryRecordList -> callback(billingResult, purchaseHistoryRecordList) })
}
