/*
 * Outcomes passed to product callbacks: per-product states (progress, success, error, invalid,
 * cancelled) and restore-level states carrying the restore parameters, the restored products or a
 * single error.
 */
package com.elvavia.purchasemanager.models

import com.elvavia.purchasemanager.exceptions.ProductException

sealed class ProductResult {
    class Progress(val product: Product) : ProductResult()
    class Success(val product: Product) : ProductResult()
    class Error(val product: Product, val error: ProductException) : ProductResult()
    class Invalid(val product: Product) : ProductResult()
    class Cancelled(val product: Product) : ProductResult()
    class RestoreProgress(val restore: RestoreParam) : ProductResult()
    class Restored(val products: List<Product>) : ProductResult()
    class ErrorRestore(val error: ProductException) : ProductResult()
}
