/*
 * Tests the purchase manager's singleton without a network. Before each test a new instance is
 * wired to the billing connector and to sync and restore handlers whose enqueue records the
 * request and answers at once with shopAnswer as a 200 JSON body. A test registers a product and
 * its purchase, buys through the singleton, idles the main looper and reads the outcome from the
 * last result the callbacks collected. After each test the singleton, both callbacks and the
 * billing registry are cleared, so no product or result leaks into the next test.
 */
package com.elvavia.purchasemanager

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.FidjiSetting
import com.elvavia.purchasemanager.models.FidjiToken
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.models.TokenMode
import com.elvavia.purchasemanager.services.fidji.RestoreHandler
import com.elvavia.purchasemanager.services.fidji.SyncHandler
import com.elvavia.purchasemanager.services.google.CheckStore
import com.elvavia.purchasemanager.services.google.HistoryStore
import com.elvavia.purchasemanager.services.google.PayementStore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL

/**
 * The store's rules through FidjiStoreKit, with the billing stand-in and the shop's answers given
 * at the web service handlers' enqueue (no server): how each product type is settled, what the
 * shop's answer means, and which header carries the token.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FidjiStoreKitTest {
    private val requests = mutableListOf<Request>()
    /**
     * The default {} carries no error, so purchases succeed unless a test sets an error answer
     * first.
     */
    private var shopAnswer = "{}"
    private val results = mutableListOf<ProductResult>()
    private lateinit var setting: FidjiSetting
    /**
     * Created on first use, inside the running test.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /**
     * Answers on the calling thread before enqueue returns; the response carries the call's own
     * request.
     */
    private fun answer(call: Call, callback: Callback) {
        requests.add(call.request())
        callback.onResponse(call, Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK").body(shopAnswer.toResponseBody("application/json".toMediaType())).build())
    }

    @Before
    fun defineStore() {
        val app = RuntimeEnvironment.getApplication()
        val connector = BillingConnector()
        // The handlers override only enqueue, so their request building and answer parsing are the
        // real ones.
        FidjiStoreKit.instance = FidjiStoreKit(CheckStore(connector), PayementStore(app, connector),
            object : SyncHandler() { override fun enqueue(httpCall: Call, callback: Callback) = answer(httpCall, callback) },
            HistoryStore(connector),
            object : RestoreHandler() { override fun enqueue(httpCall: Call, callback: Callback) = answer(httpCall, callback) })
        setting = FidjiSetting(1, URL("http://shop.test/"), "secret").apply {
            store = "s1"
            token = FidjiToken("anonymous-token", TokenMode.ANONYMOUS)
        }
        FidjiStoreKit.define(app, setting)
        // Both callbacks feed one list, so results.last() is whatever finished last.
        FidjiStoreKit.purchaseCallback = { results.add(it) }
        FidjiStoreKit.restoreCallback = { results.add(it) }
    }

    @After
    fun forgetStore() {
        FidjiStoreKit.instance = null
        FidjiStoreKit.purchaseCallback = null
        FidjiStoreKit.restoreCallback = null
        BillingClient.clearRegistry()
    }

    /** The store knows [sku] and the user pays for it. */
    private fun pay(sku: String, skuType: String = "inapp"): Purchase {
        BillingClient.registerProduct(sku, "1,99 €", skuType)
        // The purchase token is token-<sku>; the restore test finds it in the receipt.
        return BillingClient.registerPurchase(sku, "token-$sku")
    }

    private fun buy(sku: String, type: ProductType): ProductResult {
        FidjiStoreKit.purchase(sku, type, "7", null, activity)
        // Idling runs what the billing and shop callbacks posted, so the result exists when it is
        // read; if there is none, last() throws NoSuchElementException.
        shadowOf(Looper.getMainLooper()).idle()
        return results.last()
    }

    @Test
    fun productTypeDecidesHowThePurchaseIsSettled() {
        val consumable = pay("type.consumable")
        assertTrue(buy("type.consumable", ProductType.CONSUMABLE_ITEM) is ProductResult.Success)
        // A consumable is consumed and never acknowledged; a restorable is the opposite.
        assertTrue(BillingClient.isConsumed(consumable.purchaseToken))
        assertFalse(consumable.isAcknowledged)

        val restorable = pay("type.restorable")
        assertTrue(buy("type.restorable", ProductType.RESTORABLE_ITEM) is ProductResult.Success)
        assertTrue(restorable.isAcknowledged)
        assertFalse(BillingClient.isConsumed(restorable.purchaseToken))

        // A subscription is only found among the "subs" products.
        val subscription = pay("type.subscription", "subs")
        assertTrue(buy("type.subscription", ProductType.SUBSCRIPTION) is ProductResult.Success)
        assertTrue(subscription.isAcknowledged)
        // Each purchase sent one request to the shop: three purchases, three requests.
        assertEquals(3, requests.size)

        // The refusal is thrown from purchase itself rather than delivered through the callback.
        val noOffer = assertThrows(ProductException.Internal::class.java) {
            FidjiStoreKit.purchase("type.unknown", ProductType.UNKNOWN, "7", null, activity)
        }
        assertEquals(ProductErrorCode.UNDEFINE_PRODUCT_TYPE, noOffer.code)
    }

    @Test
    fun shopErrorIsExtractedFromEitherFormAnd10424IsSuccess() {
        // The e form "10401 : Receipt refused" is split into apiCode 10401 and the text after the
        // colon.
        shopAnswer = """{"error":{"e":"10401 : Receipt refused"}}"""
        pay("shop.onekey")
        val oneKey = (buy("shop.onekey", ProductType.CONSUMABLE_ITEM) as ProductResult.Error).error
        assertTrue(oneKey is ProductException.Phenix)
        assertEquals(ProductErrorCode.API_ERROR, oneKey.code)
        assertEquals(10401, oneKey.apiCode)
        assertEquals("Receipt refused", oneKey.message)

        // The other form gives the code and message as separate keys.
        shopAnswer = """{"error":{"code":10402,"message":"Unknown offer"}}"""
        pay("shop.codemessage")
        val codeMessage = (buy("shop.codemessage", ProductType.CONSUMABLE_ITEM) as ProductResult.Error).error
        assertEquals(10402, codeMessage.apiCode)
        assertEquals("Unknown offer", codeMessage.message)

        // Code 10424 counts as success; the URL shows the base, version 1, store s1 and the offer
        // 7 that buy passes.
        shopAnswer = """{"error":{"e":"10424 : Already synchronized"}}"""
        pay("shop.synced")
        assertTrue(buy("shop.synced", ProductType.CONSUMABLE_ITEM) is ProductResult.Success)
        assertEquals("http://shop.test/1/store/s1/purchase/google/offer/7", requests.last().url.toString())
    }

    @Test
    fun tokenModeChoosesTheHeader() {
        pay("header.item")
        // The first restore sends the anonymous token; the second runs after the token on the
        // defined setting object is replaced, with no new define.
        FidjiStoreKit.restorePurchases()
        shadowOf(Looper.getMainLooper()).idle()
        setting.token = FidjiToken("user-token", TokenMode.SYNCHRONIZED)
        FidjiStoreKit.restorePurchases()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(results.last() is ProductResult.Restored)
        // No purchase is made here, so the first two requests are the two restores.
        val (anonymous, user) = requests
        assertEquals("http://shop.test/1/restore", anonymous.url.toString())
        assertEquals("anonymous-token", anonymous.header("x-anonymous-token"))
        assertNull(anonymous.header("x-user-token"))
        assertEquals("user-token", user.header("x-user-token"))
        assertNull(user.header("x-anonymous-token"))
        // The body's receipt field is itself JSON held in a string, and it holds the registered
        // purchase's token.
        val receipt = JSONObject(JSONObject(Buffer().also { user.body!!.writeTo(it) }.readUtf8()).getString("receipt"))
        assertEquals("token-header.item", receipt.getString("purchaseToken"))
    }
}
