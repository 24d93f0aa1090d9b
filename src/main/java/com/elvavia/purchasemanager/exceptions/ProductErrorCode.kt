/*
 * Lists the six failure kinds a product or purchase operation can be reported with.
 */
package com.elvavia.purchasemanager.exceptions

/**
 * What went wrong; Logger.valueFor turns each code into its analytics offset.
 */
enum class ProductErrorCode {
    UNKNOWN_ERROR,
    BAD_RESPONSE_ERROR,
    HTTP_ERROR,
    API_ERROR,
    UNDEFINE_PRODUCT_TYPE,
    OTHER_PURCHASE_PENDING
}
