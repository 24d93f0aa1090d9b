/*
 * Wraps a pricing JSON and checks, when built, that it has a "price" object and either an
 * "issue_id" or an "offer_id". From that JSON it derives the product id, the offer id and the
 * product type. setPrice and setPurchase write a value into the "price" object and pass the whole
 * JSON to callback. If the write fails, callback gets an error object instead.
 */
package com.elvavia.hybridwebapp.webkit

import com.elvavia.purchasemanager.models.ProductType
import org.json.JSONException
import org.json.JSONObject

data class PricingObject(
        private val pricingJson: JSONObject,
        val callback: (JSONObject) -> Unit
) : PurchaseObject() {
    private val type: PricingType

    init {
        // A missing "price" makes construction throw, so no instance exists without it.
        if (!pricingJson.has("price")) throw JSONException("Missing 'price' field. Application will not fetch price.")

        // The fetched object is discarded: this call only checks the type.
        try {
            pricingJson.getJSONObject("price")
        } catch (e: JSONException) {
            throw JSONException("'price' field is not a JSON object. Application will not fetch price.")
        }

        // "issue_id" is tested first, so a JSON carrying both ids becomes ISSUE.
        type = when {
            pricingJson.has("issue_id") -> PricingType.ISSUE
            pricingJson.has("offer_id") -> PricingType.OFFER
            else -> throw JSONException("Missing '*_id' field")
        }
    }

    // For an issue, the first "unit_purchase" entry of its offers
    private val offerJson: JSONObject?
        get() = when (type) {
            PricingType.ISSUE -> run {
                if (pricingJson.has("offers")) {
                    pricingJson.getJSONArray("offers").apply {
                        (0 until length()).forEach { i ->
                            val currentOffer = getJSONObject(i)
                            // return@run leaves the run block with this offer. If no entry
                            // matches, the block ends at null.
                            if (currentOffer.has("type") && currentOffer.getString("type") == "unit_purchase") return@run currentOffer
                        }
                    }
                }
                null
            }
            // For an offer, the top-level JSON is itself the offer.
            PricingType.OFFER -> pricingJson
        }

    val offerId
        get() = try {
            // A null offerJson (from !!) or a non-Int value such as the string "12" both land in
            // the catch and give null.
            offerJson!!["offer_id"] as Int
        } catch (_: Exception) {
            null
        }

    /**
     * An empty string or the text "null" counts as absent and throws rather than returning null.
     */
    val productId: String
        get() = pricingJson.getJSONObject("price").getString("google_product_id").takeIf { s -> s.isNotEmpty() && s != "null" }
                ?: throw JSONException("Product ID not found")

    val productType: ProductType
        get() {
            // The local copy lets the smart cast work, and the getter's search runs only once.
            val offerJson = offerJson
            return if (offerJson != null) when {
                // restorable=true with type "unit_purchase" gives RESTORABLE_ITEM. restorable=true
                // with any other type gives SUBSCRIPTION. A false or missing restorable gives
                // CONSUMABLE_ITEM.
                offerJson.has("restorable") && offerJson.getBoolean("restorable") ->
                    if (offerJson.has("type") && offerJson.getString("type") == "unit_purchase") ProductType.RESTORABLE_ITEM
                    else ProductType.SUBSCRIPTION
                else -> ProductType.CONSUMABLE_ITEM
            } else ProductType.UNKNOWN
        }

    val issueId
        get() = try {
            pricingJson["issue_id"] as Int
        } catch (_: Exception) {
            null
        }

    fun setPrice(value: String) {
        try {
            // This mutates the held pricingJson, so a later setPurchase adds "purchase_value" next
            // to "price_value".
            pricingJson.getJSONObject("price").put("price_value", value)
            callback(pricingJson)
        } catch (e: JSONException) {
            // The error object holds only "error", with no ids or price.
            callback(JSONObject().apply { put("error", e.message) })
        }
    }

    fun setPurchase(value: String) {
        try {
            pricingJson.getJSONObject("price").put("purchase_value", value)
            callback(pricingJson)
        } catch (e: JSONException) {
            callback(JSONObject().apply { put("error", e.message) })
        }
    }
}
