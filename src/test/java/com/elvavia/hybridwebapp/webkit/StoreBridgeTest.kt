/*
 * Runs scripts of page commands through AppHost.run and checks what came back: the JSON each page
 * callback received, the toasts, the purchases the server recorded, the analytics events and the
 * Crashlytics logs. page() always puts TOKEN first, so every script starts with an anonymous token
 * and store 3 selected, and any later tokenChange line replaces it. Products and purchases must be
 * registered on BillingClient before page() is called, because the whole script runs inside that
 * call. forgetStore clears them after each test so no registration carries into the next. The
 * output helpers need page() to have run first, since host and output are lateinit.
 */
package com.elvavia.hybridwebapp.webkit

import com.android.billingclient.api.BillingClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torvitec.application.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.piwik.sdk.Piwik
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The store jobs as the page calls them (completeWithRealPrice, purchaseWithOffer,
 * restorePurchased after tokenChange), through the start command's host with the stand-in server
 * and the billing stand-in, which answers unpaid unless a test registers a product or purchase.
 */
@RunWith(RobolectricTestRunner::class)
class StoreBridgeTest {
    private lateinit var host: AppHost
    private lateinit var output: List<String>

    @After
    fun forgetStore() {
        // The registrations are made on BillingClient itself rather than on an instance, so
        // without this a product registered in one test would still answer in the next.
        BillingClient.clearRegistry()
    }

    /** The start command with these page lines after its start; what it printed. */
    private fun page(vararg lines: String) {
        host = AppHost()
        // Every command ends with a newline, the last one too through the postfix, and the printed
        // output is split back into lines for the helpers below.
        output = host.run((listOf(TOKEN) + lines).joinToString("\n", postfix = "\n").byteInputStream()).lines()
        // Stops the test at once on a crash or on a line the page side reports, instead of letting
        // later asserts fail on a partial output.
        assertTrue(output.none { it.startsWith("the app crashed") || it.startsWith("page: ") })
    }

    /** What the page's callback [name] received, in order (the app's own prints may precede it on a line). */
    private fun answers(name: String): List<JSONObject> = output.mapNotNull { line ->
        Regex("""js: window\.$name\.zone\.run\(\(\) => \{window\.$name\.componentFn\('(.*)'\);\}\);$""")
            .find(line)?.groupValues?.get(1)?.let { JSONObject(it.replace("@_#_@", "'")) }
    }

    /**
     * optString with a default turns an answer without price_value into "", which is why the
     * expected price lists start with "" before the "..." and the final value.
     */
    private fun prices(name: String) = answers(name).map { it.getJSONObject("price").optString("price_value", "") }
    private fun purchases(name: String) = answers(name).map { it.getJSONObject("price").optString("purchase_value", "") }
    /**
     * getString throws on a missing key, so every restore answer must carry restore_value; unlike
     * prices, the expected restore lists hold no "" entries.
     */
    private fun restores(name: String) = answers(name).map { it.getString("restore_value") }
    /**
     * Matched anywhere in the line, because the app's own prints may come first on it.
     */
    private fun toasts() = output.filter { it.contains("toast: ") }

    /** The names and values of the events the analytics stand-in got for this action. */
    private fun events(action: String) = Piwik.getInstance(RuntimeEnvironment.getApplication()).trackers
        .flatMap { it.events }.filter { it.category == "kiosk" && it.action == action }.map { it.name to it.value }.distinct()

    @Test
    fun priceComesFromTheStoreAndAProductItDoesNotKnowIsInvalide() {
        // Only price.known is registered, so price.unknown stays unknown to the billing client,
        // and that is what leads to the "invalide" answer.
        BillingClient.registerProduct("price.known", "2,49 €", "inapp")

        page("completeWithRealPrice ${offer("price.unknown")} unknownCb",
            "completeWithRealPrice ${offer("price.known")} knownCb",
            """completeWithRealPrice {"offer_id":7,"price":{}} undeclaredCb""")

        // The page gets "invalide" with this spelling, while the event and the Crashlytics log
        // below use "invalid" and "INVALID".
        assertEquals(listOf("", "...", "invalide"), prices("unknownCb"))
        assertEquals(listOf("", "...", "2,49 €"), prices("knownCb"))
        // A JSON without a product: the page gets its JSON back, then the reason.
        assertEquals(listOf("", "This product is not declared in the store."), prices("undeclaredCb"))
        // After distinct() exactly one pair is left, however often it was sent, and its value is
        // null.
        assertEquals(listOf("invalid" to null), events("product++price.unknown"))
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("INVALID price.unknown"))
    }

    @Test
    fun purchaseTheStoreDoesNotCompleteEndsWithoutSync() {
        // The product is known and has a price, but no purchase is registered for it, so the
        // purchase never counts as paid.
        BillingClient.registerProduct("unpaid.item", "0,99 €", "inapp")

        page("purchaseWithOffer ${offer("unpaid.unknown")} unknownCb",
            "purchaseWithOffer ${offer("unpaid.item")} unpaidCb")

        // Only the final answer is compared; the earlier ones are left unchecked.
        assertEquals("invalide", purchases("unknownCb").last())
        // distinct() collapses repeated answers, keeping each state once in the order it was first
        // seen.
        assertEquals(listOf("", "...", "cancelled"), purchases("unpaidCb").distinct())
        // Neither the unknown nor the unpaid purchase reaches the server.
        assertTrue(host.server.syncedPurchases.isEmpty())
    }

    @Test
    fun restoreWithNothingToRestoreSucceeds() {
        page("restorePurchased {} restoreCb")

        // Two "..." answers come before the result, with no leading "" like the price and purchase
        // answers have.
        assertEquals(listOf("...", "...", "success"), restores("restoreCb"))
        assertTrue(toasts().any { it.contains("Your purchases have been restored.") })
        assertTrue(host.server.syncedPurchases.isEmpty())
    }

    @Test
    fun paidPurchaseIsSyncedWithTheShopAndRestored() {
        BillingClient.registerProduct("paid.issue", "3,99 €", "inapp")
        // registerPurchase returns the purchase, kept so the test can later check that the app
        // acknowledged it.
        val paid = BillingClient.registerPurchase("paid.issue", "token-paid")

        // issue() rather than offer(): the JSON carries issue_id 101, with offer 7 inside its
        // offers list, and that is where the synced issueId comes from.
        page("purchaseWithOffer ${issue("paid.issue")} purchaseCb", "restorePurchased {} restoreCb")

        assertEquals("success", purchases("purchaseCb").last())
        assertTrue(paid.isAcknowledged)
        assertEquals("success", restores("restoreCb").last())
        // One sync for the purchase, then one for the restore, in that order, which the
        // destructuring below relies on.
        assertEquals(2, host.server.syncedPurchases.size)
        val (purchase, restore) = host.server.syncedPurchases
        // "3" is the store id and "anonymous-token" the token, both from TOKEN; "7" and "101" come
        // from issue().
        assertEquals(listOf("purchase", "3", "7", "101", "anonymous-token"),
            listOf(purchase.kind, purchase.store, purchase.offer, purchase.issueId, purchase.token))
        // The receipt is the purchase as JSON, and its purchaseToken is the one registered above.
        assertEquals("token-paid", JSONObject(purchase.receipt).getString("purchaseToken"))
        assertEquals("restore", restore.kind)
        assertEquals("token-paid", JSONObject(restore.receipt).getString("purchaseToken"))
        // An event action joins its parts with "++": kind, product, offer, issue.
        assertEquals(listOf("success" to null), events("purchase++paid.issue++7++101"))
        assertEquals(listOf("success" to null), events("restore++paid.issue"))
    }

    @Test
    fun shopErrorAnswersReachThePageWithTheirToast() {
        BillingClient.registerProduct("refused.item", "1,49 €", "inapp")
        // A paid purchase is registered, so the refusal comes from the shop and not from billing;
        // the tokenChange sent after TOKEN below replaces the token with an empty one.
        BillingClient.registerPurchase("refused.item", "token-refused")

        // The shop refuses a receipt sent without a token.
        page("""tokenChange {"token":"","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}""",
            "purchaseWithOffer ${offer("refused.item")} purchaseCb", "restorePurchased {} restoreCb")

        assertEquals("HTTP ERROR 401", purchases("purchaseCb").last())
        assertEquals("HTTP ERROR 401", restores("restoreCb").last())
        assertTrue(toasts().any { it.contains("Erreur : HTTP ERROR 401") })
        assertTrue(toasts().any { it.contains("Your purchases could not be restored.") })
        assertTrue(host.server.syncedPurchases.isEmpty())
        // The shop's HTTP code on the shop's error base (1200).
        assertEquals(listOf("errorMsg" to 1601F), events("purchase++refused.item++7"))
        // Both events carry 1200 + 401 = 1601. Unlike the paid case, the purchase action has no
        // issue part because offer() has no issue_id, and the restore action has no product.
        assertEquals(listOf("errorMsg" to 1601F), events("restore"))
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.any { it.message == "HTTP ERROR 401" })
    }

    private companion object {
        /**
         * Store id 3 here is the "3" checked as purchase.store.
         */
        const val TOKEN = """tokenChange {"token":"anonymous-token","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}"""

        /** An offer the page prices or sells: a restorable unit purchase. */
        fun offer(productId: String) =
            """{"offer_id":7,"type":"unit_purchase","restorable":true,"price":{"google_product_id":"$productId"}}"""

        /** An issue the page sells through its unit purchase offer. */
        fun issue(productId: String) =
            """{"issue_id":101,"offers":[{"offer_id":7,"type":"unit_purchase","restorable":true}],"price":{"google_product_id":"$productId"}}"""
    }
}
