/*
 * Typed product failures, split into internal, Google and Phenix origins; each carries an error
 * code and an optional numeric API code.
 */
package com.elvavia.purchasemanager.exceptions

sealed class ProductException(
        val code: ProductErrorCode,
        message: String,
        val apiCode: Int? = null
) : Exception(message) {

    class Internal(code: ProductErrorCode, message: String) : ProductException(code, message)
    class Google(code: ProductErrorCode, message: String, apiCode: Int) : ProductException(code, message, apiCode)
    class Phenix(code: ProductErrorCode, message: String, apiCode: Int? = null) : ProductException(code, message, apiCode)
}
