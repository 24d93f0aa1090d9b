/*
 * Tracks a restore run: its products, step and completion callback, plus receipts that stay null
 * until set and a growing error list.
 */
package com.elvavia.purchasemanager.models

import com.elvavia.purchasemanager.exceptions.ProductException

data class RestoreParam(
        var products: MutableList<Product>,
        val step: RestoreStep,
        val completion: (productResult: ProductResult) -> Unit
) {
    var receipts: ArrayList<String>? = null
    val errors = ArrayList<ProductException>()
}
