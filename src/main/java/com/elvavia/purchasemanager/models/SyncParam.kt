/*
 * Immutable value holding an id, offer, store, optional issue and product type.
 */
package com.elvavia.purchasemanager.models

data class SyncParam(
        val id: String,
        val offer: String,
        val store: String,
        val issue: String?,
        val productType: ProductType
)
