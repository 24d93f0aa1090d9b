/*
 * Wraps one store product by id: its SKU details, the billing purchase or history record attached
 * to it, and the callbacks for the purchase and check flows. The read-only properties derive the
 * token, receipt, payload and price from whichever purchase object is stored, and return null when
 * none is. A purchase must be set before needAcknowledgement is called, since that method throws
 * otherwise.
 */
package com.elvavia.purchasemanager.models

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.exceptions.FidjiStoreKitException
import org.json.JSONException
import org.json.JSONObject

class Product(val id: String) {
    /**
     * Source of localPrice, which stays null until this is set.
     */
    internal var storeProduct: SkuDetails? = null
    internal var purchaseCallback: ((productResult: ProductResult) -> Unit)? = null
    internal var checkCallback: ((productResult: ProductResult) -> Unit)? = null
    // Only billing purchase objects or null are stored; anything else keeps the current value
    internal var purchase: Any? = null
        set(value) {
            when (value) {
                is Purchase,
                is PurchaseHistoryRecord -> field = value
                null -> field = null
                else -> field = field
            }
        }
    internal var syncParam: SyncParam? = null

    var type: ProductType = ProductType.UNKNOWN

    val purchaseToken: String?
        get() {
            // Each branch reads the field from its own billing type; any other stored value yields
            // null.
            return when (purchase) {
                is Purchase -> (purchase as Purchase).purchaseToken
                is PurchaseHistoryRecord -> (purchase as PurchaseHistoryRecord).purchaseToken
                else -> null
            }
        }

    val receipt: String?
        get() {
            return when (purchase) {
                is Purchase -> toFullReceipt((purchase as Purchase).originalJson)
                is PurchaseHistoryRecord -> toFullReceipt((purchase as PurchaseHistoryRecord).originalJson)
                else -> null
            }
        }

    val developerPayload: String?
        get() {
            return when (purchase) {
                is Purchase -> (purchase as Purchase).developerPayload
                is PurchaseHistoryRecord -> (purchase as PurchaseHistoryRecord).developerPayload
                else -> null

            }
        }

    val localPrice: String?
        get() {
            return storeProduct?.price
        }

    /**
     * A live Purchase needs acknowledgement only if it is not yet acknowledged, and a history
     * record is always treated as needing it; a null purchase throws.
     */
    internal fun needAcknowledgement(): Boolean {
        return when (purchase) {
            is Purchase -> !(purchase as Purchase).isAcknowledged
            is PurchaseHistoryRecord -> true
            else -> throw FidjiStoreKitException("Bad purchase object : $purchase")
        }
    }

    /**
     * Re-serialises the billing JSON with an added packageName field; on malformed JSON it prints
     * the stack trace and returns null, so receipt becomes null.
     */
    private fun toFullReceipt(originalJson: String): String? {
        return try {
            val jsonObject = JSONObject(originalJson)
            jsonObject.put("packageName", FidjiStoreKit.packageName)
            jsonObject.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}
