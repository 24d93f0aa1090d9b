/*
 * Maps each Google product kind to its billing SKU type string.
 */
package com.elvavia.purchasemanager.models

enum class GoogleProductType(val skuType: String) {
    INAPP_ITEM("inapp"),
    SUBSCRIPTION("subs")
}
