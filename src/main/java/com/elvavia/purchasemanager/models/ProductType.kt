/*
 * Product kinds with their SKU type; both item kinds share "inapp", and UNKNOWN has none.
 */
package com.elvavia.purchasemanager.models

enum class ProductType(val skuType: String?) {
    CONSUMABLE_ITEM("inapp"),
    RESTORABLE_ITEM("inapp"),
    SUBSCRIPTION("subs"),
    UNKNOWN(null)
}
