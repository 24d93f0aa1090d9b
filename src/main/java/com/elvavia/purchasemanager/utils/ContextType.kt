/*
 * Pairs each store stage with the fixed string key its crash-log context is recorded under.
 */
package com.elvavia.purchasemanager.utils

/**
 * The store stage a result comes from; type is its crash-logger context key.
 */
enum class ContextType(val type: String) {
    Checking("CHECKING_PRODUCT"),
    PurchaseStore("PURCHASING_PRODUCT"),
    PurchaseSynchro("SYNCHRONIZING_PURCHASE"),
    Restore("RESTORING_PURCHASES")
}
